/*
 * Shows one user's icon and name in a feed row, with an action area that holds a follow button, a
 * progress indicator, a completion mark or a toggle. Constructors take a user either directly or
 * by parsing JSON, copy its display name and icon, then decide whether to offer "Follow". Each
 * set* method records the action state in actionState and, when given a view, switches which
 * widgets are visible. render replays that state onto whatever view it is handed. Tapping the
 * follow button in the SHOW state shows progress, and the row is marked complete once User.follow
 * reports back.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.model.UserIdentifier;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.FeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class UserSelectedFeedlette extends Feedlette {
    /**
     * May be null after the no-argument constructor or a JSON parse failure, and need not be a
     * concrete User; every follow or open path checks instanceof User first.
     */
    public UserIdentifier user;		
    protected String displayName;
    protected SmartImage icon;
    protected String actionLabel;
    protected View.OnClickListener actionListener;
    protected View.OnClickListener userClickListener;
    protected Long contactId;
    
    public View view;
    
    /**
     * Holds one of the five ACTION_STATE values; render's default branch treats any other value as
     * hidden.
     */
    protected int actionState = ACTION_STATE_HIDDEN;
    protected static final int ACTION_STATE_HIDDEN = 0;
    protected static final int ACTION_STATE_SHOW = 1;
    protected static final int ACTION_STATE_LOADING = 2;
    protected static final int ACTION_STATE_COMPLETE = 3;
    protected static final int ACTION_STATE_TOGGLE = 4;
    /**
     * Starts checked, is updated whenever the toggle is tapped, and is reapplied on each render so
     * a recycled view shows this row's choice.
     */
    protected boolean toggleChecked = true;
    /**
     * Both this flag and userClickListener must be set for render to attach name and icon click
     * handlers; setUserClickEnabled sets both.
     */
    protected boolean userClickEnabled = false;
    
    public UserSelectedFeedlette() {
    	super(R.layout.user_feedlette);
        init();
    }
    
    public UserSelectedFeedlette(UserIdentifier user) {
    	super(R.layout.user_feedlette);
        init(user);
    }
    
    /**
     * If User.createOrUpdate throws, init() runs with user still null, so name and icon stay null
     * and no follow action is offered.
     */
    public UserSelectedFeedlette(JSONObject jobj, int layout) {
        super(layout);

        try {
            User user = User.createOrUpdate(jobj);
            init(user);
        } catch (JSONException e) {
            init();
        }
    }
    
    public UserSelectedFeedlette(JSONObject jobj) {
    	this(jobj, R.layout.user_feedlette);
    }
    
    /**
     * user must be non-null because its display name is read at once; only concrete User instances
     * are also stored in the extras under "user".
     */
    private void init(UserIdentifier user) {
    	this.displayName = user.getDisplayName();
    	this.icon = user.getIcon();
    	this.user = user;
    	if (user instanceof User) {
    		getExtras().putParcelable("user", (User) user);
    	}
    	
        // Ends in init() so the follow decision and the action listener are set up on this path as
        // well.
        init();
    }
    
    private void init() {
        if (user instanceof User) {
        	User hu = (User) user;
            // Follow is offered only to a registered viewer, for someone other than themselves,
            // whom they do not already follow. setShow(null) only records the state, because no
            // view exists yet; render applies it later. At that point actionLabel has been set,
            // since the label is read only when a view is given.
            if (CurrentUser.isRegistered() && !CurrentUser.matchesUsername(hu.getUsername()) && !hu.isFollowing()) {
                setShow(null);
                actionLabel = "Follow";
            }
        }

        // Built on every path, but it acts only in the SHOW state, so taps during loading or after
        // completion do nothing.
        actionListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (actionState == ACTION_STATE_SHOW) {
                    // Climbs three parents from the button to the row view that onActionClicked
                    // updates; this depends on the nesting depth of the row layout.
                    onActionClicked((View) v.getParent().getParent().getParent());
                }
            }
        };
    }
    
    public void setUserClickEnabled(boolean enabled) {
    	this.userClickEnabled = enabled;
        // The listener is created even when enabled is false; render still checks the flag before
        // attaching it.
        userClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                onUserClicked((View) v.getParent().getParent().getParent());
            }
        };
    }
    
    public View render(View v, Context context, FeedView feedView) {
    	// The view may be a recycled one, so every field below is reapplied rather than assumed.
    	View view = super.render(v, context, feedView);
    	this.view = view;
    	
        SmartImageView iconField = (SmartImageView) view.findViewById(R.id.user_icon);
        // Shows default_user_photo while the icon is missing or loading.
        iconField.setImage(icon, Integer.valueOf(R.drawable.default_user_photo));
        TextView nameField = (TextView) view.findViewById(R.id.user_name);
        nameField.setText(displayName);
        if (userClickEnabled && userClickListener != null) {
            nameField.setOnClickListener(userClickListener);
            iconField.setOnClickListener(userClickListener);
        }
    	
        ToggleButton toggle = (ToggleButton) view.findViewById(R.id.toggle_button);
        toggle.setChecked(toggleChecked);
        toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleChecked = ((ToggleButton) v).isChecked();
            }
        });
    	
        // Replays the stored action state onto this view, including states set before any view
        // existed.
        switch (actionState) {
            case ACTION_STATE_SHOW:
                setShow(view);
                break;
            case ACTION_STATE_LOADING:
                setLoading(view);
                break;
            case ACTION_STATE_COMPLETE:
                setComplete(view);
                break;
            case ACTION_STATE_TOGGLE:
                setShowToggle(view);
                break;
            default:
                setHide(view);
        }
        
    	return view;
    }
    
    public void onUserClicked(View v) {
        // A click listener set on the feedlette takes priority; only without one does a concrete
        // User open its own screen.
        if (getOnClickListener() != null) {
            getOnClickListener().onClick(v);
        } else if (user instanceof User) {
            Context c;
            try {
                c = getContext();
            } catch (NullPointerException e) {
                return;
            }
            
            ((User)user).openActivity(c);
        }
        
    }
    
    /**
     * Does nothing for unregistered viewers. getContext() must be a HeyzapActivity, because its
     * analytics name is passed to follow.
     */
    public void onActionClicked(View v) {
        if (CurrentUser.isRegistered()) {
            // Held as a final local so the completion handler updates the same row view that
            // showed progress.
            final View closedV = v;
            setLoading(closedV);
            if (user instanceof User) {
            	final User realUser = (User) user;
            	realUser.follow(getContext(), ((HeyzapActivity) getContext()).getAnalyticsName(),
                        new User.FollowCompleteHandler() {
                            public void onFollowComplete() {
                                // Records COMPLETE as well as updating the view, so a later render
                                // still shows the completion mark.
                                actionState = ACTION_STATE_COMPLETE;
                                setComplete(closedV);
                            }
                        }, false);
            }
        }
    }
    
    public String toString() {
        return displayName;
    }

    /**
     * Sends the label as an event. For a registered user it also bumps a per-label counter and
     * sends a second event at counts 1, 2, 10, 100 and 200, for example "Follow-10" when the
     * returned count is 10.
     */
    private void doAnalytics(String label) {
        Analytics.event(label);
        if (CurrentUser.isRegistered()) {
            int count = CurrentUser.get().getAndIncrementAnalyticsCount(String.format(label), 1);
            if (count == 1 || count == 2 || count == 10 || count == 100 || count == 200) {
                Analytics.event(String.format("%s-%d", label, count));
            }
        }
    }
    
    /**
     * Like the other set* methods below, this records the state even when v is null, so it takes
     * effect on the next render.
     */
    protected void setShowToggle(View v) {
        actionState = ACTION_STATE_TOGGLE;
        if (v != null) {
            v.findViewById(R.id.toggle_button).setVisibility(View.VISIBLE);
            v.findViewById(R.id.add_button).setVisibility(View.GONE);
            v.findViewById(R.id.add_progress).setVisibility(View.GONE);
            v.findViewById(R.id.add_complete).setVisibility(View.GONE);
        }
    }

    protected void setHide(View v) {
        actionState = ACTION_STATE_HIDDEN;
        if (v != null) {
            v.findViewById(R.id.toggle_button).setVisibility(View.GONE);
            v.findViewById(R.id.add_button).setVisibility(View.GONE);
            v.findViewById(R.id.add_progress).setVisibility(View.GONE);
            v.findViewById(R.id.add_complete).setVisibility(View.GONE);
        }
    }

    /**
     * The listener and label are rebound each time because the button may belong to a recycled
     * view.
     */
    protected void setShow(View v) {
        actionState = ACTION_STATE_SHOW;
        if (v != null) {
            Button followButton = (Button)v.findViewById(R.id.add_button);
            followButton.setVisibility(View.VISIBLE);
            followButton.setOnClickListener(actionListener);
            followButton.setText(actionLabel);
            v.findViewById(R.id.toggle_button).setVisibility(View.GONE);
            v.findViewById(R.id.add_progress).setVisibility(View.GONE);
            v.findViewById(R.id.add_complete).setVisibility(View.GONE);
        }
    }

    protected void setLoading(View v) {
        actionState = ACTION_STATE_LOADING;
        if (v != null) {
            Logger.log(v, v.findViewById(R.id.toggle_button), v.findViewById(R.id.add_button), 
                          v.findViewById(R.id.add_progress), v.findViewById(R.id.add_complete));
            v.findViewById(R.id.toggle_button).setVisibility(View.GONE);
            v.findViewById(R.id.add_button).setVisibility(View.GONE);
            v.findViewById(R.id.add_progress).setVisibility(View.VISIBLE);
            v.findViewById(R.id.add_complete).setVisibility(View.GONE);
        }
    }

    protected void setComplete(View v) {
        actionState = ACTION_STATE_COMPLETE;
        if (v != null) {
            v.findViewById(R.id.toggle_button).setVisibility(View.GONE);
            v.findViewById(R.id.add_button).setVisibility(View.GONE);
            v.findViewById(R.id.add_progress).setVisibility(View.GONE);
            v.findViewById(R.id.add_complete).setVisibility(View.VISIBLE);
        }
    }

}
