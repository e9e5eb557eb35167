package com.zenbevio.nativebridge;

/**
 * Told once an alert closes, with the button that closed it.
 */
public interface AlertListener {

	/**
	 * @param which the DialogInterface button that was pressed; a cancel is BUTTON_NEGATIVE.
	 */
	void onAlertDismissed(int which);
}
