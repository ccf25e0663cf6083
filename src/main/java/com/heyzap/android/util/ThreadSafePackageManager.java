/*
 * Wraps a PackageManager and forwards each query to it. Most methods synchronize on this wrapper,
 * so only one thread at a time queries through the same instance. getApplicationLabel is not
 * synchronized and can run alongside the others. Separate wrappers around the same manager do not
 * exclude each other.
 */
package com.heyzap.android.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

public class ThreadSafePackageManager {

	private PackageManager mPm;

	public ThreadSafePackageManager(PackageManager pm) {
		super();
		mPm = pm;
	}

	/**
	 * Does sequential access to prevent thread safety problems:
	 */
	public synchronized PackageInfo getPackageInfo(String packageName,
			int flags) throws NameNotFoundException {
		return mPm.getPackageInfo(packageName, flags);
	}

	/**
	 * Does sequential access to prevent thread safety problems:
	 */
	public synchronized List<ResolveInfo> queryIntentActivities(Intent intent,
			int flags) {
		return mPm.queryIntentActivities(intent, flags);
	}

	public CharSequence getApplicationLabel(ApplicationInfo info) {
		return mPm.getApplicationLabel(info);
	}

	/**
	 * Does sequential access to prevent thread safety problems:
	 */
	public synchronized Intent getLaunchIntentForPackage(String packageName) {
		return mPm.getLaunchIntentForPackage(packageName);
	}

	/**
	 * Does sequential access to prevent thread safety problems:
	 */
	public synchronized List<PackageInfo> getInstalledPackages(int flags) {
		return mPm.getInstalledPackages(flags);
	}

	/**
	 * Does sequential access to prevent thread safety problems:
	 */
	public synchronized Drawable getApplicationIcon(String packageName)
			throws NameNotFoundException {
		return mPm.getApplicationIcon(packageName);
	}

	/**
	 * Does sequential access to prevent thread safety problems:
	 */
	public synchronized ApplicationInfo getApplicationInfo(String packageName,
			int flags) throws NameNotFoundException {
		return mPm.getApplicationInfo(packageName, flags);
	}
}
