/*
 * Shows a sorted, selectable list of people to share a game with, drawn from the phone's contacts
 * and from the server's mutual followers. onCreate must run first: it stores the game and staging
 * area, connects an empty adapter and builds three placeholder rows, then load starts both
 * fetches. Each source turns its results into select rows, merges them into the list in user order
 * and then calls updateEmptyStates, which uses the shared per-source flags to pick the loading,
 * empty or failed placeholder whenever no other rows remain. Contact callbacks are posted back to
 * the UI thread before they touch the list or the flags.
 */
package com.heyzap.android.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.feedlette.DividerFeedlette;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.GameShareSelectFeedlette;
import com.heyzap.android.feedlette.ViewFeedlette;
import com.heyzap.android.model.ContactUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.model.UserIdentifier;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class GameShareView extends FeedView{
    private ShareStagingArea stagingArea;
    private Game game;
    private View headerView;
    
    public GameShareView(Context context){
        super(context);
    }
    
    public GameShareView(Context context, AttributeSet attr){
        super(context, attr);
    }
    
    private boolean invitedAll = false;
    private boolean added = false;
    /**
     * At most one placeholder is in the list at a time, and onMeasure stretches each one to fill
     * the space left below the headers.
     */
    private ViewFeedlette emptyLoadingFeedlette, emptyLoadedFeedlette = null, emptyFailedFeedlette = null;
    
    public void onCreate(Game game, ShareStagingArea stagingArea){
        this.game = game;
        this.stagingArea = stagingArea;
        final List<Feedlette> fs = new ArrayList<Feedlette>();
        // The adapter has to exist before load adds the loading placeholder to it.
        connectFastAdapter(fs);
        emptyLoadingFeedlette = new ViewFeedlette(this, R.layout.feed_view_loading);
        emptyLoadedFeedlette = new ViewFeedlette(this, R.layout.game_share_empty_state);
        emptyFailedFeedlette = new ViewFeedlette(this, R.layout.failed_empty_state);
        load();
    }
    
    /**
     * Removes every row except the last one and any divider rows, walking from the end so each
     * removal doesn't shift the indexes still to be visited.
     */
    public void removeAllViews(){
        ListAdapter adapter = getAdapter();
        for(int i = adapter.getCount() - 2; i >= 0; i--){
            Feedlette f = (Feedlette)adapter.getItem(i);
            if(f instanceof DividerFeedlette) continue;
            removeIndex(i);
        }
    }
    
    public void clear(){
        final List<Feedlette> fs = new ArrayList<Feedlette>();
        // Unregisters the listener so the shared cache stops delivering contacts into this view.
        if(contactsListener != null){
            ContactCache.instance().removeListener(contactsListener);
            contactsListener = null;
        }
        
        // Swapping in an empty adapter drops all rows and placeholders at once.
        connectFastAdapter(fs);
    }
    
    /**
     * The loading placeholder shows first, and each fetch replaces it through updateEmptyStates
     * when it finishes.
     */
    public void load(){
        add(emptyLoadingFeedlette);
        addContacts();
        addMutualFollowers();
    }
    
    public void onFailure(Throwable e){
        clear();
        // The header is hidden so that the failed placeholder is all that remains visible.
        if(headerView != null) headerView.setVisibility(View.GONE);
        add(emptyFailedFeedlette);
    }
    
    public void addMutualFollowers(){
        HeyzapRestClient.get(getContext(), "get_mutual_followers", new HeyzapResponseHandler(){
            public void onSuccess(JSONObject response) { 
                List<GameShareSelectFeedlette> feedlettes = new ArrayList<GameShareSelectFeedlette>();
                // A missing "followers" key gives null and no rows, but the source still counts as
                // loaded below.
                JSONArray jusers = response.optJSONArray("followers");
                if(jusers != null){
                    for(int i = 0; i < jusers.length(); i++){
                        try {
                            GameShareSelectFeedlette f = new GameShareSelectFeedlette(User.createOrUpdate(jusers.getJSONObject(i)), stagingArea);
                            feedlettes.add(f);
                        } catch (JSONException e) {}
                    }
                    if(feedlettes.size() > 0){
                        mergeFeed(feedlettes);                    
                    }
                }
                
                // This is set only after merging, so updateEmptyStates sees the new rows.
                mutualLoaded = true;
                updateEmptyStates();
            }

            public void onFailure(Throwable e){
                mutualFailed = true;
                updateEmptyStates();
            }
        });
    }
    
    /**
     * Removes all three placeholders, then re-adds one only when the list has no other rows. The
     * failed placeholder needs both sources failed and the empty one needs both loaded. Any other
     * mix, for example contacts loaded while followers are still pending, shows loading again.
     */
    public void updateEmptyStates(){
        remove(emptyLoadingFeedlette);
        remove(emptyLoadedFeedlette);
        remove(emptyFailedFeedlette);
        
        Logger.log("updating empty states");
        Logger.log("stats", size(), mutualFailed, contactsFailed, mutualFinished, contactsFinished, mutualLoaded, contactsLoaded);
        if(size() == 0){
            Logger.log("this.size == 0");
            if(mutualFailed && contactsFailed){
                Logger.log("empty failed");
                add(emptyFailedFeedlette);
            }else if( mutualLoaded && contactsLoaded && size() == 0){
                Logger.log("empty loaded");
                add(emptyLoadedFeedlette);
            }else{
                Logger.log("empty loading");
                add(emptyLoadingFeedlette);
            }
        }
    }
    
    /**
     * Kept in a field so clear and onDestroy can unregister it from the shared ContactCache.
     */
    ContactCache.ContactResponseListener contactsListener = null;
    
    /**
     * Per-source outcome flags, each set once its source answers and read by updateEmptyStates.
     */
    boolean contactsLoaded = false;
    boolean mutualLoaded = false;
    
    boolean contactsFailed = false;
    boolean mutualFailed = false;
    
    boolean contactsFinished = false;
    boolean mutualFinished = false;
    
    
    public void addContacts(){
        contactsListener = new ContactCache.ContactResponseListener(){
            public boolean onContacts(List<ContactUser> contacts){
                Logger.log("got contacts", contacts.size());
                final List<GameShareSelectFeedlette> contactFeedlettes = new ArrayList<GameShareSelectFeedlette>();
                for(UserIdentifier contact : contacts){
                    // Only ContactUser entries whose method is "phone" become rows.
                    if(contact instanceof ContactUser && contact.getMethod().equals("phone")){
                        GameShareSelectFeedlette f = new GameShareSelectFeedlette(contact, stagingArea);
                        contactFeedlettes.add(f);
                    }
                }
                ((Activity)getContext()).runOnUiThread(new Runnable(){
                    public void run(){
                        if(contactFeedlettes.size() > 0){
                            mergeFeed(contactFeedlettes);                        
                        }
                        contactsLoaded = true;
                        updateEmptyStates();
                    }
                });
                return true;
            }

            public void onFailure(){
                ((Activity)getContext()).runOnUiThread(new Runnable(){
                    public void run(){
                        contactsFailed = true;
                        updateEmptyStates();
                    }
                });
            }
        };
 
        // The contact read starts through postAsync, and the listener must already be assigned
        // because it is passed in here.
        HeyzapApplication.postAsync(new Runnable(){
                 public void run(){
                    Logger.log("more contacts adding");
                    ContactCache.instance().getContactsFromPhone(contactsListener);
                      
                }
        });
        
    }
    
    /**
     * Inserts rows so that users stay in compareTo order, provided the list and the incoming rows
     * are each already in that order. Each incoming row goes before the first existing select row
     * whose user compares greater. A row that isn't a select row, such as a placeholder, or the
     * slot past the end takes all remaining rows. Example: a list of [B, D] and incoming [A, C, E]
     * puts A before B and C before D, then appends E, giving [A, B, C, D, E].
     */
    public void mergeFeed(List<GameShareSelectFeedlette> feedlettes){
        int inPos = 0;
        ListAdapter adapter = getAdapter();
        // getCount is re-read on every pass, so the bound grows with each insert.
        for(int mergedPos = 0; mergedPos <= adapter.getCount(); mergedPos++){
            // the position past the last item has no feedlette, so the rest is appended there
            Feedlette f = null;
            if(mergedPos < adapter.getCount()){
               f = (Feedlette)getAdapter().getItem(mergedPos);
            }
            
             
            UserIdentifier nextUser = null;
            if(f instanceof GameShareSelectFeedlette){
                nextUser = ((GameShareSelectFeedlette)f).getUser();
            }
            for(; inPos < feedlettes.size(); inPos++){
                UserIdentifier toInsert = feedlettes.get(inPos).getUser();
                // When the current row has no user, every remaining incoming row is inserted here.
                if(nextUser == null || nextUser.compareTo(toInsert) > 0){
                    insert(feedlettes.get(inPos), mergedPos);
                    // Steps past the inserted row so mergedPos points at nextUser's row again; the
                    // outer increment then skips it, because the next incoming row doesn't go
                    // before it.
                    mergedPos++;
                }else{
                    break;
                }
            }
        }
        // Lets the placeholders be removed now that the list may hold rows.
        updateEmptyStates();
    }
    
    /**
     * Sizes every placeholder to the list height minus the measured height of each header
     * position's view.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(getAdapter() != null){
            int newHeight = MeasureSpec.getSize(heightMeasureSpec);
            for (int i = 0; i < getHeaderViewsCount(); i++){
                View header = getAdapter().getView(i, null, this);
                newHeight -= header.getMeasuredHeight();
            }
            // Clamps to zero when the headers are taller than the list.
            newHeight = Math.max(newHeight, 0);
            
            if(emptyLoadingFeedlette != null) emptyLoadingFeedlette.setHeight(newHeight);
            if(emptyLoadedFeedlette != null) emptyLoadedFeedlette.setHeight(newHeight);
            if(emptyFailedFeedlette != null) emptyFailedFeedlette.setHeight(newHeight);
        }
    }
    
    /**
     * The host calls this when it is destroyed, so that the contact cache drops its reference to
     * this view's listener.
     */
    public void onDestroy(){
        if(contactsListener != null){
            ContactCache.instance().removeListener(contactsListener);
            contactsListener = null;
        }
    }

}
