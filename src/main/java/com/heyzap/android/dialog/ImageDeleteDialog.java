/*
 * Asks the user to confirm deleting a photo. Delete calls back into the SimpleGallery that opened
 * the dialog and then dismisses it; Cancel cancels it.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.SimpleGallery;

public class ImageDeleteDialog extends HeyzapDialog {

    private String imageId;
    /**
     * Must be a SimpleGallery activity, because the Delete click casts it.
     */
    private Context context;

    public ImageDeleteDialog(Context context, String imageId) {
        super(context, false);

        this.imageId = imageId;
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = getLayoutInflater().inflate(R.layout.image_delete_dialog, null);
        setView(v);

        ((TextView)findViewById(R.id.delete_text)).setText("Are you sure you want to delete this photo?");

        addButton("Delete", Color.BLACK, R.drawable.dialog_button_secondary, 11, new View.OnClickListener() {

            public void onClick(View v) {
                ((SimpleGallery)context).onDeleteCurrentImage();
                // dismiss, not cancel, so any cancel listener runs only when Cancel is pressed.
                dismiss();
            }

        });

        addSecondaryButton("Cancel", new View.OnClickListener() {

            public void onClick(View v) {
                cancel();
            }

        });
    }

}
