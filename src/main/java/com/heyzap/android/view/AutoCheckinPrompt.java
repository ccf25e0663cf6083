/*
 * Shows an overlay toast saying the player is being checked into a game automatically. Its edit
 * button opens the check-in form, and its close button just hides the toast. The constructor
 * inflates the layout, wires both buttons, sets the banner text through updateLayout for the
 * current orientation, and logs a shown event tagged with the game's package name.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.CheckinForm;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.StringUtils;

import java.util.HashMap;

public class AutoCheckinPrompt extends GameOverlayToast
{
    protected TextView nameText;
    protected Game game;
    
    private ImageView closeButton;

    public AutoCheckinPrompt(Context context, Game game)
    {
    	super(context);
    	setContentView(R.layout.popdown_alpha);
    	this.game = game;
    	
    	ImageButton editBtn = (ImageButton) findViewById(R.id.edit_checkin_button);
    	editBtn.setVisibility(View.VISIBLE);
    	editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onEditCheckinClick(view);
			}
		});
    	
    	nameText = (TextView) findViewById(R.id.banner_text);

        closeButton  = (ImageView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // This call must follow the game assignment and the nameText lookup, because updateLayout
        // reads both.
        updateLayout(isVertical());
        
        HashMap<String, String> analyticsParams = new HashMap<String, String>();
    	analyticsParams.put("packageName", game.getPackageName());
    	Analytics.event("popup-autocheckin-shown", analyticsParams);
    }

    @Override
    public void updateLayout(boolean isVertical) {
        String gameName = game.getName();
        // For example, any vertical layout or a 21-character name gives 12sp, while a horizontal
        // layout with a 20-character name gives 14sp.
        int fontSize = isVertical || (gameName.length() > 20) ? 12 : 14;
        nameText.setTextSize(fontSize);
        int maxLength = 35;
        // In a vertical layout, names longer than four characters go on a second line under the
        // label; shorter names, and every name in a horizontal layout, follow after a space.
        String s = (isVertical && gameName.length() > 4) ? "\n" : " ";  
        nameText.setText("Checking into" + s + StringUtils.truncate(gameName, maxLength, "..") + ".");
    }

    public void onEditCheckinClick(View view){
        result = 0;
        Analytics.eventWithUserState("popup-autocheckin-edit-clicked");
        Intent checkinActivity = new Intent(view.getContext(), CheckinForm.class);
        // NEW_TASK allows starting the form from a context that is not an activity. MULTIPLE_TASK
        // forces a fresh task on each launch, and EXCLUDE_FROM_RECENTS keeps that task out of the
        // recent-apps list.
        checkinActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                          Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                          Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        checkinActivity.putExtra("game", game);
        getContext().startActivity(checkinActivity);
        // The toast hides itself once the form is launched, so it does not stay over the form.
        hide();
    }
}
