/*
 * Reacts to newly installed packages. onMarketLaunch keeps a short, newest-first list of store
 * launches made from the client. When a package arrives within 30 minutes of its launch, the
 * install is logged as coming through the client and that launch is dropped from the list. Every
 * fresh install is also posted to the server, which may mark it as a game and return badges, and
 * weakly held listeners are told about the package. Updates flagged by EXTRA_REPLACING are
 * ignored.
 */
package com.heyzap.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.dialog.BadgeDialog;
import com.heyzap.android.model.Badge;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.AnalyticsLogger;
import com.heyzap.android.util.BadgeQueue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class PackageAddedReceiver extends BroadcastReceiver
{

    static HashMap<String, String> sources;

    private static MarketLaunch latestLaunch;
    private static List<MarketLaunch> recentLaunches = new ArrayList<MarketLaunch>();

    ///////////////////////////
    // Recent Market Launches
    ///////////////////////////

    private static class MarketLaunch
    {
        public String packageName;
        public HashMap<String, String> analyticsParams;
        public long launchedAt;
        /**
         * A launch at time T counts for an install at T plus 29 minutes but not for one at T plus
         * 31.
         */
        public int validFor = 30 * 60 * 1000; // 30 minutes

        public boolean isValid(String packageName)
        {
            // Both the package name and the time window must match.
            return packageName.equals(this.packageName) && System.currentTimeMillis() < this.launchedAt + this.validFor;
        }


        @Override
        public String toString()
        {
            return String.format("<MarketLaunch> packageName:%s, analyticsParams:%s, launchedAt:%s",
                    String.valueOf(packageName), String.valueOf(analyticsParams), String.valueOf(launchedAt));
        }
    }

    public static void onMarketLaunch(String packageName, HashMap<String, String> params)
    {
        MarketLaunch marketLaunch = new MarketLaunch();
        marketLaunch.packageName = packageName;
        marketLaunch.launchedAt = System.currentTimeMillis();
        marketLaunch.analyticsParams = params;

        // The newest launch goes to index 0 and the list is cut to 10 entries, so an eleventh
        // launch drops the oldest.
        recentLaunches.add(0, marketLaunch);
        recentLaunches = recentLaunches.subList(0, Math.min(recentLaunches.size(), 10));
    }

    ////////////////////////////////
    // Package Added Event Listener
    ////////////////////////////////

    private static ArrayList<WeakReference<PackageAddedListener>> packageAddedListeners =
            new ArrayList<WeakReference<PackageAddedListener>>();

    /**
     * A base class with a no-op callback; subclasses override onPackageAdded.
     */
    public static class PackageAddedListener
    {
        public void onPackageAdded(String packageName) {};
    }

    public static void addPackageAddedListener(PackageAddedListener listener)
    {
        // Held weakly, so registering does not keep a listener alive; cleared references are
        // pruned on the next notify.
        packageAddedListeners.add(new WeakReference<PackageAddedListener>(listener));
    }

    public static void notifyPackageAddedListeners(String packageName)
    {
        // Dead references are collected during the loop and removed after it, since removing them
        // while iterating the list would throw ConcurrentModificationException.
        ArrayList<WeakReference<PackageAddedListener>> toRemove = new ArrayList<WeakReference<PackageAddedListener>>();

        for(WeakReference<PackageAddedListener> listenerRef : packageAddedListeners)
        {
            PackageAddedListener listener = listenerRef.get();
            if(listener != null)
            {
                listener.onPackageAdded(packageName);
            }
            else
            {
                toRemove.add(listenerRef);
            }
        }

        packageAddedListeners.removeAll(toRemove);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String packageName;
        // The data string has the form "package:com.example.game"; removing the scheme and colon
        // leaves "com.example.game".
        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) &&
                (packageName = intent.getDataString().replaceFirst(intent.getScheme()+":", ""))!=null)
        {
            MarketLaunch toRemove = null;
            // Only the first matching launch is logged and removed, so one launch is credited with
            // at most one install.
            for (MarketLaunch ml : recentLaunches)
            {
                if (ml.isValid(packageName))
                {
                    // Install follows a recent market launch from the client

                    toRemove = ml;

                    AnalyticsLogger.trackEvent("game-installed-through-heyzap-client", ml.analyticsParams);

                    break;
                }
            }
            if (toRemove != null)
            {
                recentLaunches.remove(toRemove);
            }

            Context ctx = HeyzapApplication.getContext();
            HeyzapRestClient.post(ctx, "register_new_game_install", new HeyzapRequestParams("packageName", packageName), new HeyzapResponseHandler()
            {
                @Override
                public void onSuccess(JSONObject response) {
                    if (response.optBoolean("is_game", false)) {
                        boolean hasLeaderboards = false;
                        try {
                            // A missing has_leaderboards value leaves it false.
                            hasLeaderboards = response.getBoolean("has_leaderboards");
                        } catch (JSONException e) {
                            // nothing
                        }
                        com.heyzap.android.model.Package.gameAdded(packageName, hasLeaderboards);
                    }

                    List<Badge> badges = BadgeQueue.pullBadgesFromJSON(response);
                    if(badges.size() > 0){
                        // Only the first badge is shown.
                        new BadgeDialog(HeyzapApplication.getContext(), badges.get(0)).show();
                    }

                }

                @Override
                public boolean suppressSpinner() {
                    return true;
                }
            }.setNotifyOnError(false));

            // Listeners are told as soon as the post is issued, without waiting for the server's
            // answer.
            notifyPackageAddedListeners(packageName);
        }
    }
}
