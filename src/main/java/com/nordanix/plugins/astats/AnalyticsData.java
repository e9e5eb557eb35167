/*
 * Collects device and app facts from Android into a map under fixed integer keys. These are the
 * package version name and code, build model, manufacturer, product and OS release, locale country
 * and language, the secure Android id, the network operator name and the processor count. Values
 * are stored as strings and some may be null.
 */
package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.astats.util.Common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The analytics data that Android itself knows; the game adds the rest under the same integer keys.
 */
public class AnalyticsData {

    private AnalyticsData() {
    }

    public static Map<Integer, String> buildDefault(Context context) {
        final Map<Integer, String> data = new HashMap<Integer, String>();
        try {
            // Flags 0 asks for no extra package details; only versionName and versionCode are
            // read.
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            data.put(10, info.versionName);
            data.put(11, String.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure is rethrown through Common.propagate instead of being
            // declared.
            throw Common.propagate(e);
        }
        data.put(20, Build.MODEL);
        data.put(22, Build.MANUFACTURER);
        data.put(24, Build.PRODUCT);
        data.put(30, Build.VERSION.RELEASE);
        data.put(50, Locale.getDefault().getCountry());
        data.put(60, Locale.getDefault().getLanguage());
        data.put(70, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the key is still put, with a null value.
        data.put(100, telephony != null ? telephony.getNetworkOperatorName() : null);
        // An eight-core device stores "8".
        data.put(210, String.valueOf(Runtime.getRuntime().availableProcessors()));
        return data;
    }
}
