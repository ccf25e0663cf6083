/*
 * Shows a check-in form for one game, built from the extras of the intent that opened it, and
 * submits the check-in through a ShareHandler. onCreate sends the launch intent into onNewIntent,
 * which reads the game, source flags, prefill text and an optional screenshot, then calls
 * setupView to rebuild the layout, the widget fields and the handler. The handler calls back into
 * checkinComplete, which shows the result dialog, resumes the game and finishes after a short
 * delay. A static hash of the last intent decides whether the share toggles are reset from that
 * intent's extras or left alone.
 */
package com.heyzap.android.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.ShareHandler;
import com.heyzap.android.dialog.CheckinCompleteDialog;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.CheckinManager;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.PrefsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class CheckinForm extends HeyzapActivity {

	public static final int CHECKIN_SUCCESS = 1;
	public static final int CHECKIN_WAITING = 21;

	/**
	 * Long side of the screenshot thumbnail in dp; setupView multiplies it by display density to
	 * get pixels.
	 */
	private static final float SCREENSHOT_SIDE = 64f;
	/**
	 * Short side as a fraction of the long side, so the thumbnail's short side is 64 * 0.66 =
	 * 42.24 dp before scaling.
	 */
	private static final float SCREENSHOT_ALT_SIDE_RATIO = 0.66f;

	/**
	 * Appended to the game's app data directory to find the screenshot image; the file is deleted
	 * once it has been decoded.
	 */
	private static final String SCREENSHOT_PATH = "/files/hzSdkImage.png";
	/**
	 * Static so it outlives each activity instance; onNewIntent compares each intent's hashCode
	 * with it to tell a new launch from one delivered again. It starts at 0.
	 */
	private static int lastKnownIntent = 0; 
	
	private EditText commentBox;
	private CheckBox facebookToggle;
	private CheckBox twitterToggle;
	CheckBox locationToggle;
	private CheckBox autoCheckinToggle;

	RelativeLayout locationRow;
	
	ShareHandler checkinHandler;
	
	private ComponentName callbackComponent;
	private boolean fromSDK = true;
	private boolean fromPrompt = false;
	private boolean fromDetails = true;
	private boolean fromInstall = false;

	private String prefillMessage = null;

	/**
	 * When non-null, setupView picks the screenshot layout and the submitted params can carry the
	 * image.
	 */
	private Bitmap attachedImage = null;

	HashMap<String, String> analyticsParams;
	
	private Game game;
	private String imageUrl;

	private ImageView screenshotOverlay;
	/**
	 * Shared by onScreenshotClick, its touch listener and onKeyDown so that Back closes an open
	 * overlay before doing anything else.
	 */
	private boolean overlayIsOpen = false;

    /**
     * The next four values come from the newest distinct intent; setupView applies the three share
     * flags to the toggles only when resetView is true.
     */
    private boolean resetView = true;
    private boolean shareOnTwitter = false;
    private boolean shareOnFacebook = false;
    private boolean shareLocation = false;

	/**
	 * Set by the first setupView, so onNewIntent can push new toggle values onto widgets that are
	 * already showing.
	 */
	private boolean viewOnScreen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Analytics.eventWithUserState("checkin-form-shown");

		// Clicks on the install notification are counted before the activity is set up.
		if (getIntent() != null && getIntent().getExtras().containsKey("fromNotification")){
			Analytics.event("on-install-notification-click");
		}
        super.onCreate(savedInstanceState);

        // Sends the first intent down the same path as later ones, so parsing and layout happen in
        // one place.
        onNewIntent(getIntent());
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // commentBox is assigned in setupView, which onCreate always runs first through
        // onNewIntent.
        outState.putString("message", commentBox.getText().toString());
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger.log("new intent", intent, intent.getExtras());

        // Stores the new intent so that later getIntent calls see it and not the original launch
        // intent.
        setIntent(intent);

        Bundle extras = getIntent().getExtras();
        game = (Game) extras.getParcelable("game");

        // When the key is absent, fromSDK keeps its previous value, which starts as true.
        if (extras.containsKey("fromSDK")) {
            fromSDK = extras.getBoolean("fromSDK");
        }

        // fromPrompt only ever becomes true; a later intent without the flag does not clear it.
        if (extras.getBoolean("fromPrompt")) {
            fromPrompt = true;
        }

        // getBoolean returns false for a missing key, so fromDetails turns false unless the intent
        // carries true, and once false it stays false.
        if (!extras.getBoolean("fromDetails")) {
            fromDetails = false;
        }

        if (extras.containsKey("fromInstall")) {
        	fromInstall = extras.getBoolean("fromInstall");
        }

        // Without a parcelled game, a Game is built from the package name alone.
        if (game == null) {
            game = new Game(extras.getString("packageName"));
        }
        Logger.log("new game", game.getName());

        if (extras.containsKey("message")) {
            prefillMessage = extras.getString("message");
        }

        // Both key spellings are accepted. Package info is needed to find the game's data
        // directory. Because the file is deleted after decoding, a later intent finds no file and
        // keeps the bitmap already held.
        if (extras.containsKey("hasImage") || extras.containsKey("has_image")) {
        	if (game.getPackageInfo() != null) {
        		String filePath = game.getPackageInfo().applicationInfo.dataDir
        							+ SCREENSHOT_PATH;
        		File file = new File(filePath);

        		if (file.exists()) {
        			BitmapFactory.Options options = new BitmapFactory.Options();
        			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        			attachedImage = BitmapFactory.decodeFile(filePath, options);
        			file.delete();
        		}
        	}
        }

        // A new hash means a new request, so the share flags are read again. The same intent
        // delivered again sets resetView false, and setupView then leaves Facebook and Twitter at
        // their layout defaults and location at the stored preference.
        if (lastKnownIntent != intent.hashCode()){
            lastKnownIntent = intent.hashCode();
            resetView = true;
            shareOnFacebook = extras.getBoolean("shareOnFacebook");
            shareOnTwitter = extras.getBoolean("shareOnTwitter");
            shareLocation = extras.getBoolean("shareLocation");

            // Only when the form is already shown; setupView below applies the same values again
            // to the widgets it creates.
            if (viewOnScreen){
                onResetToggles();
            }
        } else {
            resetView = false;
        }

        setupView();
    }

    /**
     * Replaces the whole content view on every call, so every widget field and checkinHandler is
     * recreated and the old ones must not be kept.
     */
    public void setupView(){
    	Logger.log("setup view called");
        if (attachedImage == null) {
            setContentView(R.layout.checkin_form);  // standard
        } else {
            setContentView(R.layout.checkin_form_screenshot);  // contains a screenshot
            findViewById(R.id.screenshot_block).setVisibility(View.VISIBLE);
            ImageView ssImageView = (ImageView) findViewById(R.id.game_image);
            ssImageView.setImageBitmap(attachedImage);

            float scale = this.getResources().getDisplayMetrics().density;

            // Landscape when wider than tall. At density 2.0 a landscape shot gets 64*2 = 128 px
            // by 64*0.66*2 = 84.48, cast to 84 px; a portrait shot swaps the two.
            boolean landOrientation = attachedImage.getWidth() > attachedImage.getHeight();

            // set thumbnail size
            float width = (landOrientation ? SCREENSHOT_SIDE : SCREENSHOT_SIDE * SCREENSHOT_ALT_SIDE_RATIO) * scale;
            float height = (landOrientation ? SCREENSHOT_SIDE * SCREENSHOT_ALT_SIDE_RATIO : SCREENSHOT_SIDE) * scale;
            android.widget.RelativeLayout.LayoutParams ssLayoutParams = new RelativeLayout.LayoutParams( (int) width, (int) height);
            ssImageView.setLayoutParams(ssLayoutParams);
        }

        showHeaderBar();

        setAllowDialogs(false);
        viewOnScreen = true;
        // Keeps the soft keyboard hidden when the form opens, even though it has a text box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (fromInstall) {
        	TextView welcomeTextView = (TextView) findViewById(R.id.welcome_message);
        	String welcomeMessage = "Hi there, and welcome to Heyzap! Share that you are playing " +
        			                game.getName() + " with your friends by checking in below.";

        	// With a screenshot attached, the welcome text talks about the screenshot instead of
        	// the game name.
        	if (attachedImage != null) {
        		welcomeMessage = "Hi there, and welcome to Heyzap! Share your screenshot with your " +
        						 "friends by checking in below.";
        	}

            welcomeTextView.setText(welcomeMessage);
            welcomeTextView.setVisibility(View.VISIBLE);
        }

        // set name and icons
        ((TextView) findViewById(R.id.game_title)).setText(game.getName());
        ((SmartImageView) findViewById(R.id.game_icon)).setImage(game.getIcon(), Integer.valueOf(R.drawable.default_games_icon));
        
        if(!fromDetails){
        	((TextView) findViewById(R.id.play_and_checkin)).setText("Check in");
        }

        commentBox = ((EditText) findViewById(R.id.checkin_message));
        facebookToggle = (CheckBox) findViewById(R.id.facebook_toggle_button);
		twitterToggle = (CheckBox) findViewById(R.id.twitter_toggle_button);
		locationToggle = (CheckBox) findViewById(R.id.location_toggle_button);
		locationRow = (RelativeLayout) findViewById(R.id.location_row);
		autoCheckinToggle = (CheckBox) findViewById(R.id.auto_checkin_toggle_button);

		// The stored location choice is the starting value; the resetView branch below replaces it
		// with the intent's flag.
		locationToggle.setChecked(PrefsUtils.getPrefs().getBoolean("share-location-pref", true));

        // A prefilled message also hides the auto-check-in row.
        if (prefillMessage != null) {
            commentBox.setText(prefillMessage);
            findViewById(R.id.auto_checkin_toggle_row).setVisibility(View.GONE);
        }

        // On a new intent the extras win. A missing key reads as false and unchecks that toggle.
        if (resetView){
            facebookToggle.setChecked(shareOnFacebook);
            twitterToggle.setChecked(shareOnTwitter);
            locationToggle.setChecked(shareLocation);
        }

		// The state is set before the listener is attached, so the initial setChecked does not add
		// or remove the package.
		autoCheckinToggle.setChecked(CheckinManager.instance().shouldAutoCheckin(game.getPackageName()));
		autoCheckinToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					CheckinManager.instance().addAutoCheckinPackage(game.getPackageName());
				} else {
					CheckinManager.instance().removeAutoCheckinPackage(game.getPackageName());
				}
			}
		});

		// Runs at submit time, so it sends the comment text and checkbox state as they are then,
		// not as they are when setupView runs.
		ShareHandler.ParamSetter paramSetter = new ShareHandler.ParamSetter() {
			@Override
			public void setParams(HeyzapRequestParams params) {
		        params.put("message", commentBox.getText().toString());
		        params.put("prefill_message", prefillMessage);

		        if (attachedImage != null) {
		        	// This checkbox exists only in the screenshot layout, which is the one chosen
		        	// when attachedImage is non-null.
		        	Boolean attachImageToggled = ((CheckBox) findViewById(R.id.game_image_attached_toggle)).isChecked();

		        	if (attachImageToggled) {
		        		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        		// PNG is lossless, so the quality argument of 0 has no effect; the whole
		        		// encoded image is held in memory as the upload stream.
		        		attachedImage.compress(Bitmap.CompressFormat.PNG, 0, bos);
		        		byte[] bitmapData = bos.toByteArray();
		        		ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapData);
		        		params.put("image", inputStream);
		        	}
		        }
			}
		};
		// The handler takes the toggles and the location row, and passes its response to
		// checkinComplete.
		checkinHandler = new ShareHandler(this, game, paramSetter, facebookToggle, twitterToggle, locationToggle, "checkin", "Checking in...", locationRow) {
			@Override
			public void onComplete(JSONObject response) {
				checkinComplete(response);
			}
		};
    }

    public void onResetToggles(){
    	if (facebookToggle != null){
    		facebookToggle.setChecked(shareOnFacebook);
    	}

        if (twitterToggle != null){
            twitterToggle.setChecked(shareOnTwitter);
        }

        if (locationToggle != null){
            locationToggle.setChecked(shareLocation);
        }
    }

	@Override
	public void onStart() {
		super.onStart();
        // Flurry session calls are posted with postAsync instead of running inline in the
        // lifecycle callback.
        HeyzapApplication.postAsync(new Runnable(){ public void run(){
        	FlurryAgent.setCaptureUncaughtExceptions(false);
        	FlurryAgent.setLogEnabled(false);
        	FlurryAgent.onStartSession(CheckinForm.this, "FLURRY_API_KEY");
        }});

    }

    @Override
	public void onStop() {
		super.onStop();
		HeyzapApplication.postAsync(new Runnable(){ public void run(){
			FlurryAgent.onEndSession(CheckinForm.this);
		}});
    }

    @Override
    public void onDestroy() {
    	checkinHandler.destroyDialogs();
        super.onDestroy();
    }

    /**
     * Opens the screenshot full size over the form. Any touch on it removes it and clears the
     * shared field and flag that onKeyDown also checks.
     */
    public void onScreenshotClick(View v) {
    	FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_frame);

		screenshotOverlay = new ImageView(this);
		screenshotOverlay.setBackgroundColor(0xFF000000);
		screenshotOverlay.setImageBitmap(attachedImage);
		screenshotOverlay.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.scale_down));

				FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_frame);
				mainFrame.removeView(v);

				screenshotOverlay = null;
				overlayIsOpen = false;
				return true;
			}
		});

		overlayIsOpen = true;

		screenshotOverlay.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_up));
		mainFrame.addView(screenshotOverlay);
	}

    /**
     * A JSON error keeps the current game. In the standard layout the attach checkbox is absent,
     * so the dialog is told false.
     */
    private void checkinComplete(JSONObject checkinResponse){
    	try {
            if (checkinResponse.has("game")) {
                game = Game.createOrUpdate(checkinResponse.getJSONObject("game"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Boolean attachImageToggled = false;
        if (findViewById(R.id.game_image_attached_toggle) != null) {
        	attachImageToggled = ((CheckBox) findViewById(R.id.game_image_attached_toggle)).isChecked();
        }

        CheckinCompleteDialog dialog = CheckinCompleteDialog.fromJSON(CheckinForm.this, game, checkinResponse, attachImageToggled, true);
        // From the details screen the dialog shows only when there are rewards; otherwise it is
        // always shown.
        if (fromDetails) {
            dialog.showIfRewards();
        } else {
            dialog.show();
        }
        if (game != null) {
            CheckinManager.skipPackageWhenFromHeyzap(game.getPackageName());
        }
        game.resumeOrLaunch(this);
        // The game is resumed first, then the form closes one second later.
        delayedFinish();
    }

    /**
     * Opens the check-in hub for the same package and closes the form.
     */
    public void onExplore(View v) {
        Intent checkinHubActivity = new Intent(this, CheckinHub.class);
        checkinHubActivity.putExtra("packageName", game.getPackageName());
        startActivity(checkinHubActivity);
        finish();
    }

    /**
     * Submits like checkin but does not save the location preference or count the check-in.
     */
    public void enableAutoCheckin(View v) {
    	checkinHandler.submit();
    }

    public void checkin(View v) {

    	// Saves the location choice, which the next form reads in setupView as its starting value.
    	PrefsUtils.asyncCommit(PrefsUtils.getPrefs().edit().putBoolean("share-location-pref", locationToggle.isChecked()));
    	if(CurrentUser.isRegistered()){
    		CurrentUser.get().incrementCheckins();
    	}
    	checkinHandler.submit();
    }

    @Override
    public void onLoginComplete(int requestCode, int resultCode) {
        Logger.log("login complete", requestCode, resultCode);
        // Passes the login request code to the handler so it can carry on with its share.
        checkinHandler.onLoginComplete(requestCode);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void delayedFinish() {
		// Posted on the content view with a 1000 ms delay, so the dialog and the game launch can
		// start before the form closes.
		findViewById(android.R.id.content).postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

    public void delayedFinishEverything() {
		findViewById(android.R.id.content).postDelayed(new Runnable() {
			@Override
			public void run() {
				finishEverything();
			}
		}, 1000);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here only for SDK launches; other launches go straight to the default
        // behaviour.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && fromSDK) {

        	// removes the screenshot overlay if the user presses the back button
        	if (overlayIsOpen && screenshotOverlay != null) {
        		screenshotOverlay.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_down));
        		FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_frame);
        		mainFrame.removeView(screenshotOverlay);

        		screenshotOverlay = null;
        		overlayIsOpen = false;
        		return true;
        	}

            // If the game has a package and is not already in the background it is launched and
            // the form closes after a delay; otherwise finishEverything runs.
            if ((game.getPackageName() != null) && !game.isInBackground(this)) {
                game.launch(this);
                delayedFinish();
            }else{
            	finishEverything();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Row click handlers flip the matching checkbox, so a tap anywhere on the row works like a tap
     * on the box.
     */
    public void toggleFacebook(View v) {
        ((CheckBox) findViewById(R.id.facebook_toggle_button)).toggle();
    }
    // For tapping on toggle toggles it
    public void toggleTwitter(View v) {
        ((CheckBox) findViewById(R.id.twitter_toggle_button)).toggle();
    }

    public void toggleLocation(View v) {
        ((CheckBox) findViewById(R.id.location_toggle_button)).toggle();
    }

    public void toggleAutoCheckin(View v) {
        ((CheckBox) findViewById(R.id.auto_checkin_toggle_button)).toggle();
    }

    @Override
    public void finish() {
    	// finish and delayedFinish both mark the game's package through CheckinManager before the
    	// activity closes.
    	if (game != null) {
            CheckinManager.skipPackageWhenFromHeyzap(game.getPackageName());
    	}
    	super.finish();
    }
}
