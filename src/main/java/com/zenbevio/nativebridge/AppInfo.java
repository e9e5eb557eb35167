/*
 * Exposes the host app's identity and storage locations. The constructor keeps the application
 * context and reads this package's PackageInfo once, so the version code and name are a snapshot
 * from construction time. Path getters delegate to FileLocations and turn a missing File into
 * null, except for the internal files path.
 */
package com.zenbevio.nativebridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nordanix.plugins.astats.util.Common;

import java.io.File;
import java.util.Map;

public class AppInfo {

	private final Context context;
	private final Map<String, String> obbExtras;
	private final PackageInfo packageInfo;

	/**
	 * Construction fails with the unchecked error from Common.propagate if the package manager
	 * cannot find this app's own package.
	 */
	public AppInfo(Context context, Map<String, String> obbExtras) {
		this.context = context.getApplicationContext();
		this.obbExtras = obbExtras;
		try {
			packageInfo = this.context.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw Common.propagate(e);
		}
	}

	public String getApkPath() {
		File file = FileLocations.getApkFile(context);
		return file != null ? file.getAbsolutePath() : null;
	}

	public String getExternalFilesPath() {
		File file = FileLocations.getExternalFilesDir(context);
		return file != null ? file.getPath() : null;
	}

	public String getFilesPath() {
		return FileLocations.getFilesDir(context).getPath();
	}

	public String getObbPath(String suffix) {
		File file = FileLocations.getObbFile(context, obbExtras, suffix);
		return file != null ? file.getAbsolutePath() : null;
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	public int getVersionCode() {
		return packageInfo.versionCode;
	}

	public String getVersionName() {
		return packageInfo.versionName;
	}

}
