package com.aoeu;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Texts and files of the expansion-file download.
 */
public class DownloadUtils {

    /**
     * Indexed by the DownloaderClient state values, which start at 1, so entry 0 is unused. The
     * order must match those constants: STATE_COMPLETED = 5 gives "completed", which gives
     * state_completed.
     */
    private static final String[] STATE_NAMES = {
            null, "idle", "fetching_url", "connecting", "downloading", "completed", "paused_network_unavailable",
            "paused_by_request", "paused_wifi_disabled_need_cellular_permission", "paused_need_cellular_permission",
            "paused_wifi_disabled", "paused_need_wifi", "paused_roaming", "paused_network_setup_failure",
            "paused_sdcard_unavailable", "failed_unlicensed", "failed_fetching_url", "failed_sdcard_full",
            "failed_canceled", "failed"
    };

    private DownloadUtils() {
    }

    /**
     * The text of a DownloaderClient state, from the string state_<name>; state_unknown for others.
     */
    public static String getDownloaderStatusString(int state, Context context) {
        // Zero, negative values and values of 20 or more all fall back to "unknown".
        final String name = state > 0 && state < STATE_NAMES.length ? STATE_NAMES[state] : "unknown";
        final int id = context.getResources().getIdentifier("state_" + name, "string", context.getPackageName());
        // The string state_unknown must exist, because getString(0) throws
        // Resources.NotFoundException.
        return context.getString(id != 0 ? id
                : context.getResources().getIdentifier("state_unknown", "string", context.getPackageName()));
    }

    /**
     * @param bytesPerMillisecond the speed, as the service measures it
     * @return kilobytes per second, two decimals
     */
    public static String getSpeedString(float bytesPerMillisecond) {
        // Example: 2.048 bytes/ms * 1000 / 1024 gives "2.00" kilobytes per second.
        return String.format(Locale.ENGLISH, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /** "h:mm:ss" or "mm:ss" */
    public static String getTimeRemainingString(long milliseconds) {
        // Truncates to whole seconds. 3725000 ms is 3725 s, giving "1:02:05"; 125000 ms gives
        // "02:05".
        final long seconds = milliseconds / 1000;
        return seconds >= 3600
                ? String.format(Locale.ENGLISH, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** "1.50MB / 10.00MB" */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        // 1048576 is 2^20 bytes. 1572864 bytes gives "1.50MB".
        return String.format(Locale.ENGLISH, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }

    /** The expansion-file folder: <external storage>/Android/obb/<package>. */
    public static String getSaveFilePath(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName()).getPath();
    }

    /**
     * Whether the expansion file is there with the given size; one of another size is deleted when
     * deleteOnMismatch.
     */
    public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteOnMismatch) {
        final File file = new File(getSaveFilePath(context), fileName);
        if (file.exists()) {
            // Only an exact size match counts, so a partly downloaded file returns false.
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteOnMismatch) {
                // The result of delete is not checked; false is returned either way.
                file.delete();
            }
        }
        return false;
    }
}
