package com.elreza.arsenalwallpaper1;

import android.app.Activity;
import android.view.MenuItem;

public class MenuActions
{
    /**
     * dashboard_options_menu declares no items of its own, so none is handled here.
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item)
    {
        // false leaves the item to the caller's default handling.
        return false;
    }
}
