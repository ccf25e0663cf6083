/*
 * Shows one action control for a user or invite target, choosing among follow, message, invite,
 * share, a loading spinner and a check mark. Each child is created lazily by its getter, hidden at
 * first and added to this layout on first use. hideEverything hides whichever children exist
 * before updateState or a click handler shows one. Clicks show the spinner, then the check mark on
 * completion, or restore the button on failure. setShareGame and setAllowMessage do not refresh
 * the view, so they must be called before setUserIdentifier to affect the choice.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.Messages;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.model.UserIdentifier;

public class UserActionButton extends LinearLayout {

	/**
	 * Sizes in dp, multiplied by display density, so at density 2.0 a button is 80 px high with 12
	 * px side margins.
	 */
	private static final int BUTTON_HEIGHT = 40;
	private static final int BUTTON_MARGIN = 6;
	private static final int BUTTON_PADDING = 6;
	private static final int SPINNER_HEIGHT = 16;
	private static final int SPINNER_WIDTH = 15;

	/**
	 * A User gets follow or message, and any other UserIdentifier gets invite or share.
	 */
	private UserIdentifier userId;
	private Button followButton;
	private ImageButton messageButton;
	private ImageButton shareButton;
	private Button inviteButton;
	private ProgressBar loadingSpinner;
	private ImageView checkMark;
	private Game game;
	private boolean share;
    private boolean allowMessage = true;

	public UserActionButton(Context context) {
		super(context);
		init();		
	}	
	
	public UserActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Share mode with a game wins over every other case. For a User, nothing shows unless the
	 * current user is registered and is someone else. Then message shows for a mutual follow when
	 * allowed, follow shows when not yet following, and otherwise nothing shows. Other identifiers
	 * show the check mark if recently completed, else the invite button.
	 */
	protected void updateState() {
		hideEverything();
		if (share && game != null) {
			getShareButton().setVisibility(VISIBLE);
		} else {
			if (userId instanceof User) {
				User user = (User)userId;
				if (CurrentUser.isRegistered() && !CurrentUser.matchesUsername(user.getUsername())) {
					if (user.isFollowing() && user.isFollower() && allowMessage) {
						getMessageButton().setVisibility(VISIBLE);
					} else if (! user.isFollowing()) {
						getFollowButton().setVisibility(VISIBLE);
					}
				}
			} else {
				if (userId.wasRecentlyCompleted()) {
					getCheckMark().setVisibility(VISIBLE);
				} else {
					getInviteButton().setVisibility(VISIBLE);
				}
			}
		}
	}

	/**
	 * The only public entry point that runs updateState.
	 */
	public void setUserIdentifier(UserIdentifier uid) {
		this.userId = uid;
		updateState();
	}

    /**
     * Only stores the flag; it is read at the next updateState.
     */
    protected void setAllowMessage(boolean allowMessage) {
        this.allowMessage = allowMessage;
    }
    
    protected void setLoading() {
    	hideEverything();
    	getLoadingSpinner().setVisibility(VISIBLE);
    }
	
	/**
	 * Created and added to the layout on the first call, so a child's position in the layout
	 * follows the order in which the getters first ran.
	 */
	protected Button getFollowButton() {
		if (followButton == null) {
			followButton = getButton();
			followButton.setText("+");
			followButton.setBackgroundResource(R.drawable.btn_green_drawable);
			followButton.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
					setLoading();
					// The cast holds because updateState shows the follow button only when userId
					// is a User.
					User user = (User)UserActionButton.this.userId;
					String analyticsName = "unknown";
					// The analytics name falls back to "unknown" when the hosting context is not a
					// HeyzapActivity.
					if (getContext() instanceof HeyzapActivity) {
						analyticsName = ((HeyzapActivity)getContext()).getAnalyticsName();
					}
					
					user.follow(v.getContext(), analyticsName, new User.FollowCompleteHandler() {
                        @Override
						public void onFollowComplete() {
                            hideEverything();
                            getCheckMark().setVisibility(VISIBLE);					
						} 
					}, false);
				}
			});
		}
		return followButton;		
	}
	
	/**
	 * Opens the Messages activity with the current user object passed under the "otherUser" extra.
	 */
	protected ImageButton getMessageButton() {
		if (messageButton == null) {
			float density = this.getContext().getResources().getDisplayMetrics().density;
			
			messageButton = getImageButton();
			messageButton.setImageResource(R.drawable.message_icon);
			messageButton.setBackgroundResource(R.drawable.btn_blue_drawable);

			messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
					User user = (User)UserActionButton.this.userId;
					Context context = v.getContext();
					
					Intent compose = new Intent(context, Messages.class);
					compose.putExtra("otherUser", user);
					context.startActivity(compose);					
				}
			});
			
		}
		return messageButton;		
	}
	
	protected Button getInviteButton() {
		if (inviteButton == null) {
			inviteButton = getButton();
			inviteButton.setText("+");
			inviteButton.setBackgroundResource(R.drawable.btn_blue_drawable);
			inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
					hideEverything();
					getLoadingSpinner().setVisibility(VISIBLE);
					userId.invite(UserActionButton.this.getContext(), new UserIdentifier.InviteCompleteHandler() {					
						@Override
						public void onInviteComplete() {
							// Marking the identifier as recently completed makes a later
							// updateState show the check mark instead of the invite button.
							userId.setRecentlyCompleted(true);                
							hideEverything();
							getCheckMark().setVisibility(VISIBLE);					
						} 
						
						@Override
						public void onInviteFailed() {
							hideEverything();
							getInviteButton().setVisibility(VISIBLE);
						}
					});
				}
			});
		}
		return inviteButton;		
	}
	
	/**
	 * Share sends the stored game through userId.share, marks userId as recently completed on
	 * success, and brings the share button back on failure.
	 */
	protected ImageButton getShareButton() {
		if (shareButton == null) {
			shareButton = getImageButton();
			shareButton.setImageResource(android.R.drawable.ic_menu_share);
			shareButton.setBackgroundResource(R.drawable.btn_blue_drawable);
			shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
					hideEverything();
					getLoadingSpinner().setVisibility(VISIBLE);
					userId.share(UserActionButton.this.getContext(), game, new UserIdentifier.ShareCompleteHandler() {					
						@Override
						public void onShareComplete() {
                            userId.setRecentlyCompleted(true);
                            hideEverything();
                            getCheckMark().setVisibility(VISIBLE);
						}
						
						@Override
						public void onShareFailed() {
							hideEverything();
							getShareButton().setVisibility(VISIBLE);
						}
					});
				}
			});
		}
		return shareButton;		
	}
	
	/**
	 * Turns on share mode for updateState without refreshing the current view.
	 */
	public void setShareGame(Game game) {
		this.game = game;
		share = true;
	}
	
	/**
	 * Builds a new hidden text button and adds it to this layout on each call, so callers cache
	 * the result in a field.
	 */
	protected Button getButton() {
		float scale = this.getContext().getResources().getDisplayMetrics().density;
		Button button = new Button(this.getContext());
		button.setTextColor(0xEEFFFFFF);
		button.setTextScaleX(1.1f);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		button.setTypeface(null, Typeface.BOLD);
		button.setPadding((int)(BUTTON_PADDING * scale), 0, (int)(BUTTON_PADDING * scale) , 0);
		button.setShadowLayer(0, 0, -1, 0xFF305809);
		
		button.setVisibility(GONE);		
		
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (BUTTON_HEIGHT * scale));
		buttonLayout.setMargins((int)(BUTTON_MARGIN * scale), 0, (int)(BUTTON_MARGIN * scale), 0);
		
		this.addView(button, buttonLayout);
		return button;		
	}

	/**
	 * Builds a new hidden image button with the same size and margins as getButton and adds it to
	 * this layout on each call.
	 */
	protected ImageButton getImageButton() {
		float scale = this.getContext().getResources().getDisplayMetrics().density;
		ImageButton button = new ImageButton(this.getContext());		
		button.setVisibility(GONE);
		
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (BUTTON_HEIGHT * scale));
		buttonLayout.setMargins((int)(BUTTON_MARGIN * scale), 0, (int)(BUTTON_MARGIN * scale), 0);
		
		this.addView(button, buttonLayout);
		return button;		
	}
	
	/**
	 * The spinner has a fixed 15 by 16 dp size rather than the button height.
	 */
	protected ProgressBar getLoadingSpinner() {
		float scale = this.getContext().getResources().getDisplayMetrics().density;

		if (loadingSpinner == null) {
			loadingSpinner = new ProgressBar(this.getContext());
			loadingSpinner.setIndeterminate(true);
			loadingSpinner.setVisibility(GONE);		

			LinearLayout.LayoutParams spinnerLayout = new LinearLayout.LayoutParams((int) (SPINNER_WIDTH * scale), (int) (SPINNER_HEIGHT * scale));
	
			this.addView(loadingSpinner, spinnerLayout);
		}
		
		return loadingSpinner;
	}
	
	/**
	 * Like the spinner, the check mark is created once, hidden, and added to this layout on its
	 * first request.
	 */
	protected ImageView getCheckMark() {
		float density = this.getContext().getResources().getDisplayMetrics().density;
		if (checkMark == null) {
		
			checkMark = new ImageView(this.getContext());		
			checkMark.setImageResource(R.drawable.user_details_checkin);
			checkMark.setVisibility(GONE);
			
			LinearLayout.LayoutParams checkMarkLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			this.addView(checkMark, checkMarkLayout);
		}
		
		return checkMark;
	}

	/**
	 * Public way to show the completed state directly, without any click.
	 */
	public void setCompleted() {
		this.hideEverything();
		getCheckMark().setVisibility(View.VISIBLE);
	}

	/**
	 * Children not yet created are null and are skipped; existing ones are hidden but stay
	 * attached for reuse.
	 */
	protected void hideEverything() {
		if (followButton != null) {
			followButton.setVisibility(GONE);
		}
		if (messageButton != null) {
			messageButton.setVisibility(GONE);
		}
		if (inviteButton != null) {
			inviteButton.setVisibility(GONE);
		}
		if (shareButton != null) {
			shareButton.setVisibility(GONE);
		}
		if (loadingSpinner != null) {
			loadingSpinner.setVisibility(GONE);
		}
		if (checkMark != null) {
			checkMark.setVisibility(GONE);
		}
	}	
	
	private void init() {
		// Centers whichever single child is visible inside this layout.
		setGravity(Gravity.CENTER);
	}
}
