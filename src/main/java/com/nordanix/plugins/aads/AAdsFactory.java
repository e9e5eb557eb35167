/*
 * Builds and initializes ad network integrations and the Advertising and video-ads managers from a
 * string property map. Each create method reads its keys through getProperty, which trims values
 * and treats blank ones as absent. Most return null when required keys are missing, and
 * createVideoAds drops nulls and merges the rest into one composite manager. Some outputs feed
 * later calls: the AppLovinSdk from createAppLovin is the Object that createAppLovinVideos casts
 * back, and createMoPub casts its "inmobi" implementation to the InMobiData that createInMobi
 * returns. In mapping properties the "*" key holds a default and is removed from the map before
 * use.
 */
package com.nordanix.plugins.aads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.applovin.sdk.AppLovinSdk;
import com.nordanix.plugins.aads.adcolony.AdColonyManager;
import com.nordanix.plugins.aads.applovin.AppLovinVideos;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.mopub.MoPubGlu;
import com.nordanix.plugins.aads.playhaven.PlayHaven2x;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;
import com.nordanix.plugins.aads.unityads.UnityAdsGlu;
import com.nordanix.plugins.aads.util.AdTimer;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.aads.util.PlacementMapper;
import com.nordanix.plugins.aads.util.SimpleAdTimer;
import com.nordanix.plugins.aads.util.StringUtils;
import com.nordanix.plugins.aads.video.CompositeVideoAdsManager;
import com.nordanix.plugins.aads.video.PlacementManagerAdapter;
import com.nordanix.plugins.aads.video.TapjoyVideoManager;
import com.nordanix.plugins.aads.video.VideoAds;
import com.nordanix.plugins.aads.video.VideoAdsManager;
import com.inmobi.commons.InMobi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class AAdsFactory {
    /**
     * Name of the private SharedPreferences file that createAdvertising opens and passes to
     * Advertising on every call.
     */
    private static final String GLU_SHARED_PREFS = "glushared";

    private final Logger mLog = LoggerFactory.getLogger(getClass());
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final Context mContext;

    public AAdsFactory(final AAdsPlatformEnvironment platformEnvironment) {
        Common.require(platformEnvironment != null, "platformEnvironment == null");
        mLog.info("AAds Version: {}", "2.28.3");

        mPlatformEnvironment = platformEnvironment;
        // Keeping the application context rather than the activity lets preferences and SDK setup
        // outlive the activity that was current at construction.
        mContext = mPlatformEnvironment.getCurrentActivity().getApplicationContext();
        // Called only for its side effect of setting up the shared event bus for this context; the
        // returned instance is not kept.
        LocalBroadcastManagerEventBus.getInstance(mContext);
    }

    public VideoAdsManager createAdColonyManager(final Map<String, String> properties, final String customId) {
        // Example: if AADS_ADCOLONY_APPID is missing or only spaces, the value of ADCOLONY_APPID
        // is used instead.
        final String adColonyAppId = getPropertyWithFallbackKey(properties, "AADS_ADCOLONY_APPID", "ADCOLONY_APPID");
        final String adColonyAdZoneDefault = getProperty(properties, "ADCOLONY_VIDEO_ZONE_IDS");
        final String adColonyAdZoneMapping = getProperty(properties, "AADS_ADCOLONY_ADZONE_MAPPING");
        // With no reward mapping set, the default "*;hc" yields a "*" entry, which is removed
        // below and passed to AdColonyManager as rewardMappingStar.
        final String adColonyRewardMapping = getPropertyWithDefault(properties, "AADS_ADCOLONY_REWARD_MAPPING", "*;hc");
        final String store = getProperty(properties, "BUILD_TYPE");

        // Create the AdColonyManager.
        final PlacementManagerAdapter adapter;
        // AdColony is enabled only with an app id plus at least one zone source; otherwise null is
        // returned, and createVideoAds skips it.
        if (adColonyAppId != null && (adColonyAdZoneDefault != null || adColonyAdZoneMapping != null)) {
            // Try to convert the AdColony zone mapping to a map.
            final Map<String, String> adZoneMapping = StringUtils.parseMap(adColonyAdZoneMapping, "\\|", ";");
            // Removing "*" leaves only per-placement zones in the map, and the removed value goes
            // through Common.or ahead of ADCOLONY_VIDEO_ZONE_IDS as the default zone.
            final String adZoneMappingStar = adZoneMapping.remove("*");

            // Parse the reward mapping need for AdColony to identify the currency that rewards will
            // be presented in.
            final Map<String, String> rewardMapping = StringUtils.parseMap(adColonyRewardMapping, "\\|", ";");
            final String rewardMappingStar = rewardMapping.remove("*");

            final AdColonyManager adc = new AdColonyManager(mPlatformEnvironment, adColonyAppId,
                    Common.or(adZoneMappingStar, adColonyAdZoneDefault), adZoneMapping,
                    rewardMappingStar, rewardMapping, customId, store);
            // init runs before the adapter is built, because the adapter reads the manager's
            // videos and videosMapper.
            adc.init();

            // The one AdColonyManager fills all three listener roles of the adapter, where the
            // AppLovin and UnityAds adapters pass null for some.
            adapter = new PlacementManagerAdapter(adc.videos(), adc.videosMapper(),
                    adc, adc, adc, "adcolony");
        } else {
            adapter = null;
        }
        return adapter;
    }

    public VideoAdsManager createAppLovinVideos(Map<String, String> properties, Object appLovinSdk) {
        final String appLovinVideosEnabled = getProperty(properties, "AADS_APPLOVIN_VIDEO_ADS_ENABLED");

        // Create the AppLovinVideos.
        final PlacementManagerAdapter adapter;
        // Enabled only when an SDK instance exists (createAppLovin returns null without an SDK
        // key) and the trimmed flag is exactly "true"; "TRUE" or "yes" leave it off.
        if (appLovinSdk != null && TextUtils.equals(appLovinVideosEnabled, "true")) {
            final String appLovinRewardsMapping = getProperty(properties, "AADS_APPLOVIN_VIDEO_ADS_REWARDS");
            // Each row has three columns: the placement key, a value passed to SimpleReward as its
            // last argument, and an integer; a non-integer third column makes Integer.parseInt
            // throw NumberFormatException and aborts creation.
            final List<String[]> rewardsTable = StringUtils.parseTable(appLovinRewardsMapping,
                    "\\|", ";", 3);
            final Map<String, Reward> rewards = new ArrayMap<String, Reward>();
            for (String[] e : rewardsTable) {
                final Reward reward = new SimpleReward("applovin", Integer.parseInt(e[2]), e[1]);
                rewards.put(e[0], reward);
            }
            // A "*" row is taken out and passed separately as the default reward; without one,
            // defaultReward is null.
            final Reward defaultReward = rewards.remove("*");

            // Observable.just wraps the already created SDK; if the caller passed an object that
            // is not an AppLovinSdk, the cast throws ClassCastException.
            final AppLovinVideos videos = new AppLovinVideos(mPlatformEnvironment,
                    Observable.just((AppLovinSdk) appLovinSdk), defaultReward, rewards);
            final IPlacementMapper pm = new IPlacementMapper() {
                // For AppLovin we need to filter out mopub based placements.
                @Override
                public Object mapPlacement(final String placement) {
                    // Null placements and any placement starting with "mopub", such as
                    // "mopub_level", map to null, so AppLovin never claims them; all others go to
                    // videos.mapPlacement.
                    return placement != null && !placement.startsWith("mopub")
                            ? videos.mapPlacement(placement)
                            : null;
                }
            };

            adapter = new PlacementManagerAdapter(videos, pm, videos, null, null,
                    "applovin");
        } else {
            adapter = null;
        }
        return adapter;
    }

    public VideoAdsManager createTapjoyVideoManager(final Map<String, String> properties) {
        final String tapjoyVideoAdsEnabledProp = getProperty(properties, "AADS_TAPJOY_VIDEO_ADS_ENABLED");
        final List<String> supportedPlacements = getListProperty(properties, "AADS_TAPJOY_VIDEO_ADS_SUPPORTED_PLACEMENTS");
        // With no supported placements configured, the list falls back to "videoads" and
        // "default".
        if (supportedPlacements.isEmpty()) {
            supportedPlacements.addAll(Arrays.asList("videoads", "default"));
        }
        // Returns null unless AADS_TAPJOY_VIDEO_ADS_ENABLED is exactly "true" after trimming; the
        // placement list is built either way.
        return TextUtils.equals(tapjoyVideoAdsEnabledProp, "true")
                ? new TapjoyVideoManager(supportedPlacements)
                : null;
    }

    public VideoAdsManager createUnityAds(Map<String, String> properties, String userId, boolean debug) {
        final String unityAdsId = getProperty(properties, "AADS_UNITY_ADS_APP_ID");
        final String unityAdsZoneMapping = getProperty(properties, "AADS_UNITY_ADS_REWARDED_ZONES_MAPPING");
        final String unityAdsRewardMapping = getProperty(properties, "AADS_UNITY_ADS_REWARD_MAPPING");

        final PlacementManagerAdapter adapter;
        // Unity Ads needs both the app id and the zone mapping; the reward mapping may be blank.
        if (unityAdsId != null && unityAdsZoneMapping != null) {
            // Parse the zone mappings; "*" holds the default zone.
            final Map<String, String> adZoneMapping = StringUtils.parseMap(unityAdsZoneMapping, "\\|", ";");
            final String defaultAdZone = adZoneMapping.remove("*");

            // Parse the reward mapping need for UnityAds to identify the item type in the
            // selection and the value that should be drawn from the appropriate currency pools.
            final List<String[]> rewardsTable = StringUtils.parseTable(unityAdsRewardMapping, "\\|", ";", 3);
            final Map<String, Reward> rewardsMapping = new ArrayMap<String, Reward>();
            for (String[] e : rewardsTable) {
                // Same three-column row format as AppLovin; a third column that is not an integer
                // throws NumberFormatException.
                final Reward reward = new SimpleReward("UnityAds", Integer.parseInt(e[2]), e[1]);
                rewardsMapping.put(e[0], reward);
            }
            final Reward defaultReward = rewardsMapping.remove("*");

            final UnityAdsGlu ads = new UnityAdsGlu(mPlatformEnvironment,
                    defaultAdZone, adZoneMapping, defaultReward, rewardsMapping, userId, debug);
            // init receives the app id before the adapter wraps ads, which serves as the manager
            // and two of the listener roles.
            ads.init(unityAdsId);
            adapter = new PlacementManagerAdapter(ads, ads.placementMapper(), ads, null, ads, "UnityAds");
        } else {
            adapter = null;
        }
        return adapter;
    }

    public FacebookAds createFacebookAds(final Map<String, String> properties) {
        return createFacebookAds(properties, false);
    }

    public FacebookAds createFacebookAds(final Map<String, String> properties, boolean testMode) {
        final String adids = getProperty(properties, "AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING");
        // Unlike the other mappings, this one is parsed with "~~" as its first separator in place
        // of "\\|", and its "*" entry becomes PlacementMapper's default ad id.
        final Map<String, String> mapping = StringUtils.parseMap(adids, "~~", ";");
        final String defaultAdId = mapping.remove("*");
        PlacementMapper pm = new PlacementMapper(mapping, defaultAdId);

        // Only test mode reads a stored device id hash; otherwise FacebookAds receives null.
        String deviceIdHash = testMode ? getFacebookAdsDeviceIdHash(mContext) : null;
        // FacebookAds is always created and initialized here, even when the placement mapping is
        // blank.
        FacebookAds ret = new FacebookAds(mPlatformEnvironment, deviceIdHash, pm);
        ret.init();
        return ret;
    }

    public Advertising createAdvertising(final Map<String, String> properties, final boolean debug) {
        // Defaults to "tapjoy" when OFFER_WALL_ADVERTIZER is unset or blank.
        final String offerWallAdvertizer = getPropertyWithDefault(properties, "OFFER_WALL_ADVERTIZER", "tapjoy");

        // Create the map of interstitials services.
        final Map<String, InterstitialPresenter> presenters = new ArrayMap<String, InterstitialPresenter>();
        // The keys of this map are the only values AADS_ADVERTISING_DEFAULT_INTERSTITIAL may take.
        presenters.put("playhaven", new PlayHavenInterstitialPresenter());
        presenters.put("facebook", new FacebookInterstitialPresenter(mPlatformEnvironment));
        presenters.put("mopub", new MoPubInterstitialPresenter(mPlatformEnvironment));

        // Set the default interstitial service for the Advertising object.
        final String defaultInterstitialProp = getPropertyWithDefault(properties, "AADS_ADVERTISING_DEFAULT_INTERSTITIAL", "playhaven");
        final InterstitialPresenter defaultInterstitial = presenters.get(defaultInterstitialProp);
        // A name outside playhaven, facebook and mopub, for example "foo", throws
        // IllegalArgumentException; there is no fallback.
        if (defaultInterstitial == null) {
            final String m = String.format("Unknown network '%s'", defaultInterstitialProp);
            throw new IllegalArgumentException(m);
        }

        // Collect the placements supported by Advertising.
        final Collection<String> adPlacements = new HashSet<String>();
        // The HashSet merges a placement listed for several networks into one entry.
        adPlacements.addAll(getListProperty(properties, "AADS_ADVERTISING_PLAYHAVEN_SUPPORTED_PLACEMENTS"));
        final Collection<String> fanPlacements = getListProperty(properties, "AADS_ADVERTISING_FACEBOOK_SUPPORTED_PLACEMENTS");
        adPlacements.addAll(fanPlacements);
        final Collection<String> mopubPlacements = getListProperty(properties, "AADS_ADVERTISING_MOPUB_SUPPORTED_PLACEMENTS");
        adPlacements.addAll(mopubPlacements);

        // Select the interstitial for these placements.
        final InterstitialPresenter adInterstitialPresenter;
        // Priority is MoPub, then Facebook, then the default: if both MoPub and Facebook
        // placements are configured, MoPub presents all listed placements.
        if (!mopubPlacements.isEmpty()) {
            adInterstitialPresenter = presenters.get("mopub");
        } else if (!fanPlacements.isEmpty()) {
            adInterstitialPresenter = presenters.get("facebook");
        } else {
            adInterstitialPresenter = defaultInterstitial;
        }

        // Extra Advertising configuration parameters.
        final int showAdsMinRunCount = Integer.parseInt(getPropertyWithDefault(properties, "AADS_ADVERTISING_MIN_RUN_COUNT", "3"));  // App needs to be run at least this many times
        // Defaults are 3 runs, 60000 ms (1 minute) since resume and 600000 ms (10 minutes) of
        // total session; a non-numeric value throws NumberFormatException, which is not caught
        // here.
        final long showAdsSinceResumeDelay = Long.parseLong(getPropertyWithDefault(properties, "AADS_ADVERTISING_DELAY_SINCE_RESUME_MS", "60000"));  // minimum delay since last resume to show an ad
        final long showAdsTotalSessionDelay = Long.parseLong(getPropertyWithDefault(properties, "AADS_ADVERTISING_TOTAL_SESSION_DURATION_DELAY_MS", "600000"));  // minimum total session duration to show an ad

        // Construct the Advertising ad placement manager.
        final SharedPreferences prefs = mContext.getSharedPreferences(GLU_SHARED_PREFS, Context.MODE_PRIVATE);
        final Advertising ret =
                new Advertising(mContext, prefs, offerWallAdvertizer, defaultInterstitial, adInterstitialPresenter, adPlacements,
                        debug, showAdsMinRunCount, showAdsSinceResumeDelay, showAdsTotalSessionDelay);
        ret.init();
        return ret;
    }

    public SponsorPay createSponsorPay(SponsorPay.Callbacks callbacks, String appId, String userId, String securityToken, String currencyName,
                                       String pubArgs, boolean debug) {

        // Wraps each single-wall argument in a one-element list, with "hc" as the offer wall id,
        // and delegates to the list overload.
        return createSponsorPay(callbacks, Arrays.asList("hc"), Arrays.asList(appId), Arrays.asList(securityToken), Arrays.asList(currencyName),
                userId, pubArgs, debug);
    }

    public SponsorPay createSponsorPay(SponsorPay.Callbacks callbacks, List<String> offerWallIds, List<String> appIds,
                                       List<String> securityTokens, List<String> currencyNames, String userId, String pubArgs, boolean debug) {
        // A null or empty pubArgs is passed as null; otherwise it is parsed into a list.
        SponsorPay ret = new SponsorPay(mPlatformEnvironment, callbacks, offerWallIds, appIds, securityTokens, currencyNames, userId,
                TextUtils.isEmpty(pubArgs) ? null : StringUtils.parseList(pubArgs), debug);
        ret.init();
        return ret;
    }

    public void createPlayHaven(PlayHaven2x.Callbacks callbacks, Map<String, String> properties, boolean debug) {
        // Read with a plain get, so these values are not trimmed and a blank value stays an empty
        // string, unlike values read through getProperty.
        String token = properties.get("PLAYHAVEN_TOKEN");
        String secret = properties.get("PLAYHAVEN_SECRET");
        String projectNumber = properties.get("PLAYGAMES_APPID");

        // PlayHaven content goes through a timer built with 10000, read as milliseconds like
        // MoPub's seconds-times-1000 timer, except that "more_games" may always show.
        AdTimer adTimer = new SimpleAdTimer(10000L) {
            @Override
            public boolean canShow(String source) {
                if (TextUtils.equals(source, "more_games")) {
                    // no timer for more_games
                    return true;
                } else {
                    return super.canShow(source);
                }
            }
        };
        PlayHavenGlu.init(mPlatformEnvironment, callbacks, token, secret, projectNumber, adTimer);
    }

    public VideoAdsManager createVideoAds(final VideoAds.Callbacks callbacks, final Map<String, String> properties,
                                          final boolean debug, final List<OfferWallData> offerWalls, final List<VideoAdsManager> videoAds) {

        // Both lists must be non-null, but their elements may be null.
        Common.require(offerWalls != null, "offerWalls == null");
        Common.require(videoAds != null, "videoAds == null");

        final String videoAdsCurrencyIconMedium = getPropertyWithDefault(properties, "AADS_VIDEO_ADS_CURRENCY_ICON_MEDIUM", "video_ads_glucredit_medium");
        final String videoAdsCurrencyIconSmall = getPropertyWithDefault(properties, "AADS_VIDEO_ADS_CURRENCY_ICON_SMALL", "video_ads_glucredit_small");

        // Gather up all of the video ads implementations.
        final List<VideoAdsManager> videoAdsManagers = new ArrayList<VideoAdsManager>();
        // The create methods return null for disabled networks, so nulls are dropped here before
        // building the composite.
        for (VideoAdsManager vam : videoAds) {
            if (vam != null) {
                videoAdsManagers.add(vam);
            }
        }

        // Create a video ads manager composite to be used by the VideoAds UI.
        final VideoAdsManager ret = createVideoAdsManager(videoAdsManagers);

        // Configure the VideoAds UI.
        VideoAds.init(mPlatformEnvironment, callbacks, debug, ret, offerWalls, videoAdsCurrencyIconMedium,
                videoAdsCurrencyIconSmall);
        // The composite returned here is the same manager already handed to VideoAds.init, so the
        // UI and the caller share one view of all networks.
        return ret;
    }

    public MoPubGlu createMoPub(final Map<String, String> properties, final Map<String, Object> implementations) {
        // Check if MoPub ads are enabled at all.
        final Map<String, String> placementMapping = getMapProperty(properties, "AADS_MOPUB_INTERSTITIAL_ADUNIT_MAPPING");
        final MoPubGlu ret;
        // A blank AADS_MOPUB_INTERSTITIAL_ADUNIT_MAPPING disables MoPub and returns null;
        // implementations is then never read.
        if (placementMapping.isEmpty()) {
            ret = null;
        } else {
            // The "*" entry becomes the default ad unit; without one, defaultAdUnit is null.
            final String defaultAdUnit = placementMapping.remove("*");

            // Figure out how long MoPub can remain stuck in busy before we engage a timeout.
            final String timeoutProperty = getPropertyWithDefault(properties, "AADS_MOPUB_INTERSTITIAL_TIMEOUT_SECONDS", "300");
            final AdTimer timer;
            try {
                final long timeout = Long.parseLong(timeoutProperty);
                // The property is in seconds, so the default "300" gives a 300000 ms busy timeout;
                // a non-numeric value is rethrown as IllegalArgumentException naming the property.
                timer = new SimpleAdTimer(1000 * timeout);
            } catch (NumberFormatException e) {
                final String m = String.format("Failed to parse long in property 'AADS_MOPUB_INTERSTITIAL_TIMEOUT_SECONDS', " +
                        "value '%s", timeoutProperty);
                throw new IllegalArgumentException(m, e);
            }

            // Figure out the showTimeout and expirationTimeout values.
            final long showTimeoutSeconds = Long.parseLong(getPropertyWithDefault(properties, "AADS_MOPUB_INTERSTITIAL_SHOW_TIMEOUT_SECONDS", "8"));
            // Unlike the busy timeout, these two are not wrapped, so a bad value throws a plain
            // NumberFormatException; the defaults of 8 and 60 seconds become 8000 and 60000 ms in
            // the constructor call.
            final long expirationTimeoutSeconds = Long.parseLong(getPropertyWithDefault(properties, "AADS_MOPUB_INTERSTITIAL_EXPIRATION_TIMEOUT_SECONDS", "60"));

            // Prepare the custom event local extras needed for some of the networks.
            final Map<String, Object> localExtras = new ArrayMap<String, Object>();
            // Only non-null implementations are copied, so a network that was not created leaves
            // no key in localExtras.
            for (String key : new String[] {"facebook", "applovin", "videoads"}) {
                final Object v = implementations.get(key);
                if (v != null) {
                    localExtras.put(key, v);
                }
            }
            // The "inmobi" value must be an InMobiData, as createInMobi returns, or the cast
            // throws ClassCastException; its mapping and default placement are also put under
            // their own keys.
            final InMobiData inMobi = (InMobiData) implementations.get("inmobi");
            if (inMobi != null) {
                localExtras.put("inmobi", inMobi);
                localExtras.put("inmobi-placement-mapping", inMobi.placementMapping);
                localExtras.put("inmobi-default-placement", inMobi.defaultPlacement);
            }

            // Create the the MoPubGlu object.
            ret = new MoPubGlu(mPlatformEnvironment, Looper.getMainLooper(), defaultAdUnit,
                    placementMapping, localExtras, timer, 1000 * showTimeoutSeconds, 1000 * expirationTimeoutSeconds);
            // MoPubGlu is given the main looper whichever thread calls this, and init runs before
            // it is returned.
            ret.init();
        }
        return ret;
    }

    public Object createAppLovin(final Map<String, String> properties) {
        final String sdkKey = getProperty(properties, "AADS_APPLOVIN_SDK_KEY");
        final AppLovinSdk instance;
        // A blank or missing SDK key leaves AppLovin uninitialized and returns null, which
        // createAppLovinVideos treats as disabled.
        if (!TextUtils.isEmpty(sdkKey)) {
            // initializeSdk runs before getInstance fetches the instance for the same application
            // context.
            AppLovinSdk.initializeSdk(mContext);
            instance = AppLovinSdk.getInstance(mContext);
        } else {
            instance = null;
        }
        return instance;
    }

    public Object createInMobi(final Map<String, String> properties) {
        final String appId = getProperty(properties, "AADS_INMOBI_APPID");
        final Map<String, String> placementMapping = getMapProperty(properties, "AADS_INMOBI_INTERSTITIAL_PLACEMENT_MAPPING");
        // "*" is removed before the app id check, so InMobiData holds only per-placement entries
        // plus the separate default.
        final String defaultPlacement = placementMapping.remove("*");

        final InMobiData data;
        if (!TextUtils.isEmpty(appId)) {
            // InMobi.initialize takes the current activity, so it is posted to the UI thread; the
            // data is returned without waiting for it to run.
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    InMobi.initialize(mPlatformEnvironment.getCurrentActivity(), appId);
                }
            });
            data = new InMobiData(placementMapping, defaultPlacement);
        } else {
            data = null;
        }
        return data;
    }

    // Returns the trimmed property value, or null if it is missing or empty.
    private static String getProperty(Map<String, String> properties, String key) {
        String val = Common.str(properties.get(key)).trim();
        if (TextUtils.isEmpty(val)) {
            val = null;
        }
        return val;
    }

    // falls back to property with fallbackKey if key has no value
    private static String getPropertyWithFallbackKey(Map<String, String> properties, String key, String fallbackKey) {
        // Example: with AADS_ADCOLONY_APPID set to "  ", getProperty returns null and the fallback
        // key is read.
        String val = getProperty(properties, key);
        if (val == null) {
            val = getProperty(properties, fallbackKey);
        }
        return val;
    }

    private static String getPropertyWithDefault(Map<String, String> properties, String key, String defaultValue) {
        String val = getProperty(properties, key);
        // A blank property counts as unset, so AADS_ADVERTISING_MIN_RUN_COUNT set to " " still
        // yields "3".
        return Common.or(val, defaultValue);
    }

    private static List<String> getListProperty(Map<String, String> properties, String key) {
        return StringUtils.parseList(getProperty(properties, key));
    }

    private static Map<String, String> getMapProperty(Map<String, String> properties, String key) {
        // Uses the same "\\|" and ";" separators as the AdColony and Unity Ads zone mappings; a
        // blank property reaches the parser as null.
        final String value = getProperty(properties, key);
        return StringUtils.parseMap(value, "\\|", ";");
    }

    /**
     * Carries InMobi's placement mapping and default placement from createInMobi to createMoPub,
     * which copies both into MoPub's local extras.
     */
    private static class InMobiData {
        public final Map<String, String> placementMapping;
        public final String defaultPlacement;

        public InMobiData(Map<String, String> placementMapping, String defaultPlacement) {
            this.placementMapping = placementMapping;
            this.defaultPlacement = defaultPlacement;
        }
    }

    /**
     * Get the code we use to identify this hardware when talking to Facebook.
     *
     * @param context The Android context.
     * @return The stored device id hash, or null if none is stored.
     */
    private static String getFacebookAdsDeviceIdHash(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE);
        return prefs.getString("deviceIdHash", null);
    }


    private static VideoAdsManager createVideoAdsManager(List<VideoAdsManager> videoAdsManagers) {
        // Managers are added in list order, and init runs only after all of them are added.
        CompositeVideoAdsManager composite = new CompositeVideoAdsManager();
        for (VideoAdsManager m : videoAdsManagers) {
            composite.add(m);
        }
        composite.init();
        return composite;
    }
}
