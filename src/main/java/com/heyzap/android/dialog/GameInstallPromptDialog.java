/*
 * Tells the user that a game must be installed before playing with another user, built in the
 * add_me_request_dialog layout. It shows the game's icon and a sentence naming both the game and
 * the user. Install opens the game's market page and logs an event but leaves the dialog open;
 * Cancel logs an event and cancels it.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;

public class GameInstallPromptDialog extends HeyzapDialog {

	private Game game;
	private User user;

	public GameInstallPromptDialog(Context _context, Game game, User user) {
		super(_context, false);
		this.game = game;
		this.user = user;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Logger.log("oncreate in add me request dialog");
            
		View v = getLayoutInflater().inflate(R.layout.add_me_request_dialog, null);
		setView(v);
		
		((SmartImageView) findViewById(R.id.icon)).setImage(game.getIcon());
        ((TextView) findViewById(R.id.title)).setText(String.format("Install Game"));
        ((TextView) findViewById(R.id.display_name)).setText(Html.fromHtml(String.format("You need to install %s to play with %s", game.getName(), user.getDisplayName())));

        addPrimaryButton("Install", new View.OnClickListener() {
            public void onClick(View v) {
            	game.launchMarketPage(getActivityContext());
            	
                Analytics.event("game-install-from-play-friends-market");
            }
        });
        
        addSecondaryButton("Cancel", new View.OnClickListener() {
            public void onClick(View v) {
            	Analytics.event("game-install-from-play-friends-cancel");
            	cancel();
            }
        });
	}
}
