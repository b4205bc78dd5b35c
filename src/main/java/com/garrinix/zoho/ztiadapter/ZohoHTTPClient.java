package com.garrinix.zoho.ztiadapter;

import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * GET client for the Zoho servers, through the proxy of the zti conf when it is enabled. Cookies
 * are kept between the requests of one client unless they are discarded.
 */
public class ZohoHTTPClient {

	private static final int TIMEOUT = 30 * 1000;
	private boolean discardCookies = false;
	private final CookieManager cookies = new CookieManager();

	public void setDiscardCookies(boolean discardCookies) {
		this.discardCookies = discardCookies;
	}

	/**
	 * Returns the response body, or null when there is none. A failed connection or an error
	 * status throws.
	 */
	public byte[] get(String url) throws Exception {
		URL target = new URL(url);
		URI site = new URI(target.getProtocol(), target.getAuthority(), target.getPath(), null, null);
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
		if (!discardCookies) {
			for (Map.Entry<String, List<String>> header : cookies.get(site, Map.of()).entrySet()) {
				for (String value : header.getValue()) {
					con.addRequestProperty(header.getKey(), value);
				}
			}
		}
		try {
			int status = con.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + site);
			}
			if (!discardCookies) {
				cookies.put(site, con.getHeaderFields());
			}
			byte[] body = con.getInputStream().readAllBytes();
			return body.length == 0 ? null : body;
		} finally {
			con.disconnect();
		}
	}
}
