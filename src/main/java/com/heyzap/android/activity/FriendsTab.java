/*
 * Hosts a two-tab activity feed inside a FeedToggleView: one tab for friends' grouped activity and
 * one for everyone's. It also lets a registered user post a wall message that appears at the top
 * of the friends feed. onCreate builds both feeds and then adds a header container to the friends
 * feed; that container must exist before addStatusBarToFeed can place the post card. Posting runs
 * from the card click to UserTextEntryForm, then onActivityResult, then doWallPost, which shows a
 * spinner feedlette until the server reply replaces it with the new stream item.
 * HeyzapApplication.friendsTabLastRefresh is shared state that onResume checks to reload stale
 * feeds, and the friends sort choice is kept in shared preferences.
 */
package com.heyzap.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.GroupedSpinnerFeedlette;
import com.heyzap.android.feedlette.GroupedStreamFeedletteFactory;
import com.heyzap.android.feedlette.ViewPool;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageTask;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.ActorObject;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.GroupableStreamItem;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.FeedToggleView;
import com.heyzap.android.view.WebFeedView;

import java.util.HashMap;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class FriendsTab extends TabChildActivity {

	FeedToggleView feedToggle;
	View statusBarView;
	/**
	 * These names double as the keys passed to feedToggle.addToggle and feedToggle.getFeed;
	 * everything that touches the friends feed looks it up by friendsStream.
	 */
	String friendsStream = "Friends", popularStream = "Popular", testStream = "Test";
	/**
	 * Holds "recent" or "popular" once getFriendSort has run; onRefresh copies it into the friends
	 * feed's request params, and sortFriends reads it to preselect the dialog.
	 */
	protected String friendSort;
	public static final int LAUNCH_CHECKIN_FORM = 20;
	/**
	 * ADD_FRIENDS and ADD_FRIENDS_LOGIN are routed in onActivityResult and onLoginComplete
	 * respectively.
	 */
	private static final int ADD_FRIENDS = 21;
	private static final int ADD_FRIENDS_LOGIN = 41;
	/**
	 * Used both by the status card's click and by the offline retry in doWallPost, so both paths
	 * end in the same onActivityResult branch.
	 */
	private static final int ADD_STATUS = 61;
	
	private static final int MENU_SORT_FRIENDS = 22552;

	LinearLayout headerView;
	HashMap<String, String> friendsParams;

    /**
     * Only an ADD_STATUS result carrying this code leads to a wall post.
     */
    private static final int TEXT_ENTRY_DONE = 611;

	@Override
	public int getMenuOptions() {
		int options = 40;
		
		// Registered users additionally get the add-friends option, ORed onto the parent's
		// options.
		if (CurrentUser.isRegistered()) options |= MENU_ADD_FRIENDS;
		
		return super.getMenuOptions() | options;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // handle search for local context menu
        Intent intent = getIntent();
        // A search launched from this tab is forwarded to GameSearch with the same extras, and
        // this activity finishes, so none of the feed setup runs and feedToggle stays null;
        // onDestroy checks for that.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        	Intent i = new Intent(this, GameSearch.class);
        	i.setAction(Intent.ACTION_SEARCH);
        	i.putExtras(intent);
        	startActivity(i);
        	this.finish();
        } else {
        	setContentView(R.layout.friends_tab_view);
    		
    		feedToggle = (FeedToggleView) findViewById(R.id.feed_toggle);
    		feedToggle.setStreamObjectName("stream");
    		feedToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tile_cement));

    		HashMap<String, String> params = new HashMap<String, String>();
    		// getFriendSort also stores the value in friendSort, which later code relies on being
    		// set.
    		params.put("sort", getFriendSort()); // popular versus recent
			
    		// Only the friends toggle gets the sort parameter; the popular toggle is given null
    		// params.
    		feedToggle.addToggle(
    				friendsStream, null, null, 
    				params, R.layout.friends_empty_state, null, null, 
    				20, new GroupedStreamFeedletteFactory(), "/in_game_api/grouped_stream/grouped_friends_v2", true);
    		
    		feedToggle.addToggle(
    				popularStream, null, null, 
    				null, R.layout.friends_empty_state, null, null, 
    				20, new GroupedStreamFeedletteFactory(), "/in_game_api/grouped_stream/everyone_v2", true);
    		
    		
    		WebFeedView friendsView = (WebFeedView) feedToggle.getFeed(friendsStream);
    		WebFeedView popularView = (WebFeedView) feedToggle.getFeed(popularStream);
    		
    		friendsView.setFakeScrollBarHeight(true);
    		popularView.setFakeScrollBarHeight(true);
    		
    		// A cache color hint of 0 is transparent, so rows draw over the grouped-stream
    		// background rather than a solid fill while scrolling.
    		friendsView.setCacheColorHint(0);
    		popularView.setCacheColorHint(0);
    		
    		// The same ViewPool instance is handed to both feeds.
    		ViewPool v = new ViewPool();
    		
    		friendsView.setBackgroundResource(R.color.GroupedStreamBackground);
    		popularView.setBackgroundResource(R.color.GroupedStreamBackground);
    		
    		friendsView.setViewPool(v);
    		popularView.setViewPool(v);
    		
    		// This must come before addStatusBarToFeed, which only inflates the card when
    		// headerView is non-null.
    		setHeaderForFeed();
    		
        	addStatusBarToFeed();
        	
        	// Users following at least one person open on the friends feed; guests, and for
        	// example a user with a following count of 0, open on popular.
        	if (CurrentUser.isRegistered() && CurrentUser.get().getFollowingCount() >= 1) {
        		feedToggle.showFeed(friendsStream);
        	} else {
        		feedToggle.showFeed(popularStream);
        	}
        	
        	// Starts the staleness clock that onResume compares against five minutes.
        	HeyzapApplication.friendsTabLastRefresh = new Time();
        	HeyzapApplication.friendsTabLastRefresh.setToNow();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A check-in form returning result 1, or any return from the add-friends screen, reloads
    	// the feeds.
    	if (requestCode == LAUNCH_CHECKIN_FORM && resultCode == 1) {
    		onRefresh();
    	}
    	if (requestCode == ADD_FRIENDS) {
    		onRefresh();
    	}
		// The extras carry the entered text and the chosen share targets; empty text posts
		// nothing.
		if (requestCode == ADD_STATUS && resultCode == TEXT_ENTRY_DONE) {
			String text = data.getExtras().getString("text");
			boolean postFacebook = data.getExtras().getBoolean("facebook", false);
			boolean postTwitter = data.getExtras().getBoolean("twitter", false);
			
			if (text.length() > 0) doWallPost(text, postFacebook, postTwitter);
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onRefresh() {
		HeyzapApplication.friendsTabLastRefresh.setToNow();
		
		WebFeedView feed = (WebFeedView) feedToggle.getFeed(friendsStream);
		
		
		if (feed != null) {
			// If the friends feed has no last request params yet, the sort is not written here.
			HeyzapRequestParams params = feed.getLastParmas();
			
			// update sort preference
			if (params != null) {
				params.put("sort", friendSort);
			}
		}
		
		feedToggle.clearAndReload();
	}

	@Override
	public void onLoggedInUserChange() {
    	// The status card exists only for registered users, so it is rebuilt or removed before the
    	// feeds reload for the new user.
    	if (CurrentUser.isRegistered()) {
    		addStatusBarToFeed();
    	} else {
    		removeStatusBarFromFeed();
    	}
		HeyzapApplication.friendsTabLastRefresh.setToNow();
		
		feedToggle.clearAndReload();
	}
	
	@Override
	public void onLoginComplete(int requestCode, int resultCode) {
		// Only the login started from onAddFriends is handled; other request codes are ignored
		// here.
		if (requestCode == ADD_FRIENDS_LOGIN) {
			Analytics.event("friends-tab-add-friends-login-success");
        	if (CurrentUser.isRegistered()) {
        		addStatusBarToFeed();
        	} else {
        		removeStatusBarFromFeed();
        	}
        	onRefresh();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // The action bar lives in the parent activity's layout, so its buttons are reset for this
        // tab on every resume.
        ActionBarView actionBar = (ActionBarView) getParent().findViewById(R.id.action_bar);
		actionBar.clearActionButtons();
		actionBar.addMenuButton(this);
        actionBar.addNotificationsButton();
		
		// Reloads when the last refresh is over five minutes old; for example, returning after six
		// minutes triggers onRefresh.
		if (Utils.olderThanXMinutes(HeyzapApplication.friendsTabLastRefresh, 5D)) {
			onRefresh();
		}
		
		feedToggle.redrawFeedlettes();
		
		Analytics.eventWithUserState("friends-tab");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// feedToggle is null when onCreate forwarded a search and finished.
		if (feedToggle != null) feedToggle.onDestroy();
	}
	
	@Override
	public void onAddFriends(View v) {
		if (CurrentUser.isRegistered()) {
			super.onAddFriends(v);
		} else {
			Analytics.event("friends-tab-add-friends-clicked");
			login(ADD_FRIENDS_LOGIN, "Sign in to find your friends!", true);
		}
	}
	
	//wall post
	public void doWallPost(String text, final boolean postFacebook, final boolean postTwitter) {
		HeyzapRequestParams params = new HeyzapRequestParams();
		// Share flags are sent only when chosen, and for_username directs the post to the current
		// user's own wall.
		if (postFacebook) params.put("share_facebook", "1");
		if (postTwitter) params.put("share_twitter", "1");
		params.put("for_username", CurrentUser.get().getUsername());
		params.put("message", text);
		params.put("stream_v2", "true");
		
		// Offline, the text is handed back to a fresh entry form under ADD_STATUS, so a retry
		// flows through onActivityResult into doWallPost again.
		if (!Utils.isNetworkAvailable())
        {
			Toast.makeText(HeyzapApplication.getContext(), "You need to be connected to the internet.", Toast.LENGTH_SHORT).show();
			
			Intent i = new Intent(this, UserTextEntryForm.class);
			i.putExtra("text", text);
			i.putExtra("showSocial", true);
			startActivityForResult(i, ADD_STATUS);
        } else {
			// The spinner is inserted before the request and removed on both success and failure;
			// it is final so the handler can reach it.
			final Feedlette feedlette = addEmptySpinnerToFeed();

			HeyzapRestClient.post(this, "wall_post", params, new HeyzapResponseHandler() {

				@Override
				public void onSuccess(JSONObject response) {
					try {
						// remove spinner
						removeFeedletteFromFeed(feedlette);
						
						// The first element of the reply's stream array is inserted at the top of
						// the friends feed where the spinner was.
						JSONArray stream = response.getJSONArray("stream");
						
						if (stream != null) {
							JSONObject streamItem = stream.getJSONObject(0);
							addStreamItemToFeed(streamItem);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The analytics event is still sent when parsing the reply threw, since the
					// catch above only logs.
					HashMap<String, String> props = new HashMap<String, String>();
					props.put("source", "activity");
					props.put("facebook_share", String.valueOf(postFacebook));
					props.put("twitter_share", String.valueOf(postTwitter));
					Analytics.event("profile-post-success", props);
				}

				@Override
				public void onFailure(Throwable e) {
					Toast.makeText(FriendsTab.this,
							"Could not add post", Toast.LENGTH_LONG).show();
					removeFeedletteFromFeed(feedlette);
				}

			});
		}
	}
	
	public void addStreamItemToFeed(JSONObject obj) {
		// Builds a GroupableStreamItem and its feedlette from the JSON and inserts it at position
		// 0 of the friends feed; on a JSON or actor error it only logs and inserts nothing.
		try {
			WebFeedView feed = (WebFeedView) feedToggle.getFeed(friendsStream);
			Feedlette feedlette = GroupedStreamFeedletteFactory.getFeedletteEasily(GroupableStreamItem.createOrUpdate(null, obj), null);
			
			// remove empty state if there
			if (feed.isEmpty()) {
				feed.clear();
			}
			
			feed.insert(feedlette, 0);
			feed.setEmpty(false);
			feed.refresh();
		} catch (ActorObject.ActorObjectException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void removeFeedletteFromFeed(Feedlette feedlette) {
		// Always targets the friends feed, which is where addEmptySpinnerToFeed puts spinners.
		WebFeedView feed = (WebFeedView) feedToggle.getFeed(friendsStream);
		
		feed.remove(feedlette);
	}
	
	/**
	 * Adds an feedlette_spinner to the top of the feed, call this before
	 * update request and then remove the feedlette_spinner once update has
	 * completed
	 * 
	 * @return The feedlette_spinner feedlette added to the feed
	 */
	public Feedlette addEmptySpinnerToFeed() {
		WebFeedView feed = (WebFeedView) feedToggle.getFeed(friendsStream);
		
		// remove empty state if there
		if (feed.isEmpty()) {
			feed.clear();
		}
		
		GroupedSpinnerFeedlette feedlette = new GroupedSpinnerFeedlette();
		feed.insert(feedlette, 0);
		feed.setEmpty(false);
		feed.refresh();
		
		return feedlette;
	}
	
	
	
	/**
	 * Adds an empty header container to the friends feed
	 * that the status bar is placed into
	 */
    public void setHeaderForFeed() {
    	// headerView is kept in a field so the status card can later be added or removed inside it
    	// without changing the list's own header views.
    	headerView = new LinearLayout(this);
    	WebFeedView feed = (WebFeedView) feedToggle.getFeed(friendsStream);
    	feed.addHeaderView(headerView, null, true);
    }
    
    /**
     * Adds a card to create a new wall post to feeds
     * (Default) Status Bar implementation
     */
    public void addStatusBarToFeed() {
    	// Clearing first keeps repeated calls, from onCreate, user changes and logins, from
    	// stacking more than one card.
    	removeStatusBarFromFeed();
    	
    	if (CurrentUser.isRegistered() && headerView != null) {
    		float scale = getResources().getDisplayMetrics().density;
    		
    		LayoutInflater inflater;
    		LinearLayout mainLayout = null;
    		LinearLayout.LayoutParams containerParams;
    		
    		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    		containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    		mainLayout = (LinearLayout) inflater.inflate(R.layout.feed_status_header, null);

    		if (mainLayout != null) {
    			final TextView textView = (TextView) mainLayout.findViewById(R.id.status_update_text_box);

    			if (textView != null) {
    				textView.setText("Write something...");
    				
    				// The user's icon is resized to 30 scaled units square with 3-unit rounded
    				// corners and loaded on SmartImageView's thread pool; the handler sets it as
    				// the text box's left drawable with 5 units of padding.
    				SmartImage icon = CurrentUser.get().getIcon();
    				icon.addFilter(new Filters.Resize(Utils.getScaledSize(30), Utils.getScaledSize(30)));
    				icon.addFilter(new Filters.RoundedCorners(Utils.getScaledSize(3)));
    				
    				SmartImageTask task = new SmartImageTask(getBaseContext(), icon);
    				task.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
    					@Override
    					public void onComplete(Bitmap rawBitmap, boolean isComplete) {
    						Drawable d = new BitmapDrawable(getBaseContext().getResources(), rawBitmap);
    						
    						textView.setCompoundDrawablePadding(Utils.getScaledSize(5));
    						textView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    					}
    				});
    				
    				SmartImageView.threadPool.execute(task);
    				
    				
    			}
    			
    			// Tapping the card opens the entry form under ADD_STATUS; its result returns to
    			// onActivityResult, which calls doWallPost.
    			mainLayout.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					Intent i = new Intent(FriendsTab.this, UserTextEntryForm.class);
    					i.putExtra("placeholder", "Write something...");
    					i.putExtra("showSocial", true);
    					startActivityForResult(i, ADD_STATUS);
    				}
    			});
    			
    			headerView.addView(mainLayout);
    		}
    		
    		// Holds the inflated card, or null if inflation returned null.
    		statusBarView = mainLayout;
    	}
    }
	
	public boolean setFriendSort(String sort) {
		// Returns whether the value changed, so sortFriends only refreshes on a real change; the
		// new value is saved to prefs without waiting for the write.
		boolean changed = !sort.equals(friendSort);
		
		this.friendSort = sort;
		
		PrefsUtils.asyncCommit(PrefsUtils.getPrefs().edit().putString("friend_sort", this.friendSort));
		
		return changed;
	}
	
	public String getFriendSort() {
		// Defaults to "recent" when nothing is stored, and any other stored value is forced to
		// "popular"; for example, "oldest" becomes "popular".
		friendSort = PrefsUtils.getPrefs().getString("friend_sort", "recent");
		
		if (!friendSort.equals("popular") && !friendSort.equals("recent")) {
			friendSort = "popular";
		}
		return friendSort;
	}
	
	public void sortFriends() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] items = new String[] { "Most Recent", "Most Popular" };
		
		// Dialog index 0 maps to "recent" and index 1 to "popular", matching the item order.
		int checked = friendSort.equals("recent") ? 0 : 1;
		
		builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	boolean changed = setFriendSort(item == 0 ? "recent" : "popular");
		    	
		    	if (changed) refresh();
		    	
		        dialog.cancel();
		    }
		});
		builder.setTitle("Friend Activity Sort");
		
		builder.show();
	}
	
    /**
     * This is called every time the menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	// MENU_SORT_FRIENDS serves as both item id and order; onOptionsItemSelected matches on
    	// that id.
    	menu.add(Menu.NONE, MENU_SORT_FRIENDS, MENU_SORT_FRIENDS, "Sort");
    	
    	return true;
    }
    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    case MENU_SORT_FRIENDS: {
	        sortFriends();
	        return true;
	    }
		default:
			return super.onOptionsItemSelected(item);
	    }
		
	}
	
	public void removeStatusBarFromFeed() {
		// Does nothing until setHeaderForFeed has created headerView.
		if (headerView != null) headerView.removeAllViews();
	}

}
