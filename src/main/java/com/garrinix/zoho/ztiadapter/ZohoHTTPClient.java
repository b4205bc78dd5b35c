package com.garrinix.zoho.ztiadapter;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;

/**
 * GET client for the Zoho servers, through the proxy of the zti conf when it is enabled.
 */
public class ZohoHTTPClient {

	private static final int TIMEOUT = 30 * 1000;
	/**
	 * This client keeps no cookie store, so cookies are discarded either way.
	 */
	public void setDiscardCookies(boolean discardCookies) {
	}

	/**
	 * Returns the response body, or null when there is none. A failed connection or an error
	 * status throws.
	 */
	public byte[] get(String url) throws Exception {
		URL target = new URL(url);
		HttpURLConnection con;
		if (ConfManager.isProxyEnabled()) {
			con = (HttpURLConnection) target.openConnection(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(ConfManager.getProxyHost(), Integer.parseInt(ConfManager.getProxyPort()))));
			if (ConfManager.getProxyUserName() != null) {
				con.setAuthenticator(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(ConfManager.getProxyUserName(),
								String.valueOf(ConfManager.getProxyPasswd()).toCharArray());
					}
				});
			}
		} else {
			con = (HttpURLConnection) target.openConnection();
		}
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		try {
			int status = con.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + target.getPath());
			}
			byte[] body = con.getInputStream().readAllBytes();
			return body.length == 0 ? null : body;
		} finally {
			con.disconnect();
		}
	}
}
