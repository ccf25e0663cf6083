/*
 * Shows a dialog before playing with a friend: it displays the friend's thumbnail and the game's
 * icon, reminds the user to add the friend's game identity in the game, and copies that identity
 * to the clipboard. Launching dismisses the dialog and starts the game with the persistent overlay
 * for the stored username; "play later" only dismisses. Both buttons log an analytics event.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.HeyzapTextView;

public class PlayFriendsDialog extends HeyzapDialog {
    
    private SmartImage userThumbnail;
    private Game game;
    private String gameName;
    private String username;
    private String displayName;
    private String gameIdentity;


    /**
     * Only stores the values; the views are filled in onCreate().
     */
    public PlayFriendsDialog(Context context, String username, String displayName, String gameIdentity, SmartImage userThumbnail, Game game) {
        super(context);
        this.username = username;
        this.displayName = displayName;
        this.gameIdentity = gameIdentity;
        this.userThumbnail = userThumbnail;
        this.game = game;
    }

    @Override
    protected int getLayout() {
        return R.layout.play_friends_dialog;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set play with friend icons/names
        SmartImageView dialogUserThumbnail = (SmartImageView)this.findViewById(R.id.dialog_user_thumbnail);
        // The default photo and default game icon appear when the respective image is missing.
        dialogUserThumbnail.setImage(userThumbnail, R.drawable.default_user_photo);
        SmartImageView dialogGameThumbnail = (SmartImageView)this.findViewById(R.id.dialog_game_thumbnail);
        dialogGameThumbnail.setImage(game.getLargeStreamIcon(), R.drawable.default_games_icon);

        HeyzapTextView rm = (HeyzapTextView)this.findViewById(R.id.ready_message);
        rm.setHtmlText("Remember to add <font color='#518dc2'>"+gameIdentity+"</font> in "+game.getName(), false);

        // The identity is copied each time the dialog is created, so it is ready to paste once the
        // game opens.
        ClipboardManager clip = (ClipboardManager)getActivityContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setText(gameIdentity);

        TextView launchButton = (TextView)findViewById(R.id.launch_button);  
        launchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.event("play-friends-dialog-launch-game");
                // The dialog is dismissed before the game launch starts.
                PlayFriendsDialog.this.dismiss();

                game.launchWithPersistentOverlay(getContext(), username);
            }
        });

        TextView playLaterButton = (TextView)findViewById(R.id.play_later_button);
        playLaterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PlayFriendsDialog.this.dismiss();
                Analytics.event("play-friends-dialog-play-later");
            }
        });
    }
    
    @Override
    public void onAttachedToWindow() {
      // Removes the decor view's padding and makes its background transparent before attaching, so
      // only the layout's own drawing shows.
      this.getWindow().getDecorView().setPadding(0, 0, 0, 0);
      this.getWindow().getDecorView().setBackgroundColor(0x00000000);
      super.onAttachedToWindow();
    }
    
}
