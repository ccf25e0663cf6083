package com.heyzap.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;

import org.json.heyzap.JSONObject;

/**
 * Asks for confirmation before posting a block request for username to "block".
 */
public class UserBlockDialog extends HeyzapDialog {
  private String username;
  private Context context;

  public UserBlockDialog(Context context, String username) {
    super(context, false);
    this.username = username;
    this.context = context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    View v = getLayoutInflater().inflate(R.layout.user_block_dialog, null);
    setView(v);

    ((TextView) findViewById(R.id.title)).setText(String.format("Block this user"));
    ((TextView) findViewById(R.id.block_text)).setText("If you block someone, you will not be able to see each other the next time you open Heyzap. " +
                                                       "To unblock them, go to Settings on Heyzap.com. " +
                                                       "Are you sure you want to block this user?");

    Analytics.event("block-user-dialog");

    addButton("Block", Color.BLACK, R.drawable.dialog_button_secondary, 11, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Analytics.event("block-user");
        HeyzapRequestParams params = new HeyzapRequestParams();
        // The server identifies the user to block by for_username.
        params.put("for_username", username);
        HeyzapRestClient.post(getContext(), "block", params, new HeyzapResponseHandler() {
          @Override
          public void onSuccess(JSONObject response) {
            // On success the Activity passed in as context is finished, so that context must be an
            // Activity.
            Toast.makeText(UserBlockDialog.this.getContext(), "This user is now blocked.", Toast.LENGTH_SHORT).show();
            ((Activity) UserBlockDialog.this.context).finish();
          }

          @Override
          public void onFailure(Throwable e) {
            // Failures are silently ignored
          }
        }.setLoadingText(getContext(), "Blocking..."));
        // The dialog closes right after the request starts and does not wait for the response. The
        // handler shows its own loading text.
        dismiss();
      }
    });

    addSecondaryButton("Cancel", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.event("block-cancel");
        cancel();
      }
    });
  }
}
