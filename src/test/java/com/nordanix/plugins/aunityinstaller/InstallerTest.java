/*
 * Tests for UnityLauncherActivity: classes registered by name through UnityLauncherActivityHelper
 * receive the activity's pause, resume and result callbacks through static methods, and
 * GluInstallReferrerBroadcastReceiver forwards an install referrer to the receivers named in the
 * application's meta-data. The nested receivers and the throwing listener record into or break the
 * shared calls list, which setUp clears before building the launcher.
 */
package com.nordanix.plugins.aunityinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.LocalPlayServices;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.nordanix.plugins.aads.AdsTest;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesCallbacks;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesImpl;
import com.tapjoy.TapjoyConnect;
import com.unity3d.player.UnityPlayer;
import com.velvovan.UnityActivityProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {

    /**
     * Static so receivers the code under test instantiates by class name can record into it; each
     * entry is "A" or "B" plus the referrer.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Registered next to working listeners; the others must still see the pause and resume
     * although this one throws.
     */
    public static class Throwing {
        public static void onPause() {
            throw new IllegalStateException("listener failed");
        }
    }

    public static class ReferrerA extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            calls.add("A " + intent.getStringExtra("referrer"));
        }
    }

    public static class ReferrerB extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            calls.add("B " + intent.getStringExtra("referrer"));
        }
    }

    /**
     * Its constructor throws, so instantiating it fails; the other receivers must still be called.
     */
    public static class FailingReferrer extends BroadcastReceiver {
        public FailingReferrer() {
            throw new IllegalStateException("no");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ActivityController<UnityLauncherActivity> launcher;

    @Before
    public void setUp() {
        calls.clear();
        // setup() takes the launcher to resumed, which also makes it UnityPlayer.currentActivity.
        launcher = Robolectric.buildActivity(UnityLauncherActivity.class).setup();
    }

    @Test
    public void staticListenersFollowTheActivity() throws Exception {
        assertSame(launcher.get(), UnityPlayer.currentActivity);
        LocalPlayServices.reset();
        ReflectionHelpers.setStaticField(PlayGameServicesImpl.class, "instance", null);
        final List<String> events = new ArrayList<String>();
        // A dynamic proxy records the name of each callback method called.
        new PlayGameServicesGlu(new UnityActivityProvider(), (PlayGameServicesCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PlayGameServicesCallbacks.class},
                (proxy, method, args) -> events.add(method.getName())));
        PlayGameServicesGlu.Init(1);
        PlayGameServicesGlu.SignIn();
        shadowOf(Looper.getMainLooper()).idle();
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        // TapjoyGlu.init finishes in the background, so the test waits until the connect instance
        // differs from the one captured here.
        Object before = TapjoyConnect.getTapjoyConnectInstance();
        TapjoyGlu.init(new UnityActivityProvider(), null, "tj-app", "tj-secret", 30, false);
        AdsTest.idleUntil(() -> TapjoyConnect.getTapjoyConnectInstance() != before);
        for (String name : new String[] {PlayGameServicesGlu.class.getName(), Throwing.class.getName(), TapjoyGlu.class.getName()}) {
            UnityLauncherActivityHelper.addStaticListener(name);
        }
        try {
            // An unknown class name is rejected with ClassNotFoundException and null with
            // IllegalArgumentException.
            UnityLauncherActivityHelper.addStaticListener("com.example.Missing");
            fail("unknown class registered");
        } catch (ClassNotFoundException expected) {
        }
        try {
            UnityLauncherActivityHelper.addStaticListener(null);
            fail("null registered");
        } catch (IllegalArgumentException expected) {
        }
        // Pausing and stopping signs the player out; start and resume sign in again once the
        // looper drains, and the resume trace appears only after a wait.
        launcher.pause().stop();
        assertFalse(PlayGameServicesGlu.SignedIn());
        launcher.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlayGameServicesGlu.SignedIn());
        AdsTest.idleUntil(() -> out.toString().contains("TapjoyConnect.appResume()"));
        System.setOut(stdout);
        assertTrue(out.toString().contains("TapjoyConnect.appPause()"));
        // A result delivered to the launcher reaches the bridge, which reports the disconnect.
        shadowOf(launcher.get()).callOnActivityResult(9001, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertEquals("onDisconnectedFromPGS", events.get(events.size() - 1));
    }

    @Test
    public void referrerReachesEachNamedReceiverOnce() throws Exception {
        // Only keys with the installreferrer prefix count: ReferrerA is named twice but must be
        // called once, the failing and missing entries are skipped, and other.key is ignored.
        Bundle metaData = new Bundle();
        metaData.putString("com.nordanix.plugins.installreferrer.a", ReferrerA.class.getName());
        metaData.putString("com.nordanix.plugins.installreferrer.again", ReferrerA.class.getName());
        metaData.putString("com.nordanix.plugins.installreferrer.b", ReferrerB.class.getName());
        metaData.putString("com.nordanix.plugins.installreferrer.failing", FailingReferrer.class.getName());
        metaData.putString("com.nordanix.plugins.installreferrer.missing", "com.example.Missing");
        metaData.putString("other.key", ReferrerB.class.getName());
        Context context = launcher.get().getApplicationContext();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");
        new GluInstallReferrerBroadcastReceiver().onReceive(context, referrer);
        // Sorted because the order receivers are called in is not asserted.
        Collections.sort(calls);
        assertEquals(java.util.Arrays.asList("A utm_source=test", "B utm_source=test"), calls);
        // Only the one receiver that got the broadcast is registered for the referrer action; the
        // others are reached by name from the meta-data.
        assertEquals(1, context.getPackageManager().queryBroadcastReceivers(referrer, 0).size());
    }
}
