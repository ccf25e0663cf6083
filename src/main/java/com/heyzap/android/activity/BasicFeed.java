/*
 * Base activity for a screen built around one WebFeedView, whose extras supply the user, game,
 * title and feed parameters. onCreate parses any extras, shows the header bar, and adds a title
 * bar when a title was given. Then, if doLoadOnCreate is still true, it adds an optional list
 * header from generateListHeaderView and loads the feed with the current WebFeedViewParams. A
 * subclass can turn loading off, do its own setup, and then call onLoad itself. The header and
 * footer containers in the layout become visible only once a view is added to them.
 */
package com.heyzap.android.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.heyzap.android.R;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.view.WebFeedView;

public class BasicFeed extends HeyzapActivity {
    
    /**
     * Filled from the extras as raw Parcelables and not otherwise read in this class.
     */
    protected Parcelable user;
    protected Parcelable game;
    protected String title;
    /**
     * Never null after parseExtras or getWebFeedViewParams has run, since both create empty params
     * when none exist.
     */
    protected WebFeedViewParams webFeedViewParams;
    WebFeedView feed;

    /**
     *  load content into content as soon as its created?  
     *  This defaults to true, set to false if you want to setup things before its just prepared.  You then should call onLoad.
     */
    protected boolean doLoadOnCreate = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.stream_feed);
        // Without extras the fields stay null, and onLoad still loads with a freshly created,
        // empty WebFeedViewParams.
        Bundle extras = this.getIntent().getExtras();
        if (extras!=null) {
            this.parseExtras(extras);
        }
        
        this.showHeaderBar();
        if (this.title!=null) {
            this.showTitleBar();
            this.setTitle(title);
        }
        
        feed = (WebFeedView) this.findViewById(R.id.stream_list);
        feed.setBackgroundColor(Color.WHITE);

        feed.setSaveEnabled(true);
        // The flag is read only here, so it must be false before this point, for example set in a
        // parseExtras override. Skipping this branch also skips the list header, which a subclass
        // then adds by calling checkAndAddListHeaderView before onLoad.
        if (doLoadOnCreate) {
            this.checkAndAddListHeaderView();
            this.onLoad();
        }
    }

    protected void checkAndAddListHeaderView() {
        View v = this.generateListHeaderView();
        if (v!=null) {
            feed.addHeaderView(v);
        }
    }
    
    public void onLoad() {
        WebFeedViewParams p = this.getWebFeedViewParams();
        // The null check lets a subclass override of getWebFeedViewParams return null to skip
        // loading.
        if (p!=null) {
            feed.load(p);
        }
    }
    
    public WebFeedViewParams getWebFeedViewParams() {
        if (webFeedViewParams==null) {
            webFeedViewParams = new WebFeedViewParams();
        }
        return webFeedViewParams;
    }
    
    public void addHeaderView(View v) {
        this.addHeaderView(v,-1);
    }

    /**
     * A negative position appends to the end of the header container; any other value inserts at
     * that child index.
     */
    public void addHeaderView(View v, int position) {

        if (v!=null) {
            // The header container is made visible only once something is put into it.
            ViewGroup header = (ViewGroup) this.findViewById(R.id.header);
            header.setVisibility(View.VISIBLE);
            if (position<0) {
                header.addView(v);
            } else {
                header.addView(v,position);
            }
        }
    }
    
    public void addFooterView(View v) {
        this.addFooterView(v,-1);
    }

    public void addFooterView(View v, int position) {
        if (v!=null) {
            ViewGroup footer = (ViewGroup) this.findViewById(R.id.footer);
            footer.setVisibility(View.VISIBLE);
            if (position<0) {
                footer.addView(v);
            } else {
                footer.addView(v,position);
            }
        }
    }

    /**
     * override this method if you want to add a view to the list header.
     */
    public View generateListHeaderView() {
        return null;
    }

    public ViewGroup getFooterView() {
        return (ViewGroup) this.findViewById(R.id.footer);
    }
    public ViewGroup getHeaderView() {
        return (ViewGroup) this.findViewById(R.id.header);
    }

    public void parseExtras(Bundle extras) {
        user = extras.getParcelable("user");
        game = extras.getParcelable("game");
        title = extras.getString("title");
        this.webFeedViewParams = (WebFeedViewParams)extras.getParcelable("webFeedViewParams");
        if (this.webFeedViewParams==null) {
            this.webFeedViewParams = new WebFeedViewParams();
        }
    }

    public void setLoadButtonResource(int loadButtonResource) {
        feed.setLoadButtonResource(loadButtonResource);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The feed writes its own state into the bundle the system passes in.
        feed.save(savedInstanceState);
    }

    public int getMenuOptions(){
        // The bitwise OR keeps every menu option the base class enables and adds the refresh
        // entry.
        return super.getMenuOptions() | MENU_REFRESH;
    }

    @Override
    public void onRefresh(){
        feed.reload();
    }
}
