/*
 * Shows a check-in bar at the top of the screen for a game, and checks the user in automatically
 * unless they interact with it. The constructor inflates the layout, keeps three state views
 * (intro, main, action) in states, with currentState naming the visible one, and schedules two
 * timers. After 1.5 s the bar slides to the main state; after 6 s goAwayRunnable posts the
 * check-in and slides the bar away. Tapping the main area cancels that timer and opens a message
 * box with share toggles; Done or the keyboard send action then posts the check-in, and an outside
 * touch fires goAwayRunnable early. setAnalyticsParams must be called before any check-in runs.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.ShareHandler;
import com.heyzap.android.activity.CheckinForm;
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.view.ClickableToast;

import java.util.HashMap;

import org.json.heyzap.JSONObject;

public class CheckinShareDialog extends ClickableToast {
	private ProgressBar checkinSpinner;
	private ImageView checkinSuccess;
	/**
	 * Read only by setLoading, where it decides whether the spinner or the success icon shows.
	 */
	private boolean isLoading = true;
	/**
	 * Last known network location, read once in the constructor. It can stay null, and checkin
	 * then sends no coordinates.
	 */
	private Location loc;
	private HashMap<String, String> analyticsParams;
    /**
     * Maps each state name to its view. Every states.get(currentState) call relies on currentState
     * being one of the three keys put here.
     */
    private HashMap<String, View> states = new HashMap<String, View>();
    private String currentState = "intro";
	private final RelativeLayout wrapper;
	/**
	 * Pending automatic check-in. It is set to null once it has run or Done is pressed, which
	 * stops onTouchEvent from checking in a second time.
	 */
	private Runnable goAwayRunnable;
	ShareHandler checkinHandler;
	
	/**
	 * Back or Home hides the bar, but the listener returns false so the key event still reaches
	 * the rest of the system.
	 */
	View.OnKeyListener mkeylistener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
				hide();
			}
			return false;
		}
	};
	

	public CheckinShareDialog(Context context, final Game game) {
		super(context);

		// Must come first: setContentView makes the inflated layout the only child, and every
		// findViewById below searches that layout.
		setContentView(R.layout.checkin_share_dialog);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnKeyListener(mkeylistener);
		final Game _game = game;


        states.put("intro", findViewById(R.id.state_intro));
        states.put("main", findViewById(R.id.state_main));
        states.put("action", findViewById(R.id.state_action));

		wrapper = (RelativeLayout)findViewById(R.id.wrapper);
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		ViewGroup.LayoutParams lp = wrapper.getLayoutParams();
		// The bar is as wide as the shorter screen side. On a 480x800 display it is 480 wide in
		// either orientation.
		lp.width = Math.min(display.getWidth(),display.getHeight());
		wrapper.setLayoutParams(lp);

		checkinSpinner = (ProgressBar)findViewById(R.id.checkin_spinner);
		checkinSuccess = (ImageView)findViewById(R.id.checkin_success);
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.checkin_share_bar);
		final EditText checkinMessageBox = (EditText)findViewById(R.id.checkin_message);
		final View checkinMessageMask = findViewById(R.id.checkin_message_mask);
		final TextView checkinMessage = (TextView)findViewById(R.id.checkin_message);
		final LinearLayout smallShareIcons = (LinearLayout)findViewById(R.id.smallShareIcons);
		ImageView view = (ImageView)findViewById(R.id.ic_facebook);
		ImageView shareIconTwitter = (ImageView) findViewById(R.id.ic_twitter);
		// The Twitter icon and row are hidden, so Twitter sharing can only be on if its toggle is
		// checked some other way.
		shareIconTwitter.setVisibility(View.GONE);

		final LinearLayout shareRows = (LinearLayout)findViewById(R.id.share_rows);
		final Button exploreBtn = (Button)findViewById(R.id.btn_explore);
		final Button doneBtn = (Button)findViewById(R.id.btn_done);
		final View facebookRow = findViewById(R.id.share_facebook_row);
		final View twitterRow = findViewById(R.id.share_twitter_row);
		twitterRow.setVisibility(View.GONE);
		final View locationRow = findViewById(R.id.share_location_row);
		final CheckBox facebookToggle = (CheckBox)findViewById(R.id.share_facebook_checkbox);
		final CheckBox twitterToggle = (CheckBox)findViewById(R.id.share_twitter_checkbox);
		final CheckBox locationToggle = (CheckBox)findViewById(R.id.share_location_checkbox);

		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			String provider = LocationManager.NETWORK_PROVIDER;
			// Returns whatever the network provider last cached, or null if it has none.
			loc = locationManager.getLastKnownLocation(provider);
        // if no network location, hide option
		} else {
			if (locationToggle != null) {
				// Without network location the location row is removed from the layout.
				locationRow.setVisibility(View.GONE);
				locationToggle.setChecked(false);
            }
		}

        checkinMessageBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ac_checkin_message_icon, 0, 0, 0);

        final View.OnClickListener switchToMain = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("slide up then down");
                // Slides the bar up, waits 400 ms so the animation can play, then swaps the
                // visible state to main and slides the bar back down.
                wrapper.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        states.get(currentState).setVisibility(View.GONE);
                        currentState = "main";
                        states.get(currentState).setVisibility(View.VISIBLE);
                        wrapper.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_down));
                    }
                }, 400);
            }
        };
        View.OnClickListener mainClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any interaction cancels the pending 6-second auto check-in. The goAwayRunnable
                // field keeps its value, so an outside touch still runs it.
                removeCallbacks(goAwayRunnable);
                Animation expandRight = AnimationUtils.loadAnimation(getContext(), R.anim.horizontal_shrink);
                Animation slideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_top);

                checkinMessageMask.setVisibility(View.GONE);
                smallShareIcons.startAnimation(expandRight);
                // hack to give expandRight a run before moving
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        smallShareIcons.setVisibility(View.GONE);
                        checkinMessage.setHint("Comment on your check in");
                    }
                }, 500);
                // The message box starts disabled behind a mask. Here it is enabled, focused and
                // given the soft keyboard, and the share rows slide in below it.
                checkinMessageBox.setEnabled(true);
                checkinMessageBox.setFocusableInTouchMode(true);
                checkinMessageBox.requestFocus();
                InputMethodManager imm = (InputMethodManager)checkinMessageBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(checkinMessageBox, 0);
                shareRows.setVisibility(View.VISIBLE);
                shareRows.startAnimation(slideDown);
            }
        };

        states.get("main").setOnClickListener(mainClickListener);

        checkinMessageMask.setOnClickListener(mainClickListener);

        checkinMessageBox.setOnKeyListener(mkeylistener);
        // NO_EXTRACT_UI stops the keyboard from taking over the screen in landscape. ACTION_SEND
        // makes the enter key report the action handled below.
        checkinMessageBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);

        // Shared by the Done button and the keyboard send action. It clears goAwayRunnable first
        // so a later outside touch cannot post a second check-in.
        final Runnable checkinShareDone = new Runnable() {
            @Override
            public void run() {
                Analytics.event("checkin-share-done-clicked");
                removeCallbacks(goAwayRunnable);
                goAwayRunnable = null;
                states.get(currentState).setVisibility(View.GONE);
                shareRows.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
                currentState = "action";
                states.get(currentState).setVisibility(View.VISIBLE);
                // Sends the typed message and the three toggle states. After 1750 ms the bar
                // slides away, which leaves the action state on screen briefly.
                checkin(_game, checkinMessageBox.getText().toString(), facebookToggle.isChecked(), twitterToggle.isChecked(), locationToggle.isChecked());
                removeWithSlideUpAfter(1750);
                InputMethodManager inputManager = (InputMethodManager)checkinMessageBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard, since the box is about to disappear.
                inputManager.hideSoftInputFromWindow(checkinMessageBox.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            }
        };

        checkinMessageBox.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                Logger.log("EDITOR ACTION CLICKED",actionId);
                boolean handled = false;
                // Only the send action is consumed. Any other action returns false so the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    checkinShareDone.run();
                    handled = true;
                }
                return handled;
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(View arg0) {
                checkinShareDone.run();
            }
        });
		
		// when the explore (old done) btn is clicked
		exploreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
			public void onClick(View v) {
				Analytics.event("checkin-share-explore-clicked");
				// Closes the bar without animation before opening the game details.
				remove();
	        	Intent i = new Intent(getContext(), GameDetails.class);
	        	i.putExtra("game", _game);
	        	// NEW_TASK lets startActivity succeed even when this view's context is not an
	        	// Activity.
	        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	getContext().startActivity(i);
			}
            
        });
		
		
		// A user who is not registered or has no Facebook connection gets the bar hidden. Toggling
		// the box on then fires the checked-change listener, which opens the full check-in form.
		facebookRow.setOnClickListener(new View.OnClickListener() { @Override
			public void onClick(View arg0) {
				Analytics.event("checkin-share-facebook-row-clicked");
				
				if (!CurrentUser.isRegistered() || !CurrentUser.get().isFacebookConnected()) {
					hide();
				}
				facebookToggle.toggle();
			}
		});
		
		// Clicking the checkbox itself already toggles it, so this only repeats the Facebook check
		// and hides the bar when needed.
		facebookToggle.setOnClickListener(new View.OnClickListener() { @Override
			public void onClick(View arg0) {
				Analytics.event("checkin-share-facebook-row-clicked");
				if (!CurrentUser.isRegistered() || !CurrentUser.get().isFacebookConnected()) {
					hide();
				}
			}
		});
		
		twitterRow.setOnClickListener(new View.OnClickListener() { @Override
			public void onClick(View arg0) {
				Analytics.event("checkin-share-twitter-row-clicked");
				if (!CurrentUser.isRegistered() || !CurrentUser.get().isTwitterConnected()) {
					hide();
				}
				twitterToggle.toggle();
			}
		});
		
		locationRow.setOnClickListener(new View.OnClickListener() { @Override
			public void onClick(View arg0) {
				Analytics.event("checkin-share-clicked");
				locationToggle.toggle();
			}
		});
		
        // Turning Facebook sharing on without a connected account hands off to the check-in form,
        // passing the current message and true for Facebook.
        facebookToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {
					if (!CurrentUser.isRegistered() || !CurrentUser.get().isFacebookConnected()) {
						launchCheckinForm(game, checkinMessageBox.getText().toString(), true, twitterToggle.isChecked(), locationToggle.isChecked());
					}
				}
			}
        });
		// Same hand-off as for Facebook, with Twitter forced to true.
		twitterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {
					if (!CurrentUser.isRegistered() || !CurrentUser.get().isTwitterConnected()) {
						launchCheckinForm(game, checkinMessageBox.getText().toString(), facebookToggle.isChecked(), true, locationToggle.isChecked());
					}
				}
			}
        });
		
		
		// Restores the last saved location choice, defaulting to checked. goAwayRunnable saves it
		// again when it runs.
		locationToggle.setChecked(PrefsUtils.getPrefs().getBoolean("share-location-pref", true));
		
		// Nulls itself before checking in, so a repeat outside touch cannot run it twice. It then
		// stores the location preference asynchronously and slides the bar away.
		goAwayRunnable = new Runnable() { @Override
			public void run() {
				Logger.log("yy goAwayRunnable (so check in)");
				removeCallbacks(goAwayRunnable);
				goAwayRunnable = null;
				PrefsUtils.asyncCommit(PrefsUtils.getPrefs().edit().putBoolean("share-location-pref", locationToggle.isChecked()));
				checkin(_game, checkinMessageBox.getText().toString(), facebookToggle.isChecked(), twitterToggle.isChecked(), locationToggle.isChecked());
				removeWithSlideUp();
			}
		};

        // Any RuntimeException from scheduling is swallowed. The constructor still completes, and
        // that timer simply never fires.
        try {
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchToMain.onClick(null);
                }
            }, 1500);
        }catch(RuntimeException e) {
        }

        try {
            // Auto check-in 6 s after construction, unless a tap or Done cancels it first.
            this.postDelayed(goAwayRunnable, 6000);
        }catch(RuntimeException e) {
        }
	}



	/**
	 * Stores the map by reference. checkin reads its "checkin-type" entry and copies it for the
	 * success event.
	 */
	public void setAnalyticsParams(HashMap<String, String> hashMap) {
		this.analyticsParams = hashMap;
	}
	
	
	/**
	 * Posts one check-in. It identifies the game by its logical package when one exists, otherwise
	 * by its package name, and sends the share flags as "1" or "0".
	 */
	private void checkin(final Game game, String message, boolean shareOnFacebook, boolean shareOnTwitter, boolean shareLocation) {
		if (CurrentUser.isRegistered()) {
			// Bumps the local check-in count before the request, whether or not the request
			// succeeds.
			CurrentUser.get().incrementCheckins();
		}
		HeyzapRequestParams params = new HeyzapRequestParams();
		if (game.getLogicalPackage() != null) {
			params.put("logical_game_context_package", game.getLogicalPackage());
		} else {
			params.put("game_context_package", game.getPackageName());
		}
		params.put("message", message);
		params.put("checkin_type", analyticsParams.get("checkin-type"));
		params.put("share_facebook", shareOnFacebook ? "1" : "0");
		params.put("share_twitter", shareOnTwitter ? "1" : "0");
		Logger.log("location share ", shareLocation);
		// Coordinates and accuracy are sent only if the user chose to share and a cached location
		// was found.
		if (shareLocation && loc != null) {
			params.put("location_lat", Double.toString(loc.getLatitude()));
	        params.put("location_long", Double.toString(loc.getLongitude()));
			params.put("location_accuracy", Double.toString(loc.getAccuracy()));
		}
		
		// Posted with a null context and only a success handler, so a failed request shows
		// nothing.
		HeyzapRestClient.post(null, "checkin", params, new HeyzapResponseHandler() {
        	@Override
			public void onSuccess(JSONObject response) {
				// A rate-limited response is ignored. Otherwise the completion dialog appears only
				// when the response carries rewards.
				if (!response.optBoolean("checkin_rate_limited")) {
		    		CheckinCompleteDialog.fromJSON(HeyzapApplication.getContext(), game, response, false, true).showIfRewards();

					// Copies the map so adding "auto-checkin" does not change the caller's stored
					// parameters.
					HashMap<String, String> analyticsParams = new HashMap<String, String>(CheckinShareDialog.this.analyticsParams);
					analyticsParams.put("auto-checkin", "true");
					Analytics.event("checkin-success", analyticsParams);
				}
        	}
        });
	}
	
	/**
	 * Opens the full check-in form with the current draft and share choices. Only the package name
	 * identifies the game here.
	 */
	private void launchCheckinForm(Game game, String message, boolean shareOnFacebook, boolean shareOnTwitter, boolean shareLocation) {
		Analytics.event("checkin-share-checkin-form-launched");
		Intent i = new Intent(getContext(), CheckinForm.class);
		i.putExtra("packageName", game.getPackageName());
		i.putExtra("message", message);
		i.putExtra("shareOnFacebook", shareOnFacebook);
		i.putExtra("shareOnTwitter", shareOnTwitter);
		i.putExtra("shareLocation", shareLocation);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(i);
	}
	

	
	/**
	 * Replaces any existing children with the newly inflated layout, so findViewById only finds
	 * views from layoutId.
	 */
	public void setContentView(int layoutId) {
		this.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(layoutId, null);
		addView(layout);
	}
	
	@Override
	public WindowManager.LayoutParams getWmParams() {
		WindowManager.LayoutParams params = super.getWmParams();
		
		// Pins the bar to the top. The flags replace any set by the superclass.
		params.gravity = Gravity.TOP;
		params.verticalMargin = 0f;
		// NOT_TOUCH_MODAL lets touches outside the bar reach windows behind it, and
		// WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE.
		params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		return params;
    }
	
	
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// ACTION_MASK strips the pointer-index bits before the comparison.
		if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_OUTSIDE) {
			if (goAwayRunnable != null) {
				// An outside touch triggers the automatic check-in at once, as long as it has not
				// already run or been cleared by Done.
				goAwayRunnable.run();
			}
		}
		return super.onTouchEvent(motionEvent);
	}
	

	@Override
	public void show() {
		// Slides the wrapper in from the top each time the bar is shown.
		super.show();
		final Animation slide = AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_top);
		Logger.log("starting slide in");
		wrapper.startAnimation(slide);
	}
	
	public void remove() {
		// Hides immediately, with no animation; the slide-up variants below end here.
		super.hide();
	}
	
	public void removeWithSlideUp() {
		wrapper.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
		// Waits 350 ms so the slide-up animation plays before the bar is removed.
		postDelayed(new Runnable() { @Override
			public void run() {
				remove();
			}
		}, 350);
	}
	
	/**
	 * For example, 1750 starts the slide-up 1.75 s from now, and the bar is gone about 350 ms
	 * later.
	 */
	public void removeWithSlideUpAfter(int milliseconds) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				removeWithSlideUp();
			}
		}, milliseconds);
	}
	
	public void setLoading(boolean b) {
		isLoading = b;
		// The spinner and the success icon are always opposite: exactly one of them is visible.
		checkinSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		checkinSuccess.setVisibility(isLoading ? View.GONE : View.VISIBLE);
	}

}
