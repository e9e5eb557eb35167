/*
 * Receiver registered through EventBus.subscribe; it is handed a context and an intent.
 */
package com.nordanix.plugins.astats.util;

import android.content.Context;
import android.content.Intent;

public interface Subscriber {

    void onReceive(Context context, Intent intent);
}
