/*
 * Collects free text from the signed-in user, with optional Facebook and Twitter share toggles,
 * and returns it to the calling activity. onCreate calls init, which either sends a signed-out
 * user to login and finishes, or reads the intent extras through handleIntents and then builds the
 * done button, text field, character counter and toggles. The done button, the keyboard send
 * action and the field's cancel handler all end in onDone(boolean). That method trims the text and
 * finishes with result TEXT_ENTRY_DONE carrying "text", "facebook" and "twitter" extras. The
 * toggle flags are changed by onFacebook/onTwitter or by a successful connect flow, whose activity
 * results are forwarded in onActivityResult.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.TwitterLogin;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.ActionBarButton;
import com.heyzap.android.view.HeyzapEditText;

import org.json.heyzap.JSONObject;

public class UserTextEntryForm extends HeyzapActivity {

	/**
	 * Result code set only on a non-cancel finish from onDone; cancel and back finish without
	 * setting it.
	 */
	public static final int TEXT_ENTRY_DONE = 611;

	private String placeholder = "";
	/**
	 * Zero or negative means no limit: only a value above zero turns on truncation, the counter
	 * and the max length.
	 */
	private int charLimit = 0;
	private String text = "";
	private boolean allowsEmpty = false;
	private String buttonText = "Done";
	private boolean showSocial = false;
	private boolean facebookEnabled = false;
	private boolean twitterEnabled = false;
	
	/**
	 * Kept so onActivityResult can forward results to a running connect flow; each stays null
	 * until its flow is first started.
	 */
	FacebookLogin facebookLogin;
	TwitterLogin twitterLogin;

	private HeyzapEditText textField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_text_entry_form);

		showHeaderBar();

		init();
	}

	/**
	 * Each field keeps its default unless its key is present, so a caller may pass any subset;
	 * "maxLength" fills charLimit.
	 */
	private void handleIntents() {
		if (getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			if(extras.containsKey("placeholder"))
				this.placeholder = extras.getString("placeholder");
			if(extras.containsKey("maxLength"))
				this.charLimit = extras.getInt("maxLength");
			if(extras.containsKey("text"))
				this.text = extras.getString("text");
			if(extras.containsKey("allowsEmpty"))
				this.allowsEmpty = extras.getBoolean("allowsEmpty");
			if(extras.containsKey("buttonText"))
				this.buttonText = extras.getString("buttonText");
			if(extras.containsKey("showSocial"))
				this.showSocial = extras.getBoolean("showSocial");
		}
	}

	private void init() {
		// With no current user, login is started and this form finishes before any view is
		// configured, so textField is never assigned.
		if (CurrentUser.get() == null) {
			login("Login to Heyzap");
			finish();
		} else {

			handleIntents();

			final ActionBarButton doneButton = new ActionBarButton(this, ActionBarButton.GREEN_BUTTON, buttonText);
			doneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onDone(false);
				}
			});
			// Swaps the bar's default contents for the done button; clearSectionRightOnResume
			// returning false keeps it from being cleared again on resume.
			this.getHeyzapActionBar().clearSectionCenter();
			this.getHeyzapActionBar().clearSectionRight();
			this.getHeyzapActionBar().addToSectionRight(doneButton);
			SmartImageView img = (SmartImageView)findViewById(R.id.user_icon);
			img.setImage(CurrentUser.get().getSmallStreamIcon(), R.drawable.default_user_photo);
			
			
			
			textField = (HeyzapEditText) findViewById(R.id.textfield);
			textField.setTextEntryBackgroundResource(R.drawable.bkg_status_bar_textbox);
			float density = this.getResources().getDisplayMetrics().density;
			textField.setFillParent();
			textField.setMultiLine();
			textField.focus();
			textField.setImeOptions(EditorInfo.IME_ACTION_SEND);
			textField.capitalizeSentences();
			textField.setHint(placeholder);
			textField.setText(text);
			textField.setCursorVisible(true);
			textField.setCursorAtEnd();
			textField.setSubmitHandler(new HeyzapEditText.SubmitHandler() {
				public void onSubmit(TextView v) {
					onDone(false);
				}
			});
			
			// A pre-filled text longer than the limit is cut first, e.g. limit 140 with 150
			// characters keeps the first 140 and the counter starts at 0; afterwards the counter
			// shows limit minus the current length after every edit.
			if (charLimit > 0) {
				if(text.length() > charLimit) {
					text = text.substring(0, charLimit);
					textField.setText(text);
				}
				final TextView remainingCharsTextView = (TextView) findViewById(R.id.remaining_chars);
				remainingCharsTextView.setText(String.format("%s", (charLimit - text.length())));
				remainingCharsTextView.setVisibility(View.VISIBLE);
				textField.setMaxLength(charLimit);
				textField.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						int remainingChars = charLimit - s.length();
						remainingCharsTextView.setText(String.format("%s", remainingChars));
					}
				});
			}

			// The field is emptied before onDone(true), so the cancel path skips the empty-text
			// toast and finishes without setting a result.
			textField.setCancelHandler(new HeyzapEditText.CancelHandler() {
				public void onCancel() {
					textField.setText("");
					onDone(true);
				}
			});
			
			LinearLayout socialContainer = (LinearLayout)findViewById(R.id.social_container);
			// The toggle states below are computed even when hidden; onDone reports them only when
			// showSocial is true.
			socialContainer.setVisibility(this.showSocial ? View.VISIBLE : View.GONE);
			
			ImageView facebookButton = (ImageView)findViewById(R.id.facebook_button);
			// Starts selected only for a registered user whose Facebook account is connected and
			// whose stored share default for it is on.
			if (CurrentUser.isRegistered() && CurrentUser.get().isFacebookConnected() && CurrentUser.isShareDefault("facebook")) {
				facebookEnabled = true;
				facebookButton.setImageResource(R.drawable.button_facebook_sel);
			} else {
				facebookEnabled = false;
				facebookButton.setImageResource(R.drawable.button_facebook);
			}
			
			ImageView twitterButton = (ImageView)findViewById(R.id.twitter_button);
			// Same rule as Facebook, applied to the Twitter connection and share default.
			if (CurrentUser.isRegistered() && CurrentUser.get().isTwitterConnected() && CurrentUser.isShareDefault("twitter")) {
				twitterEnabled = true;
				twitterButton.setImageResource(R.drawable.button_twitter_sel);
			} else {
				twitterEnabled = false;
				twitterButton.setImageResource(R.drawable.button_twitter);
			}
			
		}
	}

	@Override
	public boolean clearSectionRightOnResume() {
		return false;
	}

	@Override
	public boolean showNotificationButton() {
		return false;
	}

	/**
	 * View-taking overload so it can serve as a click handler; always takes the non-cancel path.
	 */
	public void onDone(View v) {
		onDone(false);
	}
	
	/**
	 * Three cases: selected turns it off and stores the default as off; not connected starts the
	 * connect flow, which selects it on success; connected but off selects it and stores the
	 * default as on.
	 */
	public void onFacebook(View v) {
		ImageView facebookButton = (ImageView)findViewById(R.id.facebook_button);
		if (facebookEnabled) {
			facebookEnabled = false;
			facebookButton.setImageResource(R.drawable.button_facebook);
			CurrentUser.setShareDefault("facebook", false);
		} else if (!CurrentUser.get().isFacebookConnected()) {
			doFacebookConnect();
		} else {
			CurrentUser.setShareDefault("facebook", true);
			facebookEnabled = true;
			facebookButton.setImageResource(R.drawable.button_facebook_sel);
		}
	}
	
	/**
	 * Mirrors onFacebook for Twitter, with the connect flow in doTwitterConnect.
	 */
	public void onTwitter(View v) {
		ImageView twitterButton = (ImageView)findViewById(R.id.twitter_button);
		if (twitterEnabled) {
			twitterEnabled = false;
			twitterButton.setImageResource(R.drawable.button_twitter);
			CurrentUser.setShareDefault("twitter", false);
		} else if (!CurrentUser.get().isTwitterConnected()) {
			doTwitterConnect();
		} else {
			twitterEnabled = true;
			twitterButton.setImageResource(R.drawable.button_twitter_sel);
			CurrentUser.setShareDefault("twitter", true);
		}
	}

	/**
	 * The text is trimmed before the check, so "   " counts as empty and, when not cancelling and
	 * allowsEmpty is false, only shows a toast and leaves the form open; otherwise each share flag
	 * is true only if both its toggle and showSocial are on.
	 */
	protected void onDone(boolean cancel) {
		textField.unfocus();

		Intent data = new Intent();
		// This local shadows the text field member and holds what the user typed now, not the
		// pre-filled value.
		String text = String.valueOf(textField.getText());

		// Check for empty
		text = text.trim();
		if (text.length() == 0 && !cancel && !allowsEmpty) {
			Toast.makeText(this, "Your message is empty.", Toast.LENGTH_SHORT).show();
		} else {
			Analytics.event("user-text-entry-form-cancel");

			data.putExtra("text", text);
			data.putExtra("facebook", (facebookEnabled && showSocial));
			data.putExtra("twitter", (twitterEnabled && showSocial));

			if (!cancel) {
				setResult(TEXT_ENTRY_DONE, data);
			}
			finish();
		}
	}

	/**
	 * Back logs a cancel event and closes without a result, as the cancel handler does.
	 */
	@Override
	public void onBackPressed() {
		textField.unfocus();
		Analytics.event("user-text-entry-form-cancel");
		super.onBackPressed();
		finish();
	}
	
	/**
	 * A new helper is built on each call and stored in the field so onActivityResult can deliver
	 * the login result to it.
	 */
	private void doFacebookConnect() {
	    facebookLogin = new FacebookLogin(this) {
			@Override
			public void onFacebookLogin(boolean newUser) {
				ImageView facebookButton = (ImageView)UserTextEntryForm.this.findViewById(R.id.facebook_button);
				facebookButton.setImageResource(R.drawable.button_facebook_sel);
				facebookEnabled = true;
				CurrentUser.setShareDefault("facebook", true);
			}
	    	
			@Override
	    	public void onClick() {
				Analytics.event("user-text-entry-form-facebook-registered-begin");
			}
			@Override
	    	public void onError() {
		        Analytics.event("user-text-entry-form-facebook-registration-error");
			}
			@Override
			public void onCancel() {
				// The base cancel handling runs before the event is logged.
				super.onCancel();
		        Analytics.event("user-text-entry-form-facebook-registered-cancel");
			}
	    };
		facebookLogin.launchFacebookConnect();	    
	}
	
	/**
	 * On success the toggle is selected and the share default stored, as a direct tap would do
	 * once connected; errors and cancels only log events.
	 */
	private void doTwitterConnect() {
		twitterLogin = new TwitterLogin(this) {
			public void onSuccess(JSONObject response) {
				Analytics.event("user-text-entry-form-twitter-success");
				ImageView twitterButton = (ImageView)UserTextEntryForm.this.findViewById(R.id.twitter_button);
				twitterEnabled = true;
				twitterButton.setImageResource(R.drawable.button_twitter_sel);
				CurrentUser.setShareDefault("twitter", true);
			}
			
			public void onError(Throwable err) {
				Analytics.event("user-text-entry-form-twitter-error");
			}
			
			public void onCancel() {
				Analytics.event("user-text-entry-form-twitter-cancel");
			}
		};
		twitterLogin.show();
	}
	
	/**
	 * Forwards every result to each helper that has been created; both can be non-null once both
	 * connect flows have been started.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (this.facebookLogin != null) {
			this.facebookLogin.authorizeCallback(requestCode, resultCode, data);
		}
		if (this.twitterLogin != null) {
			this.twitterLogin.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
