/*
 * Static helpers for device identity, request query strings, JSON access, density scaling, view
 * setup, hashing and one-time or versioned UI prompts. Several private static fields (isDev,
 * telephonyDeviceId, packageInfo, activityManager, density) are filled lazily from the
 * HeyzapApplication context on first use and reused after that. getPackageInfo feeds both
 * getVersionCode and isDev. extraParams gathers device id, telephony id, version code, locale,
 * SDK, platform and dev flag, and augmentUrlString appends all of them to every URL it builds.
 * getPreferences holds the version stamp behind the upgrade dialog, and runOnlyOnce keeps its own
 * "FirstRun" flags, which createShortcut relies on.
 */
package com.heyzap.android.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.android.FacebookError;
import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.dialog.UpgradeDialog;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;
import org.json.heyzap.JSONTokener;

public class Utils {
	/**
	 * Null until isDev() parses the version name successfully; a failed parse leaves it null so
	 * the next call tries again.
	 */
	private static Boolean isDev;
	/**
	 * Cached only once a non-null id has been read, so a null result is looked up again on the
	 * next call.
	 */
	private static String telephonyDeviceId;
	private static PackageInfo packageInfo;
	private static ActivityManager activityManager;

	/**
	 * Joins the build product and the secure Android id with "_"; returns null when either is
	 * missing rather than a partial id.
	 */
	public static String getDeviceId() {
		String product = Build.PRODUCT;
		
    	String androidId = Settings.Secure.getString(HeyzapApplication.getContext().getContentResolver(), 
    	          Settings.Secure.ANDROID_ID);
		if(product != null && androidId != null) {
			return product + "_" + androidId;
		}
		return null;
	}

	/**
	 * Uses tomorrow's day with a random hour in [startHour, endHour) and a random minute, keeping
	 * today's seconds and milliseconds. endHour must be greater than startHour or nextInt throws
	 * IllegalArgumentException.
	 */
	public static Date generateRandomDate(int startHour, int endHour) {
		Random rand = new Random();
		GregorianCalendar cal = new GregorianCalendar();
		// roll does not carry into the year field, so on the last day of the year this wraps to
		// the first day of the same year.
		cal.roll(Calendar.DAY_OF_YEAR, true);
		cal.set(Calendar.HOUR_OF_DAY, rand.nextInt(endHour - startHour) + startHour);
		cal.set(Calendar.MINUTE, rand.nextInt(60));

		return cal.getTime();
	}
	
	public static int localHour() {
		Calendar cal = Calendar.getInstance();
		Logger.log("Sam", cal.get(Calendar.HOUR_OF_DAY));
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * The value is read from TelephonyManager on the first call and cached, and it stays null if
	 * the service is unavailable.
	 */
	public static String getTelephonyDeviceId() {
		
		if (Utils.telephonyDeviceId == null) {
			TelephonyManager tm = (TelephonyManager)HeyzapApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);   

			if (tm != null) 
			{
				telephonyDeviceId = tm.getDeviceId();
			}
		}
		return Utils.telephonyDeviceId;
	}

	/**
	 * d is in minutes and the comparison is strict; for example d = 1.5 means more than 90000 ms
	 * must have passed since first.
	 */
	public static boolean olderThanXMinutes(Time first, double d)
	{
		Time currentTime = new Time();
		currentTime.setToNow();
		
		return ((currentTime.toMillis(true) - first.toMillis(true)) > d * 60 * 1000);
	}
	
	
	public static Bitmap loadContactPhoto(long contactId) {
		return loadContactPhoto(HeyzapApplication.getContext().getContentResolver(), contactId);
	}
	
