/*
 * Base for dialogs that report a finished action on a game and list the badges it earned.
 * populateBadges inflates one row per badge into a given container and returns the badge count.
 * setBadgeShareStatus decides for each row whether to show Facebook and Twitter share buttons or a
 * "Shared on" label. Subclasses share the game, the badge list and newBoss, set newBoss themselves
 * and call populateBadges from their own onCreate.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.activity.BadgeShare;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Badge;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;

import java.util.ArrayList;
import java.util.LinkedList;

class CompleteDialog extends HeyzapDialog {
    protected Game game;
    /**
     * Must be non-null for populateBadges and setBadgeShareStatus, which iterate it without a
     * check.
     */
    protected LinkedList<Badge> newBadges;
    /**
     * Only set by subclasses; it is forwarded to BadgeShare as the newBoss extra.
     */
    protected boolean newBoss = false;
    
    public CompleteDialog(Context context, Game game, LinkedList<Badge> newBadges, boolean overlay) {
        super(context, overlay);
        this.game = game;
        this.newBadges = newBadges;
    }

    public CompleteDialog(Context context, Game game, LinkedList<Badge> newBadges) {
        this(context, game, newBadges, false);
    }
    
    protected int populateBadges(ViewGroup badgeList) {
        if (!newBadges.isEmpty()) {
            for (Badge badge : newBadges) {
                View badgeDetails = getLayoutInflater().inflate(R.layout.checkin_complete_badge, null);
                ((SmartImageView) badgeDetails.findViewById(R.id.badge_icon)).setImageUrl(badge.getIconUrl(),
                        R.drawable.default_games_icon);
                ((TextView) badgeDetails.findViewById(R.id.badge_name)).setText(badge.getName());
                ((TextView) badgeDetails.findViewById(R.id.badge_description)).setText(badge.getCompleteMessage());
                setBadgeShareStatus(badgeDetails, badge);
                badgeList.addView(badgeDetails);
            }
            // The analytics event fires once per list, not once per badge, when a registered user
            // has either network connected.
            if (CurrentUser.isRegistered()
                    && (CurrentUser.get().isFacebookConnected() || CurrentUser.get().isTwitterConnected())) {
                Analytics.event("complete-dialog-badges-with-fb-tw-buttons");
            }
        }
        // Returns the list size directly; for three badges, three rows are added and 3 is
        // returned.
        return newBadges.size();
    }

    protected void setBadgeShareStatus(View badgeRowView, Badge badge) {
        TextView shareDone = (TextView) badgeRowView.findViewById(R.id.share_done);
        ImageView facebookShareButton = (ImageView) badgeRowView.findViewById(R.id.facebook_share_button);
        ImageView twitterShareButton = (ImageView) badgeRowView.findViewById(R.id.twitter_share_button);
        // Both preferences default to true when they have never been set.
        boolean facebookShareEnabled = Utils.getPreferences().getBoolean("share_badge_facebook", true);
        boolean twitterShareEnabled = Utils.getPreferences().getBoolean("share_badge_twitter", true);
        // The buttons branch is taken when no user is registered, or when neither network is both
        // connected and enabled. For example, Facebook connected with share_badge_facebook false
        // and Twitter not connected leads here. Any network that is connected and enabled leads to
        // the Shared on label instead.
        if (!CurrentUser.isRegistered()
                || ((!CurrentUser.get().isFacebookConnected() || !facebookShareEnabled) && (!CurrentUser.get()
                        .isTwitterConnected() || !twitterShareEnabled))) {
            shareDone.setVisibility(View.GONE);
            facebookShareButton.setVisibility(View.VISIBLE);
            twitterShareButton.setVisibility(View.VISIBLE);

            // Built for each row from the whole newBadges list, so every row's buttons send the
            // same names to BadgeShare.
            final ArrayList<String> badgeNames = new ArrayList<String>();
            for (Badge newBadge : newBadges) {
                badgeNames.add(newBadge.getName());
            }
            facebookShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    // Connection is checked again at click time; a registered user with Facebook
                    // connected gets a toast and the dialog stays open.
                    if (CurrentUser.isRegistered() && CurrentUser.get().isFacebookConnected()) {
                    	Toast.makeText(HeyzapApplication.getContext(), "Already shared on Facebook", Toast.LENGTH_LONG).show();
                    } else {
	                    Analytics.event("complete-dialog-share-fb-clicked");
	                    Intent shareIntent = new Intent(getActivityContext(), BadgeShare.class);
	                    shareIntent.putExtra("share_on", "facebook");
	                    shareIntent.putExtra("badges", badgeNames);
	                    shareIntent.putExtra("newBoss", newBoss);
	                    shareIntent.putExtra("game", game);
	                    startActivity(shareIntent);
	                    dismiss();
                    }
                }
            });
            twitterShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                	if (CurrentUser.isRegistered() && CurrentUser.get().isTwitterConnected()) {
                		Toast.makeText(HeyzapApplication.getContext(), "Already shared on Twitter", Toast.LENGTH_LONG).show();
                	} else {
	                    Analytics.event("complete-dialog-share-tw-clicked");
	                    dismiss();
	                    Intent shareIntent = new Intent(getActivityContext(), BadgeShare.class);
	                    shareIntent.putExtra("share_on", "twitter");
	                    shareIntent.putExtra("badges", badgeNames);
	                    shareIntent.putExtra("newBoss", newBoss);
	                    shareIntent.putExtra("game", game);
	                    startActivity(shareIntent);
                    }
                }
            });
        } else {
            String shareText = "";
            // The label lists connected networks, not enabled ones: with both connected it reads
            // "Shared on: Facebook and Twitter", and with only Twitter it reads "Shared on:
            // Twitter". A null badge or the badge named Newborn leaves the text empty, yet the
            // label is still made visible.
            if (badge != null && !badge.getName().equals("Newborn")) {
                shareText = "Shared on: ";
                boolean shouldFacebookShare = false;
                if (CurrentUser.get().isFacebookConnected()) {
                    shouldFacebookShare = true;
                    shareText += "Facebook";
                }

                if (CurrentUser.get().isTwitterConnected()) {
                    if (shouldFacebookShare) shareText += " and ";
                    shareText += "Twitter";
                }
            }
            shareDone.setText(shareText);

            shareDone.setVisibility(View.VISIBLE);
            facebookShareButton.setVisibility(View.GONE);
            twitterShareButton.setVisibility(View.GONE);
        }
    }
}
