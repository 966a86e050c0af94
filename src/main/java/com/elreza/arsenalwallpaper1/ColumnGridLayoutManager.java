/*
 * Sets the column count of a RecyclerView grid so that in landscape each column is about as wide
 * as a portrait column. The count given to the constructor is kept as a fixed base; on attach, and
 * again after the first layout if the view had no width yet, calculateSpanCount derives a new
 * count from that base and passes it to the superclass. The view is held through a weak reference
 * that is cleared on detach.
 */
package com.elreza.arsenalwallpaper1;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Kept apart from the superclass count so each recalculation starts from the count given to
     * the constructor, not from the last calculated one.
     */
    protected int spanCount;

    /**
     * Weak so the manager does not keep a detached view alive; it holds null until
     * onAttachedToWindow.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    protected final int calculateSpanCount(final int spanCount)
    {
        int calculatedSpanCount = spanCount;

        // When no view is attached, the base count is returned unchanged.
        RecyclerView actualRecyclerView = this.recyclerView.get();
        if(actualRecyclerView != null) {
            // With no width yet nothing can be measured, so a listener reruns the calculation
            // after layout and the base count is used meanwhile.
            if(actualRecyclerView.getWidth() == 0) {
                actualRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanRecalculationListener(actualRecyclerView));
            }

            else {
                Context context = actualRecyclerView.getContext();

                // In portrait the base count is kept as it is.
                if(DisplayUtils.isLandscape(context)) {
                    // Pick the span count whose column width is closest to the portrait column width.
                    int recyclerViewWidth = actualRecyclerView.getWidth();
                    int targetColumnWidth = DisplayUtils.getPortraitWidth(context) / spanCount;

                    int bestSpanCount = spanCount;
                    int bestDelta = Integer.MAX_VALUE;
                    int previousDelta = bestDelta;
                    // Tries the base count up to the base plus 8, stopping once the gap starts
                    // growing; with base 2, portrait width 720 (target 360) and width 1280, the
                    // gaps are 280, 66, 40, then 104, so the count is 4.
                    for(int i = 0; i < 9; i++) {
                        int candidateSpanCount = spanCount + i;
                        int delta = Math.abs(recyclerViewWidth / candidateSpanCount - targetColumnWidth);
                        if(delta < bestDelta) {
                            bestDelta = delta;
                            bestSpanCount = candidateSpanCount;
                        }
                        else if(delta > previousDelta) {
                            break;
                        }
                        previousDelta = delta;
                    }

                    calculatedSpanCount = bestSpanCount;
                }
            }
        }

        return calculatedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        // The reference is set first, because calculateSpanCount returns the base count when it
        // finds no view.
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        // The field is left as it is, so a calculated count set here never becomes the count
        // that the next calculateSpanCount starts from.
        super.setSpanCount(spanCount);
    }

    protected final class SpanRecalculationListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanRecalculationListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // noinspection deprecation
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so each registration runs only once; before
                // Jelly Bean the method had the older name.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
            // Recalculates from the constructor's base count, not from the count currently in use.
            layoutManager.setSpanCount(calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
