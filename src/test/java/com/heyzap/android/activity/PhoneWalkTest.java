package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.view.HeyzapEditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app on a phone of 360 by 740 dp, drawn natively and walked by touch from its start: the sign-in
 * splash, its log-in form, the hub's five tabs, a game from the games tab and the notification centre.
 * Each control and text shown must have a size and lie across the screen; outside a list, on the screen,
 * and a control there must be the first to take a touch at its middle.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneWalkTest {
	@Rule
	public StandIn standIn = new StandIn();

	@After
	public void signedOutAgain() throws Exception {
		SignedOut.start();
	}

	@Test
	public void everyScreenFromTheStartTakesItsTouches() throws Exception {
		SignedOut.start();
		CheckinHub.showSplash = true;
		start(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		Activity splash = next(LoginSignupSplash.class);
		tap(splash, "Log in");
		Activity form = next(LoginForm.class);
		((HeyzapEditText) form.findViewById(R.id.usernameOrEmail)).setText("ann");
		((HeyzapEditText) form.findViewById(R.id.password)).setText("secret");
		tap(form, "Log in");
		StandIn.await(form::isFinishing);
		ShadowActivity.IntentForResult login = shadowOf(splash).getNextStartedActivityForResult();
		shadowOf(splash).receiveResult(login.intent, shadowOf(form).getResultCode(), null);

		CheckinHub hub = (CheckinHub) next(CheckinHub.class);
		TabWidget tabs = hub.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			tap(hub, tabs.getChildTabViewAt(i));
			assertEquals(i, hub.getTabHost().getCurrentTab());
			check(hub.getWindow().getDecorView(), false);
			// the tab's own toggles (Friends / Popular, ...), each with the feed it shows
			RadioGroup toggles = Screen.find(hub.getWindow().getDecorView(), RadioGroup.class);
			for (int j = 0; toggles != null && j < toggles.getChildCount(); j++) {
				tap(hub, toggles.getChildAt(j));
				assertEquals(toggles.getChildAt(j).getId(), toggles.getCheckedRadioButtonId());
				check(hub.getWindow().getDecorView(), false);
			}
		}
		tap(hub, tabs.getChildTabViewAt(1));
		tap(hub, "Space Racer");
		next(GameDetails.class);
		// the notifications button, at the action bar's right end
		View bar = hub.findViewById(R.id.action_bar);
		tap(hub, hit(hub.getWindow().getDecorView(), bar.getWidth() - 20, bar.getHeight() / 2));
		next(NotificationCenter.class);
	}

	private Activity start(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.create().start().postCreate(null).resume().visible().get();
		settle(activity);
		if (!activity.isFinishing()) {
			check(activity.getWindow().getDecorView(), false);
		}
		return activity;
	}

	/** Waits till the stand-in has had no request for a while and the screen is laid out. */
	private void settle(Activity activity) {
		int[] seen = {-1, 0};
		StandIn.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			int requests = standIn.server.requests().size();
			seen[1] = requests == seen[0] ? seen[1] + 1 : 0;
			seen[0] = requests;
			return seen[1] > 15 && !activity.getWindow().getDecorView().isLayoutRequested();
		});
	}

	private Activity next(Class<? extends Activity> expected) throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return start(intent);
	}

	private void tap(Activity activity, String text) throws Exception {
		tap(activity, Screen.find(activity.getWindow().getDecorView(), text));
	}

	/** A touch at the view's middle: it must fall on the screen and reach the view. */
	private void tap(Activity activity, View view) throws Exception {
		View root = activity.getWindow().getDecorView();
		int[] at = middle(view);
		View hit = hit(root, at[0], at[1]);
		assertTrue(name(view) + " is not covered", within(hit, view) || within(view, hit));
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
		settle(activity);
	}

	/**
	 * Each shown control and text has a size and lies across the screen; outside a list or scroller it
	 * lies on the screen too, and a control there is not covered.
	 */
	private static void check(View view, boolean scrolls) {
		View root = view.getRootView();
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view.hasOnClickListeners() || view instanceof AbsListView || view instanceof TextView && ((TextView) view).length() > 0) {
			int[] at = middle(view);
			assertTrue(name(view) + " is on the screen", at[0] < root.getWidth() && (scrolls || at[1] < root.getHeight()));
			assertTrue(name(view) + " is not covered", scrolls || !view.hasOnClickListeners() || within(hit(root, at[0], at[1]), view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			check(((ViewGroup) view).getChildAt(i), scrolls || view instanceof AbsListView || view instanceof ScrollView);
		}
	}

	/** The window point at the view's middle, after checking that the view has a size. */
	private static int[] middle(View view) {
		assertTrue(name(view) + " has a size", view.getWidth() > 0 && view.getHeight() > 0);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		at[0] += view.getWidth() / 2;
		at[1] += view.getHeight() / 2;
		assertTrue(name(view) + " is on the screen", at[0] >= 0 && at[1] >= 0);
		return at;
	}

	/** The innermost clickable view at the window point, the one a touch there goes to first. */
	private static View hit(View view, int x, int y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
			return null;
		}
		for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
			View found = hit(((ViewGroup) view).getChildAt(i), x, y);
			if (found != null) {
				return found;
			}
		}
		return view.isClickable() ? view : null;
	}

	private static boolean within(View view, View outer) {
		while (view != null && view != outer) {
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		return view != null;
	}

	private static String name(View view) {
		return view.getClass().getSimpleName() + (view.getId() >>> 24 == 0x7f ? "#" + view.getResources().getResourceEntryName(view.getId()) : "")
				+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "");
	}
}
