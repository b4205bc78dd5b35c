package com.garrinix.zoho.ztiadapter.ztitask;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.ZohoDispatcher;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends a "zoho.notify" event to the Zoho listener: its ztiopr becomes the listener's opr, with
 * msg and, when given, attachments. Only the retry value "true" queues a failed send for retry.
 */
public class NotifyZoho extends DefaultZTITask {

	private static Logger logger = Logger.getLogger(NotifyZoho.class.getName());

	@Override
	public void handle(WmsEvent event) {
		try {
			logger.log(Level.INFO, "JR -> NotifyZoho recd-" + event);
			Hashtable zohoEvent = new Hashtable();
			zohoEvent.put("zuid", AuthUtil.getOrgZuid().split("_")[1]);
			zohoEvent.put("opr", event.getDataAsString("ztiopr"));
			zohoEvent.put("msg", event.getData("msg"));
			if (event.getData("attachments") != null) {
				zohoEvent.put("attachments", event.getData("attachments"));
			}
			ZohoDispatcher.dispatch(zohoEvent, "true".equals(event.getDataAsString("retry")));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error while NotifyZoho.handle : ", e);
		}
	}
}
