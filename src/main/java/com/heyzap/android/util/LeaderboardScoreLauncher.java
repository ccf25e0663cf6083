/*
 * Entry point for a score that a game reports: launchScoreDialog looks for a challenge stored for
 * that level and either hands the score to the challenge dialog or posts it to the new_score
 * endpoint. getNewScoreRequestParams builds the score, display score and level fields that the
 * post sends. Per-level scores are written as JSON strings in a private preferences file and
 * cleared from it, and clearing also drops the stored challenges.
 */
package com.heyzap.android.util;

import android.content.Context;

import com.heyzap.android.dialog.LeaderboardScoreDialogChallenge.ChallengeDialogType;
import com.heyzap.android.model.Challenge;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapRestClient;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * The player's leaderboard info on the phone: the score of each level, one JSON string per level
 * id in the "HeyzapLeaderboards" preferences file, and the stored challenges. A score that a game
 * reports is posted to the server. When a challenge is stored for its level, the score is that
 * challenge's, and the challenge dialog shows it and posts it.
 */
public final class LeaderboardScoreLauncher {
	public static final String LEADERBOARDS = "HeyzapLeaderboards";

	private LeaderboardScoreLauncher() {
	}

	/**
	 * Only the three fields common to every score post; callers add context such as the game
	 * package.
	 */
	public static HeyzapRequestParams getNewScoreRequestParams(String score, String displayScore, String levelId) {
		HeyzapRequestParams params = new HeyzapRequestParams();
		params.put("score", score);
		params.put("display_score", displayScore);
		params.put("level", levelId);
		return params;
	}

	/**
	 * The dialog is shown only when showDialog is set and skipModalDialog is not. Otherwise the
	 * score is posted here, with the challenge's user if there is one.
	 */
	public static void launchScoreDialog(Context context, String score, String displayScore, String levelId, String gamePackage, boolean fromSdk, Boolean showDialog, Boolean skipModalDialog) {
		Challenge challenge = Challenge.getFromPhone(context, levelId);
		// A stored challenge is taken off the phone before its score is set, so a later score for
		// the same level finds no challenge.
		if (challenge != null) {
			// A stored challenge takes one score: the first, or the answer to the other player's.
			challenge.removeFromPhone(context);
			challenge.setSelfScore(score);
			challenge.setSelfDisplayScore(displayScore);
			if (showDialog && !skipModalDialog) {
				// An accepted challenge is answered on the server and an unaccepted one is started
				// there; the dialog then does the posting, so this method returns here.
				challenge.showDialog(context, challenge.isAccepted() ? ChallengeDialogType.RESPOND_ON_SERVER : ChallengeDialogType.INITIATE_ON_SERVER, null, fromSdk);
				return;
			}
		}
		HeyzapRequestParams params = getNewScoreRequestParams(score, displayScore, levelId);
		params.put("game_context_package", gamePackage);
		if (challenge != null) {
			// Adds the challenge's username to the post; this also happens when the dialog was
			// skipped.
			params.put("challenge_user", challenge.getUsername());
		}
		HeyzapRestClient.post(context, "/in_game_api/leaderboard/new_score", params);
	}

	/**
	 * Replaces what was stored for the level.
	 */
	public static void saveLeaderboardInfoOnPhone(Context context, float score, String displayScore, String levelId, String levelName, boolean last) {
		JSONObject info = new JSONObject();
		try {
			// The score is stored as a JSON number, and the display score as given.
			info.put("score", score);
			info.put("display_score", displayScore);
			info.put("level_name", levelName);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// Keyed by level id, so each level has one entry and a new save overwrites it.
		context.getSharedPreferences(LEADERBOARDS, Context.MODE_PRIVATE).edit().putString(levelId, info.toString()).commit();
	}

	/**
	 * Removes every level's score and every challenge.
	 */
	public static void removeLeaderboardInfoFromPhone(Context context) {
		context.getSharedPreferences(LEADERBOARDS, Context.MODE_PRIVATE).edit().clear().commit();
		Challenge.removeSharedPrefs(context);
	}
}
