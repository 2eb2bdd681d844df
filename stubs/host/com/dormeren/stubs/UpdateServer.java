/*
 * Stand-in for the operator's update server: HTTP on 127.0.0.1:8088, where the app's
 * operator_update_server_url points. GET /update.xml answers the version numbers it is given
 * (version code, major and minor version, the dialog text and the package URL), and GET
 * /update.apk serves the package of that version. Its answers take the time a mobile network
 * takes (LATENCY_MS), so they reach a screen that is up, as they do on a phone.
 */
package com.dormeren.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer implements AutoCloseable {

	public static final int PORT = 8088;
	public static final long LATENCY_MS = 1500;

	private final HttpServer mServer;
	private volatile int mVersionCode;
	private volatile int mMajor;
	private volatile int mMinor;
	private volatile String mText;

	/** Starts the server publishing the given version code and version name major.minor. */
	public UpdateServer(int versionCode, int major, int minor, String text) throws IOException {
		publish(versionCode, major, minor, text);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		mServer.createContext("/update.xml", exchange -> answer(exchange, "text/xml", description()));
		mServer.createContext("/update.apk", exchange -> answer(exchange, "application/vnd.android.package-archive",
				("PK\u0003\u0004 package " + mVersionCode).getBytes(StandardCharsets.ISO_8859_1)));
		mServer.start();
	}

	public synchronized void publish(int versionCode, int major, int minor, String text) {
		mVersionCode = versionCode;
		mMajor = major;
		mMinor = minor;
		mText = text;
	}

	private synchronized byte[] description() {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
				+ "  <version>" + mVersionCode + "</version>\n"
				+ "  <app_major_ver>" + mMajor + "</app_major_ver>\n"
				+ "  <app_minor_ver>" + mMinor + "</app_minor_ver>\n"
				+ "  <text_popup>" + mText + "</text_popup>\n"
				+ "  <url_update>http://127.0.0.1:" + PORT + "/update.apk</url_update>\n"
				+ "</update>\n").getBytes(StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
		try {
			Thread.sleep(LATENCY_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		mServer.stop(0);
	}
}
