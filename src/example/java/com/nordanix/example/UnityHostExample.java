/*
 * Drives the plug-in entry classes inside a Robolectric JUnit run. run builds a single Activity,
 * stores it in UnityPlayer.currentActivity, and then calls nine sections in a fixed order, each
 * printing what its plug-in returns or calls back. Work that plug-ins post to the main thread only
 * runs when a section idles Robolectric's main looper, so most calls are followed by idle or
 * idleAWhile before results are read. The sections share the activity field,
 * UnityPlayer.currentActivity, static fields on classes such as Helpshift and TapjoyConnect, and
 * the record of started intents. The analytics, gifting and launcher sections each start a local
 * server and stop it before they return. Order in run matters wherever a later section reuses
 * static state set by an earlier one.
 */
package com.nordanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ImageButton;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.helpshift.Helpshift;
import com.applovin.sdk.AppLovinSdk;
import com.nordanix.plugins.aads.AAdsFactory;
import com.nordanix.plugins.aads.Advertising;
import com.nordanix.plugins.aads.OfferWallData;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.applovin.AppLovinVideos;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.gifting.Gifting;
import com.nordanix.plugins.aads.gifting.GiftingActivity;
import com.nordanix.plugins.aads.gifting.GiftingServer;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;
import com.nordanix.plugins.aads.util.PlacementMapper;
import com.nordanix.plugins.aads.video.PlacementManagerAdapter;
import com.nordanix.plugins.aads.video.VideoAds;
import com.nordanix.plugins.aads.video.VideoAdsManager;
import com.android.vending.billing.UnpaidBillingStore;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.googlev3.GoogleIAP;
import com.nordanix.plugins.ainapppurchase.tstore.TStoreIAP;
import com.google.android.gms.common.api.LocalPlayServices;
import com.google.android.gms.common.api.PlayServicesActivity;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.plus.model.people.Person;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesCallbacks;
import com.nordanix.plugins.aunityinstaller.GluInstallReferrerBroadcastReceiver;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivityHelper;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;
import com.nordanix.plugins.astats.adjust.GluAdjust;
import com.nordanix.plugins.astats.unity.UnityAStatsFactory;
import com.nordanix.plugins.astats.unity.UnityAnalytics;
import com.aoeu.AppConfig;
import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;
import com.google.android.vending.expansion.downloader_impl.GDownloaderService;
import com.nordanix.stubs.ConfigServer;
import com.nordanix.stubs.GeoLookupServer;
import com.skplanet.dodo.IapPlugin;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.tapjoy.TapjoyConnect;
import com.unity3d.player.UnityPlayer;
import com.velvovan.CustomerSupport;
import com.velvovan.CustomerSupportFactory;
import com.velvovan.UnityActivityProvider;
import com.velvovan.UnityCallbacks;
import com.zenbevio.nativebridge.AlertListener;
import com.zenbevio.nativebridge.AppInfo;
import com.zenbevio.nativebridge.DeviceInfo;
import com.zenbevio.nativebridge.NetworkHelper;
import com.zenbevio.nativebridge.StringCallback;
import com.zenbevio.nativebridge.UiHelper;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import rx.Observable;

