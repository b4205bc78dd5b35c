package com.garrinix.zoho.ztiadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.taskengine.TaskManager;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Call events reported to the cloud and requests handed to the PBX adapter as tasks, begun behind
 * the licence check.
 */
class CallEventsTest {

	private static final ZohoTeleAdapter.Zoho ZOHO = ZohoTeleAdapter.ZOHO;
	private static final String TIME = "2026-12-17 10:00:00";

	@BeforeAll
	static void start() throws Exception {
		Harness.startBehindLicence(false);
		ZTIAdapter.handleDMSEvent(new Hashtable(Map.of("mtype", 650, "msg", new Hashtable(Map.of(
				"opr", "reloadExtensions", "data", new Hashtable(Map.of("protocol", "standin")))))));
		Harness.await("pbx standin: extensions added");
	}

	@BeforeEach
	void mark() {
		Harness.mark();
	}

	/**
	 * Finds the first cloud line since the mark with that callstate and parses the JSON from its
	 * first brace. It checks that the event went to opr handleevent for org 60001 and returns its
	 * msg.
	 */
	private static JSONObject callEvent(String callstate) throws Exception {
		String line = Harness.await("\"callstate\":\"" + callstate + "\"");
		JSONObject event = new JSONObject(line.substring(line.indexOf('{')));
		assertEquals("handleevent 60001", event.getString("opr") + " " + event.getString("zuid"));
		return event.getJSONObject("msg");
	}

	@Test
	void incomingCallIsReportedToItsOwnerAndClosedForTheOthers() throws Exception {
		// Extension 101 is owned by 70001, so the call is reported to 70001 as incoming.
		ZOHO.callReceived("ref1", "5550100", "101", TIME);
		JSONObject msg = callEvent("callreceived");
		assertEquals("callreceived|incoming|70001|ref1|" + TIME, msg.getString("callstate") + "|" + msg.getString("calltype")
				+ "|" + msg.getString("zuid") + "|" + msg.getString("callrefid") + "|" + msg.getString("dateofcreation"));
		// When the call also rings at 102 and is connected there, it goes to 70002, and
		// closenotify lists the other owner that was rung, 70001, with a trailing comma.
		ZOHO.callReceived("ref1", "5550100", "102", TIME);
		ZOHO.callConnected("ref1", "5550100", "102", TIME);
		msg = callEvent("callconnected");
		assertEquals("callconnected 70002 70001,", msg.getString("callstate") + " " + msg.getString("zuid") + " " + msg.getString("closenotify"));
		ZOHO.callEnded("ref1", "5550100", "102", TIME, 42);
		msg = callEvent("callended");
		assertEquals("callended 42", msg.getString("callstate") + " " + msg.getInt("billablesec"));
		// After the call has ended, a new connect on the same ref has an empty closenotify. The
		// new mark keeps the earlier callconnected line from being found.
		Harness.mark();
		ZOHO.callConnected("ref1", "5550100", "102", TIME);
		assertEquals("", callEvent("callconnected").getString("closenotify"));
	}

	@Test
	void outgoingCallGetsAGeneratedUid() throws Exception {
		// With no ref, the callrefid is the from extension, an underscore, then the digits of
		// TIME.
		ZOHO.callConnected(null, "101", "+1 555-0100", TIME);
		JSONObject msg = callEvent("callconnected");
		assertEquals("outgoing 70001 101_20261217100000", msg.getString("calltype") + " " + msg.getString("zuid") + " " + msg.getString("callrefid"));
	}

	@Test
	void callWithoutOneOwnerIsNotReported() throws Exception {
		// Calls between two outside numbers, or between extensions of two different owners, return
		// false. Nothing is printed with their refs, which the last assertion checks.
		assertFalse(ZOHO.callReceived("ref2", "5550100", "5550111", TIME));
		assertFalse(ZOHO.callReceived("ref3", "101", "102", TIME));
		ZOHO.callInitiated("101", "5550111");
		JSONObject event = Harness.event("handlenewcall");
		assertEquals("101 5550111", event.getJSONObject("msg").getString("fromnumber") + " " + event.getJSONObject("msg").getString("tonumber"));
		assertFalse(Harness.printed().contains("ref2") || Harness.printed().contains("ref3"));
	}

	private static void delegate(String opr, Object msg) {
		WmsEvent event = new WmsEvent();
		event.setOpr(opr);
		event.putData("protocol", "standin");
		event.putData("msg", msg);
		TaskManager.delegate(event);
	}

	@Test
	void callControlTasksReachTheAdapter() throws Exception {
		// Each await scans every line since the mark, so the three tasks may finish in any order.
		delegate("tele.endcall", new Hashtable(Map.of("extn", "101")));
		delegate("tele.holdcall", new Hashtable(Map.of("extn", "102")));
		delegate("tele.transfercall", new Hashtable(Map.of("transferfrom", "101", "transferto", "102")));
		Harness.await("pbx standin: endcall 101");
		Harness.await("pbx standin: holdcall 102");
		Harness.await("pbx standin: transfercall 101 -> 102");
	}

	@Test
	void teleInterfaceMessageIsEchoedToTheCloud() throws Exception {
		delegate("tele.notifyteleinterface", "ping-42");
		assertEquals("ping-42", Harness.event("testopr").getString("msg"));
	}
}
