/*
 * Single-method callback that receives a string result.
 */
package com.zenbevio.nativebridge;

public interface StringCallback {

	void onResult(String value);
}
