package com.elreza.arsenalwallpaper1;

import android.os.Bundle;

/**
 * The home dashboard: it keeps the action bar and shows ads.
 */
public class Dashboard extends DashboardActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout comes first: the superclasses look up the grid and contentAdLayout in it.
        setContentView(R.layout.dashboard);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean shouldHideActionBar()
    {
        return false;
    }

    @Override
    protected boolean shouldShowAds()
    {
        return true;
    }
}
