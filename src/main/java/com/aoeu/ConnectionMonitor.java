package com.aoeu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Logs the changes of connectivity while it runs. It may be built on a background thread: it
 * makes no Handler, and the receiver runs on the main thread.
 */
public class ConnectionMonitor {

    private final Context mContext;
    private BroadcastReceiver mReceiver;

    public ConnectionMonitor(Context context) {
        // Uses the application context, so the registration holds no activity. Only stop() on this
        // same monitor unregisters it.
        mContext = context.getApplicationContext();
    }

    public synchronized void start() {
        // A second start is a no-op, so the receiver is never registered twice.
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getActiveNetworkInfo is null with no network, and that case is logged as "none".
                final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                AppConfig.log.debug("ConnectionMonitor", "Connectivity changed: "
                        + (info != null && info.isConnected() ? info.getTypeName() : "none"));
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Safe to call twice. */
    public synchronized void stop() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
