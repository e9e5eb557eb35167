/*
 * Immutable pair of an advertising id and whether the user opted out.
 */
package com.zenbevio.nativebridge;

public class AdvertisingInfo {

	public final String id;
	public final boolean optOut;

	public AdvertisingInfo(String id, boolean optOut) {
		this.id = id;
		this.optOut = optOut;
	}
}
