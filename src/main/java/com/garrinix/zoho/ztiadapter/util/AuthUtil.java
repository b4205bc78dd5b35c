/*
 * Resolves and caches the organisation user id for the configured API key by calling the notify
 * server's getOrgZuid.do endpoint. The key, the id and the time of the last success are kept in
 * static fields. login reads the key from ConfManager and then fetches the id; relogin only
 * refetches with the cached key, so login must run first.
 */
package com.garrinix.zoho.ztiadapter.util;

import com.garrinix.zoho.ztiadapter.ConfManager;
import com.garrinix.zoho.ztiadapter.ZohoHTTPClient;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthUtil {

    private static Logger logger = Logger.getLogger(AuthUtil.class.getName());
    private static String zapikey = null;
    private static String orgZuid = null ;
    private static long lastlogintime = 0;

    private static void setOrgZuid() throws Exception {

        // Cleared first so that a failed fetch leaves getOrgZuid returning null instead of a stale
        // id.
        orgZuid = null;
        String orgZuidUrl = ConfManager.getNotifyServer() + "/wms/getOrgZuid.do?" + "zdportal=" + ConfManager.getZSPortal() //No I18N
                + "&zapikey=" + zapikey + "&scope=" + ConfManager.getScope(); //No I18N
        // The API key is masked so it does not end up in the log
        logger.log(Level.WARNING, "Get getOrgZuid URL : {0}", orgZuidUrl.replace("&zapikey=" + zapikey, "&zapikey=***")); //No I18N
        ZohoHTTPClient cli = new ZohoHTTPClient();
        cli.setDiscardCookies(true);
        byte[] response = cli.get(orgZuidUrl);
        if(response != null) {
            // The whole response body, decoded with the platform default charset, becomes the id;
            // the login time changes only when a response arrives.
            orgZuid = new String(response);
            lastlogintime = System.currentTimeMillis();
        }
        if (orgZuid == null) {
            throw new Exception("Unable to get ZUID for the zapikey"); //No I18N
        }
    }
    
    public static String getOrgZuid () {
        return orgZuid;
    }
    
    public static String getZAPIKey() {
        return AuthUtil.zapikey;
    }
    public static long getLastLoginTime() {
        return lastlogintime;
    }
    
    public static boolean login() {
        try {
            zapikey = ConfManager.getZAPIKey();
            setOrgZuid();
            return true;
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Error while resolving Zoho Identifier for the configured zapikey", e);
            return false;
        }
    }
    
    public static void relogin() throws Exception {
        setOrgZuid();
    }
}
