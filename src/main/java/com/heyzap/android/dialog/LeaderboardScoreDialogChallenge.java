/*
 * Shows a floating challenge dialog built on ClickableToast that pits the current user against an
 * opponent on one level of a game. The constructor inflates the layout, fills in the pictures and
 * names, and sizes the wrapper. show() calls setType to set the title, scores and button for the
 * ChallengeDialogType, displays the window, then calls postScore. For the two server types,
 * postScore sends the score and then either refreshes wins, scores and title in onPostScoreSuccess
 * or offers a retry in onPostScoreFailure. Button listeners are replaced by setType,
 * setLaunchListener and the failure path, so the most recently installed one is the one that runs.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.activity.Leaderboards;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.LeaderboardMatchFeedlette;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Challenge;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.LeaderboardScoreLauncher;
import com.heyzap.android.view.ClickableToast;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.HeyzapTextView;
import com.heyzap.android.view.MaskedSmartImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * A touch outside the window or the back key hides the dialog, and analytics events record when it
 * is shown and when its button or close icon is clicked.
 */
public class LeaderboardScoreDialogChallenge extends ClickableToast{

    /**
     * Read only in getWmParams to add FLAG_DIM_BEHIND. setType turns it on for INITIATE_ON_PHONE,
     * WAITING and ACCEPT_ON_PHONE, and never turns it off.
     */
    private boolean dim;
    private ChallengeDialogType type;
    private Challenge challenge;
    private Context context;
    /**
     * Wall-clock milliseconds recorded in show. onTouchEvent uses it to ignore outside taps during
     * the first second.
     */
    private long shownAt;
    private MaskedSmartImageView yourPicture, otherPicture;
    private HeyzapTextView yourName, yourScore, yourStats, otherName, otherScore, otherStats, title;
    private TextView bannerTitle;
    private SmartImageView gameIcon;
    private Button button;
    private ImageView closeButton;
    private FeedView feedView;
    private FrameLayout placeholder;
    /**
     * Kept so that setType can wrap it again for RESPOND_ON_SERVER. It stays null unless
     * setLaunchListener was called.
     */
    private View.OnClickListener launchListener;
    private Path clipArea;
    private JSONArray matchHistoryJSON;

    /**
     * The value picks the title text, button label and button behaviour in setType. Only
     * INITIATE_ON_SERVER and RESPOND_ON_SERVER also make postScore contact the server.
     */
    public static enum ChallengeDialogType{
        INITIATE_ON_PHONE,
        INITIATE_ON_SERVER,
        WAITING,
        ACCEPT_ON_PHONE,
        RESPOND_ON_SERVER
    }

    /**
     * Only changes the INITIATE_ON_PHONE button label, to "Play Game" instead of "Start Game". It
     * must be set before show, because show is where setType runs.
     */
    private boolean fromSdk = false;

