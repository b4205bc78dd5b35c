/*
 * Stand-in for the cloud servers, which can't be had here. HTTP: /wms/getOrgZuid.do,
 * /wms/getDMSDomain.do and /wms/newZtilistener.do (verifylicense is always refused, getextensions
 * answers from the data file, other oprs are printed). DMS: a websocket server over TLS at
 * /wsconnect that ACKs sessions, accepts resumes, pushes each JSON object typed on standard input
 * to every open session and prints the acks. The data file is read on each request:
 *   key.<zapikey> = <org zuid>              ext.<zuid after "_">.<extension> = <user zuid>
 * The TLS key for localhost is made with keytool in tls/ beside the data file, together with
 * tls/trust.p12 (password changeit) for the adapter to trust.
 * Usage: CloudStandIn [data file, default stubs/cloud-data.properties] [http port, default 18080]
 */
package com.garrinix.zoho.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * Imitates the cloud side for local runs: main starts the HTTP handler, then the DMS websocket
 * server on port 443, and only after that feeds each non-blank standard-input line to push, which
 * wraps the object in a one-element JSON array and broadcasts it. One counter, seq, numbers both
 * pushed messages that have no seq and the uids of new sessions, so the two share one sequence.
 * serve and onOpen both look up the org zuid under the key entry of the data file, reloading the
 * file each time, and refuse unknown keys (401 over HTTP; over the websocket, an mtype -5 frame
 * and then close). startDms waits up to ten seconds for onStart before throwing.
 */
public class CloudStandIn {

	private static final char[] PASSWORD = "changeit".toCharArray();
	private final File dataFile;
	private final AtomicInteger seq = new AtomicInteger();
	private HttpServer http;
	private Dms dms;

	public CloudStandIn(File dataFile) {
		this.dataFile = dataFile;
	}

	public static void main(String[] args) throws Exception {
		CloudStandIn standIn = new CloudStandIn(new File(args.length > 0 ? args[0] : "stubs/cloud-data.properties"));
		standIn.startHttp(args.length > 1 ? Integer.parseInt(args[1]) : 18080);
		standIn.startDms(443);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			try {
				if (!line.isBlank()) {
					standIn.push(line);
				}
			} catch (Exception e) {
				print("not pushed: " + e.getMessage());
			}
		}
	}

	private static void print(String line) {
		System.out.println("cloud: " + line);
	}

	private Properties data() throws Exception {
		Properties data = new Properties();
		try (InputStream in = new FileInputStream(dataFile)) {
			data.load(in);
		}
		return data;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		for (String pair : String.valueOf(rawQuery).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** Returns the bound port (an ephemeral one for port 0). */
	public int startHttp(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/wms/", this::serve);
		http.start();
		print("http on port " + http.getAddress().getPort());
		return http.getAddress().getPort();
	}

	private void serve(HttpExchange exchange) {
		int status = 200;
		String body = "";
		try {
			Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
			String path = exchange.getRequestURI().getPath();
			String org = data().getProperty("key." + params.get("zapikey"));
			if (org == null) {
				print(path + " refused: unknown zapikey");
				status = 401;
			} else if (path.equals("/wms/getOrgZuid.do")) {
				print("getOrgZuid -> " + org);
				body = org;
			} else if (path.equals("/wms/getDMSDomain.do")) {
				print("getDMSDomain");
				body = "{\"domains\":[{\"primarydc\":\"dc1\",\"dc1\":\"localhost\",\"secondarydc\":\"dc2\",\"dc2\":\"localhost\"}]}";
			} else if (path.equals("/wms/newZtilistener.do")) {
				JSONObject event = new JSONObject(params.get("event"));
				String opr = event.getString("opr");
				if (opr.equals("verifylicense")) {
					print("verifylicense -> false");
					body = "false";
				} else if (opr.equals("getextensions")) {
					JSONObject extensions = new JSONObject();
					String prefix = "ext." + org.split("_")[1] + ".";
					Properties data = data();
					for (String name : data.stringPropertyNames()) {
						if (name.startsWith(prefix)) {
							extensions.put(name.substring(prefix.length()), data.getProperty(name));
						}
					}
					print("getextensions -> " + extensions);
					body = extensions.toString();
				} else {
					print(opr + " " + event);
				}
			} else {
				status = 404;
			}
		} catch (Exception e) {
			print(exchange.getRequestURI().getPath() + " failed: " + e);
			status = 400;
		}
		try (OutputStream out = exchange.getResponseBody()) {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			out.write(bytes);
		} catch (Exception e) {
			print("response failed: " + e);
		}
	}

	public void startDms(int port) throws Exception {
		File tls = new File(dataFile.getAbsoluteFile().getParentFile(), "tls");
		File keyStore = new File(tls, "localhost.p12");
		if (!keyStore.exists()) {
			tls.mkdirs();
			int exit = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
					"-validity", "3650", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
					"-storepass", "changeit").inheritIO().start().waitFor();
			if (exit != 0) {
				throw new IllegalStateException("keytool failed");
			}
			KeyStore key = KeyStore.getInstance(keyStore, PASSWORD);
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("localhost", key.getCertificate("localhost"));
			try (OutputStream out = new FileOutputStream(new File(tls, "trust.p12"))) {
				trust.store(out, PASSWORD);
			}
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keyStore, PASSWORD), PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		dms = new Dms(port);
		dms.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(context));
		dms.setReuseAddr(true);
		dms.start();
		if (!dms.started.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("DMS did not start on port " + port);
		}
	}

	/** Sends the JSON object to every open session, with a string seq unless it has one. */
	public void push(String json) throws Exception {
		JSONObject message = new JSONObject(json);
		if (!message.has("seq")) {
			message.put("seq", String.valueOf(seq.incrementAndGet()));
		}
		print("push " + message + " to " + dms.getConnections().size() + " session(s)");
		dms.broadcast("[" + message + "]");
	}

	public void stop() throws Exception {
		if (dms != null) {
			dms.stop(1000);
		}
		if (http != null) {
			http.stop(0);
		}
	}

	private class Dms extends WebSocketServer {

		private final CountDownLatch started = new CountDownLatch(1);

		Dms(int port) {
			super(new InetSocketAddress(port));
		}

		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			try {
				URI uri = URI.create(handshake.getResourceDescriptor());
				Map<String, String> params = query(uri.getRawQuery());
				String org = data().getProperty("key." + params.get("key"));
				boolean resume = params.containsKey("c") && params.containsKey("i");
				if (!uri.getPath().equals("/wsconnect") || org == null || !(resume || org.equals(params.get("zuid")))) {
					print("dms session refused: unknown key or zuid");
					conn.send("[{\"mtype\":\"-5\"}]");
					conn.close();
					return;
				}
				String uid = resume ? params.get("c") : "u" + seq.incrementAndGet();
				String sid = resume ? params.get("i") : UUID.randomUUID().toString();
				print("dms session " + (resume ? "resumed" : "new") + " c=" + uid + " i=" + sid);
				conn.send("[{\"mtype\":\"0\",\"msg\":{\"uid\":\"" + uid + "\",\"sid\":\"" + sid + "\"}}]");
			} catch (Exception e) {
				print("dms session failed: " + e);
				conn.close();
			}
		}

		public void onMessage(WebSocket conn, String message) {
			print("dms ack " + message);
		}

		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			print("dms session closed");
		}

		public void onError(WebSocket conn, Exception ex) {
			print("dms error " + ex);
		}

		public void onStart() {
			print("dms on port " + getPort());
			started.countDown();
		}
	}
}
