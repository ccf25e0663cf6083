/*
 * Asks the user to log in to Facebook again, showing a caller-supplied message with Login and
 * Later buttons. When an activity context exists, Login builds a FacebookLogin whose callbacks
 * only log analytics, starts the connect flow and dismisses the dialog; Later logs and dismisses.
 * The login object is kept after dismissal so that activity results can reach it through
 * authorizeCallback.
 */
package com.heyzap.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.util.Analytics;

public class FacebookReauthDialog extends HeyzapDialog {
    
    FacebookLogin facebookLogin = null;   
    String message;
    
    public FacebookReauthDialog(Context context, String message) {
        super(context);
        this.message = message;
    }
    
    @Override
    public void show() {
        super.show();
        Analytics.event("facebook-reauth-dialog-shown");
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View shownDialog = getLayoutInflater().inflate(R.layout.facebook_reauth_dialog, null);
        setView(shownDialog);
        ((TextView) findViewById(R.id.message)).setText(message);
        
        addPrimaryButton("Login", new View.OnClickListener() {

            public void onClick(View v) {
                
                if (activityContext != null) {
                    facebookLogin = new FacebookLogin((Activity) activityContext) {
                        
                        @Override
                        public void onFacebookLogin(boolean newUser) {
                            Analytics.event("facebook-reauth-facebook-login");
                        }
                        
                        @Override
                        public void onError() {
                            Analytics.event("facebook-reauth-facebook-error");
                        }
                    };
                    
                    Analytics.event("facebook-reauth-dialog-login");
                    facebookLogin.launchFacebookConnect();
                }
                dismiss();
            }
        });
        
        addSecondaryButton("Later", new View.OnClickListener() {

            public void onClick(View v) {
                Analytics.event("facebook-reauth-dialog-later");
                dismiss();
            }
        });
    }
    
    /**
     * Forwards an activity result to the pending login, then drops the reference. A repeated call,
     * or one made when no login was started, therefore does nothing. Within this class, this is
     * the only path by which results reach the login.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (facebookLogin != null) {
            facebookLogin.authorizeCallback(requestCode, resultCode, data);
            facebookLogin = null;
        }
    }
}
