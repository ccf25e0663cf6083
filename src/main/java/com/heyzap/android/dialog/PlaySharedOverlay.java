/*
 * Shows a top-of-screen overlay after a game play is shared, posts a "play-share" checkin for a
 * logged-in user, and, for games without leaderboards, shows online-player stats with three player
 * icons. The constructor picks the button text and click targets from login state, leaderboard
 * status and didComment, then either reuses the static player cache or requests fresh stats.
 * ImageResponseHandler fills that static cache and calls showGameInfo, while ShareResponseHandler
 * reacts to the checkin reply. Every navigation goes through startActivity or
 * startProxiedActivity, and both end in hide, which plays a slide-up before removing the overlay.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.activity.Leaderboards;
import com.heyzap.android.activity.LoginSignupSplash;
import com.heyzap.android.activity.PlayFriendsNetworkSelector;
import com.heyzap.android.activity.PlaySharedOverlayComment;
import com.heyzap.android.activity.PlaySharedOverlayProxy;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.image.WrappedSmartImage;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.GameOverlayToast;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONObject;

public class PlaySharedOverlay extends GameOverlayToast {
	
	/**
	 * Static cache shared by every overlay: each pair is a player picture URL and whether that
	 * player is online. These are written only together with lastGamePackage and lastGameNanoTime,
	 * so a matching package means all three are set.
	 */
	private static Pair<String,Boolean> lastPlayer1, lastPlayer2, lastPlayer3;
	private static String lastGamePlayWithFriendsText, lastGameOnlineText;
	
	private static String lastGamePackage;
	private static long lastGameNanoTime;
	
	/**
	 * 10^9 ns * 60 * 60 = 3.6e12 ns. isCacheValid compares this against System.nanoTime, so the
	 * cache age is measured on a monotonic clock rather than wall time.
	 */
	private static final long CACHE_TIME_LIMIT_NS = 1000L * 1000L * 1000L * 60L * 60L; //1 hour
	private static boolean isCacheValid() {
		return System.nanoTime() - lastGameNanoTime < CACHE_TIME_LIMIT_NS;
	}
	
	private static Random random = new Random(System.currentTimeMillis());
	
	private final Game game;
	private final boolean didComment;
	
	/**
	 * Not final, because ImageResponseHandler may set it true after construction. The button
	 * listeners read it at click time, so a late response changes where a later tap goes.
	 */
	private boolean hasLeaderboards;
	
	public PlaySharedOverlay(Context context, final Game game, boolean didComment) {
		super(context);
		
		this.game = game;
		this.didComment = didComment;
		
		// Leaderboard status comes from a lookup by package name. When it is true, no stats are
		// loaded and the button becomes a challenge button.
		hasLeaderboards = com.heyzap.android.model.Package.getLeaderboardStatusByPackageName(game.getPackageName());
		
		setContentView(R.layout.play_overlay);
		
		findViewById(R.id.wrapper).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_top));
		// Default tap target for the whole overlay; the logged-out branch below replaces this
		// listener with a sign-in prompt.
		findViewById(R.id.wrapper).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, CheckinHub.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		
		// Without leaderboards, show the players-online info (cached or loaded)
		if (!hasLeaderboards) {
		
			// Cached stats are reused only for the same package within the hour. For example, a
			// second share of the same game 20 minutes later shows the row at once, with no
			// request.
			if(game.getPackageName().equals(lastGamePackage) && isCacheValid()) {
				showGameInfo();
			}
			else {
				loadGameInfo(game);
			}
		}
		
		CurrentUser user = CurrentUser.get();
		
		// A null user is treated as logged out: no checkin is posted and every button leads to
		// LoginSignupSplash.
		if (user != null) {
			SmartImage currentUserIcon = new WrappedSmartImage(user.getIcon());
			currentUserIcon.addFilter(new Filters.StreamGameIconFilter(35));
			SmartImageView currentUserIconView = (SmartImageView) findViewById(R.id.user_icon);
			currentUserIconView.setImage(currentUserIcon);
			currentUserIconView.setPadding(0, 0, 0, 0);
			
			Button comment = (Button)findViewById(R.id.comment);
			TextView status = (TextView)findViewById(R.id.play_share_status);
			
			if (hasLeaderboards) {
				status.setText("Play Shared!");
				comment.setCompoundDrawables(null, null, null, null);
				comment.setText("Challenge Friends");
				
				Analytics.event("play-shared-overlay-challenge", null);
			} else {
				// didComment turns the button into "View All", which opens GameDetails through the
				// proxy instead of the comment screen.
				if (didComment) {
					status.setText("Commented!");
					comment.setText("View All");
					
					Analytics.event("play-shared-overlay-commented", null);
				} else {
					status.setText("Play Shared!");
					comment.setText("Comment");
				}
			}
			
			comment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (hasLeaderboards) {
						HashMap<String, String> properties = new HashMap<String, String>();
						properties.put("user_logged_in", "true");

						Analytics.event("play-shared-overlay-challenges-click", properties);
						
						Intent intent = new Intent(getContext(), Leaderboards.class);
						intent.putExtra("game", game);
						intent.putExtra("tab", "all_players");
						intent.putExtra("show_launch_button", true);
						startActivity(intent);
					} else {
						if (didComment) {
							Intent intent = new Intent(getContext(), GameDetails.class);
							intent.putExtra("game", game);
							startProxiedActivity(intent, null);
						} else {
							Intent intent = new Intent(getContext(), PlaySharedOverlayComment.class);
							intent.putExtra("game", game);
							startActivity(intent);
						}
					}
				}
			});
			
			// The checkin is posted only on the logged-in path.
			postShare(game);
		} else {
			Button commentButton = (Button)findViewById(R.id.comment);
			commentButton.setText("Log in");
			commentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.event("play-shared-overlay-comment-click", null);
					
					Intent signupSplash = new Intent(getContext(), LoginSignupSplash.class);
					Intent followingIntent;
					// With leaderboards, the splash gets no "cta" extra; only the comment path
					// sets its prompt text.
					if (hasLeaderboards) {
						followingIntent = new Intent(getContext(), Leaderboards.class);
						followingIntent.putExtra("game", game);
						followingIntent.putExtra("show_launch_button", true);
					} else {
						followingIntent = new Intent(getContext(), PlaySharedOverlayComment.class);
						followingIntent.putExtra("game", game);
						signupSplash.putExtra("cta", "Sign In to comment");
					}
					// Both intents go to the proxy, the splash as the "intent" extra and the
					// chosen target as "followingIntent".
					startProxiedActivity(signupSplash, followingIntent);
				}
			});
			
			((TextView)findViewById(R.id.play_share_status)).setText("Welcome Back!");
			
			// While logged out, tapping the player row leads to sign-in before
			// PlayFriendsNetworkSelector; showGameInfo leaves this listener in place for
			// logged-out users.
			View displayPlayers = findViewById(R.id.display_players);
			displayPlayers.setClickable(true);
			displayPlayers.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.event("play-shared-overlay-pwf-click", null);
					
					Intent followingIntent = new Intent(getContext(), PlayFriendsNetworkSelector.class);
					followingIntent.putExtra("game", game);
					
					Intent signupSplash = new Intent(getContext(), LoginSignupSplash.class);
					signupSplash.putExtra("cta", "Sign In to Play with Friends");
					
					startProxiedActivity(signupSplash, followingIntent);
				}
			});
			
			View wrapper = findViewById(R.id.wrapper);
			wrapper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent signupSplash = new Intent(getContext(), LoginSignupSplash.class);
					signupSplash.putExtra("cta", "Sign In to Play with Friends");
					
					startActivity(signupSplash);
				}
			});
		}
		
		
		Analytics.eventDeviceLimited(10, "play-shared-overlay", null);
	}
	
	/**
	 * Local helper, not Activity.startActivity. It adds NEW_TASK so the launch works from a
	 * non-activity context, adds CLEAR_TOP, and then hides the overlay.
	 */
	private void startActivity(Intent intent) {	
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
		hide();
	}
	
	/**
	 * Wraps the target in PlaySharedOverlayProxy and adds this overlay's game, didComment and a
	 * returnToPlayShared flag as extras. followingIntent is added only when it is non-null, so
	 * single-target launches carry no "followingIntent" extra.
	 */
	private void startProxiedActivity(Intent intent, Intent followingIntent) {
		Intent wrapperIntent = new Intent(getContext(), PlaySharedOverlayProxy.class);
		wrapperIntent.putExtra("intent", intent);
		
		wrapperIntent.putExtra("game", game);
		wrapperIntent.putExtra("didComment", didComment);
		wrapperIntent.putExtra("returnToPlayShared", true);
		
		if (followingIntent != null) {
			wrapperIntent.putExtra("followingIntent", followingIntent);
		}
		
		wrapperIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		getContext().startActivity(wrapperIntent);
		hide();
	}
	
	private void postShare(Game game) {
		// The local checkin count goes up before the request is sent, whether or not the server
		// accepts it.
		if (CurrentUser.isRegistered()) {
			CurrentUser.get().incrementCheckins();
		}
		
		HeyzapRequestParams params = new HeyzapRequestParams();
		// When a logical package is present it replaces the plain package name; the two keys are
		// never both sent.
		if(game.getLogicalPackage() != null) {
			params.put("logical_game_context_package", game.getLogicalPackage());
		}
		else {
			params.put("game_context_package", game.getPackageName());
		}
		params.put("checkin_type", "play-share");
		
		// Location is attached only if the device has network location, a last known fix exists,
		// and the "share_location" preference is not false (a missing preference counts as true).
		if (HeyzapApplication.getContext().getPackageManager().hasSystemFeature("android.hardware.location.network")){
			LocationManager locationManager = (LocationManager) HeyzapApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
			String provider = LocationManager.NETWORK_PROVIDER;
			Location loc = locationManager.getLastKnownLocation(provider);
			SharedPreferences prefs = PrefsUtils.getPrefs();
			if(loc != null && prefs.getBoolean("share_location", true)){
				params.put("location_lat", Double.toString(loc.getLatitude()));
				params.put("location_long", Double.toString(loc.getLongitude()));
				params.put("location_accuracy", Double.toString(loc.getAccuracy()));
			}
		}	
		// The first argument is null here, unlike loadGameInfo, which passes the context.
		HeyzapRestClient.post(
			null,
			"checkin",
			params,
			new PlaySharedOverlay.ShareResponseHandler(game)
		);
	}
	
	/**
	 * The response goes to a handler that holds only a weak reference, so the pending request does
	 * not keep a hidden overlay alive.
	 */
	private void loadGameInfo(Game game) {
		HeyzapRequestParams params = new HeyzapRequestParams();
		params.put("game_context_package", game.getPackageName());
		
		HeyzapRestClient.post(
			getContext(),
			"/in_game_api/pwf/play_overlay_stats",
			params,
			new PlaySharedOverlay.ImageResponseHandler(this)
		);
	}
	
	/**
	 * Needs the static cache to be filled. The constructor checks the cached package first, and
	 * the handler fills the cache just before calling this.
	 */
	private void showGameInfo() {
		
		View displayPlayers = findViewById(R.id.display_players);
		displayPlayers.setClickable(true);
		// Logged-out users keep the sign-in listener set in the constructor.
		if (CurrentUser.get() != null) displayPlayers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.event("play-shared-overlay-pwf-click", null);
				Intent intent = new Intent(getContext(), PlayFriendsNetworkSelector.class);
				intent.putExtra("game", game);
				startProxiedActivity(intent, null);
			}
		});	
		
		Logger.log("showing game info");
		((TextView)findViewById(R.id.online_players)).setText(lastGameOnlineText);
		((TextView)findViewById(R.id.play_with_friends)).setText(lastGamePlayWithFriendsText);
		
		loadUser(findViewById(R.id.player_icon_one), lastPlayer1.first, lastPlayer1.second);
		loadUser(findViewById(R.id.player_icon_two), lastPlayer2.first, lastPlayer2.second);
		loadUser(findViewById(R.id.player_icon_three), lastPlayer3.first, lastPlayer3.second);
	
		findViewById(R.id.finding_players).setVisibility(View.GONE);
			
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)displayPlayers.getLayoutParams();
		if(params == null) {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		}
			
		// Starts the row at height 1 before making it visible, so it does not flash at full
		// height; DropDownAnim then grows it to the scaled size of 53 over 500 ms.
		params.height = 1;
		displayPlayers.setLayoutParams(params);
			
		displayPlayers.setVisibility(View.VISIBLE);
			
		// true means grow. If the scaled target were 53 px, then at interpolatedTime 0.5 the
		// height would be (int) 26.5 = 26.
		Animation anim = new DropDownAnim(displayPlayers, Utils.getScaledSize(53), true);
		anim.setDuration(500);
		displayPlayers.startAnimation(anim);
	}
	
	/**
	 * view is a container holding both the icon and the online dot. Each icon is decoded at 35x35
	 * and filtered the same way as the current user's icon.
	 */
	private void loadUser(View view, String url, boolean isOnline){
		SmartImageView smartImageView = (SmartImageView)view.findViewById(R.id.player_icon);
		SmartImage image = new WebImage(url);
		image.setDecodeDimensions(35, 35);
		image.addFilter(new Filters.StreamGameIconFilter(35));
		smartImageView.setImage(image);
		
		View v = view.findViewById(R.id.online_status);
		v.setVisibility(isOnline ? View.VISIBLE : View.GONE);
	}
	
	private static class ImageResponseHandler extends HeyzapResponseHandler {
		
		private final WeakReference<PlaySharedOverlay> weakOverlay;
		
		public ImageResponseHandler(PlaySharedOverlay overlay) {
			this.weakOverlay = new WeakReference<PlaySharedOverlay>(overlay);
		}
			
		@Override
		public void onSuccess(JSONObject response) {
			Logger.log("received response");
			// Players with no "picture" are dropped, so the icons shown are the first three
			// entries that have one. For example, four users with one lacking a picture still give
			// three icons.
			JSONArray players = response.optJSONArray("users");
			
			if(players != null) {
				List<Pair<String,Boolean>> playerImages = new ArrayList<Pair<String,Boolean>>();
				for(int i = 0; i < players.length(); i++) {
					JSONObject player = players.optJSONObject(i);
					
					if(player != null) {
						String imageUrl = player.optString("picture", null);
						
						if(imageUrl != null) {
							String onlineStatus = player.optString("online_status", null);
							boolean isOnline = "online".equals(onlineStatus);
							playerImages.add(new Pair<String,Boolean>(imageUrl, isOnline));
						}
					}
				}
					
				// If the overlay has already been collected, the parsed players are discarded and
				// nothing is cached.
				PlaySharedOverlay overlay = weakOverlay.get();
				if(overlay != null) {
					Logger.log("overlay valid");
					int onlineCount = response.optInt("online_count");
					boolean isAddable = response.optBoolean("addable");
					// Either the game model or the server can turn leaderboards on; nothing here
					// turns them off.
					overlay.hasLeaderboards = overlay.game.hasLeaderboards() || response.optBoolean("has_leaderboards");
					
					// NumberFormat uses the default locale, so 1234 with addable true gives "1,234
					// Players Online" in a US locale.
					lastGameOnlineText = NumberFormat.getInstance().format(onlineCount) + (isAddable ? " Players Online" : " People Playing");
					
					// The cache is written and the row shown only for addable games with at least
					// three pictured players. Otherwise lastGameOnlineText is still overwritten,
					// but the row stays hidden and the cache time is not refreshed.
					if(isAddable && playerImages.size() >= 3) {
						Logger.log("game is addable");
						lastGamePlayWithFriendsText = "Play Friends";
						
						lastGameNanoTime = System.nanoTime();
						lastGamePackage = overlay.game.getPackageName();
						lastPlayer1 = playerImages.get(0);
						lastPlayer2 = playerImages.get(1);
						lastPlayer3 = playerImages.get(2);
						
						overlay.showGameInfo();
					}
				}
			} else {
				Logger.log("Missing stream.", new Exception());
			}
		}
	}
		
	/**
	 * Holds the game itself rather than the overlay, and uses the application context, so the
	 * result dialog can still appear after the overlay is gone.
	 */
	private static class ShareResponseHandler extends HeyzapResponseHandler {

		private final Game game;
				
		public ShareResponseHandler(Game game){
			this.game = game;
		}
			
		@Override
		public void onSuccess(JSONObject response) {
			// A rate-limited checkin only logs; it shows no result dialog and sends no success
			// event.
			if(response.optBoolean("checkin_rate_limited")) {
			  Logger.log("checkin_rate_limited - aborting PlaySharedOverlay.");
			} else {
				CheckinCompleteDialog.fromJSON(HeyzapApplication.getContext(), game, response, false, true).showIfRewards();
				
				Analytics.eventDeviceLimited(10, "play-shared-success", null);
			}
		}
	}
	
	/**
	 * Animates a view's layout height between 0 and targetHeight by writing into its existing
	 * layout params each frame, so the view must already have layout params.
	 */
	public class DropDownAnim extends Animation{
	    View view;
	    int targetHeight;
	    boolean down;

	    public DropDownAnim(View view, int targetHeight, boolean down){
	        this.view=view;
	        this.targetHeight= targetHeight;
	        this.down=down;
	    }

	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
	        int newHeight;
	        if (down) {
	            newHeight = (int) (targetHeight * interpolatedTime);
	        } else {
	            // Shrinking mirrors growing: at interpolatedTime 0.25 the height is 75% of the
	            // target.
	            newHeight = (int) (targetHeight * (1 - interpolatedTime));
	        }
	        view.getLayoutParams().height = newHeight;
	        view.requestLayout();
	    }

	    @Override
	    public void initialize(int width, int height, int parentWidth, int parentHeight) {
	        super.initialize(width, height, parentWidth, parentHeight);
	    }

	    /**
	     * Reports changing bounds because the view's height is rewritten on every frame.
	     */
	    @Override
	    public boolean willChangeBounds() {
	        return true;
	    }
	}
	
	/**
	 * Guards hide so that repeated calls, such as a second tap during the slide-up, start only one
	 * animation and one delayed removal.
	 */
	private boolean wasHideCalled;
	@Override
	public void hide() {
		if(wasHideCalled) return;
		wasHideCalled = true;
		
		findViewById(R.id.wrapper).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
		// Removal waits 350 ms so the slide-up can play before super.hide removes the view.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				PlaySharedOverlay.super.hide();
			}
		}, 350);
	}
	
	@Override
	public WindowManager.LayoutParams getWmParams() {
		WindowManager.LayoutParams params = super.getWmParams();
		params.verticalMargin = 0f;
		// Clears the vertical margin and FLAG_LAYOUT_IN_SCREEN that come from the parent params.
		params.flags = params.flags & ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
		
		// Uses the smaller screen side, so on a 1080x1920 display the overlay is 1080 px wide in
		// both orientations.
		params.width = Math.min(metrics.widthPixels, metrics.heightPixels);
		
		return params;
	}
}
