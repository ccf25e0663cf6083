/*
 * Renders a recommended game row on the discovery feed, with a reason, price, reason faces, an
 * optional banner and a hide button. The constructor wires two listeners. The row listener opens
 * GameDetails with the feedlette's extras and logs a click event that depends on isHeader. The
 * hide listener removes the row from its WebFeedView, collapses its view, logs the hide and posts
 * an exclusion for the package. render stores the view it returns in feedletteView, which the hide
 * listener and updateHidden both depend on. render must therefore run before either of them.
 */
package com.heyzap.android.feedlette;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.WebFeedView;

import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class SuggestedGameFeedlette extends GameFeedlette {
    /**
     * Built once per feedlette, so every view rendered for it shares the same hide handler.
     */
    private View.OnClickListener hideListener;
    /**
     * Set by render; it is null before the first render, and updateHidden would then throw.
     */
    private View feedletteView;
    private boolean hidden = false;
    protected boolean isHeader = false;

    static class ViewHolder extends GameFeedlette.ViewHolder {
        Button actionButton;
        SmartImageView banner;
        View hideButton;
        TextView reason;
    }

    /**
     * Builds a new map on each call with the recommendation type and package, shared by all three
     * analytics events.
     */
    public HashMap<String, String> getAnalyticsParams() {
        HashMap<String, String> analyticsParams = new HashMap<String, String>();
        analyticsParams.put("recommendation-type", game.getReasonType());
        analyticsParams.put("package-name", game.getPackageName());
        return analyticsParams;
    }

    /**
     * A hidden row is collapsed to a height of 1 pixel rather than detached, and a visible row
     * wraps its content.
     */
    public void updateHidden() {
        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) feedletteView.getLayoutParams();
        // A view with no layout params yet gets fill-width, wrap-height params before the height
        // is set.
        if (layoutParams == null) {
            layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.height = hidden ? 1 : AbsListView.LayoutParams.WRAP_CONTENT;
        feedletteView.setLayoutParams(layoutParams);
    }

    public SuggestedGameFeedlette(JSONObject obj) throws JSONException {
        this(R.layout.suggested_game_feedlette, obj);
    }

    public SuggestedGameFeedlette(int layout, JSONObject obj) throws JSONException {
        super(layout, obj);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored context is cast to an Activity, so it must be one. The header and
                // normal rows log different event names with the same params.
                Intent gameDetailsIntent = new Intent((Activity) context, GameDetails.class);
                gameDetailsIntent.putExtras(getExtras());
                context.startActivity(gameDetailsIntent);
                if (isHeader) {
                    Analytics.event("discovery-tab-header-row-click", getAnalyticsParams());
                } else {
                    Analytics.event("discovery-tab-row-click", getAnalyticsParams());
                }
            }
        });

        hideListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is read before the row is collapsed. It must be a WebFeedView, or the
                // cast fails.
                WebFeedView container = (WebFeedView) feedletteView.getParent();
                container.remove(SuggestedGameFeedlette.this);
                hidden = true;
                updateHidden();
                Analytics.event("discovery-tab-game-hidden", getAnalyticsParams());
                // Sends the package name as game_packages to the game_discovery_exclude endpoint.
                HeyzapRestClient.post(context, "game_discovery_exclude", new HeyzapRequestParams(
                        "game_packages", game.getPackageName()));
            }
        };

        // These extras travel with the GameDetails intent built by the row click listener.
        getExtras().putBoolean("discovered", true);
        getExtras().putString("reasonType", game.getReasonType());
    }

    @Override
    public View render(View convertView, Context context, FeedView parent) {
        feedletteView = super.render(convertView, context, parent);
        ViewHolder holder = (ViewHolder) feedletteView.getTag();
        if (holder.banner != null) {
            // The banner is decoded at the full screen width and only when the layout has a banner
            // view.
            int screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
            WebImage img = new WebImage(game.getBannerUrl());
            img.setDecodeDimensions(screenWidth, -1);
            holder.banner.setImage(img);
        }
        // The action button and the whole row share the same click listener, so both open
        // GameDetails.
        holder.hideButton.setOnClickListener(hideListener);
        holder.reason.setText(game.getReasonMessage());
        holder.actionButton.setOnClickListener(getOnClickListener());

        holder.priceView.setText(game.getPrice());

        if (holder.faceContainerView != null) {
            // The "game" reason type uses the overload with a default games icon; other types use
            // the plain overload. Both cap the faces at 5.
            if (game.getReasonType().equals("game")) {
                holder.faceContainerView.setFaceUrls(game.getReasonIcons(), false, game.getReasonIcons().size(), 5,
                        R.drawable.default_games_icon);
            } else {
                holder.faceContainerView.setFaceUrls(game.getReasonIcons(), game.getReasonIcons().size(), 5);
            }
        }

        feedletteView.setOnClickListener(getOnClickListener());
        // Run on every render, so a recycled view takes this feedlette's hidden state.
        updateHidden();
        return feedletteView;
    }

    @Override
    protected ViewHolder populateViewHolder(View convertView, GameFeedlette.ViewHolder holder) {
        // A new subclass holder is created when none is passed, so the downcast of the super
        // result succeeds.
        ViewHolder sugViewHolder = (SuggestedGameFeedlette.ViewHolder) super.populateViewHolder(convertView,
                holder == null ? new SuggestedGameFeedlette.ViewHolder() : holder);
        sugViewHolder.actionButton = (Button) convertView.findViewById(R.id.game_action_button);
        sugViewHolder.banner = (SmartImageView) convertView.findViewById(R.id.banner);
        sugViewHolder.hideButton = convertView.findViewById(R.id.hide_button);
        sugViewHolder.reason = (TextView) convertView.findViewById(R.id.reason);
        sugViewHolder.priceView = (TextView) convertView.findViewById(R.id.price);
        return sugViewHolder;
    }

}
