/*
 * Robolectric tests for the customer support wrapper and its factory. Each test builds a live
 * Activity, sets it as UnityPlayer.currentActivity, clears the static Helpshift fields and sends
 * System.out to a buffer, so that messages meant for Unity can be counted as printed text. Support
 * is built through CustomerSupportFactory from a property map, two flags and a user id, then
 * wrapped in CustomerSupport. Work the code posts to the main looper runs only when a test idles
 * that looper, so every step that should reach Helpshift is followed by an idle. The assertions
 * then read Helpshift's static fields, its faqConfig map and the shared preferences.
 */
package com.velvovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.helpshift.Helpshift;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerSupportTest {

    private Activity activity;
    /**
     * Collects everything printed during one test. JUnit builds a fresh instance for each test
     * method, so counts of printed messages never carry over between tests.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The real standard output, kept so tearDown can put it back after setUp redirects it.
     */
    private PrintStream stdout;

    @Before
    public void setUp() {
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = this.activity;
        // The Helpshift fields are static and outlive a single test, so each one the assertions
        // read is reset here. Without this, values set by an earlier test could make a later null
        // check pass or fail by accident.
        Helpshift.unreadCount = 0;
        Helpshift.apiKey = null;
        Helpshift.domain = null;
        Helpshift.userIdentifier = null;
        Helpshift.faqConfig = null;
        this.stdout = System.out;
        System.setOut(new PrintStream(this.out, true));
    }

    @After
    public void tearDown() {
        // Restores the stream saved in setUp, so later tests and the test runner print normally
        // again.
        System.setOut(this.stdout);
    }

    /**
     * The preference file that, per these tests, holds the migrated lifetime value and the install
     * timestamp.
     */
    private SharedPreferences glushared() {
        return this.activity.getSharedPreferences("glushared", Context.MODE_PRIVATE);
    }

    /**
     * Builds support the way the app does. The callbacks object is named "CustomerSupport", and
     * that name appears as the first argument of the printed UnitySendMessage lines. The looper is
     * idled before returning, so setup work posted to the main thread, such as installing the
     * desk, is finished before any assertion runs.
     */
    private CustomerSupport create(Map<String, String> properties, boolean rooted) {
        final CustomerSupportApi api = new CustomerSupportFactory(new UnityActivityProvider())
                .create(new UnityCallbacks("CustomerSupport"), properties, true, rooted, "user-1");
        shadowOf(Looper.getMainLooper()).idle();
        return new CustomerSupport(api);
    }

    /**
     * Sets all three Helpshift credentials plus BUILD_TYPE "release", which shows up as the
     * "release" tag in the launch test. Tests remove or add entries on the returned mutable map.
     */
    private static Map<String, String> configured(String domain) {
        final Map<String, String> properties = new HashMap<String, String>();
        properties.put("ACS_HELPSHIFT_API_KEY", "key");
        properties.put("ACS_HELPSHIFT_DOMAIN", domain);
        properties.put("ACS_HELPSHIFT_APP_ID", "app");
        properties.put("BUILD_TYPE", "release");
        return properties;
    }

    /**
     * Launches, runs the posted work, and reads the "hs-tags" array from the custom metadata that
     * launch placed in faqConfig. A set is returned because tag order is not asserted. The casts
     * fail with ClassCastException if the metadata layout changes.
     */
    private HashSet<String> launchedTags(CustomerSupport support) {
        support.launch();
        shadowOf(Looper.getMainLooper()).idle();
        final Map metaData = (Map) Helpshift.faqConfig.get("hs-custom-metadata");
        return new HashSet<String>(Arrays.asList((String[]) metaData.get("hs-tags")));
    }

    @Test
    public void createWithoutCredentialsGivesUnconfiguredSupport() {
        // With the app id missing, the factory is expected to return the unconfigured variant. An
        // empty domain on its own does not cause this, as the next test shows with configured("").
        final Map<String, String> properties = configured("");
        properties.remove("ACS_HELPSHIFT_APP_ID");
        final CustomerSupportApi api = new CustomerSupportFactory(new UnityActivityProvider())
                .create(new UnityCallbacks("CustomerSupport"), properties, true, false, "user-1");
        assertTrue(api instanceof UnconfiguredCustomerSupport);
        api.launch();
        api.queryNotifications();
        // The looper is idled before the null checks, so any work launch or queryNotifications had
        // posted would already have run. The checks therefore show that neither call touched
        // Helpshift.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Helpshift.apiKey);
        assertNull(Helpshift.faqConfig);
    }

    @Test
    public void createInstallsDeskAndMigratesLifetimeValue() {
        // The value starts in a legacy preference file. Creating support is expected to move it to
        // "lifetime-value-cents" in glushared and to delete the old key.
        this.activity.getSharedPreferences("ACustomerSupport", Context.MODE_PRIVATE).edit().putLong("lifetimeValue", 12345).commit();
        this.create(configured(""), false);
        assertEquals("key", Helpshift.apiKey);
        // configured("") passes an empty domain, and the test expects "support-desk.example" to be
        // installed in its place.
        assertEquals("support-desk.example", Helpshift.domain);
        assertEquals("app", Helpshift.appId);
        assertEquals("user-1", Helpshift.userIdentifier);
        assertEquals(12345, this.glushared().getLong("lifetime-value-cents", 0));
        assertFalse(this.activity.getSharedPreferences("ACustomerSupport", Context.MODE_PRIVATE).contains("lifetimeValue"));
    }

    @Test
    public void launchSendsConfigTagsAndMetadata() {
        // The lifetime value is 12345 cents, and the install timestamp, in seconds, is one hour
        // ago. These should give the metadata value "123.45" (12345 / 100) and the
        // "isFirstDayOfPlaying" tag.
        this.glushared().edit().putLong("lifetime-value-cents", 12345)
                .putLong("install-timestamp", System.currentTimeMillis() / 1000 - 3600).commit();
        final Map<String, String> properties = configured("desk.example");
        // With this configured tier and these stored values, the test pins the tag "tier3" and
        // enableContactUs false. Changing the tier rules changes both expectations.
        properties.put("ACS_HELPSHIFT_CONVERSATION_ENABLED_TIER", "4");
        // The rooted flag is true here, which the expected "rooted" tag depends on.
        final CustomerSupport support = this.create(properties, true);
        // User data is a flat array of key and value pairs, so "level" becomes a metadata key with
        // the value "7".
        support.setUserData(new String[] {"level", "7"});
        support.setExtraTags(new String[] {"vip"});
        final HashSet<String> tags = this.launchedTags(support);
        assertEquals(new HashSet<String>(Arrays.asList("tier3", "rooted", "release", "isFirstDayOfPlaying", "vip")), tags);
        final Map metaData = (Map) Helpshift.faqConfig.get("hs-custom-metadata");
        assertEquals("123.45", metaData.get("lifetimeValue"));
        assertEquals("7", metaData.get("level"));
        assertEquals(true, Helpshift.faqConfig.get("requireEmail"));
        assertEquals(false, Helpshift.faqConfig.get("enableContactUs"));
    }

    @Test
    public void contactStaysOpenBelowTierWhenRepliesAreUnread() {
        final Map<String, String> properties = configured("desk.example");
        properties.put("ACS_HELPSHIFT_CONVERSATION_ENABLED_TIER", "2");
        Helpshift.unreadCount = 1;
        final CustomerSupportApi api = new CustomerSupportFactory(new UnityActivityProvider())
                .create(new UnityCallbacks("CustomerSupport"), properties, false, false, "user-1");
        shadowOf(Looper.getMainLooper()).idle();
        final HashSet<String> tags = this.launchedTags(new CustomerSupport(api));
        assertTrue(tags.contains("tier0"));
        assertFalse(tags.contains("isFirstDayOfPlaying"));
        assertNull(Helpshift.faqConfig.get("enableContactUs"));
        assertEquals(false, Helpshift.faqConfig.get("requireEmail"));
    }

    @Test
    public void changedNotificationCountReachesUnityOnce() {
        final CustomerSupport support = this.create(configured("desk.example"), false);
        // Creating support alone must not print a count-change message.
        assertFalse(this.out.toString().contains("OnCustomerSupportNotificationCountChanged"));
        Helpshift.unreadCount = 3;
        support.queryNotifications();
        shadowOf(Looper.getMainLooper()).idle();
        support.queryNotifications();
        shadowOf(Looper.getMainLooper()).idle();
        // Splitting with limit -1 keeps trailing empty strings, so the number of matches is length
        // minus 1 even when the output ends with a match. Two queries that return the same count
        // of 3 must produce exactly one message.
        assertEquals(1, this.out.toString().split("UnitySendMessage\\(CustomerSupport, OnCustomerSupportNotificationCountChanged, 3\\)", -1).length - 1);
        // resume asks again only after a launch
        Helpshift.unreadCount = 0;
        // A resume before any launch must not query. The count of 0 would differ from 3 and be
        // printed if it did, so the assertFalse below confirms no query happened.
        support.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(this.out.toString().contains("OnCustomerSupportNotificationCountChanged, 0)"));
        support.launch();
        shadowOf(Looper.getMainLooper()).idle();
        // After a launch, resume queries again. The count of 0 now differs from the last reported
        // 3, so one message carrying 0 is expected.
        support.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(this.out.toString().contains("OnCustomerSupportNotificationCountChanged, 0)"));
    }

    @Test
    public void userIdDataAndTagsReachDeskAndLaunch() {
        final CustomerSupport support = this.create(configured("desk.example"), false);
        // The empty id given second is expected to be ignored, leaving "user-2" in place.
        support.setUserId("user-2");
        support.setUserId("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user-2", Helpshift.userIdentifier);
        try {
            // An odd-length array cannot form key and value pairs. The exception is expected at
            // once, without idling the looper.
            support.setUserData(new String[] {"odd"});
            fail("odd-length user data accepted");
        } catch (IllegalArgumentException expected) {
        }
        // The caller's array is changed after it is passed in, yet the launched tags still hold
        // "first". The test therefore expects support to keep its own copy.
        final String[] extra = {"first"};
        support.setExtraTags(extra);
        extra[0] = "changed";
        assertTrue(this.launchedTags(support).contains("first"));
        // A TreeSet sorts the keys so the order is fixed. Only "hs-tags" and "lifetimeValue" are
        // expected: the rejected user data added nothing, and a lifetime value is present even
        // though this test stored none.
        assertArrayEquals(new Object[] {"hs-tags", "lifetimeValue"},
                new java.util.TreeSet<Object>(((Map) Helpshift.faqConfig.get("hs-custom-metadata")).keySet()).toArray());
    }
}
