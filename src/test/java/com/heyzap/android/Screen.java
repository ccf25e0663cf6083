package com.heyzap.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.heyzap.android.model.CurrentUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * Reads and clicks what a screen shows, by its text; signs in the user "ann" for screens that need
 * one.
 */
public final class Screen {
	private Screen() {
	}

	public static void signIn() throws JSONException {
		CurrentUser.setFromJson(new JSONObject("{\"profile\": {\"username\": \"ann\", \"display_name\": \"Ann Player\","
				+ " \"picture\": \"\", \"registered\": true, \"facebook_connected\": false, \"twitter_connected\": false}}"));
	}

	/** Waits (with the stand-in answering and frames drawn) until the screen shows a text starting with the given one. */
	public static View await(Activity activity, String text) {
		View[] found = new View[1];
		StandIn.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			found[0] = find(activity.getWindow().getDecorView(), text);
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps the text: the innermost view around it that listens for clicks gets the click. */
	public static void click(Activity activity, String text) {
		View view = await(activity, text);
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	public static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static List<String> texts(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
