/*
 * Shows an overlay toast confirming a finished check-in. Tapping anywhere on its frame opens the
 * check-in hub for the game and hides the toast, while the close button only hides it. The
 * constructor inflates the layout, wires the listeners, styles the banner and background through
 * updateLayout for the current orientation, and logs a shown event with the game's package name.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class CheckinCompleteToast extends GameOverlayToast
{
    protected TextView nameText;
    protected Game game;
    
    private ImageView closeButton;
    private View popupView;

    public CheckinCompleteToast(Context context, Game game, JSONObject response)
    {
    	super(context);
    	setContentView(R.layout.popdown);
    	this.game = game;
    	
    	popupView = findViewById(R.id.popdown_frame);
    	
    	popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCheckinClick(view);
			}
		});
    	
    	nameText = (TextView) findViewById(R.id.banner_text);

        closeButton = (ImageView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        
        // This call must come after popupView and nameText are looked up, because updateLayout
        // changes both.
        updateLayout(isVertical());

        HashMap<String, String> analyticsParams = new HashMap<String, String>();
    	analyticsParams.put("packageName", game.getPackageName());
    	Analytics.event("popup-complete-shown", analyticsParams, 86400000);	
    }

    @Override
    public void updateLayout(boolean isVertical) {
        String gameName = game.getName();

        // The frame's background changes with orientation, so calling updateLayout again after a
        // rotation also swaps the drawable.
        int resource = isVertical ? R.drawable.checkin_vert_popdown : R.drawable.checkin_popdown;

        popupView.setBackgroundResource(resource);
        
        // For example, a horizontal layout with a 26-character name gives 12sp, while 25
        // characters gives 14sp; a vertical layout always gives 12sp.
        int fontSize = isVertical || (gameName.length() > 25) ? 12 : 14;
        nameText.setTextSize(fontSize);
        // Vertical layouts allow fewer characters before truncation: 25, against 40 for horizontal
        // ones.
        int maxLength = isVertical ? 25 : 40;
        String s = (isVertical && gameName.length() < 18) ? " " : " ";
        nameText.setText("You just checked in to" + s + StringUtils.truncate(gameName, maxLength) + "!");
    }

    public void onCheckinClick(View view){
        Analytics.eventWithUserState("popup-complete-clicked");
        Intent checkinActivity = new Intent(view.getContext(), CheckinHub.class);
        // SINGLE_TOP together with CLEAR_TOP reuses a hub that already exists in its task instead
        // of stacking a second copy. NEW_TASK allows launching from a context that is not an
        // activity.
        checkinActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                          Intent.FLAG_ACTIVITY_SINGLE_TOP |
                          Intent.FLAG_ACTIVITY_CLEAR_TOP);
        checkinActivity.putExtra("game", game);
        getContext().startActivity(checkinActivity);
        hide();
    }
}
