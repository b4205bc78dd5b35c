/*
 * Keeps one websocket connection to the messaging server and turns incoming frames into status
 * changes or adapter events. getInstance builds the client once, resolving domains if needed and
 * setting up the network threads and SSL. initializeConnectivity then opens the socket, either as
 * a fresh login or as a resume using the uid and sid from the last acknowledgement. handleResponse
 * acknowledges sequenced messages and updates the shared status in DMSStatusHandler. Failures go
 * through handleDisconnect, which reconnects on a new thread.
 */
package com.zoho.desk.websocket;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.NIONetDataProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.garrinix.zoho.ztiadapter.ConfManager;
import com.garrinix.zoho.ztiadapter.ZTIAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DMSClient extends DMSStatusHandler {

	
	private static final Logger LOGGER = Logger.getLogger(DMSClient.class.getName());

	/**
	 * Replaced on every connect; handleResponse writes acknowledgements through it.
	 */
	private WebSocketRequest request = null;
	/**
	 * Set from each acknowledgement; once sid is non-null, initializeConnectivity takes the resume
	 * path instead of a fresh login.
	 */
	private String uid = null, sid = null;
	
	/**
	 * volatile so the double-checked lock in getInstance publishes a fully built client;
	 * handleResponse clears it on a DC switch so the next getInstance builds a new one.
	 */
	private static volatile DMSClient dmsClient = null;
	
	public static DMSClient getInstance() throws Exception {						
		if (dmsClient == null) {
			synchronized (DMSClient.class) {
				if (dmsClient == null){
					dmsClient = new DMSClient();
				}
			}
		}
		return dmsClient;
	}

	private DMSClient() throws Exception {
		setCreateNewSession(false);
		// Only resolves the server when no domain list is loaded yet; getDmsDomainsList below
		// reads that list for SSL.
		if (DMSConstants.getDmsDomains() == null) {			
			DMSDomainHandler.getInstance().connectToPrimaryDomain();
			resetStatusOnSuccess();
		}		
		// The pools for ports 443 and 80 and the processor and dispatcher threads must exist
		// before any WebSocketRequest connects.
		SelectorPoolFactory.init(443, 2);
		SelectorPoolFactory.init(80, 2, 0, 1);
		NIONetDataProcessor.initialize(2, 2);
		EventDispatcher.initialize(2);
		SSLManager.setJREHome(System.getProperty("java.home"));
		SSLManager.setValidDomains(getDmsDomainsList());
		LOGGER.log(Level.INFO, "SETTING VALID DOMAINS {0}", getDmsDomainsList());
		SSLManager.initializeClientManager();
		LOGGER.log(Level.INFO, "CONNECTIVITY THREADS INITIALIZED IN CONSTRUCTOR");
	}

	public void initializeConnectivity() {
		try {
			// The lock stops a reconnect thread and another caller from building two sockets at
			// once; reinitializeConnectivity takes the same lock again, which Java allows.
			synchronized (this) {
				if (sid == null) {
					LOGGER.log(Level.INFO, "INITIALIZE CONNECTIVITY");
					DMSEventHandler impl = new DMSEventHandler();
					request = new WebSocketRequest(getDMS_WSS_URL(), 443, impl);
					request.invokePingFrame(true);
					request.setNotifyEmptyFrame(true);
					request.setPingInterval(25);
					request.setRequestURI("/wsconnect");
					if (ConfManager.isProxyEnabled()) {
						request.setProxy(ConfManager.getProxyHost(), Integer.parseInt(ConfManager.getProxyPort()), ConfManager.getProxyUserName(),
								ConfManager.getProxyPasswd());	
					}
					request.addParam("zuid", 	DMSConstants.getAgentOrgZuid());
					request.addParam("prd",		ConfManager.getPrd());
					request.addParam("config",	"16");
					request.addParam("authtype","6");					
					request.addParam("key",		ConfManager.getZAPIKey());
					request.setConnectExpireTime(1500);
					request.connect();					
				}
				else {
					reinitializeConnectivity();
				}
			}
		} 
		catch (Exception ex) {
			// Any failure, including a non-numeric proxy port, schedules a delayed reconnect that
			// calls this method again, so failures retry every 30 seconds.
			LOGGER.log(Level.WARNING, "initializeConnectivity - ERROR OCCURED {0}", ex);
			handleDisconnect();
		}
	}


	public void reinitializeConnectivity() {
		try {
			synchronized (this) {
				LOGGER.log(Level.INFO, " REINITIALIZE CONNECTIVITY");
				DMSEventHandler impl = new DMSEventHandler();
				request = new WebSocketRequest(getDMS_WSS_URL(), 443, impl);
				request.invokePingFrame(true);
				request.setNotifyEmptyFrame(true);
				request.setPingInterval(25);
				if (ConfManager.isProxyEnabled()) {
					request.setProxy(ConfManager.getProxyHost(), Integer.parseInt(ConfManager.getProxyPort()), ConfManager.getProxyUserName(),
							ConfManager.getProxyPasswd());
				}
				request.setRequestURI("/wsconnect");
				// Resumes with the uid and sid saved from the last acknowledgement, with no zuid
				// or connect expiry.
				request.addParam("c",uid);
				request.addParam("i",sid);
				request.addParam("key",ConfManager.getZAPIKey());
				request.connect();				
			}

		} 
		catch (Exception ex) {
			LOGGER.log(Level.WARNING, "reinitializeConnectivity - ERROR OCCURED {0}", ex);
			handleDisconnect();
		}
	}

	
	private void StopConnectivity() {
		if (request != null && !request.isClosed()) {
			request.close();
		}
	}
	
	private String getDMS_WSS_URL() {
		return "wss://" + DMSConstants.getDmsServer();
	}
	
	
	
	public void handleResponse(String response) {
		try {
			// An empty frame counts as a pong, since setNotifyEmptyFrame(true) delivers them here.
			if(response.isEmpty()) {
				handlePongResponse();					
			}			
			else {
				// The catch sits outside the loop, so a cast or parse error in one message drops
				// the rest of the batch.
				ArrayList al = (ArrayList) HttpDataWraper.getObject(response);
				Iterator itr = al.iterator();
				while (itr.hasNext()) {
					Hashtable msg = (Hashtable) itr.next();
					// Each message with a seq is acknowledged before its type is handled; seq 7
					// writes {"s":"7"}.
					if(msg.get("seq") != null) {
						String data = "{\"s\":\"" + (String) msg.get("seq") + "\"}";
						LOGGER.log(Level.INFO, "Ack: {0}", data);
						request.write(data);
					}
					// A missing mtype becomes the string "null" and fails to parse.
					int mtype = Integer.parseInt("" + msg.get("mtype"));
					// Mtype 0 carries the session ids needed to resume later.
					if (mtype == MType.ACKNOWLEDGEMENT.value) {
						Hashtable<String, String> details = (Hashtable) msg.get("msg");
						uid = details.get("uid");
						sid = details.get("sid");	
						DMSStatusHandler.setRetryTime(0);
						resetStatusOnSuccess();
					}
					else if (mtype == MType.EMPTY_KEY.value || mtype == MType.AUTH_FAIL.value) {
						LOGGER.log(Level.WARNING, "MTYPE: {0} - Wms Authentication failure/Unauthorized user.", mtype);
						setAgentState(AgentStatus.AUTH_FAILED.ordinal());
						System.exit(1);
					}
					else if (mtype == MType.DCSWITCH_RECONNECT.value || mtype == MType.SESSION_CLOSE.value) {
						if (mtype == MType.DCSWITCH_RECONNECT.value) {
							LOGGER.log(Level.WARNING, "MTYPE: {0} - Re-Connect DC Switch", mtype);							
						}
						else {
							LOGGER.log(Level.WARNING, "MTYPE: {0} - Web socket session closed", mtype);								
						}
						// The message itself, wrapped as a one-element list, is stored as the
						// domain list before the primary server is picked again.
						DMSConstants.setDmsDomains(String.valueOf(Collections.singletonList(msg)));
						DMSDomainHandler.getInstance().connectToPrimaryDomain();
						DMSStatusHandler.setCreateNewSession(true);
						// The next getInstance, such as the one in handleReconnect, then
						// constructs a fresh client and repeats the network setup.
						dmsClient = null;
					}
					else if (mtype == MType.DOS_BLOCK.value) {
						String blockType = (String) msg.get("b");
						// Only "temporary" is a temporary block; any other value counts as
						// permanent.
						if (blockType.equals("temporary")) {
							LOGGER.log(Level.WARNING, "MTYPE: {0} - Wms DOS block temporary. Retrying after 1 min.", mtype);
							setAgentState(AgentStatus.DOS_TEMP.ordinal());
						}
						else {
							LOGGER.log(Level.WARNING, "MTYPE: {0} - Wms DOS block Permanaent.", mtype);
							setAgentState(AgentStatus.DOS_PERM.ordinal());
						}
					}
					else if (mtype == MType.SERVICE_DOWN.value) {
						setAgentState(AgentStatus.SERVICE_DOWN.ordinal());
						LOGGER.log(Level.WARNING, "MTYPE: {0} - Service Down. Retrying after 5 min", mtype);
					}
					else {
						// Any other mtype marks the agent active and passes the message to the
						// adapter.
						setAgentState(AgentStatus.ACTIVE.ordinal());						
						ZTIAdapter.handleDMSEvent(msg);
					}
				}
			}
		} 
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "handleResponse - ERROR OCCURED {0}", e);
		}
	}

	public static void handleDisconnect() {
		try {
			handleReconnect(true);
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "handleDisconnect - ERROR OCCURED {0}", e);
		}
	}

	public static void handleDisconnectWithOutDelay() {
		try {
			handleReconnect(false);
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "handleDisconnectWithOutDelay - ERROR OCCURED {0}", e);
		}
	}

	/**
	 * Uses a new thread so the caller does not block for the 30000 ms sleep; a failed stop still
	 * goes on to initializeConnectivity.
	 */
	private static void handleReconnect(boolean delay){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				LOGGER.log(Level.INFO, "RECONNECT - STOP THE WMSWORKER");
				try{
					getInstance().StopConnectivity();
					if(delay) {
						Thread.sleep(30000);
					}
				}
				catch(Exception e){
					LOGGER.log(Level.WARNING, "handleReconnect - Exception in Stop Connectivity error {0}", e);
				}
				LOGGER.log(Level.INFO, "RECONNECT - WMSWORKER STOPPED");
				LOGGER.log(Level.INFO, "RE-REGISTER");
				try {
					getInstance().initializeConnectivity();
				}
				catch(Exception e) {
					LOGGER.log(Level.WARNING, "RE-REGISTERATION FAILED");
					LOGGER.log(Level.WARNING, "handleReconnect - Exception in Initialize connectivity error {0}", e);
				}
				LOGGER.log(Level.INFO, "RECONNECT - thread ended");
			}
		});
		thread.start();
	}
	
	   /**
	    * Each entry's primarydc and secondarydc values name another key whose value is the host,
	    * so {"primarydc":"p","secondarydc":"s","p":"hostA","s":"hostB"} with proxy host X gives
	    * "hostA,X,hostB,X".
	    */
	   private String getDmsDomainsList() throws JSONException {
	    JSONArray dmsDomain = DMSConstants.getDmsDomains();
	        String proxyHost = ConfManager.isProxyEnabled() ? "," + ConfManager.getProxyHost() : "";
	        ArrayList<String> domainList = new ArrayList<String>();
	        for (int i = 0; i < dmsDomain.length(); i++) {
	            JSONObject domainObject = (JSONObject) dmsDomain.get(i);
	            domainList.add(domainObject.getString(domainObject.getString("primarydc")) + proxyHost);
	            domainList.add(domainObject.getString(domainObject.getString("secondarydc")) + proxyHost);
	        }
	    return String.join(",", domainList);
	 }
	   
   public void shutDownAgentInFailure() {
	   LOGGER.log(Level.WARNING, "shutDownAgentInFailure - Failure status has been updated. Shutdown access initiated.");
		System.exit(0);
 	}
	   
	/**
	 * Zeroes the primary retry count that changeDC reads and marks the agent active on the primary
	 * DC.
	 */
	private void resetStatusOnSuccess(){
		DMSStatusHandler.setPrimaryDCRetryCount(0);
		DMSStatusHandler.setCreateNewSession(false);
		setAgentState(AgentStatus.ACTIVE.ordinal());
		setPrimaryDC(true);		
	}

	/**
	 * Sleeps the calling thread 10 seconds after marking the connection alive, then starts
	 * DMSReconnect when getDmsReconnect returns null.
	 */
	void handlePongResponse() throws Exception{
		setPingTime(0);
		setDmsConnected(true);
		Thread.sleep(10000);
		if(DMSReconnect.getDmsReconnect() == null) {
			LOGGER.log(Level.INFO, "STARTING - RECONNECT THREAD");
			DMSReconnect.getInstance().execute();
		}
	}
}
