/*
 * Congratulates the user when the tutorial ends and stores a completion flag for the current
 * username in shared preferences when the dialog is created. Its single button only cancels it.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.PrefsUtils;

public class TutorialCompleteDialog extends HeyzapDialog {
	
	public TutorialCompleteDialog(Context context) {
		super(context);
		// Logged at construction, even if the dialog is never shown.
		Analytics.event("tutorial-complete-dialog-shown");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		User user = CurrentUser.get();
		SharedPreferences.Editor e = PrefsUtils.getPrefs().edit();
		// The key includes the username, so a user player1 gets tutorial_completed_player1 and
		// each account keeps its own flag.
		e.putBoolean("tutorial_completed_" + user.getUsername(), true);
		// commit writes synchronously, so the flag is stored before the layout is inflated.
		e.commit();
		
		
		
		View rateDialog = getLayoutInflater().inflate(R.layout.tutorial_complete_dialog, null);
        setView(rateDialog);
        addPrimaryButton("Awesome!", new View.OnClickListener() { @Override
			public void onClick(View v) {
        	cancel();
        } }); 
    }
}