/**
 * Plays Unity's part: creates each plug-in's entry class, calls its jobs and prints what comes
 * back. Not a test; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * The one host activity for the whole run; sections read its files, preferences, system
     * services and started intents, and run puts the same object into UnityPlayer.currentActivity.
     */
    private Activity activity;

    /**
     * The order of the setup steps matters. setup creates, starts and resumes the activity before
     * it is stored in UnityPlayer.currentActivity. External storage is reported as mounted before
     * any plug-in runs, so code that checks the storage state sees it as available. The sections
     * then run one after another on the test thread, and any exception leaves run and skips the
     * sections still to come.
     */
    @Test
    public void run() throws Exception {
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = this.activity;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.customerSupport();
        this.nativeBridge();
        this.analytics();
        this.ads();
        this.gifting();
        this.inAppPurchase();
        this.playGames();
        this.installer();
        this.launcher();
    }

    /**
     * Runs every task queued on Robolectric's main looper up to this moment. This is how posted
     * callbacks, dialogs and toasts are delivered in this run. Tasks posted after the call stay
     * queued until the next idle.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run for a while, for answers that come from other threads. */
    private void idleAWhile() throws InterruptedException {
        // Fifty rounds of idle, with a 10 ms sleep after each, give other threads at least 500 ms
        // to post their answers, and the next idle delivers each one. Anything posted after the
        // last round waits for a later idle.
        for (int i = 0; i < 50; i++) {
            this.idle();
            Thread.sleep(10);
        }
    }

    /** The game's video callbacks: prints what they receive. */
    private static final VideoAds.Callbacks PRINTING_VIDEO_CALLBACKS = new VideoAds.Callbacks() {
        @Override
        public void onVideoPreloaded(String source, String placement) {
            System.out.println("video preloaded: " + source + " " + placement);
        }

        @Override
        public void onVideoRewardReceived(Reward reward) {
            System.out.println("video reward: " + reward);
        }

        @Override
        public void onVideoStarted(String source, String placement) {
            System.out.println("video started: " + source + " " + placement);
        }

        @Override
        public void onVideoFailed(String source, String placement, Throwable error) {
            System.out.println("video failed: " + source + " " + placement + " " + error);
        }

        @Override
        public void onVideoFinished(String source, String placement, boolean completed) {
            System.out.println("video finished: " + source + " " + placement + ", completed " + completed);
        }

        @Override
        public void onVideoClicked(String source, String placement) {
            System.out.println("video clicked: " + source + " " + placement);
        }
    };

    /**
     * Builds the support plug-in from a property map with a starting user id of player-1, then
     * calls setUserId with player-2. The printed Helpshift.userIdentifier therefore shows which of
     * the two the desk library holds after launch.
     */
    private void customerSupport() {
        System.out.println("== customer support");
        final Map<String, String> properties = new HashMap<String, String>();
        // The three ACS_HELPSHIFT_ entries are printed back from Helpshift's apiKey, domain and
        // appId fields at the end, so the output shows whether each value reached that class.
        properties.put("ACS_HELPSHIFT_API_KEY", "example-key");
        properties.put("ACS_HELPSHIFT_DOMAIN", "example.support-desk.example");
        properties.put("ACS_HELPSHIFT_APP_ID", "example_app");
        final CustomerSupport support = new CustomerSupport(new CustomerSupportFactory(new UnityActivityProvider())
                .create(new UnityCallbacks("CustomerSupport"), properties, true, false, "player-1"));
        support.setUserId("player-2");
        // User data is passed as a flat string array, here holding level and 12.
        support.setUserData(new String[] {"level", "12"});
        support.setExtraTags(new String[] {"vip"});
        support.launch();
        // The unread count is a static field on the Helpshift class and is set before
        // queryNotifications runs. The idle after that call runs anything it posted to the main
        // thread before the fields are printed.
        Helpshift.unreadCount = 2;
        support.queryNotifications();
        this.idle();
        System.out.println("desk: key " + Helpshift.apiKey + ", domain " + Helpshift.domain + ", app " + Helpshift.appId
                + ", user " + Helpshift.userIdentifier + ", FAQ config " + Helpshift.faqConfig);
    }

    /**
     * Calls the bridge helpers the way the game would and drives the UI by hand. Robolectric
     * records dialogs, toasts and started activities instead of showing them, so each one is
     * fetched from its shadow and its buttons are clicked directly.
     */
    private void nativeBridge() {
        System.out.println("== native bridge");
        final UnityActivityProvider host = new UnityActivityProvider();
        // AppInfo receives the activity and a map from expansion-file kind to file name.
        // getObbPath("main") below asks for the entry under that same key.
        final AppInfo app = new AppInfo(this.activity, Collections.singletonMap("main", "main.1.com.nordanix.espionage.obb"));
        System.out.println("app: " + app.getPackageName() + " " + app.getVersionName() + " (" + app.getVersionCode() + "), files "
                + app.getFilesPath() + ", apk " + app.getApkPath() + ", obb " + app.getObbPath("main"));
        final DeviceInfo device = new DeviceInfo(host);
        System.out.println("device: sdk " + device.getDeviceSdkVersion() + ", " + device.getDeviceLanguage() + "_" + device.getDeviceCountry()
                + ", screen " + device.getScreenWidth() + "x" + device.getScreenHeight() + ", rooted " + device.isDeviceRooted()
                + ", advertising id '" + device.getAdvertisingId() + "'");
        // getDeviceQualityAsString is given fixed strings and numbers, not values read from the
        // Robolectric device.
        System.out.println("quality: " + device.getDeviceQualityAsString("Adreno (TM) 530", "OpenGL ES 3.2", 4, 1920, 1080));
        final NetworkHelper network = new NetworkHelper(host);
        System.out.println("connection type: " + network.getConnectionType());
        final UiHelper ui = new UiHelper(host, new Runnable() {
            @Override
            public void run() {
                System.out.println("exit action runs");
            }
        }, 200, 200);
        // showToast and showAlert are both called before the looper is idled. The single idle
        // after them lets their posted work run, after which the latest toast and the latest alert
        // dialog can be read from Robolectric's shadows.
        ui.showToast("Hello from Java");
        final AlertListener listener = new AlertListener() {
            @Override
            public void onAlertDismissed(int which) {
                System.out.println("alert dismissed with button " + which);
            }
        };
        ui.showAlert(listener, "Question", "Ready?", "Yes", "No", null);
        this.idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Clicking the positive button answers the Question dialog. The listener is the
        // AlertListener declared above, whose onAlertDismissed prints any button number it
        // receives.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The exit prompt reuses the same listener. The idle comes before getLatestAlertDialog, so
        // a dialog the prompt posts to the main thread exists before the newest dialog is
        // requested.
        ui.showExitPrompt(listener);
        this.idle();
        final AlertDialog exitPrompt = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("exit prompt: " + exitPrompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The idle after this click runs whatever the click posted to the main thread before the
        // web view step starts.
        exitPrompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.idle();
        network.loadWebView("https://example.com/", new StringCallback() {
            @Override
            public void onResult(String value) {
                System.out.println("web view closed at " + value);
            }
        });
        // Robolectric only records the intent that loadWebView starts. It is taken from the
        // activity's shadow and used to build WebActivity by hand, and pressing back there is the
        // close that the StringCallback above reports.
        final Intent web = shadowOf(this.activity).getNextStartedActivity();
        Robolectric.buildActivity(com.nordanix.plugins.ajavatools.WebActivity.class, web).setup().get().onBackPressed();
    }

    /**
     * Builds the analytics and Adjust plug-ins from flat property arrays and logs a few events. It
     * then stops the session and waits for the records to reach a file on disk, and those records
     * are what gets printed.
     */
    private void analytics() throws Exception {
        System.out.println("== analytics");
        final GeoLookupServer geo = new GeoLookupServer();
        // The first array alternates property names and values. ASTATS_GLUON_GEOLOOKUP points at
        // the local GeoLookupServer, which is stopped once the records have been read.
        final UnityAnalytics analytics = UnityAStatsFactory.createAnalytics(new String[] {
                "ASTATS_KONTAGENT_KEY", "example-kontagent-key",
                "ASTATS_AWS_ACCOUNT_ID", "123456789012",
                "ASTATS_AWS_IDENTITY_POOL_ID", "us-east-1:00000000-0000-0000-0000-000000000000",
                "ASTATS_AWS_UNAUTHENTICATED_ROLE_ARN", "arn:aws:iam::123456789012:role/unauth",
                "ASTATS_AWS_REGION", "us-east-1",
                "ASTATS_GLUANALYTICS_APP_NAME", "espionage",
                "ASTATS_GLUON_GEOLOOKUP", geo.url()}, false, new int[] {90}, new String[] {"example-advertising-id"});
        analytics.logEvent("BOSS_DEFEATED", "PROG", "BOSS", null, "1", "4", new String[] {"weapon", "laser"});
        analytics.logTutorialStepCompleted("intro", 1, "basics", 30, null);
        analytics.logInAppPurchaseInCents(199, "gems", "m1", "story", "1", 100, 5, 600, null);
        // Stopping the session is what the wait below watches for, because that loop ends once the
        // stream file contains SESSION_STOP.
        analytics.stopSession();
        // The file sits under the app's private glukinesis directory. getDir creates that
        // directory when it is missing, so only the file itself can be absent.
        final File stream = new File(this.activity.getDir("glukinesis", Context.MODE_PRIVATE), "glu_mobile_kinesis_prod");
        // Polls up to 100 times, 50 ms apart, which gives delivery about 5 seconds. The whole file
        // is read again each round, and the loop ends early once the file exists and contains
        // SESSION_STOP. If the file never appears, readAllLines below throws NoSuchFileException
        // and run ends there.
        for (int i = 0; i < 100 && !(stream.exists() && new String(Files.readAllBytes(stream.toPath())).contains("SESSION_STOP")); i++) {
            Thread.sleep(50);
        }
        System.out.println("records delivered to the stream:");
        for (String record : Files.readAllLines(stream.toPath())) {
            System.out.println("  " + record);
        }
        // Prints every entry of the glushared shared preferences as a map, showing whatever the
        // analytics code left in that store.
        System.out.println("glushared: " + this.activity.getSharedPreferences("glushared", Context.MODE_PRIVATE).getAll());
        geo.stop();
        // Adjust is configured the same flat way, and its event mapping string contains level_up,
        // the event logged next.
        final GluAdjust adjust = UnityAStatsFactory.createAdjust(new String[] {"ASTATS_ADJUST_APP_TOKEN", "example-token",
                "ASTATS_ADJUST_EVENT_MAPPING", "level_up;abc123|purchase;def456"}, true);
        adjust.logEvent("level_up");
        adjust.trackRevenueInUsd(1.99);
    }

    /**
     * Drives each ad network directly first, then again through AAdsFactory with a single property
     * map. Rewards, preloads and offer walls are answered through static fields and the main
     * looper, so most steps are followed by an idle before the next one.
     */
    private void ads() throws Exception {
        System.out.println("== ads");
        final UnityActivityProvider environment = new UnityActivityProvider();
        // Each points report is followed at once by a clearPoints call made from inside the
        // callback, after the amount has been printed.
        TapjoyGlu.init(environment, new TapjoyGlu.Callbacks() {
            @Override
            public void onTapjoyPointsReceived(int amount) {
                System.out.println("Tapjoy points received: " + amount);
                TapjoyGlu.clearPoints();
            }
        }, "example-tapjoy-app", "example-tapjoy-secret", 30, false);
        // init is followed by idleAWhile instead of a single idle, which gives work that init
        // hands to another thread time to post back before points are requested.
        this.idleAWhile();
        // earnedPoints is a static field on TapjoyConnect. It is set to 40 before getPoints, so
        // the value is in place when getPoints runs.
        TapjoyConnect.earnedPoints = 40;
        TapjoyGlu.getPoints();
        TapjoyGlu.launch();
        this.idle();

        final SponsorPay sponsorPay = new SponsorPay(environment, new SponsorPay.Callbacks() {
            @Override
            public void onSponsorPayRewardReceived(Reward reward) {
                System.out.println("SponsorPay reward: " + reward);
            }
        }, Arrays.asList("hc"), Arrays.asList("example-sp-app"), Arrays.asList("example-sp-token"),
                Arrays.asList("gems"), "player-1", null, true);
        sponsorPay.init();
        sponsorPay.startSession();
        sponsorPay.launchOfferWall();
        // launchOfferWall only records an activity start. getNextStartedActivity takes that intent
        // off the activity's record and prints it, so no later lookup in this run sees it again.
        System.out.println("offer wall started: " + shadowOf(this.activity).getNextStartedActivity());
        // earnedCoins on SponsorPayPublisher is set before queryRewards. The idle after the query
        // delivers anything it posted, and a resulting reward reaches the SponsorPay callback
        // above.
        SponsorPayPublisher.earnedCoins = 12;
        sponsorPay.queryRewards();
        this.idle();

        AppLovinSdk.initializeSdk(this.activity);
        // AppLovinVideos gets three things: the SDK instance wrapped in Observable.just, which
        // emits that one instance to each subscriber and then completes; a default SimpleReward
        // built from applovin, 5 and gems; and an empty String-to-Reward map.
        final AppLovinVideos appLovin = new AppLovinVideos(environment, Observable.just(AppLovinSdk.getInstance(this.activity)),
                new SimpleReward("applovin", 5, "gems"), Collections.<String, Reward>emptyMap());
        // The same AppLovinVideos object fills the adapter's first three slots.
        // PRINTING_VIDEO_CALLBACKS is shared with the factory-built manager further down, so both
        // paths print in the same format.
        final PlacementManagerAdapter videos = new PlacementManagerAdapter(appLovin, appLovin, appLovin, null, null, "applovin");
        videos.addCallbacks(PRINTING_VIDEO_CALLBACKS);
        // preload and show each get their own idle, so everything the preload posted has run
        // before show is called for the same placement.
        videos.preload("level_end_video");
        this.idle();
        videos.show("level_end_video");
        this.idle();

        // The PlacementMapper maps the game's placement name, level_end, to a Facebook placement
        // id. broadcastShow is then called with level_end, the name on the game's side.
        final FacebookAds facebook = new FacebookAds(environment, null,
                new PlacementMapper(Collections.singletonMap("level_end", "example-fb-placement"), null));
        facebook.init();
        FacebookAds.broadcastShow(this.activity, "level_end");
        this.idle();

        System.out.println("-- through AAdsFactory");
        // From here on, AAdsFactory builds each network from one shared property map. The video
        // manager receives the printing callbacks and the three networks the factory creates.
        final AAdsFactory factory = new AAdsFactory(new UnityActivityProvider());
        final Map<String, String> properties = new HashMap<String, String>();
        properties.put("AADS_ADCOLONY_APPID", "example-adcolony-app");
        // Each mapping string joins a game placement and a network value with a semicolon. The
        // placements named here, level_end_bonus and shop_video, are the two preloaded and shown
        // in the loop below.
        properties.put("AADS_ADCOLONY_ADZONE_MAPPING", "level_end_bonus;example-zone");
        properties.put("AADS_ADCOLONY_REWARD_MAPPING", "*;gems");
        properties.put("AADS_UNITY_ADS_APP_ID", "example-unity-game");
        properties.put("AADS_UNITY_ADS_REWARDED_ZONES_MAPPING", "shop_video;rewardedVideo");
        properties.put("AADS_UNITY_ADS_REWARD_MAPPING", "*;coins;25");
        properties.put("AADS_APPLOVIN_SDK_KEY", "example-applovin-key");
        properties.put("AADS_APPLOVIN_VIDEO_ADS_ENABLED", "true");
        properties.put("AADS_APPLOVIN_VIDEO_ADS_REWARDS", "*;coins;5");
        properties.put("PLAYHAVEN_TOKEN", "example-playhaven-token");
        properties.put("PLAYHAVEN_SECRET", "example-playhaven-secret");
        properties.put("OFFER_WALL_ADVERTIZER", "tapjoy");
        properties.put("AADS_ADVERTISING_MIN_RUN_COUNT", "0");
        properties.put("AADS_ADVERTISING_DELAY_SINCE_RESUME_MS", "0");
        properties.put("AADS_ADVERTISING_TOTAL_SESSION_DURATION_DELAY_MS", "0");
        // The manager receives the printing callbacks, one OfferWallData for hc, and the three
        // networks in the order AdColony, Unity Ads, AppLovin. createAppLovinVideos is given the
        // SDK object that createAppLovin builds from the same properties.
        final VideoAdsManager videoAds = factory.createVideoAds(PRINTING_VIDEO_CALLBACKS, properties, true,
                Collections.singletonList(new OfferWallData("hc")), Arrays.asList(
                        factory.createAdColonyManager(properties, "player-1"),
                        factory.createUnityAds(properties, "player-1", true),
                        factory.createAppLovinVideos(properties, factory.createAppLovin(properties))));
        // Each placement is preloaded and then shown, with an idle after each call, so the
        // callbacks for one placement are printed before the next placement starts.
        for (String placement : new String[] {"level_end_bonus", "shop_video"}) {
            videoAds.preload(placement);
            this.idle();
            videoAds.show(placement);
            this.idle();
        }
        factory.createPlayHaven(null, properties, true);
        final Advertising advertising = factory.createAdvertising(properties, true);
        // The boolean from showInterstitial is printed as it is. The properties name tapjoy under
        // OFFER_WALL_ADVERTIZER, which is the network initialised at the start of this section.
        System.out.println("interstitial shown: " + advertising.showInterstitial("level_end"));
        advertising.launchOfferWall();
        this.idle();
    }

    /**
     * Runs the gifting plug-in against a local GiftingServer that holds one campaign and one code.
     * It opens the gifting screen by hand from the intent that Gifting.launch starts, waits for
     * the campaign button to appear, and redeems the same code twice.
     */
    private void gifting() throws Exception {
        System.out.println("== gifting");
        final GiftingServer server = new GiftingServer();
        // The third argument is a moment seven days ahead in epoch seconds. The current
        // milliseconds are divided by 1000, then 7 × 86400 = 604800 seconds are added.
        server.addCampaign(1, "Spring", System.currentTimeMillis() / 1000 + 7 * 86400, 0xff2e7d32);
        // SPRING-GEMS is tied to campaign 1, the id given to addCampaign above.
        server.addCode("SPRING-GEMS", 1, "gems", 50);
        Gifting.init(new UnityActivityProvider(), new Gifting.Callbacks() {
            @Override
            public void onGiftingSuccess(String message) {
                System.out.println("onGiftingSuccess(" + message + ")");
            }

            @Override
            public void onGiftingFailure(String message) {
                System.out.println("onGiftingFailure(" + message + ")");
            }

            @Override
            public void onCampaignClicked(String campaignName) {
                System.out.println("onCampaignClicked(" + campaignName + ")");
            }

            @Override
            public void onCloseGifting() {
                System.out.println("onCloseGifting()");
            }
        }, server.url(), "release");
        System.out.println("country: " + Gifting.getCurrentCountryISO());
        Gifting.launch();
        this.idle();
        // Gifting.launch only records an intent. GiftingActivity is built and set up from that
        // intent, and the controller is kept so the activity can be destroyed at the end.
        final ActivityController<GiftingActivity> controller = Robolectric.buildActivity(GiftingActivity.class,
                shadowOf(this.activity).getNextStartedActivity()).setup();
        final GiftingActivity gifting = controller.get();
        ImageButton campaign = null;
        // The button may not exist right away, so the view tree is searched again after each
        // idleAWhile. There are up to 200 rounds, at least 100 seconds in all, and the search
        // stops at the first ImageButton found.
        for (int i = 0; i < 200 && campaign == null; i++) {
            this.idleAWhile();
            campaign = findImageButton(gifting.getWindow().getDecorView());
        }
        // The same code is entered twice, so the second toast shows how a repeated redemption is
        // answered. Each round clicks the campaign, types the code into the dialog's view and
        // confirms.
        for (String code : new String[] {"SPRING-GEMS", "SPRING-GEMS"}) {
            campaign.performClick();
            // The newest dialog is the prompt that the click opened. Its custom view is cast to
            // EditText, so a view of any other type throws ClassCastException.
            final AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(input).getView()).setText(code);
            input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // idleAWhile gives the server round trip time to answer before the latest toast is
            // read.
            this.idleAWhile();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Destroying the activity through its controller runs its teardown before the server
        // stops.
        controller.destroy();
        server.stop();
    }

    /**
     * Searches depth-first in child order. It returns the view itself when that view is an
     * ImageButton; otherwise it returns the first match among the view's descendants, or null when
     * there is none. Example: for a FrameLayout holding a TextView and then a LinearLayout that
     * contains an ImageButton, the TextView yields null and the ImageButton inside the
     * LinearLayout is returned.
     */
    private static ImageButton findImageButton(View view) {
        if (view instanceof ImageButton) {
            return (ImageButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final ImageButton found = findImageButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The game's purchase callbacks: prints what they receive. */
    private static final AInAppPurchase.Callbacks PRINTING_PURCHASE_CALLBACKS = new AInAppPurchase.Callbacks() {
        @Override
        public void onConnected() {
            System.out.println("store connected");
        }

        @Override
        public void onFailed(Throwable error) {
            System.out.println("store failed: " + error);
        }

        @Override
        public void onUserPromoEligibleUpdated(boolean eligible) {
            System.out.println("promo eligible: " + eligible);
        }

        @Override
        public void onQueryStoreItemsSuccessful(List<String> skus, List<ItemDescription> items) {
            System.out.println("store items for " + skus + ": " + items);
        }

        @Override
        public void onQueryStoreItemsFailed(Throwable error) {
            System.out.println("store items failed: " + error);
        }

        @Override
        public void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin) {
            System.out.println("purchased: " + receipt);
        }

        @Override
        public void onPurchaseFailed(Throwable error, String token, String sku, ResponseOrigin origin) {
            System.out.println("purchase of " + sku + " failed: " + error);
        }

        @Override
        public void onPurchaseCancelled(String sku) {
            System.out.println("purchase cancelled: " + sku);
        }

        @Override
        public void onQueryOwnedItemsSuccessful(List<Receipt> owned, List<Throwable> errors) {
            System.out.println("owned: " + owned + ", unreadable: " + errors);
        }

        @Override
        public void onQueryOwnedItemsFailed(Throwable error) {
            System.out.println("owned items failed: " + error);
        }
    };

    /**
     * Installs an UnpaidBillingStore as the binder behind the Play billing bind intent. It then
     * runs the Google plug-in through init, a store query, a purchase and an owned-item query, and
     * runs the T store plug-in through the same steps against a product added to IapPlugin.
     */
    private void inAppPurchase() throws Exception {
        System.out.println("== in-app purchase");
        final UnpaidBillingStore store = new UnpaidBillingStore();
        // Prices are given as display text and as micros, millionths of the currency unit: 0.99 ×
        // 1,000,000 = 990000 and 4.99 × 1,000,000 = 4990000, both in USD.
        store.addItem("gems_100", "inapp", "100 gems", "$0.99", 990000, "USD");
        store.addItem("vip_pass", "inapp", "VIP pass", "$4.99", 4990000, "USD");
        // Robolectric connects a bindService call for this intent, which has this action and the
        // package com.android.vending, to the store's binder under the given component name.
        shadowOf(this.activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
        // A fresh 1024-bit RSA key pair is made on every run. Only the public half reaches the
        // plug-in, as Base64 of the key's X.509 encoding with no line breaks.
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        final String gamePublicKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        // The activity is supplied through a Callable that reads UnityPlayer.currentActivity each
        // time it is called. The plug-in therefore gets whatever that field holds at that moment,
        // not the value from when the Callable was created.
        final GoogleIAP google = new GoogleIAP(new Callable<Activity>() {
            @Override
            public Activity call() {
                return UnityPlayer.currentActivity;
            }
        }, PRINTING_PURCHASE_CALLBACKS, gamePublicKey, Arrays.asList("vip_pass"));
        // Each step is followed by idleAWhile, so its answer, printed through
        // PRINTING_PURCHASE_CALLBACKS, arrives before the next step starts.
        google.init();
        this.idleAWhile();
        google.queryStoreItems(Arrays.asList("gems_100", "vip_pass"));
        this.idleAWhile();
        google.requestPurchase("gems_100", InAppPurchaseType.INAPPPURCHASE, "example-payload");
        this.idleAWhile();
        google.queryOwnedItems();
        this.idleAWhile();

        System.out.println("-- T store");
        // The product is added through IapPlugin's static addProduct before the plug-in is
        // created. skuToProduct maps the game's sku, gems_100, to that product id, and that sku is
        // the one passed to the queries and the purchase below.
        IapPlugin.addProduct("0910001234", "100 gems", "consumable", 1100);
        final Map<String, String> skuToProduct = new HashMap<String, String>();
        skuToProduct.put("gems_100", "0910001234");
        final TStoreIAP tstore = new TStoreIAP(new Callable<Activity>() {
            @Override
            public Activity call() {
                return UnityPlayer.currentActivity;
            }
        }, PRINTING_PURCHASE_CALLBACKS, "example-tstore-app", skuToProduct, Collections.<String>emptyList(), true);
        tstore.init();
        this.idle();
        tstore.queryStoreItems(Arrays.asList("gems_100"));
        this.idle();
        // Unlike the Google purchase, this request passes null in the payload position.
        tstore.requestPurchase("gems_100", InAppPurchaseType.INAPPPURCHASE, null);
        this.idle();
        tstore.queryOwnedItems();
        this.idle();
        // destroy is called last, after the owned-item query has been idled.
        tstore.destroy();
    }

    /**
     * Fills LocalPlayServices with two achievements, a leaderboard holding one rival score, and
     * one friend. It then signs in through PlayGameServicesGlu's static methods and runs
     * achievements, scores, friends, a sent gift and a received gift, and ends signed out.
     */
    private void playGames() throws Exception {
        System.out.println("== Play Games");
        LocalPlayServices.defineAchievement("achievement-agent-exp-001", "First mission", 0);
        LocalPlayServices.defineAchievement("achievement-agent-exp-002", "Ten missions", 10);
        LocalPlayServices.defineLeaderboard("leaderboard-experience", "Experience");
        LocalPlayServices.addScore("leaderboard-experience", "rival-1", "Rival", 900);
        LocalPlayServices.friends.add(new Person("friend-1", "Ann", new Person.Name("Ann Smith")));
        // The instance is not kept, and every later call in this section goes through
        // PlayGameServicesGlu's static methods.
        new PlayGameServicesGlu(new UnityActivityProvider(), new PlayGameServicesCallbacks() {
            @Override
            public void onConnectedToPGS() {
                System.out.println("onConnectedToPGS()");
            }

            @Override
            public void onConnectionFailedToPGS() {
                System.out.println("onConnectionFailedToPGS()");
            }

            @Override
            public void onDisconnectedFromPGS() {
                System.out.println("onDisconnectedFromPGS()");
            }

            @Override
            public void onAchievementsRetrievalComplete() {
                System.out.println("onAchievementsRetrievalComplete()");
            }

            @Override
            public void onLeaderboardScoresRetrievalComplete(String leaderboardName, int timeSpan) {
                System.out.println("onLeaderboardScoresRetrievalComplete(" + leaderboardName + ", " + timeSpan + ")");
            }

            @Override
            public void onLeaderboardScoresRetrievalFailed(int statusCode) {
                System.out.println("onLeaderboardScoresRetrievalFailed(" + statusCode + ")");
            }

            @Override
            public void onPlayerLeaderboardScoreRetrieved(String leaderboardName, long score) {
                System.out.println("onPlayerLeaderboardScoreRetrieved(" + leaderboardName + ", " + score + ")");
            }

            @Override
            public void onPeopleLoaded(String result) {
                System.out.println("onPeopleLoaded(" + result + ")");
            }

            @Override
            public void onNewGiftsReceived() {
                System.out.println("onNewGiftsReceived()");
            }

            @Override
            public void onNewWishesReceived() {
                System.out.println("onNewWishesReceived()");
            }

            @Override
            public void onCloudLoadNetworkError(int statusCode, int conflictCode, byte[] data) {
                System.out.println("onCloudLoadNetworkError(" + statusCode + ", " + conflictCode + ")");
            }
        });
        PlayGameServicesGlu.Init(3);
        PlayGameServicesGlu.SignIn();
        this.idle();
        // The display name and player id are read after the idle that follows SignIn, so anything
        // sign-in posted to the main thread has already run.
        System.out.println("signed in as " + PlayGameServicesGlu.GetDisplayName() + " (" + PlayGameServicesGlu.GetCurrentPlayerID() + ")");
        PlayGameServicesGlu.UnlockAchievement("ESPIONAGE_A_AGENT_EXP_001", true);
        // Achievement 002 is updated with a float of 30. LoadAchievements and an idle run before
        // GetAchievementProgress is read for both ids.
        PlayGameServicesGlu.UpdateAchievement("ESPIONAGE_A_AGENT_EXP_002", 30f, true);
        PlayGameServicesGlu.LoadAchievements(true);
        this.idle();
        System.out.println("progress: " + PlayGameServicesGlu.GetAchievementProgress("ESPIONAGE_A_AGENT_EXP_001") + ", "
                + PlayGameServicesGlu.GetAchievementProgress("ESPIONAGE_A_AGENT_EXP_002"));
        PlayGameServicesGlu.SubmitScore("ESPIONAGE_BOARD_EXPERIENCE_SCORE", 1200, true);
        PlayGameServicesGlu.LoadTopScores("ESPIONAGE_BOARD_EXPERIENCE_SCORE", LeaderboardVariant.TIME_SPAN_ALL_TIME,
                LeaderboardVariant.COLLECTION_PUBLIC, 10);
        this.idle();
        // The loop bound comes from GetCountForRetrievedLeaderboards and is checked again on each
        // pass. Each index below it is printed through GetLeaderboardInfoForIndex, and nothing is
        // printed when the count is zero.
        for (int i = 0; i < PlayGameServicesGlu.GetCountForRetrievedLeaderboards("ESPIONAGE_BOARD_EXPERIENCE_SCORE"); i++) {
            System.out.println("  " + PlayGameServicesGlu.GetLeaderboardInfoForIndex("ESPIONAGE_BOARD_EXPERIENCE_SCORE", i));
        }
        PlayGameServicesGlu.GetPeoplePlayingApp();
        this.idle();
        // Index 0 is read after GetPeoplePlayingApp and an idle. The only friend added above is
        // Ann.
        System.out.println("friend: " + PlayGameServicesGlu.GetFriendsDisplayNameAtIndex(0));
        PlayGameServicesGlu.sendGiftingRequest(GameRequest.TYPE_GIFT, "Some gems for you", "app_icon", new String[] {"gems", "5"}, 7);
        // sendGiftingRequest records an activity start. That intent is taken off the record and
        // only its action is printed.
        System.out.println("send screen: " + shadowOf(this.activity).getNextStartedActivity().getAction());
        // The incoming gift's payload is a String[] of coins and 10, written with Java
        // serialization into a byte array. It is handed to receiveRequest as if sent by friend-1,
        // and the request id that comes back is the key used by the ForIndex lookups below.
        final ByteArrayOutputStream payload = new ByteArrayOutputStream();
        final ObjectOutputStream out = new ObjectOutputStream(payload);
        out.writeObject(new String[] {"coins", "10"});
        out.close();
        final String gift = LocalPlayServices.receiveRequest("friend-1", "Ann", GameRequest.TYPE_GIFT, payload.toByteArray()).getRequestId();
        this.idle();
        PlayGameServicesGlu.viewGiftingInbox();
        // viewGiftingInbox only records an intent, and PlayServicesActivity is built from it.
        // Robolectric does not return a started activity's result to its caller by itself, so the
        // inbox's result intent is passed to onActivityResult by hand.
        final PlayServicesActivity inbox = Robolectric.buildActivity(PlayServicesActivity.class,
                shadowOf(this.activity).getNextStartedActivity()).setup().get();
        PlayGameServicesGlu.onActivityResult(10002, Activity.RESULT_OK, shadowOf(inbox).getResultIntent());
        this.idle();
        System.out.println("gift from " + PlayGameServicesGlu.getPendingAcceptedRequestSenderDisplayNameForIndex(gift) + ": "
                + Arrays.toString(PlayGameServicesGlu.getPendingAcceptedRequestPayloadForIndex(gift)));
        // The sender and payload are read before acceptPendingRequest is called with the same id.
        PlayGameServicesGlu.acceptPendingRequest(gift);
        this.idle();
        PlayGameServicesGlu.SignOut();
        this.idle();
        // SignedIn is printed after SignOut and an idle, which shows the state the installer
        // section starts from.
        System.out.println("signed in: " + PlayGameServicesGlu.SignedIn());
    }

    /** The game's own install-referrer receiver, named by its meta-data. */
    public static class ExampleReferrerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getStringExtra returns null when the intent carries no referrer extra, and the line
            // then prints null.
            System.out.println("install referrer received: " + intent.getStringExtra("referrer"));
        }
    }

    /**
     * Sets up UnityLauncherActivity and registers two plug-in classes by name as static listeners.
     * It takes the launcher through stop and start while signed in, then sends an install-referrer
     * broadcast to the plug-in's receiver, with the example receiver named in the app's meta-data.
     */
    private void installer() throws Exception {
        System.out.println("== installer");
        final ActivityController<UnityLauncherActivity> launcher = Robolectric.buildActivity(UnityLauncherActivity.class).setup();
        // UnityPlayer.currentActivity is read after the launcher's setup, so the printed class
        // name shows which activity the field holds at this point.
        System.out.println("Unity's activity: " + UnityPlayer.currentActivity.getClass().getSimpleName());
        // Listeners are registered as fully qualified class-name strings. These must match the
        // real class names exactly, and nothing checks them when the code is compiled.
        UnityLauncherActivityHelper.addStaticListener("com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu");
        UnityLauncherActivityHelper.addStaticListener("com.nordanix.plugins.aads.tapjoy.TapjoyGlu");
        // Play Games was set up once for this process above; the player signs in again.
        PlayGameServicesGlu.SignIn();
        this.idle();
        System.out.println("signed in: " + PlayGameServicesGlu.SignedIn());
        // SignedIn is printed after the pause-stop pair and again after the start-resume pair, so
        // the output shows whether the session survives the launcher's lifecycle while these
        // listeners are registered.
        launcher.pause().stop();
        System.out.println("after stop, signed in: " + PlayGameServicesGlu.SignedIn());
        launcher.start().resume();
        // idleAWhile after resume gives anything the resume started on another thread time to
        // report back before SignedIn is read.
        this.idleAWhile();
        System.out.println("after start, signed in: " + PlayGameServicesGlu.SignedIn());

        // The meta-data holds one entry whose value is ExampleReferrerReceiver's binary class
        // name, with a $ before the nested class name. It is written into the package info that
        // Robolectric keeps for this app.
        final Bundle metaData = new Bundle();
        metaData.putString("com.nordanix.plugins.installreferrer.example", ExampleReferrerReceiver.class.getName());
        shadowOf(this.activity.getPackageManager()).getInternalMutablePackageInfo(this.activity.getPackageName())
                .applicationInfo.metaData = metaData;
        // The plug-in's receiver is called directly, with the launcher activity as its context and
        // an INSTALL_REFERRER intent whose referrer extra is utm_source=example.
        new GluInstallReferrerBroadcastReceiver().onReceive(launcher.get(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
    }

    /**
     * Serves an expansion file and a dynamic properties file from a local ConfigServer and points
     * the app's build config at that server. It then reports a connected Wi-Fi network, binds the
     * download service, opens DownloaderActivity, and loops until the game activity is started.
     */
    private void launcher() throws Exception {
        System.out.println("== launcher and expansion-file download");
        final ConfigServer server = new ConfigServer();
        server.pieceDelayMs = 20;
        // The expansion file is 200000 zero bytes. OBB_MAIN_FILESIZE below is taken from the same
        // array, so the size given to the app always matches what the server returns.
        final byte[] obb = new byte[200000];
        // The served path ends with the same file name that AppInfo was given in nativeBridge, and
        // AUI_OBB_URL below names this same path.
        server.put("/obb/main.1.com.nordanix.espionage.obb", obb, System.currentTimeMillis());
        server.put("/DynamicProperties/com.nordanix.espionage-google-split/1/properties.dat", "LEVELS=12\n".getBytes(), 1000L);
        // The build config (raw/properties) is read once: Android's part here is to point it at this machine.
        AppConfig.getBuildConfigValue(this.activity, "BUILD_TYPE");
        // getStaticField returns the Properties object that AppConfig keeps in sBuildConfig, so
        // the setProperty calls below change that object in place. The getBuildConfigValue call
        // above comes first so the field is filled before it is read.
        final Properties config = ReflectionHelpers.getStaticField(AppConfig.class, "sBuildConfig");
        config.setProperty("AUI_CONFIG_SERVER", server.url());
        config.setProperty("AUI_OBB_URL", server.url() + "/obb/main.1.com.nordanix.espionage.obb");
        config.setProperty("OBB_ENABLED", "true");
        config.setProperty("OBB_MAIN_FILESIZE", String.valueOf(obb.length));
        final ConnectivityManager connectivity = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connectivity shadow now reports a connected Wi-Fi network as the active network to
        // any code that asks ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Android runs the download service: it is created and bound as the system would.
        final GDownloaderService service = Robolectric.setupService(GDownloaderService.class);
        // Binding to this component hands out the binder from service.onBind(null). That binder
        // belongs to the same service object that the loop below calls onStartCommand on.
        shadowOf(this.activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(this.activity, GDownloaderService.class), service.onBind(null));

        final ActivityController<DownloaderActivity> launcher = Robolectric.buildActivity(DownloaderActivity.class).setup();
        // The status view id is looked up by name at run time. getIdentifier returns 0 when no
        // such id exists, and the null check in the loop covers a view that is not found.
        final int statusId = this.activity.getResources().getIdentifier("statusText", "id", this.activity.getPackageName());
        String shown = "";
        Intent game = null;
        // Runs up to 500 rounds of idle plus a 10 ms sleep, at least 5 seconds in all. Each round
        // passes at most one recorded service start to onStartCommand by hand, because Robolectric
        // records service starts without running them. It prints the status text only when the
        // text changes, and it stops once the game activity has been started.
        for (int i = 0; i < 500 && game == null; i++) {
            this.idle();
            Thread.sleep(10);
            final Intent started = shadowOf(this.activity.getApplication()).getNextStartedService();
            if (started != null) {
                // Every forwarded start passes flags of 0 and a start id of 1.
                service.onStartCommand(started, 0, 1);
            }
            final TextView status = launcher.get().findViewById(statusId);
            if (status != null && !status.getText().toString().equals(shown)) {
                shown = status.getText().toString();
                System.out.println("screen: " + shown);
            }
            final Intent next = shadowOf(this.activity.getApplication()).getNextStartedActivity();
            // Each round takes one started-activity intent off the record. An intent counts as the
            // game starting only when its component's class name ends with UnityLauncherActivity;
            // others, and intents without a component, are dropped.
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().endsWith("UnityLauncherActivity")) {
                game = next;
            }
        }
        // Prints whether the game activity started within the loop's limit and whether
        // DownloaderActivity is finishing, then stops the server.
        System.out.println("game activity started: " + (game != null) + ", launcher finishing: " + launcher.get().isFinishing());
        server.stop();
    }
}
