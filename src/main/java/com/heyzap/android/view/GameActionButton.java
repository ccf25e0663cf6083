/*
 * A buttons that shows one of three states for a Game: Launch when it is installed, Install when
 * it is in the store for this platform, or a grey label that does nothing. setGame picks the
 * state. A package-added listener registered in init switches the button to Launch once the game's
 * package appears. After the store is opened, startCheckingInstallStatus polls the running
 * services and records a timestamp in the static installingPackages map, and setInstallButton
 * reads that map to show "Installing...". The host calls onStart and onStop to bind and unbind
 * HeyzapService.
 */
package com.heyzap.android.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.heyzap.android.HeyzapService;
import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.receiver.PackageAddedReceiver;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;

import java.util.HashMap;

public class GameActionButton extends HeyzapButton {
  private static final String IPHONE_ONLY = "iPhone Only";
  private PackageAddedReceiver.PackageAddedListener packageAddedListener;
  Game game;
  boolean promoted;
  private StatusChangedListener statusChangedListener;
  private ServiceConnection serviceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName name, IBinder service) {
      serviceBound = true;
    }

    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * This is shared by every button. The first call to getInstallRequestCode on each button takes
   * 12801 plus this offset and then increments it, so each button in the process gets a different
   * request code.
   */
  private static int installRequestCodeOffset = 0;
  private int installRequestCode = -1;

  private boolean discovered;

  private HashMap<String, String> analyticsParams;

  private boolean sentAnalyticsEvents = false;      //If we have sent analytic events for a particular state
  /**
   * Only the connection callbacks set this, so it reports a connection that has been made, not a
   * bind request that is still pending.
   */
  private boolean serviceBound = false;

  // package name -> time an install was detected
  static HashMap<String, Long> installingPackages = new HashMap<String, Long>();

  public GameActionButton(Context context) {
    super(context);
    init(context);
  }

  public GameActionButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(final Context context) {
    this.promoted = false;
    setGravity(Gravity.CENTER);
    setText("Launch");
    analyticsParams = new HashMap<String, String>();

    // Only a package-added callback for this game's package switches this button to the play
    // state and sends the install-complete event.
    packageAddedListener = new PackageAddedReceiver.PackageAddedListener() {
      public void onPackageAdded(String packageName) {
        if (packageName != null && game != null && packageName.equals(game.getPackageName())) {
          setPlayButton();
          if (statusChangedListener != null) {
            statusChangedListener.onInstalled();
          }
          // The analyticsParams field is read when the callback fires, so a map set later through
          // setAnalyticsParams is the one that is sent.
          Analytics.event("install-complete", analyticsParams);
        }
      }
    };
    PackageAddedReceiver.addPackageAddedListener(packageAddedListener);
  }

  public void setGame(Game game) {
    this.game = game;
    analyticsParams.put("packageName", game.getPackageName());

    // The order of checks matters. An installed game shows Launch even if it has left the store. A
    // game that is in the store but not on this platform falls through to the iPhone Only label.
    if (game.isInstalled()) {
      setPlayButton();
    } else if (game.getInMarket() && game.getIsAvailableOnPlatform()) {
      setInstallButton();
    } else {
      if (!game.getIsAvailableOnPlatform()) {
        setUnavailable(IPHONE_ONLY);
      } else {
        setUnavailable("Removed from Store");
      }
    }
  }

  public void setPromoted(boolean promoted) {
    this.promoted = promoted;
  }

  public void setDiscovered(boolean discovered) {
    this.discovered = discovered;
  }

  public void asyncSetInstallOrPlayButton() {
    AsyncTask<Void, Void, Boolean> threadFetchInstalled = new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        // isInstalled runs off the UI thread. onPostExecute then calls setGame on the UI thread,
        // which chooses the button state again.
        return game.isInstalled();
      }

      @Override
      protected void onPostExecute(Boolean isInstalled) {
        setGame(game);
      }
    };

    threadFetchInstalled.execute();
  }

  public void startCheckingInstallStatus() {
    final Handler h = new Handler();
    Runnable checkInstallStatus = new Runnable() {
      int tries =0;
      public void run() {
        //Try for about 6 seconds. Stop when you get something.
        if (!updateInstallationStatus() && tries++ < 20) {
          h.postDelayed(this, 300);
        }
      }
    };

    h.post(checkInstallStatus);
  }

  private boolean updateInstallationStatus() {
    if (downloadServiceRunning()) {
      setText("Installing...");
      if (statusChangedListener != null) {
        statusChangedListener.onInstalling();
      }
      // The map is static, so a new button for the same package also shows "Installing..." for as
      // long as setInstallButton treats the timestamp as recent.
      GameActionButton.installingPackages.put(game.getPackageName(), System.currentTimeMillis());
      return true;
    }
    return false;
  }

  private boolean downloadServiceRunning() {
    ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

    try {
      if (manager != null) {
        // At most 100 running services are scanned. If the system download service is among them,
        // a download counts as in progress. A SecurityException is swallowed and is reported as
        // not running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
          if (service.service.getClassName().equals("com.android.providers.downloads.DownloadService")) {
            return true;
          }
        }
      }
    } catch (SecurityException e) {
    }

    return false;
  }

  public int getInstallRequestCode() {
    // -1 means no code has been assigned yet. For example, the first button to ask gets 12801 and
    // the second gets 12802, and each keeps its code on later calls.
    if (installRequestCode == -1) {
      installRequestCode = 12801 + installRequestCodeOffset;
      installRequestCodeOffset++;
    }
    return installRequestCode;
  }

  public void setPlayButton() {
    // The first of the play, install or unavailable states to run sets this flag. Only that state
    // sends its game-details event, and later state changes on the same button send none.
    if (!sentAnalyticsEvents){
        sentAnalyticsEvents = true;
        Analytics.event("game-details-play");
    }
    setBackgroundResource(R.drawable.btn_green_static_drawable);
    setText("Launch");

    setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Only a registered user can launch. Otherwise the context, which must be a
        // HeyzapActivity, shows its sign-in prompt.
        if (!CurrentUser.isRegistered()) {
          ((HeyzapActivity) getContext()).login("Sign in to play.");
        } else {
          // This is a new local map that holds only the package name. It is not the map set
          // through setAnalyticsParams.
          HashMap<String, String> analyticsParams = new HashMap<String, String>();
          analyticsParams.put("packageName", game.getPackageName());
          Analytics.event("play-button-clicked", analyticsParams);
          game.launch((Activity) getContext(), true);
        }
      }
    });
  }

  public void setInstallButton() {
    if (!sentAnalyticsEvents){
        sentAnalyticsEvents = true;
        Analytics.event("game-details-install");
    }
    setBackgroundResource(R.drawable.btn_green_static_drawable);
    Long installingAt = GameActionButton.installingPackages.get(game.getPackageName());
    // 1000*60*5 is 300000 ms, or five minutes. A timestamp recorded 4 minutes ago counts as
    // installing, and one recorded 6 minutes ago does not.
    boolean isInstalling = ((installingAt != null) && (installingAt > System.currentTimeMillis() - 1000*60*5));
    // The free drawable is used when the game is not installing and has no price, or when its
    // price is the empty string or "Free". In every other case the static drawable is kept.
    if (!isInstalling && game.getPrice() == null || game.getPrice() != null && (game.getPrice().equals("") || game.getPrice().equals("Free"))) {
      setBackgroundResource(R.drawable.btn_green_free_drawable);
    } else {
      setBackgroundResource(R.drawable.btn_green_static_drawable);
    }

    setText(isInstalling ? "Installing..." : "Install");
    setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Analytics.event("install-button-clicked", analyticsParams);

        launchMarket();
      }
    });
  }

  public void setUnavailable(String cta) {
    if (!sentAnalyticsEvents){
        sentAnalyticsEvents = true;
        Analytics.event("game-details-unavailable");
    }
      setBackgroundResource(R.drawable.btn_new_grey);
      setPadding(Utils.getScaledSize(8), 0, Utils.getScaledSize(8), 0);
     // "iPhone Only" gets 13sp text and any other label gets 15sp. The 8-unit side padding is
     // scaled first.
     if (cta.equals(IPHONE_ONLY))  {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
     }   else {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
     }
    setText(cta);
    // This empty listener replaces any click action that an earlier state set, so tapping does
    // nothing.
    setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { }
    });
  }

  public void setAnalyticsParams(HashMap<String, String> params) {
    // game must already be set. The given map is kept, not copied, and it gains a packageName
    // entry.
    analyticsParams = params;
    analyticsParams.put("packageName", game.getPackageName());
  }

  public void launchMarket() {
    HeyzapRequestParams params = new HeyzapRequestParams("packageName", game.getPackageName());
    // Before the store opens, the package is recorded as a known game package and the click is
    // posted to the server. promoted=1 is added only for promoted buttons, and it also picks the
    // "promo" source over "heyzap".
    com.heyzap.android.model.Package.addKnownGamePackage(game.getPackageName());
    if (promoted) {
      params.put("promoted", "1");
    }
    HeyzapRestClient.post(getContext(), "register_install_button_clicked", params);
    game.launchMarketPage((Activity) getContext(), getInstallRequestCode(), promoted ? "promo" : "heyzap");
  }

  public void setStatusChangedListener(StatusChangedListener listener) {
    statusChangedListener = listener;
  }

  public synchronized void unbindService() {
    if (serviceConnection != null) {
      // This unbinds only after a connection was reported. The flag is cleared here directly
      // instead of waiting for a disconnect callback.
      if (serviceBound) {
        getContext().unbindService(serviceConnection);
        serviceBound = false;
      }
    }
  }

  public synchronized void bindService() {
    if (!serviceBound) {
      getContext().bindService(new Intent(getContext(), HeyzapService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * The host's lifecycle drives these two methods: onStart binds HeyzapService and onStop unbinds
   * it.
   */
  public void onStop() {
    unbindService();
  }

  public void onStart() {
    bindService();
  }

  /**
   * onInstalling is called when polling sees a download running, and onInstalled when this game's
   * package is added.
   */
  public static interface StatusChangedListener {
    public void onInstalling();
    public void onInstalled();
  }
}
