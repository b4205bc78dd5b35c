package com.zoho.desk.websocket;

import com.adventnet.wms.nioclient.websocket.WebSocketHandler;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Callbacks of the DMS websocket. DMSClient makes one for each connection it opens; the newest is
 * the current one. A connection that a newer one has replaced, or that DMSClient left for a new
 * session, is closed on its next frame.
 */
public class DMSEventHandler implements WebSocketHandler {

	private static final Logger LOGGER = Logger.getLogger(DMSEventHandler.class.getName());
	private static volatile DMSEventHandler current = null;

	public DMSEventHandler() {
		current = this;
	}

	/** Messages, the empty pong frame too, go to DMSClient.handleResponse. */
	public void handleMessage(WebSocketRequest request, String message) {
		if (current != this || DMSReconnect.startNewSession()) {
			request.close();
			return;
		}
		try {
			DMSClient.getInstance().handleResponse(message);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "handleMessage - ERROR OCCURED {0}", e);
		}
	}

	/** Reconnects after DMSClient's delay, or at once when a new session was asked for. */
	public void handleClose(WebSocketRequest request) {
		if (current == this) {
			LOGGER.log(Level.WARNING, "DMS connection closed, reconnecting");
			DMSStatusHandler.setDmsConnected(false);
			if (!DMSReconnect.startNewSession()) {
				DMSClient.handleDisconnect();
			}
		}
	}

	/** The DC is changed before the reconnect. */
	public void handleConnectFailure(WebSocketRequest request) {
		if (current == this) {
			LOGGER.log(Level.WARNING, "DMS connection failed, changing DC and reconnecting");
			DMSStatusHandler.setAgentState(DMSStatusHandler.AgentStatus.ON_CONNECT_ERROR.ordinal());
			try {
				DMSDomainHandler.getInstance().changeDC();
			}
			catch (Exception e) {
				LOGGER.log(Level.WARNING, "handleConnectFailure - ERROR OCCURED {0}", e);
			}
			DMSClient.handleDisconnect();
		}
	}
}
