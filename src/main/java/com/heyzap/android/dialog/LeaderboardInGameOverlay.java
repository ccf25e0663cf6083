/*
 * Dialog with no background that shows one bold HTML line urging an install to save scores and
 * rank against other players.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;

import com.heyzap.android.R;
import com.heyzap.android.view.HeyzapTextView;

public class LeaderboardInGameOverlay extends HeyzapDialog {
    public LeaderboardInGameOverlay(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The dialog background is cleared before the layout is set, so only the layout's own
        // drawing shows.
        clearDialogBackground();

        setContentView(R.layout.leaderboard_in_game_overlay);

        HeyzapTextView bigText = (HeyzapTextView) findViewById(R.id.big_text);
        bigText.setHtmlText("<b>Install Heyzap to <font color='#52aa00'>SAVE SCORES</font></b> and rank against millions", false);
    }
}
