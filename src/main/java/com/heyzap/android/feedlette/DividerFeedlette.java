/*
 * Shows a divider row made of a text label and a content area that can be collapsed. render builds
 * the view through the parent class, stores it, tags it with this feedlette, and then applies the
 * current hidden flag and label. setLabel and setVisibility change the fields first and then push
 * the change into the stored view. Subclasses can add a background by overriding
 * getBackgroundResource.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.view.FeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class DividerFeedlette extends Feedlette {
	
	public View feedletteView;
	public int segmentId;
	public boolean hidden = false;
	public String label;

	public DividerFeedlette(String label) {
		super(R.layout.divider_feedlette);
		this.label = label;
	}
	
	public DividerFeedlette(String label, int segmentId, int layout) {
		super(layout);
		this.label = label;
		this.setSegmentId(segmentId);
	}

	public DividerFeedlette(JSONObject jobj) throws JSONException {
		// Only divider_text is read, and getString throws JSONException when that key is absent.
		this(jobj.getString("divider_text"));
		
	}

	public DividerFeedlette(String string, int segmentId) {
		this(string);
		this.setSegmentId(segmentId);
	}

	public void setSegmentId(int segmentId) {
		this.segmentId = segmentId;
	}

	@Override
	public View render(View convertView, Context context, FeedView webFeedView) {
		View v = super.render(convertView, context, webFeedView);
		
		feedletteView = v;
		// The tag marks which feedlette owns the view, and the two update methods check it before
		// writing.
		feedletteView.setTag(this);
		updateHidden();
		updateLabel();
		
		// A null result means the content area keeps its layout background.
		if (this.getBackgroundResource() != null)
			v.findViewById(R.id.content).setBackgroundResource(this.getBackgroundResource());
		
		return v;
	}

	protected Integer getBackgroundResource() {
		
		//no default divider background
		// override in subclasses
		return null;
	}

	
	public int getSegmentId() {
		return this.segmentId;
	}

	public void setLabel(String label) {
		this.label = label;
		updateLabel();
	}
	
	public void setVisibility(int visibility) {
		// Any value other than VISIBLE, such as INVISIBLE, counts as hidden, and updateHidden then
		// always applies GONE.
		this.hidden = visibility != View.VISIBLE ? true : false;
		updateHidden();
	}
	
	public void updateLabel() {
		// If the view's tag now points to another object, this feedlette's stale label is not
		// written into it.
		if ((feedletteView != null) && (feedletteView.getTag() == this)) {
			TextView tv = (TextView) feedletteView.findViewById(R.id.label);
			tv.setText(label);
		}
	}

	public void updateHidden() {
		if ((feedletteView != null) && (feedletteView.getTag() == this)) {
			View body =  feedletteView.findViewById(R.id.content);
			body.setVisibility(hidden ? View.GONE : View.VISIBLE);
		}
	}
}
