/*
 * Stand-in for the outside WMS library's SelectorPoolFactory (no registry serves that library).
 * The real one starts NIO selector threads per port; here the JDK's HttpClient, which
 * WebSocketRequest connects with, runs its own selector, so there are no pools to start.
 */
package com.adventnet.wms.nioclient.http;

public class SelectorPoolFactory {

	public static void init(int port, int selectors) {
		// the JDK's HttpClient selects for itself
	}

	public static void init(int port, int selectors, int readers, int writers) {
		// the JDK's HttpClient selects for itself
	}
}
