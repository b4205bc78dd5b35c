package com.garrinix.zoho.ztiadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Events that fail to reach the cloud wait in retry_temp until it is back or they expire. */
class RetryTest {

	private static File queue;

	@BeforeAll
	static void start() throws Exception {
		Harness.startBehindLicence(false);
		queue = Harness.home.resolve("retry_temp").toFile();
	}

	/**
	 * Waits up to 100 × 50 ms = 5 s for a file to appear in retry_temp. A send without retry
	 * leaves no file, so that call waits out the full 5 s.
	 */
	private static void notifyWhileDown(String note, boolean retry) throws Exception {
		Harness.cloud.stop();
		Harness.mark();
		ZohoTeleAdapter.ZOHO.notifyEvent(new Hashtable(Map.of("note", note)), null, retry);
		for (int i = 0; i < 100 && queue.list().length == 0; i++) {
			Thread.sleep(50);
		}
	}

	@Test
	void queuedEventReachesTheCloudOnceItIsBackAndAnExpiredOneIsDropped() throws Exception {
		notifyWhileDown("not kept", false);
		notifyWhileDown("kept", true);
		assertEquals(1, queue.list().length);
		Harness.cloud.startHttp(Harness.port);
		assertEquals("kept", Harness.event("handleevent").getJSONObject("msg").getString("note"));
		assertFalse(Harness.printed().contains("not kept"));

		// A retryexpiry of 1000 ms, loaded into ConfManager, makes the next queued event expire.
		// The 12 s wait gives the retry engine time to drop it.
		Harness.set("conf/server.properties", "retryexpiry", "1000");
		ConfManager.initialize(Harness.home.resolve("conf/zti.properties").toString());
		notifyWhileDown("expired", true);
		Thread.sleep(12000);
		assertEquals(0, queue.list().length);
		Harness.cloud.startHttp(Harness.port);
		// A fresh event after the restart shows that the cloud is reachable again, while the
		// expired event never arrives.
		ZohoTeleAdapter.ZOHO.notifyEvent(new Hashtable(Map.of("note", "later")));
		Harness.event("handleevent");
		assertFalse(Harness.printed().contains("expired"));
	}
}
