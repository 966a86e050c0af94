// Stand-in for the Android support library's GridLayoutManager (com.android.support is not
// served here): holds the column count the RecyclerView lays its items out in.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager
{
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount)
    {
        setSpanCount(spanCount);
    }

    /**
     * Counts below 1 are kept; the library throws.
     */
    public void setSpanCount(int spanCount)
    {
        this.spanCount = spanCount;
        if(attachedView != null) {
            attachedView.requestLayout();
        }
    }

    public int getSpanCount()
    {
        return spanCount;
    }
}
