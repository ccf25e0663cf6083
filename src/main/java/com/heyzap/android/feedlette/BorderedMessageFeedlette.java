/*
 * Shows a single message string in the search empty-state layout, taken either from a plain string
 * or from the "message" field of a JSON object. render tags the view with this feedlette and keeps
 * a reference to it. setVisibility then acts only while that saved view still belongs to this
 * instance.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.view.FeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class BorderedMessageFeedlette extends Feedlette {
    public String message;
    private View savedView;

    public BorderedMessageFeedlette(String message){
        super(R.layout.search_empty_state);
        this.message = message;
    }

    public BorderedMessageFeedlette(JSONObject jobj) throws JSONException {
        super(R.layout.search_empty_state);
        this.message = jobj.getString("message");
    }
    
    public View render(View v, Context context, FeedView webFeedView){
        View view = super.render(v, context, webFeedView);
        view.setTag(this);
        savedView = view;
        TextView labelField = (TextView) view.findViewById(R.id.empty_text);
        labelField.setText(message);
        return view;
    }

    public void setVisibility(int visibility){
        // Does nothing before the first render, when savedView is null. It also does nothing once
        // a list has recycled the view and retagged it for another row.
        if(savedView != null && savedView.getTag().equals(this)){
            savedView.setVisibility(visibility);
        }
    }
}
