/*
 * Shows a plain alert whose title and message are given at construction. onCreate inflates the
 * layout, fills the two text views and adds one OK button that cancels the dialog.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;

public class BadBehaviorDialog extends HeyzapDialog {
	
	String title, message;
	
	/**
	 * Only stores the strings; onCreate puts them into the views.
	 */
	public BadBehaviorDialog(Context context, String title, String message) {
		super(context);
		this.title = title;
		this.message = message;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View rateDialog = getLayoutInflater().inflate(R.layout.bad_behavior_dialog, null);
		
		TextView tv = (TextView)rateDialog.findViewById(R.id.title);
		tv.setText(this.title);
		
		TextView tv1 = (TextView)rateDialog.findViewById(R.id.message);
		tv1.setText(this.message);
        setView(rateDialog);
        
        addPrimaryButton("OK", new View.OnClickListener() { @Override
			public void onClick(View v) {
        	cancel();
        } }); 
	}

}
