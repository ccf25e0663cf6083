/*
 * Carries out in-game leaderboard requests sent as broadcasts, choosing what to do from the
 * "leaderboard_action" extra. A score overlay is handed to LeaderboardScoreLauncher, and an
 * achievements request opens the AchievementsFeed activity. An unlock posts the achievement ids to
 * the server and shows a dialog for any achievements it reports as unlocked. Any other action does
 * nothing.
 */
package com.heyzap.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.heyzap.android.activity.AchievementsFeed;
import com.heyzap.android.dialog.AchievementDialogFull;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.LeaderboardScoreLauncher;
import com.heyzap.android.util.Utils;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class LeaderboardsReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        String action = intent.getStringExtra("leaderboard_action");
        String gamePackage = intent.getStringExtra("game_context_package");
        // When these extras are missing, the dialog is shown and the modal dialog is not skipped.
        Boolean showDialog = intent.getBooleanExtra("show_dialog", true);
        Boolean skipModalDialog = intent.getBooleanExtra("skip_modal_dialog", false);

        if (action.equals("show_score_overlay"))
        {
            String score = intent.getStringExtra("score");
            String displayScore = intent.getStringExtra("display_score");
            String level = intent.getStringExtra("level");

            LeaderboardScoreLauncher.launchScoreDialog(context, score, displayScore, level, gamePackage, true,
                    showDialog, skipModalDialog);

        }
        else if (action.equals("show_achievements"))
        {
            Intent achievementsIntent = new Intent(context, AchievementsFeed.class);
            // NEW_TASK is needed because a receiver's context is not an Activity; SINGLE_TOP
            // reuses the feed if it is already on top.
            achievementsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            achievementsIntent.putExtra("game_context_package", gamePackage);

            context.startActivity(achievementsIntent);

        }
        else if (action.equals("unlock_achievements"))
        {
            // Paired with the success and failure events below, so each post logs a start and then
            // one outcome.
            Analytics.event("achievements-post-started");
            String achievementIds = intent.getStringExtra("unlock_achievements");

            HeyzapRequestParams params = new HeyzapRequestParams();
            params.put("achievement_ids", achievementIds);
            params.put("game_context_package", gamePackage);
            // The key is the MD5 hex of the ids string followed directly by the package name, so
            // ids "x" with package "com.game" hash the string "xcom.game".
            params.put("key", Utils.md5Hex(achievementIds + gamePackage));

            HeyzapRestClient.post(context,"/in_game_api/achievements/unlock", params, new HeyzapResponseHandler()
            {
                @Override
                public void onSuccess(JSONObject response) {
                    Analytics.event("achievements-post-success");
                    try {
                        // A response without an "achievements" array throws, is logged, and shows
                        // no dialog.
                        JSONArray stream = response.getJSONArray("achievements");
                        int unlockedAchievements = stream.length();

                        if (unlockedAchievements > 0) {
                            // The whole response goes to the dialog, and only when at least one
                            // achievement came back.
                            AchievementDialogFull dialog = new AchievementDialogFull(context, false, response);

                            dialog.setTitle("New Achievement Unlocked!");
                            dialog.setGamePackage(gamePackage);

                            dialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable e)
                {
                    Analytics.event("achievements-post-failure");
                }
            });
        }
    }
}
