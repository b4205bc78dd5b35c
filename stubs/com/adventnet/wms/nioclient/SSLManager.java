/*
 * Stand-in for the outside WMS library's SSLManager (no registry serves that library): the TLS
 * context for client connections, trusting the store that javax.net.ssl.trustStore names or else
 * the JRE's cacerts, and the list of domains that connections may go to.
 */
package com.adventnet.wms.nioclient;

import java.io.File;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLManager {

	private static String jreHome = System.getProperty("java.home");
	private static List<String> validDomains = List.of();
	private static SSLContext clientContext;

	public static void setJREHome(String home) {
		jreHome = home;
	}

	/** A comma-separated host list. */
	public static void setValidDomains(String domains) {
		validDomains = Arrays.asList(domains.split("\\s*,\\s*"));
	}

	public static boolean isValidDomain(String host) {
		return validDomains.contains(host);
	}

	public static void initializeClientManager() throws Exception {
		String store = System.getProperty("javax.net.ssl.trustStore",
				jreHome + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(new File(store), password));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		clientContext = context;
	}

	public static SSLContext getClientContext() {
		return clientContext;
	}
}
