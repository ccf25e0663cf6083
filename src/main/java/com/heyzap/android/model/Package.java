/*
 * Keeps a process-wide record of which installed apps are games, and wraps one app package so it
 * can be named, drawn, launched or opened in the market app. The record lives in a `games` SQLite
 * table and is mirrored in memory by a name set and an ordered list of instances.
 * populateInstalledGameInfo sends the device's package names to the server, and importJSONGames
 * writes the returned games into the table. getMostRecentCheckins then moves last_played forward,
 * and refreshCacheFromDatabase rebuilds the in-memory copies. gameAdded, packageRemoved and
 * savePlayForPlayTab change the table and the cache together, and most of these paths end by
 * broadcasting GAMES_LIST_UPDATED so listeners can reload.
 */
package com.heyzap.android.model;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.HeyzapService;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.image.PackageImage;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.receiver.PackageAddedReceiver;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.OpenHelper;
import com.heyzap.android.util.ThreadSafePackageManager;
import com.heyzap.android.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * Instances sort by first install time, newest first; see compareTo.
 */
public class Package implements Comparable {

  private static Bitmap iconMask;

  static {
    // Populate in-memory cache of installed games list
    HeyzapApplication.postAsync(new Runnable() {
      public void run() {
        // Runs on the async poster the first time the class is initialised, so the cache fills
        // without blocking the caller, and listeners learn it is ready through the broadcast.
        refreshCacheFromDatabase();
        Intent i = new Intent("com.heyzap.android.intent.GAMES_LIST_UPDATED");
        HeyzapApplication.getContext().sendBroadcast(i);
      }
    });
  }
  
  /**
   * Rebuilds both caches from rows with installed = 1. Rows are ordered by the larger of
   * time_installed and last_played, then by name ignoring case. Example: A installed at 100 and
   * played at 500, B installed at 600 and never played (0), so B (600) comes before A (500).
   */
  public static void refreshCacheFromDatabase() {
    
    List<String> gamePackagesTemp = new LinkedList<String>();
    Cursor cur = OpenHelper.getDatabase().rawQuery("SELECT package_name, game_name FROM `games` WHERE installed = 1 ORDER BY MAX(time_installed,last_played) DESC, lower(game_name) ASC", null);
    if (cur.getCount() > 0) {
      cur.moveToFirst();
      
      // The clear and refill happen under the list's own lock, the same lock packageRemoved and
      // savePlayForPlayTab take before walking the list.
      synchronized( orderedGamePackageList) {
        installedGamePackages.clear();
        orderedGamePackageList.clear();
        do {
          gamePackagesTemp.add(cur.getString(0));
          orderedGamePackageList.add(new Package(cur.getString(0), cur.getString(1)));
          
        } while (cur.moveToNext());
      }
    }
    cur.close();
    
    // One addAll on the copy-on-write set copies its backing array once instead of once per row.
    installedGamePackages.addAll(gamePackagesTemp);
  }

