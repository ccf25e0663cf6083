/*
 * Frame that inflates the friend-search empty-state layout and toggles its empty-text line, which
 * starts hidden. show and hide set the shown flag and then apply it to the text view's visibility.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.heyzap.android.R;

public class LocalSearchEmptyStateView extends FrameLayout {

	private TextView emptyText;
	private boolean shown = false;
	
	public LocalSearchEmptyStateView(Context context) {
		super(context);
    	
		// Passing this frame as the root attaches the layout's views here directly, so
		// findViewById below can find the text.
		inflate(context, R.layout.search_friends_empty_state, this);
    	
    	emptyText = (TextView) findViewById(R.id.empty_text);
    	
    	emptyText.setVisibility(shown ? VISIBLE : GONE);
    	
	}
	
	public void hide () {
		this.shown = false;
		
		if (emptyText != null) {
			emptyText.setVisibility(!shown ? GONE : VISIBLE);
		}
	}
	
	public void show () {
		this.shown = true;
		
		if (emptyText != null) {
			emptyText.setVisibility(shown ? VISIBLE : GONE);
		}
	}

}
