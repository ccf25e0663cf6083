/*
 * Shows a single label row that opens PlayFriendsSeeAll with its endpoint and title when tapped.
 * The rendered view is tagged with the feedlette itself. setLabel and setVisibility update that
 * view only while its tag still points to this feedlette, so a view since rebound to another item
 * is left alone.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.PlayFriendsSeeAll;
import com.heyzap.android.model.Game;
import com.heyzap.android.view.FeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class JumpFeedlette extends Feedlette {

	public String label;
	private String endpoint;
	private String title;
	private Game game;
	public int segmentId;

	public JumpFeedlette(String label) {
		super(R.layout.jump_feedlette);
		this.label = label;
	}

	public JumpFeedlette(String label, int segmentId, int layout) {
		super(layout);
		this.label = label;
		this.setSegmentId(segmentId);
	}

	/**
	 * label and endpoint are required and throw JSONException when missing, while title falls back
	 * to an empty string. The other constructors leave endpoint and title null, so a tap then
	 * sends null extras.
	 */
	public JumpFeedlette(JSONObject jobj) throws JSONException {
		this(jobj.getString("label"));

		this.endpoint = jobj.getString("endpoint");
		this.title = jobj.optString("title");
	}
	public JumpFeedlette(String label, int segmentId) {
		this(label);
		this.setSegmentId(segmentId);
	}
	public void setSegmentId(int id) {
		this.segmentId = id;
	}
	
	public View render(View v, Context context, FeedView feedWebView) {
		View view = super.render(v, context, feedWebView);
		feedletteView = view;
		feedletteView.setTag(this);
		
		updateHidden();
		updateLabel();

		if (this.getBackgroundResource() != null)  {
			view.findViewById(R.id.content).setBackgroundResource(this.getBackgroundResource());	
		}

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), PlayFriendsSeeAll.class);
				i.putExtra("endpoint", endpoint);
				i.putExtra("title", title);
				v.getContext().startActivity(i);
			}

		});
		return view;
	}

	/**
	 * Hook for subclasses; null keeps the layout's own background on the content view.
	 */
	protected Integer getBackgroundResource() { 
		return null; 
	}

	/**
	 * Kept in the object so that a later render can apply it again through updateHidden.
	 */
	public boolean hidden = false;
	public View feedletteView;
	
	public int getSegmentId() {
		return segmentId;
	}

	public void setLabel(String label) {
		this.label = label;
		updateLabel();
	}
	
	public void setVisibility(int visibility) {
		// GONE and INVISIBLE both hide the content
		hidden = (visibility != View.VISIBLE);
		updateHidden();
	}
	
	public void updateLabel() {
		if(feedletteView != null && feedletteView.getTag() == this) {
			TextView labelView = (TextView)feedletteView.findViewById(R.id.label);
			labelView.setText(label);
		}
	}
	
	public void updateHidden() {
		if(feedletteView != null && feedletteView.getTag() == this) {
			feedletteView.findViewById(R.id.content).setVisibility(hidden ? View.GONE : View.VISIBLE);
		}
	}
}
