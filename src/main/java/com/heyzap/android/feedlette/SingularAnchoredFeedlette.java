/*
 * Renders a stream item as an anchored feed row with a timestamp, an optional city, and like,
 * comment and play buttons. renderHelper first lets the base class build or reuse the row and its
 * tagged holder. On a fresh row it inflates the singular pane into the container and fills the
 * holder's fields; recycled rows reuse them. It then binds the item's data and listeners on every
 * call. The forStreamDetails flag switches between the feed look (comment button shown) and the
 * details look (like string shown).
 */
package com.heyzap.android.feedlette;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import com.heyzap.android.R;
import com.heyzap.android.activity.GroupableStreamDetails;
import com.heyzap.android.activity.LoginSignupSplash;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.OldGroupableStreamItem;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.HeyzapTextView;

import java.util.HashMap;

import org.json.heyzap.JSONException;

public class SingularAnchoredFeedlette extends AnchoredFeedlette {
    public SingularAnchoredFeedlette(OldGroupableStreamItem streamItem, Feedlette prevFeedlette) throws JSONException {
        super(streamItem, prevFeedlette);
    }

    @Override
    public View render(View view, Context context, FeedView container) {
        return renderHelper(view, context, container, false);
    }

    static class ViewHolder extends AnchoredFeedlette.ViewHolder {
        HeyzapTextView timestamp;
        HeyzapTextView location;
        HeyzapTextView likeString;
        View locationIcon;
        CheckedTextView likeButton;
        CheckedTextView commentButton;
        CheckedTextView playButton;
        FrameLayout likeButtonWrapper;
        FrameLayout commentButtonWrapper;
        FrameLayout playButtonWrapper;
    }

    // make the image and the text buttons have the same click areas so that they're easy to click.
    public void setClickAreas(SingularAnchoredFeedlette.ViewHolder view) {
        Utils.clickWrap(view.likeButtonWrapper, view.likeButton, 1500);
        Utils.clickWrap(view.commentButtonWrapper, view.commentButton, 1500);
        Utils.clickWrap(view.playButtonWrapper, view.playButton, 1500);
    }

    @Override
    public View renderHelper(View view, final Context context, FeedView container, boolean forStreamDetails) {
        // Captured before the super call, because the super call always returns a view; this flag
        // is the only record of whether the row is recycled.
        final boolean alreadyCreated = (view != null);

        view = super.renderHelper(view, context, container, forStreamDetails); //view is always non-null now.

        // The cast only succeeds when the tag holds this class's ViewHolder, the type that
        // createHolder below returns.
        final SingularAnchoredFeedlette.ViewHolder viewHolder = (SingularAnchoredFeedlette.ViewHolder) view.getTag();

        // Pane inflation and the view lookups run once per row; a recycled row already has a
        // populated holder, so inflating again would add a second pane.
        if (!alreadyCreated) {
            super.inflatePane(context, view, R.layout.singular_anchored_pane);
            
            viewHolder.timestamp = (HeyzapTextView) view.findViewById(R.id.timestamp);
            viewHolder.location = (HeyzapTextView) view.findViewById(R.id.location);
            viewHolder.likeString = (HeyzapTextView) view.findViewById(R.id.like_string);
            viewHolder.locationIcon = view.findViewById(R.id.location_icon);
            viewHolder.likeButton = (CheckedTextView) view.findViewById(R.id.like_button);
            viewHolder.likeButtonWrapper = (FrameLayout) view.findViewById(R.id.like_button_wrapper);
            viewHolder.commentButton = (CheckedTextView) view.findViewById(R.id.comment_button);
            viewHolder.commentButtonWrapper = (FrameLayout) view.findViewById(R.id.comment_button_wrapper);
            viewHolder.playButton = (CheckedTextView) view.findViewById(R.id.play_button);
            viewHolder.playButtonWrapper = (FrameLayout) view.findViewById(R.id.play_button_wrapper);
        }

        viewHolder.timestamp.setText(streamItem.getTimeAgo());

        // The city text and icon are set on both branches, so a recycled row never keeps the
        // previous item's location.
        if (streamItem.getCity() != null) {
            viewHolder.location.setText(streamItem.getCity());
            viewHolder.locationIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.location.setText("");
            viewHolder.locationIcon.setVisibility(View.GONE);
        }

        streamItem.configureLikeButton(viewHolder.likeButton, false);
        viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guests are sent to the login splash for result code 99 instead of liking; the
                // cast requires the view's context to be an Activity.
                if (!CurrentUser.isRegistered()) {
                    Analytics.event("like-from-stream-toggled-not-loggedin");
                    Intent popupIntent = new Intent(view.getContext(), LoginSignupSplash.class);
                    popupIntent.putExtra("cta", "Sign in to Like");
                    Activity sourceActivity = (Activity) view.getContext();
                    sourceActivity.startActivityForResult(popupIntent, 99);
                } else {
                    // The new state is the inverse of what the button currently shows, and it is
                    // applied to the button before setLike is called. For example, an unchecked
                    // button becomes checked and logs likeSetTo=true.
                    boolean newLikeSetting = !viewHolder.likeButton.isChecked();
                    HashMap<String, String> extras = new HashMap<String, String>();
                    extras.put("likeSetTo", String.valueOf(newLikeSetting));
                    Analytics.event("like-from-stream-toggled", extras);
                    viewHolder.likeButton.setChecked(newLikeSetting);
                    streamItem.setLike(newLikeSetting, getContext(), viewHolder.likeButton, false, null);
                }
            }
        });

        // Opens the details screen for this item with launchKeyboard=true, so the comment button
        // leads straight to writing a reply.
        viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //fire intent
                Intent intent = new Intent(view.getContext(), GroupableStreamDetails.class);
                intent.putExtra("streamItemId", streamItem.getId());
                intent.putExtra("launchKeyboard", true);
                view.getContext().startActivity(intent);
            }
        });

        // Run on every render, so each row's wrappers pass clicks to their buttons whether the row
        // is new or recycled.
        setClickAreas(viewHolder);

        // With zero comments the button shows the word "comment"; otherwise it shows the count,
        // e.g. 3 shows "3".
        if (streamItem.getComments() == 0) {
            viewHolder.commentButton.setText("comment");
        } else {
            viewHolder.commentButton.setText(String.valueOf(streamItem.getComments()));
        }

        // The two lines are mirror images: details mode hides the comment button wrapper and shows
        // the like string, and feed mode does the reverse.
        viewHolder.commentButtonWrapper.setVisibility(forStreamDetails ? View.GONE : View.VISIBLE);
        viewHolder.likeString.setVisibility(forStreamDetails ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    protected void inflatePane(Context context, View view, int id) {
        // Inflates the pane into the singular_anchored_container child rather than the row root,
        // and attaches it there.
        getInflater(context).inflate(id, (ViewGroup) view.findViewById(R.id.singular_anchored_container), true);
    }

    @Override
    public AnchoredFeedlette.ViewHolder createHolder() {
        return new SingularAnchoredFeedlette.ViewHolder();
    }

}