	/**
	 * Returns null when the contact has no photo stream; otherwise the stream is decoded into a
	 * Bitmap.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long  contactId) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		if (input == null) {
			return null;
		}
		return BitmapFactory.decodeStream(input);
	}
	
	/**
	 * Combines both lists, sorts by displayName ignoring case, then drops any entry whose name
	 * equals the last kept name ignoring case. For example [Ann, bob] plus [ann] sorts to Ann,
	 * ann, bob, and the sort is stable, so "ann" is removed. Entries with an empty name are never
	 * dropped.
	 */
	public static List<Feedlette> mergeSortedLists(List<Feedlette> a, List<Feedlette> b) {


		List<Feedlette> merged = new ArrayList<Feedlette>();
		merged.addAll(a);
		merged.addAll(b);
		Collections.sort(merged, new Comparator<Feedlette>() {

			@Override
			public int compare(Feedlette a, Feedlette b) {
				return a.displayName.compareToIgnoreCase(b.displayName);
			}

		});
		
		String last = "";
		for (int i = 0; i < merged.size(); i++) {
			if (last.equalsIgnoreCase(merged.get(i).displayName) && !last.equalsIgnoreCase("")) {
				merged.remove(i);
				// Steps back after removal so the element that shifted into index i is checked as
				// well.
				i--;
			} else {
				last = merged.get(i).displayName;
			}
		}
		return merged;
	}
	
	

	public static String getRelativeTime(String timestamp) {
		Time when = new Time();

		// Inserts ".000" after the first 19 characters (date and time to the second) so the zone
		// part that follows comes after a milliseconds field before parse3339 runs. Input shorter
		// than 19 characters throws StringIndexOutOfBoundsException.
		String retardedTimestamp = timestamp.substring(0,19) + ".000" + timestamp.substring(19);

		when.parse3339(retardedTimestamp);

		// Measures against the server's clock held by HeyzapResponseHandler rather than the device
		// clock, with one-minute resolution.
		return (String) DateUtils.getRelativeTimeSpanString(when.toMillis(false),
				HeyzapResponseHandler.serverTimeNow.toMillis(
						false), 60000);
	}

	/**
	 * Duplicate strings collapse into one entry; a null array gives an empty set.
	 */
	public static Set<String> toSet(JSONArray jarray) {
		Set<String> set = new HashSet<String>();
		if (jarray != null) {
			for (int i=0;i<jarray.length();i++){
				String s = jarray.optString(i);
				if (s != null) {
					set.add(s);
				}
			}
		}
		return set;
	}
	
	public static ArrayList<String> toArrayList(JSONArray jsonArray) throws JSONException{
		
		ArrayList<String> list = new ArrayList<String>();
		
		if (jsonArray != null) {
		
			for (int i=0;i<jsonArray.length();i++){
				// Each element is stored through toString, so nested objects or arrays end up as
				// their JSON text.
				list.add(jsonArray.get(i).toString());
			}
		}
		
		return list;
		
	}

	/**
	 * Keeps only the part after the last dot; "java.lang.String" gives "String", and nested
	 * classes keep their "Outer$Inner" form.
	 */
	public static String getClassName(Object obj) {
		if (obj == null) {
			return "Null";
		}
		String className = obj.getClass().getName();
		String trimmedClassName = className.split("\\.")[className.split("\\.").length-1];
		return trimmedClassName;
	}
	
