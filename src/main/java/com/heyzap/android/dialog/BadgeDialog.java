/*
 * Pops up a single badge with its name, completion message and icon, using blank_badge as the
 * placeholder while the icon URL loads. OK cancels the dialog. When a current user exists, a
 * second button opens the Badges activity for that user and then cancels.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.Badges;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Badge;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;

/**
 * code to popup in the middle when displaying a badge for the first time
 *
 */

public class BadgeDialog extends HeyzapDialog {
    private Badge badge;

    public BadgeDialog(Context context, Badge badge) {
        super(context);
        this.badge = badge;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View badgeDialog = getLayoutInflater().inflate(R.layout.badge_dialog,
                null);

        // Views are looked up on the inflated view itself, so these lookups work before setView
        // has attached it.
        TextView titleField = (TextView) badgeDialog.findViewById(R.id.title);
        titleField.setText(badge.getName());

        TextView descriptionField = (TextView) badgeDialog
                .findViewById(R.id.description);
        descriptionField.setText(badge.getCompleteMessage());

        SmartImageView image = (SmartImageView) badgeDialog
                .findViewById(R.id.image);
        image.setImageUrl(badge.getIconUrl(), R.drawable.blank_badge);

        setView(badgeDialog);

        addPrimaryButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // The current user is read once, when the dialog is created. The Your Badges button is
        // left out when there is no current user, and the captured user is the one sent to Badges.
        final User user = CurrentUser.get();
        if(user != null){
            addSecondaryButton("Your Badges", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent badgesIntent = new Intent(getContext(), Badges.class);
                    // NEW_TASK lets startActivity work from a context that is not an Activity.
                    // CLEAR_TOP with SINGLE_TOP reuses an existing Badges activity in the task
                    // instead of stacking another.
                    badgesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    badgesIntent.putExtra("user", user);
                    getContext().startActivity(badgesIntent);
                    cancel();
                }
            });
        }
    }

}
