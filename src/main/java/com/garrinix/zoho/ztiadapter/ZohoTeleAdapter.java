/*
 * Provides a telephony adapter base whose lifecycle and call-control methods only report success,
 * plus a nested notifier that turns call events into "zoho.notify" WmsEvents handed to
 * TaskManager.delegate. Call-state events go through one central notifyEvent. It finds the single
 * user who owns the call, fills in a call UID when none is given, and keeps the static
 * notifiedCallMap in step. On callreceived it adds the owner to the call's list, on callconnected
 * it reports the other listed users as closenotify, and on callended it drops the entry. Because
 * the map is shared, callreceived must precede callconnected for the same UID for anything to be
 * reported.
 */
package com.garrinix.zoho.ztiadapter;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.FixedHashMap;
import com.adventnet.wms.servercommon.taskengine.TaskManager;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ZohoTeleAdapter {

    private static Logger logger = Logger.getLogger(ZohoTeleAdapter.class.getName());
    public static final Zoho ZOHO = new Zoho();
    /**
     * Maps a call UID to a comma-terminated list of notified user ids, for example "101,202,".
     * Every id ends with a comma so the removal pattern in notifyEvent can match whole ids. The
     * map is static, so every adapter instance and every notifier call share it.
     */
    public static FixedHashMap notifiedCallMap = new FixedHashMap(50); // CallUID, Notified ZUIDS
    
    private int checkInterval;
    private boolean active;
    private String protocol;
    private String pbxName;

    /**
     * A null protocol or a null interval throws NullPointerException here: the interval is unboxed
     * into checkInterval, and replaceAll is called on the protocol.
     */
    public ZohoTeleAdapter ( String protocol, Integer interval ){
        this.protocol = protocol ;
        this.checkInterval = interval;
        // Strips every digit from the protocol to form the PBX name, so "abc12" becomes "abc";
        // getHome uses this name as the last folder.
        this.pbxName = protocol.replaceAll("[0-9]", "");
    }

    public String getProtocol() {
    	return this.protocol;
    }

    protected String getHome (){
        // Joins adapter home, "teleadapters" and the PBX name with the platform separator, so a
        // later setPbxName changes the folder returned.
        return ConfManager.getAdapterHome () + File.separator + "teleadapters" + File.separator + getPbxName();
    }

    private int getHealthCheckInterval() {
        return this.checkInterval;
    }

    /**
     * In this class, init, restart and the call-control methods below do nothing and return true,
     * so callers see success unless a subclass overrides them.
     */
    public boolean init() {
        return true;
    }

    public boolean init(int monitoringServerIdx) {
        return true;
    }

    /**
     * Reflects only the flag set through setServiceable; the flag starts false, so an adapter is
     * not serviceable until something sets it.
     */
    public boolean isServiceable() {
        return this.active ;
    }

    protected void setServiceable(boolean status) {
        active = status;
    }

    protected boolean isLive() {
        return true;
    }

    public boolean restart() {
        return true;
    }

    public boolean makeCall (String extension, String number, Hashtable attachments)
    {
        return true;
    }
    
    public boolean endCall (String callingExtn, Hashtable attachments)
    {
        return true;
    }
    
    public boolean transferCall(String transferFrom, String transferTo, Hashtable attachments)
    {
        return true;
    }
    
    public boolean holdCall(String extnToHold, Hashtable attachments)
    {
        return true;
    }
    
    public boolean handleExtnUpdate(Hashtable extnObj)
    {
        return true;
    }
    
    public String getPbxName()
    {
        return this.pbxName;
    }

    public void setPbxName(String pbxName)
    {
        this.pbxName = pbxName;
    }
    
    /**
     * Has no fields; all call-tracking state lives in the outer class's static notifiedCallMap.
     */
    public static class Zoho
    {
        /**
         * The callReceived, callEnded and callConnected overloads only fill in defaults (null
         * attachments, reTry false) and end in notifyEvent with the matching callstate string.
         */
        public boolean callReceived(String callRefId, String fromNumber, String toNumber,
                String dateOfCreation) {
            return callReceived (callRefId, fromNumber, toNumber, dateOfCreation, null, false);
        }
        
        public boolean callReceived(String callRefId, String fromNumber, String toNumber,
                String dateOfCreation, boolean reTry) {
            return callReceived (callRefId, fromNumber, toNumber, dateOfCreation, null, reTry);
        }
        
        public boolean callReceived(String callRefId, String fromNumber, String toNumber,
                String dateOfCreation, Hashtable attachments) {
            return callReceived (callRefId, fromNumber, toNumber, dateOfCreation, attachments, false);
        }
        
        public boolean callReceived(String callRefId, String fromNumber, String toNumber,
                String dateOfCreation, Hashtable attachments, boolean reTry) {
            return notifyEvent("callreceived", callRefId, fromNumber, toNumber, dateOfCreation, attachments, reTry);
        }
        
        public boolean callEnded(String callRefId, String fromNumber, String toNumber,
                String dateOfCreation, int billablesec) {
            return callEnded (callRefId, fromNumber, toNumber, dateOfCreation, billablesec, null, false);
        }
        
        public boolean callEnded(String callRefId, String fromNumber, String toNumber,
                String dateOfCreation, int billablesec, boolean reTry) {
            return callEnded (callRefId, fromNumber, toNumber, dateOfCreation, billablesec, null, reTry);
        }
        
        public boolean callEnded(String callRefId, String fromNumber, String toNumber,
                String dateOfCreation, int billablesec, Hashtable attachments) {
            return callEnded (callRefId, fromNumber, toNumber, dateOfCreation, billablesec, attachments, false);
        }
        
        public boolean callEnded(String callRefId, String fromNumber, String toNumber,
                String dateOfCreation, int billablesec, Hashtable attachments, boolean reTry) {
            return notifyEvent("callended", callRefId, fromNumber, toNumber, dateOfCreation, billablesec, attachments, reTry);
        }
        
        public boolean callConnected(String callRefId, String fromNumber, String toNumber,
                String dateOfCreation) {
            return callConnected (callRefId, fromNumber, toNumber, dateOfCreation, null, false);
        }
        
        public boolean callConnected(String callRefId, String fromNumber, String toNumber,
                String dateOfCreation, boolean reTry) {
            return callConnected (callRefId, fromNumber, toNumber, dateOfCreation, null, reTry);
        }
        
        public boolean callConnected(String callRefId, String fromNumber, String toNumber,
                String dateOfCreation, Hashtable attachments) {
            return callConnected (callRefId, fromNumber, toNumber, dateOfCreation, attachments, false);
        }
        
        public boolean callConnected(String callRefId, String fromNumber, String toNumber,
                String dateOfCreation, Hashtable attachments, boolean reTry) {
            return notifyEvent("callconnected", callRefId, fromNumber, toNumber, dateOfCreation, attachments, reTry);
        }
        
        public boolean callInitiated (String fromNumber, String toNumber) {
            return callInitiated (fromNumber, toNumber, null, false);
        }
        
        public boolean callInitiated (String fromNumber, String toNumber, boolean reTry) {
            return callInitiated (fromNumber, toNumber, null, reTry);
        }
        
        public boolean callInitiated (String fromNumber, String toNumber, Hashtable attachments) {
            return callInitiated (fromNumber, toNumber, attachments, false);
        }
                
        /**
         * Unlike the call-state events, this builds its own message with ztiopr "handlenewcall".
         * It skips owner lookup, call UID and notifiedCallMap, so it returns true even when
         * neither number belongs to a user.
         */
        public boolean callInitiated (String fromNumber, String toNumber, Hashtable attachments, boolean reTry) {
            
            // Hashtable rejects null values, so a null fromNumber or toNumber throws
            // NullPointerException before any event is sent.
            Hashtable ht = new Hashtable();
            ht.put ("fromnumber", fromNumber);
            ht.put ("tonumber", toNumber);
            WmsEvent event = new WmsEvent ();
            event.setOpr("zoho.notify");
            event.putData("ztiopr", "handlenewcall");
            event.putData("msg", ht);
            // The retry flag travels as the text "true" or "false", not as a Boolean.
            event.putData("retry", ""+reTry);

            // The attachments key is left out entirely when there are none.
            if (attachments != null) {
                event.putData ("attachments", attachments);
            }
            
            TaskManager.delegate(event);
            return true;
        }

        public boolean notifyEvent (Hashtable msgObj ) {
            return notifyEvent( msgObj, null, false );
        }
                
        public boolean notifyEvent (Hashtable msgObj, Hashtable attachments ) {
            return notifyEvent( msgObj, attachments, false );
        }
        
        /**
         * Wraps an already built message under ztiopr "handleevent" and returns true once
         * TaskManager.delegate returns.
         */
        public boolean notifyEvent (Hashtable msgObj, Hashtable attachments, boolean reTry ) {
            
            WmsEvent event = new WmsEvent ();
            event.setOpr("zoho.notify");
            event.putData("ztiopr", "handleevent");
            event.putData("msg", msgObj);
            event.putData("retry", ""+reTry);

            if (attachments != null) {
                event.putData ("attachments", attachments);
            }
            
            TaskManager.delegate(event);
            return true;
        }
        
        /**
         * States without a billable duration pass 0. That value is never sent, because billablesec
         * is only added for callended.
         */
        public boolean notifyEvent (String callstate, String callrefid, String fromnumber, String tonumber, String dateofcreation, Hashtable attachments, boolean reTry) {
            return notifyEvent (callstate, callrefid, fromnumber, tonumber, dateofcreation, 0, attachments, reTry);
        }

        /**
         * Finds the owning user, adds the portal and call UID, updates notifiedCallMap according
         * to the state, and then sends the result through the three-argument notifyEvent. It
         * returns false without sending anything when decideCallType finds no single owner.
         */
        public boolean notifyEvent (String callstate, String callrefid, String fromnumber, String tonumber, String dateofcreation, int billablesec, Hashtable attachments, boolean reTry) {
            
            Hashtable ht = new Hashtable();
            // Hashtable rejects null values, so a null fromnumber or tonumber throws
            // NullPointerException here. The same holds below for a null callstate, and for a null
            // dateofcreation on callreceived.
            ht.put ("fromnumber", fromnumber);//from PSTN
            ht.put ("tonumber", tonumber);//to PSTN
            Hashtable calltype = decideCallType(fromnumber, tonumber);
            
            if (calltype == null) {
                logger.log(Level.INFO, "zuid is not available for both from & to numbers. Nothing to do. Omit.");
                return false;
            }
            
            // The portal is checked first because putting a null value into the Hashtable would
            // throw.
            if(ConfManager.getZSPortal() != null) { //No I18N
                ht.put("zsportal", ConfManager.getZSPortal());//No I18N
            }
            
            // A missing UID is derived from the caller number and the creation time. Every event
            // of one call must pass the same pair to reach the same notifiedCallMap entry.
            if (callrefid == null) {
                callrefid = generateCallUID(fromnumber, dateofcreation);
                logger.log(Level.INFO, "generated call UID = "+callrefid); //No I18N
            }
            
            ht.put ("callrefid", callrefid);//Call UID
            ht.put ("callstate", callstate);//call state
            ht.put ("zuid", calltype.get("zuid"));//owner zuid for this call
            ht.put ("calltype", calltype.get("calltype"));//incoming --> zuid is To number | outgoing --> zuid is from number
            
            if ("callreceived".equals(callstate)) {
                
                ht.put ("dateofcreation", dateofcreation);
                String zuidlist = (String) notifiedCallMap.get(callrefid);
                
                if (zuidlist == null) {
                    zuidlist = "";
                }

                // Each callreceived appends the owner, so a retried event lists the same id twice:
                // two events for 101 give "101,101,".
                zuidlist += calltype.get("zuid") +",";
                notifiedCallMap.put (callrefid, zuidlist);
            }
            else if ("callconnected".equals(callstate)) {
                String zuidlist = (String) notifiedCallMap.get(callrefid);
                
                if (zuidlist != null) {
                    // Removes every whole-id entry of the owner. The lookbehind requires the id to
                    // start the list or follow a comma, and Pattern.quote makes the id literal.
                    // For "101,202,101," and owner 101 the result is "202,", while owner 1 would
                    // leave "101," untouched. The stored map entry is not changed.
                    zuidlist = zuidlist.replaceAll("(?<=^|,)" + Pattern.quote(calltype.get("zuid") + "") + ",", "");
                }
                else {
                    zuidlist = "";
                }
                
                // closenotify carries the notified users other than the answering owner; it is
                // empty when no callreceived was recorded for this UID.
                ht.put ("closenotify", zuidlist);
            }
            else if ("callended".equals(callstate)) {
                // Dropping the entry ends tracking for this UID, so a later callconnected for it
                // sends an empty closenotify.
                notifiedCallMap.remove (callrefid);
                ht.put ("billablesec", billablesec);
            }
            
            logger.log(Level.INFO, "Notify Event =  "+ ht);
            return notifyEvent(ht, attachments);
        }
        
        public String getUserforExtension(String extension) {
            return ZTIAdapter.getUserforExtension (extension);
        }
        
        public Hashtable getUserExtensions() {
            return ZTIAdapter.getUserExtensions();
        }
        
        /**
         * Looks up both numbers. If only the from side maps to a user the call is outgoing with
         * that user, if only the to side maps it is incoming, and if both or neither map the
         * result is null.
         */
        private Hashtable decideCallType(String fromnumber, String tonumber) {
            
            Hashtable ht = new Hashtable();
            String fromzuid = getUserforExtension (fromnumber);//No I18N
            String tozuid = getUserforExtension (tonumber);//No I18N
            
            // Expecting no more than one user to be associated to a number
            if (fromzuid != null) {
                if(tozuid != null) {
                    return null;
                }
                
                ht.put ("calltype", "outgoing");
                ht.put ("zuid", fromzuid);
                return ht;
            }
            else if (tozuid != null) {
                ht.put ("calltype", "incoming");
                ht.put ("zuid", tozuid);
                return ht;
            }
            
            // Not associated to any of the controlled numbers. so discard this call.
            return null;
        }
        
        /**
         * Joins number and creation time with an underscore, then deletes every character in the
         * class below. Underscore, letters and digits are kept, so "+1 555-0100" and "12.30" give
         * "15550100_1230". A null argument becomes the text "null".
         */
        public String generateCallUID(String fromnumber, String dateofcreation) {
            
            String newstr = fromnumber + "_" + dateofcreation;
            
            try {
                String pattern = "[-+)(*&^%$#@!~`\"';:/?.>,< ]";//No I18N.
                newstr = newstr.replaceAll(pattern, "");
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "Error while ZohoTeleAdapter.generateCallUID ", e);
            }
            return newstr;
        }
    }
}
