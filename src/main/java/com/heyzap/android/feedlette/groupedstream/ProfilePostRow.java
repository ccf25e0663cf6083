/*
 * A banner row that adds a user icon and an ellipsizing speech bubble. The bubble is hidden by
 * reset and shown again only when text is set. A row reset for reuse therefore shows no bubble
 * until new text is given.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.text.Spannable;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.GroupedStreamFeedlette;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.view.EllipsizingTextView;
import com.heyzap.android.view.HeyzapTextView;

/**
 * Banner row with a user icon and a speech bubble, used for profile posts.
 */
public class ProfilePostRow extends BannerRow {

    SmartImageView userIcon;
    EllipsizingTextView speechBubble;

    public ProfilePostRow(Context context){
        super(context);

        userIcon = (SmartImageView) findViewById(R.id.user_icon);
        speechBubble = (EllipsizingTextView) findViewById(R.id.profile_speech_bubble);

        // The bubble is made visible here; reset() hides it, and setSpeechBubbleText()
        // shows it again.
        speechBubble.setVisibility(View.VISIBLE);

        // The overlay bitmap comes from a static field of GroupedStreamFeedlette, so every row
        // uses the same object.
        userIcon.setPressedStateOverlay(GroupedStreamFeedlette.userIconBigRoundOverlayBitmap);
    }

    /**
     * Each icon setter makes the icon visible, and nothing in this class hides it again.
     */
    public void setUserIconUrl(String url) {
        userIcon.setVisibility(View.VISIBLE);
        userIcon.setImageUrl(url);
    }

    public void setUserIconSmartImage(SmartImage img) {
        userIcon.setVisibility(View.VISIBLE);
        userIcon.setImage(img);
    }

    public void setUserIconOnClickListener(OnClickListener listener) {
        userIcon.setOnClickListener(listener);
    }

    public void setSpeechBubbleText(Spannable speech) {
        speechBubble.setVisibility(View.VISIBLE);
        speechBubble.setText(speech);
    }

    public void setSpeechBubbleMaxLines(int maxLines) {
        // Max lines are set through the static helper on HeyzapTextView, not on the view directly.
        HeyzapTextView.setMaxLines(speechBubble, maxLines);
    }

    @Override
    public void reset() {
        // The base reset runs first, then the bubble is hidden.
        super.reset();
        speechBubble.setVisibility(View.GONE);
    }

}
