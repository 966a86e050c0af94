// Stand-in for the Android support library's ActionBar (com.android.support is not served here):
// wraps the framework action bar, with the one member the app calls.
package android.support.v7.app;

public class ActionBar
{
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar)
    {
        this.actionBar = actionBar;
    }

    public void hide()
    {
        actionBar.hide();
    }
}
