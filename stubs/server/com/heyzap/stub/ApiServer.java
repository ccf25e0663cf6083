package com.heyzap.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's API server, which can't be had: over HTTPS, with the key and certificate
 * of the keystore that javax.net.ssl.keyStore names, answers each GET or POST with the JSON
 * file under its data folder that the request's path names (/login -> login.json,
 * /in_game_api/leaderboard/everyone -> in_game_api/leaderboard/everyone.json), 404 where there is
 * none, and records every request with its method, path and parameters.
 */
public class ApiServer {

	/** One request as the server saw it. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params;

		Request(String method, String path, Map<String, String> params) {
			this.method = method;
			this.path = path;
			this.params = params;
		}

		@Override
		public String toString() {
			return method + " " + path + " " + params;
		}
	}

	private final File dataDir;
	private final HttpsServer server;
	private final List<Request> requests = new ArrayList<Request>();

	public ApiServer(File dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		try {
			server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The requests so far, oldest first. */
	public synchronized List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	/** The last request to the path, or null. */
	public synchronized Request last(String path) {
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (requests.get(i).path.equals(path)) {
				return requests.get(i);
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new LinkedHashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(body, params);
		}
		Request request = new Request(exchange.getRequestMethod(), path, params);
		synchronized (this) {
			requests.add(request);
		}
		onRequest(request);

		File answer = new File(dataDir, path.replaceAll("^/+", "") + ".json");
		byte[] out;
		int status;
		if (answer.isFile() && answer.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
			out = Files.readAllBytes(answer.toPath());
			status = 200;
		} else {
			out = "{\"status\":404}".getBytes(StandardCharsets.UTF_8);
			status = 404;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	/** Called for every request as it arrives. */
	protected void onRequest(Request request) {
	}

	private static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}

	/** Runs on its own: ApiServer [data folder] [port]; prints every request. */
	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "stubs/api");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		ApiServer server = new ApiServer(dir, port) {
			@Override
			protected void onRequest(Request request) {
				System.out.println(request);
			}
		};
		server.start();
		System.out.println("stand-in API server on https://127.0.0.1:" + port + ", answers from " + dir.getAbsolutePath());
	}
}
