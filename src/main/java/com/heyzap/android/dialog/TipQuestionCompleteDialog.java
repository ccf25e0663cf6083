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
 * Like TipCompleteDialog, but the wording comes from streamType. It logs the same analytics event
 * names.
 */
public class TipQuestionCompleteDialog extends CompleteDialog {
    private String streamType;
    private String streamTypeCapitalized;

    public TipQuestionCompleteDialog(Context context, Game game, LinkedList<Badge> newBadges, String streamType) {
        super(context, game, newBadges);
        this.streamType = streamType;
        // Upper-cases the first character, e.g. "question" gives "Question". An empty streamType
        // throws StringIndexOutOfBoundsException at charAt(0).
        this.streamTypeCapitalized = String.format("%s%s", (Character.toUpperCase(streamType.charAt(0))), streamType.substring(1));
    }
    
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // The event names are the same as TipCompleteDialog's, so both dialogs count together.
        Analytics.event("tip-complete-dialog");
        
        View v = getLayoutInflater().inflate(R.layout.complete_dialog, null);
        this.setView(v);
        
        ((TextView) v.findViewById(R.id.title)).setText("Great! " + this.streamTypeCapitalized + " Added!");
        ((TextView) v.findViewById(R.id.checked_in_message)).setText("Your "+ this.streamType +" has been added to " + game.getName() + ".");
        
        ((SmartImageView) v.findViewById(R.id.game_icon)).setImage(game.getIcon(), R.drawable.default_games_icon);
        
        
        ViewGroup badgeList = (ViewGroup)v.findViewById(R.id.badge_list);
        
        // The badge section is shown only when populateBadges added at least one badge.
        int badgesAdded = populateBadges((ViewGroup) v.findViewById(R.id.badge_list));
        
        if (badgesAdded > 0) {
            ((ViewGroup) v.findViewById(R.id.badges)).setVisibility(View.VISIBLE);
        }



        this.addPrimaryButton("OK", new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.event("tip-complete-dialog-ok");
                TipQuestionCompleteDialog.this.cancel();
            }
        });
    }
}
