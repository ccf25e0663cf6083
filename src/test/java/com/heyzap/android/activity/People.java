package com.heyzap.android.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.heyzap.android.StandIn;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.heyzap.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the tests of the people screens share. */
class People {
	/** The app has run before: the first-run analytics event reads a screen's title on a pool thread while the screen is built. */
	static void notFirstRun() {
		RuntimeEnvironment.getApplication().getSharedPreferences("FirstRun", 0).edit().putBoolean("first-activity-loaded", false).commit();
	}

	/** Signs in the user the stand-in's get_initial_data names, as the hub does. */
	static void signIn() {
		AtomicBoolean done = new AtomicBoolean();
		HeyzapRestClient.get(null, "get_initial_data", new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				CurrentUser.setFromJson(response);
				done.set(true);
			}
		});
		StandIn.await(done::get);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Clicks the shown view under root whose text is the given one. */
	static void click(View root, String text) {
		View found = find(root, text);
		if (found == null) {
			dump(root, "");
			throw new AssertionError("no view shows " + text);
		}
		found.performClick();
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts a view shows, in order. */
	static List<String> texts(View v) {
		List<String> texts = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return texts;
	}

	static void dump(View v, String indent) {
		System.out.println(indent + v.getClass().getSimpleName() + (v.getVisibility() != View.VISIBLE ? " (hidden)" : "") + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				dump(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
