/*
 * Builds the app's top bar as three horizontal slots (left, centre, right) inside a fixed-height
 * RelativeLayout, which callers fill through the add* and addToSection* helpers. Static state is
 * shared by every instance: a loading counter, a notification count and the one bar registered as
 * visible. The static setters push changes only into that registered bar. fetchNotifications polls
 * the server and feeds setNotificationCount, which refreshes the globe badge and broadcasts the
 * new total. init runs from both constructors, so the slots exist before any add* call and the
 * centre starts with the logo.
 */
package com.heyzap.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.NotificationCenter;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.FontUtils;
import com.heyzap.android.util.Utils;

import java.lang.reflect.Method;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class ActionBarView extends LinearLayout {

    
    /**
     * Holds the three section layouts; created in init and added once to this LinearLayout.
     */
    RelativeLayout container;
    /**
     * Filled only through the add* and clear* methods; each add appends unless the method passes
     * an explicit index.
     */
    LinearLayout sectionLeft, sectionCenter, sectionRight;
    /**
     * Unscaled size, always passed through Utils.getScaledSize before use as a width in pixels.
     */
    private static final int ACTION_BUTTON_WIDTH = 52;
    private static final int SPINNER_SIZE = 24;
    private ImageView logoView;
    private TextView titleView;
    private FrameLayout messagesIconView;
    private TextView messagesCountView;
    
    /**
     * Picks the background drawable in init, so it must be set before init runs; the XML
     * constructor leaves it true.
     */
    private boolean withShadow = true;

    public ActionBarView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Assigns withShadow before init, because init reads it to choose the shadowed or flat
     * background.
     */
    public ActionBarView(final Context context, boolean withShadow){
        super(context);
        this.withShadow = withShadow;
        init(context);
    }

    private ProgressBar loadingSpinnerView;
    
    /**
     * Class-wide state shared by every bar; all static accessors are synchronized on the class so
     * updates from several threads are serialized.
     */
    private static int loadingCount = 0;
    private static int notificationCount = 0;
    /**
     * The only bar the static setters refresh; other instances keep stale badges until they are
     * registered.
     */
    private static ActionBarView visibleActionBarView = null;

    /**
     * Each loading-count mutator only adjusts the counter and asks the visible bar, if any, to
     * refresh its spinner.
     */
    public static synchronized void resetLoadingCount() {
        loadingCount = 0;
        if (visibleActionBarView != null) {
            visibleActionBarView.updateLoadingSpinnerVisibility();
        }
    }

    public static synchronized void incrementLoadingCount() {
        loadingCount++;
        if (visibleActionBarView != null) {
            visibleActionBarView.updateLoadingSpinnerVisibility();
        }
    }

    public static synchronized void decrementLoadingCount() {
        loadingCount--;
        if (visibleActionBarView != null) {
            visibleActionBarView.updateLoadingSpinnerVisibility();
        }
    }

    /**
     * Stores the total first so updateNotifications reads the new value. The broadcast carries the
     * count under "notifications" and is sent only when a visible bar exists, since its context is
     * the sender.
     */
    public static synchronized void setNotificationCount(int newTotalNotificationCount){
        notificationCount = newTotalNotificationCount;
        if (visibleActionBarView != null) {
            visibleActionBarView.updateNotifications();
            Intent i = new Intent();
            i.setAction("com.heyzap.android.intent.NOTIFICATION");
            i.putExtra("notifications", newTotalNotificationCount);
            visibleActionBarView.getContext().sendBroadcast(i);
        }
    }

    public static synchronized int getNotificationCount(){
        return notificationCount;
    }

    private ActionBarTransparentButton notificationIconView;
    private TextView notificationCountView;

    /**
     * Registering a bar immediately syncs its spinner and badge to the shared counters; newView is
     * dereferenced at once, so it must not be null.
     */
    public static synchronized void setVisibleActionBarView(ActionBarView newView) {
        visibleActionBarView = newView;
        visibleActionBarView.updateLoadingSpinnerVisibility();
        visibleActionBarView.updateNotifications();
    }

    /**
     * Requests grouped counts without a spinner and without error notification. On success the
     * notification total updates the bar and, with message_count defaulting to 0, is saved in
     * NotificationCenter. A missing notification_count makes getInt throw before anything is
     * updated, so both stores keep their old values.
     */
    public static synchronized void fetchNotifications(){
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("grouped", "true");
        HeyzapRestClient.get(null, "notification_count", params, new HeyzapResponseHandler(){
            @Override
            public boolean suppressSpinner(){
                return true;
            }
            @Override
            public void onSuccess(JSONObject response){
                try {
                    ActionBarView.setNotificationCount(response.getInt("notification_count"));
                    NotificationCenter.saveCounts(response.getInt("notification_count"),
                            response.optInt("message_count",0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.setNotifyOnError(false));
    }
    
    public static void gotoNotifications(Context context){
        ActionBarView.gotoNotifications(context, null);
    }

    /**
     * Does nothing for unregistered users. The analytics event records whether the badge was empty
     * when clicked. REORDER_TO_FRONT brings an existing NotificationCenter forward instead of
     * stacking a new one; extras default to an empty Bundle.
     */
    public static void gotoNotifications(Context context, Bundle extras){
        if (CurrentUser.isRegistered()){
            if (notificationCount == 0)
                Analytics.event("top-bar-notification-click-empty");
            else
                Analytics.event("top-bar-notification-click-red");
            
            Bundle xtras;
            if(extras != null)
                xtras = extras;
            else
                xtras = new Bundle();
            Intent i = new Intent(context, NotificationCenter.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtras(xtras);
            context.startActivity(i);
        }
    }
    
    /**
     * Clears the centre first, so the logo replaces any title; tapping it returns to CheckinHub.
     */
    public void addLogo(Context context){
        clearSectionCenter();
        
        ImageView header = new ImageView(context);
        header.setImageResource(R.drawable.top_bar_logo);
        header.setPadding(Utils.getScaledSize(2), Utils.getScaledSize(8), 0, Utils.getScaledSize(2));
        
        ActionBarTransparentButton btn = new ActionBarTransparentButton(context, false, false, true);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent i = new Intent(v.getContext(), CheckinHub.class);
                // return to the hub, removing the activities above it
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // SINGLE_TOP reuses the hub if it is already on top, and NEW_TASK allows starting
                // from a context that may not be an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(i);
			}
		});
        LayoutParams titleLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btn.addView(header, 0, titleLp);
        addToSectionCenter(btn);
    }
    
    /**
     * Replaces the centre contents, so calling it after init swaps the logo for plain text.
     */
    public void addTitle(Context context, String title){
        clearSectionCenter();
        
        titleView = new TextView(context);
        titleView.setText(title);
        
    	addToSectionCenter(titleView);
    }
    
    /**
     * Unlike addTitle this does not clear the centre, so the logo from init stays beside the title
     * unless the caller clears it. The inflated layout must be a LinearLayout containing a
     * TextView with id title; the text is forced to one line with an end ellipsis.
     */
    public void addTitleFromResource(Context context, String title, int resource){
    	
    	sectionCenter.setGravity(Gravity.CENTER_VERTICAL);
    	
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout titleHolder = (LinearLayout)vi.inflate(resource, null);
        
        if (titleHolder != null){
            TextView titleView = (TextView)titleHolder.findViewById(R.id.title);
            titleView.setText(title);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            this.addToSectionCenter(titleHolder);
        }	
        
    }

    /**
     * With a null listener the default handler casts context to HeyzapActivity and calls
     * onSoftBack, so callers passing null must supply such an activity.
     */
    public void addBackButton(Context context, View.OnClickListener onClickListener){
        ActionBarTransparentButton btn = new ActionBarTransparentButton(context, false, true);

        if (onClickListener == null){
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.event("soft-back-button-pressed");
                    ((HeyzapActivity)context).onSoftBack();
                }
            });
        } else{
            btn.setOnClickListener(onClickListener);
        }
        ImageView button = new ImageView(getContext());
        button.setImageResource(R.drawable.ic_left_arrow);
        button.setPadding(0, Utils.getScaledSize(12), Utils.getScaledSize(8), 0);
        btn.addView(button, 0, new LayoutParams(Utils.getScaledSize(ACTION_BUTTON_WIDTH), LayoutParams.WRAP_CONTENT));
        this.addToSectionLeft(btn);
    }
        
    public void addSettingsButton(Context context,
            View.OnClickListener onClickListener) {
        ActionBarIcon btn = new ActionBarIcon(context, ActionBarIconButton.SETTINGS_BUTTON, "S");
        btn.setOnClickListener(onClickListener);
        this.addToSectionLeft(btn);
    }
    
    public void addLikeButton(Context context,
            View.OnClickListener onClickListener) {
        ActionBarIcon btn = new ActionBarIcon(context, ActionBarIconButton.HEART_BUTTON, "L");
        btn.setOnClickListener(onClickListener);
        this.addToSectionLeft(btn);
    }

    /**
     * Adds at the end, so left buttons appear in call order.
     */
    public void addToSectionLeft(View btn) {
        sectionLeft.addView(btn);
    }
    
    public void addToSectionCenter(View btn) {
    	sectionCenter.addView(btn);
    }
    
    public void addToSectionRight(View btn) {
    	sectionRight.addView(btn);
    }
    
    public void clearSectionLeft() {
        sectionLeft.removeAllViews();
    }
    
    public void clearSectionCenter(){
    	sectionCenter.removeAllViews();
    }
    
    public void clearSectionRight(){
    	sectionRight.removeAllViews();
    }
    
    /**
     * Leaves the centre (logo or title) in place.
     */
    public void clearActionButtons() {
    	clearSectionLeft();
    	clearSectionRight();
    }
    
    public void init(Context context) {

    	// Builds the view tree in order: container, then the three sections with their alignment
    	// rules, then the logo. addLogo clears sectionCenter, so the sections must exist first.
    	setGravity(Gravity.CENTER_VERTICAL);

        setBackgroundResource((withShadow ? R.drawable.action_bar_bg : R.drawable.action_bar_bg_no_shadow));
    		container = new RelativeLayout(context);
            // 44 units high, scaled; each section fills that height and wraps its width.
            container.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getScaledSize(44)));
            addView(container);
        
            sectionLeft = new LinearLayout(context);
            sectionCenter = new LinearLayout(context);
            sectionRight = new LinearLayout(context);   
                        
            RelativeLayout.LayoutParams layoutLeft = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            RelativeLayout.LayoutParams layoutCenter = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            RelativeLayout.LayoutParams layoutRight = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            
            layoutLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutCenter.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            
            container.addView(sectionLeft, layoutLeft);
            container.addView(sectionCenter, layoutCenter);
            container.addView(sectionRight, layoutRight);
                    
            addLogo(context);
            
        // notificationIconView is still null here, so this returns at once; the badge appears only
        // after addNotificationsButton.
        updateNotifications();    
    }
    
    /**
     * Both views are inserted at index 0, button first and then divider, so the divider ends up
     * left of its button and the pair sits before everything already in the right section; each
     * call prepends another pair.
     */
    public void addActionButton(int resId, View.OnClickListener onClickListener) {
    	
    	ImageView button = new ImageView(getContext());
    	button.setImageResource(resId);
    	button.setOnClickListener(onClickListener);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(0, Utils.getScaledSize(8), 0, Utils.getScaledSize(8));
        
        ImageView divider = new ImageView(getContext());
        divider.setImageResource(R.drawable.ic_divider);
        
        sectionRight.addView(button, 0, new LinearLayout.LayoutParams(Utils.getScaledSize(ACTION_BUTTON_WIDTH), LayoutParams.WRAP_CONTENT));
        sectionRight.addView(divider, 0, new LinearLayout.LayoutParams(Utils.getScaledSize(3), LayoutParams.FILL_PARENT));

    }
    
    /**
     * Creates the globe button and its red count badge, keeping them in fields read by
     * updateNotifications; the badge starts GONE until a nonzero count is shown.
     */
    public void addNotificationsButton(){
    	
        notificationIconView = new ActionBarTransparentButton(getContext(), true, false);
        ImageView button = new ImageView(getContext());
        button.setImageResource(R.drawable.ic_world);

        notificationIconView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Bundle xtras = new Bundle();
                xtras.putString("origin", "globeIcon");
                gotoNotifications(getContext(), xtras);
			}
		});

        button.setPadding(0, Utils.getScaledSize(9), 9, 0);
        notificationIconView.addView(button, 1, new LinearLayout.LayoutParams(Utils.getScaledSize(ACTION_BUTTON_WIDTH), LayoutParams.WRAP_CONTENT));
        sectionRight.addView(notificationIconView);
        
        notificationCountView = new TextView(getContext());
        notificationCountView.setGravity(Gravity.CENTER_HORIZONTAL);
        notificationCountView.setVisibility(View.GONE);
        notificationCountView.setTextColor(0xFFFFFFFF);
        notificationCountView.setBackgroundResource(R.drawable.notify_alert);
        notificationCountView.setTextSize(12);
        notificationCountView.setTypeface(FontUtils.boldTypeface);
        notificationCountView.setShadowLayer(0.01f, 0.0f, -1.0f, 0xCC000000);
        // Anchors the badge to the icon's top-right corner with scaled 4-unit margins.
        FrameLayout.LayoutParams notifyParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        notifyParam.setMargins(0, Utils.getScaledSize(4), Utils.getScaledSize(4), 0);
        notificationIconView.addView(notificationCountView, notifyParam);
  
        // Syncs the new badge with the current shared count and registration state right away.
        updateNotifications();
    }    

    public void addAddFriendsButton(View.OnClickListener onClickListener) {
        ActionBarTransparentButton btn = new ActionBarTransparentButton(getContext(), true, false);
        ImageView button = new ImageView(getContext());
        button.setImageResource(R.drawable.ic_add_friends);
        btn.setOnClickListener(onClickListener);
        button.setPadding(0, Utils.getScaledSize(9), 8, 0);
        btn.addView(button, new LinearLayout.LayoutParams(Utils.getScaledSize(ACTION_BUTTON_WIDTH), LayoutParams.WRAP_CONTENT));
        // Index 0 places this button before any existing right-section items.
        sectionRight.addView(btn, 0);
    }
    
    public void addSearchButton(View.OnClickListener onClickListener) {
        ActionBarTransparentButton btn = new ActionBarTransparentButton(getContext(), false, false);
        ImageView button = new ImageView(getContext());
        button.setImageResource(R.drawable.ic_search);
        btn.setOnClickListener(onClickListener);
        button.setPadding(0, Utils.getScaledSize(11), 8, 0);
        btn.addView(button, new LinearLayout.LayoutParams(Utils.getScaledSize(ACTION_BUTTON_WIDTH), LayoutParams.WRAP_CONTENT));
        addToSectionLeft(btn);
    }

    /**
     * The button is shown if a HeyzapActivity reports nonzero menu options, if getMenuOptions
     * throws a RuntimeException, or if the activity's own class declares onPrepareOptionsMenu.
     * getDeclaredMethod only sees methods declared on that exact class, not inherited ones, and
     * throws NoSuchMethodException instead of returning null.
     */
    public void addMenuButton(final Activity activity){
    	
    	boolean canShow = false;
    	if (activity instanceof HeyzapActivity){
			try{
				if (((HeyzapActivity)activity).getMenuOptions() != 0)
					canShow = true;
			} catch (RuntimeException e){
				canShow = true;
			}
		}
 
    	try{
    		Method method = activity.getClass().getDeclaredMethod("onPrepareOptionsMenu",
                    Menu.class);
    		if (method != null) canShow = true;
    	} catch (NoSuchMethodException e){}
    	
    	if (canShow){
	        ActionBarTransparentButton menuButton = new ActionBarTransparentButton(getContext(), false, false);
	        ImageView button = new ImageView(getContext());
	        button.setImageResource(R.drawable.header_dots);
	
	        menuButton.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                Analytics.event("action-bar-options-clicked");
	                activity.openOptionsMenu();
	           }
	        });
	        
	        FrameLayout cogFrame = new FrameLayout(getContext());
	        // The dots image sits centred in a 34 by 24 scaled frame, padded 10 units top and
	        // bottom inside a 34-wide, full-height button.
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.getScaledSize(34), Utils.getScaledSize(24));
	        params.gravity = Gravity.CENTER;
	        cogFrame.addView(button, params);
	        LinearLayout.LayoutParams cogParams = new LinearLayout.LayoutParams(Utils.getScaledSize(34), LayoutParams.FILL_PARENT);
	   
	        menuButton.setLayoutParams(cogParams);
	        cogFrame.setPadding(0, Utils.getScaledSize(10), 0, Utils.getScaledSize(10));
	        menuButton.addView(cogFrame);
	
	        addToSectionRight(menuButton);
    	}
    }
    
    public void addCogButton(View.OnClickListener onClickListener) {
    	
        ActionBarTransparentButton cogButton = new ActionBarTransparentButton(getContext(), false, true);
        ImageView button = new ImageView(getContext());
        button.setImageResource(R.drawable.icon_cog);
        cogButton.setOnClickListener(onClickListener);
        button.setPadding(0, Utils.getScaledSize(11), 8, 0);
        cogButton.addView(button, new LinearLayout.LayoutParams(Utils.getScaledSize(ACTION_BUTTON_WIDTH), LayoutParams.WRAP_CONTENT));
        addToSectionLeft(cogButton);
    }
    
    /**
     * Icon and divider are each inserted at index 0, so the divider lands leftmost and the pair
     * precedes existing right-section items.
     */
    public void addInboxButton(View.OnClickListener clickListener){

        messagesIconView = new FrameLayout(getContext());
        ImageView button = new ImageView(getContext());
        button.setImageResource(R.drawable.ic_inbox);
        messagesIconView.addView(button, 0, new LinearLayout.LayoutParams(Utils.getScaledSize(ACTION_BUTTON_WIDTH), LayoutParams.FILL_PARENT));
        messagesIconView.setOnClickListener(clickListener);
        button.setPadding(0, Utils.getScaledSize(10), 0, Utils.getScaledSize(10));

        messagesCountView = new TextView(getContext());
        messagesCountView.setGravity(Gravity.CENTER_HORIZONTAL);
        messagesCountView.setVisibility(View.GONE);
        messagesCountView.setTextColor(0xFFFFFFFF);
        messagesCountView.setBackgroundResource(R.drawable.notify_alert);
        messagesCountView.setTextSize(12);
        messagesCountView.setTypeface(FontUtils.boldTypeface);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        params.setMargins(0, 0, Utils.getScaledSize(5), 0);
        
        ImageView divider = new ImageView(getContext());
        divider.setImageResource(R.drawable.ic_divider);
        
        sectionRight.addView(messagesIconView, 0, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        sectionRight.addView(divider, 0, new LinearLayout.LayoutParams(Utils.getScaledSize(3), LayoutParams.FILL_PARENT));
    }

    public void updateLoadingSpinnerVisibility() {
    }
    
    /**
     * Returns at once if addNotificationsButton was never called. The view changes are posted to
     * the UI thread, so the static setters can call this from any thread; if the context is not an
     * Activity nothing is updated.
     */
    public void updateNotifications(){
        if (notificationIconView == null) {
            return;
        }
        Context ctx = this.getContext();
        if (ctx instanceof Activity) {
            ((Activity)ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( !CurrentUser.isRegistered() ){
                        //not logged in. hide the notification icon
                        notificationIconView.setVisibility(View.GONE);
                    } else{
                        notificationIconView.setVisibility(View.VISIBLE);
                        if (ActionBarView.notificationCount == 0) {
                            notificationCountView.setVisibility(View.GONE);
                        }
                        else {
                            // Caps the badge text: a count of 150 shows "99+", 5 shows "5"; zero
                            // hides the badge entirely.
                            notificationCountView.setText((ActionBarView.notificationCount > 99) ? "99+" : String.valueOf(ActionBarView.notificationCount));
                            notificationCountView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }    
}
