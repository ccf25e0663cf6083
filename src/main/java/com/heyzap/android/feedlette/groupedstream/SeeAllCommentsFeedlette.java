/*
 * A feed item that renders as an icon row with call-to-action text and opens a URL when tapped.
 * Both values are read once from the JSON and reused by every render.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.HeyzapTextView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class SeeAllCommentsFeedlette extends Feedlette {

    private Spanned message;
    private Uri uri;

    public SeeAllCommentsFeedlette(JSONObject jobj) throws JSONException {
        // A missing "cta" or "url" key makes getString throw, so no item is built.
        message = HeyzapTextView.makeHtmlText(jobj.getString("cta"));
        uri = Uri.parse(jobj.getString("url"));
    }

    @Override
    public View render(View row, final Context context, FeedView webFeedView) {

        SimpleIconTextRow view;

        if(row==null){
            view = new SimpleIconTextRow(context);
        }
        else{
            // A reused row is cast directly, so only rows made by this method may be passed back
            // in.
            view = (SimpleIconTextRow)row;
        }

        view.setMessage(message);
        view.setIconResource(R.drawable.icon_arrowback);

        // The listener is replaced on every render, so a reused row opens this item's URL.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
                public void onClick(View v) {
                    // The action string is the standard view action, so the system picks an app
                    // for the URI.
                    Intent browserIntent = new Intent("android.intent.action.VIEW", uri);
                    context.startActivity(browserIntent);
                }
                });

        return view;

    }
}
