/*
 * Builds a two-button dialog that asks for a rating: the primary button opens the market page of
 * the com.heyzap.android package and the secondary button cancels.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.util.Analytics;

public class RateDialog extends HeyzapDialog {
	
	public RateDialog(Context context) {
		super(context);
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		View v = getLayoutInflater().inflate(R.layout.rate_dialog, null);
		setView(v);
		
		addPrimaryButton("Add a Rating", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.event("rate-dialog-launch-market");
				new com.heyzap.android.model.Package("com.heyzap.android").launchMarketPage(getActivityContext());
				dismiss();
			}
		});

		addSecondaryButton("Not Now", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.event("rate-dialog-not-now");
				
				cancel();
			}
		});
		
		// A registered user is marked as having seen the dialog when it is created, not when a
		// button is tapped.
		if (CurrentUser.isRegistered()){
			CurrentUser.get().setSeenRateDialog();
		}
	}
}
