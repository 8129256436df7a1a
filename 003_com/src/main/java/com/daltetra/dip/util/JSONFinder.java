/*
 * Searches a JSON object's values for a filter text, ignoring case, by descending into nested
 * objects and arrays and comparing each scalar's string form; keys are never compared. jsonMatches
 * parses the text, then the public matches recurses through the helpers and stops at the first
 * hit.
 */
package com.daltetra.dip.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONFinder {
	private static boolean matches(String data, String lowercaseFilter) {
		return data.toLowerCase().contains(lowercaseFilter);
	}

	/**
	 * Expects the filter already lowercased, since only the data side is lowercased here.
	 */
	private static boolean matches(JSONArray obj, String lowercaseFilter) throws JSONException {
		for (int i = 0; i < obj.length(); i++) {
			Object val = obj.get(i);
			if (val instanceof JSONObject) {
				if (matches((JSONObject)val, lowercaseFilter)) {
					return true;
				}
			} else if (val instanceof JSONArray) {
				if (matches((JSONArray)val, lowercaseFilter)) {
					return true;
				}
			} else {
				Object o = obj.get(i);
				if (o == null) continue;
				if (matches(o.toString(), lowercaseFilter)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Example: filter "Ab" on {"k":["xAby"]} becomes "ab", reaches the array element, and "xaby"
	 * contains it, so the result is true.
	 */
	public static boolean matches(JSONObject obj, String filter) throws JSONException {
		/* Case-insensitive */
		filter = filter.toLowerCase();
		Iterator<String> it = obj.keys();
		while (it.hasNext()) {
			String field = it.next();
			
			Object val = obj.get(field);
			if (val instanceof JSONObject) {
				if (matches((JSONObject)val, filter)) {
					return true;
				}
			} else if (val instanceof JSONArray) {
				if (matches((JSONArray)val, filter)) {
					return true;
				}
			} else {
				Object o = obj.get(field);
				if (o == null) continue;
				if (matches(o.toString(), filter)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean jsonMatches(String jsonString, String filter) {
		try {
			// The cast fails when the top-level value is not an object, such as an array, and the
			// catch turns that into false.
			JSONObject obj = (JSONObject) new JSONTokener(jsonString).nextValue();
			return matches(obj, filter);
		} catch (Exception e) {
			/* Text that is not a JSON object never matches the filter */
			return false;
		}
	}
	

}
