/*
 * Onboarding screen where a signed-in user picks the games they play. A background task loads
 * games from Game.getGamesForPlayTab; if it finds fewer than 60, suggestions are also fetched from
 * the server. Both paths end in populateGames, which merges the two lists into allGames, shows
 * them two rows per column in a horizontal list and preselects the local games. Taps toggle a game
 * in chosenGames. The adapter's selection map keeps checkmarks right when columns are recycled.
 * Submitting posts the chosen package names and moves on to AddUsersActivity; the Skip button
 * opens a dialog, and cancelling it finishes this screen.
 */
package com.heyzap.android.onboarding;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.dialog.SkipAddGamesDialog;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.PackageImage;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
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
import java.util.LinkedList;
import java.util.List;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class AddGamesActivity extends HeyzapActivity {

    
    /**
     * Request code passed to onGetImageFromGallery when the profile photo is tapped.
     */
    protected static final int PROFILE_IMAGE_CHOSEN_RESULT = 72;

    /**
     * Replaced with the background task's result; also used to filter server suggestions and to
     * preselect cells.
     */
    private List<Game> installedGames = new LinkedList<Game>();

    /**
     * Stays empty when the server step is skipped; replaced with a new list on a successful
     * response.
     */
    private List<Game> serverGames = new LinkedList<Game>();

    /**
     * Local games first, then server games. The adapter wraps this same list, so index = column *
     * totalRows + row.
     */
    private List<Game> allGames = new LinkedList<Game>();
    
    private Button addGamesButton;

    /**
     * Membership tests (indexOf, remove) rely on Game equality; its size is shown on the add
     * button.
     */
    private List<Game> chosenGames = new ArrayList<Game>();

    /**
     * False until populateGames runs, so addGamesSubmit does nothing while games are still
     * loading.
     */
    private boolean addButtonEnabled = false;

    /**
     * Rows per column, shared by the adapter and by the tap-to-cell math in populateGames.
     */
    private int totalRows;

    /**
     * Profile photo view; stays null when there is no current user, and is the target of
     * onImageChange.
     */
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before any findViewById below.
        setContentView(R.layout.register_add_games);
        // Grab all installed games on background thread
        fetchInstalledGames();
        
        
        // With no current user, the name and photo are left as the layout has them.
        CurrentUser user = CurrentUser.get();
        if(user != null) {
            HeyzapTextView textView = (HeyzapTextView) findViewById(R.id.name);
            textView.setText(user.getDisplayName());

            imageView = (ImageView) findViewById(R.id.profile_photo);
            
            Bitmap bitmap = CurrentUser.getLocalProfileIcon();
            // A stored local icon is shown as is; only when none exists does tapping the photo
            // open the gallery.
            if(bitmap != null) {
                imageView.setImageDrawable(new BitmapDrawable(bitmap));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            } else {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                            public void onClick(View v) {
                                onGetImageFromGallery(PROFILE_IMAGE_CHOSEN_RESULT);
                            }
                        });
            }
        }
        // Its label is rewritten with the chosen count in populateGames and toggleGameChosen.
        addGamesButton = (Button) findViewById(R.id.add_games_button);

        float scrollHeight = getResources().getDisplayMetrics().heightPixels * 1.0f;
        float density = getResources().getDisplayMetrics().density;
        // Two games per column: 7 games become 4 columns, the last holding one game.
        totalRows = 2;
    }
    
    
    @Override
    public void onImageChange(Bitmap bitmap, int requestCode) {
        // The bitmap picked from the gallery is uploaded through CurrentUser, which is given the
        // profile view to update; requestCode is not checked.
        CurrentUser.uploadNewProfilePicture(this, bitmap, imageView, R.id.user_icon);
    }

    
    /**
     * The lookup runs off the UI thread, and onPostExecute continues on the UI thread. If the task
     * returns null, neither the server fetch nor populateGames runs, so the loading view stays up.
     */
    private void fetchInstalledGames(){
        
        try {
            new AsyncTask<Void, Void, List<Game>>(){
                @Override protected List<Game> doInBackground(Void... params) {
                    List<Game> newGames = Game.getGamesForPlayTab();
                    return newGames;
                }
                
                @Override
                protected void onPostExecute(List<Game> newGames) {
                    if (newGames != null) {
                        // The result replaces the initial empty list before it is used to filter
                        // server games.
                        installedGames = (LinkedList<Game>) newGames;
                        // fetch server games only if there aren't enough installed games
                        if (newGames.size()<60) {
                            // For example, 12 local games lead to a server fetch, while 60 or more
                            // go straight to populateGames with serverGames left empty.
                            fetchServerGames();
                        } else {
                            populateGames();
                        }
                    }
                }
                
            }.execute();
        } catch (Exception e) {
            // Only errors thrown while creating or starting the task land here.
            e.printStackTrace();
        }
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Adds no handling of its own and passes everything to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
    

    
    @Override
    public void onResume() {
        super.onResume();
        ActionBarView actionViewBar = this.getHeyzapActionBar();

        // If no action bar exists yet, showHeaderBar creates one, and the calls below fetch it
        // again.
        if (actionViewBar == null) {
            this.showHeaderBar();
            this.getHeyzapActionBar();
        }

        // A new Skip button is built on every resume.
        ActionBarButton skipButton = new ActionBarButton(this, ActionBarButton.GREEN_BUTTON, "Skip");

        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Analytics.event("games-skip-alert-shown");

                HashMap<String, String> analyticProperties = new HashMap<String, String>();
                // Maps each shown game's name to its package for the dialog. Two games with the
                // same name keep only the last package.
                for (int i=0; i < allGames.size(); i++) {
                   Game g = allGames.get(i); 
                   analyticProperties.put(g.getName(), g.getPackageName());
                }

                SkipAddGamesDialog d = new SkipAddGamesDialog(AddGamesActivity.this, analyticProperties);

                // Only a cancel finishes the activity here; other dialog outcomes are left to
                // SkipAddGamesDialog.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                        public void onCancel(final DialogInterface dialog) {
                            AddGamesActivity.this.finish();
                        }
       
                    });
                d.show();

            }


        });

        // All three sections are cleared first, so repeated resumes replace the Skip button
        // instead of stacking copies.
        this.getHeyzapActionBar().clearSectionLeft();
        this.getHeyzapActionBar().clearSectionCenter();
        this.getHeyzapActionBar().clearSectionRight();
        this.getHeyzapActionBar().addTitleFromResource(this, "What do you play?", R.layout.action_bar_title_view);
        this.getHeyzapActionBar().addToSectionRight(skipButton);


    }


    /**
     * Reached from both load paths. addAll appends, so allGames grows by both lists each time this
     * runs.
     */
    private void populateGames(){

        allGames.addAll(installedGames);
        allGames.addAll(serverGames);

        // From here on, addGamesSubmit will post.
        addButtonEnabled = true;

        // Swaps the loading view for the list.
        findViewById(R.id.suggested_games_loading).setVisibility(View.GONE);
        HorizontalListView horizontalListView = (HorizontalListView) findViewById(R.id.suggested_games);
        horizontalListView.setVisibility(View.VISIBLE);

        // The adapter holds allGames itself, not a copy, so positions stay aligned with the click
        // math below.
        GameAdapter adapter = new GameAdapter(totalRows, allGames);
        horizontalListView.setAdapter(adapter);

        // Select all installed games by default
        for (int i=0; i < installedGames.size(); i++) {
            // Marks the map for drawing and adds to chosenGames for the count. For example, 12
            // local games give "Add Games (12)".
            adapter.setGameSelected(installedGames.get(i).getPackageName(), true);
            chosenGames.add(installedGames.get(i));
        }

        addGamesButton.setText("Add Games ("+chosenGames.size()+")");
        
        // The handler treats the position argument as the column index and the id argument as the
        // tapped screen Y, then works out which row in the column was hit.
        horizontalListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int column, long rawY){

                        Logger.log("RAW Y TAPPED: "+Long.toString(rawY));
                        Rect r = new Rect();
                        Point globalOffset = new Point();
                        v.getGlobalVisibleRect(r, globalOffset);
                        int tappedCoordY = (int)rawY;
                        // Example: a column 400 pixels tall with two rows gives totalRowHeight
                        // 200.
                        int totalColumnHeight = v.getHeight(); // v is the root view of an entire column, not just a cell (which doesn't return the correct height accounting for padding)
                        
                        int totalRowHeight = totalColumnHeight/totalRows;
                        
                        // The integer division runs before ceil. A tap at Y 550 with the column
                        // top at 300 gives 250/200 = 1, so row 1.
                        int row = (int)Math.ceil((tappedCoordY-globalOffset.y)/totalRowHeight);

                        // Taps below the last row, or rounding past it, are clamped to the last
                        // row.
                        if (tappedCoordY>(totalRows*totalRowHeight+globalOffset.y) || row>=totalRows) {
                            row= totalRows-1;
                        }
                        // Column-major index: column 3, row 1 gives 2*3+1 = 7.
                        int gamePosition = totalRows*column+row;
                        // With 7 games, a tap in the empty slot of column 3 yields 7 == size, so
                        // it falls back to index 6 and row 0.
                        if (gamePosition==allGames.size()) {
                            gamePosition--;
                            row--;
                        }
                        Game clickedGame = allGames.get(gamePosition);

                        // The list of ItemHolders that getView stored as this column's tag.
                        ArrayList<GameAdapter.ItemHolder> columnHolder = (ArrayList<GameAdapter.ItemHolder>) v.getTag(); // all the rows in this column

                        GameAdapter.ItemHolder holder = columnHolder.get(row); // specific row holder in the column that was clicked

                        // Passes true when the game is not yet chosen, so each tap flips its
                        // state.
                        toggleGameChosen(clickedGame, chosenGames.indexOf(clickedGame)==-1, holder);
                    }
                }
               );
            int listViewHeight = horizontalListView.getHeight();
            Logger.log(listViewHeight);
    }

    /**
     * Posts platform and a limit of 20. Success, failure and an exception here each end in
     * populateGames, so the list is shown even without suggestions.
     */
    private void fetchServerGames(){
        try {
            HeyzapRequestParams params = new HeyzapRequestParams();
            params.put("platform", "android");
            params.put("limit", "20");

            // async get the suggested games from the server
            HeyzapResponseHandler resp = new HeyzapResponseHandler(){
                
                @Override
                public void onSuccess(JSONObject response){
                    // A fresh list on each success, so suggestions from an earlier response are
                    // not kept.
                    serverGames = new ArrayList<Game>();
                    JSONArray games;
                    try {
                        games = response.getJSONArray("games");
                    } catch (JSONException e) {
                        // A response without "games" is treated as no suggestions, leaving only
                        // local games.
                        games = new JSONArray(); // no games for some reason
                    }

                    try {
                        for (int i = 0; i < games.length(); i++) {
                            JSONObject gameJObj = games.getJSONObject(i);
                            Game gameObj = Game.createOrUpdate(gameJObj);
                            // Suggestions equal to a local game are dropped, so no game shows
                            // twice.
                            if (installedGames.indexOf(gameObj)==-1) { // only show server games that aren't already installed
                                serverGames.add(gameObj);
                            }
                        }
                    } catch (JSONException e) {
                        // A bad entry stops the loop; games parsed before it are kept.
                        Logger.log(e);
                    }
                    populateGames();
                }
                
                @Override
                public boolean suppressSpinner() {
                    // No request spinner; the suggested_games_loading view covers the wait.
                    return true;
                }
                
                @Override
                public void onFailure(Throwable e){
                    populateGames();
                }
                
            };
            // Errors are not reported to the user; onFailure just shows whatever games are loaded.
            resp.setNotifyOnError(false);
            HeyzapRestClient.post(null, "/in_game_api/user/onboarding/get_suggested_games",
                    params, resp);
        } catch (Exception e) {
            e.printStackTrace();
            populateGames();
        }
    }

    /**
     * isSelected means the game should become chosen. The holder's checkmark, chosenGames and the
     * adapter map are updated together, so recycled columns redraw the same state.
     */
    public void toggleGameChosen(Game clickedGame, boolean isSelected, GameAdapter.ItemHolder holder){
        HorizontalListView horizontalListView = (HorizontalListView) findViewById(R.id.suggested_games);
        GameAdapter adapter = (GameAdapter) horizontalListView.getAdapter();
        if (!isSelected) {
            chosenGames.remove(clickedGame);
            holder.friendFace.setVisibility(View.INVISIBLE);
            adapter.setGameSelected(clickedGame.getPackageName(), false);
        } else {
             // add it
            chosenGames.add(clickedGame);
            // The checkmark drawable is looked up by name on each selection.
            int imageResource = getResources().getIdentifier("drawable/icon_checkblock", null, getPackageName());
            Drawable image = getResources().getDrawable(imageResource);
            ImageView imageView = holder.friendFace;
            imageView.setImageDrawable(image);
            holder.friendFace.setVisibility(View.VISIBLE);
            adapter.setGameSelected(clickedGame.getPackageName(), true);
        }
        addGamesButton.setText("Add Games ("+chosenGames.size()+")");
    }
    
    /**
     * Takes a View so it can serve as a layout click handler.
     */
    public void addGamesSubmit(View v){
        if (addButtonEnabled) {
            try {
                HeyzapRequestParams params = new HeyzapRequestParams();

                // Comma-joins package names with no trailing comma: ["a.b","c.d"] gives "a.b,c.d",
                // and none gives "".
                String mobileGameParams = "";
                for (int i=0; i<chosenGames.size(); i++) {
                    String mobileGamePackage = chosenGames.get(i).getPackageName();
                    mobileGameParams += mobileGamePackage+(i == chosenGames.size()-1 ? "" : ",");
                }
                
                params.put("mobile_game_packages", mobileGameParams);

                HeyzapRestClient.post(null, "/in_game_api/user/onboarding/mark_games_playing",
                        params, new HeyzapResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response){
                        HashMap<String, String> props = new HashMap<String, String>();
                        // Counts of chosen, local and server games shown, sent with the signup
                        // analytics event.
                        props.put("games-added", Integer.toString(chosenGames.size()));
                        props.put("games-shown-installed", Integer.toString(installedGames.size()));
                        props.put("games-shown-server", Integer.toString(serverGames.size()));


                        Analytics.event("signup-flow-added-games", props);

                        Intent intent = new Intent(AddGamesActivity.this, AddUsersActivity.class);
                        startActivity(intent);
                        // finish removes this screen, so Back from AddUsersActivity does not
                        // return here.
                        finish();
                    }
                    @Override
                    public boolean suppressSpinner() { return false; }
                }
                    .setLoadingText(this, "Marking Played Games!")
                        .setNotifyOnError(false));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each adapter item is one column that holds `rows` consecutive games from the list.
     */
    public class GameAdapter extends BaseAdapter {

        private int rows = 1;

        private List<Game> items = new ArrayList<Game>();
        
        private GenericClickListener longClickListener = null;
        
        private GenericClickListener  clickListener = null;

        /**
         * Keyed by package name; a missing key counts as not selected.
         */
        private HashMap<String,Boolean> selectedItemsMap = new HashMap<String,Boolean>();

        public GameAdapter(int rows, List<Game> items){
            this.rows = rows;
            this.items = items;
        }

        public int getCount() {
            // Rounds up: 7 games with 2 rows gives (7+1)/2 = 4 columns, and 0 games gives 0.
            return ((items.size())+rows-1) / rows;
        }

        /**
         * Out-of-range positions return null, which getView uses to hide the empty slot in the
         * last column.
         */
        public Game getItem(int position) {
            Game ret = null;
            try {
                ret = items.get(position);
            } catch (IndexOutOfBoundsException e) {}
            return ret;
        }

        public long getItemId(int position) {
            return 0;
        }

        public void setGameSelected(String packageName, boolean toSelect) {
            selectedItemsMap.put(packageName, toSelect);
        }

        public void setOnItemClickListener(GenericClickListener listener){
            this.clickListener = listener;
        }
        
        public void setOnItemLongClickListener(GenericClickListener listener){
            this.longClickListener = listener;
        }
        /**
         * Views for one cell plus a reusable bitmap for the icon filter.
         */
        public class ItemHolder {
            public SmartImageView imageView;
            public HeyzapTextView textView;
            public SmartImageView friendFace;
            public Bitmap emptyBitmap;
        }
        
        public class ColumnHolder {
        	public ArrayList<ItemHolder> items = new ArrayList<ItemHolder>();
        }
        
        /**
         * position is a column index; each of its cells is bound to game position*rows+i.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ArrayList<ItemHolder> columnHolder;

            if (convertView == null) {
            	// create a new view for each column, and then a new view for each row inside that column
            	columnHolder = new ArrayList<ItemHolder>();
                LinearLayout aColumn = new LinearLayout(parent.getContext());
                aColumn.setOrientation(LinearLayout.VERTICAL); 

                // The checkmark is loaded once per new column and shared by its cells.
                int imageResource = getResources().getIdentifier("drawable/icon_checkblock", null, getPackageName());
                Drawable image = getResources().getDrawable(imageResource);
                
                // handle the number of rows for the column
        		for (int i=0; i< rows; i++) {
        		    ItemHolder itemHolder = new ItemHolder();
        	        final LayoutInflater inflater = (LayoutInflater) getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);

        	        FrameLayout framel = (FrameLayout)inflater.inflate(R.layout.game_grid_cell, null);
        	        // Tags 0..rows-1 are unique within a column, so findViewWithTag(i) below finds
        	        // the i-th cell.
        	        framel.setTag(i); // to find each row cell in the column (responds to view.findViewWithTag())
        	        itemHolder.imageView = (SmartImageView) framel.findViewById(R.id.game_icon);
        	        itemHolder.textView = (HeyzapTextView) framel.findViewById(R.id.game_name);

                    // Created once per cell and reused when the column is recycled, so binding
                    // allocates no new bitmap.
                    itemHolder.emptyBitmap = Bitmap.createBitmap(Utils.getScaledSize(65), Utils.getScaledSize(65), Bitmap.Config.ARGB_8888);

                    itemHolder.friendFace = (SmartImageView) framel.findViewById(R.id.friend_face);
                    // Starts visible with the checkmark; the binding loop then sets the real
                    // visibility.
                    itemHolder.friendFace.setVisibility(View.VISIBLE);
                    itemHolder.friendFace.setImageDrawable(image);
        	        columnHolder.add(itemHolder); // holding each row
        	        aColumn.addView(framel);
        	        // Every column is a fixed 80 scaled pixels wide and fills the list's height.
        	        aColumn.setLayoutParams(new ViewGroup.LayoutParams(Utils.getScaledSize(80), ViewGroup.LayoutParams.MATCH_PARENT));
        		}

                convertView = aColumn;
                // The same tag is read back when recycling and in the tap handler in
                // populateGames.
                convertView.setTag(columnHolder); // just pass this column view info so we don't have to do layout all over again
                
            } else {
            	// this happens when a column view is recycled
            	columnHolder = (ArrayList<ItemHolder>)convertView.getTag();
            }
            

            for (int i=0; i<rows;i++) {
                ItemHolder holder = columnHolder.get(i);
                FrameLayout aCell = (FrameLayout)convertView.findViewWithTag(i);
                	
                final Game game = getItem(position*rows+i);

                if (game != null) {
                    aCell.setVisibility(View.VISIBLE);
                    SmartImageView imageView = holder.imageView;
                
                    imageView.setShowOverlayOnClick(true);

                    SmartImage icon;

                    // Without an icon URL, the icon comes from the package name; otherwise it
                    // comes from the URL.
                    if (game.getIconUrl() == null) {
                        icon = new PackageImage(game.getPackageName());
                    } else {
                        icon = new WebImage(game.getIconUrl());
                    }

                    icon.addFilter(new Filters.PlayTabGameIconFilter(65, holder.emptyBitmap));

                    imageView.setImage(icon, R.drawable.icon_default_game, R.drawable.icon_default_game);

                    HeyzapTextView textView = holder.textView;
                    textView.setText(game.getName());

                    // Shown only when the map holds true; a missing entry counts as unselected.
                    holder.friendFace.setVisibility((selectedItemsMap.get(game.getPackageName())!=null && selectedItemsMap.get(game.getPackageName()))?View.VISIBLE:View.INVISIBLE);

                    // Only set through setOnItemClickListener; taps on this screen go through the
                    // list view's listener in populateGames instead.
                    if(clickListener != null){
                        View.OnClickListener onClickListner = new View.OnClickListener(){
                            @Override
                                public void onClick(View v) {
                                    clickListener.onClick(game, v);
                                }
                        };
                        imageView.setOnClickListener(onClickListner);
                        textView.setOnClickListener(onClickListner);
                    }
                    if(longClickListener!=null){
                        View.OnLongClickListener onLongClickListner = new View.OnLongClickListener(){
                            @Override
                                public boolean onLongClick(View v) {
                                longClickListener.onClick(game, v);
                                    // Returning true consumes the long press.
                                    return true;
                                }
                        };
                        imageView.setOnLongClickListener(onLongClickListner);
                        textView.setOnLongClickListener(onLongClickListner);
                    }
                } else {
                    // GONE rather than INVISIBLE, so the empty slot takes no space.
                    aCell.setVisibility(View.GONE);
                }
            }
            return convertView;
        }                    
    }
    
    
    /**
     * Base class with a no-op onClick; callers override it to react to a tapped game.
     */
    public class GenericClickListener {
        public void onClick(Game item, View v){}
    }

}
