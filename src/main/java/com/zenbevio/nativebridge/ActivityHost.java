package com.zenbevio.nativebridge;

import android.app.Activity;

/**
 * Gives the game's current activity; asked again on every call.
 */
public interface ActivityHost {

	/**
	 * Callers ask for the activity again each time instead of keeping it.
	 */
	Activity getActivity();
}
