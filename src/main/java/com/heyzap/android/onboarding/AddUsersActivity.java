/*
 * Runs the onboarding screen that suggests people to follow after sign-up. A server request loads
 * the suggested users, and each one starts out chosen. They are shown in a horizontally scrolling
 * grid two rows tall, and a tap on a cell toggles that user in or out of the chosen list.
 * Submitting sends the chosen usernames to the follow endpoint and then may open the play tab. A
 * Facebook connect prompt, a profile photo picker and a Skip button in the action bar sit
 * alongside this flow, and a Facebook login reloads the suggestions.
 */
package com.heyzap.android.onboarding;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.LoginSignupSplash;
import com.heyzap.android.dialog.SkipAddUsersDialog;
import com.heyzap.android.dialog.TryFacebookDialog;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarButton;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.HeyzapTextView;
import com.heyzap.android.view.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * Holds three collections that work together: the suggestions from the server, the users currently
 * chosen to follow, and the keys of suggestions the server gave a Facebook reason for. The adapter
 * reads all three to draw the grid.
 */
public class AddUsersActivity extends HeyzapActivity {
  
  /**
   * Replaced on each successful fetch; the grid's position arithmetic indexes straight into this
   * list.
   */
  private ArrayList<User> suggestedUsers = new ArrayList<User>();
  /**
   * Every fetched suggestion is appended here, so all users start chosen. Taps remove and re-add
   * entries, and submit sends whatever remains.
   */
  private ArrayList<User> chosenUsers = new ArrayList<User>();
  /**
   * Keyed by User.getKey(); a key that is present makes getView show the Facebook badge on that
   * user's cell.
   */
  private HashMap<String, Boolean> facebookFriendsHolder = new HashMap<String, Boolean>();
  
  private Button addUsersButton;
  
  // Reference to Facebook login manager
  private FacebookLogin facebookLogin;
  /**
   * Keeps the Facebook prompt from being built more than once by this activity instance.
   */
  private boolean tryFacebookShown = false;  

  /**
   * Request code passed to the gallery picker when the user taps the profile photo.
   */
  protected static final int PROFILE_IMAGE_CHOSEN_RESULT = 72;

  // ProfileImage ImageView
  private ImageView imageView;

  /**
   * Starts the suggestions request, sets the layout, fills the header from the current user, and
   * may offer Facebook connect.
   */
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    
    // The request starts before setContentView. populateUsers, which runs from the response
    // handler, looks up views in this layout.
    fetchSuggestedUsers();
    setContentView(R.layout.register_add_users);

    CurrentUser user = CurrentUser.get();
        
