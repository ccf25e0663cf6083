/*
 * Handles an install-referrer broadcast. It URL-decodes the "referrer" extra, stores it on
 * CurrentUser and reports it to the server with a "register_install" post. It then parses the
 * referrer as a query string. When the parsed action is "checkin" (the default when no action key
 * is present) and a has_image key is present, it opens CheckinForm with the game package, message
 * and image path. Any image path that resolves inside this app's own data directory is dropped
 * first.
 */
package com.heyzap.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.heyzap.android.activity.CheckinForm;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

public class ReferrerReceiver extends BroadcastReceiver {
    /**
     * Single top plus clear top reuse an existing CheckinForm rather than stacking a new one. New
     * task is required because a receiver's context is not an activity.
     */
    private static int ACTIVITY_LAUNCH_FLAGS = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;


    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = null;
        try {
            String rawReferrer = intent.getStringExtra("referrer");
            if (rawReferrer != null) {
                // The one-argument decode throws IllegalArgumentException on a malformed escape
                // such as a trailing "%". In that case referrer stays null and nothing below runs.
                referrer = URLDecoder.decode(rawReferrer);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        Log.d("Heyzap", "ReferrerReceiver.onReceive (referrer=" + (referrer == null ? "null" : referrer) + ")");
        if (referrer != null) {
            CurrentUser.setReferrer(referrer);

            HeyzapRequestParams p = new HeyzapRequestParams();
            p.put("referrer", referrer);

            // The handler only suppresses the spinner, so the install is registered in the
            // background and the receiver does not wait for the reply.
            HeyzapRestClient.post(null, "register_install", p, new HeyzapResponseHandler() {
                public boolean suppressSpinner() { return true; }
            });

            Map<String, String> receivedParams = Utils.getQueryMap(referrer);

            String action = "checkin";
            String packageName = receivedParams.get("game_package");
            if (receivedParams.containsKey("action")) {
                action = receivedParams.get("action");
            }

            if (action.equals("checkin")) {
                boolean hasImage = receivedParams.containsKey("has_image");
                if (hasImage) {
                    String checkinMessage = receivedParams.get("message");
                    String imageFilePath = receivedParams.get("image_file_path");
                    // A path whose canonical form is the data directory itself or lies under it is
                    // discarded. The form still opens, just without an image, because
                    // launchCheckinForm only adds image extras for a non-null path.
                    if (imageFilePath != null && isInsideAppDataDir(context, imageFilePath)) {
                        imageFilePath = null;
                    }
                    launchCheckinForm(context, packageName, checkinMessage, true, imageFilePath);
                }
            }
        }
    }

    private static boolean isInsideAppDataDir(Context context, String path) {
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator keeps a sibling directory whose name merely starts with the
            // data directory's name from matching. An IOException counts as inside, so a path that
            // cannot be resolved is rejected.
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private void launchCheckinForm(Context context, String packageName, String message, boolean hasImage, String imageFilePath) {
        Log.d("Heyzap", "ReferrerReceiver.launchCheckinForm");
        Intent i = new Intent(context, CheckinForm.class);
        i.setFlags(ACTIVITY_LAUNCH_FLAGS);
        i.putExtra("packageName", packageName);
        i.putExtra("fromSDK",     true);
        i.putExtra("fromInstall", true);

        if (message != null) {
            i.putExtra("message", message);
        }

        if (hasImage && imageFilePath != null) {
            i.putExtra("hasImage", true);
            i.putExtra("imageFilePath", imageFilePath);
        }

        context.startActivity(i);
    }
}
