/*
 * Stand-in for the outside WMS library's BufferedQueue (no registry serves that library): a FIFO
 * kept on disk, one serialized entry per file named with the prefix and a sequence number in the
 * given folder, so what it holds outlives a restart.
 */
package com.adventnet.wms.servercommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Arrays;

public class BufferedQueue {

	private final File dir;
	private final String prefix;
	private final ArrayDeque<File> files = new ArrayDeque<>();
	private long next = 0;

	/**
	 * The real queue holds up to bufferSize entries in memory; this one writes every entry to
	 * disk at once, so it does not use it.
	 */
	public BufferedQueue(String dir, String prefix, int bufferSize) {
		this.dir = new File(dir);
		this.prefix = prefix;
		this.dir.mkdirs();
		File[] found = this.dir.listFiles((d, name) -> name.matches(prefix + "\\d{19}"));
		Arrays.sort(found);
		for (File file : found) {
			files.add(file);
			next = Long.parseLong(file.getName().substring(prefix.length())) + 1;
		}
	}

	public synchronized void add(Object obj) {
		File file = new File(dir, String.format("%s%019d", prefix, next++));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(obj);
		} catch (IOException e) {
			file.delete();
			throw new UncheckedIOException(e);
		}
		files.add(file);
	}

	/** Takes the oldest entry off the queue, or null when it is empty. */
	public synchronized Object get() {
		File file = files.poll();
		if (file == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Unreadable queue entry " + file, e);
		} finally {
			file.delete();
		}
	}

	public synchronized int size() {
		return files.size();
	}

	public synchronized boolean isEmpty() {
		return files.isEmpty();
	}

	/** Every entry is on disk as soon as it is added, so there is nothing left to write. */
	public void close() {
	}
}
