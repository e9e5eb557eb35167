package com.aoeu;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Starts the download service when the main expansion file is not complete yet.
 */
public class ServiceStarter {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static final String EXTRA_PENDING_INTENT = "EPI";

    private ServiceStarter() {
    }

    public static ServiceBinder createServiceBinder(DownloaderClient client, Class<?> service) {
        return new ServiceBinder(client, service);
    }

    /**
     * @param notificationIntent reopens the client's screen
     * @return 0 when the expansion file is already complete; otherwise the service is started and
     * a non-zero value is returned.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationIntent,
                                                     Class<?> service) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException before anything is started if the package info can't be
        // read.
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        final String name = AppConfig.getBuildConfigValue(context, "OBB_MAIN_FILENAME");
        final String size = AppConfig.getBuildConfigValue(context, "OBB_MAIN_FILESIZE");
        // Both values are needed; without either, the download is started. A size that isn't a
        // number throws NumberFormatException. Passing false keeps a partial file on disk, and
        // GDownloaderService resumes from its length.
        if (name != null && size != null && DownloadUtils.doesFileExist(context, name, Long.parseLong(size), false)) {
            return NO_DOWNLOAD_REQUIRED;
        }
        // The notification intent reaches the service under the extra "EPI".
        context.startService(new Intent(context, service).putExtra(EXTRA_PENDING_INTENT, notificationIntent));
        return DOWNLOAD_REQUIRED;
    }
}
