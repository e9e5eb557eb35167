/*
 * Tests for the analytics factory and the UnityAnalytics wrapper: property pairs choose which back
 * ends createAnalytics builds, and their effects are observed in three places. Counters and
 * timestamps land in the glushared preferences; stub SDKs print call traces to System.out, which
 * setUp redirects into out; other records are appended as JSON lines to files under the app's
 * glukinesis directory by background work, so records() polls for them. A GeoLookupServer stub
 * supplies the geo lookup address, and tearDown restores stdout and stops it.
 */
package com.nordanix.plugins.astats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.nordanix.plugins.astats.adjust.GluAdjust;
import com.nordanix.plugins.astats.unity.UnityAStatsFactory;
import com.nordanix.plugins.astats.unity.UnityAnalytics;
import com.nordanix.stubs.GeoLookupServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AStatsTest {

    private Activity activity;
    private GeoLookupServer geo;
    /**
     * Receives System.out with autoflush on, so traces are readable as soon as they are printed.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Marked mounted so gluDebugFileSwitchesToTheTestStream can write its file to external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        geo = new GeoLookupServer();
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        geo.stop();
    }

    /**
     * Builds a flat key, value, key, value array; UnityAStatsFactory.toMap pairs the entries up.
     */
    private String[] properties(boolean kontagent, boolean gluAnalytics) {
        List<String> p = new ArrayList<String>();
        if (kontagent) {
            p.add("ASTATS_KONTAGENT_KEY");
            p.add("kt-key");
        }
        if (gluAnalytics) {
            String[] aws = {"ASTATS_AWS_ACCOUNT_ID", "123456789012", "ASTATS_AWS_IDENTITY_POOL_ID",
                    "us-east-1:00000000-0000-0000-0000-000000000000", "ASTATS_AWS_UNAUTHENTICATED_ROLE_ARN",
                    "arn:aws:iam::123456789012:role/unauth", "ASTATS_AWS_REGION", "us-east-1",
                    "ASTATS_GLUANALYTICS_APP_NAME", "espionage", "ASTATS_GLUON_GEOLOOKUP", geo.url()};
            p.addAll(java.util.Arrays.asList(aws));
        }
        return p.toArray(new String[0]);
    }

    /**
     * The id map holds one device identifier, ad-id-1; records carry it upper-cased as AD-ID-1,
     * while getDeviceId returns it as given.
     */
    private UnityAnalytics create(boolean kontagent, boolean gluAnalytics) {
        return new UnityAnalytics(new AStatsFactory(activity).createAnalytics(
                UnityAStatsFactory.toMap(properties(kontagent, gluAnalytics)), false, null,
                java.util.Collections.singletonMap(90, "ad-id-1")));
    }

    private SharedPreferences glushared() {
        return activity.getSharedPreferences("glushared", Context.MODE_PRIVATE);
    }

    /** Waits for the records delivered to the stream until one has the given text. */
    private List<JSONObject> records(String stream, String until) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, until the file contains the marker,
        // then parses each line as one JSON object; callers pass a marker written after the
        // records they need.
        File file = new File(activity.getDir("glukinesis", Context.MODE_PRIVATE), stream);
        for (int i = 0; i < 200; i++) {
            if (file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(until)) {
                List<JSONObject> ret = new ArrayList<JSONObject>();
                for (String line : Files.readAllLines(file.toPath())) {
                    ret.add(new JSONObject(line));
                }
                return ret;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no record with " + until + " in " + stream);
    }

    /**
     * Returns the first match; optString gives "" for a missing key, so a missing key never
     * matches a non-empty value.
     */
    private static JSONObject find(List<JSONObject> records, String key, String value) {
        for (JSONObject record : records) {
            if (value.equals(record.optString(key))) {
                return record;
            }
        }
        throw new AssertionError("no record with " + key + "=" + value + " in " + records);
    }

    private int count(String text) {
        // Counts occurrences by splitting on the quoted text, since traces contain parentheses;
        // limit -1 keeps trailing empty parts, so "xAx" gives 2 parts and "A" alone gives 2 empty
        // parts, each counting 1.
        return out.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    public void createStartsTheFirstSessionOnEveryBackEnd() throws Exception {
        // Creation alone starts the first session: it stores the install time, sets both run
        // counters to 1 and writes APP_START and SESSION_START to each back end.
        UnityAnalytics analytics = create(true, true);
        assertTrue(glushared().getLong("install-timestamp", 0) > 0);
        assertEquals(1, glushared().getInt("run-count", 0));
        assertEquals(1, glushared().getInt("run-count-1", 0));
        assertTrue(out.toString().contains("Kontagent.startSession(kt-key, production)"));
        assertTrue(out.toString().contains("Kontagent.customEvent(APP_START"));
        List<JSONObject> records = records("glu_mobile_kinesis_prod", "IP_LOOKUP");
        // The first record written is expected to be the apa event.
        assertEquals("apa", records.get(0).getString("event_type"));
        assertEquals("AD-ID-1", find(records, "event_type", "cpu").getString("s"));
        find(records, "n", "APP_START");
        assertEquals("AD-ID-1", find(records, "n", "SESSION_START").getJSONObject("json_data").getString("idfa"));
        JSONObject geoRecord = find(records, "event_type", "geo");
        assertEquals("IP_LOOKUP", geoRecord.getString("st1"));
        assertEquals("127.0.0.1", geoRecord.getJSONObject("json_data").getString("ip"));
        assertEquals("espionage", analytics.getGameName());
        assertEquals("PROD", analytics.getEnvironment());
        analytics.stopSession();
    }

    @Test
    public void stopAddsSessionTimeAndRestartIsNoAppStart() throws Exception {
        UnityAnalytics analytics = create(true, false);
        // Sleeping just over a second makes the stored session duration at least 1.
        Thread.sleep(1001);
        analytics.stopSession();
        long total = glushared().getLong("total-session-duration", 0);
        assertTrue(total >= 1);
        // A second stop without a start adds no time and prints no second stop trace.
        analytics.stopSession();
        analytics.destroy();
        // a stop with no start in this process adds nothing
        new SharedPreferencesAnalytics(activity, glushared()).stopSession();
        assertEquals(total, glushared().getLong("total-session-duration", 0));
        assertEquals(1, count("Kontagent.stopSession()"));
        // Counts are totals since create: run-count and APP_START keep their first-run values, and
        // SESSION_START expects two traces across create and these two starts.
        analytics.startSession();
        analytics.startSession();
        assertEquals(1, glushared().getInt("run-count", 0));
        assertEquals(1, count("Kontagent.customEvent(APP_START"));
        assertEquals(2, count("Kontagent.customEvent(SESSION_START"));
        // No properties and an empty id map give an empty device id.
        assertEquals("", new UnityAnalytics(new AStatsFactory(activity).createAnalytics(
                UnityAStatsFactory.toMap(null), false, null, new java.util.HashMap<Integer, String>())).getDeviceId());
    }

    @Test
    public void eventsAndTutorialStepReachTheBackEnds() throws Exception {
        UnityAnalytics analytics = create(true, true);
        // Empty strings are dropped: the trace has no st2 and neither does the record; key-value
        // pairs become the data JSON and "3" becomes v=3.
        analytics.logEvent("BOSS", "PROG", "", null, "3", "", new String[] {"weapon", "laser"});
        // The step number becomes v, the group st3 and the seconds go into data; the call also
        // sets tutorial-complete in glushared.
        analytics.logTutorialStepCompleted("intro", 2, "basics", 60, null);
        assertTrue(out.toString().contains("Kontagent.customEvent(BOSS, {data={\"weapon\":\"laser\"}, st1=PROG, v=3})"));
        assertTrue(out.toString().contains("Kontagent.customEvent(intro, {data={\"secondsInGame\":60}, st1=PROG, st2=TUTORIAL_STEP_COMPLETED, st3=basics, v=2})"));
        assertTrue(glushared().getBoolean("tutorial-complete", false));
        analytics.stopSession();
        // SESSION_STOP is written after the events above, so waiting for it makes them present.
        List<JSONObject> records = records("glu_mobile_kinesis_prod", "SESSION_STOP");
        JSONObject boss = find(records, "n", "BOSS");
        assertEquals(3, boss.getInt("v"));
        assertFalse(boss.has("st2"));
        assertEquals("laser", boss.getJSONObject("json_data").getString("weapon"));
        assertEquals("basics", find(records, "st2", "TUTORIAL_STEP_COMPLETED").getString("st3"));
    }

    @Test
    public void revenueAddsToLifetimeValue() throws Exception {
        UnityAnalytics analytics = create(true, true);
        // Lifetime value is summed in cents: 199 plus 1000 plus 0.005 USD, which is half a cent,
        // must total 1200, so the last purchase adds 1 cent.
        analytics.trackRevenueInCents(199, "IAP", "gems", null, null);
        analytics.logInAppPurchaseInCents(1000, "coins", "m1", "story", "1", 5, 6, 70, null);
        analytics.logInAppPurchaseInUsd(new BigDecimal("0.005"), "tip", null, null, null, 0, 0, 1, null);
        assertEquals(1200, glushared().getLong("lifetime-value-cents", 0));
        assertTrue(out.toString().contains("Kontagent.revenueTracking(199, {data={}, st1=IAP, st2=gems})"));
        assertTrue(out.toString().contains("Kontagent.revenueTracking(1000, "));
        analytics.stopSession();
        List<JSONObject> records = records("glu_mobile_kinesis_prod", "SESSION_STOP");
        assertEquals(199, find(records, "st2", "gems").getInt("v"));
        JSONObject coins = find(records, "st2", "coins");
        // A purchase record has event_type mtu, with the mission type in its JSON data.
        assertEquals("mtu", coins.getString("event_type"));
        assertEquals(1000, coins.getInt("v"));
        assertEquals("story", coins.getJSONObject("json_data").getString("missionType"));
    }

    @Test
    public void userIdGoesIntoLaterRecords() throws Exception {
        UnityAnalytics analytics = create(false, true);
        // Set after creation, so SESSION_START has no uid while later records carry it.
        analytics.setUserId("player-9");
        analytics.logMissionCompleted("m2", "side", "3", 1, 2, 3, null);
        analytics.logCurrencySink(50, "gold", "shop", "item", null, null, null, 1, 2, 3, null);
        analytics.stopSession();
        List<JSONObject> records = records("glu_mobile_kinesis_prod", "SESSION_STOP");
        assertFalse(find(records, "n", "SESSION_START").has("uid"));
        assertEquals("player-9", find(records, "st2", "MISSION_COMPLETED").getString("uid"));
        JSONObject sink = find(records, "st2", "SINK");
        // A currency sink is recorded with st1 ECON, st2 SINK and the amount as v.
        assertEquals("ECON", sink.getString("st1"));
        assertEquals(50, sink.getInt("v"));
        assertEquals("ad-id-1", analytics.getDeviceId());
    }

    @Test
    public void gluDebugFileSwitchesToTheTestStream() throws Exception {
        // A GLUANALYTICS_MODE=test line in this file, read at creation, switches the environment
        // to TEST and sends records to the _test stream.
        FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), ".gludebug"));
        writer.write("GLUANALYTICS_MODE=test\n");
        writer.close();
        UnityAnalytics analytics = create(false, true);
        assertEquals("TEST", analytics.getEnvironment());
        analytics.stopSession();
        assertEquals("TEST", find(records("glu_mobile_kinesis_test", "SESSION_STOP"), "n", "SESSION_STOP").getString("env"));
    }

    @Test
    public void adjustTracksMappedEventsAndRevenue() {
        // with debug logging on, the Adjust SDK is configured to log verbosely
        System.setProperty("org.slf4j.simpleLogger.log.com.nordanix.plugins.astats.adjust.GluAdjustImpl", "debug");
        // The mapping is name;token pairs joined by '|'; with the true flag the trace shows
        // sandbox mode and verbose logging.
        GluAdjust adjust = UnityAStatsFactory.createAdjust(new String[] {"ASTATS_ADJUST_APP_TOKEN", "app-token",
                "ASTATS_ADJUST_EVENT_MAPPING", "level_up;tok1|purchase;tok2"}, true);
        adjust.logEvent("level_up");
        // An unmapped event prints nothing, so two trackEvent traces remain: tok1 with no revenue,
        // and tok2 from the revenue call with 4.99 USD.
        adjust.logEvent("unmapped");
        adjust.trackRevenueInUsd(4.99);
        assertTrue(out.toString().contains("Adjust.onCreate(app-token, sandbox, VERBOSE)"));
        assertTrue(out.toString().contains("Adjust.trackEvent(tok1, null )"));
        assertTrue(out.toString().contains("Adjust.trackEvent(tok2, 4.99 USD)"));
        assertEquals(2, count("Adjust.trackEvent("));
        // Without an event mapping and with the flag false, neither an event nor onResume produces
        // a trace.
        GluAdjust none = UnityAStatsFactory.createAdjust(new String[] {"ASTATS_ADJUST_APP_TOKEN", "app-token"}, false);
        none.logEvent("level_up");
        none.onResume();
        assertEquals(2, count("Adjust.trackEvent("));
        assertEquals(0, count("Adjust.onResume()"));
    }
}
