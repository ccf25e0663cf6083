/*
 * Second step of sharing a game: it shows the picked recipients, takes a message and posts the
 * share to the server. It needs a registered user, a game and a contacts list from the intent
 * extras, and closes otherwise. Send calls send(), which builds its parameters through
 * getContactsParams from the staging area and posts them. It then texts any SMS bodies the server
 * returns and shows a confirmation. A success sets RESULT_OK, the result GameShare waits for under
 * its SEND_SHARE request.
 */
package com.heyzap.android.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.SmsManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.dialog.HeyzapInfoDialog;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.UserIdentifier;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.ActionBarButton;
import com.heyzap.android.view.GameShareView;
import com.heyzap.android.view.ShareStagingArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.heyzap.JSONObject;

public class GameShareCompose extends HeyzapActivity {
    private Game game;
    private String source;

    private ShareStagingArea stagingArea;
    private EditText messageBox;
    private GameShareView feedView;
    /**
     * The raw contacts extra; only its UserIdentifier entries reach the staging area, but the
     * label count uses the size of this full list.
     */
    private List<Parcelable> contacts;


    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_share_compose);
        showHeaderBar();

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            game = (Game) extras.getParcelable("game");
            source = extras.getString("source");
            contacts = extras.getParcelableArrayList("contacts");
        }

        if(!CurrentUser.isRegistered()){
            Toast.makeText(this, "You must be logged in to share. How did you even get here?", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (game == null){
            Toast.makeText(this, "You must pick a game to share. How did you even get here?", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (contacts == null){
            Toast.makeText(this, "You must choose friends to share with.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }



        final ActionBarButton doneButton = new ActionBarButton(this, ActionBarButton.GREEN_BUTTON, "Send", 70);
        doneButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                send();
            }
        });

        getHeyzapActionBar().addToSectionRight(doneButton);

        stagingArea = (ShareStagingArea) findViewById(R.id.recipients);
        stagingArea.setEditable(false);

        // Entries that are not UserIdentifier are skipped, so the staging area, and with it the
        // recipients that send() posts, may hold fewer than contacts.size().
        for (Parcelable contact : contacts) {
            if (contact instanceof UserIdentifier) {
                stagingArea.addUser((UserIdentifier)contact);
            }
        }

        messageBox = (EditText) findViewById(R.id.message);

        // Bold starts at 6, the length of "Share ", so only the game name is bold.
        SpannableString s = new SpannableString(String.format("Share %s", game.getName()));
        s.setSpan(new StyleSpan(Typeface.BOLD), 6, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView ctaTitle = (TextView)findViewById(R.id.cta);
        ctaTitle.setText(s);

        TextView labelTitle = (TextView)findViewById(R.id.label);
        // The singular is used only for exactly one: 1 gives "Sharing with 1 person", while 0 or 3
        // give "people".
        labelTitle.setText(String.format("Sharing with %s %s", contacts.size(), (contacts.size() == 1 ? "person" : "people")));

        Bitmap sampleMask = BitmapFactory.decodeResource(getResources(), R.drawable.profile_picture_mask);
        SmartImage sampleIcon = game.getIcon();
        sampleIcon.addFilter(new Filters.Trim());
        sampleIcon.addFilter(new Filters.RoundedCorners(10f));
        sampleIcon.addFilter(new Filters.Mask(sampleMask, 2, 2, 0, 0));

        SmartImageView gameIcon = (SmartImageView)findViewById(R.id.game_icon);
        gameIcon.setImage(sampleIcon, R.drawable.game_loading, R.drawable.game_loading);
    }

    // Keeps the Send button that onCreate puts on the right of the action bar.
    public boolean clearSectionRightOnResume(){
        return false;
    }

    /**
     * Reads the recipients from the staging area and the message text as typed at call time; Try
     * Again in the failure dialog calls this again, so each retry rebuilds the params and posts a
     * fresh request.
     */
    public void send(){
        Analytics.event("game-share-sent");
        HeyzapRequestParams params = getContactsParams();
        params.put("game_context_package", game.getPackageName());
        params.put("message", messageBox.getText().toString());

        HeyzapRestClient.post(this, "share_game", params, new HeyzapResponseHandler(){
            @Override
            public void onFailure(Throwable e) {
                // On failure the user can retry, which reposts the whole share, or cancel, which
                // closes the screen without setting a result.
                final HeyzapInfoDialog dialog = new HeyzapInfoDialog(GameShareCompose.this);
                dialog.setTitle("Share Failed");
                dialog.setMessage("Oops! We weren't able to share your game.");
                dialog.addPrimaryButton("Try Again", new View.OnClickListener(){
                    public void onClick(View v) {
                        send();
                        dialog.dismiss();
                    }
                });

                dialog.addSecondaryButton("Cancel", new View.OnClickListener(){
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.show();
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The server may return an object that maps each phone number to the text to send
                // it; when it is absent, no SMS is sent.
                JSONObject smses = response.optJSONObject("sms_messages");
                if (smses != null) {
                    SmsManager sm = SmsManager.getDefault();
                    Context c = HeyzapApplication.getContext();
                    // The same sent and delivered PendingIntents, both broadcast with request code
                    // 0, are reused for every message in the loop below.
                    PendingIntent sentIntent = PendingIntent.getBroadcast(c, 0, new Intent("SMS_SENT"), 0);
                    Intent doneIntent = new Intent("SMS_DELIVERED");
                    doneIntent.putExtra("source", "game-share");
                    PendingIntent deliveredIntent = PendingIntent.getBroadcast(c, 0, new Intent("SMS_DELIVERED"), 0);

                    Iterator<?> keys = smses.keys();
                    while (keys.hasNext()) {
                        String number = (String)keys.next();
                        String message = smses.optString(number);
                        if (message != null && number != null) {
                            Logger.log("sending text", number, null, message, sentIntent, deliveredIntent);

                            // A RuntimeException for one number is caught and printed, so the
                            // remaining numbers are still texted.
                            try{
                                sm.sendTextMessage(number, null, message, sentIntent, deliveredIntent);
                            } catch (RuntimeException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // When opened from game details, a toast is shown and the screen closes; any other
                // source gets a dialog offering the home screen or CheckinHub.
                if(source != null && source.equals("game-details")){
                    Toast.makeText(GameShareCompose.this, "Shared", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    final HeyzapInfoDialog dialog = new HeyzapInfoDialog(GameShareCompose.this);
                    dialog.setTitle("Shared");
                    // The count comes from the staging area, which holds only UserIdentifier
                    // recipients, not from the raw contacts list.
                    dialog.setMessage(String.format("You've just shared %s with %d of your friends!", game.getName(), stagingArea.getContacts().size()));
                    dialog.addPrimaryButton("Done", new View.OnClickListener(){
                        public void onClick(View v) {
                            // Done sends the user to the device home screen instead of back to a
                            // previous screen of the app.
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            startActivity(i);
                            dialog.dismiss();
                            finish();
                        }
                    });

                    dialog.addSecondaryButton("Explore Heyzap", new View.OnClickListener(){
                        public void onClick(View v) {
                            startActivity(new Intent(GameShareCompose.this, CheckinHub.class));
                            dialog.dismiss();
                            finish();
                        }
                    });
                    dialog.show();
                }
                // Reached after either branch; RESULT_OK is the code GameShare's onActivityResult
                // tests for its SEND_SHARE request.
                setResult(Activity.RESULT_OK);
            }
        }.setLoadingText(this, "Sharing..."));
    }


    /**
     * Groups recipient keys by contact method and sends each group as one comma-joined parameter
     * named after the method, with "heyzap" renamed to "user". Commas inside a key become "-" so
     * they cannot split the list. Example: heyzap key "abc" and sms keys "123" and "4,5" give
     * user=abc and sms=123,4-5. Duplicate keys are kept, and parameter order follows the HashMap,
     * so it is not fixed.
     */
    public HeyzapRequestParams getContactsParams(){
        Map<String, ArrayList<String>> m = new HashMap<String, ArrayList<String>>();

        ArrayList<UserIdentifier> contacts = stagingArea.getContacts();
        for(int i=0; i < contacts.size(); i++){
            UserIdentifier contact = contacts.get(i);
            String method = ("heyzap".equals(contact.getMethod()) ? "user" : contact.getMethod());
            String key = contact.getKey().replace(",", "-");

            ArrayList<String> keys = m.get(method);
            if(keys == null){
                keys = new ArrayList<String>();
                m.put(method, keys);
            }
            keys.add(key);
        }

        HeyzapRequestParams params = new HeyzapRequestParams();
        for(Map.Entry<String, ArrayList<String>> entry : m.entrySet()){
            params.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
        }
        return params;
    }

    public void onRefresh(){
        feedView.clear();
    }

	public void done(View v){
	    finish();
	}
}
