/*
 * Shows the achievements list for one game in a WebFeedView, but only after that game has been
 * resolved. onCreate asks findGame to resolve it: from the first path segment of the intent's data
 * URI when there is one, or from the intent alone otherwise. The onGameFound callback stores the
 * game and its package name, then calls init, which sets up the action bar and starts loading the
 * feed from the achievements endpoint. setGameIcon runs from init and again on every onResume.
 * onRefresh reloads the feed only once init has created it.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TableLayout;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.AchievementFeedlette;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.WebFeedView;

public class AchievementsFeed extends HeyzapActivity {
	
	/**
	 * Set only by onGameFound and null until the lookup succeeds, so setGameIcon checks it before
	 * asking for the icon.
	 */
	private Game game;
	/**
	 * Package name of the found game; it fills both request parameters in init and is the fallback
	 * source for the icon.
	 */
	private String packageName;
    /**
     * Assigned in init and null before a game is found, which is why onRefresh checks it.
     */
    private WebFeedView feed;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.achievements);
    	Intent intent = this.getIntent();
    	Logger.log("bbb achievementsfeed oncreate");
    	// With a data URI, the first path segment is taken as the game's logical id; without one,
    	// findGame works from the intent alone.
    	if (intent.getData() != null) {
    		String logicalId = intent.getData().getPathSegments().get(0);
    		Logger.log("bbb logical id", logicalId);
    		findGame(intent,logicalId,true);
    	} else {
    		findGame(intent);
    	}
    }
    
	@Override
	public void onGameFound(Game game){
		Logger.log("bbb on game found");
		this.game = game;
		packageName = game.getPackageName();
		init();
	}

	@Override
	public void onGameNotFound(){
		Logger.log("bbb game not found");
	}
	
    private void init() {
        this.setGameIcon();

    	// If there is no action bar yet, showHeaderBar is called and the bar is fetched again, the
    	// same fallback setGameIcon uses.
    	ActionBarView actionBar = this.getHeyzapActionBar();
    	if(actionBar == null) {
    		showHeaderBar();
    		actionBar = this.getHeyzapActionBar();
    	}
    	
    	actionBar.clearSectionCenter();
    	actionBar.addTitleFromResource(this, "Achievements", R.layout.action_bar_title_view);

		// Both parameters carry the same package name, taken from the found game.
		HeyzapRequestParams params = new HeyzapRequestParams();
    	params.put("game_context_package", packageName);
    	params.put("logical_for_game_package", packageName);

	    // Each element of the response's "achievements" stream is rendered with
	    // AchievementFeedlette, and the empty text shows when nothing loads.
	    this.feed = (WebFeedView) findViewById(R.id.feed);
        feed.setEmptyLoadedText("No Achievements?");
	    feed.setFeedletteClass(AchievementFeedlette.class);
        feed.setStreamObjectName("achievements");
		feed.setSaveEnabled(true);
		feed.setTextFilterEnabled(true);
		feed.load("/in_game_api/achievements/get_achievements", params);
    }

    public void setGameIcon(){
    	ActionBarView actionBar = this.getHeyzapActionBar();
    	if(actionBar == null) {
    		showHeaderBar();
    		actionBar = this.getHeyzapActionBar();
    	}

    	// The icon comes from the game model first; if the game or its icon is missing, the
    	// installed application's icon for packageName is used instead.
    	SmartImage icon = null;
    	if(game != null) {
            icon = game.getIcon();
        }
    	boolean showGameIcon = false;
		SmartImageView iconView = new SmartImageView(this);
		if (icon != null) {
			iconView.setImage(icon);
			showGameIcon = true;
		} else {
            try {
                Drawable iconDrawable = this.getApplicationContext().getPackageManager().getApplicationIcon(packageName);
    			iconView.setImageDrawable(iconDrawable);
    			showGameIcon = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
		}
		
		if(showGameIcon) {
            // Width is fixed at 40 scaled units while height wraps the content; margins are 2 on
            // the left and 5 above and below, all scaled.
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(Utils.getScaledSize(2), Utils.getScaledSize(5), 0, Utils.getScaledSize(5));
            lp.width = Utils.getScaledSize(40);

            iconView.setLayoutParams(lp);
    		// Tapping the icon triggers the game's own details listener.
    		iconView.setOnClickListener(game.getDetailsListener());
            actionBar.addToSectionLeft(iconView);
		}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Runs on every resume, including the first one right after onCreate, when game may still
    	// be null.
    	setGameIcon();
    }
    
    @Override
	public void onRefresh(){
		if(feed != null) {
			feed.reload();
		}
	}
}
