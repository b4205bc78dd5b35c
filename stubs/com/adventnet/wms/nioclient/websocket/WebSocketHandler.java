/*
 * Stand-in for the outside WMS library's websocket callback type (no registry serves that
 * library): what WebSocketRequest tells of its connection, on EventDispatcher's threads.
 */
package com.adventnet.wms.nioclient.websocket;

public interface WebSocketHandler {

	/** A text message, or "" for a pong when the request notifies empty frames. */
	void handleMessage(WebSocketRequest request, String message);

	/** The open connection ended without the request being closed. */
	void handleClose(WebSocketRequest request);

	void handleConnectFailure(WebSocketRequest request);
}
