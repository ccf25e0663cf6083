/*
 * A web feed view whose loading can be locked. While it is locked, load does nothing and a
 * placeholder image item is shown in the feed; unlocking removes the image and lets loads run
 * again.
 */
package com.heyzap.android.view;

import android.content.Context;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.ViewFeedlette;

public class LockableWebFeedView extends WebFeedView {

    private ViewFeedlette lockedFeedlette;
    private boolean loadLocked = false;

    public LockableWebFeedView(Context context)
    {
    	super(context);
    }
    
    public void setLoadLocked(boolean loadLocked)
    {
        // Connects an adapter if none exists yet, before the image item is added or removed.
        if(getAdapter()==null) connectAdapter();
    	this.loadLocked = loadLocked;
        if(loadLocked) showLockedImage();
    	else hideLockedImage();
    }

    public void setLockedImage(int lockedImage)
    {
        // When the image is swapped while locked, the old item is removed before the new one is
        // added, so only one locked image stays in the feed.
        if(loadLocked) hideLockedImage();
        lockedFeedlette = new ViewFeedlette(this, lockedImage);
        if(loadLocked) showLockedImage();
    }

    public void showLockedImage()
    {
        if(lockedFeedlette != null) add(lockedFeedlette);
    }

    public void hideLockedImage()
    {
        if(lockedFeedlette != null) remove(lockedFeedlette);
    }
    
    @Override
    public void load()
    {
    	if(!loadLocked) super.load();
    }
}
