/*
 * Drives the gifting screen end to end under Robolectric against a local GiftingServer that setUp
 * seeds with two campaigns ending in a week and two codes for campaign 1. Each test opens
 * GiftingActivity from the intent that Gifting.launch starts, waits for its campaign buttons, and
 * redeems codes by typing them into the latest AlertDialog. Every Gifting callback is appended as
 * a short tagged string to events, so tests compare exact callback sequences and the server's
 * recorded requests. Because a repeated init keeps the first settings, a test that needs a new
 * server destroys Gifting before calling init again, and tearDown always destroys Gifting before
 * stopping the server.
 */
package com.nordanix.plugins.aads.gifting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordanix.plugins.aads.AdsTest;
import com.unity3d.player.UnityPlayer;
import com.velvovan.UnityActivityProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GiftingTest {

    private Activity activity;
    private GiftingServer server;
    /**
     * Filled by the callbacks below; each entry starts with "success", "failure", "clicked" or
     * "closed", and redeem and failures() depend on those prefixes.
     */
    private final List<String> events = new ArrayList<String>();
    private final Gifting.Callbacks callbacks = new Gifting.Callbacks() {
        public void onGiftingSuccess(String message) {
            events.add("success " + message);
        }

        public void onGiftingFailure(String message) {
            events.add("failure " + message);
        }

        public void onCampaignClicked(String campaignName) {
            events.add("clicked " + campaignName);
        }

        public void onCloseGifting() {
            events.add("closed");
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gifting.launch starts its screen from this activity, so open() reads the started intent
        // from its shadow.
        UnityPlayer.currentActivity = activity;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The fixed ID is what initKeepsSettings expects in Gifting.androidID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        // The German default locale is what yields "de" as the country in requests and in every
        // callback message; the default locale is JVM-wide, so tearDown resets it.
        Locale.setDefault(Locale.GERMANY);
        server = new GiftingServer();
        // Seconds, not milliseconds: 7 * 86400 = 604800 seconds, so both campaigns end one week
        // from now.
        long inAWeek = System.currentTimeMillis() / 1000 + 7 * 86400;
        server.addCampaign(1, "Spring", inAWeek, 0xff2e7d32);
        server.addCampaign(2, "Summer", inAWeek, 0xff1565c0);
        server.addCode("GOOD1", 1, "gems", 50);
        server.addCode("GOOD2", 1, "coins", 10);
        // This init fixes the URL, build type and callbacks for the whole test, because a later
        // init without destroy leaves them unchanged.
        Gifting.init(new UnityActivityProvider(), callbacks, server.url(), "release");
        Gifting.getCurrentCountryISO();
    }

    @After
    public void tearDown() {
        Gifting.destroy();
        server.stop();
        Locale.setDefault(Locale.US);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        AdsTest.idleUntil(condition);
    }

    /** Launches the gifting screen as Unity does and waits for its campaign buttons. */
    private ActivityController<GiftingActivity> open(final int buttons) throws Exception {
        Gifting.launch();
        // Idling the main looper lets the launch run, so the started intent exists before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        final ActivityController<GiftingActivity> controller = Robolectric.buildActivity(GiftingActivity.class, started).setup();
        // The wait ends only when the count matches exactly; open(0) therefore returns as soon as
        // the screen exists, before any list has arrived.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return campaignButtons(controller.get()).size() == buttons;
            }
        });
        return controller;
    }

    /**
     * Counts every ImageButton in the decor view tree, so the expected counts assume the campaign
     * buttons are the only ImageButtons on the screen.
     */
    private static List<ImageButton> campaignButtons(Activity gifting) {
        List<ImageButton> ret = new ArrayList<ImageButton>();
        collect(gifting.getWindow().getDecorView(), ret);
        return ret;
    }

    private static void collect(View view, List<ImageButton> into) {
        if (view instanceof ImageButton) {
            into.add((ImageButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * Clicks the button whose view id equals the campaign number; if none matches, nothing is
     * clicked and the code goes into whatever dialog was shown last.
     */
    private void redeem(GiftingActivity gifting, long campaign, final String code) throws Exception {
        for (ImageButton button : campaignButtons(gifting)) {
            if (button.getId() == campaign) {
                button.performClick();
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        // Taken after the campaign click, but the "clicked" event may arrive only after this
        // point.
        final int before = events.size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // If the last event is a late "clicked", one more event is required, so it is
                // never mistaken for the result. Example: before = 0 and events = ["clicked
                // Spring"] means 1 > 0 + 1 is false, so the wait goes on; once events = ["clicked
                // Spring", "success ..."], 2 > 0 holds.
                return events.size() > before + (events.get(events.size() - 1).startsWith("clicked") ? 1 : 0);
            }
        });
        // Runs the main-thread work queued after the callback, such as the toast that the tests
        // read next.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void initKeepsSettingsAndRequestsCarryTheCountry() throws Exception {
        // Every argument differs from setUp's init, so the asserts show that a second init keeps
        // the first URL, build type and ID.
        Gifting.init(new UnityActivityProvider(), null, "http://other.example/", "debug");
        assertEquals(server.url(), Gifting.serverURL);
        assertEquals("release", Gifting.gameBuildType);
        assertEquals("android-7", Gifting.androidID);
        assertEquals("de", Gifting.getCurrentCountryISO());
        open(2).destroy();
        // The first request the server recorded carries both the locale's country and the build
        // type from the first init.
        assertEquals("de", server.requests.get(0).getString("country"));
        assertEquals("release", server.requests.get(0).getString("build"));
    }

    @Test
    public void campaignListCachesImagesAndShowsOneButtonEach() throws Exception {
        File cache = new File(activity.getExternalCacheDir(), "tmp");
        cache.mkdirs();
        // A file that matches no campaign image is planted in the same cache directory; the test
        // expects the campaign load to delete it.
        File stale = new File(cache, android.util.Base64.encodeToString("http/old.png".getBytes(), android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP));
        assertTrue(stale.createNewFile());
        // a two-digit id puts the '?' of the image's version where standard Base64 writes a '/'
        server.addCampaign(12, "Autumn", System.currentTimeMillis() / 1000 + 86400, 0xffef6c00);
        ActivityController<GiftingActivity> first = open(3);
        // Three campaigns lead to six image fetches in total; the count staying at six after the
        // screen is reopened shows the second screen fetched nothing.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.imageFetches.get() == 6;
            }
        });
        assertFalse(stale.exists());
        first.destroy();
        open(3);
        assertEquals(6, server.imageFetches.get());
        // The first screen shows a label that starts with "Ends ".
        assertTrue(findText(first.get().getWindow().getDecorView(), "Ends "));
    }

    private static boolean findText(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void emptyCampaignListShowsTheFailureAlert() throws Exception {
        // A fresh server with no campaigns; Gifting is destroyed first because init would
        // otherwise keep the old URL.
        server.stop();
        Gifting.destroy();
        server = new GiftingServer();
        Gifting.init(new UnityActivityProvider(), callbacks, server.url(), "release");
        final ActivityController<GiftingActivity> controller = open(0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage().toString().startsWith("No gift campaigns");
            }
        });
        // The alert's neutral button is what closes the gifting screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // a campaign that lacks its name fails the parse as a whole: the same alert
        server.addCampaign(3, null, System.currentTimeMillis() / 1000 + 86400, 0xff6a1b9a);
        open(0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        // One campaign request per open: the empty list and the list whose campaign has a null
        // name.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void redeemReportsSuccessAndEachFailure() throws Exception {
        GiftingActivity gifting = open(2).get();
        redeem(gifting, 1, "GOOD1");
        // The success message joins the code, campaign name, reward and amount registered with
        // addCode, and the country with '|'.
        assertEquals(Arrays.asList("clicked Spring", "success GOOD1|Spring|gems|50|de"), events);
        assertEquals("Code redeemed: you received 50.", ShadowToast.getTextOfLatestToast());
        // GOOD1 again is reported as used (-1), GOOD2 on campaign 2 as invalid (-2), an empty code
        // as a null code (-6), and any code after the server stops as a failed connection (-7).
        redeem(gifting, 1, "GOOD1");
        redeem(gifting, 2, "GOOD2");
        redeem(gifting, 1, "");
        server.stop();
        redeem(gifting, 1, "GOOD2");
        assertEquals(Arrays.asList("failure GOOD1|-1|gifting_code_used|de", "failure GOOD2|-2|gifting_invalid_code|de",
                "failure null|-6|gifting_null_code|de", "failure GOOD2|-7|gifting_connection_to_server_failed|de"),
                failures());
        assertEquals("Could not connect to the gifting server.", ShadowToast.getTextOfLatestToast());
        // With no current campaign, sendActiveCode called directly with an empty code still
        // reports the same null-code failure.
        GiftingActivity.curCampaign = null;
        new Redeem(gifting).sendActiveCode("", 1);
        assertEquals("failure null|-6|gifting_null_code|de", events.get(events.size() - 1));
    }

    private List<String> failures() {
        List<String> ret = new ArrayList<String>();
        for (String event : events) {
            if (event.startsWith("failure")) {
                ret.add(event);
            }
        }
        return ret;
    }

    @Test
    public void markedCodeIsUsedAndClosingIsReported() throws Exception {
        // markUsed sends its own request; waiting for it keeps the later redeem from racing it.
        Gifting.markUsed("GOOD2");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.requests.size() == 1;
            }
        });
        ActivityController<GiftingActivity> controller = open(2);
        redeem(controller.get(), 1, "GOOD2");
        assertEquals(Arrays.asList("failure GOOD2|-1|gifting_code_used|de"), failures());
        controller.destroy();
        // Destroying the screen while Gifting is alive reports onCloseGifting.
        assertEquals("closed", events.get(events.size() - 1));
        // the host destroys gifting while its screen is still open
        controller = open(2);
        Gifting.destroy();
        int before = events.size();
        controller.destroy();
        // After Gifting.destroy, closing the still-open screen adds no event.
        assertEquals(before, events.size());
    }
}
