/*
 * Renders one selectable person row in a share picker and keeps its checked state in step with a
 * ShareStagingArea. render binds the user's icon and name into a possibly recycled row, then
 * installs a click listener that flips completed and adds the user to, or removes them from, the
 * staging area. setCompleted and setIncomplete both write the flag and restyle views reached
 * through the holder field, so they depend on render having run first.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.graphics.Color;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.ContactUser;
import com.heyzap.android.model.UserIdentifier;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.ShareStagingArea;

public class GameShareSelectFeedlette extends Feedlette {

	/**
	 * Stored on the row with setTag so a recycled row skips the findViewById lookups; feedlette
	 * records which feedlette last bound the row.
	 */
	static class ViewHolder {
		SmartImageView userIconView;
		View userTextView;
		TextView userNameView;
		TextView userInfoView;
		View smsIndicator;
		
		View doneIndicator;

		GameShareSelectFeedlette feedlette;
	}

	public boolean completed = false;

	private UserIdentifier userId;

	private ShareStagingArea stagingArea;

	private ViewHolder holder;

	public GameShareSelectFeedlette(UserIdentifier userId, ShareStagingArea stagingArea) {
		super(R.layout.game_share_select_feedlette);
		
		this.stagingArea = stagingArea;
		
		this.userId = userId;
	}
	
	@Override
	public View render(View convertView, Context context, FeedView feedView) {
		if (convertView == null) {
			convertView = super.render(convertView, context, feedView);
			holder = new ViewHolder();
			holder.userIconView = (SmartImageView) convertView.findViewById(R.id.user_icon);
			holder.userTextView = convertView.findViewById(R.id.user_text);
			holder.userNameView = (TextView) convertView.findViewById(R.id.user_name);
			holder.userInfoView = (TextView) convertView.findViewById(R.id.user_info);
			holder.smsIndicator = convertView.findViewById(R.id.sms_indicator);

			holder.doneIndicator = convertView.findViewById(R.id.done_indicator);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		// A recycled row may have been bound by another feedlette, so the back-reference is
		// overwritten on every render.
		holder.feedlette = this;

		// Set name and image
		holder.userIconView.setImage(userId.getIcon(), R.drawable.default_user_photo);
		holder.userNameView.setText(userId.getDisplayName());

		// Should the user info appear?
		holder.userInfoView.setVisibility(View.GONE);
		// Both extras start hidden so that a recycled row which showed a phone contact does not
		// keep its number or SMS mark.
		holder.smsIndicator.setVisibility(View.GONE);

		// Only a ContactUser reached by phone shows its formatted number and the SMS indicator.
		if (userId instanceof ContactUser && userId.getMethod().equals("phone")) {
			
			holder.userInfoView.setText(PhoneNumberUtils.formatNumber(userId.getKey()));
			holder.userInfoView.setVisibility(View.VISIBLE);
			
			holder.smsIndicator.setVisibility(View.VISIBLE);
			
		}
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (completed) {
					setIncomplete();	
					stagingArea.removeUser(userId);

				} else {	
					setCompleted();
					stagingArea.addUser(userId, GameShareSelectFeedlette.this);
				}
			}
		};
		convertView.setOnClickListener(listener);
		
		// Restyle from this feedlette's own flag, since the recycled row may still show another
		// user's checked state.
		if (completed) {
			setCompleted();
		} else {
			setIncomplete();
		}
		
		return convertView;
	}

	public UserIdentifier getUser() {
		return this.userId;
	}

    /**
     * Relies on holder being set by render; before the first render the field is still null.
     */
    public void setCompleted() {
    	this.completed = true;
		holder.userNameView.setTextColor(Color.GRAY);
		holder.userInfoView.setTextColor(Color.GRAY);
		holder.doneIndicator.setVisibility(View.VISIBLE);
    }
    public void setIncomplete() {
    	this.completed = false;
		holder.userNameView.setTextColor(Color.BLACK);
		holder.userInfoView.setTextColor(Color.GRAY);
		holder.doneIndicator.setVisibility(View.GONE);
    }
    
    public String toString() {
		return userId.getDisplayName();
    }
}
