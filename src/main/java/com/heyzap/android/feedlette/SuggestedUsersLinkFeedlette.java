/*
 * Renders a row linking to a list of suggested users and lets its body be shown or hidden. render
 * tags the returned view with this feedlette and reapplies the hidden state. Clicks open BasicFeed
 * configured to load suggestions as UserFeedlette rows. updateHidden only touches the view while
 * it is still tagged with this feedlette.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.activity.BasicFeed;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.view.FeedView;

public class SuggestedUsersLinkFeedlette extends Feedlette {
    public View feedletteView;
    public boolean hidden = false;

    public SuggestedUsersLinkFeedlette() {
        super(R.layout.suggested_users_link_feedlette);
    }

    @Override
    public View render(View view, Context context, FeedView container) {
        feedletteView = super.render(view, context, container);
        // Tagging the view with this object lets updateHidden tell whether the list has since
        // recycled the view for another feedlette.
        feedletteView.setTag(this);
        updateHidden();
        final Context ctx = context;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These params tell BasicFeed which endpoint, JSON key, feedlette class and empty
                // text to use. They are stored both in this feedlette's extras and in the intent.
                WebFeedViewParams params = new WebFeedViewParams();
                params.endpoint = "get_suggested_users";
                params.emptyText = "We don't have any suggestions for you yet. Check in and play a few games and try again later!";
                params.streamObjectName = "suggestions";
                params.feedletteClass = UserFeedlette.class;
                getExtras().putString("title", "Your Friend Suggestions");
                getExtras().putParcelable("webFeedViewParams", params);
                Intent intent = new Intent(ctx, BasicFeed.class);
                intent.putExtra("title", "Suggested Users");
                intent.putExtra("webFeedViewParams", params);
                ctx.startActivity(intent);
            }
        };

        feedletteView.setOnClickListener(onClickListener);

        return feedletteView;
    }

    /**
     * Any value other than VISIBLE, such as INVISIBLE or GONE, counts as hidden.
     */
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            hidden = false;
        } else {
            hidden = true;
        }
        updateHidden();
    }

    public void updateHidden() {
        // Before the first render, or after the view is reused by another feedlette, the call does
        // nothing.
        if (feedletteView == null || feedletteView.getTag() != (this)) {
            return;
        }
        // Only the content child is hidden, so the row itself stays in the list.
        View body = feedletteView.findViewById(R.id.content);
        if (hidden) {
            body.setVisibility(View.GONE);
        } else {
            body.setVisibility(View.VISIBLE);
        }
    }
}
