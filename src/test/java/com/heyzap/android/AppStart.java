/*
 * Walks a chain of at most five screens. Each activity is built from the intent that reached it
 * and taken through its lifecycle, and the main looper is run for a fixed time. The texts the
 * activity shows are then printed, and the activity it started in turn becomes the next screen.
 * The StandIn rule owns the stub server for the run, and the requests that server recorded are
 * listed at the end.
 */
package com.heyzap.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.heyzap.android.model.CurrentUser;
import com.heyzap.stub.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start (see the README): launches the launcher activity in Robolectric against the
 * stand-in API server, follows the activities it opens, and prints what each screen shows (each
 * tab of a tab screen) and the requests made. Logged out by default; with -Dstart=signedin the
 * app is signed in first. Not a test; run on its own with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void start() throws Exception {
		if ("signedin".equals(System.getProperty("start"))) {
			standIn.signIn();
			System.out.println("== signed in as " + CurrentUser.get().getUsername());
		}
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<?> next = Class.forName(launch.getComponent().getClassName());
		// The loop ends when a screen starts nothing or after five screens, so screens that keep
		// starting one another can't run forever.
		for (int screens = 0; next != null && screens < 5; screens++) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(next.asSubclass(Activity.class), launch).create();
			// an activity that finishes in onCreate goes no further, as on a device
			if (!controller.get().isFinishing()) {
				// postCreate gets no saved state, as for a fresh launch.
				controller.start().postCreate(null).resume().visible();
			}
			Activity activity = controller.get();
			settle();
			System.out.println("== screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
			// A tab host shows one tab at a time, so each tab is selected and settled before its
			// texts are printed; a finished tab activity is printed as a whole instead.
			if (activity instanceof TabActivity && !activity.isFinishing()) {
				TabHost tabs = ((TabActivity) activity).getTabHost();
				for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
					tabs.setCurrentTab(i);
					settle();
					System.out.println("-- tab: " + tabs.getCurrentTabTag());
					print(activity.getWindow().getDecorView(), "  ");
				}
			} else {
				print(activity.getWindow().getDecorView(), "  ");
			}
			// Takes one recorded start off the application's record and gives null when this
			// screen started nothing.
			launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// An intent with no component, such as a plain view intent, ends the chain because
			// there is no class to build.
			next = launch == null || launch.getComponent() == null ? null : Class.forName(launch.getComponent().getClassName());
		}
		System.out.println("== requests made:");
		for (ApiServer.Request request : standIn.server.requests()) {
			System.out.println("  " + request);
		}
	}

	/**
	 * Runs the main looper every 20 ms for a fixed 1.5 seconds rather than until some condition,
	 * so replies that arrive from other threads in that time get handled.
	 */
	private static void settle() throws InterruptedException {
		long until = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < until) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Prints non-empty texts depth first, with a parent before its children; a view that isn't
	 * VISIBLE hides its whole subtree, and the indent stays the same at every depth.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
