/*
 * Shows a dialog asking another user to add their username for a given game. onCreate inflates the
 * layout and fills the icon and texts from the Game and User. It then wires two buttons: Yes posts
 * an add_other_player request with the other user's username and the game's package name, shows a
 * toast and dismisses, and Cancel logs an analytics event and cancels. Both game and user are read
 * in onCreate and in the Yes handler, so they must be non-null by then.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;

public class AddMeRequestDialog extends HeyzapDialog {
	
	private boolean dontNotify;
	private Game game;
	private User user;
    /**
     * The second superclass argument is false, the same slot CompleteDialog fills with its overlay
     * flag, so this dialog is built as a normal, non-overlay dialog.
     */
    public AddMeRequestDialog(Context context, Game game, User user) {
        super(context, false);
        this.game = game;
        this.user = user;
        this.dontNotify = false;
    }
    
    public AddMeRequestDialog(Context context, Game game, User user, String playerId, boolean dontNotify) {
        super(context, false);
        this.game = game;
        this.user = user;
        this.dontNotify = dontNotify;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("oncreate in add me request dialog");
        View v = getLayoutInflater().inflate(R.layout.add_me_request_dialog, null);
        
        // The lookups below go through the dialog rather than through v, so they only find the
        // icon and text views once this layout has been attached.
        setView(v);
        ((SmartImageView)findViewById(R.id.icon)).setImage(game.getIcon());
        ((TextView)findViewById(R.id.title)).setText(String.format("Play %s", user.getDisplayName()));
        ((TextView)findViewById(R.id.display_name)).setText(Html.fromHtml(String.format("%s hasn't added their username to %s.", user.getDisplayName(), game.getName())));
        ((TextView)findViewById(R.id.prompt)).setText(String.format("Ask them to add their username so you can play them."));

        addPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeyzapRequestParams params = new HeyzapRequestParams();
                params.put("other_user", user.getUsername());
                params.put("game_context_package", game.getPackageName());
                // No response handler is passed, so the toast that follows reports only that the
                // request was sent, not that the server accepted it.
                HeyzapRestClient.post(getContext(), "add_other_player", params);
                Toast.makeText(getContext(), "Request sent", Toast.LENGTH_LONG).show();
                dismiss();
            }
        });
        addSecondaryButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Analytics.event("add-me-cancel");
                cancel();
            }
        });
    }

}
