package com.garrinix.zoho.ztiadapter;

import com.garrinix.zoho.ztiadapter.util.AuthUtil;
import com.zoho.desk.websocket.DMSClient;
import com.zoho.desk.websocket.DMSConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The DMS push channel: click-to-call, extension reloads, DC switches and reconnects over the
 * websocket to the stand-in, begun behind the licence check.
 */
class DMSChannelTest {

	private static String session;

	@BeforeAll
	static void connect() throws Exception {
		Harness.startBehindLicence(true);
		// The org zuid is set before the connection is opened.
		DMSConstants.setAgentOrgZuid(AuthUtil.getOrgZuid());
		DMSClient.getInstance().initializeConnectivity();
		session = Harness.await("cloud: dms session new");
	}

	@Test
	void sessionIsAckedResumedAndRenewedOnADcSwitch() throws Exception {
		Harness.cloud.push("{\"mtype\":700,\"seq\":\"7\"}");
		Harness.await("cloud: dms ack {\"s\":\"7\"}");
		DMSClient.handleDisconnectWithOutDelay();
		Harness.await("cloud: dms session resumed" + session.substring(session.indexOf(" c=")));
		Harness.mark();
		// A DC-switch message opens a new session, after which the old one is closed.
		Harness.cloud.push("{\"mtype\":-1,\"primarydc\":\"us\",\"us\":\"localhost\",\"secondarydc\":\"eu\",\"eu\":\"localhost\"}");
		Harness.await("cloud: dms session new");
		Harness.await("cloud: dms session closed");
	}

	@Test
	void reloadSendsTheExtensionDiffToTheAdapter() throws Exception {
		String reload = "{\"mtype\":650,\"msg\":{\"opr\":\"reloadExtensions\",\"data\":{\"protocol\":\"standin\"}}}";
		Harness.mark();
		Harness.cloud.push(reload);
		Harness.await("pbx standin: extensions added");
		Harness.set("cloud-data.properties", "ext.60001.102", null);
		Harness.set("cloud-data.properties", "ext.60001.103", "70003");
		Harness.cloud.push(reload);
		Harness.await("pbx standin: extensions added {103=70003} deleted {102=70002}");
	}

	@Test
	void clickToCallReachesTheAdapter() throws Exception {
		Harness.cloud.push("{\"mtype\":650,\"msg\":{\"opr\":\"tele.makecall\",\"data\":"
				+ "{\"protocol\":\"standin\",\"fromnumber\":\"101\",\"tonumber\":\"5550100\"}}}");
		Harness.await("pbx standin: makecall 101 -> 5550100");
	}
}
