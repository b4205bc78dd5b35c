/*
 * Handles an end-call request event. It reads the protocol, the msg table and optional
 * attachments, then asks the adapter for that protocol to end the call on the extension named in
 * msg. Any failure, such as a missing msg or a value of the wrong type, is logged and swallowed.
 * Batch and drain handling do nothing.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.TeleAdapterEngine;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EndCall extends DefaultZTITask {
    
    private static Logger logger = Logger.getLogger(EndCall.class.getName());
    
    @Override
    public void handle(WmsEvent event) {
        
        try {
            logger.log(Level.INFO, "JR -> EndCall recd-" + event);
            
            String protocol = event.getDataAsString("protocol");
            Hashtable msg = (Hashtable) event.getData ("msg");
            Hashtable attachments = (Hashtable) event.getData ("attachments");
            
            String extn = (String)msg.get("extn");
            
            TeleAdapterEngine.getAdapter(protocol).endCall(extn, attachments);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Error while EndCall.handle : ", e);
        }
    }
    
    public void handle(List<WmsEvent> events) {
    }
    
    public void handleDrain(WmsEvent event) {
    }

}
