package com.heyzap.android;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.PlayTab;
import com.heyzap.android.dialog.GameShareDialog;
import com.heyzap.android.model.Game;
import com.heyzap.android.receiver.C2DMHandler;
import com.heyzap.android.util.CheckinManager;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.GameSessionManager;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.GameOverlayToast;

import java.util.Calendar;
import java.util.Date;

public class HeyzapService extends Service {
	private static final int PROCESS_WATCHER_SLEEP = 1200;
	private static final int TURBO_PROCESS_WATCHER_SLEEP = 1200;

	private boolean processWatcherEnabled = false;
	private boolean backgroundTasksPaused = false;
    private boolean screenOn = true;
	private Thread processWatcherThread;
	private Long turboStartedAt = 0L;
    private int turboDuration = 0;
	private boolean turboProcessWatcher = false;
	
	private Handler uiThreadHandler;
	private static String skipPopupPackage;
	private static String currentGamePackage = null;
	private static Long currentGamePackageStartTime = 0L;
	private static Service currentService = null;

	private static boolean inForeground = false;
	
	public static class PackageAddedListener {
		public void onPackageAdded(String packageName) {
		}
	}

	public class ProcessWatcherBinder extends Binder {
        public void setGamePopupEnabled(boolean enabled) {
            if (enabled) {
                HeyzapService.this.enableProcessWatcher();
            }
            else {
                HeyzapService.this.disableProcessWatcher();
            }
        }
	}

    private final ProcessWatcherBinder processWatcherBinder = new ProcessWatcherBinder();
	private final Object notificationWaiter = new Object();
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    public static Service getInstance() {
    	return currentService;
    }

	private boolean tryC2DM() {
		if (C2DMHandler.isRegistered()) {
			return true;
		} else {
			C2DMHandler.register();
            return false;
		}
	}

	private void disableProcessWatcher() {
		this.processWatcherEnabled = false;
	}

	private void enableProcessWatcher() {
		synchronized(processWatcherThread) {
			this.processWatcherEnabled = true;
			processWatcherThread.notify();
		}
	}

	private void pauseProcessWatcher() {
		this.backgroundTasksPaused = true;
	}

	private void resumeProcessWatcher() {
		this.backgroundTasksPaused = false;

		synchronized(processWatcherThread) {
			processWatcherThread.notify();
		}

		synchronized(notificationWaiter) {
			notificationWaiter.notify();
		}
	}

	private void turboProcessWatcher(int duration) {
		this.resumeProcessWatcher();
		processWatcherThread.interrupt();
		this.turboProcessWatcher = true;
		this.turboStartedAt = System.currentTimeMillis();
        this.turboDuration = duration;
	}
	
	private boolean turboActive() {
		if (this.turboStartedAt + this.turboDuration < System.currentTimeMillis()) {
			this.turboProcessWatcher = false;
		}
		return this.turboProcessWatcher;
	}

