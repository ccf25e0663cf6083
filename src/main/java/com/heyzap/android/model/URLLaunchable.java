/*
 * Holds a URL read from a JSON object and, when launched, opens it through an ACTION_VIEW intent
 * for whatever app handles it.
 */
package com.heyzap.android.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class URLLaunchable implements Launchable {
    private String url;

    /**
     * getString throws JSONException when the object has no "url" entry.
     */
    public URLLaunchable(JSONObject jobj) throws JSONException {
        url = jobj.getString("url");
    }

    public void launchDetails(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
