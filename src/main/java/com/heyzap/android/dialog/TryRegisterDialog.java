package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.LoginSignupSplash;
import com.heyzap.android.activity.YouTab;
import com.heyzap.android.util.Analytics;

/**
 * Offers email sign-up instead of Facebook. Registration only starts when the context is a YouTab
 * or a LoginSignupSplash.
 */
public class TryRegisterDialog extends HeyzapDialog {
    private Context context;

    public TryRegisterDialog(Context context) {
        super(context);
        this.context = context;
    }
    
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        View v = getLayoutInflater().inflate(R.layout.bad_behavior_dialog, null);
        
        ((TextView) v.findViewById(R.id.title)).setText("Sign up without Facebook");
        ((TextView) v.findViewById(R.id.message)).setText("We'll never post on your wall without permission. Why don't you create an account instead?");
        setView(v);
        
        addSecondaryButton("Later", new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.event("dialog-register-email-back-cancel");
                TryRegisterDialog.this.cancel();
            }
        });
        
        addPrimaryButton("Do it!", new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.event("dialog-register-email-back-begin");
                // With any other context the button only logs the event and closes the dialog.
                // onDoRegister is given a null view.
                if(TryRegisterDialog.this.context instanceof YouTab) {
                    ((YouTab)TryRegisterDialog.this.context).onDoRegister(null); 
                }
                if(TryRegisterDialog.this.context instanceof LoginSignupSplash) {
                    ((LoginSignupSplash)TryRegisterDialog.this.context).onDoRegister(null); 
                }
                TryRegisterDialog.this.cancel();
            }
        });
    }
}
