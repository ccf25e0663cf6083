/*
 * Opens TwitterLoginActivity for a result and turns that result into one of three overridable
 * callbacks. show() starts the activity with REQUEST_TWITTER_LOGIN, and onActivityResult, reached
 * because the constructor registers with the HeyzapActivity, reads the optional "response" JSON
 * string and "error" Throwable extras before dispatching on the result code.
 */
package com.heyzap.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.TwitterLoginActivity;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class TwitterLogin implements PreferenceManager.OnActivityResultListener {
    public static final int REQUEST_TWITTER_LOGIN = 7923;
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_CANCEL = 2;

    private Activity context;

    public TwitterLogin(HeyzapActivity context) {
        this.context = context;
        context.registerActivityResultReceiver(this);
    }

    public void onError(Throwable err) {
        // can override me
    }

    public void onSuccess(JSONObject r) {
    }

    public void onCancel() {
    }
    
    public void show() {
        Intent intent = new Intent(context, TwitterLoginActivity.class);
        context.startActivityForResult(intent, REQUEST_TWITTER_LOGIN);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TWITTER_LOGIN) {
            // A missing intent or missing extras leave response and err null, so onSuccess and
            // onError may receive null; an unparseable response string is logged and also stays
            // null.
            Bundle bundle = data != null ? data.getExtras() : null;
            JSONObject response = null;
            Throwable err = null;
            
            if (bundle != null) {
                if (bundle.containsKey("response")) {
                    try {
                        response = new JSONObject(bundle.getString("response"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                
                if (bundle.containsKey("error")) {
                    err = (Throwable) bundle.get("error");
                }
            }
            
            switch (resultCode) {
                case RESULT_SUCCESS:
                    this.onSuccess(response);
                    break;
                case RESULT_ERROR:
                    this.onError(err);
                    break;
                case RESULT_CANCEL:
                    this.onCancel();
                    break;
                // Any result code other than the three constants above is reported as an error.
                default:
                    this.onError(new RuntimeException("Unknown result code"));
                    break;
            }
        }
        
        // Returns true even for request codes it did not handle.
        return true;
    }
}
