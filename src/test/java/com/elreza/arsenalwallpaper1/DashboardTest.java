/*
 * Starts Dashboard and two subclasses under Robolectric and checks what the screen shows and does.
 * It covers the action bar title, one grid button per menu entry, the ad banner, the share action,
 * the activity's index in the menu, hiding the action bar, and a landscape grid whose columns are
 * as wide as in portrait. Unlisted is a class the menu does not name, and Hidden overrides the
 * menu list and the hiding hook, so selectedIndex and action bar hiding can be tested without
 * another screen.
 */
package com.elreza.arsenalwallpaper1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.internal.view.menu.MenuItemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
    /**
     * This class is not named by the menu, so its selectedIndex stays -1.
     */
    public static class Unlisted extends Dashboard
    {
    }

    public static class Hidden extends Dashboard
    {
        @Override
        protected String[] getMenuActivities()
        {
            // Hidden lists itself by its nested-class name, so only the hidden action bar can
            // explain its -1 index.
            return new String[] {"DashboardTest$Hidden"};
        }

        @Override
        protected boolean shouldHideActionBar()
        {
            return true;
        }
    }

    private static <T extends Activity> T start(Class<T> type)
    {
        // setup() takes the activity through create, start, resume and visible, so views are
        // measured and laid out before any assertion.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static RecyclerView grid(Activity activity)
    {
        return activity.findViewById(R.id.recyclerView);
    }

    @Test
    public void opensWithTitleGridAndAd()
    {
        Dashboard dashboard = start(Dashboard.class);
        assertEquals(dashboard.getString(R.string.app_name), dashboard.getActionBar().getTitle());
        String[] titles = dashboard.getResources().getStringArray(R.array.menu_titles);
        RecyclerView grid = grid(dashboard);
        // There is one grid child per menu activity, and the titles array is read in step with the
        // children by index.
        assertEquals(dashboard.getMenuActivities().length, grid.getChildCount());
        for(int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((Button) grid.getChildAt(i)).getText().toString());
            assertTrue(grid.getChildAt(i).isShown());
        }
        LinearLayout ad = dashboard.findViewById(R.id.contentAdLayout);
        assertEquals(1, ad.getChildCount());
        // A positive height shows the banner was laid out, not just added.
        assertTrue(ad.getChildAt(0).getHeight() > 0);
    }

    @Test
    public void shareItemStartsChooser()
    {
        Dashboard dashboard = start(Dashboard.class);
        MenuItem share = shadowOf(dashboard).getOptionsMenu().findItem(R.id.share);
        assertNotNull(share.getIcon());
        // requiresActionButton is true when the item always shows in the action bar rather than in
        // the overflow.
        assertTrue(((MenuItemImpl) share).requiresActionButton());
        assertTrue(dashboard.onOptionsItemSelected(share));
        // Share goes through a chooser that wraps a plain-text send intent, which is read back as
        // the next started activity.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Wallpapers"));
    }

    @Test
    public void selectedIndexIsPositionInMenu()
    {
        // Dashboard is the first menu entry, so its index is 0.
        assertEquals(0, start(Dashboard.class).selectedIndex);
        assertEquals(-1, start(Unlisted.class).selectedIndex);
        // Listed, but the action bar is hidden: not computed.
        assertEquals(-1, start(Hidden.class).selectedIndex);
    }

    @Test
    public void hidesActionBarWhenAsked()
    {
        assertTrue(start(Dashboard.class).getActionBar().isShowing());
        assertFalse(start(Hidden.class).getActionBar().isShowing());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeGridMatchesPortraitColumnWidth()
    {
        // Portrait width 1080 px with 3 columns; the 1920 px wide view gets 5 columns of 384 px,
        // once it has a width.
        RecyclerView grid = grid(start(Dashboard.class));
        assertEquals(1920, grid.getWidth());
        assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(384, grid.getChildAt(0).getWidth());
    }

    @Test
    public void tappingEntryStartsItsActivity()
    {
        Dashboard dashboard = start(Dashboard.class);
        // The first entry names Dashboard itself, so clicking it starts another Dashboard.
        grid(dashboard).getChildAt(0).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), started.getComponent().getClassName());
    }
}
