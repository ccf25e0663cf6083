/*
 * Shows the result of a game check-in: a title, a message naming the game and saying whether the
 * user became its boss, the game icon and any new badges. fromJSON reads the boss flag and badges
 * from the check-in response and builds the dialog. The default mode offers Return to Game and
 * Play Friends. showIfRewards switches to a reward mode with View Badges or Explore plus Continue
 * to Game, and shows the dialog only when there is a badge or a new boss. Both flags are read in
 * onCreate, so setShowGameButton must be called before the dialog is shown.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.Badges;
import com.heyzap.android.activity.BasicFeed;
import com.heyzap.android.activity.PlayFriendsNetworkSelector;
import com.heyzap.android.feedlette.GameFeedlette;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Badge;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.BadgeQueue;
import com.heyzap.android.util.Logger;

import java.util.LinkedList;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class CheckinCompleteDialog extends CompleteDialog {
    /**
     * When false, the default mode drops Return to Game and makes Play Friends the primary button.
     */
    private boolean showGameButton = true;
    /**
     * Set only by showIfRewards; it selects the reward titles and buttons in onCreate.
     */
    private boolean rewardView = false;
    private boolean attachedImage = false;

    public CheckinCompleteDialog(Context context, Game game,
            LinkedList<Badge> newBadges, boolean overlay, boolean attachedImage, boolean newBoss) {
        super(context, game, newBadges, overlay);
        this.newBoss = newBoss;
        this.attachedImage = attachedImage;
    }

    public static CheckinCompleteDialog fromJSON(Context context,
            Game game, JSONObject checkinResponse, boolean attachedImage, boolean overlay) {
        boolean newBoss = false;
        try {
            // A missing mayorship object or new_mayor key throws JSONException, which is printed
            // and leaves newBoss false, so the dialog still builds with the plain check-in
            // message.
            newBoss = checkinResponse.getJSONObject("mayorship").getBoolean("new_mayor");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new CheckinCompleteDialog(context, game,
                BadgeQueue.pullBadgesFromJSON(checkinResponse), overlay, attachedImage, newBoss);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.event("checkin-complete-dialog");

        View completeDialog = getLayoutInflater().inflate(R.layout.complete_dialog, null);
        TextView checkedInMsg;

        setView(completeDialog);
        
        if (rewardView) {
            ((TextView) completeDialog.findViewById(R.id.title)).setText("Achievement Unlocked!");
        } else {
            ((TextView) completeDialog.findViewById(R.id.title)).setText("Check-in Complete!");
        }
        // Appended to either message; for a game named Chess with a screenshot, the plain message
        // reads "You are now checked in to Chess and shared a screenshot."
        String optionalExtraMessage = "";
        if (attachedImage) {
        	optionalExtraMessage = " and shared a screenshot";
        }

        String message;
        
        if(newBoss) {
        	ImageView boss = ((ImageView) completeDialog.findViewById(R.id.boss_image));
        	boss.setVisibility(View.VISIBLE);
        	message = "You are now the boss of "+game.getName()+optionalExtraMessage+"!";
        } else {
        	message = "You are now checked in to "+game.getName()+optionalExtraMessage+".";
        }
        
        checkedInMsg = (TextView) completeDialog
                .findViewById(R.id.checked_in_message);
        checkedInMsg.setText(message);
        
        
        ((SmartImageView) completeDialog.findViewById(R.id.game_icon))
        .setImage(game.getIcon(), R.drawable.default_games_icon);


        ViewGroup badgeList = (ViewGroup) completeDialog.findViewById(R.id.badge_list);
        // populateBadges returns the size of newBadges, so the badges section stays hidden when
        // the list is empty.
        int badgesAdded = populateBadges(badgeList);
        if (badgesAdded > 0) {
            ((ViewGroup) completeDialog.findViewById(R.id.badges))
                    .setVisibility(View.VISIBLE);
        }

        if (rewardView) {
            // These lookups go through the dialog, which works because setView has already
            // attached the layout above.
            findViewById(R.id.game_row).setVisibility(View.GONE);
            // Badges win over boss: with both a new badge and a new boss, only View Badges is
            // added and the title becomes Badge Unlocked.
            if (newBadges != null && !newBadges.isEmpty()) {
                ((TextView)findViewById(R.id.title)).setText("Badge Unlocked!");
                // there are badges
                addButton(true, "View Badges", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.event("checkin-complete-dialog-view-badges");
                        Intent badgesIntent = new Intent(getActivityContext(), Badges.class);
                        badgesIntent.putExtra("user", CurrentUser.get());
                        CheckinCompleteDialog.this.startActivity(badgesIntent);
                        cancel();
                    }
                });
            } else if (newBoss) {
                // game_row is hidden at the start of this branch and shown again only in the boss
                // case, so the game icon appears next to Explore.
                findViewById(R.id.game_row).setVisibility(View.VISIBLE);

                addButton(false, "Explore", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.event("checkin-complete-dialog-view-turf");
                        CurrentUser u = CurrentUser.get();

                        // Describes a non-paginated feed of the user's games from get_games with
                        // stream_type mayorships, which BasicFeed receives as an extra.
                        WebFeedViewParams params = new WebFeedViewParams();
                        params.feedletteClass = GameFeedlette.class;
                        params.endpoint = "get_games";
                        params.streamObjectName = "games";
                        params.isPaginated = false;
                        params.urlParams.put("for_username", u.getUsername());
                        params.urlParams.put("stream_type", "mayorships");
                        params.emptyText = "You haven't checked in to any games yet. Start Playing!";

                        Intent intent = new Intent(getActivityContext(), BasicFeed.class);
                        intent.putExtra("title", String.format("%s's turf", u.getDisplayName()));
                        intent.putExtra("webFeedViewParams", params);
                        String message = "You are not the boss of any games.\nCheck-in more to become The Boss of a game!";
                        // The default first-person message is replaced by a third-person one only
                        // when u's username does not match the current user.
                        if (u != null && !CurrentUser.matchesUsername(u.getUsername())) {
                            message = u.getDisplayName() + " is not The Boss of any games.";
                        }
                        intent.putExtra("emptyText", message);
                        params.emptyText = message;
                        startActivity(intent);
                        cancel();
                    }
                });
            }

            addButton(true, "Continue to Game", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.event("checkin-complete-dialog-return-to-game");
                    Logger.log("showgamebutton");
                    game.resumeOrLaunch(getActivityContext());
                    dismiss();
                    // After launching the game the dialog closes, and the owner activity is
                    // finished too when there is one.
                    if(getOwnerActivity() != null) getOwnerActivity().finish();
                }
            });

        } else {
            if(showGameButton) {
                // showGameButton is true inside this branch, so Return to Game is always primary
                // here; Play Friends below becomes primary only when this button is absent.
                addButton(showGameButton, "Return to Game", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.event("checkin-complete-dialog-return-to-game");
                        Logger.log("showgamebutton");
                        game.resumeOrLaunch(getContext());
                        dismiss();
                        if(getOwnerActivity() != null) getOwnerActivity().finish();
                    }
                });
            }
            addButton(!showGameButton, "Play Friends", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.event("checkin-complete-dialog-play-friends");
                    Intent i = new Intent(getActivityContext(),
                            PlayFriendsNetworkSelector.class);
                    i.putExtra("game", game);
                    CheckinCompleteDialog.this.startActivity(i);
                    cancel();
                }
            });
        }
    }

    /**
     * Sends a button to the primary or secondary slot, so each mode can place the same kind of
     * button differently.
     */
    public void addButton(boolean isPrimary, String text, View.OnClickListener l) {
        if (isPrimary) addPrimaryButton(text, l);
        else addSecondaryButton(text, l);
    }

    public void setShowGameButton(boolean show) {
        showGameButton = show;
    }

    /**
     * rewardView is set before show, so onCreate builds the reward layout. A null or empty badge
     * list with no new boss shows nothing, though rewardView stays set for any later show.
     */
    public void showIfRewards() {
        rewardView = true;
        if ((newBadges != null && !newBadges.isEmpty()) || newBoss) {
            this.show();
        }
    }

}
