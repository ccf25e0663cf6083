/*
 * Lets a registered user pick friends to share a game with, then hands that choice to
 * GameShareCompose. The game and a source tag arrive as intent extras, and the screen closes at
 * once if there is no registered user or no game. The staging area holds the picked contacts, and
 * its size listener shows the Next button only while at least one contact is picked. Next forwards
 * the game, source and contacts under SEND_SHARE, and an OK result for that request closes this
 * screen as well.
 */
package com.heyzap.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.ActionBarButton;
import com.heyzap.android.view.GameShareView;
import com.heyzap.android.view.ShareStagingArea;

public class GameShare extends HeyzapActivity {
    /**
     * Request code for the sign-in started from onAddFriends; onLoginComplete matches it to reload
     * the list.
     */
    private static final int ADD_FRIENDS_LOGIN = 41;
    /**
     * Request code for the compose screen; onActivityResult finishes this screen when it returns
     * RESULT_OK.
     */
    private static final int SEND_SHARE = 8842;
    private Game game;
    private String source;

    private ShareStagingArea stagingArea;
    private GameShareView feedView;


    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_share);
        showHeaderBar();

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            game = (Game) extras.getParcelable("game");
            source = extras.getString("source");
        }

        // Each failed check returns right after finish(), so nothing below runs without a
        // registered user or a game.
        if(!CurrentUser.isRegistered()){
            Toast.makeText(this, "You must be logged in to share. How did you even get here?", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (game == null){
            Toast.makeText(this, "You must pick a game to share. How did you even get here?", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final ActionBarButton doneButton = new ActionBarButton(this, ActionBarButton.GREEN_BUTTON, "Next", 70);
        doneButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(GameShare.this, GameShareCompose.class);
                intent.putExtra("game", game);
                intent.putExtra("source", source);
                intent.putExtra("contacts", stagingArea.getContacts());
                startActivityForResult(intent, SEND_SHARE);
            }
        });

        stagingArea = (ShareStagingArea) findViewById(R.id.share_staging);
        stagingArea.setSizeChangeListener(new ShareStagingArea.SizeChangeListener(){
            public void onSizeChanged(int size){
                // Clearing first keeps Next from being added twice: going from 1 to 2 contacts
                // clears the bar and re-adds one button, and 0 contacts leaves the right section
                // empty.
                getHeyzapActionBar().clearActionButtons();
                if(size > 0){
                    getHeyzapActionBar().addToSectionRight(doneButton);
                }
            }
        });

        SpannableString s = new SpannableString(String.format("Share %s", game.getName()));
        // Index 6 is the length of "Share ", so only the game name is bold: "Share Chess" has
        // length 11, so characters 6 to 11 are bolded.
        s.setSpan(new StyleSpan(Typeface.BOLD), 6, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView ctaTitle = (TextView)findViewById(R.id.cta);
        ctaTitle.setText(s);

        Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.profile_picture_mask);
        SmartImage si = game.getIcon();
        si.addFilter(new Filters.Trim());
        si.addFilter(new Filters.RoundedCorners(10f));
        si.addFilter(new Filters.Mask(mask, 2, 2, 0, 2));

        SmartImageView icon = (SmartImageView)findViewById(R.id.game_icon);
        icon.setImage(si, R.drawable.game_loading, R.drawable.game_loading);

        feedView = (GameShareView)findViewById(R.id.friends_list);
        // The friend list is given the game and the same staging area that the Next button reads
        // its contacts from.
        feedView.onCreate(game, stagingArea);
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == SEND_SHARE && resultCode == Activity.RESULT_OK) {
            finish();
        }
        // This is checked separately from SEND_SHARE, and the super call below still runs for
        // every request code.
        if (requestCode == ADD_FRIENDS) {
            onRefresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered users go straight to the inherited add-friends flow; others are sent to sign in
     * under ADD_FRIENDS_LOGIN, and onLoginComplete handles that result.
     */
    public void onAddFriends(View view){
        if(CurrentUser.isRegistered()) {
            super.onAddFriends(view);
        } else {
            Analytics.event("game-share-add-friends-clicked");
            login(ADD_FRIENDS_LOGIN, "Sign in to find your friends!", true);
        }
    }

    public void onLoginComplete(int requestCode, int resultCode){
        if(requestCode == ADD_FRIENDS_LOGIN){
            Analytics.event("friends-tab-add-friends-login-success");
            onRefresh();
        }
    }

    /**
     * Clears and then reloads the friend list; it runs after sign-in and after the add-friends
     * request returns.
     */
    public void onRefresh(){
        feedView.clear();
        feedView.load();
    }

	public void done(View v){
	    finish();
	}
}
