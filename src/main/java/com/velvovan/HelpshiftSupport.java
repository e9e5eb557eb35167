/*
 * Implements the support backend with the Helpshift SDK. SDK calls are wrapped in tasks posted to
 * the main thread. User data, extra tags and the notification count sit in atomic fields that
 * launch reads when it builds the FAQ configuration. Counts come back from the SDK through
 * NotificationHandler into updateNotificationCount, which calls the listener only on a change.
 * After the FAQ is shown, queryPending makes the next resume request a fresh count.
 */
package com.velvovan;

import static com.velvovan.Utils.check;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpshiftSupport implements CustomerSupportApi {

    final Logger log = LoggerFactory.getLogger("com.nordanix.plugins.acustomersupport.Helpshift");

    class NotificationHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj must be a Bundle; a Bundle without "value" yields a count of 0.
            final Bundle data = (Bundle) msg.obj;
            final int count = data.getInt("value");
            HelpshiftSupport.this.updateNotificationCount(count);
        }
    }

    /**
     * Lifetime-value boundaries in cents used by tierFor, giving five tiers numbered 0 to 4.
     */
    private final static long[] tierThresholds = {
            1, 5000, 10000, 50000
    };

    final ActivityProvider platformEnvironment;
    private final SharedPreferences preferences;
    private final CustomerSupportApi.NotificationListener callbacks;
    private final long installTimestamp;
    private final Collection<String> tags;
    private final AtomicReference<Map<String, String>> userData;
    private final AtomicReference<Collection<String>> extraTags;
    private final AtomicInteger notificationCount;
    final AtomicBoolean queryPending;
    private final int tierConversationEnabled;
    private final boolean requireEmail;

    /**
     * Ctor.
     *
     * @param platformEnvironment the wrapper around the game's activity.
     * @param callbacks integration layer to deliver results to unity
     * @param staticTags a list of tags that we always send to Helpshift.
     * @param tierConversationEnabled The minimum tier for which direct support should be enabled.
     * @param requireEmail whether the support screen asks for the player's email address
     * @param preferences the game's SharedPreferences
     */
    public HelpshiftSupport(ActivityProvider platformEnvironment,
                            CustomerSupportApi.NotificationListener callbacks,
                            Collection<String> staticTags,
                            int tierConversationEnabled,
                            boolean requireEmail,
                            SharedPreferences preferences) {
        this.log.trace("ctor({}, {}, {}, {}, {}, {})", platformEnvironment, callbacks, staticTags, tierConversationEnabled, requireEmail, preferences);
        check(platformEnvironment != null, "platformEnvironment == null");
        check(tierConversationEnabled >= 0, "tierConversationEnabled < 0");
        this.platformEnvironment = platformEnvironment;
        this.tierConversationEnabled = tierConversationEnabled;
        this.requireEmail = requireEmail;
        this.preferences = preferences;
        this.callbacks = callbacks;
        // Read as seconds by daysSince; a missing value of 0 lies far in the past, so it never
        // counts as the first day.
        this.installTimestamp = this.preferences.getLong("install-timestamp", 0);
        this.tags = new ArrayList<String>();
        // Elements are copied into a new list, so later changes to the caller's collection do not
        // reach launch; null gives no static tags.
        if (staticTags != null) {
            this.tags.addAll(staticTags);
        }
        this.userData = new AtomicReference<Map<String, String>>();
        this.extraTags = new AtomicReference<Collection<String>>();
        this.notificationCount = new AtomicInteger();
        this.queryPending = new AtomicBoolean();
    }

    /**
     * Returns the index of the first threshold the amount is below, or 4 when it reaches all of
     * them: 0 gives 0, 4999 gives 1, 5000 gives 2, 60000 gives 4.
     */
    private static int tierFor(long amountSpent) {
        for (int i = 0; i < tierThresholds.length; i++) {
            if (amountSpent < HelpshiftSupport.tierThresholds[i]) {
                return i;
            }
        }
        return tierThresholds.length;
    }

    /**
     * Updates the local notification count and triggers a callback if the count has changed.
     */
    void updateNotificationCount(final int count) {
        this.log.debug("Updating notification count: {}", count);
        // getAndSet stores and returns the old count in one step; the count starts at 0, so a
        // first report of 0 sends nothing, while going from 0 to 3 sends 3.
        final int current = this.notificationCount.getAndSet(count);
        if (count != current) {
            this.callbacks.onNotificationCount(count);
        }
    }

    private void post(final Runnable runnable) {
        Utils.postToMainThread(runnable);
    }

    private static long daysSince(long then) {
        // Whole days by integer division: 30 hours since install gives 1, anything under 24 hours
        // gives 0.
        return (System.currentTimeMillis() - (1000L * then)) / 86400000L;
    }

    final void fetchNotificationCount() {
        this.post(new QueryNotificationsTask(this));
    }

    @Override
    public void destroy() {
        this.log.trace("destroy()");
    }

    @Override
    public void setUserId(String userId) {
        this.log.trace("setUserId({})", userId);
        this.post(new SetUserIdTask(this, userId));
    }

    public void initialize(String apiKey, String domain, String appId, String userId) {
        check(apiKey != null, "apiKey == null");
        check(domain != null, "domain == null");
        check(appId != null, "appId == null");
        // Tasks posted to the main thread's handler run in posting order, so setUserId and count
        // queries posted later run after install.
        Utils.postToMainThread(new HelpshiftInitTask(this, apiKey, domain, appId, userId));
    }

    @Override
    public void setExtraTags(Collection<String> tags) {
        this.log.trace("setExtraTags({})", tags);
        // Copied so that later caller changes don't alter the tags launch sends; null clears the
        // extra tags.
        this.extraTags.set(tags != null ? new ArrayList<String>(tags) : null);
    }

    @Override
    public void setUserData(Map<String, ? extends Object> data) {
        this.log.trace("setUserData({})", data);
        final ArrayMap<String, String> values;
        if (data != null) {
            values = new ArrayMap<String, String>();
            for (Map.Entry<String, ? extends Object> entry : data.entrySet()) {
                // Entries with null values are dropped, and other values become their toString; a
                // null map clears user data, and the whole map is swapped at once.
                if (entry.getValue() != null) {
                    values.put(entry.getKey(), Utils.toStringOrEmpty(entry.getValue()));
                }
            }
        } else {
            values = null;
        }
        this.userData.set(values);
    }

    @Override
    public void resume() {
        this.log.trace("resume()");
        // getAndSet(false) lets only the first resume after a FAQ display query; later resumes do
        // nothing until the FAQ is shown again.
        if (this.queryPending.getAndSet(false)) {
            this.fetchNotificationCount();
        }
    }

    @Override
    public void pause() {
        // Nothing for us to do here.
        this.log.trace("pause()");
    }

    @Override
    public void launch() {
        this.log.trace("launch()");
        final long lifetimeValue = this.preferences.getLong("lifetime-value-cents", 0);
        final int tier = HelpshiftSupport.tierFor(lifetimeValue);
        final long days = HelpshiftSupport.daysSince(this.installTimestamp);
        final HashMap faqConfig = new HashMap();
        // Contact Us is hidden only below the minimum tier with no notifications: with minimum 2,
        // 3000 cents gives tier 1 and hides it unless the count is positive.
        if (tier < this.tierConversationEnabled && this.getNotificationCount() <= 0) {
            faqConfig.put("enableContactUs", false);
        }
        final Map metaData = new HashMap();
        final Map<String, String> userData = this.userData.get();
        if (userData != null) {
            // User data goes in first, so a user key "lifetimeValue" is replaced by the computed
            // value below.
            metaData.putAll(userData);
        }
        // Cents to two-decimal currency units: 12345 becomes "123.45", 500 becomes "5.00".
        metaData.put("lifetimeValue", String.valueOf(BigDecimal.valueOf(lifetimeValue).divide(BigDecimal.valueOf(100L)).setScale(2, RoundingMode.HALF_UP)));
        final Collection<String> tagSet = new HashSet<String>();
        tagSet.addAll(this.tags);
        tagSet.add(String.format("tier%s", tier));
        if (days == 0L) {
            tagSet.add("isFirstDayOfPlaying");
        }
        final Collection<String> extraTags = this.extraTags.get();
        if (extraTags != null) {
            tagSet.addAll(extraTags);
        }
        // Tags are passed as a String array under hs-tags inside the custom metadata.
        metaData.put("hs-tags", tagSet.toArray(new String[tagSet.size()]));
        faqConfig.put("hs-custom-metadata", metaData);
        faqConfig.put("requireEmail", this.requireEmail);
        this.post(new ShowFaqTask(this, faqConfig));
    }

    @Override
    public void queryNotifications() {
        this.log.trace("queryNotifications()");
        this.fetchNotificationCount();
    }

    public int getNotificationCount() {
        return this.notificationCount.get();
    }
}
