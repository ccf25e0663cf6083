/*
 * Shows a user's profile header above that user's activity stream. Search intents are forwarded to
 * GameSearch instead. Otherwise the user comes from the "user" parcelable extra or from the data
 * URI path. An incomplete or URI-only user is fetched from "get_user_data", and setUser runs again
 * with the result. setUser sets when the post box is visible, chooses the empty text, loads
 * "get_stream_for_user" and fills the header. The header, profilePostField and user fields come
 * from UserDetailsParent, and the menu and login hooks read them.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.HeyzapEditText;
import com.heyzap.android.view.UserDetailsHeader;
import com.heyzap.android.view.WebFeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class UserDetails extends UserDetailsParent{
    protected WebFeedView feed;
    protected View userDetailView;
    protected View userFeedPostFormView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A search started from here is handed to GameSearch with the same extras, and this screen
        // closes.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Intent i = new Intent(this, GameSearch.class);
            i.setAction(Intent.ACTION_SEARCH);
            i.putExtras(intent);
            this.startActivity(i);
            finish();
        }else{
            setContentView(R.layout.user_details);

            showHeaderBar();

            feed = (WebFeedView)findViewById(R.id.feed);
            header = new UserDetailsHeader(this);
            feed.addHeaderView(header);
            feed.setBackgroundColor(Color.WHITE);

            // The post box lives inside the header's layout, so it is found through header rather
            // than the activity.
            profilePostField = (HeyzapEditText)header.findViewById(R.id.profile_post_field);

            setupProfilePostField(profilePostField);

            Bundle extras = getIntent().getExtras();
            // Extras are null when the activity is started without any.
            user = extras != null ? (User)extras.getParcelable("user") : null;

            if(user != null){
                setUser(user);
                // setUser has already run with the partial data, so something shows at once; the
                // fetched profile then runs setUser again.
                if(!user.isCompleteUserProfile()){
                    loadUser(user.getUsername(), true);
                }
            }else if(getIntent().getData() != null && getIntent().getData().getPath() != null){
                // substring(1) drops the path's leading slash; the path "/alice" gives the
                // username "alice".
                loadUser(getIntent().getData().getPath().substring(1), true);
            }
        }
    }

    protected void setUser(User user){
        Logger.log("setting user", user);
        // For a private user, the box needs following with no pending follow request. For a public
        // user, the box needs the viewed user to be a follower. Only the shown case changes
        // visibility here.
        if(user.isPrivate() ? user.isFollowing() && !user.isFollowRequested(): user.isFollower()){
            profilePostField.setVisibility(View.VISIBLE);    
            header.findViewById(R.id.drop_shadow).setVisibility(View.GONE);
        }

        String emptyText = user.getDisplayName() + " hasn't done anything yet";
        // A private profile the viewer does not follow gets "Private profile" instead of the
        // activity message.
        if(user.isPrivate() && !user.isFollowing()){
            emptyText = "Private profile";
        }
        feed.setEmptyLoadedText(emptyText);
        feed.setStreamObjectName("stream");
        HeyzapRequestParams params = new HeyzapRequestParams("for_username", user.getUsername());
        feed.load("get_stream_for_user", params);

        setTitle(user.getDisplayName());
        header.setUser(user);
    }

    /**
     * blocking only decides whether a loading message shows; both call sites here pass true.
     */
    private void loadUser(final String username, boolean blocking){
        HeyzapResponseHandler responseHandler = new HeyzapResponseHandler()
        {
            public void onSuccess(JSONObject resp) {
                try {
                    JSONObject profile = resp.getJSONObject("profile");
                    // If parsing fails, user keeps its previous value and setUser still runs with
                    // it when there is one.
                    user = User.createOrUpdate(profile);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If parsing fails, user keeps its old value, so setUser can still redraw with it.
                if(user != null){
                    setUser(user);
                }
            }
        };
        if(blocking){
            responseHandler.setLoadingText(this, "Loading user...");
        }
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("for_username", username);
        HeyzapRestClient.get(this, "get_user_data", params, responseHandler);
    }

    @Override
    public void onResume(){
    	super.onResume();
	}

    @Override
    public int getMenuOptions(){
        int opts = super.getMenuOptions();
        User currentUser = CurrentUser.get();

        // The extra entries appear when signed out or when viewing someone else. A signed-in
        // viewer whose user has not loaded yet gets none.
        if(currentUser == null || (user != null && !user.getUsername().equals(currentUser.getUsername()))){
            opts = opts | MENU_REPORT_USER | MENU_REFRESH;
            if(user != null){
                // Removing a follower is offered only to a private signed-in user whose viewed
                // profile follows them.
                if(currentUser != null && currentUser.isPrivate() && user.isFollower()){
                    opts = opts | MENU_REMOVE_FOLLOWER;
                }
                if(user.isFollowing()){
                    opts = opts | MENU_UNFOLLOW;
                }
            }
        }

        return opts;
    }

    public void onRefresh(){
        feed.reload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The header gets the same result after the parent class has handled it.
        header.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoginComplete(int requestCode, int resultCode) {
        super.onLoginComplete(requestCode, resultCode);
        if(requestCode == DO_FOLLOW_ON_RETURN){
            //they have just come back from logging in and want to follow the user.
            header.followUser(null);
        }
    }
}
