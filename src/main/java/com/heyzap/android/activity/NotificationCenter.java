package com.heyzap.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.heyzap.android.HeyzapNotification;
import com.heyzap.android.R;
import com.heyzap.android.feedlette.ConversationFeedlette;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.FeedletteFactory;
import com.heyzap.android.feedlette.NotificationFeedlette;
import com.heyzap.android.feedlette.ViewFeedlette;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.FeedToggleButton;
import com.heyzap.android.view.WebFeedView;

import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * Hosts two feeds, Messages (inbox) and Notifications, and switches between them with toggle
 * buttons in a RadioGroup. Three maps tie each button to its feed and to its title key ("inbox" or
 * "notifications").
 */
public class NotificationCenter extends HeyzapActivity {

	/**
	 * Set from outside this class. On the next onResume the inbox reloads once and the flag is
	 * cleared.
	 */
	public static boolean isDirty = false;
    private LinearLayout row;
    private RadioGroup b_row;
	private LinearLayout wrapper;
	/**
	 * Set only by saveCounts. The total includes messages, so the notification-only count is the
	 * total minus the message count.
	 */
	private static int unreadMessageCount=0;
	private static int unreadTotalNotificationsCount=0;
	private HashMap<NotificationCenterToggleButton, WebFeedView> buttonViewHash;
    private HashMap<WebFeedView, NotificationCenterToggleButton> viewButtonHash;
    private HashMap<String, NotificationCenterToggleButton> titleButtonHash;
    private static final int TOGGLE_ROW_TOP_PADDING = 7;
    private static final int TOGGLE_ROW_SIDE_PADDING = 7;
    private static final int TOGGLE_ROW_HEIGHT = 46;
    private static final int TOGGLE_BUTTON_HEIGHT = 34;
    private static final int FILTER_LAYOUT_HEIGHT = 30;
    private static final int FILTER_BUTTON_WIDTH = 140;
    /**
     * Static, so it outlives this instance. onDestroy fills it, and the next onCreate restores the
     * notifications feed from it instead of fetching it again.
     */
    private static Bundle savedState;

	private String destination = null;
    /**
     * Shared across instances. Null means the data is stale and forces onRefresh on the next
     * onResume; saveCounts clears it whenever anything is unread.
     */
    private static Time lastRefreshed=null;
	private FrameLayout contents;
    WebFeedView notifications = null;
    private boolean goingBack = false;

    private WebFeedView inbox;

	private WebFeedView activeView;

	/**
	 * Only the first toggleFlipper call falls back to Notifications when nothing is unread. Later
	 * calls with no unread items leave the current tab alone.
	 */
	private boolean neverFlipped = true;

    @Override
    public void onPause() {
        // goingBack is set by the back key. The slide-down exit animation applies to this one
        // pause, then the flag is reset.
        if(goingBack) {
            overridePendingTransition(R.anim.do_nothing, R.anim.slide_to_bottom);
            goingBack = false;
        }
        super.onPause();
    }

    @Override
	public boolean showNotificationButton() {
		return false;
	}
	
	@Override
	public boolean clearSectionRightOnResume() {
		return false;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.do_nothing);
		super.onCreate(savedInstanceState);

        float scale = getResources().getDisplayMetrics().density;

        setContentView(R.layout.notification_center);
        showHeaderBar();

        CheckinHub.hideRealtimeNotification();
        // The cast assumes the layout background is a bitmap; any other drawable throws
        // ClassCastException.
        BitmapDrawable bgRepeatX = (BitmapDrawable) findViewById(R.id.notification_center).getBackground();
        bgRepeatX.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        viewButtonHash = new HashMap<WebFeedView, NotificationCenterToggleButton>();
        titleButtonHash = new HashMap<String, NotificationCenterToggleButton>();
        buttonViewHash = new HashMap<NotificationCenterToggleButton, WebFeedView>();
        row = (LinearLayout) findViewById(R.id.row);
        row.setBackgroundColor(0x8888FF00);
        // Padding is given in dp and scaled to pixels. For example, 7 at density 1.5 gives 10.5,
        // which the int cast truncates to 10.
        row.setPadding((int)(TOGGLE_ROW_SIDE_PADDING * scale), 
        		(int)(TOGGLE_ROW_TOP_PADDING * scale), 
        		(int)(TOGGLE_ROW_SIDE_PADDING * scale), 
        		0);
        row.setBackgroundResource(R.drawable.subnav_bg);


        b_row = (RadioGroup) findViewById(R.id.button_row);

