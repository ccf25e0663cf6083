/*
 * Stores a pending score challenge for one level against another user as a JSON string in private
 * shared preferences, keyed by level id, and shows a dialog for each stage. The static entry
 * points build a fresh instance from the caller's values. Initiate and accept then save it, while
 * check shows a waiting dialog and deletes the stored entry. saveToPhone stamps the start time in
 * whole seconds. getFromPhone and challengeExists read the entry back through fromJSON and delete
 * it once CHALLENGE_SECONDS have passed. Because putString overwrites, each level id holds at most
 * one challenge within the preferences file.
 */
package com.heyzap.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.View.OnClickListener;

import com.heyzap.android.dialog.LeaderboardScoreDialogChallenge;
import com.heyzap.android.dialog.LeaderboardScoreDialogChallenge.ChallengeDialogType;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class Challenge {
	/**
	 * Two hours in seconds: 60*60*2 = 7200.
	 */
	public static final long CHALLENGE_SECONDS = 60*60*2;
	/**
	 * Name of the preferences file. getFromPhone and removeSharedPrefs use it directly, while
	 * saveToPhone and removeFromPhone reach it through getPrefsKey.
	 */
	public static final String CHALLENGES = "HeyzapLeaderboardsChallenges";

    private String levelId;
	private String levelName;
	private String otherUsername;
	private String otherDisplayName;
	private String otherPicture;
	private String selfScore;
	private String selfDisplayScore;
	private String otherScore;
	private String otherDisplayScore;
	private int selfWins;
	private int otherWins;
	/**
	 * Start time in epoch seconds, set by saveToPhone or restored from JSON; it is package-private
	 * rather than private.
	 */
	long secondsStarted;
	private boolean accepted;
	private String packageName;
	private String gamePicture;

	/**
	 * @return The number of seconds since Challenge started
	 */
	public long getSeconds(){
		// secondsStarted must come from getCurrentSeconds, because both sides of the difference
		// have to be read from the same System.currentTimeMillis clock.
		return getCurrentSeconds() - secondsStarted;
	}

	/**
	 * @return true if Challenge has expired
	 */
	public boolean isExpired(){
		// The bound is inclusive. A challenge saved at second 1000 counts as expired from second
		// 8200 on, since 8200 - 1000 = 7200.
		return getSeconds() >= CHALLENGE_SECONDS;
	}

	/**
	 * @return the preferences key for different types of Challenges
	 */
	public String getPrefsKey(){
		// getFromPhone and challengeExists always read CHALLENGES, so they only find entries saved
		// under the key returned here.
		return CHALLENGES;
	}

	/**
	 * Overwrites any stored challenge with the same levelId and restarts its clock, so each save
	 * opens a new two-hour window.
	 */
	public void saveToPhone(Context context){
		// Save to preferences
		SharedPreferences sharedPreferences = context.getSharedPreferences(getPrefsKey(), Context.MODE_PRIVATE);
		// The stamp has to be set before toJSON so that it becomes part of the stored string.
		secondsStarted = getCurrentSeconds();
		String jsonRep = toJSON();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(levelId, jsonRep);
		editor.commit();
	}

	/**
	 * Deletes only this levelId's entry; challenges on other levels stay stored.
	 */
	public void removeFromPhone(Context context){
		// Remove from preferences
		SharedPreferences sharedPreferences = context.getSharedPreferences(getPrefsKey(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(levelId);
		editor.commit();
	}

	public void showInitiationDialog(Context context, OnClickListener launchListener, boolean fromSdk){
		showDialog(context, ChallengeDialogType.INITIATE_ON_PHONE, launchListener, fromSdk);
	}

	public void showWaitingDialog(Context context, OnClickListener launchListener, boolean fromSdk){
		showDialog(context, ChallengeDialogType.WAITING, launchListener, fromSdk);
	}

	public void showAcceptDialog(Context context, OnClickListener launchListener, boolean fromSdk){
		showDialog(context, ChallengeDialogType.ACCEPT_ON_PHONE, launchListener, fromSdk);
	}

	/**
	 * Each call builds a new dialog bound to this instance, and the dialog type selects which
	 * stage it presents.
	 */
	public void showDialog(Context context, ChallengeDialogType challengeDialogType, View.OnClickListener launchListener, boolean fromSdk){
		final LeaderboardScoreDialogChallenge challengeDialog = new LeaderboardScoreDialogChallenge(context, this, challengeDialogType);
		challengeDialog.setLaunchListener(launchListener);
		challengeDialog.setFromSdk(fromSdk);
		challengeDialog.show();
	}

	/**
	 * @return the levelId
	 */
	public String getLevelId() {
		return levelId;
	}

	/**
	 * @param levelId the levelId to set
	 */
	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}

	/**
	 * Returns the same field as getPackageName.
	 */
	public String getGamePackageName() {
		return packageName;
	}


	public String getGamePicture() {
		return gamePicture;
	}

	/**
	 * Returns otherUsername, the same value as getOtherUsername.
	 */
	public String getUsername() {
		return otherUsername;
	}

	public void setUsername(String username) {
		this.otherUsername = username;
	}

	public long getSecondsStarted() {
		return secondsStarted;
	}

	public void setSecondsStarted(long secondsStarted) {
		this.secondsStarted = secondsStarted;
	}


	/**
	 * Whole hours since the epoch, truncated: 7,199 seconds gives 1.
	 */
	public static long getCurrentHours(){
		return getCurrentSeconds() / 60 / 60;
	}
	public static long getCurrentSeconds(){
		// Whole seconds, truncated. For example, 7,900 ms gives 7.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Acts only when both levelId and otherUsername are non-null; otherwise nothing is saved or
	 * shown. The challenge starts unaccepted and is saved, which stamps its start time, before the
	 * dialog opens.
	 */
	public static void initiateChallenge(Context context, String otherUsername, String otherDisplayName, String otherPicture, String packageName, String gamePicture, String levelId, String levelName, int selfWins, int otherWins, OnClickListener launchListener, boolean fromSdk){
		if (levelId!=null&&otherUsername!=null){
			Challenge challenge = new Challenge();
			challenge.setOtherUsername(otherUsername);
			challenge.setOtherDisplayName(otherDisplayName);
			challenge.setOtherPicture(otherPicture);
			challenge.setPackageName(packageName);
			challenge.setGamePicture(gamePicture);
			challenge.setSelfWins(selfWins);
			challenge.setOtherWins(otherWins);
			challenge.setLevelId(levelId);
			challenge.setLevelName(levelName);
			challenge.setAccepted(false);
			challenge.saveToPhone(context);
			challenge.showInitiationDialog(context, launchListener, fromSdk);
		}
	}

	/**
	 * Nothing is saved here. The dialog gets this in-memory instance, and the stored entry for
	 * levelId is deleted right after show is called.
	 */
	public static void checkChallenge(Context context, String otherUsername, String otherDisplayName, String otherPicture, String packageName, String gamePicture, String levelId, String selfDisplayScore, int selfWins, int otherWins, OnClickListener launchListener, boolean fromSdk){
		Challenge challenge = new Challenge();
		challenge.setOtherUsername(otherUsername);
		challenge.setOtherDisplayName(otherDisplayName);
		challenge.setOtherPicture(otherPicture);
		challenge.setPackageName(packageName);
		challenge.setGamePicture(gamePicture);
		challenge.setSelfDisplayScore(selfDisplayScore);
		challenge.setSelfWins(selfWins);
		challenge.setOtherWins(otherWins);
		challenge.setLevelId(levelId);
		challenge.setAccepted(false);
		challenge.showWaitingDialog(context, launchListener, fromSdk);
		challenge.removeFromPhone(context);
	}

	/**
	 * Marks the challenge accepted, then saves it; this overwrites any entry for levelId and
	 * restarts the two-hour clock.
	 */
	public static void acceptChallenge(Context context, String otherUsername, String otherDisplayName, String otherPicture, String packageName, String gamePicture, String levelId, String levelName, String otherDisplayScore, int selfWins, int otherWins, OnClickListener launchListner, boolean fromSdk){
		Challenge challenge = new Challenge();
		challenge.setOtherUsername(otherUsername);
		challenge.setOtherDisplayName(otherDisplayName);
		challenge.setOtherDisplayScore(otherDisplayScore);
		challenge.setOtherPicture(otherPicture);
		challenge.setPackageName(packageName);
		challenge.setGamePicture(gamePicture);
		challenge.setLevelId(levelId);
		challenge.setLevelName(levelName);
		challenge.setSelfWins(selfWins);
		challenge.setOtherWins(otherWins);
		challenge.setAccepted(true);
		challenge.saveToPhone(context);
		challenge.showAcceptDialog(context, launchListner, fromSdk);
	}

	/**
	 * Returns true only when an unexpired challenge is stored for levelId. Expired entries are
	 * deleted as a side effect, both here and inside getFromPhone.
	 */
	public static boolean challengeExists(Context context, String levelId){
		Challenge challenge =  getFromPhone(context, levelId);
		if (challenge!=null){
			if(challenge.isExpired()){
				challenge.removeFromPhone(context);
			}else{
				return true;
			}
		}
		return false;
	}

	public static Challenge getFromPhone(Context context, String levelId){

		Challenge challenge = null;
		// Reads CHALLENGES directly, not getPrefsKey.
		SharedPreferences sharedPreferences = context.getSharedPreferences(CHALLENGES, Context.MODE_PRIVATE);
		if (sharedPreferences.contains(levelId)){
			String challengeJSON = sharedPreferences.getString(levelId, "");
			// fromJSON returns null when parsing fails; the null check below keeps that case from
			// reaching isExpired.
			challenge = Challenge.fromJSON(challengeJSON);
			// Deletes expired entries on read, so callers never get a challenge older than
			// CHALLENGE_SECONDS.
			if (challenge != null && challenge.isExpired()){
				challenge.removeFromPhone(context);
				challenge = null;
			}
		}
		return challenge;
	}

	/**
	 * Clears every stored challenge for every level in one commit.
	 */
	public static void removeSharedPrefs(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences(CHALLENGES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
	}


	/**
	 * Serialises every field. secondsStarted and accepted are written as strings and the win
	 * counts as numbers. If a put throws, the trace is printed and the initial value is returned.
	 */
	public String toJSON(){
		String jsonRep = "";
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("level_id", levelId);
			jobj.put("level_name", levelName);
			jobj.put("other_username", otherUsername);
			jobj.put("other_display_name", otherDisplayName);
			jobj.put("other_picture", otherPicture);
			jobj.put("self_score", selfScore);
			jobj.put("self_display_score", selfDisplayScore);
			jobj.put("other_score", otherScore);
			jobj.put("other_display_score", otherDisplayScore);
			// Written as text so that fromJSON can read it back with Long.parseLong.
			jobj.put("seconds_started", Long.toString(secondsStarted));
			jobj.put("accepted",this.accepted?"true":"false");
			jobj.put("package_name", this.packageName);
			jobj.put("game_picture", this.gamePicture);
			jobj.put("self_wins",this.selfWins);
			jobj.put("other_wins",this.otherWins);
			jsonRep = jobj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonRep;
	}

	/**
	 * Inverse of toJSON. optString gives a default instead of null for missing keys, and the
	 * method returns null when the JSON cannot be parsed.
	 */
	public static Challenge fromJSON(String jsonRep){
		Challenge challenge = null;
		try {
			JSONObject jobj = new JSONObject(jsonRep);
			String levelId = jobj.optString("level_id");
			String levelName = jobj.optString("level_name");
			String otherUsername = jobj.optString("other_username");
			String otherDisplayName = jobj.optString("other_display_name");
			String otherPicture = jobj.optString("other_picture");
			String selfScore = jobj.optString("self_score");
			String selfDisplayScore = jobj.optString("self_display_score");
			String otherScore = jobj.optString("other_score");
			String otherDisplayScore = jobj.optString("other_display_score");
			// The key must hold a base-10 number, as toJSON writes it. A NumberFormatException is
			// not a JSONException, so it is not caught here and reaches the caller.
			Long secondsStarted =  Long.parseLong(jobj.optString("seconds_started"), 10);
			// Only the exact string "true" counts as accepted, matching what toJSON writes.
			boolean accepted = "true".equals(jobj.optString("accepted"));
			String packageName = jobj.optString("package_name");
			String gamePicture = jobj.optString("game_picture");
			// Missing counts default to "0". optString also turns the numbers that toJSON wrote
			// into text so that parseInt can read them.
			int selfWins = Integer.parseInt(jobj.optString("self_wins","0"));
			int otherWins = Integer.parseInt(jobj.optString("other_wins","0"));
			challenge = new Challenge();
			challenge.setLevelId(levelId);
			challenge.setLevelName(levelName);
			challenge.setOtherUsername(otherUsername);
			challenge.setOtherDisplayName(otherDisplayName);
			challenge.setOtherPicture(otherPicture);
			challenge.setSelfScore(selfScore);
			challenge.setSelfDisplayScore(selfDisplayScore);
			challenge.setOtherScore(otherScore);
			challenge.setOtherDisplayScore(otherDisplayScore);
			challenge.setSecondsStarted(secondsStarted);
			challenge.setAccepted(accepted);
			challenge.setPackageName(packageName);
			challenge.setGamePicture(gamePicture);
			challenge.setSelfWins(selfWins);
			challenge.setOtherWins(otherWins);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return challenge;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public String getOtherUsername() {
		return otherUsername;
	}

	public void setOtherUsername(String otherUsername) {
		this.otherUsername = otherUsername;
	}

	public String getOtherDisplayName() {
		return otherDisplayName;
	}

	public void setOtherDisplayName(String otherDisplayName) {
		this.otherDisplayName = otherDisplayName;
	}

	public String getOtherPicture() {
		return otherPicture;
	}

	public void setOtherPicture(String otherPicture) {
		this.otherPicture = otherPicture;
	}

	public String getSelfScore() {
		return selfScore;
	}

	public void setSelfScore(String selfScore) {
		this.selfScore = selfScore;
	}

	public String getSelfDisplayScore() {
		return selfDisplayScore;
	}

	public void setSelfDisplayScore(String selfDisplayScore) {
		this.selfDisplayScore = selfDisplayScore;
	}

	public String getOtherScore() {
		return otherScore;
	}

	public void setOtherScore(String otherScore) {
		this.otherScore = otherScore;
	}

	public String getOtherDisplayScore() {
		return otherDisplayScore;
	}

	public void setOtherDisplayScore(String otherDisplayScore) {
		this.otherDisplayScore = otherDisplayScore;
	}


	public boolean isAccepted() {
		return accepted;
	}

	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setGamePicture(String gamePicture) {
		this.gamePicture = gamePicture;
	}

	public int getSelfWins() {
		return selfWins;
	}

	public void setSelfWins(int selfWins) {
		this.selfWins = selfWins;
	}

	public int getOtherWins() {
		return otherWins;
	}

	public void setOtherWins(int otherWins) {
		this.otherWins = otherWins;
	}

}
