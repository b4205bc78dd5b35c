/*
 * Stand-in for the outside WMS library's HttpDataWraper (no registry serves that library):
 * turns a Hashtable/ArrayList tree into JSON text and JSON text back into such a tree, using org.json.
 */
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpDataWraper {

	/** A Map gives a JSON object and a Collection a JSON array, nested values included. */
	public static String getString(Object data) {
		if (data instanceof Map) {
			return new JSONObject((Map) data).toString();
		}
		return new JSONArray((Collection) data).toString();
	}

	/** A JSON object gives a Hashtable, an array an ArrayList; JSON nulls are left out. */
	public static Object getObject(String text) throws JSONException {
		return toJava(new JSONTokener(text).nextValue());
	}

	private static Object toJava(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			Hashtable table = new Hashtable();
			for (Iterator keys = json.keys(); keys.hasNext();) {
				String key = (String) keys.next();
				Object item = toJava(json.get(key));
				if (item != null) {
					table.put(key, item);
				}
			}
			return table;
		}
		if (value instanceof JSONArray) {
			JSONArray json = (JSONArray) value;
			ArrayList list = new ArrayList();
			for (int i = 0; i < json.length(); i++) {
				list.add(toJava(json.get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
