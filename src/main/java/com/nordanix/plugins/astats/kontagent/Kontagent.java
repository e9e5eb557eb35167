/*
 * Sends analytics events to the Kontagent SDK. Each log or revenue call first builds a string
 * parameter map, then adds its event to one of two queues. The queues are emptied into the SDK
 * only while the session flag is set. startSession starts the SDK session, queues the
 * session-start events, sets the flag and then flushes both queues. stopSession queues and sends a
 * stop event before it ends the SDK session and clears the flag, so later events wait in the
 * queues for the next start.
 */
package com.nordanix.plugins.astats.kontagent;

import android.content.Context;
import android.text.TextUtils;

import com.nordanix.plugins.astats.AnalyticsImpl;
import com.nordanix.plugins.astats.util.Conversion;
import com.nordanix.plugins.astats.util.Misc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Kontagent implements AnalyticsImpl {

    /**
     * Limit in characters on the serialized data parameter; a longer JSON string is replaced with
     * a fixed marker object.
     */
    private static final int MAX_JSON_DATA_LENGTH = 1250;

    private final Logger mLog = LoggerFactory.getLogger(getClass());

    private final Context mApplicationContext;
    private final String mKey;
    private final String mMode;
    /**
     * Extra parameters attached only to the SESSION_START event, renamed from the caller's integer
     * keys to string names once, at construction.
     */
    private final Map<String, String> mSessionStartData;

    /**
     * Decides whether a new event is sent at once or left queued. It is set by startSession and
     * cleared by stopSession.
     */
    private boolean mStartedSession;
    /**
     * Holds custom events in arrival order until the next flush.
     */
    private ConcurrentLinkedQueue<KontagentEventData> mLogEventQueue;
    private ConcurrentLinkedQueue<KontagentEventData> mRevenueEventQueue;

    public Kontagent(Context context, String key, boolean testMode, Map<Integer, String> sessionStartData) {
        mLog.trace("ctor({}, {}, {}, {})", context, key, testMode, sessionStartData);

        // The application context, not the passed one, is kept and later handed to the SDK's
        // startSession.
        mApplicationContext = context.getApplicationContext();
        mKey = key;
        mMode = (testMode ? "test" : "production");

        mSessionStartData = new HashMap<String, String>();

        // The caller's map is read with no null check, so sessionStartData must be non-null. The
        // glu_device flag is copied only when its value is exactly "1".
        String gluDevice = sessionStartData.get(40);
        if ("1".equals(gluDevice)) {
            mSessionStartData.put("glu_device", "1");
        }

        Misc.putIfNotEmpty(mSessionStartData, "country", sessionStartData.get(50));
        Misc.putIfNotEmpty(mSessionStartData, "language", sessionStartData.get(60));
        Misc.putIfNotEmpty(mSessionStartData, "aid", sessionStartData.get(70));
        Misc.putIfNotEmpty(mSessionStartData, "idfa", sessionStartData.get(90));

        mStartedSession = false;
        mLogEventQueue = new ConcurrentLinkedQueue<KontagentEventData>();
        mRevenueEventQueue = new ConcurrentLinkedQueue<KontagentEventData>();
    }

    @Override
    public void logEvent(String event, String st1, String st2, String st3, Integer v, Integer l, Map<String, ?> data) {
        Map<String, String> params = createParams(st1, st2, st3, v, l, data);
        String name = null;
        if (TextUtils.isEmpty(event)) {
            // fall back to the most specific non-empty subtype
            name = "null";
            // Example: event null, st1 "APP", st2 null, st3 "LEVEL" gives the name "LEVEL"; if all
            // three are empty, the literal "null" is used.
            for (String n : new String[] { st3, st2, st1 }) {
                if (!TextUtils.isEmpty(n)) {
                    name = n;
                    break;
                }
            }
        } else {
            name = event;
        }

        mLogEventQueue.add(KontagentEventData.createLogEventData(name, params));

        // Before the first startSession, or after stopSession, the event stays queued.
        if (mStartedSession) {
            flushLogEventQueue();
        }
    }

    @Override
    public void trackRevenueInUsd(BigDecimal purchaseAmount, String st1, String st2, String st3, Map<String, ?> data) {
        // Revenue events never carry v or l.
        Map<String, String> params = createParams(st1, st2, st3, null, null, data);
        // The amount is turned into an int price with Conversion.usdToCents before it is queued.
        int price = Conversion.usdToCents(purchaseAmount);

        mRevenueEventQueue.add(KontagentEventData.createRevenueEventData(price, params));

        if (mStartedSession) {
            flushRevenueEventQueue();
        }
    }

    @Override
    public void startSession(boolean firstTime) {
        mLog.trace("startSession({})", firstTime);

        if (firstTime) {
            // always log APP_START before SESSION_START
            startSessionImpl(true);
            // Device information is sent only on a first-time start, after the SDK session has
            // begun.
            com.kontagent.Kontagent.sendDeviceInformation(null);
        } else {
            startSessionImpl(false);
        }

        // The flag is set only after startSessionImpl, so APP_START and SESSION_START go into the
        // queue behind any events logged earlier, and the flushes below send them in that order.
        mStartedSession = true;

        flushLogEventQueue();
        flushRevenueEventQueue();
    }

    @Override
    public void stopSession() {
        mLog.trace("stopSession()");
        // This is logged while the flag is still set, so it is flushed before the SDK session
        // stops. Without a started session it only stays queued.
        logEvent("SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);

        com.kontagent.Kontagent.stopSession();

        mStartedSession = false;
    }

    /**
     * Only non-empty subtypes and non-null v and l are added. Example: v 5 and l null give "v" =
     * "5" and no "l" key. A non-null data map, even an empty one, always adds a "data" entry, "{}"
     * when empty.
     */
    private Map<String, String> createParams(String st1, String st2, String st3, Integer v, Integer l, Map<String, ?> data) {
        Map<String, String> ret = new HashMap<String, String>();

        Misc.putIfNotEmpty(ret, "st1", st1);
        Misc.putIfNotEmpty(ret, "st2", st2);
        Misc.putIfNotEmpty(ret, "st3", st3);

        if (v != null) {
            ret.put("v", String.valueOf(v));
        }
        if (l != null) {
            ret.put("l", String.valueOf(l));
        }

        if (data != null) {
            String jsonData = new JSONObject(data).toString();
            String validatedJsonData = validateJsonData(jsonData);
            ret.put("data", validatedJsonData);
        }

        return ret;
    }

    /**
     * Length is counted in chars. Exactly 1250 chars is kept, while 1251 chars becomes
     * {"dropped_data":true}.
     */
    private String validateJsonData(String data) {
        if (data != null && data.length() > MAX_JSON_DATA_LENGTH) {
            mLog.warn("JSON data is too long {} chars (max={}). Data is dropped", data.length(), MAX_JSON_DATA_LENGTH);
            data = "{\"dropped_data\":true}";
        }
        return data;
    }

    private void startSessionImpl(boolean withAppStart) {
        // SDK debug output follows this class's logger debug level, checked again at each session
        // start.
        com.kontagent.Kontagent.startSession(mKey, mApplicationContext, mMode);

        if (mLog.isDebugEnabled()) {
            com.kontagent.Kontagent.enableDebug();
        } else {
            com.kontagent.Kontagent.disableDebug();
        }

        if (withAppStart) {
            logEvent("APP_START", "APP", "APP_START", null, null, null, null);
        }
        logEvent("SESSION_START", "APP", "SESSION_START", null, null, null, mSessionStartData);
    }

    /**
     * Polls until the queue is empty, so events added by other threads during the loop are sent in
     * the same pass.
     */
    private void flushLogEventQueue() {
        while (true) {
            KontagentEventData event = mLogEventQueue.poll();
            if (event == null) {
                break;
            }

            String name = event.getName();
            Map<String, String> params = event.getParams();
            mLog.debug("customEvent({}, {})", name, params);
            com.kontagent.Kontagent.customEvent(name, params);
        }
    }

    /**
     * Drains revenue events in the same way, passing each stored price and its params to
     * revenueTracking.
     */
    private void flushRevenueEventQueue() {
        while (true) {
            KontagentEventData event = mRevenueEventQueue.poll();
            if (event == null) {
                break;
            }

            int price = event.getPrice();
            Map<String, String> params = event.getParams();
            mLog.debug("revenueTracking({}, {})", price, params);
            com.kontagent.Kontagent.revenueTracking(price, params);
        }
    }

}