	/**
	 * Looked up once by the fixed package name and cached; a lookup failure is thrown to the
	 * caller and nothing is cached.
	 */
	public static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
		if (packageInfo == null) {
			packageInfo = HeyzapApplication.getSafePackageManager().getPackageInfo("com.heyzap.android", 0);
		}
		return packageInfo;
	}
	
	public static String getPlatform() {
		return Utils.isAmazonFire() ? "amazon_fire" : "android";
	}
	
	public static boolean isAmazonFire() {
		return Build.MANUFACTURER.equals("Amazon");
	}
	
	/**
	 * Takes the second dot-separated part of versionName; an odd number means dev. A second part
	 * of 7 gives true and 4 gives false. Any parse failure returns false without caching.
	 */
	public static boolean isDev() {
		boolean ret = false;
		if (isDev != null) {
			ret = isDev.booleanValue();
		} else {
			try {
				int versionLast = Integer.valueOf(TextUtils.split(getPackageInfo().versionName, "\\.")[1]);
				isDev = versionLast % 2 == 0 ? false : true;
				ret = isDev.booleanValue();
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Returns -1 when the package lookup fails, which callers such as checkUpgradeDialog compare
	 * against stored versions.
	 */
	public static int getVersionCode() {
		try {
			return Utils.getPackageInfo().versionCode;
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Returns 0 both when the key is absent and when its value cannot be read as an int.
	 */
	public static int getJsonInt(JSONObject jobj, String key) {
		int retInt = 0;
		try {
			if (jobj.has(key)) {
				retInt = jobj.getInt(key);
			}
		} catch (JSONException e) {
			
		}
		
		return retInt;
	}
	
	/**
	 * Returns false when the key is absent or its value is not a boolean.
	 */
	public static boolean getJsonBoolean(JSONObject jobj, String key) {
		boolean retBool = false;
		try {
			if (jobj.has(key)) {
				retBool = jobj.getBoolean(key);
			}
		} catch (JSONException e) {
			
		}
		
		return retBool;
	}
	
	
	
	/**
	 * Adds face images to a viewgroup
	 * Must be called from the main ui thread
	 * @param container ViewGroup to fill with faces, should probably be a horizontal LinearLayout.
	 * @param faceUrls List of image load URLs
	 * @param howMany Maximum number of faces to display in the viewgroup 
	 * @param margin On the right side, how wide the gap is between the faces
	 * @return The total number of faceUrls given, to allow calling code to render things like "and n others"
	 */
	public static int fillWithFaces(ViewGroup container, ArrayList<String> faceUrls, int howMany, int margin) {
		
		container.removeAllViews();

    	if (faceUrls == null) {
    	
    		return 0;
    	}
    	
		// All sizes are given in dp and converted with the container's density: 26 dp images, 2 dp
		// inner padding and margin dp on the right.
		float scale = container.getContext().getResources().getDisplayMetrics().density;
		int innerPadding = (int) (2 * scale);
		int userImageSize = (int) (26 * scale);

		// One LayoutParams instance is shared by every child added below.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(userImageSize, userImageSize);
		lp.setMargins(0, 0, (int) (margin *scale), 0);

		for (int i=0; i<Math.min(faceUrls.size(), howMany);i++) {
			String facebookId;
			
			facebookId = faceUrls.get(i);
			SmartImageView friendImageView = new SmartImageView(container.getContext());
			friendImageView.setImageUrl(facebookId, R.drawable.default_user_photo, null);
			friendImageView.setBackgroundColor(0xffcfd8ea);
			friendImageView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
			container.addView(friendImageView, lp);
		}
		
		// Returns the full list size even when fewer faces were drawn, so callers can compute how
		// many were left out.
		return faceUrls.size();
	}
	

	
	/**
	 * Returns null when the key is absent or cannot be read as a string.
	 */
	public static String getJsonString(JSONObject jobj, String key) {
		String retStr = null;
		try {
			if (jobj.has(key)) {
				retStr = jobj.getString(key);
			}
		} catch (JSONException e) {
			
		}
		
		return retStr;
	}
	
	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(HeyzapApplication.getContext());
	}
	
	/**
	 * Wraps a runnable to be run only once.  Backed by shared preferences.
	 * Run from any thread, will end up running from the threadpool.
	 */
	public static void runOnlyOnce(final String key, final Runnable action) {


		HeyzapApplication.postAsync(new Runnable() {
			
			@Override
			public void run() {
				// A missing key counts as not yet run. The flag is written only after action
				// returns, so an action that throws will run again on a later call.
				if(HeyzapApplication.getContext().getSharedPreferences("FirstRun", Context.MODE_PRIVATE).getBoolean(key, true)) {
					action.run();
					HeyzapApplication.getContext().getSharedPreferences("FirstRun", Context.MODE_PRIVATE).edit().putBoolean(key, false).commit();
				}
			}
		});

		
	}
	
	/**
	 * Add the launcher shortcut if it hasn't yet been added
	 */
	public static void createShortcut(final Context ctx) {
		// Builds a launcher shortcut to CheckinHub and broadcasts the install-shortcut intent,
		// with "duplicate" set to false.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);        
				shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				shortcutIntent.setComponent(new ComponentName(HeyzapApplication.getContext(), CheckinHub.class));

				Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Heyzap");
				intent.putExtra("duplicate", false);
				Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
						ctx, R.drawable.icon);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

				intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				ctx.sendBroadcast(intent);
			}
		};

		// The "add-shortcut" key is saved in the "FirstRun" preferences, so the broadcast is sent
		// at most once per install unless the action fails.
		Utils.runOnlyOnce("add-shortcut", r);
	}
	
	/**
	 * Display density shared by the scaling helpers; -1 means it has not been read yet.
	 */
	private static float density = -1;

	public static int getScaledSize(int baseSize) {
		return getScaledSize((float)baseSize);
	}

	/**
	 * Values of 0.5 and above are truncated but never return less than 1. Smaller values are
	 * rounded, so they can return 0. At density 1.5, base 1 gives 1 (1.5 truncated) and base 0.3
	 * gives 0 (0.45 rounded).
	 */
	public static int getScaledSize(float baseSize) {
		if (density <= 0) {
			density = HeyzapApplication.getContext().getResources().getDisplayMetrics().density;
		}
		if (baseSize >= .5f) {
			return (int) Math.max(1, baseSize * density);
		} else {
			return Math.round(baseSize * density);
		}
	}
	
	/**
	 * Screen height in pixels divided by density, truncated; for example 800 px at density 1.5
	 * gives 533 dp.
	 */
	public static int getScreenDp() {
		if (density <= 0) {
			density = HeyzapApplication.getContext().getResources().getDisplayMetrics().density;
		}
		int dp = (int) (HeyzapApplication.getContext().getResources().getDisplayMetrics().heightPixels / density);
		return dp;
	}

	/**
	 * Reverses getScaledSize by truncation; 45 px at density 1.5 gives 30 dp.
	 */
	public static int getDiPSize(int scaledSize)
	{
		if (density <= 0) {
			density = HeyzapApplication.getContext().getResources().getDisplayMetrics().density;
		}
		int dpSize = (int) (scaledSize / density);
		return dpSize;
	}

	/**
	 * Reads until end of stream in 16 KB chunks. The caller keeps ownership of the stream, which
	 * is not closed here.
	 */
	public static byte[] getByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data = new byte[16384];

		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		buffer.flush();

		return buffer.toByteArray();
	}

	/**
	 * Counts how often each byte value occurs; adding 128 maps bytes -128..127 onto indexes
	 * 0..255. Each counter is itself a byte, so a value seen 256 times reads back as 0.
	 */
	public static byte[] byteCountDigest(byte[] bytes) {
		byte[] digest = new byte[256];
		for (int i = 0; i < bytes.length; i++) {
			digest[bytes[i] + 128]++;
		}
		return digest;
	}
	
	/**
	 * Returns o1 cast to T when it is non-null, otherwise o2; the cast is unchecked, so a wrongly
	 * typed o1 fails only where the result is used.
	 */
	public static <T> T or(Object o1, T o2) {
		return (o1 == null ? o2 : (T)o1);
	}
	
	public static HashMap<String, String> extraParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		// Device ids may be null here; augmentUrlString skips null values, so those keys are left
		// out of the URL.
		params.put("device_id", getDeviceId());
		params.put("telephony_device_id", getTelephonyDeviceId());
		params.put("package_version", String.valueOf(getVersionCode()));
		Locale currentLocale = Locale.getDefault();
		params.put("country_code", currentLocale.getISO3Country());
		params.put("language_code", currentLocale.getISO3Language());
		params.put("android_version", Build.VERSION.SDK);
		params.put("platform", Utils.getPlatform());
		if (Utils.isDev()) {
			params.put("is_dev", "true");
		}
		return params;
	}
	
	public static String augmentUrlString(String url) {
		HashMap<String, String> emptyParams = new HashMap<String, String>();
		return augmentUrlString(url, emptyParams);
	}
	
	/**
	 * Augment a URL with query string params
	 * The parameters from extraParams() are automatically added, ie just do augmentUrlString of a base URL and all of that will be included.
	 */
	public static String augmentUrlString(String url, HashMap<String, String> params) {

		for(Map.Entry<String, String> param : extraParams().entrySet()) {
			params.put(param.getKey(), param.getValue());
		}
		String urlStr;
		// Create the URL with query params and append them
		if (!url.contains("?")) {
			urlStr  = url + "?";
		} else {
			urlStr = url + "&";
		}
		
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				urlStr += URLEncoder.encode(entry.getKey()) + "=" + URLEncoder.encode(entry.getValue()) + "&";
			}
		}
		// Drops the final character. That is the trailing "&" after the last pair, or the "?"/"&"
		// added above when nothing was appended. "x?a=1" with one pair k=v becomes "x?a=1&k=v".
		urlStr = urlStr.substring(0, urlStr.length() - 1);
		
		return urlStr;
	}
	
	public static String hex(byte[] array) {
		  StringBuffer sb = new StringBuffer();
		    for (int i = 0; i < array.length; ++i) {
		        // OR-ing in 0x100 forces three hex digits so that taking two keeps a leading zero;
		        // byte 0x0a gives "10a" and then "0a".
		        sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
		   }
		    return sb.toString();
	}
		  
	/**
	 * Hashes the CP1252 bytes of message and returns lowercase hex; returns null if MD5 or that
	 * charset is unavailable.
	 */
	public static String md5Hex (String message) {
		  try {
		    MessageDigest md = MessageDigest.getInstance("MD5");
		    return hex(md.digest(message.getBytes("CP1252")));
		  } catch (NoSuchAlgorithmException e) {
		  } catch (UnsupportedEncodingException e) {
		  }
		  return null;
		}

	/**
	 * Generate a short base 62 encoded string from an int
	 */
	public static String slug(int i) {
		// The string serves only as the digit alphabet; its length is the base, and the character
		// at index d is digit d.
		String alpha = "a3WthR1fLNZivgx8EdXS6zJUn9wQ5pjulrs7bcPKF2TMIVqmAoHk0eBCYDOGy4";
		
		String slug = "";
		if (i == 0) {
			slug = alpha.substring(0, 1);
		} else {
			StringBuffer sb = new StringBuffer();
			int base = alpha.length();
		
			// Collects digits least significant first, then reverses them. Negative input skips
			// the loop and returns an empty string.
			while (i > 0) {
				sb.append(alpha.charAt(i % base));
				i /= base;
			}
			slug = sb.reverse().toString();
		}
		return slug;
	}
	
	
	/**
	 * Splits on "&" and then on "="; a name with no "=" maps to "true", only the text between the
	 * first and second "=" is kept, and a repeated name keeps its last value.
	 */
	public static Map<String, String> getQueryMap(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			String[] params = query.split("&");
			for(String param : params) {
				String name = param.split("=")[0];
				String value = "true";
				if(param.split("=").length > 1) {
					value = param.split("=")[1];
				}
				map.put(name, value);
			}
		}
		return map;
	}
	
	/**
	 * Given a string that is supposed to be a JSONObject or JSONArray, return it in its
	 * object form.
	 * @throws JSONException
	 */
	public static Object convertJSONStringToObject(String data) throws JSONException {

		if (data == null) {
			return null;
		}
		// Reads only the first JSON value; a bare string, number or boolean falls through to the
		// exception below.
		Object dataObject = new JSONTokener(data).nextValue();
		if (dataObject instanceof JSONObject) {
			return (JSONObject) dataObject;
		} else if (dataObject instanceof JSONArray) {
			return (JSONArray) dataObject;
		} else {
			throw new JSONException("Unexpected type " + data.getClass().getName());
		}
	}
	
	/**
	 * True whenever an active network is reported, without checking whether it is connected.
	 */
	public static Boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) HeyzapApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}
	
	public static void checkUpgradeDialog(final Context context) {
		// Without a signed-in user the current version is recorded but no dialog is shown, so it
		// will not appear after login for this same version.
		if (CurrentUser.get() == null) {
			showUpgradeDialog(context, false);
		} else {
			int version = getPreferences().getInt("seen_upgrade_dialog_for_version", -1);
			// Shows the dialog when no version was ever stored or the installed version code is
			// higher than the stored one.
			if ((version == -1 || Utils.getVersionCode() > version)) {
				showUpgradeDialog(context, true);
			} 
		}
	}
	
	public static void showUpgradeDialog(Context context, boolean actuallyShow) {
		// The version stamp is saved before the dialog is shown, so each version code triggers the
		// dialog at most once.
		Utils.getPreferences().edit().putInt("seen_upgrade_dialog_for_version", Utils.getVersionCode()).commit();
		
		if (actuallyShow) {
			new UpgradeDialog(context).show();
		}
	}
	
	/**
	 * Returns the package of the base activity of the most recent running task, or null when there
	 * is none, the task has no running activities or the call throws a RuntimeException.
	 */
	public static String getTopPackage() {
		if (activityManager == null) {
			activityManager = (ActivityManager) HeyzapApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		}
		
		String ret = null;
		try {
			if (activityManager != null) {



				List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(1);

				if (recentTasks != null && recentTasks.size() == 1) {
					ActivityManager.RunningTaskInfo task = recentTasks.get(0);
					if ((task.numRunning > 0)) {
						ret = task.baseActivity.getPackageName();
					}
				}
			}
		} catch (RuntimeException e) {
		}
		return ret;
	}

	
	public static void clickWrap(final View wrapper, final View inner, final int extraPaddingDpTop, final int extraPaddingDpRight, final int extraPaddingDpBottom, final int extraPaddingDpLeft) {
		if (wrapper != null) {
			// Posted so that it runs after layout, when getHitRect holds real bounds. Padding
			// arguments are in dp and are scaled through getScaledSize.
			wrapper.post(new Runnable() {   
				public void run() {
					Rect r = new Rect();
					wrapper.getHitRect(r);
					r.top -= Utils.getScaledSize(extraPaddingDpTop);
					r.right += Utils.getScaledSize(extraPaddingDpRight);
					r.bottom += Utils.getScaledSize(extraPaddingDpBottom);
					r.left  -= Utils.getScaledSize(extraPaddingDpLeft);
					wrapper.setTouchDelegate(new TouchDelegate(r, inner));
				}
			});

		}
	}



	public static void clickWrap(View wrapper, final View inner) {
		clickWrap(wrapper, inner, 0);
	}
	
	public static void clickWrap(View wrapper, final View inner, int extraPaddingDp) {
		clickWrap(wrapper, inner, extraPaddingDp, extraPaddingDp, extraPaddingDp, extraPaddingDp);
	}




	/**
	 * Checks run in a fixed order: an "error" object (needing "message" and "type"), then
	 * error_code with error_msg, error_code alone, error_msg alone, then error_reason. A plain
	 * "false" response is itself treated as a failure.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// Edge case: the return value may be 'true' or 'false'.
		// These values cause the JSONObject constructor to throw
		// an exception.
		if (response.equals("false")) {
			throw new FacebookError("request failed");
		}
		if (response.equals("true")) {
			response = "{value : true}";
		}
		JSONObject json = new JSONObject(response);

		// errors can come in several different forms
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.getString("message"), error.getString("type"), 0);
		}
		if (json.has("error_code") && json.has("error_msg")) {
			// error_code is read as a string and parsed, so a non-numeric code throws
			// NumberFormatException instead of FacebookError.
			throw new FacebookError(json.getString("error_msg"), "", Integer.parseInt(json.getString("error_code")));
		}
		if (json.has("error_code")) {
			throw new FacebookError("request failed", "", Integer.parseInt(json.getString("error_code")));
		}
		if (json.has("error_msg")) {
			throw new FacebookError(json.getString("error_msg"));
		}
		if (json.has("error_reason")) {
			throw new FacebookError(json.getString("error_reason"));
		}
		return json;
	}
	
	/**
	 * Generate a solid color bitmap
	 */
	public static Bitmap getSolidColorBitmap(int color, int width, int height) {
		// Splits the packed ARGB int into channels; 0x80FF0000 gives alpha 128, red 255 and green
		// and blue 0.
		int a = (color >> 24) & 0xFF; 
		int r = (color >> 16) & 0xFF; 
		int g = (color >> 8) & 0xFF; 
		int b = (color >> 0) & 0xFF; 
		Bitmap	bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		c.drawARGB(a, r, g, b);
		return bitmap;
	}

    /**
     * Rounds half up to exponent decimal places; round(3.14159, 2) gives 3.14. The BigDecimal
     * holds the double's exact binary value, so an input that prints as a halfway case may sit
     * just below it and round down.
     */
    public static double round(double value, int exponent) {
        BigDecimal resultValue = new BigDecimal(value);
        resultValue = resultValue.setScale(exponent, BigDecimal.ROUND_HALF_UP);

        return resultValue.doubleValue();
    }

    /**
     * Rounds to two decimal places.
     */
    public static double round(double value) {
        return Utils.round(value, 2);
    }
}
