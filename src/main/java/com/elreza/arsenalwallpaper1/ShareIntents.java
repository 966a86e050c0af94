/*
 * Builds a chooser, titled by options_menu_share, around a plain-text ACTION_SEND whose text is
 * share_text formatted with the app name.
 */
package com.elreza.arsenalwallpaper1;

import android.content.Context;
import android.content.Intent;

public class ShareIntents
{
    public static Intent createShareIntent(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.share_text, context.getString(R.string.app_name)));
        return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
    }
}
