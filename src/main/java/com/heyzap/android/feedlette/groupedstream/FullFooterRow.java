/*
 * A footer row with an "Add a comment..." prompt that shows the current user's icon beside the
 * text when the user is registered and has one.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageTask;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.util.Utils;

public class FullFooterRow extends GroupedStreamRow {

	public FullFooterRow(Context context) {
		super(context, R.layout.grouped_stream_footer);
		setMinimumHeight(Utils.getScaledSize(40));
		TextView textView = (TextView) findViewById(R.id.add_comment);
		// The prompt is set up only when the inflated layout contains an add_comment view.
		if (textView != null) {
			textView.setText("Add a comment...");

            if (CurrentUser.isRegistered() && CurrentUser.get().getIcon() != null) {
    			// The icon is scaled to 27 by 27 scaled units with corners rounded by 3, then
    			// loaded on SmartImageView's shared thread pool instead of the constructor's
    			// thread.
    			SmartImage icon = CurrentUser.get().getIcon();
    			icon.addFilter(new Filters.Resize(Utils.getScaledSize(27), Utils.getScaledSize(27)));
                icon.addFilter(new Filters.RoundedCorners(Utils.getScaledSize(3)));
    			SmartImageTask task = new SmartImageTask(context, icon);
          		task.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
          			@Override
          			public void onComplete(Bitmap bitmap, boolean fromCache) {
          				
          				// The loaded bitmap becomes the text's left drawable, 5 scaled units away
          				// from the text.
          				Drawable d = new BitmapDrawable(context.getResources(), bitmap);
                        textView.setCompoundDrawablePadding(Utils.getScaledSize(5));
          				textView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
          			}
          		});
          		SmartImageView.threadPool.execute(task);
            } else {
                // Without an icon, the text gets 5 units of left padding instead and any left
                // drawable is cleared.
                textView.setPadding(Utils.getScaledSize(5), textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
		}
	}

    @Override
    public void enablePadding(boolean enable) {
        // Same as FooterRow: the bottom background is always set, with 10.5 units of side padding
        // when enabled.
        setBackgroundResource(R.drawable.grouped_bg_bottom);
        if (enable) {
            setPadding(Utils.getScaledSize(10.5f), 0, Utils.getScaledSize(10.5f), 0);
        } else {
            setPadding(0, 0, 0, 0);
        }
    }
}
