/*
 * Shows a title and description with a single OK button. OK closes the dialog and, when exitAfter
 * was set and an activity is known, calls finishEverything on it. The short constructor passes
 * false and null, so its dialogs only close.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;

public class ErrorDialog extends HeyzapDialog {

	private boolean exitAfter = false;
	private String title;
	private String description;
	HeyzapActivity activity= null;
	
	public ErrorDialog(Context _context, String title, String description, boolean exitAfter, HeyzapActivity activity) {
		super(_context, false);
		this.title = title;
		this.description = description;
		this.exitAfter = exitAfter;
		this.activity = activity;
	}
	
	public ErrorDialog(Context _context, String title, String description) {
		this(_context, title, description, false, null);
	}

	/**
	 * Lets a caller supply the activity after construction; without one, exitAfter has no effect
	 * when OK is pressed.
	 */
	public void setHeyzapActivity(HeyzapActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = getLayoutInflater().inflate(R.layout.error_dialog, null);
		setView(v);
		((TextView) findViewById(R.id.title)).setText(this.title);
        ((TextView) findViewById(R.id.description)).setText(this.description);
        addButton("OK", -1, R.drawable.dialog_button_primary, 14, new View.OnClickListener() {
            public void onClick(View v) {
            	cancel();
            	if (exitAfter) {
            		if (activity != null)
            			activity.finishEverything();
            	}
            }
        });
	}
	
}
