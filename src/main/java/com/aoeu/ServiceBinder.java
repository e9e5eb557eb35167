/*
 * Binds to a download service class and passes the service's two reply message kinds to a
 * DownloaderClient on the main looper. connect starts the binding, and onServiceConnected hands
 * the client a Messenger over the service's binder. The client wraps that with
 * DownloaderServiceStubs.createProxy and passes getMessenger to onClientUpdated, after which state
 * and progress messages arrive here. disconnect ends the binding.
 */
package com.aoeu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

/**
 * Binds the client to the download service, and hands what the service sends on to the client on
 * the main thread.
 */
public class ServiceBinder {

    private final DownloaderClient mClient;
    private final Class<?> mServiceClass;
    private final Messenger mMessenger;
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mClient.onServiceConnected(new Messenger(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    ServiceBinder(DownloaderClient client, Class<?> serviceClass) {
        mClient = client;
        mServiceClass = serviceClass;
        // The Handler uses the main looper whatever thread builds this object, so client callbacks
        // run on the main thread; message codes other than the two below are ignored.
        mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DownloaderServiceStubs.MSG_ON_STATE_CHANGED) {
                    mClient.onDownloadStateChanged(msg.arg1);
                } else if (msg.what == DownloaderServiceStubs.MSG_ON_PROGRESS) {
                    final Bundle b = msg.getData();
                    // A Bundle key that is missing reads as 0, so a partial Bundle yields zero
                    // fields rather than an error.
                    mClient.onDownloadProgress(new DownloadProgressInfo(b.getLong(DownloaderServiceStubs.KEY_OVERALL_TOTAL),
                            b.getLong(DownloaderServiceStubs.KEY_OVERALL_PROGRESS),
                            b.getLong(DownloaderServiceStubs.KEY_TIME_REMAINING),
                            b.getFloat(DownloaderServiceStubs.KEY_CURRENT_SPEED)));
                }
            }
        });
    }

    public void connect(Context context) {
        if (!mBound) {
            // mBound holds what bindService returned, so a refused bind leaves it false and a
            // later connect tries again.
            mBound = context.bindService(new Intent(context, mServiceClass), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /** Safe when not bound. */
    public void disconnect(Context context) {
        if (mBound) {
            mBound = false;
            context.unbindService(mConnection);
        }
    }

    /** Where the service sends state and progress for the client. */
    public Messenger getMessenger() {
        return mMessenger;
    }
}
