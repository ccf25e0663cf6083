/*
 * A divider row built from JSON that uses the challenge divider layout and background. Its label
 * is shown on one line and cut off with an ellipsis at the end. The action text and the click
 * listener are only stored by their setters; updateLabel applies them to feedletteView, and only
 * while that view is still tagged with this instance.
 */
package com.heyzap.android.feedlette;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.util.Utils;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class ChallengesDividerFeedlette extends DividerFeedlette {

    public ChallengesDividerFeedlette(JSONObject jobj) throws JSONException {
        super(jobj);
        // Replaces the layout that the superclass constructor chose.
        setLayout(R.layout.challenge_divider_feedlette);
    }

    protected Integer getBackgroundResource(){
        return R.drawable.play_friends_divider_bg;
    }
    public void updateLabel() {
            // Reference check: skips the update when no view has been rendered yet, or when the
            // view now belongs to another row.
            if (feedletteView != null && feedletteView.getTag() == this) {
                TextView v = (TextView) feedletteView.findViewById(R.id.label);
                v.setSingleLine();
                v.setEllipsize(TextUtils.TruncateAt.END);
                v.setText(label);
                v.setPadding(0, 0, 0, Utils.getScaledSize(1));
                
                TextView v1 = (TextView)feedletteView.findViewById(R.id.action_text);
                // When no action text or listener is set, the action view keeps whatever value it
                // already had.
                if(actionText != null)
                    v1.setText(actionText);
                if(actionListener!=null)
                    v1.setOnClickListener(actionListener);
            }
        }
    private String actionText = null;
    public void setActionText(String text){
        this.actionText = text;
        
    }
    private View.OnClickListener actionListener = null;
    public void setActionListener(View.OnClickListener listener){
        this.actionListener = listener;
    }
}
