package com.heyzap.android.net;

import android.content.Context;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The app's one HTTP client: every request goes over HTTPS to the API server named in
 * res/values/config.xml, carries the device parameters of Utils.extraParams() and the app's
 * cookies, and is tracked by the Context that made it, so that an activity can cancel its own
 * requests.
 */
public final class HeyzapRestClient {
	private static AsyncHttpClient client;

	private HeyzapRestClient() {
	}

	private static synchronized AsyncHttpClient getClient() {
		if (client == null) {
			client = new AsyncHttpClient() {
				/**
				 * loopj hands every request one HttpContext, in which httpclient keeps the request's
				 * connection; a request that reads another's connection there, as it is released, fails
				 * with "Connection has been shut down". Each request gets a context of its own over it.
				 */
				@Override
				protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
						String contentType, ResponseHandlerInterface responseHandler, Context context) {
					return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
				}
			};
			client.setCookieStore(new HeyzapPersistentCookieStore(HeyzapApplication.getContext()));
		}
		return client;
	}

	public static String getAbsoluteUrl(String path) {
		Context context = HeyzapApplication.getContext();
		String base = String.format("https://%s:%d", context.getString(R.string.api_host),
				context.getResources().getInteger(R.integer.api_port));
		return path.startsWith("/") ? base + path : base + "/" + path;
	}

	public static void augmentParams(HeyzapRequestParams params) {
		for (Map.Entry<String, String> param : Utils.extraParams().entrySet()) {
			params.put(param.getKey(), param.getValue());
		}
	}

	public static void get(Context context, String path, HeyzapResponseHandler handler) {
		get(context, path, null, handler);
	}

	public static void get(Context context, String path, HeyzapRequestParams params, HeyzapResponseHandler handler) {
		params = prepare(path, params, handler);
		getClient().get(context, getAbsoluteUrl(path), params, handler);
	}

	public static void post(Context context, String path, HeyzapRequestParams params) {
		post(context, path, params, new HeyzapResponseHandler());
	}

	public static void post(Context context, String path, HeyzapResponseHandler handler) {
		post(context, path, null, handler);
	}

	public static void post(Context context, String path, HeyzapRequestParams params, HeyzapResponseHandler handler) {
		params = prepare(path, params, handler);
		getClient().post(context, getAbsoluteUrl(path), params, handler);
	}

	/**
	 * The request's parameters with the device parameters added; the handler learns the address.
	 */
	private static HeyzapRequestParams prepare(String path, HeyzapRequestParams params, HeyzapResponseHandler handler) {
		params = params == null ? new HeyzapRequestParams() : params;
		augmentParams(params);
		handler.setExtraData(getAbsoluteUrl(path), params);
		return params;
	}

	public static void cancelRequests(Context context) {
		getClient().cancelRequests(context, true);
	}
}
