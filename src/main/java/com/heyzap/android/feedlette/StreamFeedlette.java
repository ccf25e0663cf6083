/*
 * Renders a generic StreamItem as a feed row using the view-holder pattern. setStreamItem must
 * come before render, because render reads the stored item for every field. It also points clicks
 * at the stream details screen and passes the item's id and parcel as extras. On each render the
 * method rebinds the pictures, texts, counts and sticker. It shows or hides the optional parts so
 * that recycled rows never keep stale content.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.GroupableStreamDetails;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.StreamItem;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.FeedView;

public class StreamFeedlette extends Feedlette {
    /**
     * Null until setStreamItem is called; render dereferences it without a check.
     */
    private StreamItem streamItem;

    static class ViewHolder {
        SmartImageView primaryPictureView;
        TextView headlineView;
        SmartImageView actionPictureView;
        TextView actionTitleView;
        TextView actionDetailsView;
        View actionLocationView;
        TextView actionLocationText;
        TextView whenView;
        TextView commentCountView;
        TextView likeCountView;
        ImageView stickerPictureView;
        View likeIconView;
        View commentIconView;
    }

    /**
     * Lets subclasses swap in another layout. Such a layout may lack the action picture and title
     * views, which render checks for null.
     */
    public StreamFeedlette(int layout) {
        super(layout);
    }

    public StreamFeedlette() {
        super(R.layout.stream_feedlette);
    }

    public void setStreamItem(StreamItem item) {
        streamItem = item;
        Logger.log("stream item", streamItem, item.getStreamType());

        // Every stream row opens GroupableStreamDetails, with the item passed both by id and as a
        // Parcelable.
        setClickIntentClass(GroupableStreamDetails.class);
        getExtras().putInt("streamItemId", item.getStreamId());
        getExtras().putParcelable("streamItem", item);
    }

    @Override
    public View render(View view, Context context, FeedView container) {
        final ViewHolder viewHolder;
        // A null view means no recycled row, so a new one is inflated and its lookups are cached
        // in a tag; otherwise the cached holder is reused.
        if (view == null) {
            view = getInflater(context).inflate(layout, null);
            viewHolder = new StreamFeedlette.ViewHolder();

            viewHolder.primaryPictureView = (SmartImageView) view.findViewById(R.id.primary_picture);
            viewHolder.headlineView = (TextView) view.findViewById(R.id.headline);
            viewHolder.actionPictureView = (SmartImageView) view.findViewById(R.id.action_picture);
            viewHolder.actionTitleView = (TextView) view.findViewById(R.id.action_title);
            viewHolder.actionDetailsView = (TextView) view.findViewById(R.id.action_details);
            viewHolder.actionLocationView = view.findViewById(R.id.action_location);
            viewHolder.actionLocationText = (TextView) view.findViewById(R.id.action_location_body);
            viewHolder.whenView = (TextView) view.findViewById(R.id.when);
            viewHolder.commentIconView = view.findViewById(R.id.comment_icon);
            viewHolder.commentCountView = (TextView) view.findViewById(R.id.comment_count);
            viewHolder.likeIconView = view.findViewById(R.id.like_icon);
            viewHolder.likeCountView = (TextView) view.findViewById(R.id.like_count);
            viewHolder.stickerPictureView = (ImageView) view.findViewById(R.id.sticker);
            view.setTag(viewHolder);
            // White styling is applied only when the row is inflated, so a recycled row keeps the
            // style it was created with.
            if (container.isWhiteFeedlettes()) {
                view.setBackgroundDrawable(null);
                view.findViewById(R.id.separator).setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder = (StreamFeedlette.ViewHolder) view.getTag();
        }

        viewHolder.primaryPictureView.setImageUrl(streamItem.getPrimaryPicture(),
                streamItem.getPrimaryPictureFallback());
        viewHolder.headlineView.setText(streamItem.getHeadline());
        // These two views are optional in the layout, so they are bound only when present.
        if (viewHolder.actionPictureView != null)
            viewHolder.actionPictureView.setImageUrl(streamItem.getActionPicture(),
                    streamItem.getActionPictureFallback());
        if (viewHolder.actionTitleView != null)
            viewHolder.actionTitleView.setText(streamItem.getActionTitle());

        // The location text is set unconditionally; whether its container shows is decided below
        // from the same value.
        viewHolder.actionLocationText.setText(streamItem.getLocationText());

        String actionDetails = streamItem.getActionDetails();
        String actionLocation = streamItem.getLocationText();
        // Stays true only when both the details and the location are null or empty. In that case
        // the title is padded to fill the space they would take.
        boolean noDeets = true;

        if (actionDetails != null && actionDetails.length() > 0) {
            viewHolder.actionDetailsView.setText(actionDetails);
            viewHolder.actionDetailsView.setVisibility(View.VISIBLE);
            noDeets = false;
        } else {
            viewHolder.actionDetailsView.setVisibility(View.GONE);
        }

        if (actionLocation != null && actionLocation.length() > 0) {
            viewHolder.actionLocationView.setVisibility(View.VISIBLE);
            noDeets = false;
        } else {
            viewHolder.actionLocationView.setVisibility(View.GONE);
        }

        if (viewHolder.actionTitleView != null) {
            if (noDeets) {
                // Six density-independent pixels converted to pixels, e.g. density 2.0 gives 12 px
                // of top and bottom padding.
                int padding = (int) (getContext().getResources().getDisplayMetrics().density * 6);
                viewHolder.actionTitleView.setPadding(0, padding, 0, padding);
            } else {
                viewHolder.actionTitleView.setPadding(0, 0, 0, 0);
            }
        }

        viewHolder.whenView.setText(streamItem.getWhen());
        // A zero count hides both the icon and the number, so no "0" is ever shown; the same rule
        // applies to likes below.
        if (streamItem.getCommentCount() > 0) {
            viewHolder.commentCountView.setText(String.valueOf(streamItem.getCommentCount()));
            viewHolder.commentIconView.setVisibility(View.VISIBLE);
            viewHolder.commentCountView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.commentIconView.setVisibility(View.GONE);
            viewHolder.commentCountView.setVisibility(View.GONE);
        }

        if (streamItem.getLikeCount() > 0) {
            viewHolder.likeCountView.setText(String.valueOf(streamItem.getLikeCount()));
            viewHolder.likeIconView.setVisibility(View.VISIBLE);
            viewHolder.likeCountView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.likeIconView.setVisibility(View.GONE);
            viewHolder.likeCountView.setVisibility(View.GONE);
        }

        // A null sticker id hides the image; otherwise the value is used directly as a drawable
        // resource id.
        Integer stickerID = streamItem.getStickerID();
        if (stickerID != null) {
            viewHolder.stickerPictureView.setVisibility(View.VISIBLE);
            viewHolder.stickerPictureView.setImageResource(stickerID.intValue());
        } else {
            viewHolder.stickerPictureView.setVisibility(View.GONE);
        }

        return view;
    }
}
