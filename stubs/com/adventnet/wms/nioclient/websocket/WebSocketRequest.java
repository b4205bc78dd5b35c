/*
 * Stand-in for the outside WMS library's WebSocketRequest (no registry serves that library): a
 * secure websocket client on the JDK's java.net.http.WebSocket, with the TLS context and valid
 * domains of SSLManager, periodic ping frames and the callbacks of a WebSocketHandler.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.NIONetDataProcessor;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

public class WebSocketRequest {

	private final String url;
	private final int port;
	private final WebSocketHandler handler;
	private String requestURI = "/";
	private final StringBuilder query = new StringBuilder();
	private boolean pingFrame;
	private boolean notifyEmptyFrame;
	private int pingInterval = 30;
	private int connectExpireTime;
	private String proxyHost, proxyUser, proxyPasswd;
	private int proxyPort;
	private WebSocket socket;
	private ScheduledExecutorService pinger;
	private boolean closed;

	/** url is scheme and host, such as wss://host. */
	public WebSocketRequest(String url, int port, WebSocketHandler handler) {
		this.url = url;
		this.port = port;
		this.handler = handler;
	}

	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}

	public void addParam(String name, String value) {
		query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(name, StandardCharsets.UTF_8))
				.append('=').append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
	}

	public void invokePingFrame(boolean pingFrame) {
		this.pingFrame = pingFrame;
	}

	public void setNotifyEmptyFrame(boolean notifyEmptyFrame) {
		this.notifyEmptyFrame = notifyEmptyFrame;
	}

	/** Seconds between ping frames. */
	public void setPingInterval(int pingInterval) {
		this.pingInterval = pingInterval;
	}

	/** The connect timeout in milliseconds. */
	public void setConnectExpireTime(int connectExpireTime) {
		this.connectExpireTime = connectExpireTime;
	}

	public void setProxy(String host, int port, String user, String passwd) {
		proxyHost = host;
		proxyPort = port;
		proxyUser = user;
		proxyPasswd = passwd;
	}

	/** Connects in the background; a failure reaches the handler as handleConnectFailure. */
	public void connect() {
		try {
			URI base = URI.create(url);
			if (!SSLManager.isValidDomain(base.getHost())) {
				throw new SSLException("Not a valid domain: " + base.getHost());
			}
			URI uri = URI.create(base.getScheme() + "://" + base.getHost() + ":" + port + requestURI
					+ (query.length() == 0 ? "" : "?" + query));
			HttpClient.Builder client = HttpClient.newBuilder().sslContext(SSLManager.getClientContext())
					.executor(NIONetDataProcessor.getExecutor());
			if (proxyHost != null) {
				client.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
				if (proxyUser != null) {
					client.authenticator(new Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(proxyUser, String.valueOf(proxyPasswd).toCharArray());
						}
					});
				}
			}
			WebSocket.Builder builder = client.build().newWebSocketBuilder();
			if (connectExpireTime > 0) {
				builder.connectTimeout(Duration.ofMillis(connectExpireTime));
			}
			builder.buildAsync(uri, new Listener()).whenComplete((ws, error) -> opened(ws, error));
		} catch (Exception e) {
			opened(null, e);
		}
	}

	private synchronized void opened(WebSocket ws, Throwable error) {
		if (ws == null) {
			if (!closed) {
				closed = true;
				EventDispatcher.dispatch(() -> handler.handleConnectFailure(this));
			}
		} else if (closed) {
			ws.abort();
		} else {
			socket = ws;
			if (pingFrame) {
				pinger = Executors.newSingleThreadScheduledExecutor(run -> {
					Thread thread = new Thread(run, "websocket-ping");
					thread.setDaemon(true);
					return thread;
				});
				pinger.scheduleAtFixedRate(() -> ws.sendPing(ByteBuffer.allocate(0)), pingInterval, pingInterval,
						TimeUnit.SECONDS);
			}
		}
	}

	/** Sends a text message, waiting until it is written. */
	public synchronized void write(String data) {
		socket.sendText(data, true).join();
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	/** Ends the connection; the handler hears nothing of it. */
	public synchronized void close() {
		closed = true;
		stopPinging();
		if (socket != null) {
			socket.sendClose(WebSocket.NORMAL_CLOSURE, "").whenComplete((ws, error) -> socket.abort());
		}
	}

	private void stopPinging() {
		if (pinger != null) {
			pinger.shutdownNow();
		}
	}

	private synchronized void lost() {
		if (!closed) {
			closed = true;
			stopPinging();
			EventDispatcher.dispatch(() -> handler.handleClose(this));
		}
	}

	private class Listener implements WebSocket.Listener {

		private final StringBuilder text = new StringBuilder();

		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				String message = text.toString();
				text.setLength(0);
				EventDispatcher.dispatch(() -> handler.handleMessage(WebSocketRequest.this, message));
			}
			ws.request(1);
			return null;
		}

		public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
			if (notifyEmptyFrame) {
				EventDispatcher.dispatch(() -> handler.handleMessage(WebSocketRequest.this, ""));
			}
			ws.request(1);
			return null;
		}

		public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
			lost();
			return null;
		}

		public void onError(WebSocket ws, Throwable error) {
			lost();
		}
	}
}
