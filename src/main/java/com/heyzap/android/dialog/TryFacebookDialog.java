package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.util.ContactCache;

/**
 * Prompts for Facebook connect with a title and description from the caller. It reuses the
 * bad_behavior_dialog layout.
 */
public class TryFacebookDialog extends HeyzapDialog {
  private Context context;
  private FacebookLogin facebookLogin;
  private String description;
  private String title;

  public TryFacebookDialog(Context context, FacebookLogin facebookLogin,  String title, String description) {
    super(context);
    this.context = context;
    this.facebookLogin = facebookLogin;
    this.title = title;
    this.description = description;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    View rateDialog = getLayoutInflater().inflate(R.layout.bad_behavior_dialog, null);

    TextView titleView = (TextView) rateDialog.findViewById(R.id.title);
    titleView.setText(title);
    TextView messageView = (TextView) rateDialog.findViewById(R.id.message);
    messageView.setText(description);

    setView(rateDialog);

    addSecondaryButton("Later", new View.OnClickListener() {
      public void onClick(View v) {
        TryFacebookDialog.this.cancel();
      }
    });


    // Connect uses the blue primary button drawable. Later is the secondary button.
    addPrimaryButton("Connect", new View.OnClickListener() {
      public void onClick(View v) {
        // The phone number and email are added to the login params before onClick and
        // launchFacebookConnect, so the connect request carries them.
        facebookLogin.addParams("phone_number", ContactCache.getPhoneNumber());
        facebookLogin.addParams("email", ContactCache.getEmailAddress());
        facebookLogin.onClick();
        facebookLogin.launchFacebookConnect();
        TryFacebookDialog.this.cancel();
      }
    }, R.drawable.dialog_button_primary_blue);



  }
}
