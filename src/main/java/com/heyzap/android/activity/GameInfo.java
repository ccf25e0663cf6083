/*
 * Game detail screen. onCreate reads the game and the promoted, discovered and reasonType extras,
 * starts the get_game_reviews request and then calls populateGameDetails; the response handler
 * calls populateGameDetails again from its finally block after it may have replaced the game and
 * set the first review. hasLoadedData limits the ratings, stars and gallery to whichever pass runs
 * first, while later passes refresh only the text, icon, action button and review. The
 * GameActionButton follows onStart and onStop and restarts its install check on the matching
 * activity result, and the menu offers uninstall only for an installed game.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.adapter.SmartImageAdapter;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.Review;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.StringUtils;
import com.heyzap.android.view.GameActionButton;
import com.heyzap.android.view.HeyzapTextView;

import java.util.HashMap;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONObject;

public class GameInfo extends HeyzapActivity {
    /**
     * Static, so the mask bitmap is decoded at most once and shared by every GameInfo instance.
     */
    private static Bitmap iconMask;           
    private Game game;
    private GameActionButton actionButton;
    private Review review = null;
    private boolean promoted;
    private boolean discovered;
    private String reasonType;
    /**
     * False until the first populateGameDetails pass ends; later passes skip the one-time ratings,
     * stars and gallery setup.
     */
    private boolean hasLoadedData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.game_info);
        showHeaderBar();

        Bundle extras = getIntent().getExtras();
        game = (Game) extras.getParcelable("game");
        
        if (game != null && game.isServerDataLoaded()) {
        }

        // The containsKey guard gives false for a missing key, and getBoolean below already
        // returns false for a missing key, so discovered gets the same default.
        this.promoted = extras.containsKey("promoted") && extras.getBoolean("promoted");
        this.discovered = extras.getBoolean("discovered");
        this.reasonType = extras.getString("reasonType");
        
        loadRemoteData();
        populateGameDetails();
    }
    
    public void populateGameDetails() {
        if (GameInfo.iconMask == null) {
            GameInfo.iconMask = BitmapFactory.decodeResource(getResources(), R.drawable.icon_mask);
        }
        
        ((HeyzapTextView)  findViewById(R.id.game_name)).setText(game.getName());
        ((HeyzapTextView)  findViewById(R.id.description)).setText(game.getShortDescription());
        SmartImage icon = game.getIcon();
        icon.addFilter(new Filters.Trim());
        icon.addFilter(new Filters.Mask(GameInfo.iconMask));
        ((SmartImageView)  findViewById(R.id.icon)).setImage(icon);
        // The Read more button is only ever shown here; onDescriptionClick hides it after swapping
        // in the full description.
        if (game.getDescription() != null) { ((Button)  findViewById(R.id.read_more_button)).setVisibility(View.VISIBLE); }
        ((HeyzapTextView)  findViewById(R.id.developer)).setText(game.getAuthor());
        ((HeyzapTextView)  findViewById(R.id.checkins)).setText(StringUtils.humanizeNumber(game.getTotalCheckins()));
        ((HeyzapTextView)  findViewById(R.id.players)).setText(StringUtils.humanizeNumber(game.getTotalPlayers()));
        
        this.actionButton = (GameActionButton) findViewById(R.id.game_action_button);
        this.actionButton.setGame(game);
        this.actionButton.setPromoted(this.promoted);
        this.actionButton.setDiscovered(this.discovered);
        
        if (!hasLoadedData) {
            // ratings, stars and gallery are only set up once
            if (game.getRatingsCount() != -1) {
        	    ((HeyzapTextView) findViewById(R.id.ratings)).setText(StringUtils.humanizeNumber(game.getRatingsCount()));
        	    ((HeyzapTextView) findViewById(R.id.rating_text)).setVisibility(View.VISIBLE);
            } else {
                ((HeyzapTextView) findViewById(R.id.ratings)).setText("Rating");
                ((HeyzapTextView) findViewById(R.id.rating_text)).setVisibility(View.GONE);
            }
            
            // The cast truncates, so a rating of 3.7 gives 3 active stars and 5 - 3 = 2 inactive
            // ones; any rating from 0 to 5 yields five stars in total.
            int rating = (int) game.getRating();
            LinearLayout ll = (LinearLayout) findViewById(R.id.stars);
            
            // active stars
            if (rating > 0) {
                for (int i = 0; i < rating; i++) {
                	ImageView image = new ImageView(this);
                	image.setImageResource(R.drawable.img_star_active);
                	image.setPadding(5,0,0,0);
                	ll.addView(image);
                }
            }

            // inactive stars
            if (5 - rating > 0) {
            	for (int i = 0; i < 5 - rating; i++) {
            		ImageView image = new ImageView(this);
            		image.setImageResource(R.drawable.img_star_inactive);
            		image.setPadding(5,0,0,0);
            		ll.addView(image);
            	}
            }
        
        	// start gallery view
        	Gallery g = (Gallery) findViewById(R.id.gallery);
        	g.setAdapter(new SmartImageAdapter(this, game.getScreenshots(), 0));
        
        	// A tap opens SimpleGallery with the full screenshot URL list, starting at the tapped
        	// position.
        	g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		@Override
        		public void onItemClick(AdapterView parent, View v, int position, long id) {
            	Intent i = new Intent(GameInfo.this, SimpleGallery.class);
            	Bundle extras = new Bundle();
            	extras.putStringArrayList("image_urls", game.getScreenshots());
            	extras.putInt("image_index", position);
            	i.putExtras(extras);
            	startActivity(i);
        		}
        	});
        }
        
        
        // end gallery view
        
        // set the review
        if (this.review != null) {
        	((HeyzapTextView)  findViewById(R.id.review_title)).setText("Review by " + this.review.getSource());
        	((HeyzapTextView)  findViewById(R.id.review_text)).setText(this.review.getText());
        	((LinearLayout)  findViewById(R.id.review_section)).setVisibility(View.VISIBLE);
        }
        // Set at the end, after the one-time block above has run.
        hasLoadedData = true;
    }

    public void loadRemoteData() {
    	HeyzapRequestParams params = new HeyzapRequestParams();

    	params.put("game_context_package", game.getPackageName());

    	HeyzapRestClient.post(this, "get_game_reviews", params, new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject jobj) {
            	try {
            		// Any status other than 200 leaves the review and game unchanged, yet the
            		// finally block still redraws the screen.
            		if (jobj.has("status") && jobj.getInt("status") == 200) {

            			if (jobj.has("reviews")) {
            				JSONArray jArr = (JSONArray) jobj.get("reviews");
            				if (jArr.length() > 0) {
            					// Only the first review is kept; an empty array leaves review
            					// null, so the review section is not filled.
            					JSONObject jReview = (JSONObject) jArr.get(0);
            					GameInfo.this.review = new Review(jReview);
            				}
            			}

            			if (jobj.has("game")) {
            				JSONObject jGame = (JSONObject) jobj.get("game");
            				// Replacing the field means later passes, the gallery click handler
            				// and the menu all use the server's game data.
            				GameInfo.this.game = Game.createOrUpdate(jGame);
            			}
            		}
            	} catch (Exception e) {
            		// Covers JSON errors and failed casts alike; the finally block still runs.
            		Logger.log("Problem retrieving reviews.");
            	} finally {
            		populateGameDetails();
            	}
            }

            @Override
            public void onFailure(Throwable e) {
                // On failure populateGameDetails is not called again, so the screen keeps whatever
                // the first pass drew.
                Logger.log("FAILURE!!");
                Logger.log(e);
            }
        });
    }  

    @Override
    public void onStart() {
        super.onStart();
        if (this.actionButton != null) {
            this.actionButton.onStart();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (this.actionButton != null) {
            this.actionButton.onStop();
        }
    }
    
    @Override
    public int getMenuOptions() {
    	int options = 0;
    	// Starts from no options rather than super.getMenuOptions(), so uninstall is the only
    	// possible entry, and only for an installed game.
    	if (this.game.isInstalled()) {
    		options |= MENU_GAME_UNINSTALL;
    	}
    	
    	return options;
    }
    
    @Override
    public void onGameUninstall() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("package_name", game.getPackageName());
        Analytics.event("game-uninstall", params);
        
        Intent intent = new Intent(Intent.ACTION_DELETE);
        // ACTION_DELETE with a package: URI such as package:com.example.game asks the system to
        // uninstall that package.
        intent.setData(Uri.parse("package:" + game.getPackageName()));
        startActivity(intent);            
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("activity result", requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result whose request code matches the action button's install code restarts its
        // install status check.
        if (requestCode == this.actionButton.getInstallRequestCode()) {
            this.actionButton.startCheckingInstallStatus();
        }
    }
    
    public void onReviewClick(View v) {
    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.review.getUri())));
    }
    
    public void onDescriptionClick(View v) {
    	// Swaps the short description for the full one and hides the Read more button; nothing
    	// happens when there is no full description.
    	if (game.getDescription() != null) {
    		((Button)  findViewById(R.id.read_more_button)).setVisibility(View.GONE);
    		((HeyzapTextView)  findViewById(R.id.description)).setText(game.getDescription());
    	}
    }
}
