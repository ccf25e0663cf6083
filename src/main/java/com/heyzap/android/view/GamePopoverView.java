/*
 * A popover of action buttons for one Game: launch or install, play with friends, details and,
 * when the game has them, leaderboards. Each button follows the same order: tell the optional
 * listener which action ran, send an analytics event, open the target screen, then hide the
 * popover. setGame rebuilds the whole content view, so the buttons always act on the current game.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;

import java.util.HashMap;

public class GamePopoverView extends PopoverView {

	Game game = null;
	PopoverActionListener listener = null;

	/**
	 * These codes are passed to the listener's didDoAction before each button acts.
	 */
	public int LAUNCH = 0;
	public int PLAY = 1;
	public int ACTIVITY = 2;
	public int LEADERBOARDS = 3;

	public HashMap<String, String> analyticsParams = new HashMap<String, String>();

	public GamePopoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setContentView(createContainerContents());
	}

	public GamePopoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setContentView(createContainerContents());
	}

	/**
	 * This constructor builds no content. setGame has to be called to inflate the buttons.
	 */
	public GamePopoverView(Context context) {
		super(context);
	}

	public Game getGame() {
		return game;
	}

	public void setGame(Game game) {
		this.game = game;
		// The content view is rebuilt from scratch, so the leaderboards button reflects the new
		// game.
		this.setContentView(createContainerContents());
	}

	public void setActionListener(PopoverActionListener listener) {
		this.listener = listener;
	}

	private View createContainerContents() {
		LinearLayout gamePopoverContents = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.game_popover_contents, null);

		View launchButton = gamePopoverContents.findViewById(R.id.launch);
		launchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (listener != null) {
					listener.didDoAction(LAUNCH);
				}
				// An installed game launches directly. Otherwise its store page opens, and the
				// analytics event name changes to match.
				if (game.isInstalled()) {
					Analytics.event("play-tab-popover-game-launch", analyticsParams);
					game.launch(getContext(), true);
				} else {
					Analytics.event("play-tab-popover-game-install", analyticsParams);
					game.launchMarketPage(getContext());
				}

				hide();
			}
		});

		View playButton = gamePopoverContents.findViewById(R.id.play);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (listener != null) {
					listener.didDoAction(GamePopoverView.this.PLAY);
				}
        Analytics.event("play-tab-popover-game-play", analyticsParams);
				game.launchPlayWithFriends(getContext());
				hide();
			}
		});

		View activityButton = gamePopoverContents.findViewById(R.id.activity);
		activityButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (listener != null) {
					listener.didDoAction(GamePopoverView.this.ACTIVITY);
				}
        // Unlike the other buttons, this event is sent without the analytics params.
        Analytics.event("play-tab-popover-game-details");
				game.launchDetails(getContext());
				hide();
			}
		});

		// The leaderboards button is made visible and wired only when a game is set and has
		// leaderboards. Otherwise it keeps the layout's own visibility.
		if (game != null && game.hasLeaderboards()) {
			View leaderboardsButton = gamePopoverContents.findViewById(R.id.leaderboards);
			leaderboardsButton.setVisibility(View.VISIBLE);
			leaderboardsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (listener != null) {
						listener.didDoAction(GamePopoverView.this.LEADERBOARDS);
					}
          Analytics.event("play-tab-popover-game-leaderboards", analyticsParams);
					game.launchLeaderboards(getContext());
					hide();
				}
			});
		}

		return gamePopoverContents;
	}

  /**
   * This replaces the map the click handlers read, and the change applies from the next click.
   */
  public void setAnalyticsParams(HashMap<String, String> params) {
    analyticsParams = params;
  }

	/**
	 * A class with a no-op default, so a caller overrides only the callback it needs.
	 */
	public static class PopoverActionListener {
		public void didDoAction(int actionType) {
		}
	}
}
