/*
 * Adds a protocol whose class doesn't exist, initializes the engine, and checks that the standin
 * adapter is loaded and serviceable while the broken protocol is left out.
 */
package com.garrinix.zoho.ztiadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrinix.zoho.stubs.PbxStandIn;

import org.junit.jupiter.api.Test;

/** The PBX adapters named in the tele adapter conf are loaded. */
class TeleAdapterEngineTest {

	@Test
	void adaptersOfTheConfAreCreatedAndInitialized() throws Exception {
		Harness.start(false);
		// The interval is given too, so the load fails on the missing class rather than on a
		// missing interval.
		Harness.set("conf/teleadapter.properties", "broken.class", "com.garrinix.zoho.NoSuchAdapter");
		Harness.set("conf/teleadapter.properties", "broken.interval", "60");
		TeleAdapterEngine.initialize();
		ZohoTeleAdapter adapter = TeleAdapterEngine.getAdapter("standin");
		assertTrue(adapter instanceof PbxStandIn);
		assertEquals("standin", adapter.getProtocol());
		assertTrue(adapter.isServiceable());
		assertNull(TeleAdapterEngine.getAdapter("broken"));
	}
}
