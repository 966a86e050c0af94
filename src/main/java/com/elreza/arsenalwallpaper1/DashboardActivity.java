/*
 * Base for dashboard screens whose subclasses decide whether the action bar is hidden and a banner
 * ad is shown. When the bar is shown, onCreate finds the drawer entry for this activity by
 * comparing full class names and keeps its position in selectedIndex. The options menu adds an
 * always-visible share action; other items go first to MenuActions, then to the superclass.
 */
package com.elreza.arsenalwallpaper1;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
    private ImageView backgroundImage;
    /**
     * -1 means no entry found or not yet computed; onCreate only computes it while it is -1, so a
     * value set beforehand is kept.
     */
    int selectedIndex = -1;

    protected abstract boolean shouldHideActionBar();

    protected abstract boolean shouldShowAds();

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(shouldHideActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.hide();
            }
        }

        else if(this.selectedIndex == -1) {

            // Compute the current drawer item selection.

            String[] menuActivities = getMenuActivities();
            String currentActivityClassName = getClass().getName();
            // Menu entries are class names relative to the package, so an entry "Foo" matches the
            // class named by the package name plus ".Foo".
            String packagePrefix = getPackageName() + ".";
            // Stays -1 when no entry names this activity's class.
            int menuIndex = -1;
            for(int i = 0; i < menuActivities.length; i++) {
                if(currentActivityClassName.equals(packagePrefix + menuActivities[i])) {
                    menuIndex = i;
                    break;
                }
            }
            this.selectedIndex = menuIndex;
        }

        if(shouldShowAds()) {
            // The banner goes into the contentAdLayout view; AdManager.onActivityCreated below
            // runs whether or not ads are shown.
            AdManager.setupBanner(this, findViewById(R.id.contentAdLayout));
        }

        AdManager.onActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        if(menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // Added in code after the XML menu is inflated, so the share action is present whatever
        // that menu holds.
        MenuItem shareAction = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string
                .options_menu_share);
        if(shareAction != null) {
            shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareAction.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(this.backgroundImage != null) {
            // Clearing both drawables drops the view's references to the images when the activity
            // is destroyed.
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch(item.getItemId()) {
            case R.id.share: {
                startActivity(ShareIntents.createShareIntent(this));
                return true;
            }

            default: {
                // MenuActions gets the item first; only when it returns false does the superclass
                // handle it.
                return
                        MenuActions.handleOptionsItem(this, item)
                        || super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
