/*
 * Relays the msg of a received event unchanged into a new "zoho.notify" event with ztiopr
 * "testopr" and delegates it. Protocol and attachments are ignored. Unlike the other tasks, handle
 * has no catch, so a failure in delegate propagates to the caller. Batch and drain do nothing.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.taskengine.TaskManager;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotifyTeleInterface extends DefaultZTITask {
    
    private static Logger logger = Logger.getLogger(NotifyTeleInterface.class.getName());
    
    @Override
    public void handle(WmsEvent event) {
        logger.log(Level.INFO, "JR -> NotifyTeleInterface recd-" + event);
        
        Object msg = event.getData("msg");
        logger.log(Level.INFO, "JR -> data received in NotifyTeleInterfac "+msg);
        WmsEvent evt = new WmsEvent();
        evt.setOpr("zoho.notify");
        evt.putData("msg", msg);
        evt.putData("ztiopr", "testopr");
        TaskManager.delegate(evt);
    }
    
    public void handle(List<WmsEvent> events) {
    }
    
    public void handleDrain(WmsEvent event) {
    }

}
