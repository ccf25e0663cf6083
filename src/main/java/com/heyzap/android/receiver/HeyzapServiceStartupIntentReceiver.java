/*
 * Receives a broadcast and does nothing with it, because onReceive has an empty body.
 */
package com.heyzap.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeyzapServiceStartupIntentReceiver extends BroadcastReceiver {
    @Override
    @SuppressWarnings({"AccessStaticViaInstance"})
    public void onReceive(Context context, Intent broadcastIntent) {
    }
}
