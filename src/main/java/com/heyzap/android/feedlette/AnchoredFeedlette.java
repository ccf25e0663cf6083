/*
 * Renders a feed row for a groupable stream item with an anchor icon, an HTML title and a details
 * overlay on the icon. render always calls renderHelper with wide set to false. renderHelper
 * inflates the layout only when no view is passed in, caches the child lookups in a ViewHolder
 * stored as the view's tag, and then binds the item's data on every call. A passed-in convertView
 * must therefore come from this same layout, or the tag cast fails. inflatePane lets extra content
 * be placed inside the anchored container.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.OldGroupableStreamItem;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.HeyzapTextView;

import org.json.heyzap.JSONException;

public class AnchoredFeedlette extends GroupableFeedlette{
    /**
     * Holds the child views found once at inflation, so a recycled row can be rebound without
     * searching the view tree again.
     */
    static class ViewHolder {
        SmartImageView anchorIconView;
        FrameLayout anchorIconOverlayView;
        HeyzapTextView title;
    }
    
    /**
     * Parsed from the item's HTML title on the first render only, then reused on every later
     * render of this feedlette.
     */
    private Spannable titleSpan;
        
    public AnchoredFeedlette(OldGroupableStreamItem streamItem, Feedlette previousFeedlette) throws JSONException {
        super(R.layout.anchored_feedlette, streamItem, previousFeedlette);
    }
    
    public View render(View convertView, Context context, FeedView webFeedView) {
        return renderHelper(convertView, context, webFeedView, false);
    }

    public View renderHelper(View convertView, Context context, FeedView webFeedView, boolean wide) {
        ViewHolder holder;
        // With no view to reuse, this branch inflates one and tags it with a new holder; otherwise
        // the existing tag is assumed to be a holder made here.
        if (convertView == null) {
            convertView = getInflater(context).inflate(layout, null);
            holder = createHolder();            
            
            holder.anchorIconView = (SmartImageView) convertView.findViewById(R.id.anchor_icon);
            holder.anchorIconOverlayView = (FrameLayout) convertView.findViewById(R.id.anchor_icon_overlay);
            holder.title = (HeyzapTextView) convertView.findViewById(R.id.title);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        SmartImage img = streamItem.getAnchor().getLargeStreamIcon(context);
        // Asks for the icon to be decoded at 50 by 50 before the view gets it.
        img.setDecodeDimensions(50, 50);
        holder.anchorIconView.setImage(img);
        if (titleSpan == null) {
            titleSpan = HeyzapTextView.makeHtmlText(streamItem.getTitle());
        }
        holder.title.setHtmlText(titleSpan, true);
        
//keeps it hidden until the user interacts with it        
        holder.anchorIconOverlayView.setVisibility(View.GONE);
        
        // Fetched on every render and captured by the icon click handler below.
        final View.OnClickListener anchorListener = streamItem.getAnchor().getDetailsClickListener();
        
        // The anonymous listener needs a final reference; on a click it first shows the overlay
        // and then passes the icon view to the anchor's details listener.
        final ViewHolder holder1 = holder;
        holder.anchorIconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
             holder1.anchorIconOverlayView.setVisibility(View.VISIBLE);
             anchorListener.onClick(holder1.anchorIconView);
            }
            
        });
        // In wide mode the arrow is hidden and the container gets scaled margins of 5 at the top
        // and 6 on the right, and no row click listener is set here. Otherwise the whole row opens
        // the stream item's details.
        if (wide){
            convertView.findViewById(R.id.feed_arrow).setVisibility(View.GONE);
            RelativeLayout cont = (RelativeLayout) convertView.findViewById(R.id.anchored_container);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cont.getLayoutParams();
            layoutParams.setMargins(0, Utils.getScaledSize(5), Utils.getScaledSize(6), 0);
            cont.setLayoutParams(layoutParams);
        } else {
            convertView.setOnClickListener(streamItem.getStreamDetailsOnClickListener());
        }
        return convertView;
    }
    
    /**
     * Because attachToRoot is true, the given layout is added as a child of the anchored
     * container, not returned on its own.
     */
    protected void inflatePane(Context context, View convertView, int layout){
        ViewGroup container = (ViewGroup) convertView.findViewById(R.id.anchored_container);
        getInflater(context).inflate(layout, container, true);
    }

    /**
     * Factory that renderHelper calls to build the holder for a newly inflated view.
     */
    public ViewHolder createHolder(){
        return new ViewHolder();
    }
    
    private boolean clicksDisabled = false;
    public void setClicksDisabled(boolean flag){
        clicksDisabled = flag;
    }
}
