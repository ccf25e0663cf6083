package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Badge;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;

import java.util.LinkedList;

/**
 * Shown after a tip is added. It shows the game's name and icon, plus any badges newly earned.
 */
public class TipCompleteDialog extends CompleteDialog {
    public TipCompleteDialog(Context context, Game game, LinkedList<Badge> newBadges) {
        super(context, game, newBadges);
    }
    
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Analytics.event("tip-complete-dialog");

        // The layout is inflated after super.onCreate and replaces whatever view the parent set.
        // game is the field set by CompleteDialog.
        View v = getLayoutInflater().inflate(R.layout.complete_dialog, null);
        this.setView(v);

        ((TextView) v.findViewById(R.id.title)).setText("Great! Tip Added!");
        ((TextView) v.findViewById(R.id.checked_in_message)).setText("Your tip has been added to " + game.getName() + ".");

        ((SmartImageView) v.findViewById(R.id.game_icon)).setImage(game.getIcon(), R.drawable.default_games_icon);
        

        ViewGroup badgeList = (ViewGroup)v.findViewById(R.id.badge_list);

        // populateBadges returns how many badges it added. The badge section is revealed only when
        // at least one was added.
        int badgesAdded = populateBadges((ViewGroup) v.findViewById(R.id.badge_list));

        if (badgesAdded > 0) {
            ((ViewGroup) v.findViewById(R.id.badges)).setVisibility(View.VISIBLE);
        }



        // The OK event is logged before the dialog is cancelled.
        this.addPrimaryButton("OK", new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.event("tip-complete-dialog-ok");
                TipCompleteDialog.this.cancel();
            }
        });
    }
}
