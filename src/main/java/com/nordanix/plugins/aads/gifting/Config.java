package com.nordanix.plugins.aads.gifting;

/**
 * Settings of the gifting protocol.
 */
public class Config {

	/**
	 * The key that requests and replies are encrypted with; only its first 16 bytes count.
	 */
	static final String GLU_GIFTING_KEY = "NordanixGifting16";

	/**
	 * Holds constants only and is not instantiable.
	 */
	private Config() {
	}
}
