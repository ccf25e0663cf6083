/*
 * On package removal, strips the scheme from the intent data to get the bare package name and
 * passes it to Package.packageRemoved through HeyzapApplication.postAsync instead of calling it
 * inside onReceive.
 */
package com.heyzap.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.heyzap.android.HeyzapApplication;

public class PackageRemovedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String packageName = intent.getDataString().replaceFirst(intent.getScheme()+":", "");

        HeyzapApplication.postAsync(new Runnable() {
            @Override
            public void run() {
                com.heyzap.android.model.Package.packageRemoved(packageName);
            }
        });
    }
}
