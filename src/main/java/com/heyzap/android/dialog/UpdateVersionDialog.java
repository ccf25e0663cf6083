package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.model.Package;

/**
 * The TYPE constants are view ids in update_version_dialog. The type chooses which of those
 * sections is shown.
 */
public class UpdateVersionDialog extends HeyzapDialog {
  public static int TYPE_NORMAL = R.id.normal_update;
  public static int TYPE_FEATURE = R.id.feature_update;

  int update_type = TYPE_NORMAL;

  public UpdateVersionDialog(Context context) {
    super(context);
  }

  /**
   * type must be a view id inside update_version_dialog. Otherwise findViewById in onCreate
   * returns null and throws.
   */
  public UpdateVersionDialog(Context context, int type) {
    super(context);
    update_type = type;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    View v = getLayoutInflater().inflate(R.layout.update_version_dialog, null);
    setView(v);

    findViewById(update_type).setVisibility(View.VISIBLE);

    addPrimaryButton("Update Now", new View.OnClickListener() {
        public void onClick(View v) {
            // Opens the store page for this app's own package.
            Package heyzap = new Package("com.heyzap.android");
            heyzap.launchMarketPage(getActivityContext());
            dismiss();
        }
    });

    addSecondaryButton("Later", new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancel();
        }
    });
  }
}
