/*
 * Tests the ad network wrappers directly, without the factory: Tapjoy points, offer wall and
 * full-screen ads, the Tapjoy video manager, SponsorPay rewards and offer wall, AppLovin videos
 * behind a PlacementManagerAdapter, Facebook interstitials and the composite video manager.
 * Recorder turns each video callback into a text line so whole event sequences can be compared,
 * and AAdsFactoryTest uses it too. Printed SDK calls are captured from System.out, and idle or
 * idleUntil let posted and cross-thread work finish before assertions. connectTapjoy starts Tapjoy
 * and waits for its connection, so it must run before a test uses Tapjoy.
 */
package com.nordanix.plugins.aads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;
import com.nordanix.plugins.aads.applovin.AppLovinVideos;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;
import com.nordanix.plugins.aads.util.PlacementMapper;
import com.nordanix.plugins.aads.video.CompositeVideoAdsManager;
import com.nordanix.plugins.aads.video.PlacementManagerAdapter;
import com.nordanix.plugins.aads.video.TapjoyVideoManager;
import com.nordanix.plugins.aads.video.VideoAds;
import com.nordanix.plugins.astats.util.LocalBroadcastManagerEventBus;
import com.sponsorpay.publisher.OfferWallActivity;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.tapjoy.TapjoyConnect;
import com.unity3d.player.UnityPlayer;
import com.velvovan.UnityActivityProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import rx.Observer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** Records every video event as a line. */
    static class Recorder implements VideoAds.Callbacks {
        final List<String> events = new ArrayList<String>();

        public void onVideoPreloaded(String source, String placement) {
            events.add("preloaded " + source + " " + placement);
        }

        public void onVideoRewardReceived(Reward reward) {
            events.add("reward " + reward.getSource() + " " + reward.getAmount() + " " + reward.getItem());
        }

        public void onVideoStarted(String source, String placement) {
            events.add("started " + source + " " + placement);
        }

        public void onVideoFailed(String source, String placement, Throwable error) {
            events.add("failed " + source + " " + placement);
        }

        public void onVideoFinished(String source, String placement, boolean completed) {
            events.add("finished " + source + " " + placement + " " + completed);
        }

        public void onVideoClicked(String source, String placement) {
            events.add("clicked " + source + " " + placement);
        }
    }

    private Activity activity;
    /**
     * One provider is shared by every wrapper built in a test.
     */
    private final UnityActivityProvider environment = new UnityActivityProvider();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (answers that come from other threads). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    private void connectTapjoy(TapjoyGlu.Callbacks callbacks) throws Exception {
        // Clears the output first, so later assertions see only what is printed once Tapjoy is
        // connecting.
        out.reset();
        final Object before = TapjoyConnect.getTapjoyConnectInstance();
        TapjoyGlu.init(environment, callbacks, "tj-app", "tj-secret", 30, false);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TapjoyConnect.getTapjoyConnectInstance() != before;
            }
        });
        // One more idle runs work posted when the new connect instance appeared.
        idle();
    }

    @Test
    public void tapjoyPointsOfferWallAndFullScreenAds() throws Exception {
        // With an empty app ID, no connect request is expected to be printed.
        TapjoyGlu.init(environment, null, "", "secret", 30, false);
        assertFalse(out.toString().contains("requestTapjoyConnect"));
        final List<Integer> received = new ArrayList<Integer>();
        // earnedPoints is static, so it is zeroed so that no leftover points are delivered during
        // the connect.
        TapjoyConnect.earnedPoints = 0;
        connectTapjoy(new TapjoyGlu.Callbacks() {
            public void onTapjoyPointsReceived(int amount) {
                received.add(amount);
            }
        });
        // 25 points are expected to reach the callback once, the SDK balance to be spent down to
        // 0, and "tjpending" in the "aads" preferences to hold 25 until clearPoints removes it.
        TapjoyConnect.earnedPoints = 25;
        TapjoyGlu.getPoints();
        idle();
        assertEquals(Collections.singletonList(25), received);
        assertEquals(0, TapjoyConnect.earnedPoints);
        assertEquals(25, activity.getSharedPreferences("aads", Context.MODE_PRIVATE).getInt("tjpending", 0));
        TapjoyGlu.clearPoints();
        // After clearPoints, getPoints is expected to deliver nothing, so the callback count stays
        // at one.
        TapjoyGlu.getPoints();
        idle();
        assertEquals(1, received.size());
        assertFalse(activity.getSharedPreferences("aads", Context.MODE_PRIVATE).contains("tjpending"));
        TapjoyGlu.launch();
        TapjoyGlu.show("level_end");
        idle();
        // The second show of level_end is expected to print no second full-screen ad; split with
        // limit -1 counts the exact line "TapjoyConnect.showFullScreenAd()".
        TapjoyGlu.show("level_end");
        idle();
        assertTrue(out.toString().contains("TapjoyConnect.showOffers()"));
        assertEquals(1, out.toString().split("TapjoyConnect.showFullScreenAd\\(\\)\n", -1).length - 1);
    }

    @Test
    public void tapjoyVideoManagerReportsTheVideo() throws Exception {
        // The game may make the manager before it starts Tapjoy.
        TapjoyVideoManager videos = new TapjoyVideoManager(Arrays.asList("videoads"));
        connectTapjoy(null);
        Recorder recorder = new Recorder();
        videos.addCallbacks(recorder);
        // Only the placements given to the constructor, here just videoads, are served.
        assertFalse(videos.servesPlacement("other"));
        videos.preload("videoads");
        idle();
        videos.show("videoads");
        idle();
        assertEquals(Arrays.asList("preloaded tapjoy videoads", "started tapjoy videoads", "finished tapjoy videoads true"),
                recorder.events);
    }

    @Test
    public void sponsorPayRewardsAndOfferWall() {
        final List<Reward> rewards = new ArrayList<Reward>();
        // The app IDs, tokens and item lists run in parallel, and the user ID is shared; the offer
        // wall token asserted below is "app1/user-1".
        SponsorPay sponsorPay = new SponsorPay(environment, new SponsorPay.Callbacks() {
            public void onSponsorPayRewardReceived(Reward reward) {
                rewards.add(reward);
            }
        }, Arrays.asList("hc", "sc"), Arrays.asList("app1", "app2"), Arrays.asList("t1", "t2"),
                Arrays.asList("gems", "coins"), "user-1", Arrays.asList("a"), false);
        // startSession before init must throw IllegalStateException.
        try {
            sponsorPay.startSession();
            fail("ran before init");
        } catch (IllegalStateException expected) {
        }
        sponsorPay.init();
        sponsorPay.startSession();
        // With 7 coins earned, one query is expected to give two sponsorpay rewards, hc first and
        // sc second, the first for 7.
        SponsorPayPublisher.earnedCoins = 7;
        sponsorPay.queryRewards();
        idle();
        assertEquals(2, rewards.size());
        assertEquals("sponsorpay", rewards.get(0).getSource());
        assertEquals(7, rewards.get(0).getAmount());
        assertEquals("hc", rewards.get(0).getItem());
        assertEquals("sc", rewards.get(1).getItem());
        // A second query finds nothing new, so the reward count stays at two.
        sponsorPay.queryRewards();
        idle();
        assertEquals(2, rewards.size());
        // The offer wall is opened through a local broadcast of ACTION_LAUNCH_OFFER_WALL rather
        // than a direct call.
        LocalBroadcastManagerEventBus.getInstance(activity).publish(new Intent(SponsorPay.ACTION_LAUNCH_OFFER_WALL));
        idle();
        Intent wall = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfferWallActivity.class.getName(), wall.getComponent().getClassName());
        assertEquals("app1/user-1", wall.getStringExtra("token"));
        sponsorPay.destroy();
    }

    private PlacementManagerAdapter appLovinAdapter() {
        AppLovinSdk.initializeSdk(activity);
        // Rewards 1 coins by default, and 5 gems for the bonus placement.
        AppLovinVideos videos = new AppLovinVideos(environment, Observable.just(AppLovinSdk.getInstance(activity)),
                new SimpleReward("applovin", 1, "coins"),
                Collections.<String, Reward>singletonMap("bonus", new SimpleReward("applovin", 5, "gems")));
        return new PlacementManagerAdapter(videos, videos, videos, null, null, "applovin");
    }

    @Test
    public void appLovinVideoGivesTheMappedReward() {
        PlacementManagerAdapter adapter = appLovinAdapter();
        Recorder recorder = new Recorder();
        adapter.addCallbacks(recorder);
        // Showing before any preload is expected to give a "failed" event and nothing else.
        adapter.show("bonus");
        adapter.preload("bonus");
        idle();
        adapter.show("bonus");
        idle();
        adapter.preload("other");
        idle();
        adapter.show("other");
        idle();
        assertEquals(Arrays.asList("failed applovin bonus", "preloaded applovin bonus", "started applovin bonus",
                "reward applovin 5 gems", "finished applovin bonus true", "preloaded applovin other",
                "started applovin other", "reward applovin 1 coins", "finished applovin other true"), recorder.events);
    }

    @Test
    public void facebookPreloadShowAndBroadcastShow() {
        // Only level_end has a Facebook unit (fb-123), so preloading any other placement fails.
        FacebookAds ads = new FacebookAds(environment, null,
                new PlacementMapper(Collections.singletonMap("level_end", "fb-123"), null));
        ads.init();
        final List<Object> loaded = new ArrayList<Object>();
        final List<String> events = new ArrayList<String>();
        // preload emits the loaded ad object, and that object is what show takes.
        ads.preload("level_end").subscribe(new Observer<Object>() {
            public void onNext(Object o) {
                loaded.add(o);
            }

            public void onError(Throwable e) {
                events.add("load failed");
            }

            public void onCompleted() {
            }
        });
        idle();
        ads.show(loaded.get(0)).subscribe(new Observer<Integer>() {
            public void onNext(Integer event) {
                events.add(String.valueOf(event));
            }

            public void onError(Throwable e) {
                events.add("error");
            }

            public void onCompleted() {
                events.add("dismissed");
            }
        });
        idle();
        // show is expected to emit the single value 10 and then complete on dismissal, after which
        // the ad is destroyed.
        assertEquals(Arrays.asList("10", "dismissed"), events);
        assertTrue(out.toString().contains("InterstitialAd.destroy(fb-123)"));
        final List<Throwable> errors = new ArrayList<Throwable>();
        ads.preload("unmapped").subscribe(new Observer<Object>() {
            public void onNext(Object o) {
            }

            public void onError(Throwable e) {
                errors.add(e);
            }

            public void onCompleted() {
            }
        });
        // The error for an unmapped placement arrives synchronously, with no idle needed.
        assertEquals(1, errors.size());
        // Clears the output so the checks below see only what the broadcast show prints.
        out.reset();
        // The broadcast path is expected to load, show and destroy the fb-123 ad by itself.
        FacebookAds.broadcastShow(activity, "level_end");
        idle();
        assertTrue(out.toString().contains("InterstitialAd.show(fb-123)"));
        assertTrue(out.toString().contains("InterstitialAd.destroy(fb-123)"));
        ads.destroy();
    }

    @Test
    public void compositeSendsEachPlacementToItsNetwork() throws Exception {
        connectTapjoy(null);
        // Each placement goes to the manager that serves it: videoads to Tapjoy and bonus to
        // AppLovin; managers are added before init.
        CompositeVideoAdsManager composite = new CompositeVideoAdsManager();
        composite.add(new TapjoyVideoManager(Arrays.asList("videoads")));
        composite.add(appLovinAdapter());
        composite.init();
        Recorder recorder = new Recorder();
        // The recorder is registered through VideoAds.init rather than on the composite, yet it is
        // expected to receive the composite's events.
        VideoAds.init(environment, recorder, false, composite, Collections.singletonList(new OfferWallData("hc")),
                "icon_medium", "icon_small");
        composite.preload("videoads");
        composite.preload("bonus");
        idle();
        composite.show("bonus");
        idle();
        // Only bonus is shown, so Tapjoy is expected to report just its preload.
        assertEquals(Arrays.asList("preloaded tapjoy videoads", "preloaded applovin bonus", "started applovin bonus",
                "reward applovin 5 gems", "finished applovin bonus true"), recorder.events);
    }
}
