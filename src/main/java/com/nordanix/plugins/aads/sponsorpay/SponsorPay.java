/*
 * Wraps the SponsorPay SDK for one or more offer walls, each described by one index of the
 * parallel constructor lists. After init subscribes to a local broadcast, startSession starts the
 * SDK once per wall and stores the credential token it returns. Launching a wall and querying
 * rewards both look that token up by wall id. Reward queries go to the currency server, and
 * positive coin deltas are forwarded to Callbacks as SimpleReward objects. Each public operation
 * except destroy requires init to have run and destroy not to have run since.
 */
package com.nordanix.plugins.aads.sponsorpay;

import static com.nordanix.plugins.astats.util.Common.require;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.astats.util.Subscriber;
import com.sponsorpay.advertiser.SponsorPayAdvertiser;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;
import com.sponsorpay.utils.SponsorPayLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SponsorPay {

  private final Logger mLog = LoggerFactory.getLogger(getClass());
  /**
   * Broadcasts with this action that arrive between init and destroy launch the first configured
   * offer wall.
   */
  public static final String ACTION_LAUNCH_OFFER_WALL = "com.nordanix.plugins.aads.sponsorpay.LAUNCH_OFFER_WALL";
  private final AAdsPlatformEnvironment mPlatformEnvironment;
  private final Callbacks mCallbacks;
  private final List<SponsorPayOfferWallData> mOfferWalls;
  /**
   * Holds one flag per wall id, created in the constructor so get never returns null for a
   * configured id. A flag is true while a requestNewCoins call for that wall is outstanding. Walls
   * that share an id share one flag.
   */
  private final Map<String, AtomicBoolean> mIdToRunningQueryRewards;
  /**
   * Filled by startSession, keyed by wall id, and read when launching or querying; before
   * startSession the lookups return null.
   */
  private final ConcurrentMap<String, String> mIdToCredentialToken;
  private final String mUserId;
  private final boolean mDebug;
  /**
   * Holds null when no pub arguments were given, and is handed unchanged to the offer wall intent.
   */
  private final HashMap<String, String> mOfferWallPubArgs;
  /**
   * Set by init and cleared by destroy; assertRunning checks it.
   */
  private boolean mRunning;

  public interface Callbacks {
    void onSponsorPayRewardReceived(Reward reward);
  }

  /**
   * Index i of offerWallIds, appIds, securityTokens and currencyNames together describe one wall,
   * and the wall at index 0 is the default. The userId and offerWallPubArgs lists are not
   * length-checked.
   */
  public SponsorPay(AAdsPlatformEnvironment platformEnvironment, Callbacks callbacks,
      List<String> offerWallIds, List<String> appIds, List<String> securityTokens,
      List<String> currencyNames, String userId, List<String> offerWallPubArgs, boolean debug) {
    mLog.trace(
        "ctor({}, {}, {}, {}, {}, {}, {}, {})",
        platformEnvironment,
        callbacks,
        offerWallIds,
        appIds,
        securityTokens,
        currencyNames,
        userId,
        debug);

    require(platformEnvironment != null, "platformEnvironment == null");
    require(callbacks != null, "callbacks == null");

    require(offerWallIds != null, "offerWallIds == null");
    require(offerWallIds.size() > 0, "offerWallIds.size() == 0");

    require(appIds != null, "appIds == null");
    require(appIds.size() == offerWallIds.size(), "appIds.size() != offerWallIds.size()");

    require(securityTokens != null, "securityTokens == null");
    require(securityTokens.size() == offerWallIds.size(), "securityTokens.size() != offerWallIds.size()");

    require(currencyNames != null, "currencyNames == null");
    require(currencyNames.size() == offerWallIds.size(), "currencyNames.size() != offerWallIds.size()");

    mPlatformEnvironment = platformEnvironment;
    mCallbacks = callbacks;
    mOfferWalls = new ArrayList<SponsorPayOfferWallData>();
    mIdToRunningQueryRewards = new HashMap<String, AtomicBoolean>();
    for (int i = 0; i < offerWallIds.size(); i++) {
      final String offerWallId = offerWallIds.get(i);
      final String appId = appIds.get(i);
      final String securityToken = securityTokens.get(i);
      final String currencyName = currencyNames.get(i);
      final SponsorPayOfferWallData owd =
          new SponsorPayOfferWallData(offerWallId, appId, securityToken, currencyName);
      mOfferWalls.add(owd);
      mIdToRunningQueryRewards.put(owd.id, new AtomicBoolean());
    }
    mIdToCredentialToken = new ConcurrentHashMap<String, String>();
    mUserId = userId;
    mDebug = debug;

    // Extra offer wall arguments are passed as "pub0", "pub1", ...
    if (offerWallPubArgs != null) {
      // Example: ["a", "b"] becomes {"pub0": "a", "pub1": "b"}, keyed by list position.
      mOfferWallPubArgs = new HashMap<String, String>();
      for (int i = 0; i < offerWallPubArgs.size(); i++) {
        mOfferWallPubArgs.put("pub" + Integer.toString(i), offerWallPubArgs.get(i));
      }
    } else {
      mOfferWallPubArgs = null;
    }
  }

  public void init() {
    mLog.trace("init()");

    final LocalBroadcastManagerEventBus eventBus =
        LocalBroadcastManagerEventBus.getInstance(mPlatformEnvironment.getCurrentActivity());
    final Subscriber sponsorPayBroadcastReceiver = new SponsorPayBroadcastReceiver();
    final IntentFilter filter = new IntentFilter(ACTION_LAUNCH_OFFER_WALL);
    // Subscribes with this as the owner, so destroy can unsubscribe everything registered here in
    // one call.
    eventBus.subscribe(this, sponsorPayBroadcastReceiver, filter);

    SponsorPayLogger.enableLogging(mDebug);

    mRunning = true;
  }

  public void destroy() {
    mLog.trace("destroy()");

    // Only the first destroy after init unsubscribes; later calls only log.
    if (mRunning) {
      mRunning = false;
      LocalBroadcastManagerEventBus.getInstance(mPlatformEnvironment.getCurrentActivity())
          .unsubscribe(this);
    }
  }

  public void reportActionCompletion(String actionId) {
    mLog.trace("reportActionCompletion({})", actionId);

    assertRunning();

    SponsorPayAdvertiser.reportActionCompletion(actionId);
  }

  public void startSession() {
    mLog.trace("startSession()");

    assertRunning();

    for (SponsorPayOfferWallData owd : mOfferWalls) {
      String token =
          com.sponsorpay.SponsorPay.start(
              owd.appId,
              mUserId,
              owd.securityToken,
              mPlatformEnvironment.getCurrentActivity());
      // Each call replaces the token stored earlier for the same wall.
      mIdToCredentialToken.put(owd.id, token);
    }
  }

  public void launchOfferWall(String offerWallId) {
    mLog.trace("launchOfferWall({})", offerWallId);

    assertRunning();
    require(offerWallId != null, "offerWallId == null");

    final SponsorPayOfferWallData owd = getOfferWall(offerWallId);
    // An id that matches no configured wall fails here instead of launching with missing data.
    require(owd != null, "No offerwall with ID: " + offerWallId);

    launchOfferWallImpl(owd);
  }

  public void launchOfferWall() {
    mLog.trace("launchOfferWall()");

    assertRunning();

    // The constructor rejects an empty offerWallIds list, so index 0 always exists.
    launchOfferWallImpl(mOfferWalls.get(0));
  }

  public void queryRewards() {
    mLog.trace("queryRewards()");

    assertRunning();

    for (SponsorPayOfferWallData owd : mOfferWalls) {
      queryRewards(owd);
    }
  }

  private void queryRewards(SponsorPayOfferWallData owd) {
    // Claims the wall by switching its flag from false to true; if the flag is already true, a
    // query is in flight and this call returns without sending a request.
    boolean res = mIdToRunningQueryRewards.get(owd.id).compareAndSet(false, true);
    if (!res) {
      mLog.info("Running queryRewards() for id={} - ignore", owd.id);
      return;
    }

    try {
      // Shut off toasts
      SPVirtualCurrencyConnector.shouldShowToastNotification(false);

      final String credentialToken = mIdToCredentialToken.get(owd.id);
      final SPCurrencyServerListener listener = new QueryRewardsListener(owd);
      SponsorPayPublisher.requestNewCoins(
          credentialToken,
          mPlatformEnvironment.getCurrentActivity(),
          listener,
          null,
          null,
          owd.currencyName);
    } catch (Throwable e) {
      // Releases the flag before rethrowing, so a failed request does not leave the wall blocked
      // for later queries.
      finishQueryRewards(owd);
      throw Common.propagate(e);
    }
  }

  private void assertRunning() {
    if (!mRunning) {
      throw new IllegalStateException("Not running");
    }
  }

  private SponsorPayOfferWallData getOfferWall(String id) {
    for (SponsorPayOfferWallData owd : mOfferWalls) {
      // The id is compared as the receiver; launchOfferWall checks it for null first, and the
      // query paths never call this.
      if (id.equals(owd.id)) {
        return owd;
      }
    }
    return null;
  }

  private void launchOfferWallImpl(SponsorPayOfferWallData owd) {
    final String credentialToken = mIdToCredentialToken.get(owd.id);

    // Requests an offer wall activity without a title bar.
    final boolean hideTitle = true;
    final Intent offerWallIntent =
        SponsorPayPublisher.getIntentForOfferWallActivity(
            credentialToken,
            mPlatformEnvironment.getCurrentActivity(),
            hideTitle,
            owd.currencyName,
            mOfferWallPubArgs);
    mPlatformEnvironment.getCurrentActivity().startActivity(offerWallIntent);
  }

  private void finishQueryRewards(SponsorPayOfferWallData owd) {
    final AtomicBoolean query = mIdToRunningQueryRewards.get(owd.id);
    // The flag is expected to be true here; if not, the mismatch is logged and the flag is forced
    // to false anyway.
    boolean res = query.compareAndSet(true, false);
    if (!res) {
      mLog.error("Expected queryRewards() for id={} to be running", owd.id);
      query.set(false);
    }
  }

  private class QueryRewardsListener implements SPCurrencyServerListener {

    private final SponsorPayOfferWallData mOwd;

    public QueryRewardsListener(SponsorPayOfferWallData owd) {
      mOwd = owd;
    }

    @Override
    public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response) {
      mLog.error(
          "Response or Request Error code={}, message={}",
          response.getErrorCode(),
          response.getErrorMessage());
      // An error response still releases the flag, so the next queryRewards can retry this wall.
      finishQueryRewards(mOwd);
    }

    @Override
    public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response) {
      mLog.debug(
          "onSPCurrencyDeltaReceived(), id={}, coins={}, latest-transaction={}",
          mOwd.id, response.getDeltaOfCoins(), response.getLatestTransactionId());


      // Releases the flag before the callback and re-query; otherwise the recursive queryRewards
      // would find the flag still set and skip.
      finishQueryRewards(mOwd);

      final double pointCount = response.getDeltaOfCoins();
      if (pointCount > 0) {
        // The cast truncates the coin delta: 2.7 becomes 2, and 0.5 passes the check above but
        // yields a reward of 0 points.
        final SimpleReward reward = new SimpleReward("sponsorpay", (int) pointCount, mOwd.id);
        mCallbacks.onSponsorPayRewardReceived(reward);

        // Query again in case we have more
        queryRewards(mOwd);
      }
    }

  }

  /**
   * Holds one wall's SDK identifiers; currencyName may be null, while the other three fields are
   * required.
   */
  private static class SponsorPayOfferWallData {
    public final String id;
    public final String appId;
    public final String securityToken;
    public final String currencyName;

    public SponsorPayOfferWallData(String id, String appId, String securityToken,
        String currencyName) {
      require(id != null);
      require(appId != null);
      require(securityToken != null);

      this.id = id;
      this.appId = appId;
      this.securityToken = securityToken;
      this.currencyName = currencyName;
    }
  }

  private class SponsorPayBroadcastReceiver implements Subscriber {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Ignores any other action delivered to this subscriber; a match launches the default wall,
      // which throws IllegalStateException after destroy.
      if (TextUtils.equals(intent.getAction(), ACTION_LAUNCH_OFFER_WALL)) {
        launchOfferWall();
      }
    }
  }

}
