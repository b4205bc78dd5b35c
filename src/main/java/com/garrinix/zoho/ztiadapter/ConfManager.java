/*
 * Loads the adapter settings from three properties files into static fields and hands them out
 * through static getters. The static initializer fixes the file paths under the adapter home,
 * initialize reads the files and fills the fields, and until it has succeeded the getters return
 * the field defaults or null. The fields are static, so every caller in the process shares one
 * copy.
 */
package com.garrinix.zoho.ztiadapter;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfManager {
	
	/**
	 * Taken from the adapter.home system property, or "." when unset; the conf files and
	 * RetryEngine's retry_temp folder sit under it.
	 */
	private static String adapterhome = null;
    private static Properties licenseConf = null;
	private static final Logger logger = Logger.getLogger(ConfManager.class.getName());
	
	private static String  serverConfFile ;
	private static String ztiConfFile;
    private static String teleConfFile;
    private static String licenseConfFile;

	private static boolean ssl = true;
	private static String notifyserver = null;

	private static boolean useproxy = false; 
	
	private static String proxyusername = null;
	private static String proxypasswd = null;
	private static String proxyhost = null;
	private static String proxyport = null;
	private static String zapikey=null;
	private static String scope = "desktelephony";
	private static String prdcode = "ZS";
    private static String zsportal = null;

	/**
	 * Maximum age in milliseconds of a queued retry event; 43200000 is 12 hours, and a retryexpiry
	 * key in server.properties replaces it.
	 */
	private static int  retryexpiry  = 43200000; 
	
	static
	{
		adapterhome = System.getProperty("adapter.home");
		if( adapterhome == null ) {
			adapterhome = ".";
		}
		System.setProperty("server.home",adapterhome);
		serverConfFile  = adapterhome+File.separator+"conf"+File.separator+"server.properties";
		ztiConfFile    = adapterhome+File.separator+"conf"+File.separator+"zti.properties";
		teleConfFile   = adapterhome+File.separator+"conf"+File.separator+"teleadapter.properties";
		licenseConfFile = adapterhome+File.separator+"conf"+File.separator+"license.properties";
	}
	
	/**
	 * A null table from getProperties is only logged, but the next read from it throws; so do a
	 * missing notify or prdcode key and a non-numeric retryexpiry, and the catch turns each into
	 * false. A missing license.properties leaves licenseConf null without failing. confpath
	 * replaces the default zti path set in the static block.
	 */
	public static boolean initialize(String confpath   )
	{
		ztiConfFile = confpath;
		try
		{
			Properties serverConf = getProperties(serverConfFile);
			if(serverConf == null){

				logger.log(Level.INFO,"Unable to load properties file. Check the file server.properties under conf folder");
				
			}
			
			Properties ztiConf    = getProperties(ztiConfFile);
			if(ztiConf == null){

				logger.log(Level.INFO,"Unable to load properties file. Check the file zti.properties under conf folder");
				
			}
            
            licenseConf = getProperties(licenseConfFile);
            if(licenseConf != null){

				logger.log(Level.INFO,"License configuration files loaded...");
				
			}
			
			ssl = !( serverConf.getProperty( "ssl","true" ).equals("false"));
			setNotifyServer( ( ssl?"https://":"http://") + (serverConf.getProperty("notify" )).toString()) ;

			prdcode      = serverConf.getProperty("prdcode").toString() ;
			
			// The proxy, by contrast, is on only for the exact text true; any other value or no
			// key leaves it off.
			useproxy     = ( ztiConf.getProperty("proxy","false").equals("true")  );
			proxyusername = ztiConf.getProperty("proxy.user");
			proxypasswd  = ztiConf.getProperty("proxy.passwd");
			
			proxyport    = ztiConf.getProperty("proxy.port");
			proxyhost    = ztiConf.getProperty("proxy.host");
			
			retryexpiry = Integer.parseInt(serverConf.getProperty("retryexpiry", retryexpiry+""));
			setZAPIkey(ztiConf.getProperty("zapikey"));
			scope = ( serverConf.getProperty("scope",scope));
			zsportal = ztiConf.getProperty("zsportal",zsportal);
			logger.log(Level.INFO, "ConfManager zsportal : "+zsportal);
      logger.log(Level.INFO, "ConfManager server prop: "+serverConf.toString());
			// An empty or absent zapikey is only logged and does not make initialize fail.
			if( getZAPIKey() == null || getZAPIKey().equals("")){
				logger.log(Level.INFO, "ConfManager invalid empty zapikey");
      }
			return true;
		}
		catch( Exception exp )
		{
			logger.log(Level.WARNING, "Error while ConfManager.initialize : " , exp);
			return  false;
		}
	}
	
	/**
	 * Returns null instead of throwing when the file is missing or cannot be read or parsed, so
	 * callers must test for null; try-with-resources closes the stream either way.
	 */
	public static Properties getProperties( String propsFile )
	{
		try
		{
			Properties props = new Properties();
			try ( FileInputStream in = new FileInputStream( propsFile ) )
			{
				props.load( in );
			}
			
			return props;
		}
		catch ( Exception exp )
		{
			return null;
		}
	}
	
	

	public static String getTeleAdapterConfFilePath()
	{
		return teleConfFile;
	}
	
	public static String getAdapterHome() {
		return adapterhome;
	}

	public static boolean isProxyEnabled() {
		return useproxy;
	}
	
	public static String getProxyUserName() {
		return proxyusername;
	}
	
	public static String getProxyPasswd() {
		return proxypasswd;
	}
	
	public static String getProxyHost() {
		return proxyhost;
	}
	
	public static String getProxyPort() {
		return proxyport;
	}
	
	public static boolean isSSLEnabled() {
		return ssl;
	}

	public static int getRetrythreshold() {
		return retryexpiry;
	}

	public static String getScope() {
		return scope;
	}
  
  public  static String getZSPortal(){
    return zsportal;
  }
	public static String getPrd() {
		return prdcode;
	}

  /**
   * Properties extends Hashtable, so the stored license table itself is returned, or null when the
   * file could not be read; changes made by callers land in that table.
   */
  public static Hashtable getLicenseConfigurations() {
    return licenseConf;
  }
	
	public static String getZAPIKey() {
		return zapikey;
	}

	public static void setZAPIkey(String zapikey) {
		ConfManager.zapikey = zapikey;
	}
	
	public static String getNotifyServer() {
		return notifyserver;
	}

	public static void setNotifyServer(String notifyserver) {
		ConfManager.notifyserver = notifyserver;
	}

}
