/*
 * Base of every feed row: the adapter calls getView, which gets the row's view from render and
 * then wires the row's click. Subclasses override render, call it first to inflate or reuse the
 * view, and then fill that view. The context comes from the parent on the first getView unless
 * setContext gave one. The extras Bundle lives as long as the row, so a click launches with
 * whatever it holds at that moment.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.heyzap.android.adapter.FeedAdapter;
import com.heyzap.android.view.FeedView;

/**
 * One row of a FeedView. A row click goes to the onClickListener if one is set; otherwise it
 * opens the click intent class, if any, with the extras.
 */
public abstract class Feedlette {
	protected Context context;
	protected int layout;
	protected View.OnClickListener onClickListener;
	public String displayName;
	private Class<?> clickIntentClass;
	private Bundle extras = new Bundle();
	private FeedAdapter feedAdapter;
	private int position;
	private boolean first = false;
	private boolean last = false;

	public Feedlette() {
	}

	public Feedlette(int layout) {
		this.layout = layout;
	}

	/**
	 * Inflates the layout when there is no view to reuse.
	 */
	public View render(View convertView, Context context, FeedView feedView) {
		if (convertView == null) {
			// Inflated with no parent, so the layout's root layout parameters are not resolved
			// against a container here.
			convertView = getInflater(context).inflate(layout, null);
		}
		return convertView;
	}

	/**
	 * Called by the adapter; parent is the FeedView showing this row.
	 */
	public View getView(View convertView, ViewGroup parent) {
		// Only the first call sets it, unless setContext already has; later calls keep that
		// context.
		if (context == null) {
			context = parent.getContext();
		}
		// The cast requires the parent to be a FeedView.
		View v = render(convertView, context, (FeedView) parent);
		// A set listener wins over the intent class; with neither, no listener is set here.
		if (onClickListener != null) {
			v.setOnClickListener(onClickListener);
		} else if (clickIntentClass != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The intent is built at click time, so extras added after the row was drawn
					// still go with it.
					Intent intent = new Intent(view.getContext(), clickIntentClass);
					intent.putExtras(getExtras());
					view.getContext().startActivity(intent);
				}
			});
		}
		return v;
	}

	public LayoutInflater getInflater(Context context) {
		return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

	public Bundle getExtras() {
		return extras;
	}

	public void setClickIntentClass(Class<?> clickIntentClass) {
		this.clickIntentClass = clickIntentClass;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public FeedAdapter getFeedAdapter() {
		return feedAdapter;
	}

	public void setFeedAdapter(FeedAdapter feedAdapter) {
		this.feedAdapter = feedAdapter;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Stores the adapter position this row is reported at; getPosition returns it.
	 */
	public void onNewPosition(int position) {
		this.position = position;
	}

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}
}
