/*
 * Editor-action listener that moves focus to the given view on the keyboard's Next action. It
 * returns true for every action, so all editor actions count as handled.
 */
package com.heyzap.android.util;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class OnImeNextListener implements TextView.OnEditorActionListener {
	private View nextField;
	
	public OnImeNextListener(View nextField) {
		this.nextField = nextField;
	}

	@Override
	public boolean onEditorAction(TextView view, int id, KeyEvent event) {
		if (nextField != null && id == EditorInfo.IME_ACTION_NEXT) {
			nextField.requestFocus();
		}
		return true;
	}

}
