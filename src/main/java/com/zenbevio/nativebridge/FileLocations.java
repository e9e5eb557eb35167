package com.zenbevio.nativebridge;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;

public class FileLocations {

	private FileLocations() {
	}

	/**
	 * The installed package file, or null when it is not known.
	 */
	public static File getApkFile(Context context) {
		String path = context.getApplicationInfo().sourceDir;
		// A null sourceDir gives null rather than a File.
		return path != null ? new File(path) : null;
	}

	/**
	 * Null when there is no external storage.
	 */
	public static File getExternalFilesDir(Context context) {
		return context.getExternalFilesDir(null);
	}

	public static File getFilesDir(Context context) {
		return context.getFilesDir();
	}

	/**
	 * The expansion file named by obbExtras.get(suffix) in <external storage>/Android/obb/<package>,
	 * the folder the downloader saves into; null when there is no name or no external storage.
	 */
	public static File getObbFile(Context context, Map<String, String> obbExtras, String suffix) {
		// A null map, or no entry for the suffix, means no name.
		String name = obbExtras != null ? obbExtras.get(suffix) : null;
		// An empty name counts as none. Storage must be mounted, not merely present.
		if (TextUtils.isEmpty(name) || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
		return new File(obbDir, name);
	}
}