  /**
   * Asks the server for check-ins as rows of [package, game name, unix time] and copies each newer
   * time into last_played for games installed here.
   */
  public static void getMostRecentCheckins() {
    HeyzapResponseHandler handler = new HeyzapResponseHandler() {

      @Override
      public void onSuccess(JSONArray response) {
        try {
          for (int i = 0; i < response.length(); i++) {
            String packageName = response.getJSONArray(i).getString(0);
            String gameName = response.getJSONArray(i).getString(1);
            long unixTime = response.getJSONArray(i).getLong(2);

            //see if the game that has the check_in is installed and the last_played time is older than the scraped game check_in time
            SQLiteStatement query = OpenHelper.getDatabase().compileStatement("SELECT last_played FROM `games` WHERE installed = 1 AND package_name = ?");
            query.bindString(1, packageName);
            long localUnixTime = -1;
            try {
              // SQLiteDoneException means no installed row matched, so localUnixTime stays -1.
              localUnixTime = query.simpleQueryForLong();
            } catch (SQLiteDoneException e) {
              // No row is returned when the package is not installed.
            }
            query.close();

            // Example: server time 1700 with local 1600 updates the row; local -1 is skipped
            // because the game is not installed, whatever the server time.
            boolean isInstalled = (gameName != null && localUnixTime != -1);
            boolean isServerTimeNewer = unixTime > localUnixTime;
            boolean shouldUpdateLastPlayed = isInstalled && isServerTimeNewer;

            if (shouldUpdateLastPlayed) {
              try {
                OpenHelper.getDatabase().execSQL("UPDATE games SET last_played=? WHERE package_name=?", new Object[] { unixTime, packageName });
              } catch (SQLException e) {
                e.printStackTrace();
              }
            }
          }
          // The cache is rebuilt and the broadcast sent once, after every row is handled, so the
          // list reorders in one step.
          refreshCacheFromDatabase();
          Intent i = new Intent("com.heyzap.android.intent.GAMES_LIST_UPDATED");
          HeyzapApplication.getContext().sendBroadcast(i);

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public boolean suppressSpinner() {
        return true;
      }
    };
    // GET with no context; the handler above runs only on success.
    HeyzapRestClient.get(null, "get_most_recent_check_ins", handler);
  }

  /**
   * Names of installed games, refilled from the table; copy-on-write lets callers of
   * getInstalledGames iterate while it changes.
   */
  private static Set<String> installedGamePackages = new CopyOnWriteArraySet<String>();
  /**
   * The same games as instances, in play-tab order; a plain LinkedList, so walks over it lock on
   * the list itself.
   */
  private static LinkedList<Package> orderedGamePackageList = new LinkedList<Package>();
  /**
   * Packages marked as games through addKnownGamePackage; no method here removes from it.
   */
  private static CopyOnWriteArraySet<String> knownGamePackages = new CopyOnWriteArraySet<String>();
  private static Set<String> sdkGamePackages = new CopyOnWriteArraySet<String>();

  /**
   * Any RuntimeException from the package manager gives an empty list. Packages with a null
   * versionName are left out.
   */
  public static List<String> getInstalledPackages() {
    
    ArrayList<String> packageNames = new ArrayList<String>();

    List<PackageInfo> packages = null;
    try {
      packages = HeyzapApplication.getSafePackageManager().getInstalledPackages(0);
    } catch( RuntimeException e) {
    }
    if (packages == null) 
      return packageNames;
    
    for (PackageInfo p : packages) {
      if (p != null && p.versionName != null) {
        packageNames.add(p.packageName);
      }
    }
    return packageNames;
  }
  
  public static void populateInstalledGameInfo() {
    List<String> packageNames = getInstalledPackages();

    // With no packages, no request is made and installedGamesPopulated stays false.
    if (packageNames.size() > 0) {
      fetchGamesFromPackageNames(packageNames, true);
    }
  }

  /**
   * A package the package manager cannot resolve has a null name and changes nothing.
   */
  public static void gameAdded(String packageName, boolean hasLeaderboards) {
    String name = getName(packageName);
    if (name == null)
      return;

    installedGamePackages.add(packageName);
    orderedGamePackageList.addFirst(new Package(packageName, name));
    
    // The coalesce subquery carries over last_played from any earlier row for this package,
    // defaulting to 0; time_installed is set to now.
    SQLiteStatement insertStmt = OpenHelper.getDatabase().compileStatement(
        "INSERT INTO games (package_name,game_name,last_played,time_installed,installed,has_leaderboards) VALUES (?,?,coalesce((SELECT last_played FROM games WHERE package_name = ?),0),datetime(),1,?)");
    insertStmt.bindString(1, packageName);
    insertStmt.bindString(2, name);
    insertStmt.bindString(3, packageName);
    // Stored as 1 or 0; getLeaderboardStatusByPackageName tests for exactly 1.
    insertStmt.bindDouble(4, (hasLeaderboards ? 1 : 0));
    insertStmt.executeInsert();
    insertStmt.close();
    
    Intent i = new Intent("com.heyzap.android.intent.GAMES_LIST_UPDATED");
    HeyzapApplication.getContext().sendBroadcast(i);
  }

  public static void packageRemoved(String packageName) {
    try {
      // The row is kept with installed = 0, so a later insert's coalesce subquery can still read
      // its last_played.
      OpenHelper.getDatabase().execSQL("UPDATE games SET installed = 0 WHERE package_name = ?", new String[] { packageName });
    } catch (Exception e) {
      e.printStackTrace();
    }

    installedGamePackages.remove(packageName);
    synchronized (orderedGamePackageList) {
      for (Package gamePackage : orderedGamePackageList) {
        if (gamePackage.packageName.equals(packageName)) {
          // The break right after the remove means the for-each iterator is never advanced after
          // the change, so no ConcurrentModificationException is thrown.
          orderedGamePackageList.remove(gamePackage);
          break;
        }
      }
    }
    
    Intent i = new Intent("com.heyzap.android.intent.GAMES_LIST_UPDATED");
    HeyzapApplication.getContext().sendBroadcast(i);
  }

  public static Set<String> getInstalledGames() {
    // Returns the live set; callers see later changes.
    return installedGamePackages;
  }

  public static Set<String> getSdkGames() {
    return sdkGamePackages;
  }

  public static void addKnownGamePackage(String packageName) {
    knownGamePackages.add(packageName);
  }

  public static boolean packageIsGame(String packageName) {
    // Checks memory only; isPackageGame queries the table and also counts rows marked uninstalled.
    return installedGamePackages.contains(packageName) || knownGamePackages.contains(packageName);
  }

  public static boolean packageHasSdk(String packageName) {
    return sdkGamePackages.contains(packageName);
  }

  /**
   * Sends package names comma-joined under "apps"; full_list is only sent when true.
   */
  private static void fetchGamesFromPackageNames(List<String> packageNames, final boolean fullList) {
    try {
      HeyzapRequestParams params = new HeyzapRequestParams();
      params.putCompressable("apps", TextUtils.join(",", packageNames));
      if (fullList) {
        params.put("full_list", String.valueOf(fullList));
      }

      HeyzapRestClient.post(null, "/in_game_api/games/set_users_games_with_leaderboards", params, new HeyzapResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
  
          JSONArray games;
          try {
            games = response.getJSONArray("games");
          } catch (JSONException e) {
            // A response without "games" is treated as an empty list, so the import still
            // refreshes the cache and marks installed games as populated.
            games = new JSONArray();
          }
          importJSONGames(games, fullList);
          // The check-ins answer only updates rows there are, so it is asked for once the games are in.
          getMostRecentCheckins();
        }
  
        @Override
        public boolean suppressSpinner() {
          return true;
        }
  
      }.setNotifyOnError(false));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void importJSONGames(JSONArray games, boolean fullList) {
    // Builds a single INSERT ... SELECT ... UNION SELECT ... statement for every game
    // package from the server response that can be resolved on this device.
    StringBuilder builder = new StringBuilder();
    // Each resolved game adds five bound values, so capacity is five per game.
    ArrayList<Object> arguments = new ArrayList<Object>(games.length() * 5);
    boolean addedSelect = false;
    builder.append("INSERT INTO games (package_name, game_name, time_installed, last_played, installed, has_leaderboards) ");
    for (int i = 0; i < games.length(); i++) {
      try {
        JSONObject packageAndLeaderboardsStatus = games.getJSONObject(i);
        String packageName = packageAndLeaderboardsStatus.getString("package");
        // Only a value whose string form is "true" stores 1; anything else stores 0.
        boolean leaderboardsStatus = "true".equals(packageAndLeaderboardsStatus.getString("has_leaderboards"));
        ThreadSafePackageManager pm = HeyzapApplication.getSafePackageManager();
        // Packages the server lists but this device lacks throw NameNotFoundException and are
        // skipped without logging.
        PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
        String gameName = pm.getApplicationLabel(packageInfo.applicationInfo).toString().trim();
        long time_installed = 0;
        try {
          // Milliseconds to seconds: 1300000000000 becomes 1300000000. The Throwable catch covers
          // platforms without the field, leaving 0.
          time_installed = packageInfo.firstInstallTime / 1000;
        } catch (Throwable e) {
        }

        if (gameName != null) {
          // The values follow the INSERT's column list.
          if (!addedSelect) {
            addedSelect = true;
            builder
                .append("SELECT ? AS 'package_name', ? AS 'game_name', ? AS 'time_installed', coalesce((SELECT last_played FROM games WHERE package_name = ?),0) AS 'last_played', 1 AS 'installed', ? AS 'has_leaderboards'");
          } else {
            // Example: two games give SELECT with aliases, then one UNION SELECT, and ten
            // arguments in column order. UNION also drops rows that are fully identical.
            builder.append("UNION SELECT ?, ?, ?, coalesce((SELECT last_played FROM games WHERE package_name = ?),0), 1, ?");
          }
          arguments.add(packageName);
          arguments.add(gameName);
          arguments.add(time_installed);
          arguments.add(packageName);
          arguments.add(leaderboardsStatus ? 1 : 0);
        }

      } catch (PackageManager.NameNotFoundException e) {
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // When no game resolved, nothing is executed, yet the cache is still refreshed and the flag
    // set.
    if (addedSelect) {
      try {
        // A failing insert is only logged; the steps after it still run.
        OpenHelper.getDatabase().execSQL(builder.toString(), arguments.toArray());
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    refreshCacheFromDatabase();

    // Set after the first import ends, whatever the insert's outcome.
    installedGamesPopulated = true;
    Intent i = new Intent("com.heyzap.android.intent.GAMES_LIST_UPDATED");
    HeyzapApplication.getContext().sendBroadcast(i);
  }

  private static boolean installedGamesPopulated = false;
  public static boolean installedGamesPopulated() {
    return installedGamesPopulated;
  }

  /**
   * Moves the package to the front of the ordered list, then stamps last_played with SQLite's
   * datetime(). A package not in the list only gets the table update.
   */
  public static void savePlayForPlayTab(String packageName) {
    synchronized (orderedGamePackageList) {
      for (Package gamePackage : orderedGamePackageList) {
        if (gamePackage.packageName.equals(packageName)) {
          orderedGamePackageList.remove(gamePackage);
          orderedGamePackageList.addFirst(gamePackage);
          break;
        }
      }
    }

    try {
      OpenHelper.getDatabase().execSQL("UPDATE games SET last_played = datetime() WHERE package_name = ?", new String[] { packageName });
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  protected int logicalMobileGameId;
  protected String packageName;
  protected String name;
  protected String marketLinkOverride;
  protected Bitmap iconBitmap;
  protected Bitmap maskedIcon;
  /**
   * -1 means not yet looked up.
   */
  protected long firstInstallTime = -1;

  private ComponentName componentName;

  private Drawable iconDrawable;

  public Package() {
  }

  public Package(int logicalMobileGameId) {
    this.logicalMobileGameId = logicalMobileGameId;
  }

  public Package(String packageName) {
    this.packageName = packageName;
  }

  public Package(String packageName, String name) {
    this.packageName = packageName;
    this.name = name;
  }

  public String getPackageName() {
    return this.packageName;
  }

  public int getLogicalMobileGameId() {
    return logicalMobileGameId;
  }

  /**
   * Looks up the install time lazily, in milliseconds, unlike the seconds stored by
   * importJSONGames. A missing field gives 0. A missing package leaves -1, so the next call tries
   * again.
   */
  public long getFirstInstallTime() {
    if (firstInstallTime == -1) {
      try {
        ThreadSafePackageManager pm = HeyzapApplication.getSafePackageManager();
        PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        try {
          firstInstallTime = info.firstInstallTime;
        } catch (NoSuchFieldError e) {
          // Field is missing on older platforms
          firstInstallTime = 0;
        }
      } catch (PackageManager.NameNotFoundException e) {
      }
    }
    return firstInstallTime;
  }

  /**
   * Returns null when the package is not installed; gameAdded relies on this to ignore such
   * packages.
   */
  public static String getName(String packageName) {
    String s = null;
    try {
      ThreadSafePackageManager pm = HeyzapApplication.getSafePackageManager();
      ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      s = pm.getApplicationLabel(info).toString().trim();
    } catch (PackageManager.NameNotFoundException e) {
    }
    return s;
  }

  /**
   * Caches the label. Instances built with a name skip the lookup. If the package is missing, the
   * name stays null and is retried next call.
   */
  public String getName() {
    if (name == null) {
      try {
        ThreadSafePackageManager pm = HeyzapApplication.getSafePackageManager();
        ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        name = pm.getApplicationLabel(info).toString().trim();
      } catch (PackageManager.NameNotFoundException e) {
      }
    }
    return name;
  }

  /**
   * Each call builds a new PackageImage; getPackageIcon does the same.
   */
  public SmartImage getIcon() {
    return new PackageImage(this.packageName);
  }

  public SmartImage getPackageIcon() {
    return new PackageImage(this.packageName);
  }

  /**
   * Cached after the first successful lookup; stays null while the package is missing.
   */
  public Drawable getIconDrawable() {
    if (iconDrawable == null) {
      try {
        iconDrawable = HeyzapApplication.getSafePackageManager().getApplicationIcon(packageName);
      } catch (PackageManager.NameNotFoundException e) {
      }
    }
    return iconDrawable;
  }

  /**
   * Works only for icons that are BitmapDrawables; other drawable types throw ClassCastException,
   * which is logged, and null is returned.
   */
  public Bitmap getIconBitmap() {
    if (iconBitmap == null)
      try {
        iconBitmap = ((BitmapDrawable) HeyzapApplication.getSafePackageManager().getApplicationIcon(packageName)).getBitmap();
      } catch (ClassCastException e) { Logger.log("Classcast" + getPackageName());
      } catch (PackageManager.NameNotFoundException e) { Logger.log("NameNotFoundException" + getPackageName());
      }

    return iconBitmap;

  }

  public boolean isGame() {
    return isPackageGame(packageName);
  }

  public static boolean isPackageGame(String packageName) {
    // Counts rows whatever their installed flag, so a removed game still counts.
    SQLiteStatement query = OpenHelper.getDatabase().compileStatement("SELECT count(*) FROM `games` WHERE package_name = ?");
    query.bindString(1, packageName);
    boolean isGame = 0 < query.simpleQueryForLong();
    query.close();
    return isGame;
  }

  public static boolean getLeaderboardStatusByPackageName(String packageName) {
    boolean hasLeaderboards = false;
    Cursor cur = OpenHelper.getDatabase().rawQuery("SELECT has_leaderboards FROM `games` WHERE installed = 1 and package_name = ?", new String[] { packageName });
    // True only when exactly one installed row exists and its has_leaderboards is 1.
    if (cur.getCount() == 1) {
      cur.moveToFirst();
      if (cur.getInt(0) == 1) {
        hasLeaderboards = true;
      } else {
        hasLeaderboards = false;
      }
    }
    cur.close();
    return hasLeaderboards;
  }

  public boolean isInstalled() {
    boolean isInstalled;
    ThreadSafePackageManager pm = HeyzapApplication.getSafePackageManager();
    try {
      // Flags 0 is enough; only whether the lookup throws matters.
      ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
      isInstalled = true;
    } catch (PackageManager.NameNotFoundException e) {
      isInstalled = false;
    }
    return isInstalled;
  }

  /**
   * Determines whether or not this is one of the two most recently run tasks
   */
  public boolean isInBackground(Context context) {
    try {
      // Checks only when exactly two tasks come back, and is true if either has running activities
      // and a base activity from this package, including the top one. A RuntimeException, such as
      // a refused permission, gives false.
      List<ActivityManager.RunningTaskInfo> recentTasks = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(2);
      if (recentTasks != null && recentTasks.size() == 2) {
        for (ActivityManager.RunningTaskInfo task : recentTasks) {
          if (task.numRunning > 0 && task.baseActivity.getPackageName().equals(packageName)) {
            return true;
          }
        }
      }
    } catch (RuntimeException e) {
    }

    return false;
  }

  /**
   * Determines whether or not this game is currently in the foreground or not
   */
  public boolean isInForeground(Context context) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Only the single top task is examined.
    List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(1);
    if (recentTasks != null && recentTasks.size() == 1) {
      ActivityManager.RunningTaskInfo task = recentTasks.get(0);
      if (task.numRunning > 0 && task.baseActivity.getPackageName().equals(packageName))
        return true;
    }
    return false;

  }

  /**
   * Relaunch this game in a previous state, or launch it fresh if no recent task is found
   */
  public boolean resumeOrLaunch(Context context) {
    try {
      // Takes up to five recent tasks and restarts the first one whose base intent belongs to this
      // package. A null component throws, is caught and falls through to a fresh launch.
      List<ActivityManager.RecentTaskInfo> recentTasks = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRecentTasks(5, 0);
      if (recentTasks != null) {
        for (ActivityManager.RecentTaskInfo task : recentTasks) {

          if (task.baseIntent.getComponent().getPackageName().equals(packageName)) {
            Intent i = new Intent(task.baseIntent);

            if (task.origActivity != null)
              i.setComponent(task.origActivity);

            // Clearing RESET_TASK_IF_NEEDED brings the task forward as it was rather than
            // resetting it. NEW_TASK is needed when the context is not an activity.
            i.setFlags((i.getFlags() & (~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)) | Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

            context.startActivity(i);
            return true;
          }
        }
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    }

    // Returns false whenever a fresh launch was used instead of a resume.
    launch(context);
    return false;
  }

  public void setComponentName(ComponentName componentName) {
    // A preset component lets launchSync skip the launcher query.
    this.componentName = componentName;
  }

  public void launch(final Context context) {
    launch(context, null, false);
  }

  public void launch(final Context context, boolean showPopup) {
    launch(context, null, showPopup);
  }

  public void launch(final Context context, Bundle extras) {
    launch(context, extras, false);
  }

  public void launch(final Context context, final Bundle extras, final boolean showPopup) {
    try {
    // Shows a cancelable spinner that a Handler on the calling thread hides after 500 ms. A thread
    // without a Looper makes the Handler throw, which the Throwable catch absorbs.
    final ProgressDialog progressDialog = ProgressDialog.show(context, "", "Starting...", true, true);
    progressDialog.show();

    Handler h = new Handler();
      h.postDelayed(new Runnable() {
        @Override
        public void run() {
          progressDialog.hide();
        }
      }, 500);

    } catch (Throwable e) {
      //progressDialog launch fails, shouldn't be a problem.
    }
    // The launcher query and the start run on a new thread so the caller is not blocked.
    new Thread(new Runnable() {
      public void run() {
        Package.this.launchSync(context, extras, showPopup);
      }
    }).start();
  }

  public void launchSync(final Context context, Bundle extras, boolean showPopup) {
    if (packageName == null) {
      Toast.makeText(context, "Game not found :(", Toast.LENGTH_SHORT);
    } else {
      Intent intent = new Intent("android.intent.action.MAIN");
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      if (componentName == null) {
        ThreadSafePackageManager pm = HeyzapApplication.getSafePackageManager();
        String className = null;
        // Scans every launcher activity; if the package has several, the last match wins.
        List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : appList) {
          if (ri.activityInfo.packageName.equals(packageName)) {
            className = ri.activityInfo.name;
          }
        }
        // No launcher activity means the method returns without any message.
        if (className == null) { // Launch failed, package not found
          return;
        }
        // Cached, so later launches of this instance skip the query.
        componentName = new ComponentName(packageName, className);
      }
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      intent.setComponent(componentName);

      if (extras != null) {
        // With a "level" extra, SINGLE_TOP is added and GAME_LAUNCHED is broadcast with the extras
        // plus package and level before the game starts.
        if (extras.containsKey("level")) {
          intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          Intent i = new Intent("com.heyzap.android.GAME_LAUNCHED");
          i.putExtras(extras);
          i.putExtra("package", packageName);
          i.putExtra("level", extras.getString("level"));
          context.sendBroadcast(i);
        }
        intent.putExtras(extras);
      }

      Logger.log(">> showpopup ", showPopup);
      if (!showPopup)
        HeyzapService.setSkipPopupForGame(packageName);

      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        if (context instanceof Activity) {
          Activity activity = (Activity) context;
          // Posted to the UI thread because this code runs on the worker thread from launch;
          // contexts that are not activities get no message.
          activity.runOnUiThread(new Runnable() {
            public void run() {
              Toast.makeText(context, "Game not found :(", Toast.LENGTH_SHORT).show();
            }
          });
        }
      }
    }
  }

  public void launchMarketPage(Context context) {
    HashMap<String, String> analyticsParams = new HashMap<String, String>();
    if (context instanceof HeyzapActivity) {
      analyticsParams.put("source", ((HeyzapActivity) context).getAnalyticsName());
    } else {
      analyticsParams.put("source", Utils.getClassName(context));
    }
    
    // The market launch is recorded before the intent is started, so it is recorded even when no
    // market app can handle it.
    PackageAddedReceiver.onMarketLaunch(getPackageName(), analyticsParams);
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink()));

    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(context, "Could not launch market :(", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * This variant tags the referrer with the given campaign, expects a result under requestCode,
   * and records nothing for analytics.
   */
  public void launchMarketPage(Activity context, int requestCode, String campaign) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink(campaign)));
    try {
      context.startActivityForResult(intent, requestCode);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(context, "Could not launch market :(", Toast.LENGTH_SHORT).show();
    }
  }

  public String marketLink(String campaign) {
    if (marketLinkOverride != null) {
      return marketLinkOverride;
    } else {
      return "market://details?id=" + packageName + "&referrer=utm_source%3Dheyzap%26utm_medium%3Dmobile%26utm_campaign%3D" + campaign;
    }
  }

  public String marketLink() {
    return marketLink("heyzap");
  }

  public String toString() {
    // Logs on every call and returns the package name, which may be null.
    Logger.log("IN TOSTRING " + packageName);
    return packageName;
  }

  @Override
  public int compareTo(Object another) {
    // Negated so the later install sorts first. Example: A at 2000 and B at 1000 gives 1, negated
    // to -1, so A comes first. Passing a non-Package throws ClassCastException.
    return -(new Long(getFirstInstallTime()).compareTo(((Package) another).getFirstInstallTime()));
  }
}
