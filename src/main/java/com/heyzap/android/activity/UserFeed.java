/*
 * Lists users loaded as JSON from a source URL into a paged WebFeedView. Depending on the extras,
 * a tap returns the picked user to the caller, opens a message screen with that user, or opens the
 * user's profile. A search intent is handed off to FriendSearch instead. A text box above the list
 * filters it as the user types, and the back key clears that filter before it closes the screen.
 * Request parameters come from the params bundle, and its for_username entry also decides whether
 * the system search is offered.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.UserFeedlette;
import com.heyzap.android.feedlette.UserMessageFeedlette;
import com.heyzap.android.feedlette.UserSelectedFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.HeyzapEditText;
import com.heyzap.android.view.WebFeedView;

/**
 * Activity that displays a list of users.
 * 
 * Receives the following data through <code>Intent.getExtra()</code>:
 *	  sourceUrl			 (string) url to lazy load json from
 *	  title				 (string) override application title text
 *	  forResult			 (bool) true if the results are intended to be selected
 *		for some action, like sending a challenge.
 *
 */
public class UserFeed extends HeyzapActivity {
	WebFeedView feed;
	private String username;

	// Filter state used for back key handling and analytics
	private boolean isFiltered = false;
	/**
	 * Set on the first text change, so the search-started analytics event fires at most once per
	 * activity instance.
	 */
	private boolean hasFiltered = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();

		// A search intent is re-sent to FriendSearch with the same extras, and this activity
		// finishes without building its view.
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Intent search = new Intent(this, FriendSearch.class);
			search.setAction(Intent.ACTION_SEARCH);
			search.putExtras(intent);
			startActivity(search);
			finish();
		}
		else {
			Logger.log("opened UserFeed");

			setContentView(R.layout.user_feed);
			Bundle extras = getIntent().getExtras();
			Logger.log("extras:", extras);
			showHeaderBar();
			showTitleBar(extras.getString("title"));
			feed = (WebFeedView) this.findViewById(R.id.user_list);
			feed.setStreamObjectName(extras.getString("streamObjectName"));

			// forResult takes priority over forPms. With neither flag, tapping an item opens
			// UserProfile through the feed's own click-intent handling.
			if (extras.getBoolean("forResult", false)) {
				feed.setFeedletteClass(UserSelectedFeedlette.class);
				feed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> av, View v, int position, long id) {
						Adapter adapter = av.getAdapter();
						Object object = adapter.getItem(position);

						// Only selectable feedlette items produce a result; taps on any other
						// adapter item do nothing.
						if (object instanceof UserSelectedFeedlette) {
							UserSelectedFeedlette selectableObject = (UserSelectedFeedlette) object;
							Intent selectedUser = new Intent();
							selectedUser.putExtra("user", (User) selectableObject.user);
							// Hands the chosen user back with RESULT_OK and closes, so the caller
							// receives it in its activity-result callback.
							setResult(RESULT_OK, selectedUser);
							UserFeed.this.finish();
						}
					}
				});
			}
			else if(extras.getBoolean("forPms", false)){
				Logger.log("HELLO HELLO");
				feed.setFeedletteClass(UserMessageFeedlette.class);
				feed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> av, View v, int position, long id) {
						Logger.log("CLICKED CLICKED CLICKED.");
						
						Adapter adapter = av.getAdapter();
						Object object = adapter.getItem(position);

						// A tap opens Messages with the user only when the clicked item is a
						// UserSelectedFeedlette.
						if (object instanceof UserSelectedFeedlette) {
							UserSelectedFeedlette selectableObject = (UserSelectedFeedlette) object;
							Intent selectedUser = new Intent(UserFeed.this, Messages.class);
							selectedUser.putExtra("user", (User) selectableObject.user);
							UserFeed.this.startActivity(selectedUser);
						}
					}
				});
			}
			else {
				Logger.log("NO EXTRAS");
				feed.setFeedletteClass(UserFeedlette.class);
				feed.setClickIntentClass(UserProfile.class);
			}

			// Loads up to 100 users per page. Save is enabled so the list state can go through
			// onSaveInstanceState and feed.save.
			feed.setItemsPerPage(100);
			feed.setSaveEnabled(true);

			// Set up search filter
			feed.setTextFilterEnabled(true);
			// Don't pop up the keyboard by default
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			final HeyzapEditText search = (HeyzapEditText) findViewById(R.id.list_filter);
			search.setHint("Find by name...");
			search.setIndicatorIcon(R.drawable.ic_text_input_search);
			search.getEditText().setClickable(true);
			search.getEditText().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					Logger.log("touch detected");
					// if onSearchRequested didn't work
					if( onSearchRequested() == false ) {
						// Pop up the soft keyboard
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						// Returning false leaves the touch to the edit text, so it takes focus as
						// usual.
						return false;
					} else {
						// Consume the touch so we can pretend it never happened
						return true;
					}
				}
			});

			search.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// count is the number of characters inserted by this edit, not the total
					// length. Typing "ab" and then deleting "b" gives count 0, so isFiltered is
					// false while "a" remains.
					isFiltered = count > 0;

					// Analytics
					if(!hasFiltered) {
						hasFiltered = true;
						String activityName = getAnalyticsName();
						if(activityName != null)
						{
							// An analytics name of "UserFeed" gives "search-started-UserFeed"; a
							// name such as "friends" gives "search-started-UserFeed-friends".
							activityName = activityName.equals("UserFeed") ? "" : ("-" + activityName);
							Analytics.event("search-started-" + "UserFeed" + activityName);
						}
					}

					feed.filterBy(s);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
			});

			// build request params
			HeyzapRequestParams requestParams = new HeyzapRequestParams();
			Bundle params = extras.getBundle("params");
			// The params bundle is required. Each key is copied into the request with getString,
			// so a non-string value arrives as null.
			username = params.getString("for_username");
			Logger.log("populated username", username);
			for (String key: params.keySet()) {
				requestParams.put(key, params.getString(key));
			}

			String emptyStateText = extras.getString("emptyStateText");
			// Without this extra, the feed keeps its default empty-state text.
			if(emptyStateText != null) {
				feed.setEmptyLoadedText(emptyStateText);
			}
			// The saved state is passed along so the feed can use what onSaveInstanceState stored
			// through feed.save.
			feed.load(extras.getString("sourceUrl"), requestParams, savedInstanceState);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event counts. When filtered, it clears the text instead of closing,
		// which re-runs onTextChanged with count 0 and resets isFiltered. The method always
		// returns false.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (isFiltered) {
				HeyzapEditText search = (HeyzapEditText) findViewById(R.id.list_filter);
				search.setText( new String());
			} else {
				finish();
			}
		}
		return false;
	}

	@Override
	public boolean onSearchRequested() {
		// The system search is offered only when the list belongs to the signed-in user. Otherwise
		// it returns false, which makes the touch listener show the keyboard for inline filtering.
		if( CurrentUser.matchesUsername(username) ) {
			return super.onSearchRequested();
		} else {
			return false;
		}
	}

	@Override
	public void onRefresh() {
		feed.reload();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// Stores the feed's state in the bundle that onCreate later passes to feed.load.
		feed.save(state);
	}

}
