/*
 * Stand-in for Google Play services' API client: connecting signs in the device's one local
 * player (LocalPlayServices) on the main looper; without an account on the device it fails.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;
        private final Set<Api> apis = new HashSet<Api>();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context.getApplicationContext();
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder builder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    Context context() {
        return builder.context;
    }

    public boolean hasApi(Api api) {
        return builder.apis.contains(api);
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                if (LocalPlayServices.accountName == null) {
                    // The failure here never carries a resolution, so callers cannot start a
                    // sign-in flow, whereas the library reports SIGN_IN_REQUIRED with a
                    // resolution.
                    builder.failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_FAILED, null));
                    return;
                }
                connected = true;
                LocalPlayServices.connected(GoogleApiClient.this);
                builder.callbacks.onConnected(LocalPlayServices.takeConnectionHint());
            }
        });
    }

    public void disconnect() {
        connecting = false;
        if (connected) {
            connected = false;
            LocalPlayServices.disconnected(this);
        }
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
