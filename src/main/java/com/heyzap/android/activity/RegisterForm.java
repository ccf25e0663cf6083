/*
 * Runs the sign-up screen: it gathers username, email, age, password, an optional bio and an
 * optional profile photo, checks them locally, and posts them to the "register" endpoint. onCreate
 * sets up the fields, moves focus from one field to the next, cleans up the age field and opens
 * the photo picker, and onResume adds a Done button that calls onRegisterSubmit. Every problem,
 * whether found locally or returned by the server, goes to onError, which shows a dialog and logs
 * an analytics failure event. A preloaded icon, a gallery pick or the dev fill all set userIcon,
 * which is sent as image_data. A status of 200 leads to registrationCompleted.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.dialog.ErrorDialog;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.onboarding.AddGamesActivity;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.ImageUtils;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.OnImeNextListener;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarButton;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.HeyzapEditText;

import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.heyzap.JSONObject;

public class RegisterForm extends HeyzapActivity {
    
    /**
     * Request code for the gallery picker, so onActivityResult can tell that result apart from
     * others.
     */
    public static final int ReqCodePickImage = 2;
    /**
     * Result code this activity hands back to its caller through setResult in
     * registrationCompleted.
     */
    public static final int SIGNUP_SUCCESS = 11;

    /**
     * These messages also act as keys: onError compares with equals, so a server "message" that
     * matches one of them exactly gets the same dialog and failure type as a local check, and any
     * other text is logged as "unknown" with no dialog.
     */
    static final String USERNAME_TAKEN = "Username has already been taken";
    static final String USERNAME_CHARS = "Username should only use letters, numbers and _+.- please.";
    static final String USERNAME_SHORT = "Username is too short (minimum is 3 characters)";
    static final String USERNAME_BLANK = "Username is blank";

    static final String EMAIL_INVALID = "Email should look like an email address.";
    static final String EMAIL_TAKEN = "Email has already been taken";
    static final String EMAIL_BLANK = "Email is blank";

    static final String AGE_BLANK = "Age is blank";
    static final String AGE_LOW = "You must be at least 13 years old to register";

    static final String PASSWORD_BLANK = "Password is blank";
    static final String PASSWORD_SHORT = "Password is too short (minimum is 4 characters)";

    
    public final Pattern VALID_EMAIL_ADDRESS_PATTERN = 
        Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                        "\\@" +
                        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                        "(" +
                        "\\." +
                        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                        ")+");

    /**
     * Uses the same characters as the email local part; the three-character minimum is checked
     * separately in isReadyForSubmission.
     */
    public final Pattern VALID_USERNAME_PATTERN =
        Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}");

    /**
     * One to four digits. The empty string does not match, so the age watcher also runs on an
     * empty field.
     */
    public final Pattern VALID_AGE_PATTERN =
        Pattern.compile("[0-9]{1,4}");

    HeyzapEditText usernameField;
    HeyzapEditText  emailField;
    HeyzapEditText  passwordField;
    HeyzapEditText  ageField;
    HeyzapEditText  bioField;

    /**
     * Bitmap that gets uploaded as image_data; null means no photo is sent.
     */
    Bitmap userIcon;

    /**
     * Only adds an extra analytics event when registration succeeds.
     */
    private boolean fromDialog = false;
    /**
     * When true, registrationCompleted also calls Analytics.onInitialRegistration.
     */
    private boolean fromInitialLoad;

    FacebookLogin facebookLogin;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.register_form);

		// Extras can be null when the activity is started without any; both flags then stay false.
		Bundle myIntentProperties = getIntent().getExtras();
        if (myIntentProperties != null) {
            fromDialog = myIntentProperties.getBoolean("from_dialog", false);
            fromInitialLoad = myIntentProperties.getBoolean("fromInitialLoad", false);
        }

        // The header bar is only created here in portrait, but onResume creates it anyway if it is
        // missing.
        if(getOrientation() == Configuration.ORIENTATION_PORTRAIT){
            showHeaderBar();
        }

        // Track when registration began
        Analytics.event("registration-begin");

        userIcon = null;

        // Logs, for unregistered users only, whether a profile icon from contacts was found; the
        // same icon is shown further down.
        if ( ! CurrentUser.isRegistered()) {
            if (CurrentUser.getLocalProfileIcon() == null) {
                Analytics.event("user-icon-failed-from-contacts");
            } else {
                Analytics.event("user-icon-success-from-contacts");
            }
        }


        usernameField = (HeyzapEditText) findViewById(R.id.username);    
        usernameField.setIndicatorIcon(R.drawable.icon_user);
        usernameField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        emailField    = (HeyzapEditText) findViewById(R.id.email);   
        // The email field is prefilled from the contact cache so the user may not need to type it.
        emailField.setText(ContactCache.getEmailAddress());   
        emailField.setIndicatorIcon(R.drawable.icon_message);
        emailField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        ageField  = (HeyzapEditText) findViewById(R.id.age);    
        ageField.setIndicatorIcon(R.drawable.icon_birthday);
        ageField.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordField = (HeyzapEditText) findViewById(R.id.password);   
        passwordField.setIndicatorIcon(R.drawable.icon_private_onboard);   
        passwordField.setAsPasswordField();
        passwordField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Pressing the keyboard's submit key in the password field takes the same path as the Done
        // button; exceptions are printed instead of ending the activity.
        passwordField.setSubmitHandler(new HeyzapEditText.SubmitHandler() {
            @Override
            public void onSubmit(TextView v) {
                try {
                    onRegisterSubmit(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        bioField = (HeyzapEditText) findViewById(R.id.bio);  
        if(bioField != null){
            bioField.setIndicatorIcon(R.drawable.icon_pencil_onboard);
            bioField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        
        // The keyboard's "next" key moves focus username → email → age → password, then to bio
        // only when the layout has a bio field.
        usernameField.textEntry.setOnEditorActionListener(new OnImeNextListener(emailField.textEntry));
        emailField.textEntry.setOnEditorActionListener(new OnImeNextListener(ageField.textEntry));
        ageField.textEntry.setOnEditorActionListener(new OnImeNextListener(passwordField.textEntry));
        if(bioField != null){
            passwordField.textEntry.setOnEditorActionListener(new OnImeNextListener(bioField.textEntry));
        }
        // Whenever the age text is not 1–4 digits, it strips every non-digit and cuts the result
        // to 4 chars. For example "12a45" becomes "1245" and "12345" becomes "1234". The replace
        // calls afterTextChanged again, which now sees a valid value and leaves it alone.
        ageField.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void afterTextChanged(Editable s) {
                    if (!VALID_AGE_PATTERN.matcher(s).matches()) {
                        String nums = s.toString().replaceAll("[^0-9]", "");
                        if(nums.length() >= 4){
                            nums = nums.substring(0, 4);
                        }
                        s.replace(0, s.length(), nums);
                    }
                }
            });

        ImageView view  = (ImageView) findViewById(R.id.profile_photo);
        findViewById(R.id.profile_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setProfilePhoto(); 
                }
            });
        findViewById(R.id.terms_of_use).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browser = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.appmaker.example/legal/terms"));
                startActivity(browser);
            }
        });

        // Keeps the soft keyboard closed when the form first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The preloaded icon is both shown and stored in userIcon, so it is uploaded even if the
        // user never picks a photo.
        Bitmap preloadedProfileIcon = CurrentUser.getLocalProfileIcon();
        if (preloadedProfileIcon != null) {
            setProfilePhotoDrawableFromBitmap(preloadedProfileIcon);
            userIcon = preloadedProfileIcon;
        }

        // Locks the form to portrait, which makes the landscape thumbnail size rarely needed.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is created if missing and then cleared, so running onResume again does
        // not add a second Done or back button.
        ActionBarView actionBar = getHeyzapActionBar();
        if (actionBar==null){
            showHeaderBar();
            actionBar = getHeyzapActionBar();
        }
        actionBar.clearSectionLeft();
        actionBar.clearSectionCenter();
        actionBar.clearSectionRight();
        
        ActionBarButton loginButton = new ActionBarButton(this, ActionBarButton.GREEN_BUTTON, "Done");
        loginButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(final View v) {
                onRegisterSubmit(v);     
            }
        });
        actionBar.addToSectionRight(loginButton);
        actionBar.addTitleFromResource(this, "Register", R.layout.action_bar_title_view);

        actionBar.addBackButton(this,new View.OnClickListener(){
            public void onClick(final View v) {
                finish();    
            }
        });
    }


    /**
     * Restores the values written by onSaveInstanceState and shows the saved photo again. Focus is
     * requested in the order username, email, password, bio, so if more than one flag is set the
     * last one wins.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        usernameField.setText(savedInstanceState.getString("username"));
        emailField.setText(savedInstanceState.getString("email"));
        passwordField.setText(savedInstanceState.getString("password"));
        if (savedInstanceState.containsKey("photo")) {
            userIcon = (Bitmap) savedInstanceState.getParcelable("photo");
            if (userIcon != null) {
                setProfilePhotoDrawableFromBitmap(userIcon);
            }
        }
        if (savedInstanceState.getBoolean("focus_username")) {
            usernameField.textEntry.requestFocus();
        }
        if (savedInstanceState.getBoolean("focus_email")) {
            emailField.textEntry.requestFocus();
        }
        if (savedInstanceState.getBoolean("focus_password")) {
            passwordField.textEntry.requestFocus();
        }
        if (savedInstanceState.getBoolean("focus_bio") && bioField != null) {
            bioField.textEntry.requestFocus();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the typed text, the chosen photo (only if set) and which field has focus, so
     * onRestoreInstanceState can rebuild the form after it is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("username", usernameField.getText().toString());
        outState.putString("email", emailField.getText().toString());
        outState.putString("password", passwordField.getText().toString());

        if (userIcon != null)
            outState.putParcelable("photo", userIcon);

        outState.putBoolean("focus_username", usernameField.textEntry.isFocused());
        outState.putBoolean("focus_email", emailField.textEntry.isFocused());
        outState.putBoolean("focus_password", passwordField.textEntry.isFocused());
        outState.putBoolean("focus_bio", bioField.textEntry.isFocused());

        super.onSaveInstanceState(outState);
    }



    /**
     * Opens the system image picker; the chosen image comes back through onActivityResult with
     * ReqCodePickImage.
     */
    public void setProfilePhoto() {
        Intent i = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, ReqCodePickImage);

    }

    /**
    *
    * Returns Configuration.ORIENTATION_PORTRAIT,
    * Configuration.ORIENTATION_LANDSCAPE,
    * or Configuration.ORIENTATION_SQUARE.
    */
    private int getOrientation() {
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation;
        // Works from the current display size in pixels rather than the configuration; equal width
        // and height counts as square.
        if (getOrient.getWidth() == getOrient.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (getOrient.getWidth() < getOrient.getHeight()) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }


    /**
     * Shows the image as a thumbnail, 100×100 normally and 97×97 in landscape, using FIT_CENTER.
     * The caller keeps the full bitmap in userIcon; only the displayed copy is scaled.
     */
    public void setProfilePhotoDrawableFromBitmap(Bitmap image) {
        ImageView profilePhotoView = (ImageView) findViewById(R.id.profile_photo);
        profilePhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);


        int orientation = getOrientation();

        int thumbX 		= 100;
        int thumbY      = 100;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            thumbX = 97;
            thumbY = 97;
        }


        Bitmap thumbnail = ImageUtils.makeThumbnail(image, thumbX, thumbY);
        Canvas c = new Canvas(Bitmap.createScaledBitmap(thumbnail, image.getWidth(), image.getHeight(), false));
        c.drawBitmap(Bitmap.createScaledBitmap(thumbnail, image.getWidth(), image.getHeight(), false), 0, 0, null);

        profilePhotoView.setImageBitmap(thumbnail);
    }

    /**
     * Does nothing unless isReadyForSubmission passes. Values are trimmed before being sent, and
     * the phone number, referrer and OS release are added. The "register-success" analytics event
     * and the local profile icon are both set before the request goes out. The response decides
     * between registrationCompleted and onError.
     */
    public void onRegisterSubmit(View view) {
        Logger.log("bbb on register submit");
        if (isReadyForSubmission()) {
            String username = usernameField.getText().toString().trim();
            String email = emailField.getText().toString().trim();
            String age = ageField.getText().toString().trim();
            String password = passwordField.getText().toString().trim();
            String bio = bioField.getText().toString().trim();

            HeyzapRequestParams params = new HeyzapRequestParams();
            params.put("phone_number", ContactCache.getPhoneNumber());
            params.put("username", username);
            params.put("email", email);
            params.put("age", age);
            params.put("password", password);
            params.put("bio", bio);

            HashMap<String, String> analyticsParams = new HashMap<String, String>();
            // Records "filled-bio" only when the trimmed bio is not empty.
            if (bio != null && bio.length() > 0) {
                analyticsParams.put("filled-bio", "true");
            }

            if (userIcon != null) {		
                analyticsParams.put("filled-profile-pic", "true");

                // The full userIcon bitmap is serialized for upload, not the thumbnail shown on
                // screen.
                params.put("image_data", ImageUtils.serialize(userIcon));
                CurrentUser.setLocalProfileIcon(userIcon);
            }
            analyticsParams.put("onboarding", "true");
            Analytics.event("register-success", analyticsParams);

            params.put("referrer", CurrentUser.getReferrer());
            params.put("android_version", Build.VERSION.RELEASE);


            // Shows "Blasting off..." while the request runs; the handler's outcome depends on the
            // JSON status field, not only on whether the HTTP call succeeded.
            HeyzapRestClient.post(this, "register",
                                  params,
                                  new HeyzapResponseHandler() {
                                      @Override
                                      public void onSuccess(JSONObject res) {
                                          try {
                                              // For any status other than 200, the server message
                                              // goes to onError; messages such as USERNAME_TAKEN
                                              // or EMAIL_TAKEN exist only for this path, since no
                                              // local check produces them.
                                              if (res.getInt("status") == 200) {
                                                  Analytics.event("registration-success");
                                                  Analytics.event("registration-new-non-facebook-user");
                                                  if (fromDialog) {
                                                      Analytics.event("dialog-register-email-back-success");
                                                  }
                                                  // CurrentUser is filled from the response before the
                                                  // next screen starts, so that screen sees the
                                                  // signed-in user.
                                                  CurrentUser.setFromJson(res);
                                                  registrationCompleted();
                                              } else {
                                                  Logger.log("API ERROR");

                                                  onError(res.getString("message"));
                                              }
                                          } catch (Exception e) {
                                          }
                                      }
                                  }.setLoadingText(this, "Blasting off..."));
        }
    }

    public void getFacebookData(View view) {
        facebookLogin.launchFacebookConnect();
    }
    
    /**
     * Starts the game-picking screen, then sets SIGNUP_SUCCESS and finishes, so the caller gets
     * that result when this form closes.
     */
    public void registrationCompleted() {
        Intent intent = new Intent(this, AddGamesActivity.class);
        startActivity(intent); 
        if (fromInitialLoad) {
            Analytics.onInitialRegistration();
        }

        setResult(SIGNUP_SUCCESS);
        finish();
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data)
    {
        super.onActivityResult(
            requestCode,
            resultCode,
            data);

        // Only handles a successful pick for this request code; if the image cannot be loaded
        // (null), the previous photo and userIcon stay as they were.
        if (requestCode == ReqCodePickImage && resultCode == RESULT_OK) {
            Bitmap selectedImage = ImageUtils.getFromIntent(this, data);
            if (selectedImage != null) {
                setProfilePhotoDrawableFromBitmap(selectedImage);
                userIcon = selectedImage;
            }
        }
    }

    /**
     * Age and username are always both checked, and each failing check calls onError, so more than
     * one dialog can appear at once. Email is checked only if those pass, and password only if
     * email passes. For example, an empty age and the username "ab" report AGE_BLANK and
     * USERNAME_SHORT, and email is never looked at.
     */
    public Boolean isReadyForSubmission() {
        Logger.log("bbb isReadForSubmission");
        Boolean ready = true;

        String username = usernameField.getText().toString().trim();
        String age = ageField.getText().toString().trim();
        if (age.length() == 0) {
            onError(AGE_BLANK);
            ready = false;
        }        
        else {
            // Starts at -1 so a value that cannot be parsed fails the under-13 check; the age
            // watcher normally limits the text to at most four digits.
            int ageInt = -1;
            try {
                ageInt = Integer.parseInt(age);
            } catch (NumberFormatException e) {
                // nop
            }
            Logger.log("bbb ageInt", ageInt);
            if (ageInt < 13) {
                onError(AGE_LOW);
                ready = false;
            }
        }
        if (username.length() == 0) {
            onError(USERNAME_BLANK);
            ready = false;
        }
        else {
            // The length and character checks are independent: "a!" triggers both USERNAME_SHORT
            // and USERNAME_CHARS.
            if (username.length() < 3) {
                onError(USERNAME_SHORT);
                ready = false;
            } 
            if (!VALID_USERNAME_PATTERN.matcher(username).matches()) {
                onError(USERNAME_CHARS);
                ready = false;
            }
        }  

        if (ready) {
            String email = emailField.getText().toString().trim();
            if (email.length() == 0) {
                onError(EMAIL_BLANK);
                ready = false;
            } else if ( ! VALID_EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
                onError(EMAIL_INVALID);
                ready = false;
            }

            if (ready) {
                // The password is trimmed before its length is checked, so spaces at either end do
                // not count toward the four-character minimum.
                String password = passwordField.getText().toString().trim();  
                if (password.length() == 0) {
                    onError(PASSWORD_BLANK);
                    ready = false;
                } else if (password.length() < 4) {
                    onError(PASSWORD_SHORT);	
                    ready = false;
                }
            }
        }

        return ready;
    }

    /**
     * Turns a known message into a short dialog text and a failure-type tag. Any other message
     * shows no dialog and is tagged "unknown", but a "registration-failure" event is always
     * logged. AGE_LOW alone uses the ErrorDialog constructor that takes an extra flag and this
     * activity.
     */
    public void onError(String message) {
        Logger.log("ERROR: " + message);

        String regFailType = "unknown";
        String dialogTitle   = "Uh oh!";
        if (message.equals(USERNAME_SHORT)) {
            regFailType = "username_short";
            new ErrorDialog(this, dialogTitle, "Username is too short").show();
        }
        if (message.equals(USERNAME_BLANK)) {
            regFailType = "username_empty";
            new ErrorDialog(this, dialogTitle, "Username cannot be empty").show();
        }
        if (message.equals(USERNAME_TAKEN)) {
            regFailType = "username_taken";
            new ErrorDialog(this, dialogTitle, "Username already taken").show();
        }
        if (message.equals(USERNAME_CHARS)) {
            regFailType = "username_chars";
            new ErrorDialog(this, dialogTitle, "Letters and numbers only").show();
        } 
        if (message.equals(EMAIL_TAKEN)) {
            regFailType = "email_taken";
            new ErrorDialog(this, dialogTitle, "Email already being used").show();
        }
        if (message.equals(EMAIL_INVALID)) {
            regFailType = "email_invalid";
            new ErrorDialog(this, dialogTitle, "Does not look like an email").show();
        }
        if (message.equals(EMAIL_BLANK)) {
            regFailType = "email_empty";
            new ErrorDialog(this, dialogTitle, "Email cannot be empty").show();
        }

        if (message.equals(AGE_BLANK)) {
            regFailType = "age_blank";
            new ErrorDialog(this, dialogTitle, "Age cannot be blank").show();
        }        

        if (message.equals(AGE_LOW)) {
            regFailType = "age_low";
            new ErrorDialog(this, dialogTitle, AGE_LOW, true, this).show();
        }

        if (message.equals(PASSWORD_SHORT)) {
            regFailType = "password_short";
            new ErrorDialog(this, dialogTitle,"Password is too short").show();   
        }
        if (message.equals(PASSWORD_BLANK)) {
            regFailType = "password_empty";
            new ErrorDialog(this, dialogTitle, "Password cannot be empty").show();
        }



        HashMap<String, String> analyticsParams = new HashMap<String, String>();
        analyticsParams.put("type", regFailType);
        Analytics.event("registration-failure", analyticsParams);

    }

    /**
     * Only in dev builds: fills the form with a random "test_user_" value plus a UUID and uses a
     * bundled drawable as the photo, so a registration can go through without typing anything.
     */
    public void onBackgroundClick(View v) {
        if (Utils.isDev()) {
            String testData = "test_user_" + UUID.randomUUID().toString();
            usernameField.setText(testData);
            emailField.setText(testData + "@example.com");
            passwordField.setText(testData);
            bioField.setText("BIO " + testData);
            String uri = "drawable/onboard_game_zombie";
            int imageResource = getResources().getIdentifier(uri, null, getPackageName());
            Drawable image = getResources().getDrawable(imageResource);
            ImageView imageView = (ImageView) findViewById(R.id.profile_photo);
            imageView.setImageDrawable(image);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Takes the bitmap back out of the drawable just set, so the dev photo is uploaded
            // like a picked one.
            userIcon = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        }
    }

}
