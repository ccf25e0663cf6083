/*
 * Contract for a loadable feed view: callers set request parameters or a URL, start load, reload
 * or clearAndReload, forward resume and destroy events, and can ask whether loading was requested
 * or has finished. The visibility methods share View's signatures, so a View subclass already
 * provides them.
 */
package com.heyzap.android.view;

import com.heyzap.android.net.HeyzapRequestParams;

public interface IHeyzapFeed {
	public int getVisibility();
	public void load();
	public void load(String url, HeyzapRequestParams params);
	public void reload();
	public void onDestroy();
	public void reset();
	public void clearAndReload();
	public void redrawFeedlettes();
	public void addGameSearch();
	public boolean wasLoadCalled();
	public void setVisibility(int visibility);
	public void setParams(HeyzapRequestParams params);
	public void setEmptyLoadedText(String text);
	public void onResume();
	public void setSelection(int i);
	public void setEmptyLoadedResource(int resource);
	public boolean isLoaded();
}
