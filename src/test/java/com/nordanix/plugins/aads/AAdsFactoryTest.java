/*
 * Exercises AAdsFactory, which turns string property maps into ad network managers, under
 * Robolectric with SDK classes whose calls show up as printed text. setUp sends System.out into a
 * buffer that count searches, and tearDown restores it. idle drains the main looper so posted work
 * has run before a test asserts. Managers built by the factory are fed into createVideoAds or
 * createMoPub, and the lines an AdsTest.Recorder collects are compared in order. Some tests set
 * static fields on SDK classes (UnityAds.skipVideos, AdColony.zoneRewards,
 * MoPubInterstitial.adResponses) to steer what those SDKs answer.
 */
package com.nordanix.plugins.aads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.adcolony.AdColony;
import com.mopub.mobileads.MoPubInterstitial;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;
import com.nordanix.plugins.aads.video.VideoAdsManager;
import com.nordanix.plugins.aads.mopub.MoPubGlu;
import com.sponsorpay.publisher.OfferWallActivity;
import com.tapjoy.TapjoyConnect;
import com.unity3d.ads.UnityAds;
import com.unity3d.player.UnityPlayer;
import com.velvovan.UnityActivityProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AAdsFactoryTest {

    private Activity activity;
    private AAdsFactory factory;
    /**
     * Collects everything printed during one test; it is not reset here, so count sees every line
     * printed since setUp.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Holds the real standard output so tearDown can put it back; without that, later test classes
     * would print into this test's buffer.
     */
    private PrintStream stdout;

    @Before
    public void setUp() {
        // Code that reads UnityPlayer.currentActivity finds this fully set-up activity, and its
        // shadow records the activities it starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        stdout = System.out;
        // Autoflush is on, so each println reaches the buffer at once and count sees it without an
        // explicit flush.
        System.setOut(new PrintStream(out, true));
        factory = new AAdsFactory(new UnityActivityProvider());
        // skipVideos is static and one test sets it to true, so it is reset before every test to
        // keep that from leaking into others.
        UnityAds.skipVideos = false;
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper; tests that need delayed tasks
        // advance the clock with idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes alternating keys and values, e.g. props("a", "1", "b", "2") gives {a=1, b=2} and
     * props() gives an empty map; an odd count throws ArrayIndexOutOfBoundsException at pairs[i +
     * 1].
     */
    private static Map<String, String> props(String... pairs) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private int count(String text) {
        // Split with limit -1 keeps trailing empty pieces, so pieces minus one equals the number
        // of matches: "xAyA" split on "A" gives ["x", "y", ""], and 3 - 1 = 2. Without -1 the
        // trailing empty piece is dropped, but the result would still be 2 here. The text is
        // quoted so brackets such as "(" match literally.
        return out.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /**
     * Idles after preload so the load result has arrived before show is asked for.
     */
    private static void play(VideoAdsManager manager, String placement) {
        manager.preload(placement);
        idle();
        manager.show(placement);
        idle();
    }

    /**
     * Builds the AppLovin object that createAppLovinVideos takes as its second argument; only the
     * SDK key is needed for it.
     */
    private Object appLovin() {
        return factory.createAppLovin(props("AADS_APPLOVIN_SDK_KEY", "al-key"));
    }

    @Test
    public void createMethodsNeedTheirProperties() {
        Map<String, String> none = props();
        assertNull(factory.createAdColonyManager(none, "custom"));
        assertNull(factory.createAppLovin(none));
        // The enable flag is written TRUE here and null is expected, while the lower-case true
        // used in the other tests yields a manager.
        assertNull(factory.createAppLovinVideos(props("AADS_APPLOVIN_VIDEO_ADS_ENABLED", "TRUE"), appLovin()));
        assertNull(factory.createTapjoyVideoManager(none));
        // An app ID alone, without a rewarded-zones mapping, is expected to yield no Unity Ads
        // manager.
        assertNull(factory.createUnityAds(props("AADS_UNITY_ADS_APP_ID", "ua"), "user", false));
        assertNull(factory.createInMobi(none));
        assertNull(factory.createMoPub(none, new HashMap<String, Object>()));
        try {
            factory.createAdvertising(props("AADS_ADVERTISING_DEFAULT_INTERSTITIAL", "nobody"), false);
            fail("unknown interstitial network accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("nobody"));
        }
        try {
            // The ad unit mapping is valid, so the failure must come from the non-numeric timeout.
            factory.createMoPub(props("AADS_MOPUB_INTERSTITIAL_ADUNIT_MAPPING", "*;unit",
                    "AADS_MOPUB_INTERSTITIAL_TIMEOUT_SECONDS", "soon"), new HashMap<String, Object>());
            fail("non-numeric timeout accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("AADS_MOPUB_INTERSTITIAL_TIMEOUT_SECONDS"));
        }
    }

    @Test
    public void videoAdsPlayOnTheNetworkThatServesThePlacement() throws Exception {
        // Tapjoy's connect result arrives from another thread, so the test waits until the connect
        // instance differs from the one seen before init.
        final Object before = TapjoyConnect.getTapjoyConnectInstance();
        TapjoyGlu.init(new UnityActivityProvider(), null, "tj-app", "tj-secret", 30, false);
        AdsTest.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TapjoyConnect.getTapjoyConnectInstance() != before;
            }
        });
        idle();
        AdsTest.Recorder game = new AdsTest.Recorder();
        // Each placement should go to exactly one network: ac_place to AdColony, ua_place to Unity
        // Ads, videoads to Tapjoy and level_end to AppLovin.
        VideoAdsManager videos = factory.createVideoAds(game, props(), false, new ArrayList<OfferWallData>(), Arrays.asList(
                factory.createAdColonyManager(props("AADS_ADCOLONY_APPID", "ac", "AADS_ADCOLONY_ADZONE_MAPPING", "ac_place;zone1"), "c"),
                factory.createUnityAds(props("AADS_UNITY_ADS_APP_ID", "ua", "AADS_UNITY_ADS_REWARDED_ZONES_MAPPING", "ua_place;video",
                        "AADS_UNITY_ADS_REWARD_MAPPING", "ua_place;gems;3"), "user", false),
                factory.createTapjoyVideoManager(props("AADS_TAPJOY_VIDEO_ADS_ENABLED", "true")),
                factory.createAppLovinVideos(props("AADS_APPLOVIN_VIDEO_ADS_ENABLED", "true",
                        "AADS_APPLOVIN_VIDEO_ADS_REWARDS", "*;coins;4"), appLovin())));
        for (String placement : new String[] {"ac_place", "ua_place", "videoads", "level_end"}) {
            play(videos, placement);
        }
        // AdColony is expected to reward 1 hc with no reward mapping given, Unity Ads 3 gems from
        // its placement;item;amount entry, Tapjoy no reward event at all, and AppLovin 4 coins
        // from its "*" entry.
        assertEquals(Arrays.asList(
                "preloaded adcolony ac_place", "started adcolony ac_place", "reward adcolony 1 hc", "finished adcolony ac_place true",
                "preloaded UnityAds ua_place", "started UnityAds ua_place", "reward UnityAds 3 gems", "finished UnityAds ua_place true",
                "preloaded tapjoy videoads", "started tapjoy videoads", "finished tapjoy videoads true",
                "preloaded applovin level_end", "started applovin level_end", "reward applovin 4 coins", "finished applovin level_end true"),
                game.events);
    }

    @Test
    public void adColonyAndUnityAdsRewardsFollowTheirMappings() {
        // zoneB reports 5 as its reward, so the AdColony amount is expected to come from the zone
        // and the item from the reward mapping: bonus maps to zoneB and gems, giving 5 gems, while
        // "other" falls to the "*" entries and gets 1 coins.
        AdColony.zoneRewards.put("zoneB", 5);
        VideoAdsManager adColony = factory.createAdColonyManager(props("AADS_ADCOLONY_APPID", "ac",
                "AADS_ADCOLONY_ADZONE_MAPPING", "*;zoneA|bonus;zoneB", "AADS_ADCOLONY_REWARD_MAPPING", "bonus;gems|*;coins"), "c");
        // Unity Ads entries are placement;item;amount, so bonus gives 7 gems and any other
        // placement 2 coins.
        VideoAdsManager unityAds = factory.createUnityAds(props("AADS_UNITY_ADS_APP_ID", "ua",
                "AADS_UNITY_ADS_REWARDED_ZONES_MAPPING", "*;video|bonus;bonusVideo",
                "AADS_UNITY_ADS_REWARD_MAPPING", "bonus;gems;7|*;coins;2"), "user", false);
        AdsTest.Recorder game = new AdsTest.Recorder();
        adColony.addCallbacks(game);
        unityAds.addCallbacks(game);
        play(adColony, "bonus");
        play(adColony, "other");
        play(unityAds, "bonus");
        play(unityAds, "other");
        // With skipVideos set, the bonus video is expected to finish with completed false and no
        // reward line before it.
        UnityAds.skipVideos = true;
        play(unityAds, "bonus");
        List<String> rewards = new ArrayList<String>();
        for (String event : game.events) {
            // Keeps the Unity Ads bonus finish lines next to the rewards, so the list shows which
            // finishes came with a reward.
            if (event.startsWith("reward") || event.startsWith("finished UnityAds bonus")) {
                rewards.add(event);
            }
        }
        assertEquals(Arrays.asList("reward adcolony 5 gems", "reward adcolony 1 coins", "reward UnityAds 7 gems",
                "finished UnityAds bonus true", "reward UnityAds 2 coins", "finished UnityAds bonus false"), rewards);
    }

    @Test
    public void playHavenShowsOncePerIntervalExceptMoreGames() {
        final List<String> statuses = new ArrayList<String>();
        PlacementManager.ActivityListener listener = new PlacementManager.ActivityListener() {
            public void onPlacementStatusChanged(PlacementManager.StatusChange statusChange) {
                statuses.add(statusChange.toString());
            }
        };
        PlayHavenGlu.addActivityListener(listener);
        factory.createPlayHaven(null, props("PLAYHAVEN_TOKEN", "ph-token", "PLAYHAVEN_SECRET", "ph-secret"), false);
        PlayHavenGlu.show("level_end");
        PlayHavenGlu.show("level_end");
        PlayHavenGlu.show("more_games");
        PlayHavenGlu.show("more_games");
        idle();
        // The listener list is static on PlayHavenGlu, so the listener is removed before asserting
        // to keep it out of later tests.
        PlayHavenGlu.removeActivityListener(listener);
        assertEquals(1, count("PlayHaven.show(level_end)"));
        assertEquals(2, count("PlayHaven.show(more_games)"));
        assertEquals(Arrays.asList("level_end: SHOWN", "level_end: DISMISSED", "more_games: SHOWN", "more_games: DISMISSED",
                "more_games: SHOWN", "more_games: DISMISSED"), statuses);
    }

    @Test
    public void moPubShowsThroughEachCustomEventAndHoldsItsTimers() {
        // Each response tells the MoPub interstitial which custom event class and extras to return
        // for an ad unit; a unit with no entry, such as unit-late, gets no fill.
        MoPubInterstitial.adResponses.put("unit-video", new MoPubInterstitial.AdResponse(
                "com.nordanix.plugins.aads.mopub.MoPubVideoAds", Collections.singletonMap("placement", "rewarded")));
        MoPubInterstitial.adResponses.put("unit-inmobi", new MoPubInterstitial.AdResponse(
                "com.nordanix.plugins.aads.mopub.MoPubInMobi", Collections.singletonMap("placement", "interstitial")));
        MoPubInterstitial.adResponses.put("unit-ph", new MoPubInterstitial.AdResponse(
                "com.nordanix.plugins.aads.mopub.MoPubPlayHaven", Collections.singletonMap("placement", "ph_place")));
        factory.createPlayHaven(null, props("PLAYHAVEN_TOKEN", "ph-token", "PLAYHAVEN_SECRET", "ph-secret"), false);
        AdsTest.Recorder game = new AdsTest.Recorder();
        // The video manager and InMobi object are handed to createMoPub under these keys; the
        // rewarded video shown through MoPub is expected to reach the AppLovin manager, as the
        // finished event asserted below shows.
        Map<String, Object> implementations = new HashMap<String, Object>();
        implementations.put("videoads", factory.createVideoAds(game, props(), false, new ArrayList<OfferWallData>(),
                Collections.singletonList(factory.createAppLovinVideos(props("AADS_APPLOVIN_VIDEO_ADS_ENABLED", "true",
                        "AADS_APPLOVIN_VIDEO_ADS_REWARDS", "*;coins;4"), appLovin()))));
        implementations.put("inmobi", factory.createInMobi(props("AADS_INMOBI_APPID", "im-app",
                "AADS_INMOBI_INTERSTITIAL_PLACEMENT_MAPPING", "*;12345")));
        // mopub_video, mopub_inmobi and mopub_late map to their own units, and every other
        // placement, such as level_end, falls to unit-ph; a show is refused for two seconds after
        // the last one.
        MoPubGlu moPub = factory.createMoPub(props("AADS_MOPUB_INTERSTITIAL_ADUNIT_MAPPING",
                "mopub_video;unit-video|mopub_inmobi;unit-inmobi|mopub_late;unit-late|*;unit-ph",
                "AADS_MOPUB_INTERSTITIAL_SHOW_TIMEOUT_SECONDS", "2"), implementations);
        assertTrue(moPub != null);
        // Lets the first ad loads finish before any show is asked for.
        idle();
        MoPubGlu.broadcastShow(activity, "mopub_video");
        // This second request comes before the looper has run the first, and only one MoPub show
        // is expected from the pair.
        MoPubGlu.broadcastShow(activity, "mopub_inmobi");
        idle();
        assertEquals(1, count("MoPubInterstitial.show("));
        assertTrue(game.events.contains("finished applovin rewarded true"));
        MoPubGlu.broadcastShow(activity, "mopub_inmobi");
        idle();
        assertEquals(1, count("IMInterstitial.show(12345)"));
        MoPubGlu.broadcastShow(activity, "level_end");
        idle();
        assertEquals(1, count("PlayHaven.show(ph_place)"));
        // PlayHaven's own timer refuses a second show at once: it is never reported shown.
        MoPubGlu.broadcastShow(activity, "level_end");
        idle();
        // Asked again within the two-second show timeout, so no MoPub show is expected: the count
        // of 4 is video, InMobi and the two level_end shows.
        MoPubGlu.broadcastShow(activity, "mopub_video");
        idle();
        assertEquals(4, count("MoPubInterstitial.show("));
        // Advancing three seconds passes the two-second timeout, so the next mopub_video request
        // shows and the count becomes 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MoPubGlu.broadcastShow(activity, "mopub_video");
        idle();
        assertEquals(5, count("MoPubInterstitial.show("));
        // unit-late had no fill; once the ad server has an ad, a show loads it again and a later one shows it.
        MoPubInterstitial.adResponses.put("unit-late", new MoPubInterstitial.AdResponse(
                "com.nordanix.plugins.aads.mopub.MoPubInMobi", Collections.singletonMap("placement", "late")));
        MoPubGlu.broadcastShow(activity, "mopub_late");
        idle();
        MoPubGlu.broadcastShow(activity, "mopub_late");
        idle();
        assertEquals(1, count("MoPubInterstitial.show(unit-late)"));
    }

    @Test
    public void advertisingWaitsForRunsAndPlayTimeThenShows() throws Exception {
        // Facebook entries are separated by "~~", unlike the "|" used by other mappings, with "*"
        // as the fallback.
        factory.createFacebookAds(props("AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING", "fb_place;fb-1~~*;fb-default"));
        factory.createPlayHaven(null, props("PLAYHAVEN_TOKEN", "ph-token", "PLAYHAVEN_SECRET", "ph-secret"), false);
        SponsorPay sponsorPay = factory.createSponsorPay(new SponsorPay.Callbacks() {
            public void onSponsorPayRewardReceived(Reward reward) {
            }
        }, "sp-app", "user", "sp-token", "gems", null, false);
        sponsorPay.startSession();
        // An interstitial needs at least two runs, 1000 ms since the last resume and 5000 ms of
        // total session time, and only fb_place goes to Facebook.
        Advertising advertising = factory.createAdvertising(props("OFFER_WALL_ADVERTIZER", "sponsorpay",
                "AADS_ADVERTISING_MIN_RUN_COUNT", "2", "AADS_ADVERTISING_DELAY_SINCE_RESUME_MS", "1000",
                "AADS_ADVERTISING_TOTAL_SESSION_DURATION_DELAY_MS", "5000",
                "AADS_ADVERTISING_FACEBOOK_SUPPORTED_PLACEMENTS", "fb_place"), false);
        // Fresh preferences hold no run count, so the first request is refused.
        assertFalse(advertising.showInterstitial("fb_place"));
        // Run count 2 meets the minimum, but a total session duration of 4 is expected to fall
        // short, while the 5 written below is enough.
        activity.getSharedPreferences("glushared", Context.MODE_PRIVATE).edit()
                .putInt("run-count", 2).putLong("total-session-duration", 4).commit();
        // Two seconds is past the 1000 ms resume delay, so only the session duration still blocks
        // the show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(advertising.showInterstitial("fb_place"));
        activity.getSharedPreferences("glushared", Context.MODE_PRIVATE).edit().putLong("total-session-duration", 5).commit();
        // onResume starts the resume delay again, so the request is refused until another second
        // has passed.
        advertising.onResume();
        assertFalse(advertising.showInterstitial("fb_place"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(advertising.showInterstitial("fb_place"));
        // level_end is not in the Facebook list and is expected to show through PlayHaven.
        assertTrue(advertising.showInterstitial("level_end"));
        idle();
        assertTrue(out.toString().contains("InterstitialAd.show(fb-1)"));
        assertTrue(out.toString().contains("PlayHaven.show(level_end)"));
        // With sponsorpay as the offer wall network, the wall opens SponsorPay's
        // OfferWallActivity.
        advertising.launchOfferWall();
        idle();
        assertEquals(OfferWallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        sponsorPay.destroy();
        final Object before = TapjoyConnect.getTapjoyConnectInstance();
        TapjoyGlu.init(new UnityActivityProvider(), null, "tj-app", "tj-secret", 30, false);
        AdsTest.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TapjoyConnect.getTapjoyConnectInstance() != before;
            }
        });
        // With no offer wall network named and Tapjoy connected, the wall is expected to open
        // Tapjoy's offers.
        factory.createAdvertising(props("AADS_ADVERTISING_MIN_RUN_COUNT", "0"), false).launchOfferWall();
        assertTrue(out.toString().contains("TapjoyConnect.showOffers()"));
    }

    @Test
    public void facebookAndAppLovinThroughTheFactory() {
        FacebookAds facebook = factory.createFacebookAds(props("AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING", "a;fb-a~~*;fb-any"));
        // An exact key wins; any other placement, such as "b", falls to the "*" unit.
        assertEquals("fb-a", facebook.mapPlacement("a"));
        assertEquals("fb-any", facebook.mapPlacement("b"));
        FacebookAds.broadcastShow(activity, "a");
        idle();
        assertTrue(out.toString().contains("InterstitialAd.show(fb-a)"));
        facebook.destroy();
        VideoAdsManager appLovin = factory.createAppLovinVideos(props("AADS_APPLOVIN_VIDEO_ADS_ENABLED", "true"), appLovin());
        // AppLovin is expected to serve level_end but not placements with the mopub_ prefix.
        assertTrue(appLovin.servesPlacement("level_end"));
        assertFalse(appLovin.servesPlacement("mopub_level_end"));
    }
}
