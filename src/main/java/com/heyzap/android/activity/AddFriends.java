/*
 * Lets a registered user find and invite friends through an AddFriendsView, or forwards a search
 * intent to FriendSearch. On a normal launch it builds the action bar with a Done button. A user
 * who is not registered gets a toast and the activity closes; otherwise the view receives a
 * FacebookLogin whose success callback fetches Facebook friends, and then the list loads. onResume
 * offers a one-time Facebook contacts dialog, and onActivityResult passes each result to the
 * Facebook login before clearing and reloading the list. The public methods that take a View
 * either delegate to the list view or finish the activity.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.dialog.FacebookContactsDialog;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.ActionBarButton;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.AddFriendsView;

public class AddFriends extends HeyzapActivity {
	/**
	 * Request and action codes exposed as constants; none of them is read inside this class.
	 */
	public static final int FROM_ADDRESS_BOOK = 21;
	public static final int FROM_FACEBOOK = 22;
    public static final int FROM_TWITTER = 23;
    public static final int ACTION_ADD_FRIENDS = 25;
	public static final int FROM_PHONE_BOOK = 28;

	private AddFriendsView feedView;
    private FacebookLogin facebookLogin;

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Search requests are forwarded with their extras to FriendSearch, and this activity
		// finishes without building any views.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Intent i = new Intent(AddFriends.this, FriendSearch.class);
			i.setAction(Intent.ACTION_SEARCH);
			i.putExtras(intent);
			startActivity(i);
			finish();
		} else {
			this.setContentView(R.layout.add_friends);
			this.showHeaderBar();
			ActionBarButton doneButton = new ActionBarButton(this, ActionBarButton.GREEN_BUTTON, "Done");

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // The center and right sections are cleared first, so the Done button is the only item
            // on the right.
            this.getHeyzapActionBar().clearSectionCenter();
            this.getHeyzapActionBar().clearSectionRight();
            this.getHeyzapActionBar().addToSectionRight(doneButton);

			// finish only marks the activity for closing, so the toast on the next line still
			// appears.
			if (!CurrentUser.isRegistered()){
				finish();
				Toast.makeText(this, "You must be logged in to find your friends", Toast.LENGTH_LONG).show();
			} else {
				boolean interrupt = false;

				Bundle extras = this.getIntent().getExtras();
				if(extras != null){
					// The interrupt flag is false when the extra is missing. When true, an
					// analytics event is sent and the action buttons are replaced by another Done
					// button that also closes the activity.
					interrupt = extras.getBoolean("interrupt");
					if(interrupt){
						Analytics.event("add-friends-post-register");

                        ActionBarView actionBar = this.getHeyzapActionBar();
                        actionBar.clearActionButtons();
                        ActionBarButton skipButton = new ActionBarButton(this, ActionBarButton.GREEN_BUTTON, "Done");
                        skipButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                done(v);
                            }
                        });
                        actionBar.addToSectionRight(skipButton);
					}
				}
				feedView = (AddFriendsView) this.findViewById(R.id.friends_list);

                // When Facebook login succeeds, the view fetches Facebook friends; the same object
                // also receives activity results in onActivityResult.
                facebookLogin = new FacebookLogin(this) {
                    @Override
                    public void onFacebookLogin(boolean newUser) {
                        feedView.fetchFacebook();
                    }
                };
                // The view is handed the login helper and the interrupt flag before load is
                // called.
                feedView.onCreate(facebookLogin, interrupt, true);                
				feedView.load();


			}
		}
    }

    public boolean clearSectionRightOnResume(){
        return false;
    }

    public boolean showNotificationButton(){
        return false;
    }

	@Override
	public void onRefresh(){
		feedView.clear();
	}

	public void onSearch(View v) {
		onSearchRequested();
	}
	
	public void showAddressBookDialog(View view) {
		feedView.showAddressBookDialog();
	}
	
	public void onInviteAll(View view) {
		feedView.onInviteAll(view);
	}

	public void done(View v){
		finish();
	}

    @Override
    public void onResume() {
        super.onResume();
        // The dialog shows only while the facebookFriendScan default is still false; setting it to
        // true right after showing keeps it from appearing on later resumes.
        if(CurrentUser.isRegistered() && !CurrentUser.get().isFacebookConnected() && !CurrentUser.isDefault("facebookFriendScan", false)) {
            FacebookContactsDialog fbDialog = new FacebookContactsDialog(this);
            fbDialog.show();
            CurrentUser.setDefault("facebookFriendScan", true);
        }

    }    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // facebookLogin is null when onCreate took the search or unregistered path, so the
        // callback is skipped then.
        if(this.facebookLogin != null) {
            this.facebookLogin.authorizeCallback(requestCode, resultCode, data);
        }
		super.onActivityResult(requestCode, resultCode, data);
		// Every result, whatever its request code, clears and reloads the friends list.
		feedView.clearAndReload();
	}
}
