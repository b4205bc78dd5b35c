/*
 * Stand-in for the outside WMS library's FixedHashMap (no registry serves that library): a map
 * that drops its eldest entry once it holds more than its size.
 */
package com.adventnet.wms.servercommon;

import java.util.LinkedHashMap;
import java.util.Map;

public class FixedHashMap extends LinkedHashMap {

	private final int maxSize;

	public FixedHashMap(int maxSize) {
		this.maxSize = maxSize;
	}

	protected boolean removeEldestEntry(Map.Entry eldest) {
		return size() > maxSize;
	}
}