        contents=(FrameLayout)findViewById(R.id.contents);
        contents.setBackgroundColor(0xffe2ecff);
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("ignore_pms","true");
        params.put("include_game_data","true");
        params.put("context", "full");
        params.put("html_message", "true");
        params.put("notification_screen", "1");
        
        notifications = new WebFeedView(this);
        notifications.setFeedletteFactory(new NotificationFeedletteFactory());
        notifications.setEmptyLoadedText("There's been no reason to notify you yet.");
        notifications.setStreamObjectName("notifications");
        notifications.setItemsPerPage(20);
        notifications.setDoNotShowLoadMore(false);
        notifications.setFocusable(false);
        notifications.setCacheColorHint(0);
        notifications.setUseCache(true);
        notifications.setCachedLoadingFeedlette(new ViewFeedlette(notifications, R.layout.cached_loading_feedlette));
        notifications.setBackgroundResource(R.drawable.bg_cement);
        notifications.setSaveEnabled(true);
        
        // A restored feed skips setRefreshed, so lastRefreshed keeps its old value and onResume
        // may still trigger a full refresh.
        if(savedState != null){
        	notifications.load("get_notifications", params, savedState);
        } else {
        	notifications.load("get_notifications", params);
        	setRefreshed();
        }


        HeyzapRequestParams inboxParams = new HeyzapRequestParams();
        
        inbox = new WebFeedView(this);
        inbox.setFeedletteFactory(new ConversationFeedletteFactory());
        inbox.setEmptyLoadedText("No messages yet. Why don't you send one?");
        inbox.setStreamObjectName("conversations");
        inbox.setItemsPerPage(20);
        inbox.setDoNotShowLoadMore(false);
        inbox.setFocusable(false);
        inbox.setCacheColorHint(0);
        inbox.setUseCache(true);
        inbox.setCachedLoadingFeedlette(new ViewFeedlette(inbox, R.layout.cached_loading_feedlette));
        inbox.setBackgroundResource(R.drawable.bg_cement);
        inbox.load("get_conversations", inboxParams);
        inbox.setBackgroundResource(R.drawable.bg_cement);


        // Buttons appear in the order added. The titles are the keys used by changeContent(String)
        // and updateUnreadCounts.
        addToggle("Messages", "inbox", inbox);
        addToggle("Notifications", "notifications", notifications);


        Bundle extras = getIntent().getExtras();

        // If extras exist but have no "destination", no tab is chosen here. toggleFlipper picks
        // one, because destination is still null.
        if(extras != null)
        {
            if(extras.containsKey("destination")){
            	destination  = extras.getString("destination");
                changeContent(destination);
            }
        }
        else
        {
            changeContent("notifications");
        }

        // This also calls toggleFlipper synchronously with the saved counts, so a tab is selected
        // even before the count request returns.
        updateUnreadCounts();

