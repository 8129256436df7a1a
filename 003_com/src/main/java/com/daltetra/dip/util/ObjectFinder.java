/*
 * Reports whether any string reachable from an object contains a filter text, ignoring case. The
 * public entry reads the object's own non-static fields by reflection, then walks lists and map
 * values recursively, checking strings and reflecting into other list or map elements. Nesting
 * beyond depth 10 throws, and the enclosing field loop logs it.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKULogger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

/**
 * Utility class to find an object that contains some text
 *
 */
public class ObjectFinder {

	private static boolean matches(String data, String filter) {
		// Only data is lowercased here; the filter was already lowercased by matchesRc, the only
		// entry into this recursion.
		return data.toLowerCase().contains(filter);
	}

	@SuppressWarnings("rawtypes")
	private static boolean matches(List obj, String filter, int depth) {
		// Depth rises by one per nested list, map or reflected element; past 10 this throws, and
		// the nearest enclosing matchesRc catches and logs it.
		if (depth > 10) {
			throw new IllegalStateException("Max depth exceeded");
		}
		for (int i = 0; i < obj.size(); ++i) {
			Object val = obj.get(i);
			if(val instanceof List) {
				if(matches((List) val, filter, depth + 1)) {
					return true;
				}
			} else if (val instanceof String) {
				if (matches((String) val, filter)) {
					return true;
				}
			} else if (val instanceof Map) {
				if (matches((Map) val, filter, depth + 1)) {
					return true;
				}
			} else {
				// Other elements, null included, are searched through their own fields; matchesRc
				// returns false for null.
				if (matchesRc(val, filter, depth + 1)) {
					return true;
				}
			}
		}
		return false;
	}

	@SuppressWarnings("rawtypes")
	private static boolean matches(Map map, String filter, int depth) {
		if (depth > 10) {
			throw new IllegalStateException("Max depth exceeded");
		}
		// Keys are never searched, only values.
		for (Object val: map.values()) {
			if (val instanceof List) {
				if(matches((List) val, filter, depth + 1)) {
					return true;
				}
			} else if (val instanceof String) {
				if (matches((String) val, filter)) {
					return true;
				}
			} else if (val instanceof Map) {
				if (matches((Map) val, filter, depth + 1)) {
					return true;
				}
			} else {
				if (matchesRc(val, filter, depth + 1)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean matches(Object obj, String filter) {
		if (obj == null) return false;
		return matchesRc(obj, filter, 0);
	}

	@SuppressWarnings({"rawtypes"})
	private static boolean matchesRc(Object obj, String filter, int depth) {
		if (depth > 10) {
			throw new IllegalStateException("Max depth exceeded");
		}
		if (obj == null) return false;
		// Lowercasing here, e.g. "WORLD" to "world", lets it match "Hello World" once the string
		// check lowercases the data.
		filter = filter.toLowerCase();
		// Only fields declared by the runtime class itself are read; inherited fields are not.
		for (Field f: obj.getClass().getDeclaredFields()) {
			try {
				if (Modifier.isStatic(f.getModifiers())) continue;
				f.setAccessible(true);
				Object val = f.get(obj);
				if (val instanceof List) {
					if (matches((List) val, filter, depth + 1)) {
						return true;
					}
				} else if (val instanceof String) {
					if (matches((String) val, filter)) {
						return true;
					}
				} else if (f.getType().isPrimitive()) {
					// Nothing to do
				} else if (val instanceof Map) {
					if (matches((Map) val, filter, depth + 1)) {
						return true;
					}
				} else {
					// Do we miss some cases like arrays ?
					continue;
				}
			} catch (Exception e) {
				// A failure, including a depth-limit exception from a nested call, only skips this
				// field; the loop goes on with the next.
				logger.warn("Matching failed", e);
			}
		}
		return false;
	}

    private static DKULogger logger = DKULogger.getLogger("dku.utils.objectfinder");
}
