/*
 * Answers device queries for the host: identifiers, locale, storage, screen, root heuristics and a
 * quality rating. The constructor starts a background thread that fetches the advertising info by
 * reflection, and it measures the screen once from the host activity. The advertising getters
 * block on that task the first time and then reuse a cached result, while the other getters read
 * system state on each call.
 */
package com.zenbevio.nativebridge;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInfo {

	private final ActivityHost activityHost;
	private final Context appContext;
	private final Point screenSize; // width, height
	/**
	 * Runs once on its own thread, started in the constructor; its result or failure is read only
	 * through fetchAdvertisingInfo.
	 */
	private final FutureTask<AdvertisingInfo> advertisingIdFuture;
	private final AtomicReference<AdvertisingInfo> cachedAdvertisingInfo;
	private final Logger logger = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.AJTDeviceInfo");

	public DeviceInfo(final ActivityHost activityHost) {
		this.activityHost = activityHost;
		this.appContext = activityHost.getActivity().getApplicationContext();

		// Play services is reached by reflection, so there is no compile-time dependency on it. If
		// the client class is absent, Class.forName throws ClassNotFoundException, which the
		// future wraps and fetchAdvertisingInfo maps to an empty id.
		advertisingIdFuture = new FutureTask<AdvertisingInfo>(new Callable<AdvertisingInfo>() {
			private AdvertisingInfo queryAdvertisingInfo() throws Exception {
				Object playServicesAdInfo = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
						.getMethod("getAdvertisingIdInfo", Context.class)
						.invoke(null, appContext);
				Class<?> adInfoClass = playServicesAdInfo.getClass();
				String id = (String)adInfoClass.getMethod("getId").invoke(playServicesAdInfo);
				boolean optOutEnabled = (Boolean) adInfoClass.getMethod("isLimitAdTrackingEnabled").invoke(playServicesAdInfo);
				return new AdvertisingInfo(id, optOutEnabled);
			}

			@Override
			public AdvertisingInfo call() throws Exception {
				return queryAdvertisingInfo();
			}
		});
		new Thread(advertisingIdFuture).start();
		this.screenSize = getScreenSize(this.activityHost.getActivity());
		this.cachedAdvertisingInfo = new AtomicReference<AdvertisingInfo>();
	}

	/**
	 * Returns the first account name that looks like an email address, or an empty string when
	 * there are no accounts or none match.
	 */
	public String getAccountEmail() {
		AccountManager accountManager = AccountManager.get(appContext);
		Account[] accounts = accountManager.getAccounts();
		for (Account account : accounts) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				return account.name;
			}
		}
		return "";
	}

	public String getAdvertisingId() {
		return getAdvertisingInfo().id;
	}

	public boolean getAdvertisingIdOptOutFlag() {
		return getAdvertisingInfo().optOut;
	}

	public String getAndroidId() {
		return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getDeviceCountry() {
		return Locale.getDefault().getCountry();
	}

	public String getDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Fills in the CPU count read from sysfs and the screen size measured at construction, then
	 * delegates to the five-argument overload.
	 */
	public DeviceQuality.QualityResult getDeviceQuality(String gpuRenderer, String gpuVersion) {
		return getDeviceQuality(gpuRenderer, gpuVersion, getCpuCount(), getScreenWidth(), getScreenHeight());
	}
	
	public DeviceQuality.QualityResult getDeviceQuality(String gpuRenderer, String gpuVersion, int cpuCount, int screenWidth, int screenHeight) {
		return DeviceQuality.evaluate(gpuRenderer, gpuVersion, cpuCount, new Point(screenWidth, screenHeight));
	}

	public String getDeviceQualityAsString(String gpuRenderer, String gpuVersion, int cpuCount, int screenWidth, int screenHeight) {
		DeviceQuality.QualityResult res = getDeviceQuality(gpuRenderer, gpuVersion, cpuCount, screenWidth, screenHeight);
		// Formats the result as "level,flag" with an English locale, so the level stays in ASCII
		// digits whatever the device locale is; level 2, for example, gives a string starting
		// "2,".
		return String.format(Locale.ENGLISH, "%d,%s", res.level, res.flag);
	}

	public int getDeviceSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public String getExternalStorageDirectory() {
		File file = Environment.getExternalStorageDirectory();
		return file != null ? file.getPath() : null;
	}

	/**
	 * Walks up from the path to the nearest existing ancestor, so a folder not yet created still
	 * reports its volume's space. For "/sdcard/new/dir" where only "/sdcard" exists, /sdcard is
	 * queried; if no ancestor exists, the result is 0.
	 */
	public long getFreeSpace(String path) {
		long freeSpace = 0;
		File file = new File(path).getAbsoluteFile();
		while (file != null && !file.exists()) {
			file = file.getParentFile();
		}
		if (file != null) {
			StatFs stat = new StatFs(file.getAbsolutePath());
			freeSpace = getBlockSizeBytes(stat) * getAvailableBlockCount(stat);
		}
		return freeSpace;
	}

	/**
	 * Converts each pixel extent to inches using that axis's own density, then applies Pythagoras:
	 * 1080 by 1920 pixels at 480 dpi gives 2.25 and 4.0 inches, and sqrt(5.0625 + 16) is about
	 * 4.59.
	 */
	public double getScreenDiagonalInches() {
		DisplayMetrics dm = this.appContext.getResources().getDisplayMetrics();
		float width = dm.widthPixels / dm.xdpi;
		float height = dm.heightPixels / dm.ydpi;
		return Math.sqrt(Math.pow(width, 2) +
				Math.pow(height, 2));
	}

	public int getScreenHeight() {
		return screenSize.y;
	}

	public int getScreenLayout() {
		return appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public int getScreenWidth() {
		return screenSize.x;
	}

	/**
	 * Returns true as soon as any package in the list below is installed.
	 */
	public boolean isDeviceRooted() {
		final String[] rootPackages = {
				"com.noshufou.android.su",
				"com.noshufou.android.su.elite",
				"com.cih.game_cih",
				"com.cih.gamecih",
				"com.keramidas.TitaniumBackup",
				"com.keramidas.TitaniumBackupPro",
				"com.speedsoftware.rootexplorer",
				"com.koushikdutta.rommanager",
				"com.koushikdutta.rommanager.license",
				"com.koushikdutta.superuser",
				"com.qine.su",
				"eu.chainfire.supersu"
		};
		for (String packageName : rootPackages) {
			if (isPackageInstalled(packageName)) {
				return true;
			}
		}
		return false;
	}

	public boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * True only when external storage is available and the marker file ".gludebug" exists at its
	 * root.
	 */
	public boolean isGluDebug() {
		File exportPath = Environment.getExternalStorageDirectory();
		return exportPath != null && new File(exportPath, ".gludebug").exists();
	}

	public boolean isPackageInstalled(String packageName) {
		PackageManager pm = appContext.getPackageManager();
		try {
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * An empty or null country gives a language-only locale. Both the JVM default locale and the
	 * application resources are changed, so Locale.getDefault callers and resource lookups both
	 * see the new value.
	 */
	public void setDeviceLocale(String language, String country) {
		logger.trace("setDeviceLocale({}, {})", language, country);
		Locale appLocale;
		if (!TextUtils.isEmpty(country)) {
			appLocale = new Locale(language, country);
		} else {
			appLocale = new Locale(language);
		}
		Resources res = appContext.getResources();
		Locale.setDefault(appLocale);
		final Configuration configuration = new Configuration();
		configuration.locale = appLocale;
		res.updateConfiguration(configuration, res.getDisplayMetrics());
	}

	/**
	 * If two threads miss the cache together, both fetch, but compareAndSet lets only the first
	 * store its result. The other thread adopts that stored value, so every caller sees the same
	 * instance.
	 */
	private AdvertisingInfo getAdvertisingInfo() {
		AdvertisingInfo info = cachedAdvertisingInfo.get();
		if (info == null) {
			info = fetchAdvertisingInfo();
			if (!cachedAdvertisingInfo.compareAndSet(null, info)) {
				info = cachedAdvertisingInfo.get();
			}
		}
		return info;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static long getBlockSizeBytes(StatFs stats) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stats.getBlockSizeLong() : stats.getBlockSize();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static long getAvailableBlockCount(StatFs stats) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stats.getAvailableBlocksLong() : stats.getAvailableBlocks();
	}

	/**
	 * Blocks until the background task finishes. A missing Play services class yields an empty id
	 * without a warning. Any other failure or an interrupt is logged and also yields an empty id
	 * with opt-out false, and getAdvertisingInfo caches that fallback like a real result.
	 */
	private AdvertisingInfo fetchAdvertisingInfo() {
		try {
			return advertisingIdFuture.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof ClassNotFoundException) {
				return new AdvertisingInfo("", false);
			}
			logger.warn("Failed to get advertising info", e);
		} catch (InterruptedException e) {
			logger.warn("Failed to get advertising info", e);
		}
		return new AdvertisingInfo("", false);
	}

	/**
	 * Reads the present-CPU range from sysfs and takes the number after the last dash, plus one:
	 * "0-7" gives 8. Lines of two characters or fewer are skipped, so "0" leaves the default of 1,
	 * and so does any read or parse failure.
	 */
	private int getCpuCount() {
	    int cpuCount = 1;

	    Scanner s = null;
	    try {
	        //Read information about how many cores are available
	        s = new Scanner(new File("/sys/devices/system/cpu/present"));
	        while (s.hasNextLine()) {
	            String cpuLine = s.nextLine();

	            if (cpuLine.length() > 2) {
	                String cpuSubString = cpuLine.substring( cpuLine.lastIndexOf('-') + 1 );
	                cpuCount = Integer.parseInt(cpuSubString) + 1;
	                break;
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        logger.error("Failed to read cpu system file.", e);
	    }
	    finally
	    {
	        if (s != null)
	            s.close();
	    }

	    return cpuCount;
	}

	/**
	 * Tries four sources in order and accepts the first that gives a positive width and height:
	 * the window's default display, the focused view, the decor view, then the window service's
	 * display. An exception, including a null focused view, moves on to the next source; if all
	 * fail, the size is (0, 0).
	 */
	private Point getScreenSize(Activity activity) {
		Window window = activity.getWindow();
		try {
			logger.debug("Checking getWindowManager().getDefaultDisplay()");
			Point size = new Point();
			readDisplaySize(window.getWindowManager().getDefaultDisplay(), size);
			if (size.x > 0 && size.y > 0) {
				return size;
			}
		} catch (Exception e) {
			logger.warn("getWindowManager().getDefaultDisplay() failed", e);
		}

		try {
			logger.debug("Checking getCurrentFocus()");
			int height = window.getCurrentFocus().getHeight();
			int width = window.getCurrentFocus().getWidth();
			if (width > 0 && height > 0) {
				return new Point(width, height);
			}
		} catch (Exception e) {
			logger.warn("getCurrentFocus() failed", e);
		}


		try {
			logger.debug("Checking getDecorView()");
			int height = window.getDecorView().getHeight();
			int width = window.getDecorView().getWidth();
			if (width > 0 && height > 0) {
				return new Point(width, height);
			}
		} catch (Exception e) {
			logger.warn("getDecorView() failed", e);
		}

		try {
			logger.debug("Checking getSystemService(WINDOW_SERVICE).getDefaultDisplay()");
			Point size = new Point();
			readDisplaySize(((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), size);
			if (size.x > 0 && size.y > 0) {
				return size;
			}
		} catch (Exception e) {
			logger.warn("getSystemService(WINDOW_SERVICE).getDefaultDisplay() failed", e);
		}

		logger.error("Could not determine screen dimensions");
		return new Point(0, 0);

	}

	/**
	 * Display.getSize exists from API 13; older releases use the deprecated width and height
	 * getters.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private static void readDisplaySize(Display display, Point out) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(out);
		} else {
			out.set(display.getWidth(), display.getHeight());
		}
	}

}
