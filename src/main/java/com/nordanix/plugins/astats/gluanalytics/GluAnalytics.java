/*
 * Turns app analytics events into JSON strings and hands them to an AWS Kinesis recorder, which
 * saves them locally and later submits them to one stream. The type-specific fields each record
 * carries are built up front from a map keyed by numbers. startSession with begin true must come
 * before any event is logged, because that call creates the recorder future that flushQueue reads.
 * logEvent, trackRevenueInUsd and the heartbeat all go through toJson, then kinesisLogData, which
 * queues the string and drains the queue on the executor once the recorder exists. Saved records
 * are sent only by kinesisSubmitRecords, and the sequence counter shared by all events is
 * persisted in shared preferences between sessions.
 */
package com.nordanix.plugins.astats.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.IOUtils;
import com.nordanix.plugins.astats.AnalyticsDataGetterImpl;
import com.nordanix.plugins.astats.AnalyticsDataSetterImpl;
import com.nordanix.plugins.astats.AnalyticsImpl;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.Conversion;
import com.nordanix.plugins.astats.util.Misc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GluAnalytics implements AnalyticsImpl, AnalyticsDataSetterImpl, AnalyticsDataGetterImpl {

    /**
     * Shared-preferences key under which saveState persists the sequence counter so the next begin
     * session continues from it.
     */
    private static final String SEQ_NO_KEY = "seq-no";
    /**
     * Shared-preferences flag that limits the "apa" record to the first begin session that finds
     * it unset.
     */
    private static final String APP_INSTALLED_KEY = "appinstalled";
    /**
     * All three periods are in milliseconds, so each timer task runs every 30 seconds.
     */
    private static final int HEARTBEAT_PERIOD_MS = 30 * 1000;
    private static final int SUBMIT_RECORDS_PERIOD_MS = 30 * 1000;
    private static final int SAVE_STATE_PERIOD_MS = 30 * 1000;

    private Timer mTimer;
    private final ExecutorService mExecutor;
    /**
     * Set only by startSession(true); flushQueue and kinesisSubmitRecords poll it without waiting,
     * so work is deferred until the recorder has been built.
     */
    private Future<KinesisRecorder> mKinesisRecorder;
    private final String mStreamName;
    /**
     * Holds JSON records until the recorder is ready; it is thread-safe because timer, executor
     * and caller threads all add to or poll it.
     */
    private final Queue<String> mEventQueue;
    private final Context mApplicationContext;
    /**
     * Incremented once per toJson call, whether or not seq_num is sent.
     */
    private final AtomicLong mEventSequenceNumber;
    private final Map<String, String> mAWSProperties;
    private final SharedPreferences mSharedPrefs;
    private final URL mGeoLookUpUrl;
    private final boolean mCleanJsonData;
    private final boolean mSendSequenceNumber;
    private final String mKinesisDirectory;
    /**
     * Maps each event type to its flattened key/value pairs; it is replaced as a whole by
     * setUserId.
     */
    private Map<String, String[]> mExtraFields;
    private final Map<String, String> mDeviceData;
    private final Map<String, String> mSessionStartData;
    private String mDeviceId;
    private final String mAppName;
    private final String mEnvironment;
    private final Map<Integer, String> mAnalyticsData;
    /**
     * Event types whose records also carry the Wi-Fi client IP.
     */
    private final Collection<String> mSendClientIp;

    private final Logger mLog = LoggerFactory.getLogger(getClass());

    public GluAnalytics(final Context ctx,
                        final ExecutorService executor,
                        final String appName,
                        final String kinesisStream,
                        final String environment,
                        final Map<Integer, String> data,
                        final URL geo,
                        final boolean cleanJsonData,
                        final boolean sendSequenceNumber,
                        final SharedPreferences sharedPrefs,
                        final String kinesisDirectory,
                        final Map<String, String> awsProperties) {
        mLog.trace("ctor({}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})",
                   ctx,
                   executor,
                   appName,
                   kinesisStream,
                   environment,
                   data,
                   geo,
                   cleanJsonData,
                   sendSequenceNumber,
                   sharedPrefs,
                   kinesisDirectory,
                   awsProperties);
        mApplicationContext = ctx.getApplicationContext();
        mExecutor = executor;
        mStreamName = kinesisStream;
        mGeoLookUpUrl = geo;
        mCleanJsonData = cleanJsonData;
        mSendSequenceNumber = sendSequenceNumber;
        mEventSequenceNumber = new AtomicLong();
        // Besides the per-type fields, this call also sets mDeviceId as a side effect.
        mExtraFields = buildExtraFields(appName, environment, data);
        mDeviceData = buildDeviceData(data);
        mSessionStartData = buildSessionStartData(data);
        mSharedPrefs = sharedPrefs;
        mKinesisDirectory = kinesisDirectory;
        mEventQueue = new ConcurrentLinkedQueue<>();
        mAppName = appName;
        mEnvironment = environment;
        // A copy, so the put in setUserId does not change the caller's map.
        mAnalyticsData = new HashMap<>(data);
        mSendClientIp = new HashSet<>();
        mSendClientIp.add("apa");
        mSendClientIp.add("mtu");
        mSendClientIp.add("pgr");
        mAWSProperties = new ArrayMap<>();
        mAWSProperties.putAll(awsProperties);
    }

    @Override
    public void startSession(final boolean begin) {
        mLog.trace("startSession({})", begin);
        // A new Timer is created for each session because stopSession cancels the previous one,
        // and a cancelled Timer cannot schedule again.
        mTimer = new Timer();
        if (begin) {
            // Building the recorder starts here, on the executor; events logged before it finishes
            // stay queued.
            mKinesisRecorder = kinesisInit();
            // Zero is kept when the stored value is missing, unreadable or out of range.
            mEventSequenceNumber.set(0);
            boolean appInstalled = false;
            long seqNo = 0;
            try {
                appInstalled = mSharedPrefs.getBoolean(APP_INSTALLED_KEY, false);
            } catch (RuntimeException e) {
                final String m = String.format("Failed to get a boolean %s property", APP_INSTALLED_KEY);
                mLog.error(m, e);
            }
            try {
                seqNo = mSharedPrefs.getLong(SEQ_NO_KEY, 0);
            } catch (RuntimeException e) {
                final String m = String.format("Failed to get a long %s property",
                                               SEQ_NO_KEY);
                mLog.error(m, e);
            }
            // An out-of-range value such as -5 is not loaded, so counting restarts at 0; the
            // bad-seqno event reports the stored value as its "v" field and itself takes number 0.
            if (seqNo < 0 || seqNo >= 9000000000000000000L) {
                mLog.warn("seq-no ({}) is out of a valid range - reset", seqNo);
                final Map<String, Object> map = new HashMap<>();
                map.put("v", String.valueOf(seqNo));
                logEvent("bad-seqno",
                         "ANDROID",
                         "ASTATS_GLU_ANALYTICS",
                         null, null, null, map);
            } else {
                mEventSequenceNumber.set(seqNo);
            }
            if (!appInstalled) {
                final String json = toJson("apa",
                                           null, null, null, null, null, null, null);
                kinesisLogData(json);
                // The flag is written only after the record is queued, so the "apa" record is sent
                // at most once per preferences store unless queueing throws.
                mSharedPrefs.edit().putBoolean(APP_INSTALLED_KEY, true).apply();
            }
            startSessionImpl(true);
            logGeoInfo(mGeoLookUpUrl);
        } else {
            startSessionImpl(false);
        }
        // Heartbeat starts immediately, then every 30 s at a fixed rate, while submitting begins
        // after 30 s; SaveState uses fixed-delay scheduling instead.
        mTimer.scheduleAtFixedRate(new HeartBeatEvent(),
                                   0,
                                   HEARTBEAT_PERIOD_MS);
        mTimer.scheduleAtFixedRate(new SubmitRecords(),
                                   SUBMIT_RECORDS_PERIOD_MS,
                                   SUBMIT_RECORDS_PERIOD_MS);
        mTimer.schedule(new SaveState(),
                        SAVE_STATE_PERIOD_MS,
                        SAVE_STATE_PERIOD_MS);
    }

    @Override
    public void stopSession() {
        mLog.trace("stopSession()");
        // Logged first, so it is queued or handed to a drain task before the submit task below is
        // submitted.
        logEvent("SESSION_STOP",
                "APP", "SESSION_STOP",
                null, null, null, null);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                kinesisSubmitRecords();
            }
        });
        // Persists the counter so the next begin session resumes numbering from here.
        saveState();
        mTimer.cancel();
    }

    @Override
    public void logEvent(final String name,
                         final String subType1,
                         final String subType2,
                         final String subType3,
                         final Integer value,
                         final Integer level,
                         final Map<String, ? extends Object> obj) {
        final String json = toJson("evt",
                                   name, subType1, subType2, subType3, value, level, obj);
        kinesisLogData(json);
    }

    @Override
    public void trackRevenueInUsd(final BigDecimal value,
                                  final String subType1,
                                  final String subType2,
                                  final String subType3,
                                  final Map<String, ? extends Object> obj) {
        // Revenue goes into the "v" field as a whole number of cents produced by
        // Conversion.usdToCents.
        final String json = toJson("mtu",
                                   null, subType1, subType2, subType3,
                                   Conversion.usdToCents(value), null, obj);
        kinesisLogData(json);
    }

    @Override
    public void setUserId(final String userId) {
        mLog.trace("setUserId({})", userId);
        // Key 180 is the user ID slot that buildExtraFields reads into "uid"; rebuilding the
        // fields also recomputes mDeviceId.
        mAnalyticsData.put(180, userId);
        mExtraFields = buildExtraFields(mAppName, mEnvironment, mAnalyticsData);
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public String getGameName() {
        return mAppName;
    }

    @Override
    public String getEnvironment() {
        return mEnvironment;
    }

    /**
     * Produces event_type and type, then each entry as key then value; for example, {env=prod}
     * with "evt" gives ["event_type","evt","env","prod"], which has length 2n+2.
     */
    private static String[] flattenWithEventType(final Map<String, String> map, final String type) {
        final String[] ret = new String[map.size() * 2 + 2];
        int index = 0;
        ret[index++] = "event_type";
        ret[index++] = type;
        for (final Map.Entry<String, String> kv : map.entrySet()) {
            ret[index++] = kv.getKey();
            ret[index++] = kv.getValue();
        }
        return ret;
    }

    private static void putUpperCasedIfNotEmpty(final Map<String, ? super String> obj,
                                                final String key,
                                                final String val) {
        if (!TextUtils.isEmpty(val)) {
            obj.put(key, val.toUpperCase(Locale.ENGLISH));
        }
    }

    private void startSessionImpl(final boolean begin) {
        // Only a begin session logs the device "cpu" record and APP_START; every session logs
        // SESSION_START with the ID and opt-out data.
        if (begin) {
            final String cpuJson = toJson("cpu",
                                           null, null, null, null, null, null,
                                           mDeviceData);
            kinesisLogData(cpuJson);
            logEvent("APP_START",
                     "APP", "APP_START",
                     null, null, null, null);
        }
        logEvent("SESSION_START",
                 "APP", "SESSION_START",
                 null, null, null, mSessionStartData);
        // Submitted straight away so session-start records do not wait 30 s for the periodic
        // submit.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                kinesisSubmitRecords();
            }
        });
    }

    /**
     * type must be one of the keys built by buildExtraFields (apa, evt, geo, mtu, pgr, cpu), since
     * its flattened fields are looked up and iterated without a null check.
     */
    private String toJson(final String type,
                          final String name,
                          final String subType1,
                          final String subType2,
                          final String subType3,
                          final Integer value,
                          final Integer level,
                          final Map<String, ? extends Object> userData) {
        try {
            final JSONObject json = new JSONObject();
            Misc.putIfNotEmpty(json, "n", name);
            Misc.putIfNotEmpty(json, "st1", subType1);
            Misc.putIfNotEmpty(json, "st2", subType2);
            Misc.putIfNotEmpty(json, "st3", subType3);
            Misc.putIfNotNull(json, "v", value);
            Misc.putIfNotNull(json, "l", level);
            // timestamp in seconds
            json.put("ts", String.valueOf(System.currentTimeMillis() / 1000L));
            if (mSendClientIp.contains(type)) {
                Misc.putIfNotEmpty(json, "client_ip", getClientIPAddress());
            }
            // The counter advances even when mSendSequenceNumber is false, because Java evaluates
            // the argument before the call.
            Misc.putIf(json, mSendSequenceNumber, "seq_num", mEventSequenceNumber.getAndIncrement());
            // extra fields are stored as flattened key/value pairs
            final String[] extra = mExtraFields.get(type);
            // Walks the pairs two at a time; empty values are skipped, so keys such as a missing
            // uid are omitted.
            for (int i = 0; i < extra.length; i += 2) {
                Misc.putIfNotEmpty(json, extra[i], extra[i + 1]);
            }
            if (userData != null) {
                // User data is nested under json_data rather than merged into the top-level
                // fields.
                final JSONObject data = new JSONObject(userData);
                if (mCleanJsonData) {
                    final JSONObject clean = Misc.cleanObject(data);
                    if (clean.length() > 0) {
                        //! \note avoid writing an empty JSONObject
                        json.put("json_data", clean);
                    }
                } else {
                    json.put("json_data", data);
                }
            }
            return json.toString();
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    private Future<KinesisRecorder> kinesisInit() {
        return mExecutor.submit(new Callable<KinesisRecorder>() {
            @Override
            public KinesisRecorder call()
                    throws Exception {
                // Region is read twice from the same property; any exception thrown while building
                // appears later as an ExecutionException from the future's get.
                final CognitoCachingCredentialsProvider cognitoProvider =
                        new CognitoCachingCredentialsProvider(mApplicationContext,
                                                              mAWSProperties.get(AWSProperties.ACCOUNT_ID),
                                                              mAWSProperties.get(AWSProperties.IDENTITY_POOL_ID),
                                                              mAWSProperties.get(AWSProperties.UNAUTHENTICATED_ROLE_ARN),
                                                              mAWSProperties.get(AWSProperties.AUTHENTICATED_ROLE_ARN),
                                                              Regions.fromName(mAWSProperties.get(AWSProperties.REGION)));
                return new KinesisRecorder(
                        mApplicationContext.getDir(mKinesisDirectory, Context.MODE_PRIVATE),
                        Regions.fromName(mAWSProperties.get(AWSProperties.REGION)),
                        cognitoProvider);
            }
        });
    }

    private void kinesisLogData(final String data) {
        // Queued first so the record survives when the recorder is not ready; flushQueue then
        // drains everything queued so far, not just this record.
        mEventQueue.add(data);
        flushQueue();
    }

    private String getClientIPAddress() {
        final WifiManager wifiMan = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInf = wifiMan.getConnectionInfo();
        final int ip = wifiInf.getIpAddress();
        return (ip != 0) ? String.format("%d.%d.%d.%d",
                                         (ip & 0xff),
                                         (ip >> 8 & 0xff),
                                         (ip >> 16 & 0xff),
                                         (ip >> 24 & 0xff)) : null;
    }

    private void logGeoInfo(final URL geoUrl) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request and response times are taken in milliseconds and added to the
                    // record as req_ts and resp_ts.
                    final long geoEventReqTime = System.currentTimeMillis();
                    final HttpURLConnection urlConnection = (HttpURLConnection) geoUrl.openConnection();
                    InputStream in = null;
                    String response;
                    long geoEventRespTime;
                    try {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        response = IOUtils.toString(in);
                        geoEventRespTime = System.currentTimeMillis();
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                        urlConnection.disconnect();
                    }
                    // All fields of the lookup response become json_data, and its "country" value
                    // becomes the record name.
                    final Map<String, Object> r = Misc.toMap(new JSONObject(response));
                    r.put("req_ts", geoEventReqTime);
                    r.put("resp_ts", geoEventRespTime);
                    final String data = toJson("geo",
                                               (String) r.get("country"),
                                               "IP_LOOKUP",
                                               null, null, null, null,
                                               r);
                    kinesisLogData(data);
                    // Submitted right away because this runs once per begin session rather than
                    // waiting for the periodic submit; queued behind the save that kinesisLogData
                    // queued, so the records are on disk when it runs.
                    mExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            kinesisSubmitRecords();
                        }
                    });
                } catch (JSONException | IOException e) {
                    // Only network and parse failures are caught and logged, so no geo record is
                    // written for them.
                    final String m = String.format("Failed to get/parse geo info from %s", geoUrl.toString());
                    mLog.warn(m, e);
                }
            }
        });
    }

    /**
     * Every type gets the shared version, app, env, uid and device ID fields, and "cpu" also gets
     * the OS and device fields; the numbers are the keys of the data map.
     */
    private Map<String, String[]> buildExtraFields(final String appName,
                                                   final String environment,
                                                   final Map<Integer, String> data) {
        final Map<String, String> allEvents = new HashMap<>();
        Misc.putIfNotEmpty(allEvents, "kt_v", data.get(140));
        Misc.putIfNotEmpty(allEvents, "v_maj", data.get(10));
        Misc.putIfNotEmpty(allEvents, "v_min", data.get(150));
        Misc.putIfNotEmpty(allEvents, "v_rev", data.get(11));
        Misc.putIfNotEmpty(allEvents, "game_name", appName);
        Misc.putIfNotEmpty(allEvents, "env", environment);
        Misc.putIfNotEmpty(allEvents, "uid", data.get(180));
        // fall back to the Android ID when no advertising ID is provided
        mDeviceId = data.get(90);
        if (TextUtils.isEmpty(mDeviceId)) {
            mDeviceId = data.get(70);
        }
        if (TextUtils.isEmpty(mDeviceId)) {
            mLog.error("No device ID provided");
        }
        // Device ID is upper-cased under "s"; with neither key present the error is logged and "s"
        // is omitted.
        if (mDeviceId != null) {
            Misc.putIfNotEmpty(allEvents, "s", mDeviceId.toUpperCase(Locale.ENGLISH));
        }

        final Map<String, String> cpu = new HashMap<>(allEvents);
        Misc.putIfNotEmpty(cpu, "os", data.get(30));
        Misc.putIfNotEmpty(cpu, "jb", data.get(0));
        Misc.putIfNotEmpty(cpu, "d", data.get(20));
        Misc.putIfNotEmpty(cpu, "m", data.get(22));
        Misc.putIfNotEmpty(cpu, "c", data.get(100));

        final Map<String, String[]> ret = new HashMap<>();
        final String[] noExtras = {
                "apa", "evt", "geo",
                "mtu", "pgr",
        };
        for (final String type : noExtras) {
            ret.put(type, flattenWithEventType(allEvents, type));
        }
        ret.put("cpu", flattenWithEventType(cpu, "cpu"));
        return ret;
    }

    private void saveState() {
        // apply writes asynchronously; the value saved is the next number to be assigned.
        mSharedPrefs.edit().putLong(SEQ_NO_KEY, mEventSequenceNumber.get()).apply();
    }

    private Map<String, String> buildDeviceData(final Map<Integer, String> data) {
        final Map<String, String> ret = new HashMap<>();
        putUpperCasedIfNotEmpty(ret, "idfa", data.get(90));
        putUpperCasedIfNotEmpty(ret, "android_id", data.get(70));
        Misc.putIfNotEmpty(ret, "m", data.get(22));
        Misc.putIfNotEmpty(ret, "d", data.get(20));
        Misc.putIfNotEmpty(ret, "p", data.get(24));
        Misc.putIfNotEmpty(ret, "os", data.get(30));
        Misc.putIfNotEmpty(ret, "tier", data.get(160));
        // The GPU and core fields are added only when key 170 is "1", so tierfb is always "1" when
        // present.
        if (TextUtils.equals(data.get(170), "1")) {
            Misc.putIfNotEmpty(ret, "tierfb", data.get(170));
            Misc.putIfNotEmpty(ret, "gpuv", data.get(190));
            Misc.putIfNotEmpty(ret, "gpur", data.get(200));
            Misc.putIfNotEmpty(ret, "cores", data.get(210));
        }
        return ret;
    }

    private Map<String, String> buildSessionStartData(final Map<Integer, String> data) {
        final Map<String, String> ret = new HashMap<>();
        putUpperCasedIfNotEmpty(ret, "idfa", data.get(90));
        putUpperCasedIfNotEmpty(ret, "android_id", data.get(70));
        // opt_out is sent only when key 92 is exactly "1", and is otherwise absent.
        if (TextUtils.equals(data.get(92), "1")) {
            ret.put("opt_out", "1");
        }
        return ret;
    }

    private void flushQueue() {
        try {
            // A zero timeout makes this non-blocking: an unfinished recorder throws
            // TimeoutException and the records wait for the next flush.
            final KinesisRecorder recorder = mKinesisRecorder.get(0, TimeUnit.MILLISECONDS);
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    String data;
                    // Polling removes each record once, so drain tasks running together never save
                    // the same string twice.
                    while ((data = mEventQueue.poll()) != null) {
                        mLog.debug("saveRecord({})", data);
                        try {
                            // Records are saved locally by the recorder here; they are not sent
                            // until submitAllRecords runs.
                            recorder.saveRecord(data.getBytes("UTF-8"), mStreamName);
                        } catch (UnsupportedEncodingException e) {
                            mLog.error("Failed to convert data to UTF-8", e);
                        } catch (RuntimeException e) {
                            mLog.error("Failed to save record: {}", data);
                        }
                    }
                }
            });
        } catch (ExecutionException e) {
            mLog.warn("Failed to flush queue", e);
            // A failed recorder build fails every later get the same way, so the queue is cleared
            // each time instead of growing.
            mEventQueue.clear();
        } catch (InterruptedException e) {
            // When interrupted, the queue is kept for a later flush.
            mLog.warn("Failed to flush queue", e);
        } catch (TimeoutException e) {
            // recorder not ready yet, events stay queued
        }
    }

    private void kinesisSubmitRecords() {
        try {
            // Same non-blocking read as flushQueue; if the recorder is not ready, nothing is
            // submitted until the next call.
            final KinesisRecorder recorder = mKinesisRecorder.get(0, TimeUnit.MILLISECONDS);
            recorder.submitAllRecords();
        } catch (AmazonClientException | InterruptedException | ExecutionException e) {
            mLog.warn("Failed to send events", e);
        } catch (TimeoutException e) {
            // recorder not ready yet
        }
    }

    private class HeartBeatEvent extends TimerTask {
        @Override
        public void run() {
            // The heartbeat "pgr" record has no name and carries the client IP; it runs on the
            // Timer thread, and the drain runs on the executor.
            final String json = toJson("pgr",
                                       null, null, null, null, null, null,
                                       null);
            kinesisLogData(json);
        }
    }

    private class SubmitRecords extends TimerTask {
        @Override
        public void run() {
            // Sends everything saved so far every 30 s, after the first 30 s.
            kinesisSubmitRecords();
        }
    }

    private class SaveState extends TimerTask {
        @Override
        public void run() {
            // Persists the counter periodically, so after a crash the next session continues from
            // the last saved value.
            saveState();
        }
    }
}
