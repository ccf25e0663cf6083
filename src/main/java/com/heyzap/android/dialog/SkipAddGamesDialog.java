package com.heyzap.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.onboarding.AddUsersActivity;
import com.heyzap.android.util.Analytics;

import java.util.HashMap;

/**
 * Confirms skipping the add-games step. OK moves on to AddUsersActivity and finishes the current
 * activity.
 */
public class SkipAddGamesDialog extends HeyzapDialog {
  private HashMap<String, String> analyticProperties;

  public SkipAddGamesDialog(Context context, HashMap<String, String> analyticProperties) {
    super(context);
    this.analyticProperties = analyticProperties;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    View v = getLayoutInflater().inflate(R.layout.skip_add_games_dialog, null);
    setView(v);
    
    addPrimaryButton("Cancel", new View.OnClickListener() {
        public void onClick(View v) {
            cancel();
        }
      });

    addSecondaryButton("OK, skip it", new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(HeyzapApplication.getContext(), AddUsersActivity.class);
            // NEW_TASK allows starting from a non-activity context. CLEAR_TOP with SINGLE_TOP
            // reuses an existing AddUsersActivity instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);
            Analytics.event("games-skipped", analyticProperties);
            // The activity showing the dialog is cast to Activity, so this dialog must be shown
            // from an Activity.
            cancel();
            ((Activity) activityContext).finish();
        }
    });
  }
}
