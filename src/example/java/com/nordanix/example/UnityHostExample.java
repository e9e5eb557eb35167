package com.nordanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.helpshift.Helpshift;
import com.unity3d.player.UnityPlayer;
import com.velvovan.CustomerSupport;
import com.velvovan.CustomerSupportFactory;
import com.velvovan.UnityActivityProvider;
import com.velvovan.UnityCallbacks;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: creates each plug-in's entry class, calls its jobs and prints what comes
 * back. Not a test; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private Activity activity;

    @Test
    public void run() throws Exception {
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = this.activity;
        this.customerSupport();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void customerSupport() {
        System.out.println("== customer support");
        final Map<String, String> properties = new HashMap<String, String>();
        properties.put("ACS_HELPSHIFT_API_KEY", "example-key");
        properties.put("ACS_HELPSHIFT_DOMAIN", "example.support-desk.example");
        properties.put("ACS_HELPSHIFT_APP_ID", "example_app");
        final CustomerSupport support = new CustomerSupport(new CustomerSupportFactory(new UnityActivityProvider())
                .create(new UnityCallbacks("CustomerSupport"), properties, true, false, "player-1"));
        support.setUserId("player-2");
        support.setUserData(new String[] {"level", "12"});
        support.setExtraTags(new String[] {"vip"});
        support.launch();
        Helpshift.unreadCount = 2;
        support.queryNotifications();
        this.idle();
        System.out.println("desk: key " + Helpshift.apiKey + ", domain " + Helpshift.domain + ", app " + Helpshift.appId
                + ", user " + Helpshift.userIdentifier + ", FAQ config " + Helpshift.faqConfig);
    }
}
