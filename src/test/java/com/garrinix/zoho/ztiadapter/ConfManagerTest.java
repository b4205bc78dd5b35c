/*
 * Points ConfManager at copies of the shipped conf in a temporary home and checks the values it
 * reads and the defaults it fills in. It also checks that a missing conf, a non-numeric
 * retryexpiry or a missing server.properties make initialize return false. All tests share one
 * home, so those that edit the conf restore it in finally.
 */
package com.garrinix.zoho.ztiadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfManagerTest {

	@BeforeAll
	static void makeHome() throws Exception {
		Harness.start(false);
	}

	private static boolean initialize() {
		return ConfManager.initialize(Harness.home.resolve("conf/zti.properties").toString());
	}

	@Test
	void shippedConfReachesTheStandInOverHttp() {
		assertTrue(initialize());
		assertEquals("http://localhost:" + Harness.port, ConfManager.getNotifyServer());
		assertEquals("demo-key", ConfManager.getZAPIKey());
		assertFalse(ConfManager.isProxyEnabled());
		assertNull(ConfManager.getLicenseConfigurations());
		assertEquals(Harness.home.toString(), System.getProperty("server.home"));
	}

	@Test
	void missingSettingsTakeTheirDefaults() throws Exception {
		// When ssl is removed, the scheme becomes https. When scope and retryexpiry are removed,
		// they become desktelephony and 43200000 ms, which is 12 h.
		for (String key : new String[] {"ssl", "scope", "retryexpiry"}) {
			Harness.set("conf/server.properties", key, null);
		}
		Harness.set("conf/zti.properties", "proxy", "true");
		Harness.set("conf/zti.properties", "proxy.host", "proxyhost");
		Files.writeString(Harness.home.resolve("conf/license.properties"), "plan=standard\n");
		try {
			assertTrue(initialize());
			assertEquals("https://localhost:" + Harness.port, ConfManager.getNotifyServer());
			assertEquals("desktelephony", ConfManager.getScope());
			assertEquals(43200000, ConfManager.getRetrythreshold());
			assertTrue(ConfManager.isProxyEnabled());
			assertEquals("proxyhost", ConfManager.getProxyHost());
			assertEquals("standard", ConfManager.getLicenseConfigurations().get("plan"));
		} finally {
			Harness.set("conf/server.properties", "ssl", "false");
			Harness.set("conf/zti.properties", "proxy", "false");
			Files.delete(Harness.home.resolve("conf/license.properties"));
		}
	}

	@Test
	void unreadableConfFailsTheStart() throws Exception {
		assertFalse(ConfManager.initialize(Harness.home.resolve("conf/none.properties").toString()));
		// A value with a unit suffix such as 12h is rejected, so initialize returns false.
		Harness.set("conf/server.properties", "retryexpiry", "12h");
		assertFalse(initialize());
		Harness.set("conf/server.properties", "retryexpiry", null);
		// The file is moved aside rather than deleted so that finally can put it back for the
		// other tests.
		Files.move(Harness.home.resolve("conf/server.properties"), Harness.home.resolve("conf/server.bak"));
		try {
			assertFalse(initialize());
		} finally {
			Files.move(Harness.home.resolve("conf/server.bak"), Harness.home.resolve("conf/server.properties"));
		}
	}
}
