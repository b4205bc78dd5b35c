/*
 * Stand-in for the outside WMS library's WmsEvent (no registry serves that library): an operation
 * name and its data, which the task engine routes by the operation.
 */
package com.adventnet.wms.common;

import java.util.Hashtable;

public class WmsEvent {

	private String opr;
	private final Hashtable data = new Hashtable();

	public String getOpr() {
		return opr;
	}

	public void setOpr(String opr) {
		this.opr = opr;
	}

	public void putData(String key, Object value) {
		data.put(key, value);
	}

	public Object getData(String key) {
		return data.get(key);
	}

	/** The value as text, or null when the key is absent. */
	public String getDataAsString(String key) {
		Object value = data.get(key);
		return value == null ? null : value.toString();
	}

	public String toString() {
		return "WmsEvent[opr=" + opr + ", data=" + data + "]";
	}
}
