package com.heyzap.android.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Filter;
import android.widget.ListView;

import com.heyzap.android.adapter.FeedAdapter;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.ViewPool;
import com.heyzap.android.fodder.APIFeedController;
import com.heyzap.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of feedlettes. The adapter exists from the start but is shown only once connectAdapter
 * is called, so headers and footers added before that are wrapped with it.
 */
public class FeedView extends ListView {

	protected FeedAdapter feedAdapter;
	private APIFeedController feedController;
	private ViewPool viewPool;
	private Class<?> clickIntentClass;
	private Bundle onClickExtras;
	
	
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
	
	private void init(Context context){
		feedAdapter = createAdapter(new ArrayList<Feedlette>());
	}
	
	/**
	 * The adapter tells this view each position it renders, through onNewFeedAdapterPosition.
	 */
	private FeedAdapter createAdapter(List<Feedlette> feedlettes) {
		return new FeedAdapter(getContext(), feedlettes) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				onNewFeedAdapterPosition(position);
				return super.getView(position, convertView, parent);
			}
		};
	}
	
	/**
	 * Called with each adapter position as it is rendered.
	 */
	protected void onNewFeedAdapterPosition(int position) {
	}
	
	public void connectAdapter() {
		setAdapter(feedAdapter);
	}
	
	/**
	 * Replaces the adapter with one backed by the given list and shows it.
	 */
	public void connectFastAdapter(List<Feedlette> feedlettes) {
		feedAdapter = createAdapter(feedlettes);
		connectAdapter();
	}
	
	public FeedAdapter getFeedAdapter() {
		return feedAdapter;
	}
	
	/**
	 * Feedlettes taken in get the click class and click extras set on this view.
	 */
	private void adopt(Feedlette f) {
		if (clickIntentClass != null) f.setClickIntentClass(clickIntentClass);
		if (onClickExtras != null) f.getExtras().putAll(onClickExtras);
	}
	
	public void add(Feedlette f) {
		adopt(f);
		feedAdapter.add(f);
	}
	
	public void insert(Feedlette f, int index) {
		adopt(f);
		feedAdapter.insert(f, index);
	}
	
	public void remove(Feedlette f) {
		feedAdapter.remove(f);
	}
	
	public void removeIndex(int index) {
		feedAdapter.remove(feedAdapter.getItem(index));
	}
	
	public void clear() {
		feedAdapter.clear();
	}
	
	public int size() {
		return feedAdapter.getCount();
	}
	
	public boolean isEmpty() {
		return feedAdapter.isEmpty();
	}
	
	public Feedlette lastFeedlette() {
		return size() > 0 ? feedAdapter.getItem(size() - 1) : null;
	}
	
	public void refresh() {
		feedAdapter.notifyDataSetChanged();
	}
	
	public void filterBy(CharSequence filterText) {
		filterBy(filterText, null);
	}
	
	public void filterBy(CharSequence filterText, Filter.FilterListener listener) {
		feedAdapter.getFilter().filter(filterText, listener);
	}
	
	public FeedView setClickIntentClass(Class<?> clickIntentClass) {
		this.clickIntentClass = clickIntentClass;
		return this;
	}
	
	public void setOnClickExtras(Bundle onClickExtras) {
		this.onClickExtras = onClickExtras;
	}
	
	/**
	 * Adds an empty header of the given height in dp.
	 */
	public void addHeaderPadding(int height) {
		View padding = new View(getContext());
		padding.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, Utils.getScaledSize(height)));
		addHeaderView(padding, null, false);
	}
	
	/**
	 * Nothing in the app asks for white feedlettes.
	 */
	public boolean isWhiteFeedlettes() {
		return false;
	}
	
	public ViewPool getViewPool() {
		return viewPool;
	}
	
	public void setViewPool(ViewPool viewPool) {
		this.viewPool = viewPool;
	}
	
	public APIFeedController getFeedController() {
		return feedController;
	}

	public void setFeedController(APIFeedController feedController) {
		this.feedController = feedController;
	}
		
}
