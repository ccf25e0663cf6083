/*
 * Checks that a response handler held by nothing but the request still receives its answer after a
 * garbage collection. The test waits until the server has seen the request, sleeps so the answer
 * can arrive, forces a collection, and then waits for onSuccess.
 */
package com.heyzap.android.net;

import static org.junit.Assert.assertTrue;

import com.heyzap.android.StandIn;

import java.util.concurrent.atomic.AtomicReference;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeyzapResponseHandlerTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void answerArrivesThoughNothingElseHoldsTheHandler() throws InterruptedException {
		final AtomicReference<Object> result = new AtomicReference<Object>();
		HeyzapRestClient.get(null, "get_initial_data", null, new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				result.set(response);
			}
		});
		// let the answer come in without handling it, then collect what is only weakly held
		while (standIn.server.last("/get_initial_data") == null) {
			Thread.sleep(5);
		}
		// 200 ms gives the answer time to come in before the collection.
		Thread.sleep(200);
		// System.gc only requests a collection; the handler is anonymous and no variable holds it.
		System.gc();
		StandIn.await(() -> result.get() != null);

		assertTrue(result.get() instanceof JSONObject);
	}
}
