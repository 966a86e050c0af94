// Stand-in for the app's ad service (ads are not rebuilt here): the banner is a plain
// placeholder, a short word on a solid colour.
package com.elreza.arsenalwallpaper1;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdManager
{
    public static void setupBanner(Activity activity, LinearLayout layout)
    {
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.DKGRAY);
        banner.setGravity(Gravity.CENTER);
        // The height of a standard 50 dp banner.
        banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        layout.addView(banner);
    }

    public static void onActivityCreated()
    {
    }
}
