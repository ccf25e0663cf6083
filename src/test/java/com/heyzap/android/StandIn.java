/*
 * A JUnit rule. Before each test it starts ApiServer on the app's API port with the stub files
 * from stub.api.dir, and it resets static app state that would otherwise carry into the next test;
 * after the test it stops the server. answer replaces the server with one that serves a copy of
 * those files plus one override. signIn reaches the signed-in state through a real
 * get_initial_data request. await is the polling loop other tests use so that background work gets
 * delivered on the main looper.
 */
package com.heyzap.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.facebook.android.Facebook;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.DialogQueue;
import com.heyzap.stub.ApiServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.json.heyzap.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** Runs the stand-in API server for a test on the port the app is set to, and waits on the app. */
public class StandIn extends ExternalResource {
	public ApiServer server;

	@Override
	protected void before() throws Throwable {
		// The port comes from the app's own resources, so the server listens where the app's
		// client sends.
		int port = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.api_port);
		server = new ApiServer(new File(System.getProperty("stub.api.dir", "../stubs/api")), port);
		server.start();
		// The app's one-time "first-activity-loaded" analytics reads the first screen's views on a
		// pool thread while that screen is being laid out, and the two can build its window twice.
		// Every test starts a first screen, so that one-time event counts as already sent.
		RuntimeEnvironment.getApplication().getSharedPreferences("FirstRun", 0).edit()
				.putBoolean("first-activity-loaded", false).commit();
		// Requests of an earlier test still retrying against its stopped server hold the shared
		// client's connections; each test starts with a client of its own, as a new run of the app.
		Field client = HeyzapRestClient.class.getDeclaredField("client");
		client.setAccessible(true);
		// The field is static, so it is set with a null target.
		client.set(null, null);
		// The dialog queue is a singleton that outlives a test, as it outlives a screen.
		Field queue = DialogQueue.class.getDeclaredField("_instance");
		queue.setAccessible(true);
		queue.set(null, null);
	}

	@Override
	protected void after() {
		server.stop();
		// a Facebook sign-in completes only with the token a test gave, for that test alone
		Facebook.setSignInToken(null);
	}

	/** Restarts the stand-in with its answers plus the test's own answer for the path. */
	public void answer(String path, String json) throws Exception {
		// The stubs are copied into a fresh temporary directory, so the override touches neither
		// the shared stub files nor other tests.
		Path dir = Files.createTempDirectory("stand-in");
		Path from = new File(System.getProperty("stub.api.dir", "../stubs/api")).toPath();
		try (var files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path to = dir.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(to);
				} else {
					Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// The path names the reply file: get_notifications becomes get_notifications.json at the
		// copy's root, replacing the copied one.
		Files.writeString(dir.resolve(path + ".json"), json);
		int port = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.api_port);
		// The old server is stopped before the new one takes the same port.
		server.stop();
		// The field now names the new server, so later server.last calls see only the requests
		// made after the restart.
		server = new ApiServer(dir.toFile(), port);
		server.start();
	}

	/**
	 * Signs the app in the way a sign-in leaves it: the session cookie the app takes over from
	 * the in-game SDK (SDKCookies, imported into the app's cookie store), and the signed-in user's
	 * profile from the stand-in's get_initial_data, applied and cached as the app does.
	 */
	public void signIn() {
		// commit writes synchronously, so the cookie is stored before the request below is made.
		RuntimeEnvironment.getApplication().getSharedPreferences("sdk_cookies", Context.MODE_PRIVATE)
				.edit().putString("cookie", "_session_id=stand-in-session").commit();
		final boolean[] signedIn = {false};
		// The handler runs once the reply is delivered on the main looper, which the await below
		// keeps running.
		HeyzapRestClient.get(null, "get_initial_data", null, new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				CurrentUser.setFromJson(response);
				CurrentUser.saveCachedProfile(response);
				// The flag turns true only when the profile is of a registered user; otherwise the
				// await times out.
				signedIn[0] = CurrentUser.isRegistered();
			}
		});
		await(() -> signedIn[0]);
	}

	/** Runs the main looper until the condition holds, failing after twenty seconds. */
	public static void await(BooleanSupplier condition) {
		// Example: a condition that becomes true after three rounds returns after about 15 ms of
		// sleep; one that never does fails once 20 s have passed.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The sleep gives background threads, such as the HTTP client and the server, time
				// between looper runs.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// The method declares no checked exceptions, so an interruption becomes a test
				// failure.
				throw new AssertionError(e);
			}
		}
	}
}