	private void launchPopup(final String packageName, final boolean fromHeyzap) {		
		uiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Game game = new Game(packageName);
				CheckinManager.instance().gameStarted(game, fromHeyzap);
			}
		});
	}
	
	public static String getCurrentGamePackage() {
		return HeyzapService.currentGamePackage;
	}
	
	public static Long getCurrentGamePackageStartTime(){
		return HeyzapService.currentGamePackageStartTime;
	}

	public void configurePackageListener(Context ctx) {
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String packageName = intent.getStringExtra("package");
				if (packageName == null || !packageName.equals(currentGamePackage)) {
					return;
				}
                com.heyzap.android.model.Package.savePlayForPlayTab(packageName);
				if (!packageName.equals(skipPopupPackage)) {
					launchPopup(packageName, intent.getBooleanExtra("fromHeyzap", false));
				} else {
					HeyzapService.setSkipPopupForGame(null);
				}
			}
		}, new IntentFilter("com.heyzap.android.intent.GAME_STARTED"));

		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String packageName = intent.getStringExtra("package");

				// Hides any pending popup notifications
				GameOverlayToast.hideOldPopup();
				
				CheckinManager.instance().recordGameActive(packageName);
			}
		}, new IntentFilter("com.heyzap.android.intent.GAME_STOPPED"));
	}
	
	@Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        synchronized(this) {
            if (currentService != null) {
            	return;
            }
    		currentService = this;
		}

		uiThreadHandler = new Handler();
		
		processWatcherThread = new Thread() {
			@Override
			public void run() {
				KeyguardManager kgm = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                String homePackage = null;
                Intent homeIntent = new Intent( Intent.ACTION_MAIN );
                homeIntent.addCategory( Intent.CATEGORY_HOME );
                ComponentName info = homeIntent.resolveActivity(getPackageManager());
                if (info != null) {
                    homePackage = homeIntent.resolveActivity(getPackageManager()).getPackageName();
                }
				GameSessionManager.configurePackageListener(getApplicationContext());
                GameShareDialog.configurePackageListener(getApplicationContext());
				HeyzapService.this.configurePackageListener(getApplicationContext());
				GameShareDialog.uiThreadHandler = uiThreadHandler;

				processWatcherEnabled = PrefsUtils.getPrefs().getBoolean("popup_enabled", true);

				String oldTopMostPackage = null;
				for(;;) {
					try {
						if (turboActive()) {
							Thread.sleep(TURBO_PROCESS_WATCHER_SLEEP);
						} else {
							Thread.sleep(PROCESS_WATCHER_SLEEP);
						}
						synchronized(this) {
							while(!processWatcherEnabled || backgroundTasksPaused) {
								wait();
							}
						}
					} catch (InterruptedException e) {						
					}

                    String topMostPackage = null;
                    if (screenOn && !(kgm != null && kgm.inKeyguardRestrictedInputMode())) {
                        topMostPackage = Utils.getTopPackage();
                    }
			
					if (topMostPackage != null && currentGamePackage != null && topMostPackage.equals(currentGamePackage)) {
						// do nothing, 'currentPackage' stays the same
					} else if (topMostPackage != null || currentGamePackage != null) {
						if (currentGamePackage != null) {
							Intent i = new Intent("com.heyzap.android.intent.GAME_STOPPED");
							i.putExtra("package", currentGamePackage);
                            i.putExtra("screenOn", screenOn);
                            i.putExtra("screenLocked", kgm.inKeyguardRestrictedInputMode());
                            if (homePackage != null) {
                                i.putExtra("homePressed", homePackage.equals(topMostPackage));
                            }
                            else {
                                i.putExtra("homePressed", false);
                            }
                            i.putExtra("duration", SystemClock.uptimeMillis() - currentGamePackageStartTime);

							getApplicationContext().sendBroadcast(i);
							currentGamePackage = null;
						}
						if (topMostPackage != null && com.heyzap.android.model.Package.packageIsGame(topMostPackage)) {
                            currentGamePackage = topMostPackage;
                            currentGamePackageStartTime = SystemClock.uptimeMillis();
							Intent i = new Intent("com.heyzap.android.intent.GAME_STARTED");
							i.putExtra("package", currentGamePackage);
							i.putExtra("fromHeyzap", oldTopMostPackage != null && oldTopMostPackage.equals("com.heyzap.android"));
							getApplicationContext().sendBroadcast(i);
							PlayTab.setShouldRefreshOnResume(true);
						}
					}

					if (oldTopMostPackage != null && topMostPackage != null && !oldTopMostPackage.equals(topMostPackage)) {
						// User hit back to HZ
						if (topMostPackage.equals("com.heyzap.android")) {
							CheckinHub.hideRealtimeNotification();	
						}
					}

					oldTopMostPackage = topMostPackage;
				}
			}
		};
		processWatcherThread.setPriority(Thread.MIN_PRIORITY);
		processWatcherThread.start();

		new Thread(null, new Runnable() {
			@Override
			public void run() {
				tryC2DM();

				while(true) {

					synchronized(notificationWaiter) {
						try {
							notificationWaiter.wait(1000 * 60 * 15); // 15 Minutes
							while(backgroundTasksPaused) {
								notificationWaiter.wait();
							}
						} catch (Exception e) {
						}
					}

				    
					if (tryC2DM()) return;

					HeyzapNotification.checkNotifications(HeyzapService.this);
				}				
			}
		}, "AlarmService_Service").start();

		// These are in local time
		Date morningTime = getPollTime("service_morning_poll_2", com.heyzap.android.util.Utils.generateRandomDate(9, 13));
		Date eveningTime = getPollTime("service_evening_poll_2", com.heyzap.android.util.Utils.generateRandomDate(16, 20));



		for (int i = 0; i < 2; i++){
			Date d;
			if (i == 0)
				d = morningTime;
			else
				d = eveningTime;
			
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

			Intent notificationIntent = new Intent("com.heyzap.android.GET_NOTIFICATIONS");
			notificationIntent.addCategory(i == 0 ? "morning" : "evening");
			PendingIntent sender = PendingIntent.getBroadcast(this, 0, notificationIntent, 0);

			am.setRepeating(AlarmManager.RTC_WAKEUP, d.getTime(), AlarmManager.INTERVAL_DAY, sender);
		}

		Long lastChecked = HeyzapNotification.getLastChecked();
		if (0 < lastChecked && lastChecked < (System.currentTimeMillis() + (1000 * 60 * 60 * 30))) {
			HeyzapNotification.checkNotifications(HeyzapService.this, "timeout");
		}
		
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				turboProcessWatcher(2000);
			}
		}, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        this.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                screenOn = false;
                pauseProcessWatcher();
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        this.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                screenOn = true;
                resumeProcessWatcher();
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_ON));

        new Thread(new Runnable() {
		    public void run() {
			    ContactCache.preload();
            }

        }).start();

        SharedPreferences prefs = PrefsUtils.getPrefs();
        prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
             @Override
             public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                 if(key.equals("play_notification_enabled")){
                	 onPlayNotification(HeyzapService.this);
                 }
             }
        });
		    	    
        onPlayNotification(this);


		
	}
	
	private Date getPollTime(String key, Date _default){
		Date pollTime;
		Long milli = PrefsUtils.getPrefs().getLong(key, 0L);
		if (milli == 0L){
			pollTime = _default;
			PrefsUtils.getPrefs().edit().putLong(key, _default.getTime()).commit();
		} else {
			pollTime = new Date(milli);
		}
			
		Date newTimeToPoll = new Date();
		newTimeToPoll.setHours(pollTime.getHours());
		newTimeToPoll.setMinutes(pollTime.getMinutes());
		if (newTimeToPoll.before(new Date())){ //if time is past, queue tomorrow
			Calendar c = Calendar.getInstance();
			c.setTime(newTimeToPoll);
			c.add(Calendar.DATE, 1);
			newTimeToPoll = c.getTime();
		}
		return newTimeToPoll;
	}
	
	public static void onPlayNotification(Context context){
		if (PrefsUtils.getPrefs().getBoolean("play_notification_enabled", true)){
            OngoingPlayNotification.EnsureNotification(context);
		} else{
			OngoingPlayNotification.RemoveNotification(context);
		}
	}

    public IBinder onBind(Intent i) {
		return processWatcherBinder;
    }

	public static synchronized void setSkipPopupForGame(String packageName) {
		HeyzapService.skipPopupPackage = packageName;
	}

    public static boolean getIsInForeground() {
        return inForeground;
    }

    /**
     * Make the service start up in the foreground. This means that it will have a request to stay alive.
     */
    public static void setForeground(int notificationID, Notification notif) {
        if (getInstance() != null) {
            if (!getIsInForeground()) {
                getInstance().startForeground(notificationID, notif);
                inForeground = true;
            }
        }
    }

    /**
     * Make the service stop the in the foreground. If the is no other request to stay alive,
     * the service can be killed automatically after this call.
     */
    public static void stopForeground() {
        if (getInstance() != null) {
            if (getIsInForeground()) {
                getInstance().stopForeground(true);
                inForeground = false;
            }
        }
    }
}
