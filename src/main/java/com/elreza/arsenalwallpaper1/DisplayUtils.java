/*
 * Two static helpers over the current resources: whether the configuration is landscape, and the
 * display's shorter side in pixels.
 */
package com.elreza.arsenalwallpaper1;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DisplayUtils
{
    public static boolean isLandscape(Context context)
    {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's width in portrait, its narrower side, in pixels.
     */
    public static int getPortraitWidth(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The minimum is the same in either orientation: 1080×1920 and 1920×1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