    // With no signed-in user, the name and photo are left as the layout defines them and the
    // Facebook prompt is not offered.
    if(user != null){      
      
      ((HeyzapTextView)findViewById(R.id.name)).setText(user.getDisplayName());
      
      imageView = (ImageView) findViewById(R.id.profile_photo);
      Bitmap localIcon = CurrentUser.getLocalProfileIcon();
      // A stored local icon is shown as is. Only when none exists does the photo become tappable
      // to pick one from the gallery.
      if(localIcon != null){
        imageView.setImageDrawable(new BitmapDrawable(localIcon));
        imageView.setScaleType(ScaleType.FIT_CENTER);
      } else {      
        imageView.setScaleType(ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            onGetImageFromGallery(PROFILE_IMAGE_CHOSEN_RESULT);
          }
        });
      }
      
    }
    
    addUsersButton = (Button)findViewById(R.id.add_users_button);
    
    // Facebook login callbacks report analytics events. A completed login fetches suggestions
    // again so Facebook friends can be included.
    facebookLogin = new FacebookLogin(this) {
      @Override
      public void onFacebookLogin(boolean newUser) {
        Analytics.event("add-users-register-back-facebook-success");

        if (newUser) {
          Logger.log("NEW USER TRUE");
        } else {
          Logger.log("NEW USER FALSE");
        }
        Logger.log("go fetch Facebook");
        fetchSuggestedUsers();
      }
      @Override
      public void onClick(){
        Logger.log("success");
        Analytics.event("add-users-register-back-facebook-begin");
      }
      @Override
      public void onError() {
        Logger.log("fail");
        Analytics.event("add-users-register-register-back-cancelled");
      }
    };    
    // Offered only to a signed-in user who is not yet connected to Facebook, and at most once per
    // instance because of the flag.
    if (!tryFacebookShown && user != null && !user.isFacebookConnected()) {
      tryFacebookShown = true;
      TryFacebookDialog tv = new TryFacebookDialog(this, facebookLogin, "Find Facebook Friends?", "Games, leaderboards and badges are more fun with friends. Many of your Facebook friends are using Facebook.");
      tv.show();
    }    
  }
  
  /**
   * Does nothing unless LoginSignupSplash.gotoPlayTab is set.
   */
  public static void launchPlayTab(Context context){
    if(LoginSignupSplash.gotoPlayTab){
      Intent intent = new Intent(context, CheckinHub.class);
      // CLEAR_TOP with SINGLE_TOP brings an existing CheckinHub forward and drops the activities
      // above it. NEW_TASK lets a non-activity Context start it.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("tab", "play_tab");
      intent.putExtra("source", "user_registration");
      context.startActivity(intent);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (facebookLogin != null) {
      facebookLogin.authorizeCallback(requestCode, resultCode, data);
    }
  }
  
  /**
   * Rebuilds the action bar on every resume. The sections are cleared first, so the title and Skip
   * button are not added twice.
   */
  public void onResume() {
    super.onResume();
    ActionBarView actionViewBar = getHeyzapActionBar();
    // If no action bar exists yet, the header bar is shown and then fetched again.
    if (actionViewBar == null) {
      showHeaderBar();
      actionViewBar = getHeyzapActionBar();
    }
    ActionBarView.setVisibleActionBarView(actionBarView);
    
    ActionBarButton skipButton = new ActionBarButton(this, ActionBarButton.GREEN_BUTTON, "Skip");
    skipButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        Analytics.event("friends-skip-alert-shown");
        
        SkipAddUsersDialog d = new SkipAddUsersDialog(AddUsersActivity.this);
        // Cancelling the skip dialog finishes this screen.
        d.setOnCancelListener(new OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            finish();
          }
        });
        d.show();
      }
    });
    
    actionViewBar.clearSectionLeft();
    actionViewBar.clearSectionCenter();
    actionViewBar.clearSectionRight();
    getHeyzapActionBar().addTitleFromResource(this, "Add friends", R.layout.action_bar_title_view);
    actionViewBar.addToSectionRight(skipButton);
  }

  /**
   * Posts to the suggestions endpoint with the spinner suppressed and error notification turned
   * off. Failures are therefore silent, and the loading view stays up until a response succeeds.
   */
  private void fetchSuggestedUsers(){
    try {
      HeyzapRequestParams params = new HeyzapRequestParams();
      params.put("platform", "android");
      HeyzapRestClient.post(null, "/in_game_api/user/onboarding/get_suggested_users", params, new HeyzapResponseHandler() {
        public void onSuccess(JSONObject response) {
          JSONArray jArray;
          
          try {
            // A response without a suggestions array is treated as an empty list, so the grid
            // still gets built with no users.
            jArray = response.getJSONArray("suggestions");
          } catch (JSONException e) {
            jArray = new JSONArray();
          }
          // Only the suggestion list is cleared here; chosenUsers and facebookFriendsHolder keep
          // their entries from earlier fetches.
          suggestedUsers.clear();
          
          // Parse suggestions, and grab facebook suggestions for future use.
          int numFacebookFriends = 0;
          try {
            // A JSON error partway through ends the loop. The users parsed before it are kept and
            // still shown.
            for (int i=0 ; i<jArray.length() ; i++) {
              JSONObject userJObj = jArray.getJSONObject(i);
              User userObj = User.createOrUpdate(userJObj);
              suggestedUsers.add(userObj);
              chosenUsers.add(userObj);
              if (userJObj.has("reason")) {
                JSONObject reason = userJObj.getJSONObject("reason");
                // The reason type is compared without regard to case, so "Facebook" and "facebook"
                // both count as a Facebook friend.
                if (reason.has("type") && reason.getString("type").equalsIgnoreCase("facebook")) {
                  numFacebookFriends++;
                  facebookFriendsHolder.put(userObj.getKey(), true);
                }
              }
            }
          } catch (JSONException e) {
            Logger.log(e);
          }

          // Built only after parsing, so the adapter sees the full list and the seeded Facebook
          // keys.
          populateUsers();

          // Log users seen
          HashMap<String, String> props = new HashMap<String, String>();
          props.put("number-that-are-facebook-friends", Integer.toString(numFacebookFriends));
          props.put("they-were-shown-facebook-friends", numFacebookFriends > 0 ? "true" : "false" );
          props.put("total-number-shown", Integer.toString(suggestedUsers.size()));
          Analytics.event("signup-flow-friends-seen", props);
        }

        @Override
        public boolean suppressSpinner() {
          return true;
        }
      }.setNotifyOnError(false));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onImageChange(Bitmap uploadedImage, int resultCode) {
    CurrentUser.uploadNewProfilePicture(this, uploadedImage, imageView, R.id.user_icon);
  }
  
  private boolean addButtonEnabled = false;
  /**
   * Enables submit, swaps the loading view for the grid, and installs a tap handler that turns a
   * column index plus a Y coordinate into a user index.
   */
  private void populateUsers(){
    this.addButtonEnabled = true;
    
    float heightPx = getResources().getDisplayMetrics().heightPixels * 1.0f;
    float scale = getResources().getDisplayMetrics().density;
    // Every column holds two users, stacked vertically.
    int totalRows = 2;
    int rows = totalRows;
    
    // The adapter keeps a reference to suggestedUsers, so it and the click handler read the same
    // list.
    final UserAdapter adapter = new UserAdapter(rows, suggestedUsers);
    findViewById(R.id.suggested_users_loading).setVisibility(View.GONE);
    
    HorizontalListView horizontalListView = (HorizontalListView) findViewById(R.id.suggested_users);
    horizontalListView.setVisibility(View.VISIBLE);
    horizontalListView.setAdapter(adapter);
    
    final int onscreenRows = rows;
    final int totalRow = totalRows;
    
    horizontalListView.setOnItemClickListener(new OnItemClickListener() {
      @SuppressWarnings("unchecked")
      @Override
      public void onItemClick(AdapterView<?> arg0, View v, int col, long rawY) {
        
        Rect r = new Rect();
        Point globalOffset = new Point();
        v.getGlobalVisibleRect(r, globalOffset);
        
        
        int tappedCoordY = (int)rawY;
        int totalColumnHeight = v.getHeight();
        int totalRowHeight = totalColumnHeight / totalRow;
        
        // The long id argument is read as the tap's Y coordinate, and the division is integer
        // division. Example: column height 400 gives a row height of 200; with the column's top at
        // y=100, a tap at y=350 gives 250/200 = 1, the second row.
        int row = (int) Math.ceil((tappedCoordY - globalOffset.y)/totalRowHeight);
        // A tap below the last row, or a computed row past it, is clamped to the bottom row.
        if(tappedCoordY > ( ((onscreenRows) * totalRowHeight) + globalOffset.y ) || row >= onscreenRows){
          row = onscreenRows - 1;
        }
        
        // Users fill each column top to bottom. Column 3, row 1 with two rows is index 2*3+1 = 7.
        int place = (totalRow * col) + row;
        // With an odd count, such as 7 users, the last column's lower cell is hidden. A tap there
        // computes index 7, which is moved back to user 6 in row 0.
        if (place == suggestedUsers.size()) {
          place--;
          row--;
        }
        User obj = AddUsersActivity.this.suggestedUsers.get(place);
        // The column view's tag is the per-row holder list set in getView, so the holder shares
        // its row index with the user.
        ArrayList<UserAdapter.ItemHolder> columnHolders = (ArrayList<UserAdapter.ItemHolder>) v.getTag();
        UserAdapter.ItemHolder holder = columnHolders.get(row);
        
        // Toggles membership. The check overlay and the adapter's selection map are updated with
        // it, so recycled views redraw the same state.
        if (chosenUsers.indexOf(obj) != -1) {
          chosenUsers.remove(obj);
          holder.friendFace.setVisibility(View.GONE);
          adapter.setUserSelected(obj.getUsername(), false);
        } else {
          chosenUsers.add(obj);
          holder.friendFace.setVisibility(View.VISIBLE);
          adapter.setUserSelected(obj.getUsername(), true);
        }
        
        // change the add button text to add the number of users that will be added
        if (chosenUsers.size() != suggestedUsers.size()) {
          addUsersButton.setText("Follow People ("+chosenUsers.size()+")");
        } else {
          addUsersButton.setText("Follow All");
        }
      }
    });
  }
  
  public class GenericClickListener{
    public void onClick(Game game, View v){}
  }
  
  /**
   * Presents the flat user list as columns of a fixed number of rows. Each adapter position is a
   * column and each column view holds one cell per row.
   */
  public class UserAdapter extends BaseAdapter{
    private int rows = 1;
    private ArrayList<User> items = new ArrayList<User>();
    private GenericClickListener longClickListener = null;
    private GenericClickListener clickListener = null;
    /**
     * Keyed by username. It is seeded true for every user, matching chosenUsers starting full.
     */
    private HashMap<String, Boolean> selectedItemsMap = new HashMap<String, Boolean>();
    
    public class ColumnHolder {
      public ArrayList<ItemHolder> items = new ArrayList<ItemHolder>();
    }
    public class ItemHolder{
      public SmartImageView imageView;
      public SmartImageView facebookIcon;
      public HeyzapTextView textView;
      public Bitmap emptyBitmap;
      public SmartImageView friendFace;
    }
    public UserAdapter(int rows, ArrayList<User> users){
      this.rows = rows;
      this.items = users;
      
      for (int i = 0; i < users.size(); i++) {
        User u = users.get(i);
        selectedItemsMap.put(u.getUsername(), true);
      }
      
    }
    @Override
    public int getCount() {
      // Ceiling division: 7 users in 2 rows gives (7+1)/2 = 4 columns, and an empty list gives 0.
      return (items.size()+rows-1) / rows;
    }

    @Override
    public User getItem(int arg0) {
      // An index past the end returns null instead of throwing; getView relies on this to hide
      // unused cells.
      User item = null;
      try {
        item = items.get(arg0);
      } catch(IndexOutOfBoundsException e){}
      return item;
    }

    @Override
    public long getItemId(int arg0) {
      return 0;
    }
    
    public void setUserSelected(String user, boolean wasSelected) {
      selectedItemsMap.put(user, wasSelected);
    }

    public void setOnItemClickListener(GenericClickListener item){
      clickListener = item;
    }
    public void setOnItemLongClickListener(GenericClickListener item){
      longClickListener = item;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int column, View convertView, ViewGroup parent) {
      ArrayList<ItemHolder> columnHolder;
      // A new column gets one inflated cell per row. Each cell is tagged with its row number so
      // findViewWithTag can find it again when the view is reused.
      if(convertView == null){
        columnHolder = new ArrayList<ItemHolder>();
        
        LinearLayout aColumn = new LinearLayout(parent.getContext());
        aColumn.setOrientation(LinearLayout.VERTICAL);
        for(int row=0; row<rows; row++){
          
          // check-mark drawable from AddUsersActivity's resources
          int imgId = AddUsersActivity.this.getResources().getIdentifier("drawable/icon_checkblock", null, AddUsersActivity.this.getPackageName());
          Drawable darkenedCheck = AddUsersActivity.this.getResources().getDrawable(imgId);
          
          ItemHolder itemHolder = new ItemHolder();
          LayoutInflater mInflater = (LayoutInflater) AddUsersActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          FrameLayout framel = (FrameLayout) mInflater.inflate(R.layout.game_grid_cell, null);          
          framel.setTag(row);
          
          itemHolder.imageView = (SmartImageView) framel.findViewById(R.id.game_icon);
          itemHolder.textView = (HeyzapTextView)framel.findViewById(R.id.game_name);
          // A 65-unit square scratch bitmap, scaled by Utils.getScaledSize, that the icon filter
          // receives for this cell.
          itemHolder.emptyBitmap = Bitmap.createBitmap(Utils.getScaledSize(65), Utils.getScaledSize(65), Bitmap.Config.ARGB_8888);
          itemHolder.friendFace = (SmartImageView) framel.findViewById(R.id.friend_face);
          // New cells show the check overlay at first; the bind loop below then sets it from the
          // selection map.
          itemHolder.friendFace.setVisibility(View.VISIBLE);
          itemHolder.friendFace.setImageDrawable(darkenedCheck);
          
          itemHolder.facebookIcon = (SmartImageView) framel.findViewById(R.id.facebook_icon);
          
          columnHolder.add(itemHolder);
          aColumn.addView(framel);
          // Each column is given a fixed scaled width of 80 and the full height of its parent.
          aColumn.setLayoutParams(new ViewGroup.LayoutParams(Utils.getScaledSize(80), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        convertView = aColumn;
        // The holder list is stored on the view. Both recycling and the activity's tap handler
        // read it back from there.
        convertView.setTag(columnHolder);
      } else {
        columnHolder = (ArrayList<ItemHolder>) convertView.getTag();
      }
      
      for(int row=0; row<rows; row++){
        ItemHolder holder = columnHolder.get(row);
        FrameLayout aCell = (FrameLayout)convertView.findViewWithTag(row);
        // Column 2, row 1 with two rows maps to user 5.
        User obj = getItem(UserAdapter.this.rows*column + row);
        
        if (obj != null){
          aCell.setVisibility(View.VISIBLE);
          SmartImageView imageView = holder.imageView;
          imageView.setShowOverlayOnClick(true);
          SmartImage source = new WebImage(obj.getIconUrl());
          source.addFilter(new Filters.PlayTabGameIconFilter(65, holder.emptyBitmap));
          imageView.setImage(source, R.drawable.icon_default_people, R.drawable.icon_default_people);
          
          HeyzapTextView textView = holder.textView;
          textView.setText(obj.getDisplayName());
          
          if (facebookFriendsHolder.containsKey(obj.getKey())) {
            holder.facebookIcon.setVisibility(View.VISIBLE);
          } else {
            holder.facebookIcon.setVisibility(View.GONE);
          }
          
          // Unselected users get INVISIBLE, not GONE, so the overlay keeps its space in the cell
          // layout.
          if( selectedItemsMap.get(obj.getUsername()) ) {
            holder.friendFace.setVisibility(View.VISIBLE);
          } else {
            holder.friendFace.setVisibility(View.INVISIBLE);
          }
          
          if(clickListener != null){
            OnClickListener onClickListner = new OnClickListener() {
              @Override
              public void onClick(View view) {
              }
            };
            imageView.setOnClickListener(onClickListner);
            textView.setOnClickListener(onClickListner);
          }
          
          // The long-click listener returns true, which tells Android the long press was handled.
          if(longClickListener != null){
            OnLongClickListener onLongClickListner = new OnLongClickListener() {
              @Override
              public boolean onLongClick(View v) {
                return true;
              }
            };
            imageView.setOnLongClickListener(onLongClickListner);
            textView.setOnLongClickListener(onLongClickListner);
          }
        } else {
          // Cells past the end of the list, such as the lower cell of an odd final column, are
          // hidden.
          aCell.setVisibility(View.GONE);
        }
      }
      return convertView;
    }
  }
  /**
   * Ignored until populateUsers has run. It logs how many chosen users have a Facebook reason,
   * then either posts the follow request or goes straight on.
   */
  public void addFriendsSubmit(View view) {
    if(!this.addButtonEnabled){
      return;
    }
    
    try {
      // determine how many friends we added that were facebook friends
      int numFacebookFriends = 0;
      for (int i = 0; i < chosenUsers.size(); i++) {
        User userObj = chosenUsers.get(i);
        // Counts by each user's reason type, not by facebookFriendsHolder.
        if ("facebook".equals(userObj.getReasonType()))
          numFacebookFriends++;
      }

      // Analytics event for users added.
      HashMap<String, String> props = new HashMap<String, String>();
      props.put("number-added-that-are-facebook-friends", Integer.toString(numFacebookFriends));
      props.put("has-facebook-friends-to-add", numFacebookFriends > 0 ? "true" : "false" );
      props.put("total-number-shown", Integer.toString(suggestedUsers.size()) );
      props.put("total-number-added", Integer.toString(chosenUsers.size()));
      Analytics.event("signup-flow-added-friends", props);


      // Create a string with the usernames of the users you want to follow.
      if (chosenUsers.size() > 0){
        HeyzapRequestParams params = new HeyzapRequestParams();
        String usernames = "";
        for (int i=0; i<chosenUsers.size(); i++) {
          String username = chosenUsers.get(i).getUsername();
          // A comma goes after every name except the last, so a, b, c becomes "a,b,c".
          usernames = usernames + username + (i != chosenUsers.size()-1 ? "," : "");
        }
        params.put("usernames", usernames);
        HeyzapRestClient.post(null, "/in_game_api/user/onboarding/follow", params, new HeyzapResponseHandler() {
          // The play tab opens and this screen finishes only after the follow request succeeds.
          // With error notification off, a failed request leaves the user on this screen.
          public void onSuccess(JSONObject response) {
            launchPlayTab(AddUsersActivity.this);
            finish();
          }

          @Override
          public boolean suppressSpinner() {
            return false;
          }
        }.setLoadingText(this, "Following selected Users!").setNotifyOnError(false));
      } else {
        launchPlayTab(AddUsersActivity.this);
        finish();
      }
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }
}
