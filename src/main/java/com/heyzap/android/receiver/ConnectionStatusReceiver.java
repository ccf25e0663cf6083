/*
 * Keeps HeyzapActivity's connection flag in step with connectivity broadcasts. The no-connectivity
 * extra forces false; otherwise a network that is connected or still connecting counts as
 * connected, and missing network info counts as disconnected. A null intent leaves the flag
 * unchanged.
 */
package com.heyzap.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.heyzap.android.activity.HeyzapActivity;

public class ConnectionStatusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent != null) {
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				HeyzapActivity.setIsConnected(false);
            } else {
            	NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            	if (info != null && info.isConnectedOrConnecting()) {
                	HeyzapActivity.setIsConnected(true);
            	} else {
                	HeyzapActivity.setIsConnected(false);
            	}
            }
		}
	}
}
