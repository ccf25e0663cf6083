/*
 * Prompts the user to find contacts through Facebook, using the facebook_contacts_dialog layout
 * with its own cancel and action buttons in a transparent, unpadded window. If the current user is
 * registered and Facebook-connected, the action button refreshes the Heyzap activity at once.
 * Otherwise, if an activity context is present, it starts a Facebook login whose success callback
 * does the same refresh. Both buttons dismiss the dialog and log analytics events.
 */
package com.heyzap.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.util.Analytics;

public class FacebookContactsDialog extends HeyzapDialog {

	public FacebookContactsDialog(Context _context) {
		super(_context);
		context = _context;
	}
	
	FacebookLogin facebookLogin = null;
	
	/**
	 * Holds the constructor's context. launchFacebookContacts casts it to HeyzapActivity, so the
	 * dialog must be built with one or the refresh throws a ClassCastException.
	 */
	Context context;
	
	@Override
	protected int getLayout() {
		return R.layout.facebook_contacts_dialog;
	}
	
	@Override
	public void show() {
		super.show();
		Analytics.event("facebook-contacts-dialog-shown");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		((TextView) findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {

	        public void onClick(View v) {
	        	Analytics.event("facebook-contacts-dialog-cancel");
	        	dismiss();
	        }
	    });
		
		((TextView) findViewById(R.id.action_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if ( CurrentUser.isRegistered() && CurrentUser.get().isFacebookConnected() ) {
            		launchFacebookContacts();
            	} else if (activityContext != null) {
            		facebookLogin = new FacebookLogin((Activity) activityContext) {
						
						@Override
						public void onFacebookLogin(boolean newUser) {
							Analytics.event("facebook-contacts-dialog-facebook-login");
							launchFacebookContacts();
						}
						
						@Override
						public void onError() {
							Analytics.event("facebook-contacts-dialog-facebook-error");
						}
					};
					
					Analytics.event("facebook-contacts-dialog-login");
	            	facebookLogin.launchFacebookConnect();
            	}
            	dismiss();
            }
        });

	}
	
	public void launchFacebookContacts() {
		((HeyzapActivity) context).onRefresh();
	}
	
	/**
	 * Clearing the decor view's padding and background lets the layout's own edges and background
	 * fill the window.
	 */
	public void onAttachedToWindow() {
		getWindow().getDecorView().setPadding(0, 0, 0, 0);
	    getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
	    super.onAttachedToWindow();
	}
}
