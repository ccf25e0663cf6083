/*
 * Checks the client's get and post against the local API server held by the StandIn rule. It also
 * checks the failure path for an unknown endpoint and for a stopped server. recorder stores
 * whichever callback fires, a JSONObject or a Throwable, in one reference that each test polls
 * with StandIn.await.
 */
package com.heyzap.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.ModelCache;
import com.heyzap.stub.ApiServer;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.HttpResponseException;
import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeyzapRestClientTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Holds either the answer or the failure. It stays null until a callback fires, which is what
	 * the awaits wait for.
	 */
	private final AtomicReference<Object> result = new AtomicReference<Object>();

	private HeyzapResponseHandler recorder() {
		return new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				result.set(response);
			}

			@Override
			public void onFailure(Throwable e) {
				result.set(e);
			}
		};
	}

	@Test
	public void requestReachesStandInAndItsAnswerFillsServerTimeAndCaches() {
		// The app's context is the Robolectric application, the same one the other tests use.
		assertSame(RuntimeEnvironment.getApplication(), HeyzapApplication.getContext());

		HeyzapRestClient.get(null, "get_initial_data", new HeyzapRequestParams("tab", "games"), recorder());
		StandIn.await(() -> result.get() != null);

		assertTrue(result.get() instanceof JSONObject);
		ApiServer.Request request = standIn.server.last("/get_initial_data");
		assertEquals("GET", request.method);
		assertEquals("games", request.params.get("tab"));
		// platform is added by the client, although the caller only passed tab.
		assertEquals("android", request.params.get("platform"));
		// The server time is set from the answer as a side effect of handling it.
		assertEquals(2012, HeyzapResponseHandler.serverTimeNow.year);
		// Users and games in the answer are put into ModelCache as a side effect of handling it.
		assertNotNull(ModelCache.getUser("bob"));
		assertEquals("Space Racer", ModelCache.getGame("101").getName());
	}

	@Test
	public void postSendsItsParameters() {
		HeyzapRestClient.post(null, "get_initial_data", new HeyzapRequestParams("message", "hi there"), recorder());
		StandIn.await(() -> result.get() != null);

		ApiServer.Request request = standIn.server.last("/get_initial_data");
		assertEquals("POST", request.method);
		assertEquals("hi there", request.params.get("message"));
	}

	@Test
	public void unknownPathFailsWithItsHttpStatus() {
		HeyzapRestClient.get(null, "no_such_endpoint", null, recorder());
		StandIn.await(() -> result.get() != null);

		// The 404 arrives through onFailure as an HttpResponseException carrying the status.
		assertEquals(404, ((HttpResponseException) result.get()).getStatusCode());
	}

	@Test
	public void serverDownFails() {
		standIn.server.stop();
		HeyzapRestClient.get(null, "get_initial_data", null, recorder());
		StandIn.await(() -> result.get() != null);

		assertTrue(result.get() instanceof Throwable);
		// With the server stopped, the failure is some other Throwable, not an HTTP status error.
		assertTrue(!(result.get() instanceof HttpResponseException));
	}
}
