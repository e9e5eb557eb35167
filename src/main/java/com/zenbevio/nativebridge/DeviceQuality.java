package com.zenbevio.nativebridge;

import android.graphics.Point;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceQuality {

	public static final class QualityResult {

		/**
		 * 0 (low) to 2 (high).
		 */
		public final int level;

		/**
		 * True when the GPU is not recognised and the level is only estimated.
		 */
		public final boolean flag;

		QualityResult(int level, boolean flag) {
			this.level = level;
			this.flag = flag;
		}
	}

	/**
	 * Matched as substrings of the lower-cased renderer name; the first match decides.
	 */
	private static final String[] KNOWN_GPUS = {"adreno", "mali", "powervr", "tegra"};
	private static final Pattern GL_VERSION = Pattern.compile("(\\d+)\\.\\d+");

	private DeviceQuality() {
	}

	/**
	 * A known GPU is rated by its OpenGL ES major version; any other by cores and screen pixels.
	 */
	public static QualityResult evaluate(String gpuRenderer, String gpuVersion, int cpuCount, Point screenSize) {
		// English lower-casing does not depend on the device language. A null renderer counts as
		// unknown.
		String renderer = gpuRenderer != null ? gpuRenderer.toLowerCase(Locale.ENGLISH) : "";
		for (String gpu : KNOWN_GPUS) {
			if (renderer.contains(gpu)) {
				Matcher matcher = GL_VERSION.matcher(gpuVersion != null ? gpuVersion : "");
				// The first "digits.digits" in the version gives the major: "OpenGL ES 3.1" gives
				// 3, so level 2. No match gives 0.
				int major = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
				return new QualityResult(major >= 3 ? 2 : major == 2 ? 1 : 0, false);
			}
		}
		// A long keeps the product from overflowing an int.
		long pixels = (long) screenSize.x * screenSize.y;
		// 8 cores at 1920x1080 gives 2; 4 cores at 960x540 gives 1; 1 core gives 0.
		int level = cpuCount >= 4 && pixels >= 1280L * 720L ? 2 : cpuCount >= 2 ? 1 : 0;
		return new QualityResult(level, true);
	}
}
