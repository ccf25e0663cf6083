package com.heyzap.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.onboarding.AddUsersActivity;
import com.heyzap.android.util.Analytics;

/**
 * Confirms skipping the add-friends step. OK opens the Play tab and closes the current activity.
 */
public class SkipAddUsersDialog extends HeyzapDialog {
  public SkipAddUsersDialog(Context context) {
    super(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    View v = getLayoutInflater().inflate(R.layout.skip_add_users_dialog, null);
    setView(v);
    
    addPrimaryButton("Cancel", new View.OnClickListener() {
      public void onClick(View v) {
        cancel();
      }
    });

    // The context the dialog was shown from must be an Activity, because it is cast and finished before the
    // dialog is cancelled.
    addSecondaryButton("OK, skip it", new View.OnClickListener() {
        public void onClick(View v) {
            Analytics.event("did-skip-add-friends");
            AddUsersActivity.launchPlayTab(HeyzapApplication.getContext());
            
            // Finish the activity showing this dialog
            ((Activity) activityContext).finish();
            cancel();
        }
      });
  }
}
