// Stand-in for the Android support library's AppCompatActivity (com.android.support is not
// served here): a framework Activity whose support action bar wraps the framework one.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
    public ActionBar getSupportActionBar()
    {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
