package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.SpinnerPair;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * Reports a User, a Game or any other item that implements ReportableItem. Game reports go to
 * "report_game" and every other kind goes to "report_user".
 */
public class ReportDialog extends HeyzapDialog {

  private User user;
  private String defaultSelection;
  private Game game;
  private Spinner reportType;
  private EditText input;
  private String username;
  private Context parentContext;
  private ReportableItem streamItem;

  /**
   * getItemIdName() gives the request parameter name under which getItemId() is sent.
   */
  public interface ReportableItem {
    public String getUsernameThatCreatedItem();
    public String getItemId();
    public String getItemIdName();
  }

  /**
   * Anything that is neither a User nor a Game is cast to ReportableItem, so any other type throws
   * ClassCastException here. Only user reports set username.
   */
  public ReportDialog(Context context, Object item) {
    super(context, false);
    parentContext = context;
    if (item instanceof User) {
      this.user = (User) item;
      this.username = user.getUsername();
    } else if (item instanceof Game) {
      this.game = (Game) item;
    } else {
      this.streamItem = (ReportableItem) item;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.report_dialog, null);
    setView(v);

    if (user != null) {
      this.setTitle("Report User");
      if (CurrentUser.isRegistered()) {
        findViewById(R.id.block_section).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.block_text_view)).setText(String.format("Block this user"));
      }
    } else {
      this.setTitle("Report");
    }

    Logger.log("report dialog on create");
    // Stream items get the block option too, but only for registered users. doReport reads the
    // checkbox under the same condition.
    if (streamItem != null && CurrentUser.isRegistered()) {
      Logger.log("trying to show block section");
      findViewById(R.id.block_section).setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.block_text_view)).setText(String.format("Block this user"));
    }


    input = (EditText) findViewById(R.id.report_message);
    input.setHint("Describe the issue");
    input.setImeOptions(EditorInfo.IME_ACTION_DONE);
    input.setSingleLine(true);
    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // Only the Done action set above submits the report. Other editor actions are passed on
        // unhandled.
        if (actionId == input.getImeOptions()) {
          doReport();
          handled = true;
        }

        return handled;
      }
    });

    reportType = (Spinner) findViewById(R.id.report_type);
    ArrayAdapter<SpinnerPair> adapter = new ArrayAdapter<SpinnerPair>(getContext(), android.R.layout.simple_spinner_item);

    // Each pair's name is the category value sent to the server. Game reports have their own list.
    // The user-only entries are appended after the general ones.
    if (game != null) {
      adapter.add(new SpinnerPair("not_working", "Not Working"));
      adapter.add(new SpinnerPair("fake", "Not a Game"));
      adapter.add(new SpinnerPair("adult", "Adult Content"));
      adapter.add(new SpinnerPair("other", "Other Issue"));
    } else {
      adapter.add(new SpinnerPair("other", "General Report"));
      adapter.add(new SpinnerPair("harrassment", "Harassment"));
      adapter.add(new SpinnerPair("language", "Language"));
      adapter.add(new SpinnerPair("spam", "Spam"));

      if (user != null) { // report on a specific user
        adapter.add(new SpinnerPair("profile_picture", "Profile Picture"));
        adapter.add(new SpinnerPair("name", "Display Name"));
        adapter.add(new SpinnerPair("age", "User under 13"));
        adapter.add(new SpinnerPair("fake_user", "Fake User"));
      }
    }

    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    reportType.setAdapter(adapter);

    // setSelection may be called before onCreate. Its stored name is applied here, once the
    // spinner has entries.
    if(defaultSelection != null) {
      this.setSelection(defaultSelection);
    }

    addPrimaryButton("Report", new View.OnClickListener() {
        public void onClick(View v) {
            doReport();
        }
    });

    addSecondaryButton("Cancel", new View.OnClickListener() {
        public void onClick(View v) {
            dismiss();
        }
    });
  }

  /**
   * Selects the first entry whose name matches. A name that matches nothing leaves the selection
   * unchanged. Before onCreate the name is only stored.
   */
  public void setSelection(String name) {
    defaultSelection = name;
    if(reportType != null) {
      for(int i = 0; i < reportType.getCount(); i++) {
        SpinnerPair pair = (SpinnerPair)reportType.getItemAtPosition(i);
        if(pair.getName().equals(name)) {
          reportType.setSelection(i);
          
          return;
        }
      }
    }
  }

  /**
   * Exactly one target branch runs. It matches the item type the constructor stored.
   */
  private void doReport() {
    HeyzapRequestParams params = new HeyzapRequestParams();
    params.put("message", input.getText().toString());
    
    Boolean blockUser = false;
    if (user != null) {
      params.put("reportee_username", user.getUsername());
      if (CurrentUser.isRegistered()) {
        blockUser = ((CheckBox) findViewById(R.id.block_user_checkbox)).isChecked();
      }
    } else if (game != null) {
      params.put("package", game.getPackageName());
    } else {
      params.put("reportee_username", streamItem.getUsernameThatCreatedItem());
      params.put(streamItem.getItemIdName(), streamItem.getItemId());
      if (CurrentUser.isRegistered()) {
        blockUser = ((CheckBox) findViewById(R.id.block_user_checkbox)).isChecked();
      }
    }
    
    // Every list has at least four entries, so there is always a selected item.
    params.put("category", ((SpinnerPair) reportType.getSelectedItem()).getName());

    // The email is sent only when ContactCache has one.
    if (ContactCache.getEmailAddress() != null) {
      params.put("email", ContactCache.getEmailAddress());
    }
    
    if (game != null) {
      reportGame(params);
    } else {
      reportUser(params, blockUser);
    }
  }

  private void reportUser(HeyzapRequestParams params, final Boolean blockUser) {
    HeyzapRestClient.post(getContext(), "report_user", params, new HeyzapResponseHandler() {
      @Override
      public void onSuccess(JSONObject response) {
        try {
          // Only a status of 200 in the body closes the dialog. Any other status leaves it open
          // with no message. A malformed body is only logged.
          if (response.getInt("status") == 200) {
            InputMethodManager inputManager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            Toast.makeText(ReportDialog.this.getContext(), "Thank You! It's people like you who make Heyzap better.", Toast.LENGTH_SHORT).show();
            ReportDialog.this.dismiss();
            // The block dialog opens on the parent context after this dialog is dismissed. For
            // stream items the username comes from the item's creator.
            if (blockUser) {
              String tmpUsername = username;
              HashMap<String, String> analParams = new HashMap<String, String>();
              if (streamItem != null) {
                tmpUsername = streamItem.getUsernameThatCreatedItem();
                analParams.put("reportType", "streamObj");
              } else {
                analParams.put("reportType", "user");
              }
              Analytics.event("show-block-dialog-from-report-dialog", analParams);
              UserBlockDialog userBlockDialog = new UserBlockDialog(parentContext, tmpUsername);
              userBlockDialog.show();
            }
          }
        } catch (JSONException ex) {
          java.util.logging.Logger.getLogger(ReportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }.setLoadingText(getContext(), "Sending report..."));
  }

  /**
   * Same flow as reportUser, without the block step.
   */
  private void reportGame(HeyzapRequestParams params) {
    HeyzapRestClient.post(getContext(), "report_game", params, new HeyzapResponseHandler() {
      @Override
      public void onSuccess(JSONObject response) {
        try {
          if (response.getInt("status") == 200) {
            InputMethodManager inputManager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            Toast.makeText(ReportDialog.this.getContext(), "Thank You! It's people like you who make Heyzap better.", Toast.LENGTH_SHORT).show();
            ReportDialog.this.dismiss();
          }
        } catch (JSONException ex) {
          java.util.logging.Logger.getLogger(ReportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }.setLoadingText(getContext(), "Sending report..."));
  }
}
