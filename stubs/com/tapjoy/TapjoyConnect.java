/*
 * Stand-in for the Tapjoy SDK: connects when given an app id and a secret, answers on the main
 * looper, and opens and closes its views at once without UI (the offer wall is view type 0; the
 * full-screen ad is a video, view type 3). The points balance is earnedPoints, which a test may
 * set as the offer wall's advertiser would.
 */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Hashtable;

public class TapjoyConnect {

    public static final String CURRENCY = "points";
    public static final int VIEW_OFFER_WALL = 0;
    public static final int VIEW_VIDEO = 3;

    public static int earnedPoints;

    private static TapjoyConnect instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TapjoyViewNotifier viewNotifier;
    private TapjoyVideoNotifier videoNotifier;
    private boolean fullScreenAdReady;

    private TapjoyConnect() {
    }

    /**
     * The body is empty here, whereas the real SDK turns its log output on or off.
     */
    public static void enableLogging(boolean enable) {
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey,
                                            Hashtable<String, String> flags, final TapjoyConnectNotifier notifier) {
        System.out.println("TapjoyConnect.requestTapjoyConnect(" + appId + ")");
        // Success here rests only on both strings being non-empty, whereas the real SDK connects
        // to Tapjoy's servers, so wrong but non-empty credentials still connect in this stub.
        final boolean ok = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(secretKey);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    instance = new TapjoyConnect();
                    notifier.connectSuccess();
                } else {
                    notifier.connectFail();
                }
            }
        });
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
        viewNotifier = notifier;
    }

    public void setVideoNotifier(TapjoyVideoNotifier notifier) {
        videoNotifier = notifier;
    }

    public void setUserID(String userId) {
        System.out.println("TapjoyConnect.setUserID(" + userId + ")");
    }

    public void appPause() {
        System.out.println("TapjoyConnect.appPause()");
    }

    public void appResume() {
        System.out.println("TapjoyConnect.appResume()");
    }

    public void actionComplete(String actionId) {
        System.out.println("TapjoyConnect.actionComplete(" + actionId + ")");
    }

    public void showOffers() {
        System.out.println("TapjoyConnect.showOffers()");
        openAndClose(VIEW_OFFER_WALL);
    }

    public void showOffersWithCurrencyID(String currencyId, boolean enableCurrencySelector) {
        System.out.println("TapjoyConnect.showOffersWithCurrencyID(" + currencyId + ")");
        openAndClose(VIEW_OFFER_WALL);
    }

    public void getTapPoints(final TapjoyNotifier notifier) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifier.getUpdatePoints(CURRENCY, earnedPoints);
            }
        });
    }

    public void spendTapPoints(final int amount, final TapjoySpendPointsNotifier notifier) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The balance is checked and reduced only in the static earnedPoints, with no
                // server round trip as in the real SDK.
                if (amount > earnedPoints) {
                    notifier.getSpendPointsResponseFailed("Balance too low");
                } else {
                    earnedPoints -= amount;
                    notifier.getSpendPointsResponse(CURRENCY, earnedPoints);
                }
            }
        });
    }

    public void getFullScreenAd(final TapjoyFullScreenAdNotifier notifier) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                fullScreenAdReady = true;
                notifier.getFullScreenAdResponse();
            }
        });
    }

    public void showFullScreenAd() {
        if (!fullScreenAdReady) {
            System.out.println("TapjoyConnect.showFullScreenAd(): no ad fetched");
            return;
        }
        fullScreenAdReady = false;
        System.out.println("TapjoyConnect.showFullScreenAd()");
        openAndClose(VIEW_VIDEO);
    }

    private void openAndClose(final int viewType) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (viewNotifier != null) {
                    viewNotifier.viewWillOpen(viewType);
                    viewNotifier.viewDidOpen(viewType);
                }
                if (viewType == VIEW_VIDEO && videoNotifier != null) {
                    videoNotifier.videoStart();
                    videoNotifier.videoComplete();
                }
                if (viewNotifier != null) {
                    viewNotifier.viewWillClose(viewType);
                    viewNotifier.viewDidClose(viewType);
                }
            }
        });
    }
}
