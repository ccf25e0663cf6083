package com.jalberix.socket.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the jalberix socket.io client, which can't be had: a small socket.io 0.9 client
 * over the xhr-polling transport on JDK classes only. connect() shakes hands and starts one thread
 * that long-polls; sent messages go out in order, one POST each, on another thread. What arrives
 * goes to the MessageCallback: connect, disconnect, messages, JSON messages and events.
 */
public class IOSocket {
	private final String url;
	private final MessageCallback callback;
	// One thread at most, which ends when idle.
	private final ExecutorService sender = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private volatile String session;
	private volatile boolean connected;
	private int timeout;

	public IOSocket(String url, MessageCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	/**
	 * Does nothing while a session is open. A failed handshake is reported to onConnectFailure and
	 * thrown.
	 */
	public synchronized void connect() throws IOException {
		if (session != null) {
			return;
		}
		String[] handshake;
		try {
			// "sid:heartbeat timeout:close timeout:transports"
			handshake = read(open(url + "/socket.io/1/?t=" + System.currentTimeMillis())).split(":");
		} catch (IOException e) {
			callback.onConnectFailure();
			throw e;
		}
		timeout = handshake[1].length() > 0 ? Integer.parseInt(handshake[1]) * 1000 : 0;
		final String sid = handshake[0];
		session = sid;
		new Thread(new Runnable() {
			public void run() {
				try {
					while (sid.equals(session)) {
						receive(read(open(transport(sid))));
					}
				} catch (IOException e) {
					end(sid);
				}
			}
		}).start();
	}

	public boolean isConnected() {
		return connected;
	}

	public void emit(String event, JSONObject... args) throws IOException {
		send("5:::{\"name\":" + JSONObject.quote(event) + ",\"args\":" + new JSONArray(Arrays.asList(args)) + "}");
	}

	/**
	 * Tells the server and reports the disconnect, if connected.
	 */
	public void close() {
		String sid = session;
		if (sid != null) {
			try {
				send("0::");
			} catch (IOException e) {
			}
			end(sid);
		}
	}

	private synchronized void end(String sid) {
		if (session != null && session.equals(sid)) {
			session = null;
			if (connected) {
				connected = false;
				callback.onDisconnect();
			}
		}
	}

	private void send(final String message) throws IOException {
		final String sid = session;
		if (sid == null) {
			throw new IOException("Not connected");
		}
		sender.execute(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(transport(sid)).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(message.getBytes("UTF-8"));
					out.close();
					read(connection);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * A poll answers one message, or several framed as \ufffdlength\ufffdmessage.
	 */
	private void receive(String payload) {
		if (!payload.startsWith("\ufffd")) {
			handle(payload);
			return;
		}
		int i = 0;
		while (i < payload.length()) {
			int start = payload.indexOf('\ufffd', i + 1) + 1;
			int end = start + Integer.parseInt(payload.substring(i + 1, start - 1));
			handle(payload.substring(start, end));
			i = end;
		}
	}

	/**
	 * A message is "type:id:endpoint:data".
	 */
	private void handle(String message) {
		String[] parts = message.split(":", 4);
		String data = parts.length > 3 ? parts[3] : "";
		try {
			switch (Integer.parseInt(parts[0])) {
			case 0:
				end(session);
				break;
			case 1:
				connected = true;
				callback.onConnect();
				break;
			case 2:
				send("2::");
				break;
			case 3:
				callback.onMessage(data);
				break;
			case 4:
				callback.onMessage(new JSONObject(data));
				break;
			case 5:
				JSONObject event = new JSONObject(data);
				JSONArray args = event.optJSONArray("args");
				JSONObject[] payload = new JSONObject[args == null ? 0 : args.length()];
				for (int i = 0; i < payload.length; i++) {
					payload[i] = args.optJSONObject(i);
				}
				callback.on(event.getString("name"), payload);
				break;
			case 7:
				if (!connected) {
					callback.onConnectFailure();
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String transport(String sid) {
		return url + "/socket.io/1/xhr-polling/" + sid + "?t=" + System.currentTimeMillis();
	}

	private HttpURLConnection open(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setReadTimeout(timeout);
		return connection;
	}

	private static String read(HttpURLConnection connection) throws IOException {
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + connection.getResponseCode());
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
