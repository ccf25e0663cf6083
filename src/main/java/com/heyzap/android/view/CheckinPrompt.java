/*
 * Shows a game overlay prompt for one game. A state of 0 or below offers a checkin button; a
 * higher state reports the checkin and offers explore and edit buttons instead. Each of these
 * buttons logs an analytics event, starts an activity with the game as an extra and hides the
 * prompt, while the close button only hides it. updateLayout sets the banner's size and wording
 * from the orientation and the game name's length.
 */
package com.heyzap.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.CheckinForm;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.StringUtils;

public class CheckinPrompt extends GameOverlayToast{

  public static final int CHECKIN_SHOW = 0;
  public static final int CHECKIN_AUTO = 1;
  public static final int CHECKIN_DONE = 2;

  /**
   * A value above 0 selects the post-checkin buttons and the "You checked into" wording; 0 or
   * below selects the checkin button and "Welcome to".
   */
  private int checkinState = 0; // 0 shows checkin

  protected Game game;

  private ImageView closeButton;
  protected TextView nameText;

  public CheckinPrompt (Context context, Game new_game, int new_checkinState) {
    super(context);
    checkinState = new_checkinState;

    setContentView(R.layout.popdown_alpha);

    game = new_game;

    Button checkinBtn = (Button) findViewById(R.id.checkin_button);
    Button exploreBtn = (Button) findViewById(R.id.explore_heyzap_button);
    ImageButton editBtn = (ImageButton) findViewById(R.id.edit_checkin_button);
    exploreBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        onExploreHeyzapClick(view);
      }
    });
    editBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        onEditCheckinClick(view);
      }
    });
    checkinBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        onCheckinClick(view);
      }
    });

    if (checkinState > 0) {
      exploreBtn.setVisibility(View.VISIBLE);
      editBtn.setVisibility(View.VISIBLE);
    } else {
      checkinBtn.setVisibility(View.VISIBLE);
    }

    nameText = (TextView) findViewById(R.id.banner_text);

    closeButton = (ImageView) findViewById(R.id.close_button);
    closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        hide();
      }
    });

    // Called last because updateLayout reads both game and nameText, which are assigned above.
    updateLayout(isVertical());
  }

  @Override
  public void updateLayout(boolean isVertical) {
    super.updateLayout(isVertical);

    String gameName = game.getName();
    int textSize = 12;
    // Vertical screens, or names over 20 characters, get size 12; an 11-character name on a
    // horizontal screen gets 14.
    if (isVertical || gameName.length() > 20) {
      textSize = 12;
    } else {
      textSize = 14;
    }
    nameText.setTextSize(textSize);

    int maxLength = 35;

    String seperator = " ";
    // On vertical screens a name longer than 4 characters goes on its own line; shorter names stay
    // after a space.
    if (isVertical && gameName.length() > 4) {
      seperator = "\n";
    }

    if (checkinState > 0) {
      nameText.setText("You checked into " + seperator + StringUtils.truncate(gameName, maxLength, "..") + ".");
    } else {
      nameText.setText("Welcome to" + seperator + StringUtils.truncate(gameName, maxLength, "..") + ".");
    }
  }

  public void onCheckinClick(View view) {
    Analytics.eventWithUserState("popup-checkin-clicked");
    Intent checkinActivity = new Intent(view.getContext(), CheckinForm.class);
    // NEW_TASK lets the start work from a context that is not an Activity. CLEAR_TOP with
    // SINGLE_TOP reuses a CheckinForm already in the task instead of stacking another.
    // EXCLUDE_FROM_RECENTS keeps the form off the recent-apps list.
    checkinActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
        Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    checkinActivity.putExtra("game", game);
    getContext().startActivity(checkinActivity);

    hide();
  }

  public void onEditCheckinClick(View v) {
    // Only this path sets the result to cancelled and passes fromPrompt=true to the form.
    result = Activity.RESULT_CANCELED;
    Analytics.eventWithUserState("popup-autocheckin-edit-clicked");
    Intent checkinActivity = new Intent(v.getContext(), CheckinForm.class);
    checkinActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
        Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    checkinActivity.putExtra("fromPrompt", true);
    checkinActivity.putExtra("game", game);
    getContext().startActivity(checkinActivity);

    hide();
  }

  public void onExploreHeyzapClick(View view) {
    Analytics.eventWithUserState("popup-autocheckedin-explore-clicked");
    Intent checkinActivity = new Intent(view.getContext(), CheckinHub.class);
    // Unlike the form, the hub is not excluded from recent apps.
    checkinActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
        Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_CLEAR_TOP);
    checkinActivity.putExtra("game", game);
    getContext().startActivity(checkinActivity);

    hide();
  }
}
