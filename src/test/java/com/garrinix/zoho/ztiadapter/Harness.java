package com.garrinix.zoho.ztiadapter;

import static org.junit.jupiter.api.Assertions.fail;

import com.adventnet.wms.servercommon.taskengine.TaskManager;
import com.garrinix.zoho.stubs.CloudStandIn;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;

/**
 * Test helper: an adapter home with the shipped conf and a copy of the stand-in's data file, a
 * cloud stand-in that the conf points at, and what was printed. It sets adapter.home, so it must
 * run before ConfManager is loaded.
 */
public class Harness {

	public static Path home;
	public static CloudStandIn cloud;
	public static int port;
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private static int mark = 0;

	public static void start(boolean dms) throws Exception {
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public synchronized void write(int b) {
				console.write(b);
				printed.write(b);
			}
		}, true));
		home = Files.createTempDirectory("ztihome");
		System.setProperty("adapter.home", home.toString());
		Files.createDirectories(home.resolve("conf"));
		for (String name : List.of("server.properties", "zti.properties", "teleadapter.properties", "taskengine.properties")) {
			Files.copy(Path.of("conf", name), home.resolve("conf").resolve(name));
		}
		Files.copy(Path.of("stubs", "cloud-data.properties"), home.resolve("cloud-data.properties"));
		cloud = new CloudStandIn(home.resolve("cloud-data.properties").toFile());
		port = cloud.startHttp(0);
		set("conf/server.properties", "notify", "localhost:" + port);
		if (dms) {
			cloud.startDms(443);
			System.setProperty("javax.net.ssl.trustStore", home.resolve("tls/trust.p12").toString());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		}
	}

	/** The steps that the adapter takes up to the licence check, then those after it. */
	public static void startBehindLicence(boolean dms) throws Exception {
		start(dms);
		ConfManager.initialize(home.resolve("conf/zti.properties").toString());
		TaskManager.initialize();
		RetryEngine.initialize();
		AuthUtil.login();
		TeleAdapterEngine.initialize();
	}

	/** Sets a key of a properties file under the home; a null value removes it. */
	public static void set(String file, String key, String value) throws Exception {
		Path path = home.resolve(file);
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(path)) {
			if (!line.startsWith(key + "=")) {
				text.append(line).append('\n');
			}
		}
		Files.writeString(path, text + (value == null ? "" : key + "=" + value + "\n"));
	}

	/** Only what is printed from now on is searched. */
	public static synchronized void mark() {
		mark = printed.size();
	}

	public static synchronized String printed() {
		return printed.toString().substring(mark);
	}

	/** The first whole line printed since the mark that holds the fragment, waiting up to 40 s for it. */
	public static String await(String fragment) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			String text = printed();
			for (String line : text.substring(0, text.lastIndexOf('\n') + 1).split("\n")) {
				if (line.contains(fragment)) {
					return line;
				}
			}
		}
		return fail("not printed: " + fragment);
	}

	/** The event that the cloud stand-in printed for a listener opr. */
	public static JSONObject event(String opr) throws Exception {
		String line = await("cloud: " + opr + " {");
		return new JSONObject(line.substring(line.indexOf('{')));
	}
}
