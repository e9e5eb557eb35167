/*
 * Builds a support backend from configuration properties. When the API key or app id is empty,
 * create returns UnconfiguredCustomerSupport. Otherwise it copies an older lifetime value into the
 * shared preferences, collects static tags and parses the minimum contact tier. It then returns a
 * HelpshiftSupport whose setup has been posted to the main thread.
 */
package com.velvovan;

import static com.velvovan.Utils.check;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerSupportFactory {

    private final Logger log = LoggerFactory.getLogger("com.nordanix.plugins.acustomersupport.CustomerSupportFactory");
    private final ActivityProvider platformEnvironment;


    public CustomerSupportFactory(ActivityProvider platformEnvironment) {
        // check throws IllegalArgumentException on null; the provider is required because create
        // reads preferences and the Activity through it.
        check(platformEnvironment != null, "platformEnvironment == null");
        this.platformEnvironment = platformEnvironment;
        this.log.info("CustomerSupport Version: {}", "1.3.2");
    }

    /**
     * Moves a lifetime value stored in the ACustomerSupport preferences into the given preferences.
     */
    private void migrateLifetimeValue(Context context, SharedPreferences preferences) {
        final SharedPreferences acsPreferences = context.getSharedPreferences("ACustomerSupport", Context.MODE_PRIVATE);
        long fromACS = 0;
        try {
            // A value stored under this key with a non-long type makes getLong throw
            // ClassCastException, which is logged and treated as 0, so nothing moves.
            fromACS = acsPreferences.getLong("lifetimeValue", 0);
            this.log.debug("Read lifetimeValue from ACS = {}", fromACS);
        } catch (ClassCastException ex) {
            this.log.warn("Failed to read lifetimeValue - ignore", ex);
        }
        // only if there was value to migrate
        if (fromACS > 0) {
            // Any existing lifetime-value-cents is overwritten; the old key is then removed, so a
            // later run reads 0 and skips.
            preferences.edit().putLong("lifetime-value-cents", fromACS).apply();
            acsPreferences.edit().remove("lifetimeValue").apply();
        }
    }

    public CustomerSupportApi create(final CustomerSupportApi.NotificationListener callbacks,
                                     Map<String, String> properties,
                                     boolean requireEmail,
                                     boolean runningOnRootedAndroid,
                                     String userId) {
        // userId may be null or empty; the init task then sets no identifier.
        check(callbacks != null, "callbacks == null");
        check(properties != null, "properties == null");

        final String apiKey = properties.get("ACS_HELPSHIFT_API_KEY");
        String host = properties.get("ACS_HELPSHIFT_DOMAIN");
        // A missing domain falls back to a default, so only the API key and app id can leave the
        // configuration incomplete.
        final String domain = TextUtils.isEmpty(host) ? "support-desk.example" : host;
        final String appId = properties.get("ACS_HELPSHIFT_APP_ID");

        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(domain) || TextUtils.isEmpty(appId)) {
            return new UnconfiguredCustomerSupport();
        } else {
            final SharedPreferences preferences = this.platformEnvironment.getActivity().getSharedPreferences("glushared", Context.MODE_PRIVATE);
            // Migration runs before HelpshiftSupport reads the preferences, so launch sees the
            // moved lifetime value.
            this.migrateLifetimeValue(this.platformEnvironment.getActivity(), preferences);

            // A set drops duplicates: a build type of "rooted" on a rooted device yields one tag.
            final Collection<String> tags = new HashSet<String>();
            if (runningOnRootedAndroid) {
                tags.add("rooted");
            }
            final String buildType = properties.get("BUILD_TYPE");
            if (!TextUtils.isEmpty(buildType)) {
                tags.add(buildType);
            }
            final String tierConversationEnabledStr = properties.get("ACS_HELPSHIFT_CONVERSATION_ENABLED_TIER");
            // Missing gives 0, which never hides Contact Us because tiers start at 0; non-numeric
            // text makes parseInt throw NumberFormatException, and a negative value fails
            // HelpshiftSupport's constructor check.
            final int tierConversationEnabled = !TextUtils.isEmpty(tierConversationEnabledStr) ? Integer.parseInt(tierConversationEnabledStr) : 0;

            final HelpshiftSupport helpshift = new HelpshiftSupport(platformEnvironment, callbacks, tags, tierConversationEnabled, requireEmail, preferences);
            // initialize only posts setup, so tasks posted to the main thread afterwards run after
            // the install.
            helpshift.initialize(apiKey, domain, appId, userId);
            return helpshift;
        }
    }
}
