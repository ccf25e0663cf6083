/*
 * Adapts a list of feedlettes to a list view, and each feedlette builds its own row. Every class
 * seen through add, insert or the list constructor is recorded in first-seen order. That order's
 * index becomes the view type, so rows are recycled only between feedlettes of the same class.
 */
package com.heyzap.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.heyzap.android.feedlette.Feedlette;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends ArrayAdapter<Feedlette>{

	private List<Class<?>> itemClasses = new ArrayList<Class<?>>();
	
	public FeedAdapter(Context context) {
		super(context, 0, new ArrayList<Feedlette>());
	}
	
	/**
	 * Uses the given list itself as the backing list.
	 */
	public FeedAdapter(Context context, List<Feedlette> feedlettes) {
		super(context, 0, feedlettes);
		for (Feedlette f : feedlettes) {
			trackItemClass(f);
		}
	}
	
	public int getItemViewType(int position){
		// The type is the class's first-seen index: adding classes A, B, A gives types 0, 1, 0.
		return itemClasses.indexOf(getItem(position).getClass());
	}
	
	public void add(Feedlette f){
		super.add(f);
		
		trackItemClass(f);
	}
	
	public int getViewTypeCount(){
		// Fixed upper bound on the number of distinct feedlette classes
		return 10;
	}
	
	public void insert(Feedlette f, int index){
		super.insert(f, index);
		
		trackItemClass(f);
	}
	
	/**
	 * Classes are never dropped, even by clear, so a class keeps its type number for the adapter's
	 * life.
	 */
	public void trackItemClass(Feedlette f){
		if(!itemClasses.contains(f.getClass())){
			itemClasses.add(f.getClass());
		}
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		Feedlette f = getItem(position);
		// The feedlette is told its adapter and position before it renders.
		f.setFeedAdapter(this);
		f.onNewPosition(position);
		
		return f.getView(convertView, parent);
	}
}
