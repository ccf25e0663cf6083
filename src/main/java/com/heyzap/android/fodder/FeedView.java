package com.heyzap.android.fodder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

public class FeedView extends ListView {

	private FeedAdapter adapter;
	private LinearLayout headerView;
	private LinearLayout footerView;
	private APIFeedController feedController;
	
	
	public FeedView(Context context) {
		super(context);
		init(context);
	}

	public FeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FeedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * One real header and one real footer container are registered here; addHeaderView and
	 * addFooterView add into them, never to the list.
	 */
	private void init(Context context){
		headerView = new LinearLayout(context);
		headerView.setOrientation(LinearLayout.VERTICAL);
		super.addHeaderView(headerView);
		
		footerView = new LinearLayout(context);
		footerView.setOrientation(LinearLayout.VERTICAL);
		super.addFooterView(footerView);
		
		adapter = new FeedAdapter(context);
		this.setAdapter(adapter);
	}
	
	public void addHeaderView(View v){
		// Each added header sets a top padding of 15 raw pixels on the container.
		headerView.setPadding(0, 15, 0, 0);
		headerView.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	public void addFooterView(View v){
		footerView.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Returns the FeedAdapter itself, since ListView's getAdapter returns a wrapper once headers
	 * exist.
	 */
	public FeedAdapter getAdapter() {
		return adapter;
	}
	
	public APIFeedController getFeedController() {
		return feedController;
	}

	public void setFeedController(APIFeedController feedController) {
		this.feedController = feedController;
	}
		
}
