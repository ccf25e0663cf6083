/*
 * Checks DialogQueue's order and pacing. Queued dialogs come out highest priority first, one per
 * showDialogs call. After a cancel the next dialog appears by itself; after a dismissal it waits
 * for the next showDialogs call. Titled builds a plain dialog whose title identifies it, and
 * shownTitle reads that title from the latest dialog's Robolectric shadow.
 */
package com.heyzap.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.heyzap.android.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogQueueTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * A FutureDialog builds its dialog only when the queue shows it, using the activity passed to
	 * showDialogs.
	 */
	private static class Titled extends DialogQueue.FutureDialog {
		final String title;

		Titled(String title) {
			this.title = title;
		}

		public Dialog build(Context context) {
			Dialog dialog = new Dialog(context);
			dialog.setTitle(title);
			return dialog;
		}
	}

	private static String shownTitle() {
		return shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	@Test
	public void queuedDialogsShowOneAtATimeHighestPriorityFirst() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogQueue queue = DialogQueue.instance();
		queue.add(new Titled("low"), DialogQueue.PRIORITY_LOW);
		// Added without a priority, this dialog comes out between high and low in the order
		// checked below.
		queue.add(new Titled("normal"));
		queue.add(new Titled("high"), DialogQueue.PRIORITY_HIGH);
		// CheckinHub's rate dialog, asked for at each start: one of a kind is queued once
		for (int start = 0; start < 2; start++) {
			// Each pass adds a new anonymous object, so addUnlessPresent does not go by identity,
			// and only one rate dialog ever comes out.
			queue.addUnlessPresent(new DialogQueue.FutureDialog() {
				public Dialog build(Context context) {
					return new Titled("rate").build(context);
				}
			}, DialogQueue.PRIORITY_LOW);
		}

		// true means a dialog was shown, and the next call returns false because one is already
		// up.
		assertTrue(queue.showDialogs(activity));
		assertEquals("high", shownTitle());
		assertFalse(queue.showDialogs(activity));

		// cancelling (back) brings the next one; while it shows, no other comes on top of it
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("normal", shownTitle());
		assertFalse(queue.showDialogs(activity));
		assertEquals("normal", shownTitle());

		// dismissing leaves the rest for the next screen
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("normal", shownTitle());
		// After the dismissal, showDialogs shows "low" before "rate", which was queued later at
		// the same priority, so equal priorities keep the order they were added in.
		assertTrue(queue.showDialogs(activity));
		assertEquals("low", shownTitle());
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(queue.showDialogs(activity));
		assertEquals("rate", shownTitle());
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// The second rate dialog was never queued, so nothing is left to show.
		assertFalse(queue.showDialogs(activity));
	}
}
