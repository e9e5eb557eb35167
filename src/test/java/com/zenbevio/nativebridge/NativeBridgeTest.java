/*
 * Robolectric tests for the native bridge helpers: app and device info, device quality rating,
 * connection type, the in-app web view, and the UI helper's resources, toasts, progress overlay
 * and dialogs. setUp makes a live Activity and points UnityPlayer.currentActivity at it, and the
 * helpers are built with a UnityActivityProvider. UI work is posted to the main looper, so tests
 * call idle() before inspecting views or dialogs. Buttons reported by dialogs go through the
 * shared listener into pressed, which tests compare with the DialogInterface button constants.
 */
package com.zenbevio.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.nordanix.plugins.ajavatools.WebActivity;
import com.unity3d.player.UnityPlayer;
import com.velvovan.UnityActivityProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {

	private Activity activity;
	/**
	 * Holds the button values passed to onAlertDismissed, in call order. It is new for each test
	 * instance.
	 */
	private final List<Integer> pressed = new ArrayList<Integer>();
	private final AlertListener listener = new AlertListener() {
		@Override
		public void onAlertDismissed(int which) {
			pressed.add(which);
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	/**
	 * Runs every task queued on the main looper. Toasts, overlays and dialogs only exist after
	 * this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The exit action may be null for tests that never confirm the exit prompt.
	 */
	private UiHelper ui(Runnable exitAction) {
		return new UiHelper(new UnityActivityProvider(), exitAction, 100, 100);
	}

	@Test
	public void appInfoGivesPackageVersionAndPaths() {
		// OBB paths need mounted external storage. The state is switched to removed below to check
		// that the path then becomes null.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The map goes from OBB kind to file name. A kind not in the map, such as "patch", gives
		// null.
		AppInfo info = new AppInfo(activity, Collections.singletonMap("main", "main.1.com.nordanix.espionage.obb"));
		assertEquals("com.nordanix.espionage", info.getPackageName());
		assertEquals(1, info.getVersionCode());
		assertEquals("1.0", info.getVersionName());
		assertEquals(activity.getFilesDir().getPath(), info.getFilesPath());
		assertEquals(activity.getExternalFilesDir(null).getPath(), info.getExternalFilesPath());
		assertEquals(activity.getApplicationInfo().sourceDir, info.getApkPath());
		assertTrue(info.getObbPath("main").endsWith("/Android/obb/com.nordanix.espionage/main.1.com.nordanix.espionage.obb"));
		assertNull(info.getObbPath("patch"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(info.getObbPath("main"));
	}

	@Test
	public void deviceInfoAnswersFromTheDevice() {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
		// Installing this package is what the later isDeviceRooted check relies on.
		shadowOf(activity.getPackageManager()).installPackage(packageInfo("eu.chainfire.supersu"));
		DeviceInfo info = new DeviceInfo(new UnityActivityProvider());
		assertEquals("android-1", info.getAndroidId());
		// The SDK level is fixed, so running under a different Robolectric SDK level fails this
		// assertion.
		assertEquals(35, info.getDeviceSdkVersion());
		assertTrue(info.getScreenWidth() > 0 && info.getScreenHeight() > 0);
		assertTrue(info.getScreenLayout() > 0);
		assertTrue(info.getScreenDiagonalInches() > 1);
		File missing = new File(activity.getFilesDir(), "not/yet/there");
		// A path that does not exist yet is expected to report the free space of the files
		// directory. That figure is computed independently with StatFs.
		assertEquals(new DeviceInfoFreeSpace(activity.getFilesDir()).free, info.getFreeSpace(missing.getPath()));
		assertTrue(info.isDeviceRooted());
		assertFalse(info.isPackageInstalled("com.example.absent"));
		info.setDeviceLocale("fr", "CA");
		assertEquals("CA", info.getDeviceCountry());
		assertEquals("fr", info.getDeviceLanguage());
		// An empty country is expected to set a locale that carries only the language.
		info.setDeviceLocale("de", "");
		assertEquals(new Locale("de"), Locale.getDefault());
		// In this environment the advertising id is expected to be empty and the opt-out flag
		// false.
		assertEquals("", info.getAdvertisingId());
		assertFalse(info.getAdvertisingIdOptOutFlag());
	}

	private static PackageInfo packageInfo(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		return info;
	}

	/**
	 * Free bytes are the block size times the number of available blocks. Both are longs, so the
	 * product does not overflow as an int would on large volumes.
	 */
	private static final class DeviceInfoFreeSpace {
		final long free;

		DeviceInfoFreeSpace(File dir) {
			android.os.StatFs stat = new android.os.StatFs(dir.getPath());
			free = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		}
	}

	@Test
	public void deviceQualityRatesKnownGpusAndEstimatesOthers() {
		DeviceInfo info = new DeviceInfo(new UnityActivityProvider());
		// The arguments are the renderer string, the version string and three numbers. A known
		// Adreno 530 is expected to get level 2 with the flag false.
		DeviceQuality.QualityResult known = info.getDeviceQuality("Adreno (TM) 530", "OpenGL ES 3.2 V@145.0", 1, 10, 10);
		assertEquals(2, known.level);
		assertFalse(known.flag);
		// The three cases that follow pin known GPUs to fixed levels: Mali-400 MP to 1 and PowerVR
		// SGX 540 to 0. The string form is "level,flag". SwiftShader gives "2,true", a null
		// renderer gives "1,true" and empty strings give "0,true".
		assertEquals(1, info.getDeviceQuality("Mali-400 MP", "OpenGL ES 2.0", 8, 1920, 1080).level);
		assertEquals(0, info.getDeviceQuality("PowerVR SGX 540", null, 8, 1920, 1080).level);
		assertEquals("2,true", info.getDeviceQualityAsString("SwiftShader", "OpenGL ES 3.0", 4, 1280, 720));
		assertEquals("1,true", info.getDeviceQualityAsString(null, null, 4, 0, 0));
		assertEquals("0,true", info.getDeviceQualityAsString("", "", 1, 1920, 1080));
	}

	@Test
	public void connectionTypeFollowsTheActiveNetwork() {
		NetworkHelper helper = new NetworkHelper(new UnityActivityProvider());
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network is expected to map to 0. Mobile then maps to 1 and Wi-Fi to 2.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, helper.getConnectionType());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, helper.getConnectionType());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(2, helper.getConnectionType());
	}

	@Test
	public void webViewReportsTheLastUrlOnceWhenClosed() {
		final List<String> results = new ArrayList<String>();
		// Loading is expected to start WebActivity with the URL as the intent's data and to
		// register the callback in WebActivity's static callbacks list.
		new NetworkHelper(new UnityActivityProvider()).loadWebView("https://example.com/page", new StringCallback() {
			@Override
			public void onResult(String value) {
				results.add(value);
			}
		});
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("https://example.com/page", started.getDataString());
		assertEquals(1, WebActivity.callbacks.size());
		ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, started).setup();
		// Pressing back finishes the activity. Only destroying it delivers the result: the last
		// URL once, after which the callback is removed. The static list must end up empty, or the
		// callback would leak into later tests.
		web.get().onBackPressed();
		assertTrue(web.get().isFinishing());
		web.destroy();
		assertEquals(Collections.singletonList("https://example.com/page"), results);
		assertTrue(WebActivity.callbacks.isEmpty());
	}

	@Test
	public void resourcesToastsAndProgressOverlay() {
		UiHelper ui = ui(null);
		// A missing string is expected to give null and a missing array an empty array, not an
		// exception.
		assertEquals("Exit", ui.getStringResource("exit_prompt_title", new String[] {"unused"}));
		assertNull(ui.getStringResource("no_such_string", new String[0]));
		assertEquals(0, ui.getStringArrayResource("no_such_array", new String[] {"x"}).length);
		ui.showToast("hello");
		idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
		int before = content.getChildCount();
		// The second call must not add a second overlay. Only one child is expected after idling.
		ui.showIndeterminateProgress(Gravity.CENTER);
		ui.showIndeterminateProgress(Gravity.CENTER);
		idle();
		assertEquals(before + 1, content.getChildCount());
		// The overlay is appended at index before, and its first child must be the progress bar.
		ViewGroup overlay = (ViewGroup) content.getChildAt(before);
		assertTrue(overlay.getChildAt(0) instanceof ProgressBar);
		ui.hideIndeterminateProgress();
		idle();
		assertEquals(before, content.getChildCount());
	}

	@Test
	public void alertsShowTheirLabelsAndReportTheButton() {
		UiHelper ui = ui(null);
		// An empty negative label is expected to leave no visible negative button, while "Later"
		// goes on the neutral button.
		ui.showAlert(listener, "Title", "Message", "OK", "", "Later");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(negative == null || negative.getVisibility() != android.view.View.VISIBLE);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ui.showNotificationPrompt(listener);
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Notifications", shadowOf(dialog).getTitle().toString());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Cancelling without pressing a button is expected to report BUTTON_NEGATIVE, as the final
		// assertion shows.
		dialog.cancel();
		idle();
		assertEquals(java.util.Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), pressed);
	}

	@Test
	public void exitPromptRunsTheExitActionOnlyOnExit() {
		final int[] exits = {0};
		UiHelper ui = ui(new Runnable() {
			@Override
			public void run() {
				exits[0]++;
			}
		});
		ui.showExitPrompt(listener);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Choosing the negative button reports it to the listener and does not run the exit
		// action.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Collections.singletonList(DialogInterface.BUTTON_NEGATIVE), pressed);
		ui.showExitPrompt(listener);
		idle();
		// Confirming exit runs the exit action once. The listener is not called, so pressed still
		// holds only the earlier negative press.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, exits[0]);
		assertEquals(1, pressed.size());
		assertNotNull(dialog);
	}
}
