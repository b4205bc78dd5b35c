package com.zoho.desk.websocket;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shared DMS settings: the agent's org zuid, the DMS domain list and the DMS server picked from it.
 */
public class DMSConstants {

	private static String agentOrgZuid = null;
	private static JSONArray dmsDomains = null;
	private static String dmsServer = null;

	public static String getAgentOrgZuid() {
		return agentOrgZuid;
	}

	public static void setAgentOrgZuid(String agentOrgZuid) {
		DMSConstants.agentOrgZuid = agentOrgZuid;
	}

	/**
	 * Each entry names its DCs indirectly, e.g. {"primarydc":"a","a":"hostA","secondarydc":"b","b":"hostB"}.
	 */
	public static JSONArray getDmsDomains() {
		return dmsDomains;
	}

	public static void setDmsDomains(JSONArray dmsDomains) {
		DMSConstants.dmsDomains = dmsDomains;
	}

	/**
	 * Takes JSON text; the parser also reads a list as Java prints it, [{a=hostA, primarydc=a}].
	 */
	public static void setDmsDomains(String dmsDomains) throws JSONException {
		DMSConstants.dmsDomains = new JSONArray(dmsDomains);
	}

	public static String getDmsServer() {
		return dmsServer;
	}

	public static void setDmsServer(String dmsServer) {
		DMSConstants.dmsServer = dmsServer;
	}
}
