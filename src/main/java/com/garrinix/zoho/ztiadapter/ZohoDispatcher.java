/*
 * Sends one event to the notify server's listener URL with the API key from AuthUtil. A null event
 * is ignored; when the send throws, the event goes to RetryEngine only if retry is true and is
 * otherwise dropped, and the one-argument form never retries. Success means only that the GET did
 * not throw.
 */
package com.garrinix.zoho.ztiadapter;

import com.adventnet.wms.common.HttpDataWraper;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZohoDispatcher {

	private static Logger logger = Logger.getLogger(ZohoDispatcher.class.getName());

	public static void dispatch( Hashtable event )
	{
		dispatch(event, false);
	}

	public static void dispatch(Hashtable event, boolean retry)
	{
		if( event == null)
		{
			return;
		}
		try
		{
			String dispatchURL = ConfManager.getNotifyServer()+"/wms/newZtilistener.do?event="+URLEncoder.encode(HttpDataWraper.getString(event), StandardCharsets.UTF_8.toString())+"&zapikey="+URLEncoder.encode(AuthUtil.getZAPIKey(), StandardCharsets.UTF_8.toString());
			// the API key is masked before logging
			logger.log(Level.WARNING,"dispatch URL : {0}", dispatchURL.replaceFirst("&zapikey=.*$", "&zapikey=****"));
			ZohoHTTPClient cli = new ZohoHTTPClient();
			cli.setDiscardCookies(true);
			cli.get( dispatchURL);
		}
		catch( Exception e )
		{
			if(retry)
			{
				RetryEngine.add(event);
      }
		}
	}
}
