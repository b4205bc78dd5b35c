/*
 * Handles a transfer request event. It reads the protocol, the msg table and optional attachments,
 * then asks the adapter for that protocol to move the call. Any failure, such as a missing msg or
 * a value of the wrong type, is logged and swallowed; batch and drain handling do nothing.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.TeleAdapterEngine;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransferCall extends DefaultZTITask {
    
    private static Logger logger = Logger.getLogger(TransferCall.class.getName());
    
    @Override
    public void handle(WmsEvent event) {
        
        try {
            logger.log(Level.INFO, "JR -> TransferCall recd-" + event);
            
            String protocol = event.getDataAsString("protocol");
            Hashtable msg = (Hashtable) event.getData ("msg");
            Hashtable attachments = (Hashtable) event.getData ("attachments");
            
            // The msg keys "transferfrom" and "transferto" become the adapter's transferFrom and
            // transferTo arguments.
            String fromNumber = (String)msg.get("transferfrom");
            String toNumber =(String) msg.get("transferto");
            
            TeleAdapterEngine.getAdapter(protocol).transferCall(fromNumber, toNumber, attachments);
            
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Error while TransferCall.handle : ", e);
        }
    }
    
    public void handle(List<WmsEvent> events) {
    }
    
    public void handleDrain(WmsEvent event) {
    }

}
