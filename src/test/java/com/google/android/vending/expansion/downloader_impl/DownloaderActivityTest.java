/*
 * Robolectric tests of DownloaderActivity's start-up against a local ConfigServer. setUp points
 * the build config's server and expansion-file URLs at that server. Each test then launches the
 * activity and polls until one of three things happens: UnityLauncherActivity is started, a dialog
 * shows, or the status text matches. The tests cover fetching and reusing dynamic properties,
 * forced-upgrade dialogs with nag force, once and enforce, and an expansion-file download with
 * pause, resume and byte check through GDownloaderService. They also cover a size mismatch and a
 * server that is down. Each test gets a fresh server, and tearDown stops it.
 */
package com.google.android.vending.expansion.downloader_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.aoeu.AppConfig;
import com.aoeu.DownloadUtils;
import com.nordanix.plugins.aads.AdsTest;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;
import com.nordanix.stubs.ConfigServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {

    /**
     * Expansion file name used both in the served path and for the saved file on the device.
     */
    private static final String OBB = "main.1.com.nordanix.espionage.obb";
    /**
     * Server path of the upgrade XML that decides the forced-upgrade dialogs.
     */
    private static final String UPGRADE = "/ForcedUpgrade/com.nordanix.espionage-google/upgrade.xml";

    private Application app;
    private ConfigServer server;
    private Properties config;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test runs with external storage mounted, since the expansion-file tests save under
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new ConfigServer();
        // The build config (raw/properties) is read once; point it at this machine's server.
        ReflectionHelpers.setStaticField(AppConfig.class, "sBuildConfig", null);
        // Reading any key makes AppConfig load the build config into sBuildConfig again, and the
        // next line takes that object to edit.
        AppConfig.getBuildConfigValue(app, "BUILD_TYPE");
        config = ReflectionHelpers.getStaticField(AppConfig.class, "sBuildConfig");
        // Config and expansion-file requests now reach the local server.
        config.setProperty("AUI_CONFIG_SERVER", server.url());
        config.setProperty("AUI_OBB_URL", server.url() + "/obb/" + OBB);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Example: "full" gives a path ending in -google-full/1/properties.dat.
     */
    private static String properties(String obbType) {
        return "/DynamicProperties/com.nordanix.espionage-google-" + obbType + "/1/properties.dat";
    }

    /**
     * Runs the activity through create, start and resume before returning its controller.
     */
    private ActivityController<DownloaderActivity> launch() {
        return Robolectric.buildActivity(DownloaderActivity.class).setup();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polling is delegated to AdsTest.idleUntil.
        AdsTest.idleUntil(condition);
    }

    private void waitForGame(final ActivityController<DownloaderActivity> launcher) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Peeking leaves the intent queued; it is consumed below only after the match.
                Intent next = shadowOf(app).peekNextStartedActivity();
                return next != null && next.getComponent() != null
                        && next.getComponent().getClassName().equals(UnityLauncherActivity.class.getName());
            }
        });
        // Consumes the intent so a later waitForGame looks at the next launch, not this one.
        shadowOf(app).getNextStartedActivity();
        // The downloader has to finish itself once it hands over to the game.
        assertTrue(launcher.get().isFinishing());
    }

    private AlertDialog waitForDialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // ShadowAlertDialog keeps the last dialog created, so a dialog from an earlier
                // launch can satisfy this unless it was reset.
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The status view is found by resource name through getIdentifier.
     */
    private String status(ActivityController<DownloaderActivity> launcher) {
        return ((TextView) launcher.get().findViewById(app.getResources().getIdentifier("statusText", "id", app.getPackageName())))
                .getText().toString();
    }

    private void waitForStatus(final ActivityController<DownloaderActivity> launcher, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Checks the view first, because status would throw a NullPointerException while
                // the layout is not set.
                return launcher.get().findViewById(app.getResources().getIdentifier("statusText", "id", app.getPackageName())) != null
                        && status(launcher).equals(text);
            }
        });
    }

    @Test
    public void withoutExpansionFileThePropertiesAreFetchedAndTheGameStarts() throws Exception {
        // Properties are served with a timestamp as the third argument.
        server.put(properties("full"), "LEVELS=12\n".getBytes(StandardCharsets.UTF_8), 1700000000000L);
        waitForGame(launch());
        // The fetched properties are kept in app files as properties-1.dat, byte for byte.
        File kept = app.getFileStreamPath("properties-1.dat");
        assertEquals("LEVELS=12\n", new String(java.nio.file.Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
        waitForGame(launch());
        // The second launch reused the kept copy: the server counted only one GET of the
        // properties path.
        assertEquals(1, server.gets(properties("full")));
    }

    @Test
    public void forcedUpgradeBlocksAndOnceShowsOnce() throws Exception {
        // With nag force, the negative button reads Exit, and the positive one opens the store URL
        // and finishes the launcher.
        server.put(UPGRADE, "<upgrade><obsolete versionCode=\"1\" nag=\"force\" url=\"https://store.example/app\"/></upgrade>"
                .getBytes(StandardCharsets.UTF_8), 1000L);
        ActivityController<DownloaderActivity> launcher = launch();
        AlertDialog dialog = waitForDialog();
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://store.example/app", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(launcher.get().isFinishing());

        // A second upgrade file, matched by versionName this time, with nag once.
        server.put(UPGRADE, "<upgrade><obsolete versionName=\"1.0\" nag=\"once\" url=\"https://store.example/app\"/></upgrade>"
                .getBytes(StandardCharsets.UTF_8), 2000L);
        launcher = launch();
        dialog = waitForDialog();
        // With once, the negative button reads Play and lets the game start.
        assertEquals("Play", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForGame(launcher);
        ShadowAlertDialog.reset();
        waitForGame(launch());
        // Reset cleared the previous dialog, so null here shows that the next launch showed none.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Enforce with a message and no URL.
        server.put(UPGRADE, "<upgrade><obsolete versionCode=\"1\" nag=\"enforce\" message=\"Update now\"/></upgrade>"
                .getBytes(StandardCharsets.UTF_8), 3000L);
        launch();
        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the upgrade file can no longer be had: the cached "enforce" still blocks the start
        server.remove(UPGRADE);
        ShadowAlertDialog.reset();
        launcher = launch();
        dialog = waitForDialog();
        // The cached file's message is shown again.
        assertEquals("Update now", shadowOf(dialog).getMessage().toString());
        // Lets any delayed start run before the checks that nothing was started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The launcher neither started the game nor finished, so the player stays at the dialog.
        assertFalse(launcher.get().isFinishing());
    }

    private GDownloaderService downloadService() {
        GDownloaderService service = Robolectric.setupService(GDownloaderService.class);
        // Binds the service created here, so the activity's bind reaches it; the start intent is
        // delivered by hand below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GDownloaderService.class),
                service.onBind(null));
        return service;
    }

    private void startRequestedService(final GDownloaderService service) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        // Feeds the intent the activity started to the service, with start id 1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    @Test
    public void expansionFileIsDownloadedPausedResumedAndVerified() throws Exception {
        byte[] obb = new byte[300000];
        for (int i = 0; i < obb.length; i++) {
            // The cast wraps, so byte i holds i mod 256 (byte 257 is 1), and a wrong offset after
            // resume would fail the final compare.
            obb[i] = (byte) i;
        }
        server.put("/obb/" + OBB, obb, 1000L);
        // Slows each served piece so the pause click lands mid-download.
        server.pieceDelayMs = 20;
        config.setProperty("OBB_ENABLED", "true");
        // Expected size equals the 300000 bytes served, so validation can pass.
        config.setProperty("OBB_MAIN_FILESIZE", String.valueOf(obb.length));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is Wi-Fi, so the download runs without the mobile-data prompt seen in
        // the size test.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        GDownloaderService service = downloadService();
        final ActivityController<DownloaderActivity> launcher = launch();
        startRequestedService(service);
        waitForStatus(launcher, "Downloading resources");
        final Button pause = launcher.get().findViewById(app.getResources().getIdentifier("pauseButton", "id", app.getPackageName()));
        pause.performClick();
        waitForStatus(launcher, "Download paused");
        assertEquals("Resume", pause.getText().toString());
        File file = new File(DownloadUtils.getSaveFilePath(app), OBB);
        // Only part of the file was saved: between 1 and 299999 bytes.
        assertTrue(file.length() > 0 && file.length() < obb.length);
        // Speeds up the rest of the transfer once resumed.
        server.pieceDelayMs = 1;
        // The same button resumes, now labelled Resume.
        pause.performClick();
        waitForGame(launcher);
        // The finished file matches the served bytes exactly.
        assertTrue(java.util.Arrays.equals(obb, java.nio.file.Files.readAllBytes(file.toPath())));

        // the next start finds the file complete: no download
        while (shadowOf(app).getNextStartedService() != null) {
            // Drains queued service starts, so the null check below sees only starts from the next
            // launch.
            continue;
        }
        waitForGame(launch());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void wrongSizeOnTheServerFailsTheValidation() throws Exception {
        // 900 bytes served while the config expects 1000.
        server.put("/obb/" + OBB, new byte[900], 1000L);
        config.setProperty("OBB_ENABLED", "true");
        config.setProperty("OBB_MAIN_FILESIZE", "1000");
        GDownloaderService service = downloadService();
        ActivityController<DownloaderActivity> launcher = launch();
        startRequestedService(service);
        // on mobile data the download waits for the player's permission
        waitForStatus(launcher, "Download paused. Resume over mobile data?");
        ((Button) launcher.get().findViewById(app.getResources().getIdentifier("resumeOverCellular", "id", app.getPackageName())))
                .performClick();
        // The size mismatch ends in the verification error status.
        waitForStatus(launcher, "The game data could not be verified.");
        // The launcher stays open on the error instead of starting the game.
        assertFalse(launcher.get().isFinishing());
    }

    @Test
    public void serverDownStillStartsTheGame() throws Exception {
        // With the server stopped before launch, the fetches fail and the game must still start.
        server.stop();
        waitForGame(launch());
    }
}
