/*
 * Stand-in for the app's own two web servers, which can't be had here: the alert server
 * (CommonUtilities.SERVER_URL, https://notify.example:8080/alertserver) and the sightings server
 * (ServerUtils.SERVER_URL, https://server.example:8080/sallanlserver). One small HTTPS server on
 * port 8080 serves both paths, keeps its data in memory and computes every answer from it. Its key
 * is the JVM's default key store (javax.net.ssl.keyStore), which the build makes; see README.
 * Start it alone with: java -Djavax.net.ssl.keyStore=target/standin.p12
 * -Djavax.net.ssl.keyStorePassword=standin stubs/server/com/cyvobex/sallanl/server/ServerStandIn.java
 * (the app reaches it when server.example and notify.example point at this machine; see stubs/hosts).
 */
package com.cyvobex.sallanl.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public final class ServerStandIn {
	public static final int PORT = 8080;
	/** A device may send one sighting in this span. */
	public static final long WAITING_MILLIS = 10 * 60 * 1000;
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

	/** One stored sighting. */
	public static final class Sighting {
		public final int aikey;
		public final double latitude;
		public final double longitude;
		public final String timestamp;
		public final String devicetoken;
		public final long sentMillis;
		public int likes;

		Sighting(int aikey, double latitude, double longitude, String devicetoken) {
			this.aikey = aikey;
			this.latitude = latitude;
			this.longitude = longitude;
			this.devicetoken = devicetoken;
			this.sentMillis = System.currentTimeMillis();
			this.timestamp = LocalDateTime.now().format(TIME_FORMAT);
		}
	}

	/** Device token to the language it was registered with. */
	public final Map<String, String> tokens = new LinkedHashMap<String, String>();
	/** Device token to its notification registration: clientnotificationid, platform, lang. */
	public final Map<String, Map<String, String>> registrations = new LinkedHashMap<String, Map<String, String>>();
	/** Sightings, oldest first. */
	public final List<Sighting> sightings = new ArrayList<Sighting>();
	private HttpsServer server;

	public static void main(String[] args) throws IOException {
		new ServerStandIn().start();
		System.out.println("Server stand-in listening on port " + PORT);
	}

	public synchronized void start() throws IOException {
		server = HttpsServer.create(new InetSocketAddress(PORT), 0);
		try {
			server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		final Map<String, String> form = parseForm(exchange.getRequestBody());
		final String path = exchange.getRequestURI().getPath();
		int status = 200;
		String answer;
		synchronized (this) {
			switch (path) {
			case "/alertserver":
				answer = registerToken(form);
				break;
			case "/sallanlserver/registerdevicenew":
				answer = registerDevice(form);
				break;
			case "/sallanlserver/unregisterdevicenew":
				answer = unregisterDevice(form);
				break;
			case "/sallanlserver/sendobservation":
				answer = sendObservation(form);
				break;
			case "/sallanlserver/reviewobservation":
				answer = reviewObservation(form);
				if (answer == null) {
					status = 404;
					answer = "no such sighting";
				}
				break;
			case "/sallanlserver/getobservations":
				answer = observationsJson();
				break;
			default:
				status = 404;
				answer = "not found";
			}
		}
		final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String registerToken(Map<String, String> form) {
		final String token = form.get("devicetoken");
		if (token == null || token.isEmpty()) {
			return "error";
		}
		if (tokens.containsKey(token)) {
			return "already";
		}
		tokens.put(token, form.get("lang"));
		return "ok";
	}

	private String registerDevice(Map<String, String> form) {
		final String token = form.get("devicetoken");
		if (!tokens.containsKey(token)) {
			return "error";
		}
		final Map<String, String> old = registrations.get(token);
		if (old != null && old.get("clientnotificationid").equals(form.get("clientnotificationid"))) {
			return "already";
		}
		final Map<String, String> registration = new HashMap<String, String>();
		registration.put("clientnotificationid", form.get("clientnotificationid"));
		registration.put("platform", form.get("platform"));
		registration.put("lang", form.get("lang"));
		registrations.put(token, registration);
		return "ok";
	}

	private String unregisterDevice(Map<String, String> form) {
		final Map<String, String> old = registrations.get(form.get("devicetoken"));
		if (old == null || !old.get("clientnotificationid").equals(form.get("clientnotificationid"))) {
			return "error";
		}
		registrations.remove(form.get("devicetoken"));
		return "ok";
	}

	private String sendObservation(Map<String, String> form) {
		final String token = form.get("devicetoken");
		if (!tokens.containsKey(token)) {
			return "error";
		}
		for (Sighting s : sightings) {
			if (s.devicetoken.equals(token) && System.currentTimeMillis() - s.sentMillis < WAITING_MILLIS) {
				return "WAITING";
			}
		}
		try {
			final double latitude = Double.parseDouble(form.get("latitude"));
			final double longitude = Double.parseDouble(form.get("longitude"));
			sightings.add(new Sighting(sightings.size() + 1, latitude, longitude, token));
			return "ok";
		} catch (NullPointerException | NumberFormatException e) {
			return "error";
		}
	}

	/** Null when no sighting has the given aikey. */
	private String reviewObservation(Map<String, String> form) {
		for (Sighting s : sightings) {
			if (String.valueOf(s.aikey).equals(form.get("aikey"))) {
				if ("true".equals(form.get("choice"))) {
					s.likes++;
				}
				return "ok";
			}
		}
		return null;
	}

	/** The newest ten sightings, newest first. */
	private String observationsJson() {
		final StringBuilder json = new StringBuilder("[");
		for (int i = sightings.size() - 1; i >= 0 && i >= sightings.size() - 10; i--) {
			final Sighting s = sightings.get(i);
			if (json.length() > 1) {
				json.append(',');
			}
			json.append("{\"latitude\": ").append(Double.toString(s.latitude))
					.append(", \"longitude\": ").append(Double.toString(s.longitude))
					.append(", \"timestamp\": \"").append(s.timestamp)
					.append("\", \"likeornot\": ").append(s.likes).append('}');
		}
		return json.append(']').toString();
	}

	private static Map<String, String> parseForm(InputStream in) throws IOException {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			body.write(buffer, 0, n);
		}
		final Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString(StandardCharsets.UTF_8.name()).split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
