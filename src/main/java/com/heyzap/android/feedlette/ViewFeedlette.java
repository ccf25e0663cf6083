package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.heyzap.android.view.FeedView;

public class ViewFeedlette extends Feedlette {
	private ViewGroup view;
	private boolean isFillParent;
	
	public ViewFeedlette(ViewGroup parent, int resource) {
		super();
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Passing the parent with attachToRoot false gives the view layout params from the parent
    	// type without adding it to the parent.
    	init(parent, (ViewGroup) inflater.inflate(resource, parent, false));
	}
	
	public ViewFeedlette(Context context, int resource) {
        super();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root the inflated view has no layout params, so isFillParent is false and
        // setHeight will do nothing.
        init(null, (ViewGroup) inflater.inflate(resource, null, false));
    }
	
	public ViewFeedlette(ViewGroup parent, ViewGroup view) {
		super();
		init(parent, view);
	}
	
	public void init(ViewGroup parent, ViewGroup view) {
		this.view = view;
        onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
            	//Do nothing when clicked
            }
        };
        isFillParent = view.getLayoutParams() != null && view.getLayoutParams().height == ViewGroup.LayoutParams.FILL_PARENT;
	}

	@Override
	public View render(View convertView, Context context, FeedView feedView) {
		return view;
	}

	public int getHeight() {
		return view.getHeight();
	}
	
	/**
	 * Ignored unless the view's height was FILL_PARENT when it was wrapped.
	 */
	public void setHeight(int height) {
		if (isFillParent) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = height;
			view.setLayoutParams(params);
		}
	}
	
	public View getView() {
	    return view;
	}
}
