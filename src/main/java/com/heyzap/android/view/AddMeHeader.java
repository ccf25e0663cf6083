/*
 * Shows a game's icon and name above a username area that switches between a display frame holding
 * the saved player id and an edit prompt. The add button and the keyboard submit action share one
 * listener. It either restores the display, warns about an empty name, asks an unregistered user
 * to log in, or posts to create_game_identity or delete_game_identity. On success it updates the
 * Game, switches back to the display frame and notifies the optional PlayerIdSetListener. playerId
 * holds the last confirmed identity and is what back handling falls back to.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Logger;

import org.json.heyzap.JSONObject;

public class AddMeHeader extends FrameLayout {
    public interface PlayerIdSetListener {
        public void onPlayerIdSet(String new_id);
    }

    private PlayerIdSetListener userIDSetListener;
    private String playerId;
    private HeyzapEditText gameIdPrompt;

    /**
     * Decoded in the constructor before setGame, which hands it to the icon's Mask filter.
     */
    private Bitmap iconMask;

    public AddMeHeader(Context context, final Game game) {
        super(context);
        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(vi.inflate(R.layout.add_me_header, null));

        // Always null at this point in a new instance, so each header decodes the mask once.
        if (iconMask == null) {
            iconMask = BitmapFactory.decodeResource(getResources(),
                    R.drawable.profile_picture_mask);
        }

        setGame(game);
    }

    public void setGame(final Game game){
        // Filters are added in order: trim, round the corners with radius 10, then apply the
        // profile mask.
        SmartImage icon = game.getIcon();
        icon.addFilter(new Filters.Trim());
        icon.addFilter(new Filters.RoundedCorners(10));
        icon.addFilter(new Filters.Mask(iconMask));
        ((SmartImageView)findViewById(R.id.game_icon)).setImage(icon);
        ((TextView)findViewById(R.id.game_name)).setText(game.getName());
        ((TextView)findViewById(R.id.player_id_prompt_label)).setText(
                String.format("Find people to play on %s. But first, enter your %s username so others can find you.", game.getName(), game.getName())
                );

        final HeyzapButton addButton = (HeyzapButton) findViewById(R.id.add_button);
        gameIdPrompt = (HeyzapEditText) findViewById(R.id.player_id_prompt);
        gameIdPrompt.setHint(String.format("Game Username",game.getName()));
        gameIdPrompt.setIndicatorIcon(R.drawable.input_bubble);

        // An empty identity with a saved playerId takes the third branch and calls
        // delete_game_identity; for example saved "bob" and empty text sends a delete.
        final OnClickListener addListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String identity = gameIdPrompt.getText().toString();

                // Nothing to send if the identity is unchanged, or if both
                // the playerId and the prompt are empty
                if (identity.equals(playerId)) {
                    setPlayerId(identity);
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(gameIdPrompt.getWindowToken(), 0);
                }
                else if ((playerId == null || playerId.length() == 0) && (identity == null || identity.length() == 0)) {
                    Toast.makeText(getContext(), "You have to provide a name for people to add you", Toast.LENGTH_SHORT).show();
                }
                else if (CurrentUser.isRegistered()){
                    HeyzapRequestParams params = new HeyzapRequestParams();

                    params.put("game_context_package", game.getPackageName());
                    params.put("identity", identity);

                    String endpoint;
                    if (identity.length() == 0) {
                        endpoint = "delete_game_identity";
                    }
                    else {
                        endpoint = "create_game_identity";
                    }

                    HeyzapRestClient.post(getContext(), endpoint, params, new HeyzapResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject jobj) {
                            // An empty identity is stored on the Game as null. setPlayerId("")
                            // below then reopens the prompt, so after a clear the edit field stays
                            // visible.
                            game.setPlayerIdentity(identity.length() == 0 ? null : identity);
                            Logger.log("success", jobj);
                            findViewById(R.id.player_id_prompt_frame).setVisibility(GONE);
                            setPlayerId(identity);
                            if (userIDSetListener != null) {
                                userIDSetListener.onPlayerIdSet(identity);
                            }

                            // close the keyboard if the gameIdPrompt has focus
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(gameIdPrompt.getWindowToken(), 0);
                        }
                        @Override
                        public void onFailure(Throwable e){
                            Logger.log("success", e);
                        }
                    }.setLoadingText(
                            getContext(),
                            String.format("%s Username...",
                                (identity.length() == 0 ?
                                 "Clearing" : "Setting")))
                            );
                } else{
                    ((HeyzapActivity)getContext()).login("Sign up to use Add Me!");
                }
            }
        };

        // Opens the edit prompt and focuses it without touching the saved playerId.
        View.OnClickListener changeListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                promptUserId();
                gameIdPrompt.focus();
            }
        };

        findViewById(R.id.change_button).setOnClickListener(changeListener);

        // Routes the keyboard submit action through the same add logic as tapping the button.
        gameIdPrompt.setSubmitHandler(new HeyzapEditText.SubmitHandler(){
            @Override
            public void onSubmit(TextView v){
                addListener.onClick(addButton);
            }
        });
        addButton.setOnClickListener(addListener);
    }

    /* return true if the header can handle the back button */
    public boolean handleBackButton() {
        // Consumes back only while editing an existing id. Re-applying the saved playerId resets
        // the prompt text, discarding edits, and switches back to the display frame.
        if (playerId != null &&
                playerId.length() != 0 &&
                findViewById(R.id.player_id_prompt_frame).getVisibility() == VISIBLE) {
            this.setPlayerId(playerId);
            return true;
        }
        else {
            return false;
        }
    }
    
    public String getPlayerId(){
        return playerId;
    }

    public void setPlayerIdSetListener(PlayerIdSetListener l) {
        userIDSetListener = l;
    }

    /**
     * newPlayerId must be non-null, because length() is called on it. Both the display label and
     * the prompt text are set; an empty id opens the prompt instead of showing the display frame.
     */
    public void setPlayerId(String newPlayerId) {
        playerId = newPlayerId;
        ((TextView)findViewById(R.id.player_id)).setText(playerId);
        ((HeyzapEditText)findViewById(R.id.player_id_prompt)).setText(playerId);
        if (playerId.length() == 0) {
            promptUserId();
        }
        else {
            findViewById(R.id.player_id_frame).setVisibility(VISIBLE);
            findViewById(R.id.player_id_prompt_frame).setVisibility(GONE);
        }
    }

    public void promptUserId() {
        findViewById(R.id.player_id_frame).setVisibility(GONE);
        findViewById(R.id.player_id_prompt_frame).setVisibility(VISIBLE);
    }

    public void focusPrompt() {
        promptUserId();
        gameIdPrompt.focus();
    }

    /**
     * gameIdPrompt was looked up by R.id.player_id_prompt, so both calls clear the same field.
     * Frame visibility is left unchanged.
     */
    public void clearPlayerId() {
        gameIdPrompt.setText("");
        ((HeyzapEditText)findViewById(R.id.player_id_prompt)).setText("");
        playerId = null;
    }

    /**
     * Like focusPrompt, but also shows the error_username hint asking for a username first.
     */
    public void promptPlayerId() {
        promptUserId();
        gameIdPrompt.focus();
        HeyzapTextView tv = (HeyzapTextView) findViewById(R.id.error_username);
        tv.setVisibility(View.VISIBLE);
        tv.setText("first enter your game username");
    }
}
