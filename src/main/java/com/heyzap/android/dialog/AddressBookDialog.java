/*
 * Asks the user for address book access and records the answer in shared preferences under
 * address_book_access. OK stores true, runs the caller's Runnable and dismisses. Don't Allow
 * removes the key and dismisses, so a later read finds the key absent rather than false.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;

public class AddressBookDialog extends HeyzapDialog {

    private Runnable yesListener;

    public AddressBookDialog(Context context, Runnable yesListener) {
        super(context, false);
        this.yesListener = yesListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = getLayoutInflater().inflate(R.layout.address_book_dialog, null);

        setView(v);
        Analytics.event("address-book-prompt-seen");

        addSecondaryButton("Don't Allow", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.event("address-book-prompt-no");
                Utils.getPreferences().edit().remove("address_book_access").commit();
                dismiss();
            }
        });
        addPrimaryButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.event("address-book-prompt-yes");
                // The preference is committed before the callback runs, so code in yesListener
                // that reads address_book_access already sees true. A null listener would throw
                // here, before dismiss is reached.
                Utils.getPreferences().edit().putBoolean("address_book_access", true).commit();
                yesListener.run();
                dismiss();
            }
        });
    }

}
