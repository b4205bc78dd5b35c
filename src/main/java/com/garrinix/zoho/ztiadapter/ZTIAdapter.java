/*
 * Starts the adapter and keeps its extension-to-user map in step with the server. initialize runs
 * the startup chain and exits the process on any failure. loadUserExtensions fetches the map
 * through the notify server and, once a protocol is known, sends the changes to TaskManager as a
 * tele.notifyextnupdate event. handleDMSEvent takes pushed messages, records the protocol, and
 * either delegates a tele.makecall request or reloads the map, while the ZohoEvent thread renews
 * login and license once 24 hours have passed since the last login.
 */
package com.garrinix.zoho.ztiadapter;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.taskengine.TaskManager;
import com.zoho.desk.websocket.DMSClient;
import com.zoho.desk.websocket.DMSConstants;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZTIAdapter {

	private static Logger logger = Logger.getLogger(ZTIAdapter.class.getName());
	/**
	 * Set true by ZohoEvent.run itself, so it stays false until that thread has begun running.
	 */
	private static boolean isServerRunning = false;
	/**
	 * Extension to user, as sent by the server; loadUserExtensions swaps in a whole new table
	 * instead of editing this one.
	 */
	private static Hashtable<String,String> userExtensions = new Hashtable<>();
	/**
	 * Null until handleDMSEvent sees an mtype 650 message; while it is null, extension changes are
	 * not forwarded.
	 */
	private static String protocol = null;

	public static void initialize(String confPath)
	{
		try
		{
			// Startup order is conf, TaskManager, RetryEngine, login, license, extensions,
			// TeleAdapterEngine, then StartEvent; each checked failure exits with status 1.
			if( ConfManager.initialize( confPath ) )
			{
				if( !TaskManager.initialize() )
				{
					logger.severe("Unable to start the ZTIAdapter->TaskManager initialization fails");
					System.exit(1);
				}
				RetryEngine.initialize();
				if (AuthUtil.login()) {
					//verifyLicense check
					if (!verifyLicense()) {//No I18N
						logger.severe("License check failed. Contact Zoho Support");//No I18N
						System.exit(1);
					}
					if(!loadUserExtensions()){
						logger.severe("Unable to start the ZTIAdapter->loadUserExtensions fails");
						System.exit(1);
					}
					TeleAdapterEngine.initialize();
					
					StartEvent();
				} else {
					logger.severe(" Unable to login, quiting....");
					System.exit(1);
				}
			}
			else
			{
				logger.severe("Unable to initialize ZTIAdapter quiting.....");
				System.exit(1);
			}	
		}
		catch (Exception e)
		{
			// Exceptions from any step, e.g. StartEvent, end the process like the checked failures.
			logger.log(Level.WARNING, "Error while ZohoTeleAdapter.initialize " , e);
			System.exit(1);
		}
	}

	/**
	 * Returns null for a null extension or one missing from the current map.
	 */
	public static String getUserforExtension(String extn)
	{
		if(extn!=null && userExtensions.containsKey(extn))
		{
			return userExtensions.get(extn);
		}
		return null;
	}

	/**
	 * Sends the license.properties keys, plus zsportal when set, as attachments of a verifylicense
	 * event. Boolean.parseBoolean passes only a body reading true in any letter case; any other
	 * body, or any exception, gives false.
	 */
	private static boolean verifyLicense(){
		ZohoHTTPClient cli = new ZohoHTTPClient();
		cli.setDiscardCookies(true);
		try {
			Hashtable  attachments = ConfManager.getLicenseConfigurations();
			Hashtable  event = new Hashtable();
			// The org zuid is split on underscores and the second part sent: a_b gives b, and a
			// value with no underscore throws, so the check fails.
			event.put( "zuid", AuthUtil.getOrgZuid().split("_")[1]);
			event.put( "opr", "verifylicense");
			if(ConfManager.getZSPortal() != null)
      {
        if(attachments == null){
          attachments = new Hashtable();
        }
        // attachments may be ConfManager's own license table, so zsportal is then stored there
        // too.
        attachments.put("zsportal",ConfManager.getZSPortal());

      }
      if( attachments != null ){
        event.put("attachments",attachments);
      }

			byte[] response =  cli.get(ConfManager.getNotifyServer()+"/wms/newZtilistener.do?event="+URLEncoder.encode(HttpDataWraper.getString(event)
			, StandardCharsets.UTF_8.toString())+"&zapikey="
			+URLEncoder.encode(AuthUtil.getZAPIKey(), StandardCharsets.UTF_8.toString()));
			return Boolean.parseBoolean(new String(response));
		} catch (Exception ex) {

			logger.log(Level.WARNING, "Error while ZohoTeleAdapter.verifyLicense " , ex);
			return false;
		}
	}

	/**
	 * If the request, decoding or cast fails it returns false and the old map stays; otherwise the
	 * differences are reported before the field is replaced.
	 */
	private static boolean loadUserExtensions()
	{
		ZohoHTTPClient cli = new ZohoHTTPClient();
		cli.setDiscardCookies(true);
		try {
			Hashtable event = new Hashtable();
			event.put( "zuid", AuthUtil.getOrgZuid().split("_")[1]);
			
			event.put( "opr", "getextensions");
			if(ConfManager.getZSPortal() != null)
			{

				Hashtable attachments = new Hashtable();
				attachments.put("zsportal",ConfManager.getZSPortal());
				event.put("attachments",attachments);

			}
			String getUserExtnURL = ConfManager.getNotifyServer()+"/wms/newZtilistener.do?event="+URLEncoder.encode(HttpDataWraper.getString(event)
			, StandardCharsets.UTF_8.toString())+"&zapikey="
			+URLEncoder.encode(AuthUtil.getZAPIKey(), StandardCharsets.UTF_8.toString());
			// the API key is masked before logging
			logger.log(Level.WARNING,"userExtensions URL : {0}", getUserExtnURL.replaceFirst("&zapikey=.*$", "&zapikey=****"));
			byte[] response =  cli.get(getUserExtnURL);
			Hashtable<String,String> newUserExtensions= (Hashtable) (HttpDataWraper.getObject(new String(response)));
			updateUserExtnChanges(userExtensions,newUserExtensions);
			userExtensions = newUserExtensions;
				logger.log(Level.WARNING,"userExtensions : {0}", userExtensions);
			return true;
		} catch (Exception ex) {

			logger.log(Level.WARNING, "Error while ZohoTeleAdapter.loadUserExtensions " , ex);
			return false;
		}
	}

	public static Hashtable getUserExtensions()
	{
		return userExtensions;
	}
	
	/**
	 * Hands DMS the full org zuid, not the split part used in requests, before opening the
	 * connection.
	 */
	private static void registerDMS() throws Exception
	{
		DMSConstants.setAgentOrgZuid(AuthUtil.getOrgZuid());
        DMSClient.getInstance().initializeConnectivity();
	}
	
	/**
	 * Only mtype 650 is acted on. protocol is updated from every such message, whatever its opr,
	 * and a missing protocol key becomes the text null, which is not a null reference. Parse and
	 * cast errors are logged and swallowed.
	 */
	public static void handleDMSEvent(Hashtable msg )
	{
			logger.severe("#msg =======> "+msg);
		try {
			int mtype = Integer.parseInt(msg.get("mtype")+"");
			if(mtype == 650)
			{
				Hashtable details  = (Hashtable)msg.get("msg");
				Hashtable data  = (Hashtable)details.get("data");
				protocol = data.get("protocol")+"";
				if("tele.makecall".equals(details.get("opr")))
				{

					WmsEvent evt = new WmsEvent();
					evt.setOpr(details.get("opr")+"");
					evt.putData( "msg", data );
					evt.putData( "protocol", protocol );
					// The same data table goes out as both msg and attachments.
					evt.putData("attachments",data );
					TaskManager.delegate( evt );
				}
				else if("reloadExtensions".equals(details.get("opr")))
				{
					loadUserExtensions();
				}
			}
		} catch (Exception exp) {
			logger.log(Level.WARNING, "Error while ZohoTeleAdapter.initialize " , exp);
		}
	}
	/**
	 * Skips everything once ZohoEvent has set isServerRunning; otherwise starts that thread, then
	 * registers with DMS, and a failure there reaches initialize, which exits.
	 */
	private static boolean StartEvent() throws Exception{
		if(!isServerRunning)
		{
			ZohoEvent  newServer = new ZohoEvent();
			newServer.start();
			registerDMS();
			logger.severe("Started serverId "+newServer.serverId);
		}

		return true;
	}

	private static void updateUserExtnChanges(Hashtable<String,String> oldExtnVsZuid,Hashtable<String,String> newExtnVsZuid){
		logger.log(Level.INFO, "Old Extns List =>{0}", oldExtnVsZuid);
		
		logger.log(Level.INFO, "New Extns List =>{0}", newExtnVsZuid);
		logger.log(Level.INFO, "protocol =>{0}", protocol);
		if(protocol != null){
			Hashtable<String, Hashtable<String,String>> modifiedExtnVsZuid = getModifiedExtensions(oldExtnVsZuid,newExtnVsZuid);
			WmsEvent evt = new WmsEvent();
			evt.putData( "protocol", protocol );
			evt.putData("attachments",modifiedExtnVsZuid );
			evt.setOpr("tele.notifyextnupdate");
			TaskManager.delegate( evt );
		}
	}

	/**
	 * Works on entry sets, so entries match only when key and value both match. The union minus
	 * the old entries leaves new-only ones; the union minus the new entries leaves old-only ones.
	 * Example: old {101=u1, 102=u2} and new {101=u3, 102=u2} give addlist {101=u3} and deletelist
	 * {101=u1}, so a reassigned extension appears in both.
	 */
	private static Hashtable<String, Hashtable<String,String>> getModifiedExtensions(Hashtable<String,String> old_extns_list, Hashtable<String,String> new_extns_list)
	{
		Hashtable<String, Hashtable<String,String>>returnTable = new Hashtable<String, Hashtable<String,String>>();
		
		logger.log(Level.INFO, "Old Extns List =>{0}", old_extns_list);
		logger.log(Level.INFO, "New Extns List =>{0}", new_extns_list);

		Set< Map.Entry < String, String> > add_extns_list = new HashSet<Map.Entry<String,String>>(old_extns_list.entrySet());	// new entries in Zoho(to be added)
		Set< Map.Entry < String, String> > del_extns_list = new HashSet<Map.Entry<String,String>>(old_extns_list.entrySet());	// deleted extensions in Zoho(to be deleted)

		add_extns_list.addAll(new_extns_list.entrySet());
		del_extns_list.addAll(new_extns_list.entrySet());

    add_extns_list.removeAll(old_extns_list.entrySet());
		del_extns_list.removeAll(new_extns_list.entrySet());

		Hashtable<String,String> add_extn_table = new Hashtable<String,String>();
		Hashtable<String,String> delete_extn_table = new Hashtable<String,String>();
		for (Map.Entry<String, String> entry : add_extns_list) {
				add_extn_table.put(entry.getKey(),entry.getValue());
		}
		for (Map.Entry<String, String> entry : del_extns_list) {
				delete_extn_table.put(entry.getKey(),entry.getValue());
		}
		logger.log(Level.INFO, "Listerners to be added to the extns =>{0} ", add_extn_table);
    logger.log(Level.INFO, "Listerners to be removed to the extns =>{0} ", delete_extn_table);
		returnTable.put("addlist", add_extn_table);
		returnTable.put("deletelist", delete_extn_table);
		return returnTable;
	}
	/**
	 * Every 30 s it compares the last login time from AuthUtil with the limit; once it has passed
	 * it logs in again and rechecks the license, and any exception, an interrupted sleep included,
	 * ends the process.
	 */
	static class ZohoEvent extends Thread{

		int timeout = 30 * 1000;

		/**
		 * Creation time in milliseconds, used only to tell this thread apart in the log.
		 */
		long serverId = 1;

		public ZohoEvent(){
			super("ZohoEvent");
			serverId = (new Date()).getTime();

		}

		public void run() {
			isServerRunning = true;
			while( isServerRunning ){
				logger.severe("Running serverId "+ serverId );
				try {
					Thread.sleep(timeout);
					if(System.currentTimeMillis()-AuthUtil.getLastLoginTime() > 24*60*60*1000)//24hrs to relogin
					{
						logger.info("Relogin...."+System.currentTimeMillis());
						AuthUtil.relogin();
						//verifyLicense refresh 
						if (!verifyLicense()) {//No I18N
							logger.severe("License check failed. Contact Zoho Support");//No I18N
							System.exit(1);
						}
					}
				} catch (Exception e) {

					logger.severe("Unable to relogin. Please check the zapikey. Contact Zoho Support");//No I18N
					System.exit(1);
				}
			}
			isServerRunning = false;

		}
	}
}
