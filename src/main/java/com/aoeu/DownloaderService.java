package com.aoeu;

import android.os.Messenger;

/**
 * The client's proxy of the download service.
 */
public interface DownloaderService {

    /** setDownloadFlags: the download may use a cellular connection. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    /**
     * Flags travel in Message arg1. GDownloaderService reads only the FLAGS_DOWNLOAD_OVER_CELLULAR
     * bit.
     */
    void setDownloadFlags(int flags);

    /**
     * @param clientMessenger where the service sends state and progress from now on.
     */
    void onClientUpdated(Messenger clientMessenger);
}
