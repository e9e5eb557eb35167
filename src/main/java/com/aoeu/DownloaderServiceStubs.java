/*
 * Defines the Messenger protocol between the download service and its client, and builds the
 * client-side proxy that turns DownloaderService calls into Messages. Codes 1 to 4 travel from
 * client to service. Codes 10 and 11 travel back, with progress packed into a Bundle under the
 * KEY_ names, which GDownloaderService writes and ServiceBinder reads.
 */
package com.aoeu;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The messages between the download service and its client.
 */
public class DownloaderServiceStubs {

    public static final int MSG_REQUEST_PAUSE = 1;
    public static final int MSG_REQUEST_CONTINUE = 2;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    public static final int MSG_CLIENT_UPDATED = 4;

    public static final int MSG_ON_STATE_CHANGED = 10;
    public static final int MSG_ON_PROGRESS = 11;

    public static final String KEY_OVERALL_TOTAL = "total";
    public static final String KEY_OVERALL_PROGRESS = "progress";
    public static final String KEY_TIME_REMAINING = "remaining";
    public static final String KEY_CURRENT_SPEED = "speed";

    private DownloaderServiceStubs() {
    }

    /**
     * A proxy that sends each request to the service as a Message.
     */
    public static DownloaderService createProxy(final Messenger service) {
        return new DownloaderService() {
            // Every request is one Message: the code in what, a single int payload in arg1 (only
            // the flags use it) and an optional reply Messenger.
            private void send(int what, int arg1, Messenger replyTo) {
                final Message message = Message.obtain(null, what, arg1, 0);
                message.replyTo = replyTo;
                try {
                    service.send(message);
                } catch (RemoteException e) {
                    // The RemoteException is logged and swallowed, so callers never learn that a
                    // request was lost.
                    AppConfig.log.errorWithException("DownloaderServiceStubs", "Failed to reach the service", e);
                }
            }

            @Override
            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE, 0, null);
            }

            @Override
            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE, 0, null);
            }

            @Override
            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_CLIENT_UPDATED, 0, clientMessenger);
            }
        };
    }
}
