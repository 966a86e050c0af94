// Stand-in for the Android support library's RecyclerView (com.android.support is not served
// here): a ViewGroup holding one view per adapter item, laid out in rows of the grid layout
// manager's span count of equal columns.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup
{
    private final Recycler recycler = new Recycler();
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layoutManager)
    {
        this.layoutManager = layoutManager;
        if(isAttachedToWindow()) {
            layoutManager.onAttachedToWindow(this);
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager()
    {
        return layoutManager;
    }

    public <VH extends ViewHolder> void setAdapter(Adapter<VH> adapter)
    {
        removeAllViews();
        for(int position = 0; position < adapter.getItemCount(); position++) {
            // Every item gets its own view up front, always with view type 0; the library creates
            // only the views in sight, recycles them while scrolling and asks the adapter's
            // getItemViewType.
            VH holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if(layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if(layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only a GridLayoutManager is handled and the grid never scrolls, whereas the library lays
        // out with any layout manager and scrolls content taller than itself.
        int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        int columnSpec = MeasureSpec.makeMeasureSpec(width / spanCount, MeasureSpec.EXACTLY);
        int height = 0;
        int rowHeight = 0;
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(columnSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if(i % spanCount == spanCount - 1 || i == getChildCount() - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        int columnWidth = getWidth() / spanCount;
        int rowTop = 0;
        int rowHeight = 0;
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int column = i % spanCount;
            child.layout(column * columnWidth, rowTop, (column + 1) * columnWidth,
                    rowTop + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if(column == spanCount - 1) {
                rowTop += rowHeight;
                rowHeight = 0;
            }
        }
    }

    public abstract static class LayoutManager
    {
        // The view this manager is attached to, asked for a new layout when the columns change.
        RecyclerView attachedView;

        public void onAttachedToWindow(RecyclerView view)
        {
            attachedView = view;
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler)
        {
            attachedView = null;
        }
    }

    public static final class Recycler
    {
    }

    public abstract static class Adapter<VH extends ViewHolder>
    {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();
    }

    public abstract static class ViewHolder
    {
        public final View itemView;

        public ViewHolder(View itemView)
        {
            this.itemView = itemView;
        }
    }
}
