/*
 * Handles an extension-update event by passing only its attachments table to handleExtnUpdate on
 * the adapter for the event's protocol; no msg is read, so the event needs none. Failures are
 * logged and swallowed, and batch and drain handling do nothing.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.TeleAdapterEngine;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotifyExtnUpdate extends DefaultZTITask {
    
    private static Logger logger = Logger.getLogger(NotifyExtnUpdate.class.getName());
    
    @Override
    public void handle(WmsEvent event) {
        
        try {
            logger.log(Level.INFO, "JR -> NotifyExtnUpdate recd-" + event);
            
            String protocol = event.getDataAsString("protocol");
            Hashtable attachments = (Hashtable) event.getData ("attachments");
            
            TeleAdapterEngine.getAdapter(protocol).handleExtnUpdate(attachments);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Error while NotifyExtnUpdate.handle : ", e);
        }
    }
    
    public void handle(List<WmsEvent> events) {
    }
    
    public void handleDrain(WmsEvent event) {
    }

}
