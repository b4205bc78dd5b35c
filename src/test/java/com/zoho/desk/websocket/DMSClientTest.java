/*
 * Feeds message arrays straight to handleResponse and calls changeDC, then reads the shared status
 * and DMSConstants; no socket is opened. All tests share the static status, so each sets the flags
 * it depends on.
 */
package com.zoho.desk.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.desk.websocket.DMSStatusHandler.AgentStatus;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The branches of DMSClient.handleResponse and DMSDomainHandler.changeDC, without a connection. */
class DMSClientTest {

	@BeforeEach
	void domains() throws Exception {
		// Each test starts from one domain entry with host-a as primary and host-b as secondary.
		DMSConstants.setDmsDomains("[{\"primarydc\":\"a\",\"a\":\"host-a\",\"secondarydc\":\"b\",\"b\":\"host-b\"}]");
	}

	private static void receive(String message) throws Exception {
		DMSClient.getInstance().handleResponse(message);
	}

	private static int state() {
		return DMSStatusHandler.getAgentState();
	}

	@Test
	void blocksAndServiceDownSetTheStateAndAnAckClearsIt() throws Exception {
		receive("[{\"mtype\":660,\"b\":\"temporary\"}]");
		assertEquals(AgentStatus.DOS_TEMP.ordinal(), state());
		receive("[{\"mtype\":660,\"b\":\"always\"}]");
		assertEquals(AgentStatus.DOS_PERM.ordinal(), state());
		receive("[{\"mtype\":670}]");
		assertEquals(AgentStatus.SERVICE_DOWN.ordinal(), state());
		// The primary flag is cleared first so the test can show that the session ack, whose mtype
		// is the string "0", sets it back to true along with the ACTIVE state.
		DMSStatusHandler.setPrimaryDC(false);
		receive("[{\"mtype\":\"0\",\"msg\":{\"uid\":\"u1\",\"sid\":\"s1\"}}]");
		assertEquals(AgentStatus.ACTIVE.ordinal(), state());
		assertTrue(DMSStatusHandler.isPrimaryDC());
		// A 670 followed by a 650 in the same array leaves the state ACTIVE.
		receive("[{\"mtype\":670},{\"mtype\":650,\"msg\":{\"opr\":\"none\",\"data\":{}}}]");
		assertEquals(AgentStatus.ACTIVE.ordinal(), state());
	}

	@Test
	void dcSwitchAndSessionCloseMoveToTheNewPrimaryInANewSession() throws Exception {
		for (int mtype : new int[] {-1, -11}) {
			DMSClient before = DMSClient.getInstance();
			// Both mtypes take the server from the message's primarydc entry, request a new
			// session and replace the DMSClient instance, even after a leading 670.
			receive("[{\"mtype\":670},{\"mtype\":" + mtype + ",\"primarydc\":\"x\",\"x\":\"host" + mtype + "\",\"secondarydc\":\"y\",\"y\":\"other\"}]");
			assertEquals("host" + mtype, DMSConstants.getDmsServer());
			assertTrue(DMSStatusHandler.isCreateNewSession());
			assertNotSame(before, DMSClient.getInstance());
		}
	}

	@Test
	void changeDCTriesThePrimaryFourTimesThenAlternates() throws Exception {
		DMSStatusHandler.setPrimaryDC(true);
		DMSStatusHandler.setPrimaryDCRetryCount(0);
		StringBuilder hosts = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			DMSDomainHandler.getInstance().changeDC();
			hosts.append(DMSConstants.getDmsServer()).append(' ');
		}
		// Starting from primary with a retry count of 0, changeDC tries host-a four times, then
		// alternates between host-b and host-a.
		assertEquals("host-a host-a host-a host-a host-b host-a host-b ", hosts.toString());
	}
}
