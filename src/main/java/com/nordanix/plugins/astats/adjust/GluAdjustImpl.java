/*
 * Bridges tracking calls to the static Adjust API. The init method builds an AdjustConfig whose
 * environment is sandbox when the debug flag is set and production otherwise, then passes it to
 * Adjust.onCreate. Events are sent only for names that map to an Adjust token. Revenue is sent as
 * a "purchase" event in USD, and onPause and onResume pass lifecycle changes on to Adjust.
 */
package com.nordanix.plugins.astats.adjust;

import android.content.Context;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GluAdjustImpl implements GluAdjust {
    private final Logger mLog = LoggerFactory.getLogger(getClass());

    private final Context mApplicationContext;
    private final boolean mIsDebug;
    private final String mAppToken;
    private final Map<String, String> mEventNameToToken;

    public GluAdjustImpl(Context context, boolean isDebug,
            String appToken,
            Map<String, String> eventMapping) {
        mLog.trace("ctor({}, {}, {}, {})", context, isDebug, appToken, eventMapping);
        // Only the application context is held, so this object does not keep the caller's context
        // alive.
        mApplicationContext = context.getApplicationContext();
        mIsDebug = isDebug;
        mAppToken = appToken;
        // The mapping is copied, so later changes to the caller's map do not change which events
        // are sent.
        mEventNameToToken = new HashMap<String, String>(eventMapping);
    }

    public void init() {
        mLog.trace("init()");

        AdjustConfig config = new AdjustConfig(mApplicationContext, mAppToken,
                mIsDebug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION);

        // Log level is set before onCreate takes the config, so that it takes effect.
        if (mLog.isDebugEnabled()) {
            // Verbose SDK logging follows this class's own logger and is on only when debug output
            // is enabled for it.
            config.setLogLevel(LogLevel.VERBOSE);
        }

        Adjust.onCreate(config);
    }

    @Override
    public void trackRevenueInUsd(double price) {
        mLog.trace("trackRevenueInUsd({})", price);

        logEventImpl("purchase", price, "USD");
    }

    @Override
    public void logEvent(String eventName) {
        mLog.trace("logEvent({})", eventName);

        // A null price with an empty currency makes logEventImpl skip revenue and send a plain
        // event.
        logEventImpl(eventName, null, "");
    }

    @Override
    public void onPause() {
        mLog.trace("onPause()");

        Adjust.onPause();
    }

    @Override
    public void onResume() {
        mLog.trace("onResume()");

        Adjust.onResume();
    }

    private void logEventImpl(String eventName, Double price, String currency) {
        // Names missing from the mapping are dropped silently, so "purchase" must be mapped for
        // revenue to reach Adjust.
        String eventToken = mEventNameToToken.get(eventName);
        if (eventToken != null) {
            AdjustEvent event = new AdjustEvent(eventToken);

            if (price != null && !TextUtils.isEmpty(currency)) {
                event.setRevenue(price, currency);
            }

            Adjust.trackEvent(event);
        }
    }
}
