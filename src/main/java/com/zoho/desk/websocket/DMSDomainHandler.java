/*
 * Picks the server host the client connects to, from a domain list fetched over HTTP when the
 * handler is first created. Each list entry maps primarydc and secondarydc to key names whose
 * values are hosts. setDmsDomain resolves one of these into DMSConstants, and changeDC chooses
 * primary or secondary from the shared retry count in DMSStatusHandler.
 */
package com.zoho.desk.websocket;

import com.garrinix.zoho.ztiadapter.ConfManager;
import com.garrinix.zoho.ztiadapter.ZohoHTTPClient;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMSDomainHandler extends DMSStatusHandler {
	/**
	 * A failed fetch is only logged, leaving any earlier domain list in place.
	 */
	public DMSDomainHandler(){
		try {
			updateLatestDMSDomains();
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "Unable to update Latest DMS Domains", e);
		}
	}

	private static final Logger LOGGER = Logger.getLogger(DMSDomainHandler.class.getName());

	private static DMSDomainHandler dmsDomainHandler;

	public static DMSDomainHandler getInstance() {
		if (dmsDomainHandler == null) {
			dmsDomainHandler = new DMSDomainHandler();
		}
		return dmsDomainHandler;
	}

	public void connectToPrimaryDomain() throws Exception {
		setDmsDomain("primarydc");
		LOGGER.log(Level.INFO, "connected PrimaryDomain {0}", DMSConstants.getDmsServer());
	}

	public void connectToSecondaryDomain() throws Exception {
		setDmsDomain("secondarydc");
		LOGGER.log(Level.INFO, "connected SecondaryDomain {0}", DMSConstants.getDmsServer());
	}

	void setDmsDomain(String domainDc) throws Exception {
		JSONArray dmsDomain = DMSConstants.getDmsDomains();
		LOGGER.log(Level.INFO, "DMS Domains {0}", DMSConstants.getDmsDomains());
		// Each entry overwrites the server, so with several entries the last one wins.
		for (int i = 0; i < dmsDomain.length(); i++) {
			JSONObject domainObject = (JSONObject) dmsDomain.get(i);
			String domainKey = domainObject.getString(domainDc);
			DMSConstants.setDmsServer(domainObject.getString(domainKey));
			LOGGER.log(Level.INFO, "DMS Server {0}",  DMSConstants.getDmsServer());
		}
	}

	/**
	 * Does nothing when no domain list is loaded. Primary is used while the count is below 4:
	 * counts 0 to 3 give four primary attempts and leave the count at 4, then secondary is used.
	 * The next call returns to primary (count 5), and after that it alternates until
	 * resetStatusOnSuccess zeroes the count.
	 */
	void changeDC() throws Exception{
		if (DMSConstants.getDmsDomains() != null) {
			LOGGER.log(Level.INFO, "Change DC Action is called");
			if ((isPrimaryDC() && getPrimaryDCRetryCount() < 4) || (!isPrimaryDC())) {
				LOGGER.log(Level.INFO, "Connecting to primary DC.");
				setPrimaryDC(true);
				connectToPrimaryDomain();
				setPrimaryDCRetryCount(getPrimaryDCRetryCount() + 1);
			} 
			else {
				LOGGER.log(Level.INFO, "Connecting to secondary DC.");
				setPrimaryDC(false);
				connectToSecondaryDomain();
			}
		}
	}

	private static void updateLatestDMSDomains() throws Exception{
		DMSConstants.setDmsDomains(getLatestDMSDomains());
		LOGGER.log(Level.INFO, "DMS Server Details - {0}", DMSConstants.getDmsDomains());
	}

	/**
	 * Returns null when the GET gives no body; any error is logged and rethrown as a new exception
	 * without its cause.
	 */
	private static JSONArray getLatestDMSDomains() throws Exception {
		JSONArray dmsDomains = null;
		String url = ConfManager.getNotifyServer()+"/wms/getDMSDomain.do?zapikey="+ ConfManager.getZAPIKey()
			+ "&scope=" + ConfManager.getScope();
		ZohoHTTPClient cli = null;
		try {
			cli = new ZohoHTTPClient();
			cli.setDiscardCookies(true);
			byte[] response = cli.get(url);
			if (response != null) {
				JSONObject resp = new JSONObject(new String(response));
				dmsDomains = resp.getJSONArray("domains");
			}
		} catch (Exception e) {
			// the API key is left out of the logged URL
			LOGGER.log(Level.WARNING, " getDMSDomain URL : {0}", ConfManager.getNotifyServer() + "/wms/getDMSDomain.do");
			throw new Exception("Unable to get LatestDMSDomains");
		}	
		return dmsDomains;
	}
}
