/*
 * Turns one leaderboard JSON entry into a feed row that shows a user's picture, name, score
 * subtext, rank HTML, a highlight position and a challenge status. render inflates or reuses the
 * row view, caches its widgets in a ViewHolder, fills them, and then calls setChallengeStatus,
 * which resets all styling before applying the highlight, green button, challenge button and
 * top-hover states. The holder field is shared state: the show* methods dereference it, so they
 * must only run after render has set it. Click handlers open a user profile, a challenge flow, a
 * game launch or the Leaderboards screen. When fromSdk is set, most of them add
 * FLAG_ACTIVITY_NEW_TASK, and several also broadcast ACTION_CLOSE_SYSTEM_DIALOGS.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.Leaderboards;
import com.heyzap.android.activity.LoginSignupSplash;
import com.heyzap.android.activity.ScoreShareUserTextEntryFormWrapper;
import com.heyzap.android.activity.SeveredTaskProxy;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Challenge;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.FeedView;

import java.util.HashMap;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class LeaderboardUserFeedlette extends Feedlette {
	String username;
	String displayName;
	Double score;
	private String rankText;
	/**
	 * Defaults to 999 when the JSON has no rank and is only used in the share prefill text.
	 */
	private int everyoneRank;
	private Spanned rankHTML;
	private String subtext;
	private Spanned subtextHTML;
	String picture;
	SmartImage userIcon = null;
	private Game game;
	private boolean fromSdk;
	/**
	 * Set by the constructor from challenge.status and replaced by setChallengeStatus. The
	 * switches in render, challenge and getLaunchListener all branch on it.
	 */
	private ChallengeStatus challengeStatus;
	private String levelId;
	private View.OnClickListener feedletteClickListener = null;
	private String levelName;
	private Leaderboards leaderboardsActivity;
	/**
	 * The constructor sets at most one of these three flags, checking before_active first, then
	 * active, then after_active.
	 */
	private boolean beforeActive = false;
	private boolean active = false;
	private boolean afterActive = false;
	/**
	 * Only read when topHover is true, to decide whether the launch button appears.
	 */
	private boolean showLaunchButton = true;

	/**
	 * Null until the first render. Afterwards it holds the widgets of the view this row last
	 * rendered into.
	 */
	private ViewHolder holder;
	private boolean challengeEnabled = true;
	/**
	 * Becomes true whenever the JSON had a challenge object, whatever its status. For a CLOSED row
	 * it picks "Rematch" over "Challenge".
	 */
	private boolean hasPreviousChallenges = false;
	private View.OnClickListener saveButtonListener;
	/**
	 * When true, the profile intent is wrapped in a SeveredTaskProxy intent under the "redirect"
	 * extra.
	 */
	private boolean useSeveredProxy;
	JSONObject challengeJSON;
	private String displayScore;
	private boolean challengeTab;
	private boolean topHover;

	/**
	 * With a null jobj, only the four arguments are stored and every other field keeps its
	 * default.
	 */
	public LeaderboardUserFeedlette(JSONObject jobj, String levelId, String levelName, boolean challengeTab, View.OnClickListener saveButtonListener) throws JSONException {
		super(R.layout.leaderboard_user_feedlette);
		this.saveButtonListener = saveButtonListener;
		this.levelId = levelId;
		this.levelName = levelName;
		this.challengeTab = challengeTab;

		if (jobj != null) {

			try {
				// getJSONObject throws when "challenge" is missing. The catch then leaves the
				// status CLOSED and hasPreviousChallenges false.
				this.challengeJSON = jobj.getJSONObject("challenge");
				// A missing status reads as "closed", and any unknown value maps to CLOSED. For
				// example, "incoming" gives INCOMING and "expired" gives CLOSED.
				String challengeStatus = challengeJSON.optString("status", "closed");
				if (challengeStatus.equals("incoming")) {
					this.challengeStatus = ChallengeStatus.INCOMING;
				} else if (challengeStatus.equals("outgoing")) {
					this.challengeStatus = ChallengeStatus.OUTGOING;
				} else {
					this.challengeStatus = ChallengeStatus.CLOSED;
				}
				hasPreviousChallenges = true;
			} catch (JSONException e) {
				this.challengeStatus = ChallengeStatus.CLOSED;
			}


			JSONObject jUser;
			try {
				// A missing user object is replaced by an empty one, so the opt calls below fall
				// back to empty strings and a score of 0.
				jUser = jobj.getJSONObject("user");
			} catch (JSONException e) {
				jUser = new JSONObject();
			}

			this.username = jUser.optString("username", "");
			this.displayName = jUser.optString("display_name", "");
			this.score = jUser.optDouble("score", 0);
			this.displayScore = jobj.optString("display_score", "");
			this.everyoneRank = jobj.optInt("rank", 999);
			this.picture = jUser.optString("picture", "");

			this.rankText = jobj.optString("rank_text", "");
			// The rank and subtext markup is parsed into Spanned once here, so render can reuse it
			// on every bind.
			this.rankHTML = Html.fromHtml(this.rankText);
			this.subtext = jobj.optString("subtext", "");
			this.subtextHTML = Html.fromHtml(this.subtext);

			// This is an else-if chain. If the JSON marks both before_active and active, only
			// beforeActive is set.
			if (jobj.optBoolean("before_active", false)) {
				beforeActive = true;
			} else if (jobj.optBoolean("active", false)) {
				active = true;
			} else if (jobj.optBoolean("after_active", false)) {
				afterActive = true;
			}
		}
	}

	/**
	 * These convenience constructors pass null for the level id, level name and save listener.
	 */
	public LeaderboardUserFeedlette(JSONObject jobj, boolean challengeTab) throws JSONException {
		this(jobj, null, null, challengeTab);
	}
	
	public LeaderboardUserFeedlette(JSONObject jobj, String levelId, String levelName, boolean challengeTab) throws JSONException {
		this(jobj, levelId, levelName, challengeTab, null);
	}
	
	/**
	 * Rows are recycled, so this method first restores every widget to its default look. Without
	 * that, glows, tints or buttons styled for another row would stay on this one.
	 */
	public void setChallengeStatus(ChallengeStatus challengeStatus) {
		this.challengeStatus = challengeStatus;
		if (holder != null) {

			holder.linearLayout.setBackgroundResource(R.drawable.grouped_stream_bg);
			holder.container.setBackgroundDrawable(null);
			holder.separatorTop.setVisibility(View.VISIBLE);
			holder.separatorBottom.setVisibility(View.VISIBLE);
			holder.greenActionButton.setVisibility(View.GONE);
			holder.subtextView.setTypeface(null, Typeface.NORMAL);
			holder.glowTop.setVisibility(View.GONE);
			holder.glowBottom.setVisibility(View.GONE);

			// These calls only change visibility. showLightActionButton(false) hides the wrapper
			// no matter which branch it takes.
			showGreenActionButton(false, context);
			showLightActionButton(false);
			showLaunchButton(false);
			holder.lightActionButtonIcon.setVisibility(View.GONE);
			holder.lightActionButtonLabel.setTextColor(0xFF548EC0);

			// Used for the glow when it's a previous player
			if (beforeActive) {
				holder.glowTop.setVisibility(View.VISIBLE);
			} else if (afterActive) {
				holder.glowBottom.setVisibility(View.VISIBLE);
			} else if (active) {
				holder.container.setBackgroundResource(R.drawable.leaderboard_highlight);
				holder.separatorTop.setVisibility(View.GONE);
				holder.separatorBottom.setVisibility(View.GONE);

				// An unregistered viewer's active row gets the SAVE button. showGreenActionButton
				// sets only its text for that case, so the click listener is attached here, after
				// the call.
				if (!CurrentUser.isRegistered()) {
					showGreenActionButton(true, context);
					holder.greenActionButton.setOnClickListener(saveButtonListener);
					holder.subtextView.setTypeface(null, Typeface.BOLD);
				} else {
					showGreenActionButton(false, context);
				}

			}
			
			// This marks the viewer's own row: either a registered user whose username matches, or
			// an unregistered viewer whose row is named "YOU". A hovering row is skipped.
			if (((CurrentUser.isRegistered() && username != null && CurrentUser.get().getUsername().equals(username)) || (!CurrentUser.isRegistered() && displayName.equals("YOU"))) && !topHover) {
				showGreenActionButton(true, context);
			}
			
			// showLightActionButton(true) still hides the button for the viewer's own row, the
			// active row, or when challenges are disabled. The label and the INCOMING tint are set
			// either way.
			switch (challengeStatus) {
			case INCOMING:
				showLightActionButton(true);
				holder.lightActionButtonLabel.setText("Accept");
				holder.linearLayout.setBackgroundColor(0xFFFFF6E0);
				break;
			case OUTGOING:
				showLightActionButton(true);
				holder.lightActionButtonLabel.setText("Their turn");
				break;
			case CLOSED:
				showLightActionButton(true);
				holder.lightActionButtonLabel.setText(hasPreviousChallenges ? "Rematch" : "Challenge");
				break;
			}

			// Top-hover styling comes last, so it overrides the challenge button, background and
			// separators set above.
			if (topHover) {
				showLightActionButton(false);
				showLaunchButton(showLaunchButton);
				((LinearLayout) holder.wrapper.findViewById(R.id.linear_layout)).setBackgroundColor(0xEBEFF1F2);
				holder.separatorTop.setVisibility(View.GONE);
				holder.separatorBottom.setVisibility(View.GONE);

			}

		}
	}

	@Override
	public View render(View convertView, Context _context, FeedView webFeedView) {

		context = _context;
		if (convertView == null) {
			convertView = getInflater(context).inflate(layout, null);

			holder = new ViewHolder();
			holder.wrapper = (FrameLayout) convertView.findViewById(R.id.wrapper);
			holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linear_layout);
			holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
			holder.glowTop = convertView.findViewById(R.id.glow_top);
			holder.glowBottom = convertView.findViewById(R.id.glow_bottom);
			holder.separatorTop = convertView.findViewById(R.id.separator_top);
			holder.separatorBottom = convertView.findViewById(R.id.separator_bottom);
			holder.userThumb = (SmartImageView) convertView.findViewById(R.id.user_thumb);
			holder.userNameView = (TextView) convertView.findViewById(R.id.user_name);
			holder.subtextView = (TextView) convertView.findViewById(R.id.score);
			holder.rankView = (TextView) convertView.findViewById(R.id.rank);
			holder.buttonWrapper = (LinearLayout) convertView.findViewById(R.id.button_wrapper);
			holder.greenActionButton = (Button) convertView.findViewById(R.id.green_action_button);
			holder.lightActionButton = (LinearLayout) convertView.findViewById(R.id.light_action_button);
			holder.lightActionButtonWrapper = (FrameLayout) convertView.findViewById(R.id.light_action_wrapper);
			holder.lightActionButtonLabel = (TextView) holder.lightActionButton.findViewById(R.id.label);
			holder.lightActionButtonIcon = (ImageView) holder.lightActionButton.findViewById(R.id.icon);
			holder.launchButton = (LinearLayout) convertView.findViewById(R.id.launch_button);
			holder.launchWrapper = (FrameLayout) convertView.findViewById(R.id.launch_wrapper);
			holder.launchIcon = (ImageView) holder.launchButton.findViewById(R.id.launch_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The picture is chosen in this order: a supplied SmartImage, then the picture URL, then
		// the default people drawable.
		if (userIcon != null) {
			holder.userThumb.setImage(userIcon);
		} else if (picture != null && !picture.equals("")) {
			holder.userThumb.setImageUrl(picture);
		} else {
			holder.userThumb.setImageResource(R.drawable.icon_default_people);
		}

		holder.userNameView.setText(displayName);
		
		// subtextHTML is null only when the row was built from null JSON. In that case the text
		// view is left as it was.
		if (subtextHTML != null) {
			holder.subtextView.setText(subtextHTML);
		}

		if (challengeTab) {
			holder.rankView.setVisibility(View.GONE);
		} else {
			holder.rankView.setText(rankHTML);
		}

		// Attaching a no-op listener makes the button area clickable, so taps there are consumed
		// by this view.
		holder.buttonWrapper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// This runs after the holder is bound, because setChallengeStatus reads every holder
		// field.
		setChallengeStatus(challengeStatus);
		
		// It comes after setChallengeStatus, so this tint replaces the background that method set.
		if (!active && isCurrentUser() && !topHover) {
			holder.linearLayout.setBackgroundColor(0xFFD8E2EA);
		}
		

		// Hovering and active rows get a null listener, which clears any handler left on a
		// recycled view.
		if (!topHover && !active) {
			OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (feedletteClickListener != null) {
						feedletteClickListener.onClick(v);
					}
					final Uri actionUri = Uri.parse("heyzap://user/" + username);
					Intent intent = new Intent(Intent.ACTION_VIEW, actionUri);
					if (useSeveredProxy) {
						Intent redirect = intent;
						intent = new Intent(v.getContext(), SeveredTaskProxy.class);
						intent.putExtra("redirect", redirect);
					}

					if (fromSdk) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}

					v.getContext().startActivity(intent);

					HashMap<String, String> params = new HashMap<String, String>();
					params.put("challenge-status", challengeStatus.name());
					// getContext() comes from Feedlette. Only the class name of the context is
					// logged.
					params.put("context", getContext().getClass().getName());

					Analytics.event("leaderboards-user-clicked", params);
				}

			};
			holder.linearLayout.setOnClickListener(listener);
		} else {
			holder.linearLayout.setOnClickListener(null);
		}

		return convertView;
	}

	/**
	 * Visibility is set first, and the content follows. For a registered user outside the SDK, the
	 * button ends up hidden even when show is true.
	 */
	public void showGreenActionButton(boolean show, final Context context) {
		holder.greenActionButton.setVisibility(show ? View.VISIBLE : View.GONE);

		if (show) {
			if (CurrentUser.isRegistered()) {
				if (!fromSdk) {
					holder.greenActionButton.setVisibility(View.GONE);
				} else {
					holder.greenActionButton.setText("SHARE");
					Utils.clickWrap(holder.buttonWrapper, holder.greenActionButton, 500);
					holder.greenActionButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent i = new Intent(context, ScoreShareUserTextEntryFormWrapper.class);
							i.putExtra("levelId", levelId);
							// The prefill prefers the game name, then the level name, then
							// nothing. For example, display score "1,200", rank 4 and game
							// "Puzzle" give "Just scored 1,200 and ranked #4 in Puzzle". This
							// reads the game field directly rather than through getGame().
							if(game != null) {
								i.putExtra("prefill", "Just scored " + displayScore + " and ranked #" + everyoneRank + " in " +
										game.getName());
							} else {
								if(levelName != null) {
									i.putExtra("prefill", "Just scored " + displayScore + " and ranked #" + everyoneRank + " in " +
											levelName);
								} else {
									i.putExtra("prefill", "Just scored " + displayScore + " and ranked #" + everyoneRank);
								}
							}
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
							context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
						}
					});
				}
			} else {
				holder.greenActionButton.setText("SAVE");
				Utils.clickWrap(holder.buttonWrapper, holder.greenActionButton, 500);
			}
		}

	}

	/**
	 * For the viewer's own row, the active row, or with challenges disabled, the button is hidden
	 * regardless of show.
	 */
	public void showLightActionButton(boolean show) {
		if (isCurrentUser() || active || !challengeEnabled) {
			holder.lightActionButtonWrapper.setVisibility(View.GONE);
			return;
		}
		holder.lightActionButtonWrapper.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			holder.lightActionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("challenge-status", challengeStatus.name());
					params.put("context", getContext().getClass().getName());
					params.put("from-sdk", String.valueOf(fromSdk));

					Analytics.event("challenge-feedlette-button-clicked", params);
					challenge(v);
				}
			});

			Utils.clickWrap(holder.lightActionButtonWrapper, holder.lightActionButton, 500);
		}
	}

	/**
	 * Unregistered viewers are sent to sign in. Registered viewers go through the status-specific
	 * challenge flow.
	 */
	public void challenge(View v) {
		if (!CurrentUser.isRegistered()) {
			Intent popup = new Intent(context, LoginSignupSplash.class);
			popup.putExtra("cta", "Sign in to Challenge");
			if (fromSdk) {
				popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			}
			context.startActivity(popup);
		} else {

			int selfWins = 0;
			int otherWins = 0;
			String otherDisplayScore = null;
			String selfDisplayScore = null;
			if (challengeJSON != null) {

				try {
					// Scores come from the first match_history entry. If the array is missing or
					// empty, the exception is printed before the wins are read, so both win counts
					// stay 0 and both scores stay null.
					JSONArray matchHistory = challengeJSON.getJSONArray("match_history");
					otherDisplayScore = matchHistory.getJSONObject(0).getString("other_display_score");

					selfDisplayScore = matchHistory.getJSONObject(0).getString("self_display_score");
					selfWins = challengeJSON.optInt("wins", 0);

					otherWins = challengeJSON.optInt("other_wins", 0);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// Inside the SDK, any non-closed challenge opens the Leaderboards "challenges" tab
			// instead of calling Challenge.
			if (fromSdk && challengeStatus != ChallengeStatus.CLOSED) {
				getLaunchLeaderboardsListener("challenges").onClick(v);
			} else {

				// These calls use the game field without a null check, so setGame must have been
				// called before a registered user taps outside that SDK branch. INCOMING passes
				// the opponent's score, OUTGOING passes the viewer's own score, and CLOSED passes
				// neither.
				switch (challengeStatus) {
				case INCOMING:
					Challenge.acceptChallenge(context, username, displayName, picture, game.getPackageName(), game.getIconUrl(), getLevelId(), getLevelName(), otherDisplayScore, selfWins, otherWins, getLaunchListener(), fromSdk);
					break;
				case OUTGOING:
					Challenge.checkChallenge(context, username, displayName, picture, game.getPackageName(), game.getIconUrl(), getLevelId(), selfDisplayScore, selfWins, otherWins, getLaunchListener(), fromSdk);
					break;
				case CLOSED:
					Challenge.initiateChallenge(context, username, displayName, picture, game.getPackageName(), game.getIconUrl(), getLevelId(), getLevelName(), selfWins, otherWins, getLaunchListener(), fromSdk);
					break;
				}
			}
		}
	}

	/**
	 * This is false for every unregistered viewer, unlike the wider own-row check in
	 * setChallengeStatus, which also matches "YOU".
	 */
	public boolean isCurrentUser() {
		return CurrentUser.isRegistered() && CurrentUser.get().getUsername().equals(username);
	}

	public void showLaunchButton(boolean show) {
		holder.launchWrapper.setVisibility(show ? View.VISIBLE : View.GONE);

		if (show) {
			// The listener is looked up on each click, so it reflects the challenge status and
			// game at tap time.
			holder.launchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					View.OnClickListener listener = getLaunchListener();
					if (listener != null) {
						listener.onClick(v);
					}

				}
			});
			Utils.clickWrap(holder.launchWrapper, holder.launchButton, 500);
		}
	}

	public View.OnClickListener getSaveButtonListener() {
		return saveButtonListener;
	}

	public void setSaveButtonListener(View.OnClickListener saveButtonListener) {
		this.saveButtonListener = saveButtonListener;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getRank() {
		return rankText;
	}

	public void setRank(String rank) {
		this.rankText = rank;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public SmartImage getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(SmartImage userIcon) {
		this.userIcon = userIcon;

	}

	public void setGame(Game game) {
		this.game = game;
	}

	public void setFromSdk(boolean fromSdk) {
		this.fromSdk = fromSdk;
	}

	public void setFeedletteClickListener(View.OnClickListener feedletteClickListener) {
		this.feedletteClickListener = feedletteClickListener;
	}

	public void setUseSeveredProxy(boolean useSeveredProxy) {
		this.useSeveredProxy = useSeveredProxy;
	}

	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}

	/**
	 * When an activity is attached, the cached level name is overwritten on every call, even with
	 * null. getLevelId, by contrast, ignores a null from the activity.
	 */
	public String getLevelName() {
		if(leaderboardsActivity != null) {
			levelName = leaderboardsActivity.getLevelName(); 
		}
		return this.levelName;
	}

	public enum ChallengeStatus {
		INCOMING, OUTGOING, CLOSED
	}

	/**
	 * CLOSED inside the SDK only closes system dialogs. CLOSED outside the SDK falls through to
	 * INCOMING and launches the game. OUTGOING opens the all_players tab.
	 */
	public View.OnClickListener getLaunchListener() {
		View.OnClickListener listener = null;

		switch (challengeStatus) {
		case CLOSED:
			if (fromSdk) {
				listener = new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					}
				};
				break;
			}
			// Outside the SDK a closed challenge launches the game like an incoming one
		case INCOMING:
			// The attached activity's listener wins. Without an activity or a game, the method
			// returns null, and showLaunchButton's null check then does nothing.
			if (leaderboardsActivity != null) {
				listener = leaderboardsActivity.getLaunchListener();
			} else if (game != null) {
				listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// An installed game launches with the level extra when a level is known.
						// Otherwise its market page opens.
						if (game.isInstalled()) {
							Bundle extras = new Bundle();
							if (levelId != null) {
								extras.putString("level", levelId);
							}
							game.launch(context, extras);
						} else {
							game.launchMarketPage(context);
						}

						HashMap<String, String> properties = new HashMap<String, String>();
						if (levelId != null) {
							properties.put("level_id", levelId);
						}
						properties.put("from", "people-tab");
						Analytics.event("leaderboards-game-launched", properties);
					}
				};
			}
			break;
		case OUTGOING:
			listener = getLaunchLeaderboardsListener("all_players");
			break;
		}
		return listener;

	}

	public Game getGame() {
		if (leaderboardsActivity != null) {
			game = leaderboardsActivity.getGame();
		}
		return game;
	}

	/**
	 * The tab string is stored as the "tab" extra of the Leaderboards intent.
	 */
	public OnClickListener getLaunchLeaderboardsListener(final String tab) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, Leaderboards.class);
				i.putExtra("level", levelId);
				i.putExtra("tab", tab);

				try {
					// If getGame() returns null, the exception is caught and nothing starts.
					i.putExtra("game_context_package", getGame().getPackageName());
					if (fromSdk) {
						// setFlags replaces any existing flags rather than adding to them.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					}
					context.startActivity(i);
				} catch (Exception e) {
				}
			}
		};
	}

	/**
	 * An attached activity's non-null level id replaces the cached one, which is kept otherwise.
	 */
	public String getLevelId() {
		if (leaderboardsActivity != null && leaderboardsActivity.getLevelId() != null) {
			levelId = leaderboardsActivity.getLevelId();
		}
		return levelId;
	}

	public void setLeaderboardsActivity(Leaderboards leaderboardsActivity) {
		this.leaderboardsActivity = leaderboardsActivity;
	}

	public JSONObject getChallengeJSON() {
		return challengeJSON;
	}

	public void setChallengeJSON(JSONObject jChallenge) {
		this.challengeJSON = jChallenge;

	}

	/**
	 * Caches findViewById results so a recycled row is bound without repeated lookups.
	 */
	static class ViewHolder {
		View glowTop;
		View glowBottom;
		View separatorTop;
		View separatorBottom;
		RelativeLayout container;
		LinearLayout linearLayout;
		FrameLayout wrapper;
		SmartImageView userThumb;
		LinearLayout buttonWrapper;
		Button greenActionButton;
		FrameLayout lightActionButtonWrapper;
		FrameLayout launchWrapper;
		TextView userNameView;
		TextView subtextView;
		TextView rankView;
		LinearLayout lightActionButton;
		ImageView lightActionButtonIcon;
		TextView lightActionButtonLabel;
		LinearLayout launchButton;
		ImageView launchIcon;
		TextView launchLabel;
	}

	/**
	 * The new values only show on the next render or setChallengeStatus call.
	 */
	public void setTopHover(boolean topHover, boolean showLaunchButton) {
		this.topHover = topHover;
		this.showLaunchButton = showLaunchButton;
	}

	/**
	 * Only showLightActionButton reads this flag.
	 */
	public void setChallengeEnabled(boolean challengeEnabled) {
		this.challengeEnabled = challengeEnabled;
		
	}
}
