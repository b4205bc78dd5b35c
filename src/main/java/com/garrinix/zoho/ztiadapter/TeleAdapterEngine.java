package com.garrinix.zoho.ztiadapter;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one ZohoTeleAdapter per protocol. The tele adapter conf names each as
 * <protocol>.class (a ZohoTeleAdapter subclass) and <protocol>.interval (its health check interval).
 */
public class TeleAdapterEngine {

	private static Logger logger = Logger.getLogger(TeleAdapterEngine.class.getName());
	private static Hashtable<String, ZohoTeleAdapter> adapters = new Hashtable<>();

	/**
	 * Creates and inits each adapter of the conf. One that can't be created, or whose init fails,
	 * is logged and left out.
	 */
	public static void initialize() {
		Properties conf = ConfManager.getProperties(ConfManager.getTeleAdapterConfFilePath());
		if (conf == null) {
			logger.log(Level.WARNING, "Unable to load the tele adapter conf {0}", ConfManager.getTeleAdapterConfFilePath());
			return;
		}
		for (String key : conf.stringPropertyNames()) {
			if (!key.endsWith(".class")) {
				continue;
			}
			String protocol = key.substring(0, key.length() - ".class".length());
			try {
				ZohoTeleAdapter adapter = (ZohoTeleAdapter) Class.forName(conf.getProperty(key).trim())
						.getConstructor(String.class, Integer.class)
						.newInstance(protocol, Integer.valueOf(conf.getProperty(protocol + ".interval").trim()));
				if (adapter.init()) {
					adapters.put(protocol, adapter);
					logger.log(Level.INFO, "Tele adapter loaded for protocol {0}", protocol);
				} else {
					logger.log(Level.WARNING, "Tele adapter init failed for protocol {0}", protocol);
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Unable to load the tele adapter for protocol " + protocol, e);
			}
		}
	}

	/**
	 * Returns null for an unknown protocol.
	 */
	public static ZohoTeleAdapter getAdapter(String protocol) {
		return adapters.get(protocol);
	}
}
