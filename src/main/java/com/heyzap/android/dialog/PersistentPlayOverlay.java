/*
 * Shows a floating overlay, built on ClickableToast, that pairs the current user with another
 * player in a game: it shows that player's thumbnail, display name and game identity, with nudge,
 * comment, back, minimize and close buttons. show() calls setup() directly when all five pieces of
 * data are present; otherwise loadRemote() fetches them and then calls setup() on success or
 * remove() on any failure. setup() wires the buttons, registers a game-stopped receiver, shows the
 * window, slides it in, posts a check-in and schedules an automatic minimize after 7000 ms. hide()
 * cancels that timer, unregisters the receiver and slides the view up before hiding the toast.
 * hide() also sets a flag that makes any later setup() return early.
 */
package com.heyzap.android.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.GroupableStreamDetails;
import com.heyzap.android.activity.PlayFriendsNetworkSelector;
import com.heyzap.android.activity.PlaySharedOverlayProxy;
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
import com.heyzap.android.view.ClickableToast;
import com.heyzap.android.view.HeyzapTextView;

import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class PersistentPlayOverlay extends ClickableToast {

    /**
     * The other player's username, sent as other_user in every request; when it is null,
     * loadRemote() removes the overlay without making a request.
     */
    private String username;
    private Game game;
    /**
     * gameIdentity, displayName and userThumbnail come either from the six-argument constructor or
     * from the remote response in loadRemote().
     */
    private String gameIdentity;
    private String displayName;
    private SmartImage userThumbnail;
    
    private LinearLayout closeButton;
    private LinearLayout commentButton;
    private FrameLayout commentWrapper;
    private LinearLayout minimizeButton;
    private FrameLayout minimizeButtonWrapper;
    private LinearLayout nudgeButton;
    private FrameLayout nudgeWrapper;
    private ImageView nudgeIcon;
    private TextView nudgeLabel;
    private FrameLayout closeButtonWrapper;
    private LinearLayout wrapper;
    private LinearLayout backButton;
    private FrameLayout backButtonWrapper;
    private SmartImageView currentUserThumbnail;
    /**
     * Supplies the "checkin-type" value for the check-in request and is copied into the
     * checkin-success analytics event.
     */
    private HashMap<String, String> analyticsParams;
    /**
     * When set, seeds the check-in request parameters before the game and location fields are
     * added.
     */
    private HashMap<String, String> requestParams;
    /**
     * Last known network location, or null when the device lacks network location or has no fix;
     * checkin() sends coordinates only when it is non-null.
     */
    private Location loc;
    /**
     * Target size state; minimize() updates it as soon as the slide-up starts, not when the
     * animation ends.
     */
    private boolean minimized = false;
    private boolean nudged = false;
    /**
     * Set by hide(); it stops a later setup() call, including one from a late remote response,
     * from showing the overlay again.
     */
    private boolean hidden = false;
    /**
     * Created in setup() and posted for 7000 ms; hide(), minimize() and setNudged() each cancel
     * it.
     */
    private Runnable autoMinimize;
    private TextView backLabel;
    private RelativeLayout whiteRow;
    private RelativeLayout blueRow;
    /**
     * Non-null exactly while registered, so hide() unregisters it at most once and setup()
     * registers only one.
     */
    private BroadcastReceiver gameStoppedReceiver;

    
    /**
     * Back and home keys hide the overlay; returning false lets the key event continue to other
     * handlers.
     */
    View.OnKeyListener mkeylistener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
                hide();
            }

            return false;
        }

    };

    /**
     * True only when all five fields are non-null; show() uses this to choose between setup() and
     * a remote fetch.
     */
    public boolean hasAllData() {
      return (game != null && username != null && gameIdentity != null && displayName != null && userThumbnail != null);
    }

    /**
     * Leaves the game identity, display name and thumbnail null, so show() always fetches them
     * through loadRemote().
     */
    public PersistentPlayOverlay(Context context, Game game, String username) {
        this(context, game, username, null, null, null);
    }
        
    public PersistentPlayOverlay(Context context, Game game, String username, String gameIdentity, String displayName, SmartImage userThumbnail) {
        super(context);

        // The location service is queried only when the device reports network location; otherwise
        // loc stays null.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            String provider = LocationManager.NETWORK_PROVIDER;

            loc = lm.getLastKnownLocation(provider);            
        }

        this.game = game;
        this.username = username;
        this.gameIdentity = gameIdentity;
        this.userThumbnail = userThumbnail;
        this.displayName = displayName;
        
        this.setContentView(R.layout.persistent_play_overlay);
        // Focus is required so the key listener receives back and home key events.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnKeyListener(mkeylistener);
       
        wrapper = (LinearLayout)findViewById(R.id.wrapper);
    }

    /**
     * Requests persistent_play_overlay_info for this username and game package and fills in the
     * three missing fields from game_identity, thumbnail and display_name.
     */
    public void loadRemote(final Context context) {
        if (this.username == null) {
            this.remove();
        } else {

            HeyzapRequestParams params = new HeyzapRequestParams();
            params.put("other_user", username);
            params.put("game_context_package", game.getPackageName());
            HeyzapRestClient.get(context, "/in_game_api/pwf/persistent_play_overlay_info", params, new HeyzapResponseHandler() {
               public void onSuccess(JSONObject response) {
                   try {
                       gameIdentity = response.getString("game_identity");
                       userThumbnail = new WebImage(response.getString("thumbnail"));
                       displayName = response.getString("display_name");
                       // The check covers game and username as well, so a missing value from
                       // either source removes the overlay instead of showing it.
                       if (hasAllData()) {
                           setup(context);
                       } else {
                           remove();
                       }


                   } catch (JSONException e) {
                       remove();
                       e.printStackTrace();
                   }
               } 

               public void onFailure(Throwable e) {
                   remove();

               }

            });
        }

    }

    /**
     * Binds the loaded data into the views, attaches button handlers, then shows and animates the
     * window; its steps must run in this order because the handlers and the receiver need the
     * views found above.
     */
    public void setup(final Context context)
    {
        if (hidden) {
          return;
        }
        

         WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                
         Display mDisplay = wm.getDefaultDisplay();
         
         SmartImageView otherUserThumbnail = (SmartImageView)findViewById(R.id.other_user_thumbnail);
         otherUserThumbnail.setImage(this.userThumbnail);

         TextView otherUsername = (TextView)findViewById(R.id.other_username);
         otherUsername.setText(displayName);

         HeyzapTextView gameUsername = (HeyzapTextView)findViewById(R.id.game_username);
         // Only the game identity part of the text is blue; the "game id:" prefix keeps the grey
         // colour.
         gameUsername.setTextColor(0xFFA0A0A0);
         gameUsername.setText(HeyzapTextView.makeHtmlText("<font color='#a0a0a0'>game id:</font><font color='#518DC2'> "+gameIdentity+"</font>"));
        
         currentUserThumbnail = (SmartImageView)findViewById(R.id.current_user_thumbnail);
         backButtonWrapper = (FrameLayout) findViewById(R.id.back_wrapper);
         backButton = (LinearLayout)findViewById(R.id.back);
         backLabel = (TextView)findViewById(R.id.back_label);
         whiteRow = (RelativeLayout)findViewById(R.id.white_row);
         blueRow = (RelativeLayout)findViewById(R.id.blue_row);

         nudgeWrapper = (FrameLayout)findViewById(R.id.nudge_wrapper);
         nudgeButton = (LinearLayout)findViewById(R.id.nudge);
         nudgeIcon = (ImageView)findViewById(R.id.nudge_icon);
         nudgeLabel = (TextView)findViewById(R.id.nudge_label);
         
         commentWrapper = (FrameLayout)findViewById(R.id.comment_wrapper);
         commentButton = (LinearLayout)findViewById(R.id.comment);

         currentUserThumbnail.setImage(CurrentUser.get().getIcon(), R.drawable.icon_default_people);

         minimizeButtonWrapper = (FrameLayout)findViewById(R.id.minimize_wrapper);
         minimizeButton = (LinearLayout)findViewById(R.id.minimize);

         closeButtonWrapper = (FrameLayout)findViewById(R.id.close_wrapper);
         closeButton = (LinearLayout)findViewById(R.id.close);

         // Applies the nudged state to the icon, label and clickability before any listener is
         // attached.
         setNudged(nudged);


        if(!nudged)
        {
                 // A nudge vibrates for 250 ms, posts the nudge request without reading its
                 // response, and then marks the button nudged, which makes it unclickable.
                 nudgeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Vibrator v2 = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        v2.vibrate(250);
        
                        Analytics.event("pwf-overlay-nudge");
                        HeyzapRequestParams params = new HeyzapRequestParams();
                        params.put("other_user", username);
                        params.put("game_context_package", game.getPackageName());
                        HeyzapRestClient.post(getContext(), "/in_game_api/pwf/nudge", params, new HeyzapResponseHandler() {

                            public void onSuccess(JSONObject response) {
                            }
                        });

                        setNudged(true);

                    }
                });            
        }

        commentButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                comment();

            }
            
        });

        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                backToPlayWithFriends();
                
            }
        });

        // manual is true here, so minimize() records the minimized or maximized analytics events
        // for user clicks.
        minimizeButton.setOnClickListener(this.getMinimizeListener(true));

        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Analytics.event("pwf-overlay-close-clicked");
                remove();
            }
        });
        
        // Each button is paired with its wrapper frame through Utils.clickWrap; onMeasure repeats
        // this after each layout pass.
        setClickAreas();

        // A GAME_STOPPED broadcast removes the overlay. One receiver is registered until hide()
        // unregisters it.
        if (gameStoppedReceiver == null) {
            gameStoppedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    PersistentPlayOverlay.this.remove();
            }};
            context.registerReceiver(gameStoppedReceiver, new IntentFilter("com.heyzap.android.intent.GAME_STOPPED"));
        }


        // The window is shown only after every listener is in place.
        super.show();
        Analytics.event("pwf-overlay-shown");
        
        // this slides in the play with friends view
        Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_from_top);
        Logger.log("starting slide in");
        wrapper.startAnimation(animation);
        
        // Each time setup() runs, a check-in request is posted.
        this.checkin();

        
        autoMinimize = new Runnable() {
            @Override
            public void run() {
                minimize(true, false);
                
            }
        };
        
        // Unless hide(), minimize() or setNudged() cancels it first, the overlay collapses 7000 ms
        // after showing; manual is false, so no analytics event is logged.
        this.postDelayed(autoMinimize, 7000);
        
        
    }
    
    // Recompute the click areas after each measure.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        setClickAreas();
       
    }
    
    private void setClickAreas() {
        Utils.clickWrap(nudgeWrapper, nudgeButton);
        Utils.clickWrap(commentWrapper, commentButton);
        Utils.clickWrap(minimizeButtonWrapper, minimizeButton);
        Utils.clickWrap(closeButtonWrapper, closeButton);
        Utils.clickWrap(backButtonWrapper, backButton);
        
    }
    
    /**
     * Toggles against the current minimized value, so the same listener works both to collapse and
     * to expand.
     */
    private OnClickListener getMinimizeListener(final boolean manual) {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                minimize(!minimized, manual);
            }
        };
    }

    /**
     * Wraps the comment-stream intent inside a PlaySharedOverlayProxy intent under the "intent"
     * extra, then hides the overlay.
     */
    protected void comment() {
        Intent commentIntent = new Intent(getContext(), GroupableStreamDetails.class);
        commentIntent.putExtra("other_username", username);
        commentIntent.putExtra("game_package", game.getPackageName());
        Analytics.event("pwf-overlay-comment-clicked");
        
        Intent proxyIntent = new Intent(getContext(), PlaySharedOverlayProxy.class);
        proxyIntent.putExtra("intent", commentIntent);
        // NEW_TASK lets the activity start from a context that is not an activity; CLEAR_TASK
        // clears the task before the proxy starts.
        proxyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getContext().startActivity(proxyIntent);
        hide();
    }
    
    // Go back to Play with Freinds network selector
    protected void backToPlayWithFriends() {
        Intent backIntent = new Intent(getContext(), PlayFriendsNetworkSelector.class);
        backIntent.putExtra("game", game);
        // SINGLE_TOP with CLEAR_TOP reuses an existing selector at the top of its task rather than
        // stacking a new one.
        backIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(backIntent);
        Analytics.event("pwf-overlay-back-to-pwf");
        hide();
        
    }
    
    /**
     * The timer is cancelled first so no minimize runs during the exit animation. The receiver is
     * nulled so a second hide() does not unregister it again. The toast itself hides only after
     * the slide-up's duration has passed.
     */
    public void hide()
    {
        this.removeCallbacks(autoMinimize);
        if (gameStoppedReceiver != null) {
            getContext().unregisterReceiver(gameStoppedReceiver);
            gameStoppedReceiver = null;
        }
        this.slideUp(new Runnable() {
            @Override
            public void run() {
                PersistentPlayOverlay.super.hide();
            }} );
        hidden = true;
    }
    
    /**
     * Pins the window to the top with no vertical margin and clears FLAG_LAYOUT_IN_SCREEN from the
     * base parameters.
     */
    public WindowManager.LayoutParams getWmParams()
    {
        WindowManager.LayoutParams params = super.getWmParams();
        params.gravity = Gravity.TOP;
        params.verticalMargin = 0;
        params.flags = params.flags & ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        return params;
    }
    
    /**
     * Collapses or expands in three stages: slide up, then swap the layout and window width, then
     * slide down. The minimize button stays unclickable until the slide-down ends and
     * setOnClickListener makes it clickable again.
     */
    protected void minimize(final boolean minimize, boolean manual) {
        this.removeCallbacks(autoMinimize);
        minimizeButton.setClickable(false);
        if (minimize != minimized) {
            final Runnable after = new Runnable() {
           
                    @Override
                    public void run() {
                        // When minimized, the back button, the user thumbnail and the white row
                        // are gone, which leaves only the compact row.
                        backButtonWrapper.setVisibility(minimize ? View.GONE : View.VISIBLE);
                        currentUserThumbnail.setVisibility(minimize ? View.GONE : View.VISIBLE);
                        whiteRow.setVisibility(minimize ? View.GONE : View.VISIBLE);
                        
                        ImageView icon = (ImageView)minimizeButton.getChildAt(0);
                        // The icon's bottom padding is 0 scaled pixels when minimized and 3 when
                        // expanded.
                        icon.setPadding(icon.getPaddingLeft(), icon.getPaddingTop(), icon.getPaddingRight(), Utils.getScaledSize(minimize ? 0 : 3));
                        icon.setImageResource(minimize ? R.drawable.icon_maximize : R.drawable.icon_minimize);
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams)getLayoutParams();
                        // Width becomes 85 scaled pixels when minimized and the full parent width
                        // when expanded.
                        params.width = minimize ? Utils.getScaledSize(85) : WindowManager.LayoutParams.MATCH_PARENT;
                        // Runtime errors from updateViewLayout, for example when the view is no
                        // longer attached, are swallowed so the slide-down and the listener
                        // restore still run.
                        try {
                            windowManager.updateViewLayout(PersistentPlayOverlay.this, params);
                        } catch (RuntimeException e) {
                            
                        }
                        slideDown(new Runnable() {

                            @Override
                            public void run() {
                                minimizeButton.setOnClickListener(getMinimizeListener(true));
                            }});
                    }
                };
            slideUp(after);
            // Setting the flag before the animation ends means a second call during the slide
            // compares against the new target.
            minimized = minimize;
            if (manual) {
                if (minimize) {
                    Analytics.event("pwf-overlay-minimized-manually2");
                } else {
                    Analytics.event("pwf-overlay-maximized");
                }
            }
               
        }
        
    }

    /**
     * Replaces the plain toast show(); setup() calls super.show() itself once the data is ready.
     */
    public void show() {
        if (hasAllData()) {
            setup(this.getContext());
        } else {
            loadRemote(this.getContext());
        }        

        HashMap<String, String> analyticsParams = new HashMap<String, String>();


        Analytics.event("pwf-overlay-shown", analyticsParams);
    }

    /**
     * Removal is the same as hiding: same timer cancel, receiver unregister and slide-up.
     */
    public void remove() {
        this.hide();
    }

    public void slideUp() {
        slideUp(null);
    }

    public void slideUp(Runnable after) {
        slide(R.anim.slide_up, after);
    }

    public void slideDown() {
        slideDown(null);
    }

    public void slideDown(Runnable after) {
        slide(R.anim.slide_down, after);
    }

    /**
     * The after callback is posted for the animation's duration instead of using an animation
     * listener; with a null callback the view only animates.
     */
    public void slide(int animation, Runnable after) {
        Animation a = AnimationUtils.loadAnimation(this.getContext(), animation);
        wrapper.startAnimation(a);
        if (after != null) {
            this.postDelayed(after, a.getDuration());
        }
    }

    /**
     * remove() goes through hide(), which slides up again before the toast is hidden.
     */
    public void removeWithSlideUp() {
        this.slideUp(new Runnable() {
            public void run() {
                remove();
            }
        } );
    }

    /**
     * Waits the given milliseconds, then slides up and removes.
     */
    public void removeWithSlideUpAfter(int miliseconds) {
        this.postDelayed(new Runnable() {
            public void run() {
                removeWithSlideUp();
            }
        }, miliseconds);
    }

    /**
     * Cancels the auto-minimize so the overlay stays expanded. When true, it shows the icon, a
     * grey "Nudged" label, the button background and 8 scaled pixels of horizontal padding, and
     * makes the button unclickable. When false, it hides the icon, shows a blue "Nudge" label and
     * leaves the background unchanged.
     */
    public void setNudged(boolean nudged) {
        this.removeCallbacks(autoMinimize);
        nudgeIcon.setVisibility(nudged ? View.VISIBLE : View.GONE);
        nudgeLabel.setText(nudged ? "Nudged" : "Nudge");
        nudgeLabel.setTextColor(nudged ? 0xFFC0C0C0 : 0xFF548EC0);
        nudgeButton.setClickable(nudged ? false : true);
        if (nudged) {
            nudgeButton.setBackgroundResource(R.drawable.play_friends_button);
            nudgeButton.setPadding(Utils.getScaledSize(8), nudgeButton.getPaddingTop(), Utils.getScaledSize(8), nudgeButton.getPaddingBottom());
        }
    }

    public HashMap<String, String> getAnalyticsParams() {
        return analyticsParams;
    }


    public void setAnalyticsParams(HashMap<String, String> analyticsParams) {
        this.analyticsParams = analyticsParams;
    }

    public HashMap<String, String> getRequestParams() {
        return requestParams;
    }


    public void setRequestParams(HashMap<String, String> requestParams) {
        this.requestParams = requestParams;
    }

    /**
     * Increments the local check-in count for registered users only, then posts a check-in with
     * the game, check-in type and any location.
     */
    private void checkin() {
        if (CurrentUser.isRegistered()) {
            CurrentUser.get().incrementCheckins();
        }

        HeyzapRequestParams params;
        if (requestParams != null) {
            params = new HeyzapRequestParams(requestParams);
        } else {
            params = new HeyzapRequestParams();
        }

        // The logical package is sent when the game has one; otherwise the plain package name is
        // sent.
        if (game.getLogicalPackage() != null) {
            params.put("logical_game_context_package", game.getLogicalPackage());
        } else {
            params.put("game_context_package", game.getPackageName());
        }
        params.put("checkin_type", analyticsParams.get("checkin-type"));

        if (loc != null) {
            params.put("location_lat", Double.toString(loc.getLatitude()));
            params.put("location_long", Double.toString(loc.getLongitude()));
            params.put("location_accuracy", Double.toString(loc.getAccuracy()));
        }

        HeyzapRestClient.post(null, "checkin", params, new HeyzapResponseHandler() {
            public void onSuccess(JSONObject response) {
                // optBoolean returns false when the flag is absent, so the success event is logged
                // unless the server reports rate limiting.
                if (!response.optBoolean("checkin_rate_limited")) {
                    // The analytics map is copied so that adding play-with-friend does not change
                    // the overlay's own parameters.
                    final HashMap<String, String> params = new HashMap<String, String>(analyticsParams);
                
                    params.put("play-with-friend", "true");

                    Analytics.event("checkin-success", params);
                }
            }
        });
     }
}
