package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;

import java.util.HashMap;

/**
 * Shows the text stored for the running version code. Versions with no entry never show the
 * dialog.
 */
public class UpgradeDialog extends HeyzapDialog {
  
  private HashMap<Integer, String> versions;
  
  public UpgradeDialog(Context context) {
    super(context, false);

    versions = new HashMap<Integer, String>();
    // Keys are app version codes as returned by Utils.getVersionCode(). Add an entry to show text
    // for another version.
    versions.put(3014000, "We've improved the stream! You can now click through to games and people. To leave a comment just click the comment button. Enjoy!");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    View v = getLayoutInflater().inflate(R.layout.upgrade_dialog, null);
    ((TextView) v.findViewById(R.id.upgrade_text)).setText(versions.get(Utils.getVersionCode()));

    setView(v);

    Analytics.event("upgrade-dialog-seen");
    
    addPrimaryButton("OK", new View.OnClickListener() {
        public void onClick(View v) {
           Analytics.event("upgrade-dialog-seen-ok");
           dismiss();
        }
    });
  }
  
  /**
   * show() does nothing without an entry for this version, so onCreate never sets null text.
   */
  public void show() {
    if(versions.containsKey(Utils.getVersionCode())) {
      super.show();
    }
  }
}
