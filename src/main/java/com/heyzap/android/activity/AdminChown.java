/*
 * Submits an admin form to the "chown" endpoint with the admin's own username and password plus
 * another username. On success, the server's success message is held until a follow-up
 * "get_user_data" request returns. Only then is the message shown and the current user rebuilt
 * from that response. A failed post shows a generic toast.
 */
package com.heyzap.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class AdminChown extends HeyzapActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_chown);
	}
	
	public void submit(View v) {
		String yourUsername = ((EditText)findViewById(R.id.your_username)).getText().toString();
		String yourPassword = ((EditText)findViewById(R.id.your_password)).getText().toString();
		String usernameToOwn = ((EditText)findViewById(R.id.username_to_own)).getText().toString();
		
		HeyzapRequestParams params = new HeyzapRequestParams();
		params.put("admin_user", yourUsername);
		params.put("password", yourPassword);
		params.put("new_user", usernameToOwn);
		
		HeyzapRestClient.post(this, "chown", params, new HeyzapResponseHandler() {
			@Override
			public void onCacheSuccess(String responseString) {
				return;
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// A response without success_message throws, is only printed, and skips the
					// user refresh.
					String msg = response.getString("success_message");
					updateCurrentUser(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onFailure(Throwable t) {
				Toast.makeText(AdminChown.this, "Something went wrong!", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * msg is final so the anonymous handler can show it once the second request completes.
	 */
	private void updateCurrentUser(final String msg) {
		HeyzapRestClient.get(this, "get_user_data", new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Toast.makeText(AdminChown.this, msg, Toast.LENGTH_LONG).show();
				CurrentUser.setFromJson(response);
			}
		});
	}
}
