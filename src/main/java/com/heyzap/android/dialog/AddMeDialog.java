/*
 * Dialog that tells the user another player's in-game id and offers to open the game. "Open"
 * copies that id to the clipboard, launches the game and dismisses the dialog. "Cancel" only
 * cancels. Unless dontNotify is set, onCreate also posts add_other_player to the server so the
 * other user can be told.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;

public class AddMeDialog extends HeyzapDialog {
    private Game game;
    private User user;
    private String playerId;
    private boolean dontNotify;

    /**
     * This form always sends the add_other_player notification.
     */
    public AddMeDialog(Context context, Game game, User user, String playerId) {
        super(context, false);
        this.game = game;
        this.user = user;
        this.playerId = playerId;
        this.dontNotify = false;
    }

    public AddMeDialog(Context context, Game game, User user, String playerId, boolean dontNotify) {
        super(context, false);
        this.game = game;
        this.user = user;
        this.playerId = playerId;
        this.dontNotify = dontNotify;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The findViewById lookups below depend on this layout being set first.
        View v = getLayoutInflater().inflate(R.layout.add_me_dialog, null);
        setView(v);

        ((SmartImageView) findViewById(R.id.icon)).setImage(game.getIcon());
        ((TextView) findViewById(R.id.title)).setText(String.format("Play %s", user.getDisplayName()));
        ((TextView) findViewById(R.id.display_name)).setText(Html.fromHtml(String.format("%s's username is '<b>%s</b>'.", user.getDisplayName(), playerId)));
        ((TextView) findViewById(R.id.prompt)).setText(String.format("Go to %s and find '%s'.", game.getName(), playerId));
        ((TextView) findViewById(R.id.ps)).setText(String.format("(We'll let %s know that you are adding them and copy '%s' to your clipboard.)", user.getDisplayName(), playerId));

        Button launchGameButton = (Button) findViewById(R.id.launch_game);
        launchGameButton.setText(String.format("Open %s", game.getName()));
        launchGameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.event("add-me-game-launch");

                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                Logger.log("playerId", playerId);
                // Copied before launching, so the id is already on the clipboard when the game
                // opens.
                clipboard.setText(playerId);
                game.launch(getContext());
                dismiss();
            }
        });

        addSecondaryButton("Cancel", new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.event("add-me-cancel");
                // cancel() rather than dismiss(), so any cancel listener on the dialog runs.
                cancel();
            }
        });

        // The post is sent when the dialog is created, whether or not the user opens the game, and
        // no response handler is passed.
        if (!dontNotify) {
            HeyzapRequestParams params = new HeyzapRequestParams();
            params.put("other_user", user.getUsername());
            params.put("game_context_package", game.getPackageName());
            HeyzapRestClient.post(getContext(), "add_other_player", params);
        }
    }
}
