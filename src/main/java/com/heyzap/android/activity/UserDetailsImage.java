/*
 * Shows a user's large profile picture from the URL passed in the launching intent, and closes
 * when the picture is tapped. It also offers follow, unfollow and report actions on the parcelled
 * user through the inherited menu hooks. onCreate fills the fields from the extras, and setPicture
 * and the menu code read them afterwards.
 */
package com.heyzap.android.activity;

import android.os.Bundle;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.dialog.ReportDialog;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.User;

public class UserDetailsImage extends HeyzapActivity {

	/**
	 * Request code checked in onLoginComplete: when a login started with this code finishes, the
	 * follow is tried again.
	 */
	private static final int DO_FOLLOW_ON_RETURN = 1;

	private String pictureBig;
	private String displayName;
	private String username;
	private User user;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.user_details_image);
	    
	    Bundle extras = getIntent().getExtras();
	    
	    if(extras != null){
	    	displayName = extras.getString("displayName");
	    	pictureBig = extras.getString("pictureBig");
	    	// Whenever extras are present, the user parcelable is required, because its username
	    	// is read on the next line.
	    	user = (User) extras.getParcelable("user");
	    	username = user.getUsername();
	    }
	    
	    this.setPicture();
    }
    
	public void onPictureClick(View view) {
		this.finish();
	}
	
	@Override
	public int getMenuOptions()
	{
		// The report option is added only while the current user is not following this user;
		// otherwise a different set of flags is OR-ed onto the inherited options.
		if(!user.isFollowing()){
			return super.getMenuOptions() | MENU_REPORT_USER;
		}
		else{
			return super.getMenuOptions() | 0x204;
		}
	}

	@Override
	public void onFollow() {
		user.follow(UserDetailsImage.this, "user-details-image");
	}
	
	@Override
	public void onUnfollow() {
		user.unfollow(UserDetailsImage.this);
	}
		
	@Override
	public void onLoginComplete(int requestCode, int resultCode) {
		super.onLoginComplete(requestCode, resultCode);

		if (requestCode == DO_FOLLOW_ON_RETURN)
			this.onFollow();
	}
		
	@Override
	public void onReportUser() {
		ReportDialog dialog = new ReportDialog(this, user);
		// Presets the dialog's selection to the profile picture value before it is shown.
		dialog.setSelection("profile_picture");
		dialog.show();
	}
		
    public void setPicture() {
   		SmartImageView icon = (SmartImageView) findViewById(R.id.big_picture);
   		icon.setImageUrl(this.pictureBig);
    }

	
}
