// Stand-in for the Android support library's LocalBroadcastManager (com.android.support is not
// served here): broadcasts inside the app, delivered to matching receivers on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocalBroadcastManager
{
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private LocalBroadcastManager(Context appContext)
    {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context)
    {
        Context appContext = context.getApplicationContext();
        if(instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        registrations.add(new Registration(receiver, filter));
    }

    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        for(Registration registration : registrations) {
            if(registration.receiver == receiver) {
                registrations.remove(registration);
            }
        }
    }

    /**
     * This returns nothing, whereas the support library's sendBroadcast returns whether any
     * registered receiver matched the intent.
     */
    public void sendBroadcast(final Intent intent)
    {
        for(final Registration registration : registrations) {
            if(registration.filter.match(appContext.getContentResolver(), intent, false,
                    "LocalBroadcastManager") >= 0) {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A receiver unregistered after the send is not called.
                        if(registrations.contains(registration)) {
                            registration.receiver.onReceive(appContext, intent);
                        }
                    }
                });
            }
        }
    }

    private static final class Registration
    {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter)
        {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
