/*
 * Nothing is asserted, so the run passes unless a lookup, cast, draw or file write throws. Native
 * graphics mode is what lets the decor view's draw call put real pixels into the bitmap.
 */
package com.elreza.arsenalwallpaper1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Starts the manifest's launcher activity as Android would, prints what the screen shows and
// writes a screenshot to target/dashboard.png. Run with: mvn test -Dtest=LaunchApp
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp
{
    @Test
    public void launch() throws Exception
    {
        // getLaunchIntentForPackage finds the manifest's MAIN/LAUNCHER activity, and the same
        // intent is handed to buildActivity so the activity's getIntent() returns it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Launcher: " + launcher.getName());
        System.out.println("Action bar title: " + activity.getActionBar().getTitle());
        ViewGroup grid = activity.findViewById(R.id.recyclerView);
        for(int i = 0; i < grid.getChildCount(); i++) {
            // Grid and ad children are cast to TextView, so a child of any other view type throws
            // ClassCastException.
            System.out.println("Grid entry: " + ((TextView) grid.getChildAt(i)).getText());
        }
        ViewGroup ad = activity.findViewById(R.id.contentAdLayout);
        for(int i = 0; i < ad.getChildCount(); i++) {
            System.out.println("Ad banner: " + ((TextView) ad.getChildAt(i)).getText());
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        for(int i = 0; i < menu.size(); i++) {
            System.out.println("Options menu item: " + menu.getItem(i).getTitle()
                    + (menu.getItem(i).getIcon() != null ? " (icon)" : ""));
        }

        View decor = activity.getWindow().getDecorView();
        // The decor size comes from the layout done by setup(); a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist there.
        try(FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/dashboard.png");
    }
}
