/*
 * Handles a make-call request event. It reads the protocol, the msg table and optional
 * attachments, then asks the adapter for that protocol to place a call from msg "fromnumber" to
 * msg "tonumber". Any failure, such as a missing msg or an unknown type, is logged and swallowed.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.TeleAdapterEngine;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MakeCall extends DefaultZTITask {
    
    private static Logger logger = Logger.getLogger(MakeCall.class.getName());
    
    @Override
    public void handle(WmsEvent event) {
        
        try {
            logger.log(Level.INFO, "JR -> MakeCall recd-" + event);
            String protocol = event.getDataAsString("protocol");
            Hashtable msg = (Hashtable) event.getData ("msg");
            Hashtable attachments = (Hashtable) event.getData ("attachments");
            
            String fromNumber = (String)msg.get("fromnumber");
            String toNumber =(String) msg.get("tonumber");
            
            TeleAdapterEngine.getAdapter(protocol).makeCall(fromNumber, toNumber, attachments);
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error while MakeCall.handle : ", e);
        }
    }

    /**
     * Batch and drain events are only logged at warning level and never dispatched to an adapter.
     */
    public void handle(List<WmsEvent> events) {
        logger.log(Level.WARNING, "MakeCall.handle : ", events);
    }

    public void handleDrain(WmsEvent event) {
        logger.log(Level.WARNING, "MakeCall.handleDrain : ", event);
    }

}
