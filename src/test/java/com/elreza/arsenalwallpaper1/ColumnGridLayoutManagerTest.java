/*
 * Exercises ColumnGridLayoutManager under Robolectric by changing device qualifiers and view
 * widths. In portrait it keeps the given column count, and in landscape it picks a count within a
 * bounded range. Each attach recomputes the count from the given one, and detaching falls back to
 * it.
 */
package com.elreza.arsenalwallpaper1;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    @Test
    public void searchKeepsPortraitAndIsBoundedInLandscape()
    {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication(), null);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);
        view.setLayoutManager(manager);
        manager.onAttachedToWindow(view);
        // Under the default qualifiers, even a 20000 px wide view keeps the given 3 columns.
        view.layout(0, 0, 20000, 10);
        assertEquals(3, manager.calculateSpanCount(3));

        // Target column: 1080 / 3 = 360 px. At most 8 more columns are tried, however wide the view.
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
        // 20000 / 360 would give far more columns, so the cap of 3 + 8 = 11 applies.
        assertEquals(11, manager.calculateSpanCount(3));
        // Narrower columns come closer (2: 250 px) but the count never drops below the one given.
        view.layout(0, 0, 500, 10);
        assertEquals(3, manager.calculateSpanCount(3));
        view.layout(0, 0, 20000, 10);
        // Once detached, the wide landscape view gets the given count back.
        manager.onDetachedFromWindow(view, null);
        assertEquals(3, manager.calculateSpanCount(3));
    }

    @Test
    public void attachingAgainStartsFromTheGivenCount()
    {
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication(), null);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);
        view.setLayoutManager(manager);
        // The view is laid out before the attach, so the attach sees a 1920 px width: 1920 / 360
        // is about 5.3, which gives 5 columns.
        view.layout(0, 0, 1920, 10);
        manager.onAttachedToWindow(view);
        assertEquals(5, manager.getSpanCount());
        // Attaching again gives 5, not a count worked out from the current 5.
        manager.onAttachedToWindow(view);
        assertEquals(5, manager.getSpanCount());
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-port-mdpi");
        manager.onAttachedToWindow(view);
        assertEquals(3, manager.getSpanCount());
    }
}
