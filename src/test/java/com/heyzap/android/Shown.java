package com.heyzap.android;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What a view shows: its visible texts, and the clickable view around one of them. */
public final class Shown {
	private Shown() {
	}

	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		for (TextView text : textViews(view, new ArrayList<TextView>())) out.add(text.getText().toString());
		return out;
	}

	/** The visible text views under the view; a list's rows all count, laid out on screen or not. */
	private static List<TextView> textViews(View view, List<TextView> out) {
		if (view.getVisibility() != View.VISIBLE) return out;
		if (view instanceof TextView) out.add((TextView) view);
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) textViews(list.getAdapter().getView(i, null, list), out);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textViews(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}

	/** The clickable view around the visible text. */
	public static View find(View root, String text) {
		for (TextView found : textViews(root, new ArrayList<TextView>())) {
			if (!text.equals(found.getText().toString())) continue;
			for (View v = found; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.hasOnClickListeners()) return v;
			}
		}
		throw new AssertionError("no clickable " + text);
	}

	/** The latest window of the type that the app added through the window manager, or null. */
	public static <T extends View> T window(Class<T> type) {
		T found = null;
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (type.isInstance(v)) found = type.cast(v);
		}
		return found;
	}
}
