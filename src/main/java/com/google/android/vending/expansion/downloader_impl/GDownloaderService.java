/*
 * Downloads one file over HTTP on a worker thread and reports each state change, and progress
 * after every buffer, to the client through Messengers. Requests arrive on the main looper through
 * mMessenger, which sets the client, the pause flag or the cellular flag under mLock. The worker
 * thread reads those fields under the same lock. startDownload keeps at most one live worker. A
 * pause stops the worker after its current buffer, and a continue starts a new worker that resumes
 * from the bytes already on disk.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.aoeu.AppConfig;
import com.aoeu.DownloadUtils;
import com.aoeu.DownloaderClient;
import com.aoeu.DownloaderService;
import com.aoeu.DownloaderServiceStubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the main expansion file into the expansion-file folder, from the address that the
 * build config value AUI_OBB_URL gives (it stands for what the licensing service gives the real
 * downloader), and reports its states and progress to the client. It honours pause, continue and
 * the cellular flag.
 */
public class GDownloaderService extends Service {

    private static final String TAG = "GDownloaderService";

    /**
     * Guards mClient, mPaused, mCellularAllowed and mDownload between the main-looper handler and
     * the download thread.
     */
    private final Object mLock = new Object();
    private Messenger mClient;
    /**
     * The last reported state, replayed to each newly registered client.
     */
    private int mState = DownloaderClient.STATE_IDLE;
    private boolean mPaused;
    private boolean mCellularAllowed;
    private Thread mDownload;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceStubs.MSG_CLIENT_UPDATED:
                    synchronized (mLock) {
                        mClient = msg.replyTo;
                    }
                    // A client that registers late still learns the current state at once.
                    report(mState);
                    break;
                case DownloaderServiceStubs.MSG_REQUEST_PAUSE:
                    synchronized (mLock) {
                        // Pausing only sets the flag; the download loop sees it after its next
                        // buffer, so one more chunk may be written and reported.
                        mPaused = true;
                    }
                    break;
                case DownloaderServiceStubs.MSG_REQUEST_CONTINUE:
                    synchronized (mLock) {
                        mPaused = false;
                    }
                    startDownload();
                    break;
                case DownloaderServiceStubs.MSG_SET_DOWNLOAD_FLAGS:
                    synchronized (mLock) {
                        // Only the cellular bit of arg1 is read; the flag takes effect when the
                        // next download checks the network before connecting.
                        mCellularAllowed = (msg.arg1 & DownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR) != 0;
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startDownload();
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed; the download resumes only when the service is started again.
        return START_NOT_STICKY;
    }

    private void startDownload() {
        synchronized (mLock) {
            // A live worker means a download is running, so a second start is a no-op instead of a
            // second writer on the same file.
            if (mDownload != null && mDownload.isAlive()) {
                return;
            }
            mDownload = new Thread(new Runnable() {
                @Override
                public void run() {
                    download();
                }
            }, TAG);
            mDownload.start();
        }
    }

    private void report(int state) {
        mState = state;
        send(Message.obtain(null, DownloaderServiceStubs.MSG_ON_STATE_CHANGED, state, 0));
    }

    private void send(Message message) {
        final Messenger client;
        synchronized (mLock) {
            client = mClient;
        }
        if (client != null) {
            try {
                client.send(message);
            } catch (RemoteException e) {
                AppConfig.log.warn(TAG, "Client is gone");
            }
        }
    }

    private void reportProgress(long total, long progress, long startTime, long startProgress) {
        final long elapsed = Math.max(1, SystemClock.uptimeMillis() - startTime);
        // Speed is bytes per millisecond counted from this run's start, so bytes resumed from disk
        // don't inflate it: 2,000,000 new bytes in 4,000 ms give 500. Elapsed time is at least 1
        // ms.
        final float speed = (float) (progress - startProgress) / elapsed;
        final Bundle data = new Bundle();
        data.putLong(DownloaderServiceStubs.KEY_OVERALL_TOTAL, total);
        data.putLong(DownloaderServiceStubs.KEY_OVERALL_PROGRESS, progress);
        // Remaining milliseconds are bytes left over speed: total 10,000,000, progress 2,000,000
        // and speed 500 give 16,000; a speed of zero reports 0.
        data.putLong(DownloaderServiceStubs.KEY_TIME_REMAINING, speed > 0 ? (long) ((total - progress) / speed) : 0);
        data.putFloat(DownloaderServiceStubs.KEY_CURRENT_SPEED, speed);
        final Message message = Message.obtain(null, DownloaderServiceStubs.MSG_ON_PROGRESS);
        message.setData(data);
        send(message);
    }

    private boolean onCellularWithoutPermission() {
        final NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        synchronized (mLock) {
            // Only an active mobile network without the cellular flag blocks the download; no
            // network at all passes this check and is left to the connection attempt.
            return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && !mCellularAllowed;
        }
    }

    private void download() {
        final String address = AppConfig.getBuildConfigValue(this, "AUI_OBB_URL");
        final String name = AppConfig.getBuildConfigValue(this, "OBB_MAIN_FILENAME");
        if (address == null || name == null) {
            report(DownloaderClient.STATE_FAILED_FETCHING_URL);
            return;
        }
        if (onCellularWithoutPermission()) {
            report(DownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
            return;
        }
        final File folder = new File(DownloadUtils.getSaveFilePath(this));
        final File file = new File(folder, name);
        report(DownloaderClient.STATE_CONNECTING);
        try {
            folder.mkdirs();
            // The length already on disk is the resume point; a missing file starts at 0 and sends
            // no Range header.
            final long have = file.exists() ? file.length() : 0;
            final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            final int code = connection.getResponseCode();
            // Only 206 means the server honoured the Range. A 200 carries the whole file, and the
            // stream below then overwrites the file from its start.
            final boolean resumed = code == HttpURLConnection.HTTP_PARTIAL;
            if (code != HttpURLConnection.HTTP_OK && !resumed) {
                connection.disconnect();
                report(DownloaderClient.STATE_FAILED);
                return;
            }
            // Example: 3,000,000 bytes on disk and a 206 with content length 7,000,000 give start
            // 3,000,000 and total 10,000,000.
            final long start = resumed ? have : 0;
            final long total = start + connection.getContentLength();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file, resumed);
            long progress = start;
            final long startTime = SystemClock.uptimeMillis();
            report(DownloaderClient.STATE_DOWNLOADING);
            try {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    reportProgress(total, progress, startTime, start);
                    synchronized (mLock) {
                        // The pause is checked after each chunk has been written and reported, so
                        // the file ends on a complete write and the next run resumes from its
                        // length.
                        if (mPaused) {
                            break;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
                connection.disconnect();
            }
            synchronized (mLock) {
                // A pause and the end of the stream both leave the loop the same way, so the flag
                // decides between the paused and the completed state.
                if (mPaused) {
                    report(DownloaderClient.STATE_PAUSED_BY_REQUEST);
                    return;
                }
            }
            report(DownloaderClient.STATE_COMPLETED);
            // Only a completed download stops the service; failures and pauses leave it running so
            // a continue can start a new worker.
            stopSelf();
        } catch (Exception e) {
            // Any exception from the connection, the stream or the file ends as STATE_FAILED.
            AppConfig.log.errorWithException(TAG, "Download failed", e);
            report(DownloaderClient.STATE_FAILED);
        }
    }
}
