/*
 * Stand-in for the outside WMS library's NIONetDataProcessor (no registry serves that library):
 * the threads that process a connection's network data, which WebSocketRequest hands to the
 * JDK's HttpClient.
 */
package com.adventnet.wms.nioclient.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NIONetDataProcessor {

	private static ExecutorService executor;

	public static synchronized void initialize(int readers, int writers) {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(readers + writers, EventDispatcher.daemon("netdata"));
		}
	}

	public static ExecutorService getExecutor() {
		return executor;
	}
}