        super.shouldAddMenuButton = false;
    }
	
    @Override
    public void onNewIntent(Intent intent){
    	// Replaces the stored intent so getIntent returns the new extras.
    	setIntent(intent);
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("destination"))
        {
            destination  = extras.getString("destination");
            changeContent(destination);
        }
        else
        {
			// With no explicit destination, toggleFlipper may choose the tab again.
			destination = null;
        }
    }
    
    @Override
	public void onDestroy() {
    	super.onDestroy();
		// A fresh bundle is built each time, and only the notifications feed is saved. The inbox
		// always loads from scratch.
		savedState = new Bundle();
        if(notifications != null)
        	notifications.save(savedState);
    	
    }

    /**
     * Rows that fail to parse fall back to the base factory's feedlette instead of aborting the
     * feed.
     */
    static class ConversationFeedletteFactory extends FeedletteFactory {
        public Feedlette getFeedlette(JSONObject jobj, JSONObject fullResponse) {
            try {
                return new ConversationFeedlette(jobj);
            } catch(JSONException e) {
                e.printStackTrace();
            }
            return super.getFeedlette(jobj, fullResponse);
        }
    }

    static class NotificationFeedletteFactory extends FeedletteFactory {
        public Feedlette getFeedlette(JSONObject jobj, JSONObject fullResponse) {
            try {
                return new NotificationFeedlette(jobj);
            } catch(JSONException e) {
                e.printStackTrace();
            }
            return super.getFeedlette(jobj, fullResponse);
        }
    }
    
    private void setRefreshed(){
    	if(lastRefreshed==null){
    		lastRefreshed=new Time();
    	}
    	lastRefreshed.setToNow();
    }
    
    public void onNotificationClick(View v){
    	
    }

	@Override
    public int getMenuOptions() {
        // Adds the refresh option
        return super.getMenuOptions() | MENU_REFRESH;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            goingBack = true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Each button gets width 0 and weight 1, so all buttons share the row equally; the height is
     * 34dp scaled to pixels. Reusing a title replaces its entry in titleButtonHash, but the old
     * button stays in the other two maps.
     */
    public void addToggle(String label, String title, WebFeedView content) {
        float scale = getBaseContext().getResources().getDisplayMetrics().density;
        NotificationCenterToggleButton b = new NotificationCenterToggleButton(getBaseContext(), title, label, content);
        viewButtonHash.put(content, b);
        buttonViewHash.put(b, content);
        titleButtonHash.put(title, b);
        
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(0, (int)(TOGGLE_BUTTON_HEIGHT * scale), 1);
        
        b_row.addView(b, lp);
    }

    /**
     * An unknown title, or a call made before the maps exist, is ignored.
     */
    public void changeContent(String title){
    	if(buttonViewHash != null && titleButtonHash != null && titleButtonHash.get(title) != null)
    		changeContent(buttonViewHash.get(titleButtonHash.get(title)));
    }

    /**
     * v must have been registered through addToggle, or b is null. Checking an unchecked button
     * fires its checked listener, which calls back here with the button now checked. The action
     * bar and content are therefore built on that second pass.
     */
    public void changeContent(WebFeedView v){

        NotificationCenterToggleButton b = viewButtonHash.get(v);
        if(!b.isChecked())
        	b.setChecked(true);
        else{
        	ActionBarView actionbar=getHeyzapActionBar();
        	actionbar.clearActionButtons();
        	// The inbox is recognised by identity, as the view mapped to the "inbox" title.
        	if(v==buttonViewHash.get(titleButtonHash.get("inbox"))){
        		ImageButton compose=new ImageButton(this);
                compose.setBackgroundResource(R.drawable.btn_green_drawable);
                compose.setImageResource(R.drawable.icon_compose);
                Utils.getScaledSize(10);
                compose.setPadding(Utils.getScaledSize(12), 0,Utils.getScaledSize(10), Utils.getScaledSize(4));

                LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                float scale = getResources().getDisplayMetrics().density; 
                layout.setMargins((int)(scale * 5), (int)(scale * 2), (int)(scale * 10), 0);
                layout.gravity=android.view.Gravity.CENTER_VERTICAL;
                compose.setLayoutParams(layout);
                
                compose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.event("messages-compose-new-clicked");
						Intent i=new Intent(NotificationCenter.this,ComposeUserFeed.class);
						NotificationCenter.this.startActivity(i);
					}
				});
                actionbar.addMenuButton(this);
                actionbar.addToSectionRight(compose);
                actionbar.addBackButton(this, null);
                
                // Opening a tab clears only that tab's kind of system notification.
                HeyzapNotification.clearMessages(v.getContext());
            } else {
                HeyzapNotification.clearNotifications(v.getContext());
                actionbar.clearSectionRight();
                actionbar.addBackButton(this, null);
        		actionbar.addMenuButton(this);
            }
        	activeView=v;
        	// contents only ever holds the active feed.
        	contents.removeAllViews();
        	contents.addView(v);
        }
    }

    @Override
    public void onRefresh(){
        super.onRefresh();
    	Logger.log("nnn, onRefresh");
        // Reloads every registered feed. Null entries are skipped.
        for (WebFeedView v : buttonViewHash.values()) {
        	if(v != null)
        		v.reload();
        }
        updateUnreadCounts();
      	setRefreshed();
    }

    @Override
    public void onResume() { /* Called when the activity is ready */
        super.onResume();
        // Uses counts saved by saveCounts, as notifications = total - messages.
        toggleFlipper(unreadTotalNotificationsCount - unreadMessageCount, unreadMessageCount);
       	ActionBarView.setNotificationCount(0);
        if(this.inbox != null && isDirty) {
            inbox.reload();
            isDirty = false;
        }
        // Refreshes when the data was never loaded, was invalidated by saveCounts, or is older
        // than 30 minutes.
        if(lastRefreshed==null || Utils.olderThanXMinutes(lastRefreshed, 30))
        	onRefresh();
    }
    
    public void updateUnreadCounts(){
    	HeyzapRequestParams params=new HeyzapRequestParams();
    	params.put("ignore_pms", "true");
    	params.put("grouped", "true");
    	// The flip uses the counts held before the reset. Zeroing them stops a later call from
    	// flipping again on the same numbers. The response below updates only the button labels,
    	// never these fields.
    	toggleFlipper(unreadTotalNotificationsCount - unreadMessageCount, unreadMessageCount);
    	unreadTotalNotificationsCount=0;
    	unreadMessageCount=0;
    	HeyzapRestClient.get(null, "notification_count", params, new HeyzapResponseHandler(){
    		@Override
    		public void onSuccess(JSONObject response){
    			try{
    			 int unreadMessages=response.getInt("message_count");
    			 int unreadNotifications=response.getInt("notification_count");
    			 Logger.log("nnn",unreadMessages,unreadNotifications);
    			 // A count of zero leaves any existing appendix unchanged. A positive count shows
    			 // as, for example, " (3)".
    			 if(unreadMessages>0){
    				 NotificationCenterToggleButton b=titleButtonHash.get("inbox");
    				 b.setLabelAppendix(" ("+unreadMessages+")");
    			 }
    			 if(unreadNotifications>0){
    				 NotificationCenterToggleButton b=titleButtonHash.get("notifications");
    				 b.setLabelAppendix(" ("+unreadNotifications+")");
    			 }
    			}
    			catch(JSONException e){
    				e.printStackTrace();
    			}
    		}
    	});
    }
    
    private void toggleFlipper(int unreadNotifications, int unreadMessages){
    	// An explicit destination always wins; the flip only happens when none was given.
    	if(destination==null){
    		// Given (notifications, messages): (0,0) on the first call shows Notifications, (0,2)
    		// shows Messages, and (1,2) shows Notifications.
    		if(unreadNotifications>0||(neverFlipped&&unreadMessages==0)){
    			changeContent("notifications");
    		}
    		else if(unreadMessages>0){
    			changeContent("inbox");
    		}
    		neverFlipped=false;
    	}
    	    
    }
    
    /**
     * Returns null until a feed has been shown.
     */
    public NotificationCenterToggleButton getActiveButton(){
    	return viewButtonHash.get(activeView);
    }
    
    @Override
    public void onSoftBack(){
    	super.onSoftBack();
    	overridePendingTransition(R.anim.do_nothing, R.anim.slide_to_bottom);
    }
    
    /**
     * totalNotificationsCount includes messages. Any unread item clears lastRefreshed, so the next
     * onResume refreshes.
     */
    public static void saveCounts(int totalNotificationsCount, int messageCount){
    	unreadMessageCount=messageCount;
    	unreadTotalNotificationsCount=totalNotificationsCount;
    	if(totalNotificationsCount>0 || messageCount>0)
    		lastRefreshed=null;
    }

    public static Time getLastRefreshed() {
		return lastRefreshed;
	}

	public static void setLastRefreshed(Time lastRefreshed) {
		NotificationCenter.lastRefreshed = lastRefreshed;
	}

	/**
	 * The button text is the label plus an optional count appendix.
	 */
	private class NotificationCenterToggleButton extends FeedToggleButton
	{
		private String label;
		private WebFeedView content;
		private String name;
		private String labelAppendix="";

		public NotificationCenterToggleButton(Context context, String name,
				String label, WebFeedView content) {
			super(context);
			this.content = content;
			this.name = name;
			this.label = label;
			this.updateLabel();
			// Create and add listener to unselect other buttons when clicked
			this.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Clicking one button clears the count appendix on every other button; its own
					// appendix stays.
					for (NotificationCenterToggleButton b : buttonViewHash.keySet()) {
						if (b != v) {
							b.clearLabelAppendix();
						}
					}
				}
			});
			
			// Create and add listener to content flip to when checked
			this.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                	// Only the newly checked button switches content; unchecked events are
                	// ignored.
                	if (isChecked) {
                		changeContent(buttonViewHash.get(buttonView));
                	}
                }
                
            });
		}
		
		public String getLabelAppendix() {
			return labelAppendix;
		}
		public void setLabelAppendix(String labelIndex) {
			this.labelAppendix = labelIndex;
			this.updateLabel();
		}
		public String getFullText() {
			StringBuilder builder = new StringBuilder();
			builder.append(label);
			builder.append(getLabelAppendix());
			return builder.toString();
		}
		
		public void clearLabelAppendix() {
			this.labelAppendix = "";
			this.updateLabel();
		}
		
		public void updateLabel() {
			setText(getFullText());
		}

		public WebFeedView getContent() {
			return content;
		}

		public void setContent(WebFeedView content) {
			this.content = content;
		}
	}
}
