package com.garrinix.zoho.ztiadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start, up to the licence check: Starter runs as a child process, since it ends with
 * System.exit.
 */
class StarterTest {

	private String output;

	@BeforeAll
	static void startCloud() throws Exception {
		Harness.start(false);
	}

	/**
	 * readAllBytes returns only once the child closes its output, so the 60 s waitFor covers a
	 * child that stays alive after that point.
	 */
	private int start(String ztiFile) throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "-Dadapter.home=" + Harness.home,
				Starter.class.getName(), Harness.home.resolve(ztiFile).toString()).redirectErrorStream(true).start();
		output = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

	@Test
	void startLogsInAndStopsAtTheRefusedLicence() throws Exception {
		Harness.mark();
		assertEquals(1, start("conf/zti.properties"));
		assertTrue(output.contains("RSRetryEngine started") && output.contains("License check failed"), output);
		Harness.await("cloud: getOrgZuid -> org_60001");
		Harness.await("cloud: verifylicense -> false");
	}

	@Test
	void unknownKeyEndsTheStart() throws Exception {
		// A conf holding only an unknown zapikey gets as far as the login, which fails.
		Files.writeString(Harness.home.resolve("conf/zti-bad.properties"), "zapikey=no-such-key\n");
		assertEquals(1, start("conf/zti-bad.properties"));
		assertTrue(output.contains("Unable to login, quiting"), output);
	}

	@Test
	void missingConfEndsTheStart() throws Exception {
		assertEquals(1, start("conf/none.properties"));
		assertTrue(output.contains("Unable to initialize ZTIAdapter quiting"), output);
	}
}
