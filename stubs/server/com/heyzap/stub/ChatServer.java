package com.heyzap.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game chat's socket.io server, which can't be had: socket.io 0.9 over
 * xhr-polling, on 127.0.0.1. It shakes hands, holds each session's poll open until it has
 * something to say (or answers a noop after a few seconds), records every message a client sends,
 * and pushes events to every session with send().
 */
public class ChatServer {
	private final HttpServer server;
	private final Map<String, LinkedBlockingQueue<String>> sessions = new ConcurrentHashMap<String, LinkedBlockingQueue<String>>();
	private final List<String> received = new ArrayList<String>();
	private int nextSession = 1;

	public ChatServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/socket.io/1/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	/** What the clients sent so far, each as its socket.io frame ("5:::{...}" for an event). */
	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	/** Pushes an event with one JSON argument to every session. */
	public void send(String event, String jsonArgument) {
		for (LinkedBlockingQueue<String> queue : sessions.values()) {
			queue.add("5:::{\"name\":\"" + event + "\",\"args\":[" + jsonArgument + "]}");
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String answer;
		if (path.length == 3) {
			// handshake: "sid:heartbeat timeout:close timeout:transports"
			String sid;
			synchronized (this) {
				sid = "s" + nextSession++;
			}
			LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
			queue.add("1::");
			sessions.put(sid, queue);
			answer = sid + ":60:60:xhr-polling";
		} else {
			LinkedBlockingQueue<String> queue = sessions.get(path[4]);
			if (queue == null) {
				answer = "7:::unknown session";
			} else if (exchange.getRequestMethod().equals("POST")) {
				String message = read(exchange.getRequestBody());
				System.out.println("chat: " + message);
				synchronized (this) {
					received.add(message);
				}
				if (message.startsWith("0::")) {
					sessions.remove(path[4]);
				}
				answer = "1";
			} else {
				answer = poll(queue);
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String poll(LinkedBlockingQueue<String> queue) {
		List<String> messages = new ArrayList<String>();
		try {
			String first = queue.poll(5, TimeUnit.SECONDS);
			if (first == null) {
				return "8::";
			}
			messages.add(first);
		} catch (InterruptedException e) {
			return "8::";
		}
		queue.drainTo(messages);
		if (messages.size() == 1) {
			return messages.get(0);
		}
		StringBuilder framed = new StringBuilder();
		for (String message : messages) {
			framed.append('\ufffd').append(message.length()).append('\ufffd').append(message);
		}
		return framed.toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	/** Runs on its own: java com.heyzap.stub.ChatServer PORT */
	public static void main(String[] args) throws IOException {
		new ChatServer(Integer.parseInt(args[0])).start();
	}
}
