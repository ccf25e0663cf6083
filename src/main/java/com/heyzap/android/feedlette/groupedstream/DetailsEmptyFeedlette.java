/*
 * Renders an empty-state row for a comment list: a message, an optional icon and an optional
 * action button, all taken from fields on this feedlette. render inflates the layout once, caches
 * its child views in a ViewHolder stored as the view's tag, and rebinds every field on each call,
 * so a recycled view always shows this feedlette's current values.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.view.FeedView;

public class DetailsEmptyFeedlette extends Feedlette {
    ViewHolder holder;

    String cta;
    int iconRes;

    String buttonCta;
    View.OnClickListener buttonClickListener;

    @Override
    public View render(View convertView, final Context context, FeedView webFeedView) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = getInflater(context).inflate(R.layout.groupable_comment_empty_state, null);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.cta.setText(cta);

        // Zero means no icon; INVISIBLE rather than GONE keeps the icon's space in the layout.
        if (iconRes != 0) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(iconRes);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }

        // The button appears only when a click listener is set; setting buttonCta alone does not
        // show it.
        if (buttonClickListener != null) {

            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setOnClickListener(buttonClickListener);
            holder.actionButton.setText(buttonCta);

        } else {
            holder.actionButton.setVisibility(View.GONE);
        }

        convertView.setClickable(false);

        return convertView;
    }

    /**
     * Fills in the default empty-comments text and icon; the button stays hidden unless a listener
     * was set separately.
     */
    public void setEmptyLoaded() {
        this.cta = "Be the first to comment";
        this.iconRes = R.drawable.grouped_icon_comment_empty;
    }

    private static class ViewHolder {
        Button actionButton;
        TextView cta;
        ImageView icon;

        public ViewHolder(View convertView) {
            actionButton = (Button) convertView.findViewById(R.id.action_button);
            cta = (TextView) convertView.findViewById(R.id.cta);
            icon = (ImageView) convertView.findViewById(R.id.icon);
        }
    }
}
