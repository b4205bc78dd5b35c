/*
 * Stand-in for the outside WMS library's EventDispatcher (no registry serves that library): the
 * threads that run connection callbacks, so a slow callback holds up no other.
 */
package com.adventnet.wms.nioclient.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class EventDispatcher {

	private static ExecutorService dispatcher;

	public static synchronized void initialize(int threads) {
		if (dispatcher == null) {
			dispatcher = Executors.newFixedThreadPool(threads, daemon("dispatcher"));
		}
	}

	public static void dispatch(Runnable callback) {
		dispatcher.execute(callback);
	}

	static ThreadFactory daemon(String name) {
		AtomicInteger count = new AtomicInteger();
		return run -> {
			Thread thread = new Thread(run, name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}
}