    public LeaderboardScoreDialogChallenge(Context context, Challenge challenge, ChallengeDialogType challengeType) {
        super(context);

        this.context = context;
        this.challenge = challenge;
        this.type = challengeType;

        // Logs the shown event with the initial type and the class name of the context that
        // created the dialog.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("dialog-type", type.name());
        params.put("context", getContext().getClass().getName());
        Analytics.event("challenge-dialog-shown", params);

        setContentView(R.layout.leaderboard_score_dialog_challenge);
        setFocusable(true);
        setFocusableInTouchMode(true);

        yourPicture = (MaskedSmartImageView) findViewById(R.id.your_picture);
        otherPicture = (MaskedSmartImageView) findViewById(R.id.other_picture);
        yourPicture.setMaskRes(R.drawable.challenge_rounded_corner_l);
        otherPicture.setMaskRes(R.drawable.challenge_rounded_corner_r);
        // The left picture always comes from the signed-in user, and the right one from the
        // challenge. Both fall back to the same default drawable.
        yourPicture.setImageUrl(CurrentUser.get().getLargeIconUrl(), R.drawable.challenge_user_default);
        otherPicture.setImageUrl(challenge.getOtherPicture(), R.drawable.challenge_user_default);

        yourName = (HeyzapTextView) findViewById(R.id.your_name);
        yourScore = (HeyzapTextView) findViewById(R.id.your_score);
        yourStats = (HeyzapTextView) findViewById(R.id.your_stats);

        otherName = (HeyzapTextView) findViewById(R.id.other_name);
        otherScore = (HeyzapTextView) findViewById(R.id.other_score);
        otherStats = (HeyzapTextView) findViewById(R.id.other_stats);

        title = (HeyzapTextView) findViewById(R.id.title);
        bannerTitle = (TextView) findViewById(R.id.banner_title);

        gameIcon = (SmartImageView) findViewById(R.id.game_icon);

        button = (Button) findViewById(R.id.button);
        closeButton = (ImageView) findViewById(R.id.close);
        // INVISIBLE rather than GONE, so the icon's space in the layout stays reserved when the
        // challenge has no game picture.
        if(challenge.getGamePicture() != null) {
        	gameIcon.setImageUrl(challenge.getGamePicture());
        } else {
        	gameIcon.setVisibility(View.INVISIBLE);
        }

        yourName.setText(CurrentUser.get().getDisplayName());
        otherName.setText(challenge.getOtherDisplayName());

        // Logs the close click, removes the challenge from the phone's store, and then hides the
        // dialog.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeButtonClickedAnalyticsCallback();

                if (LeaderboardScoreDialogChallenge.this.challenge != null) {
                    LeaderboardScoreDialogChallenge.this.challenge.removeFromPhone(LeaderboardScoreDialogChallenge.this.context);
                }
                hide();
            }
        });

        // The Game is built from the challenge's package name only to check whether the game is
        // installed.
        Game game = new Game(challenge.getGamePackageName());
        if (!game.isInstalled()) {
            button.setText("Install");
        }

        placeholder = (FrameLayout) findViewById(R.id.placeholder);
        // The feed view is created empty here. setMatchHistory fills it later and attaches it to
        // the placeholder again.
        feedView = new FeedView(context);
        placeholder.addView(feedView);

        // Width is the smaller of the two screen dimensions
        final FrameLayout container = (FrameLayout) findViewById(R.id.wrapper);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) container.getLayoutParams();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Taking the smaller side keeps the width the same in both orientations. For example,
        // 1080x1920 and 1920x1080 both give 1080 pixels.
        p.width = Math.min(metrics.widthPixels, metrics.heightPixels);
        p.gravity = Gravity.CENTER;
        container.setLayoutParams(p);
    }

    /**
     * The count decides singular or plural: 1 gives "1 win", while 0 or 3 give "0 wins" or "3
     * wins". Both stat views are made visible even when they were hidden before.
     */
    public void setWins(int selfWins, int otherWins){
        yourStats.setText(String.format("%s %s", selfWins, (selfWins == 1) ? "win" : "wins"));
        otherStats.setText(String.format("%s %s", otherWins, (otherWins == 1) ? "win" : "wins"));
        yourStats.setVisibility(View.VISIBLE);
        otherStats.setVisibility(View.VISIBLE);
    }

    /**
     * Called from show and again after a successful score post, so it has to be safe to run
     * repeatedly. INITIATE_ON_PHONE and ACCEPT_ON_PHONE change only text, so they keep whatever
     * button listener was installed earlier.
     */
    public void setType(ChallengeDialogType type) {
        this.type = type;

        // ALL
        setWins(challenge.getSelfWins(), challenge.getOtherWins());

        switch(type) {
            case INITIATE_ON_PHONE:
                setDim(true);
                // The level name and opponent name are inserted into HTML markup, so Html.fromHtml
                // renders the bold and green parts.
                title.setText(Html.fromHtml(String.format("<b><font color='#52a600'>Get a score</font></b> in <b>%s</b> to start your challenge with %s.", challenge.getLevelName(), challenge.getOtherDisplayName())));
                button.setText(fromSdk ? "Play Game" : "Start Game");
                yourStats.setVisibility(View.VISIBLE);
                otherStats.setVisibility(View.VISIBLE);
                break;

            case INITIATE_ON_SERVER:
                title.setText(Html.fromHtml(String.format("Now it's up to <b>%s</b> to beat your score!", challenge.getOtherDisplayName())));
                button.setText("Challenge others");
                // Opens the Leaderboards screen on the challenge's level with the all_players tab.
                button.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                		buttonClickedAnalyticsCallback();

                        Intent i = new Intent(context, Leaderboards.class);
                        i.putExtra("level", challenge.getLevelId());
                        i.putExtra("tab", "all_players");
                        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                        // context that is not an Activity. SINGLE_TOP reuses Leaderboards if it is
                        // already on top.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        try{

                            i.putExtra("game_context_package", challenge.getGamePackageName());
                            context.startActivity(i);
                        }
                        catch(Exception e){

                        }

                        // The dialog hides even if starting the activity threw, because that
                        // exception is caught and dropped.
                        hide();
                	}
                });
                yourScore.setVisibility(View.VISIBLE);
                otherScore.setVisibility(View.VISIBLE);
                yourScore.setText(Html.fromHtml("<b><font color='#52a600'>" + challenge.getSelfDisplayScore() + "</font></b>"));
                // "No score" shows until the server's reply replaces it with the match history's
                // other score.
                otherScore.setText("No score");
                break;

            case WAITING:
                setDim(true);
                title.setText(Html.fromHtml(String.format("Waiting for <b>%s</b> to get a score!", challenge.getOtherDisplayName())));
                button.setText("Challenge others");
                // In WAITING the button only logs the click and hides the dialog; it opens
                // nothing.
                button.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                		buttonClickedAnalyticsCallback();
                		hide();
                	}
                });
                yourScore.setVisibility(View.VISIBLE);
                otherScore.setVisibility(View.VISIBLE);
                yourScore.setText(Html.fromHtml("<b><font color='#52a600'>" + challenge.getSelfDisplayScore() + "</font></b>"));
                otherScore.setText("No score");
                break;

            case ACCEPT_ON_PHONE:
                setDim(true);
                title.setText(Html.fromHtml(String.format("<b>%1$s</b> is challenging you! Beat <b><font color='#52a600'>%2$s</font></b> in <b>%3$s</b> to win!", challenge.getOtherDisplayName(), challenge.getOtherDisplayScore(), challenge.getLevelName())));
                button.setText("Accept Challenge");
                break;

            case RESPOND_ON_SERVER:
                // Plain text with no HTML, unlike the same sentence in INITIATE_ON_SERVER.
                title.setText(String.format("Now it's up to %s to beat your score!", challenge.getOtherDisplayName()));
                button.setText("Challenge others");
                // Wraps the stored launch listener again, which replaces any retry listener left
                // by a failure. If no launch listener was set, the button just logs and hides.
                setLaunchListener(launchListener);
                yourScore.setVisibility(View.VISIBLE);
                otherScore.setVisibility(View.VISIBLE);
                yourScore.setText(Html.fromHtml("<b><font color='#52a600'>" + challenge.getSelfDisplayScore() + "</font></b>"));
                otherScore.setText(Html.fromHtml(("<b><font color='#52a600'>" + challenge.getOtherDisplayScore() + "</font></b>")));
                break;
        }
    }

    private void buttonClickedAnalyticsCallback() {
        buttonClickedAnalyticsCallback(null);
    }

    /**
     * A null map is replaced with a new one, and a map the caller passes in is changed by adding
     * dialog-type and context. from-sdk is added only when the context is the HeyzapApplication
     * instance.
     */
    private void buttonClickedAnalyticsCallback(HashMap<String, String> params) {
        if(params == null) params = new HashMap<String, String>();
        params.put("dialog-type", type.name());
        params.put("context", getContext().getClass().getName());
        if(getContext() instanceof HeyzapApplication) params.put("from-sdk", "probably");
        Analytics.event("challenge-dialog-button-clicked", params);
    }

    /**
     * Builds the same keys as the button event but logs under the close-clicked event name.
     */
    private void closeButtonClickedAnalyticsCallback() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("dialog-type", type.name());
        params.put("context", getContext().getClass().getName());
        if(getContext() instanceof HeyzapApplication) params.put("from-sdk", "probably");
        Analytics.event("challenge-dialog-close-clicked", params);
    }

    /**
     * Null hides the banner with a slide-up animation and clears its text. Any other text slides
     * the banner down and shows it, whether or not it was already visible.
     */
    public void setBannerText(String text) {
        if (text == null) {
            bannerTitle.setVisibility(View.GONE);
            bannerTitle.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
        } else {
            if (bannerTitle.getVisibility() == View.GONE) {
                bannerTitle.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_down));
            } else {
                bannerTitle.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_down));
            }
            bannerTitle.setVisibility(View.VISIBLE);
        }
        bannerTitle.setText(text);
    }


    /**
     * Starts from the parent's window parameters and turns this window into a centred, focusable,
     * touch-modal window.
     */
    @Override
    public WindowManager.LayoutParams getWmParams() {
        WindowManager.LayoutParams params = super.getWmParams();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.verticalMargin = 0;
        params.horizontalMargin = 0;
        params.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // Clearing FLAG_NOT_FOCUSABLE lets the window take key focus, which onKeyDown needs in
        // order to see the back key.
        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Clearing FLAG_NOT_TOUCH_MODAL keeps touches outside the window from reaching windows
        // behind it. Together with clearing FLAG_WATCH_OUTSIDE_TOUCH, outside taps reach
        // onTouchEvent as coordinates beyond the view's bounds.
        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags &= ~WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        if (dim) {
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // Dims what is behind the window to half brightness.
            params.dimAmount = 0.5f;
        }

        return params;
    }

    public void setDim(boolean dim) {
        this.dim = dim;
    }

    @Override
    public void show() {
        // The timestamp is taken before the window appears, so the one-second guard on outside
        // taps starts at show time.
        this.shownAt = System.currentTimeMillis();
        // setType runs before super.show, so the texts, listeners and dim flag are in place before
        // the window is displayed.
        setType(type);
        super.show();
        // Runs after the window is visible. For server types, "Sending score..." then replaces the
        // title until the request finishes.
        postScore();
    }

    /**
     * Does nothing for INITIATE_ON_PHONE, WAITING and ACCEPT_ON_PHONE. The retry button calls it
     * again.
     */
    public void postScore() {
        if (type == ChallengeDialogType.INITIATE_ON_SERVER || type == ChallengeDialogType.RESPOND_ON_SERVER) {
            title.setText("Sending score...");
            title.setVisibility(View.VISIBLE);

            // The request carries the raw score, the display score and the level id, plus the
            // opponent's username as challenge_user.
            HeyzapRequestParams requestParams = LeaderboardScoreLauncher.getNewScoreRequestParams(challenge.getSelfScore(), challenge.getSelfDisplayScore(), challenge.getLevelId());
            requestParams.put("challenge_user", challenge.getUsername());
            HeyzapRestClient.post(context, "/in_game_api/leaderboard/new_score", requestParams, new HeyzapResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    onPostScoreSuccess(response);
                }

                @Override
                public void onFailure(Throwable e) {
                    onPostScoreFailure(e);
                }
            });
        }
    }

    /**
     * setType runs first to restore the title, scores and button listener that "Sending score..."
     * or a retry button replaced. The fields present in the response then override parts of that.
     */
    public void onPostScoreSuccess(JSONObject response) {

        setType(type);
        if(type == ChallengeDialogType.RESPOND_ON_SERVER || type == ChallengeDialogType.INITIATE_ON_SERVER) {
            try {
                if (response.has("challenge")) {
                    JSONObject challengeObj = response.getJSONObject("challenge");

                    if (challengeObj.has("wins") && challengeObj.has("other_wins")) {
                        // Wins are updated only when both counts are present, and before
                        // match_history is read. If match_history is missing or empty, a
                        // JSONException is thrown and caught, but the wins are already shown.
                        setWins(challengeObj.getInt("wins"), challengeObj.getInt("other_wins"));
                    }

                    JSONArray matchHistory = challengeObj.getJSONArray("match_history");
                    // Only the first match history entry is read for the two score labels.
                    String selfDisplayScore = matchHistory.getJSONObject(0).getString("self_display_score");
                    String otherDisplayScore = matchHistory.getJSONObject(0).getString("other_display_score");
                    yourScore.setText(Html.fromHtml("<b><font color='#52a600'>" + selfDisplayScore + "</font></b>"));
                    // The opponent's score is shown without the green colour used for the user's
                    // own score.
                    otherScore.setText(Html.fromHtml(otherDisplayScore));

                    // optString returns an empty string when win_status is absent, so no branch
                    // matches and the title from setType stays.
                    String winStatus = challengeObj.optString("win_status");
                    if ("won".equals(winStatus)) {
                        title.setText(Html.fromHtml(String.format("Congratulations! You have defeated <b>%s</b> in %s!", challenge.getOtherDisplayName(), challenge.getLevelName())));
                    } else if ("lost".equals(winStatus)) {
                        title.setText(Html.fromHtml(String.format("Sorry! <b>%s</b> got a better score!", challenge.getOtherDisplayName())));
                    } else if ("tied".equals(winStatus)) {
                        // A tie shows the opponent score stored in the challenge, not the one just
                        // read from the match history.
                        title.setText(Html.fromHtml(String.format("It's a tie! You and %s both scored <font color='#52a600'>%s</font>!", challenge.getOtherDisplayName(), challenge.getOtherDisplayScore())));
                    } else if ("outgoing".equals(winStatus)) {
                        title.setText(Html.fromHtml(String.format("Now it's up to <b>%s</b> to beat your score!", challenge.getOtherDisplayName())));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The retry listener replaces the current button listener. A later success reapplies the type,
     * and setType installs a new listener for INITIATE_ON_SERVER and WAITING and restores the
     * launch listener for RESPOND_ON_SERVER.
     */
    public void onPostScoreFailure(Throwable e) {
        title.setVisibility(View.VISIBLE);
        title.setText("Error sending score!");
        button.setText("Try Again");
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
            	HashMap<String, String> params = new HashMap<String, String>();
            	// A retry click is logged with retry=true added to the usual dialog-type and
            	// context keys.
            	params.put("retry", "true");
        		buttonClickedAnalyticsCallback(params);
        		postScore();
        	}
        });
    }

    /**
     * Event coordinates are relative to this view, and the window touch slop widens the bounds.
     * For example, with width 600 and slop 16, an x from -16 to 616 counts as inside.
     */
    private boolean isOutOfBounds(MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(getContext()).getScaledWindowTouchSlop();
        return (x < -slop) || (y < -slop)
                || (x > (getWidth() + slop))
                || (y > (getHeight() + slop));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean superCallResult;
        // Only the first touch-down outside is handled. That touch is consumed whether or not the
        // dialog hides, so it never reaches the parent.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isOutOfBounds(event)) {
            // Avoid accidental clicks outside dialog; don't allow hiding until a second after shown
            if(System.currentTimeMillis() > shownAt + 1000) hide();
            superCallResult = true;
        } else {
            superCallResult = super.onTouchEvent(event);
        }
        return superCallResult;
    }

    @Override
    public boolean onKeyDown(int keyCode,android.view.KeyEvent event) {
        boolean superCallResult;
        // Back always hides the dialog and consumes the key. Every other key goes to the parent.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            hide();
            superCallResult = true;
        } else {
            superCallResult = super.onKeyDown(keyCode, event);
        }
        return superCallResult;
    }

    /**
     * Stores the listener and installs a wrapper that logs the click, calls the listener if it is
     * not null, and then hides. For INITIATE_ON_SERVER and WAITING, a later setType replaces this
     * wrapper with its own listener.
     */
    public void setLaunchListener(final View.OnClickListener launchListener) {
        this.launchListener = launchListener;
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonClickedAnalyticsCallback();
                if(launchListener != null) launchListener.onClick(v);
                hide();
            }
        });
    }

    /**
     * Builds one feed item per match entry and skips entries that fail to parse. A non-empty array
     * hides the title and shows the banner even if every entry failed.
     */
    public void setMatchHistory(JSONArray matchHistoryJSON) {
        this.matchHistoryJSON = matchHistoryJSON;

        List<Feedlette> feedlettes = new ArrayList<Feedlette>();
        if(feedView != null && matchHistoryJSON != null && matchHistoryJSON.length() > 0) {
            for(int i = 0; i < matchHistoryJSON.length(); i++) {
                try {
                    JSONObject jobj = matchHistoryJSON.getJSONObject(i);
                    feedlettes.add(new LeaderboardMatchFeedlette(jobj));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            title.setVisibility(View.GONE);
            bannerTitle.setVisibility(View.VISIBLE);

        } else {
            title.setVisibility(View.VISIBLE);
        }

        if(feedlettes.size() > 0) {
            // feedView is already a child of placeholder from the constructor. Removing all views
            // first avoids adding a view that still has a parent, which Android rejects.
            placeholder.removeAllViews();
            placeholder.addView(feedView);
            placeholder.setVisibility(View.VISIBLE);
            // The feed is connected only when at least one entry parsed, so an empty or null
            // history leaves the placeholder as it was.
            feedView.connectFastAdapter(feedlettes);

        }

    }

    public boolean isFromSdk() {
        return fromSdk;
    }

    /**
     * Must be called before show, because setType reads it only when it builds the
     * INITIATE_ON_PHONE button label.
     */
    public void setFromSdk(boolean fromSdk) {
        this.fromSdk = fromSdk;
    }
}
