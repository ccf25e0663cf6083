/*
 * Reuses the play-with-friends dialog layout to tell the user a game is not installed: it shows
 * the game's icon, hides the check mark and relabels the two buttons as Install and Go back.
 * Install dismisses and runs the launchMarket callback; Go back and the back key both dismiss and
 * run onDismiss.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.view.HeyzapTextView;

public class PlayFriendsNotInstalledDialog extends HeyzapDialog {
    
    private SmartImage userThumbnail;
    private Game game;
    private Runnable launchMarket;
    private Runnable onDismiss;
    
    /**
     * Leaves the game and both callbacks null, but onCreate() and the button handlers read them.
     */
    public PlayFriendsNotInstalledDialog(Context context) {
        super(context);
    }

    public PlayFriendsNotInstalledDialog(Context context, SmartImage userThumbnail, Game game, Runnable launchMarket, Runnable onDismiss) {
        super(context);
        this.userThumbnail = userThumbnail;
        this.game = game;
        this.launchMarket = launchMarket;
        this.onDismiss = onDismiss;
    }

    @Override
    protected int getLayout() {
        return R.layout.play_friends_dialog;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SmartImageView dialogUserThumbnail = (SmartImageView)this.findViewById(R.id.dialog_user_thumbnail);
        // The game's icon fills the thumbnail slot, with the default user photo shown when it is
        // missing.
        dialogUserThumbnail.setImage(game.getIcon(), R.drawable.default_user_photo);
        
        SmartImageView dialogCheck = (SmartImageView)this.findViewById(R.id.dialog_check);
        // The check image is hidden because nothing has been confirmed yet.
        dialogCheck.setVisibility(View.GONE);

        HeyzapTextView rm = (HeyzapTextView)this.findViewById(R.id.ready_message);
        rm.setHtmlText(String.format("Install %s",game.getName()), false);

        HeyzapTextView subtext = (HeyzapTextView)this.findViewById(R.id.subtext);
        // " for free" is appended only when the game is free, so the sentence then ends "install
        // it from the Play Store for free."
        subtext.setHtmlText("It looks like you don't have "+game.getName()+" yet. To play with your friends, install it from the Play Store"+(game.isFree() ? " for free" : "")+".", false);

        ((TextView)findViewById(R.id.launch_button)).setText("Install");
        ((TextView)findViewById(R.id.launch_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed before launchMarket runs, so the callback does not run
                // with the dialog still open.
                dismiss();
              launchMarket.run();

            }
        });
        
        ((TextView)findViewById(R.id.play_later_button)).setText("Go back");
        ((TextView)findViewById(R.id.play_later_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              dismiss();
              onDismiss.run();
                
            }
        });
    }
    
    @Override
    public void onAttachedToWindow() {
      this.getWindow().getDecorView().setPadding(0, 0, 0, 0);
      this.getWindow().getDecorView().setBackgroundColor(0x00000000);
      super.onAttachedToWindow();
    }
 
    /**
     * Back behaves exactly like the Go back button: it dismisses the dialog and also runs
     * onDismiss.
     */
    @Override
    public void onBackPressed(){
      dismiss();
      onDismiss.run();
    }
}
