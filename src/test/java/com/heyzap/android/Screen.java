/*
 * Every lookup goes through views, which turns an activity or a dialog into its decor view and
 * lays out the root when needed. It then collects the visible views depth first, parents before
 * children. texts and find filter that list. await repeats find inside StandIn.await, moving the
 * main looper 20 ms ahead on each try. click then climbs from the found view to the nearest
 * ancestor that has a click listener.
 */
package com.heyzap.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Reads and clicks what a screen shows, by its text. What is shown is an activity's window, a
 * dialog's or a view; its window is laid out first, at least 800 pixels high (and 480 wide if it
 * has no width yet), unless the view given is the root of a window already laid out, which is read as it is.
 */
public final class Screen {
	private Screen() {
	}

	/** The non-empty texts shown, in order. */
	public static List<String> texts(Object shown) {
		List<String> texts = new ArrayList<String>();
		for (View view : views(shown)) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return texts;
	}

	/** The text of the text view with the id. */
	public static String text(Object shown, int id) {
		// findViewById searches the whole tree, visible or not, with no layout pass; a missing id
		// or a non-TextView throws.
		return ((TextView) view(shown).findViewById(id)).getText().toString();
	}

	/** The first shown view whose text is the given one, or null. */
	public static View find(Object shown, String text) {
		return find(shown, view -> view instanceof TextView && text.equals(((TextView) view).getText().toString()));
	}

	/** The first shown view with the id, or null. */
	public static View find(Object shown, int id) {
		return find(shown, view -> view.getId() == id);
	}

	/** The first shown view of the type, or null. */
	public static <T> T find(Object shown, Class<T> type) {
		// Casting null gives null, so no match still returns null.
		return type.cast(find(shown, type::isInstance));
	}

	private static View find(Object shown, Predicate<View> which) {
		for (View view : views(shown)) {
			if (which.test(view)) {
				return view;
			}
		}
		return null;
	}

	/** Waits (with the stand-in answering and frames drawn) until the text is shown. */
	public static View await(Object shown, String text) {
		// A one-element array lets the lambda hand the found view back out.
		View[] found = new View[1];
		StandIn.await(() -> {
			// idleFor moves the looper clock ahead, so tasks posted with a delay of up to 20 ms
			// also run on each try.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			found[0] = find(shown, text);
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps the text: the innermost view around it that listens for clicks gets the click. */
	public static void click(Object shown, String text) {
		View view = await(shown, text);
		// If nothing listens, the climb stops at the root view, and the root gets the click.
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** The latest window of the type that the app added through the window manager, or null. */
	public static <T extends View> T window(Class<T> type) {
		T found = null;
		// Later entries overwrite earlier ones, so the last matching window in the global list is
		// returned.
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (type.isInstance(v)) found = type.cast(v);
		}
		return found;
	}

	private static View view(Object shown) {
		return shown instanceof Activity ? ((Activity) shown).getWindow().getDecorView()
				: shown instanceof Dialog ? ((Dialog) shown).getWindow().getDecorView() : (View) shown;
	}

	private static List<View> views(Object shown) {
		View view = view(shown);
		View root = view.getRootView();
		// Example: a root that is still 0 wide is measured at 480 by max(800, display height)
		// before reading. A dialog decor already 480 wide and that tall, with no layout pending,
		// is read as it is. A root passed in itself is left alone whenever it has a width.
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = Math.max(800, root.getResources().getDisplayMetrics().heightPixels);
		if (width != root.getWidth() || shown != root && (root.isLayoutRequested() || root.getHeight() != height)) {
			root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, width, height);
		}
		return collect(view, new ArrayList<View>());
	}

	/**
	 * A view that isn't VISIBLE drops its whole subtree; a parent is added before its children.
	 */
	private static List<View> collect(View view, List<View> out) {
		if (view.getVisibility() == View.VISIBLE) {
			out.add(view);
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}
}
