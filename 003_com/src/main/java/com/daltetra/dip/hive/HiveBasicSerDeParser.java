/*
 * Converts Hive's delimited text encoding of complex columns to and from JSON, recursing through
 * struct, map and array schemas. Each nesting level takes its delimiter from separators by index.
 * Structs and arrays split on separators[level] and pass level+1 to their children. Maps split
 * entries on separators[level], split key from value on separators[level+1], and pass level+2. The
 * parse and serialize methods mirror each other and check depth the same way, so a schema nested
 * deeper than the separator array throws the ErrorContext.iae error before any splitting happens.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HiveBasicSerDeParser {
	public static JSONObject parseStruct(String value, SchemaColumn objColumn, char[] separators, int level) {
		// Depth example: with three separators a struct can be parsed at levels 0, 1 and 2, and a
		// struct reached at level 3 throws.
		if (level >= separators.length) {
			throw ErrorContext.iae("Structure is too deep, cannot parse");
		}

		JSONObject ret = new JSONObject();
		assert(objColumn.getType() == Type.OBJECT);
		if (objColumn.objectFields == null) {
			throw ErrorContext.iae("Cannot parse a Hive struct column with no object fields");
		}
		// The schema checks above run before this test, so a struct schema with no fields throws
		// even when the value is empty.
		if (value == null || value.isEmpty()) {
			// Ret is already empty if called with null value
			return ret;
		}

		final char sep = separators[level];

		// splitPreserveAllTokens keeps empty tokens, so "a,,c" with ',' gives three fields with ""
		// in the middle, which keeps positions aligned with objectFields.
		String[] values = StringUtils.splitPreserveAllTokens(value, sep);
		assert(values.length > 0);
		// Fields are matched by position, not by name. With schema (x, y), the value "1,2" gives
		// {"x":"1","y":"2"}, while "1,2,3" logs a warning and returns the empty object.
		if (values.length != objColumn.objectFields.size()) {
			logger.warnV("STRUCT/OBJECT [%s]: columns count mismatch, schema has %d, found %d in value %s", objColumn.getName(), objColumn.objectFields.size(), values.length, value);
			return ret; // Should really be null
		}

		for (int i = 0; i < values.length; i++) {
			final String v = values[i];
			SchemaColumn col = objColumn.objectFields.get(i);
			Object sval = null;

			switch(col.getType()) {
			case ARRAY:
				sval = parseArray(v, col, separators, level + 1);
				break;
			case OBJECT:
				sval = parseStruct(v, col, separators, level + 1);
				break;
			case MAP:
				sval = parseMap(v, col, separators, level + 1);
				break;
			default:
				sval = v;
			}

			// Keys are the schema field names, and any non-complex field keeps its raw string,
			// including "".
			ret.put(col.getName(), sval);
		}

		return ret;
	}

	public static JSONObject parseMap(String value, SchemaColumn mapColumn, char[] separators, int level) {
		// A map uses two separators, so level+1 must also be in range; with three separators the
		// deepest level a map can start at is 1.
		if (level >= separators.length - 1) {
			throw ErrorContext.iae("Structure is too deep, cannot parse");
		}

		JSONObject ret = new JSONObject();
		assert(mapColumn.getType() == Type.MAP);
		if (mapColumn.mapKeys == null) {
			throw ErrorContext.iae("Cannot parse a Hive map column with no map key type");
		}
		if (mapColumn.mapValues == null) {
			throw ErrorContext.iae("Cannot parse a Hive map column with no map value type");
		}
		if (value == null || value.isEmpty()) {
			// Ret is already empty if called with null value
			return ret;
		}

		final char arraySep = separators[level];
		final char keySep = separators[level + 1];

		// Unlike the struct and array paths, StringUtils.split merges adjacent separators, so
		// empty entries are dropped: "a:1,,b:2" yields two entries.
		String[] values = StringUtils.split(value, arraySep);
		assert(values.length > 0);

		for (String val : values) {
			// An entry must split into exactly two tokens. "a" and "a:1:2" are logged and skipped,
			// while "a:" gives key "a" with value "".
			String[] kv = StringUtils.splitPreserveAllTokens(val, keySep);
			if (kv.length != 2) {
				logger.warn("Malformed map entry " + val);
			} else {
				Object mapKey = null;
				Object mapVal = null;

				// Complex keys and values are parsed from level+2, past the two separators this
				// map uses.
				switch(mapColumn.mapKeys.getType()) {
				case ARRAY:
					mapKey = parseArray(kv[0], mapColumn.mapKeys, separators, level + 2);
					break;
				case OBJECT:
					mapKey = parseStruct(kv[0], mapColumn.mapKeys, separators, level + 2);
					break;
				case MAP:
					mapKey = parseMap(kv[0], mapColumn.mapKeys, separators, level + 2);
					break;
				default:
					mapKey = kv[0];
				}

				switch(mapColumn.mapValues.getType()) {
				case ARRAY:
					mapVal = parseArray(kv[1], mapColumn.mapValues, separators, level + 2);
					break;
				case OBJECT:
					mapVal = parseStruct(kv[1], mapColumn.mapValues, separators, level + 2);
					break;
				case MAP:
					mapVal = parseMap(kv[1], mapColumn.mapValues, separators, level + 2);
					break;
				default:
					mapVal = kv[1];
				}

				// The key is stored through toString, so a complex key becomes its JSON text, and
				// a repeated key overwrites the earlier entry.
				ret.put(mapKey.toString(), mapVal);
			}
		}

		return ret;
	}

	public static JSONArray parseArray(String value, SchemaColumn arrayColumn, char[] separators, int level) {
		if (level >= separators.length) {
			throw ErrorContext.iae("Structure is too deep, cannot parse");
		}

		JSONArray ret = new JSONArray();
		assert(arrayColumn.getType() == Type.ARRAY);
		if (arrayColumn.arrayContent == null) {
			throw ErrorContext.iae("Cannot parse a Hive array column with no array content type");
		}
		if (value == null || value.isEmpty()) {
			// Ret is already empty if called with null value
			return ret;
		}
		SchemaColumn arrayContent = arrayColumn.arrayContent;

		final char sep = separators[level];

		String[] values = StringUtils.splitPreserveAllTokens(value, sep);
		assert(values.length > 0);

		// Every element is parsed with the single arrayContent schema, one level deeper than the
		// array itself.
		for (String val : values) {
			switch(arrayContent.getType()) {
			case ARRAY:
				ret.put(parseArray(val, arrayContent, separators, level + 1));
				break;
			case OBJECT:
				ret.put(parseStruct(val, arrayContent, separators, level + 1));
				break;
			case MAP:
				ret.put(parseMap(val, arrayContent, separators, level + 1));
				break;
			default:
				ret.put(val);
			}
		}

		return ret;
	}

	public static String serializeStruct(JSONObject struct, SchemaColumn col, char[] separators, int level) {
		if (level >= separators.length) {
			throw ErrorContext.iae("Structure is too deep, cannot parse");
		}

		assert(col.getType() == Type.OBJECT);
		if (col.objectFields == null) {
			throw ErrorContext.iae("Cannot serialize a Hive struct column with no fields");
		}
		final char sep = separators[level];

		List<String> elts = new ArrayList<>();

		// Output follows the order of objectFields, which is the positional layout parseStruct
		// expects; a field missing from struct makes the org.json getter throw JSONException.
		for (int i = 0; i < col.objectFields.size(); i++) {
			String key = col.objectFields.get(i).getName();

			String val;
			switch(col.objectFields.get(i).getType()) {
			case ARRAY:
				val = serializeArray(struct.getJSONArray(key), col.objectFields.get(i), separators, level + 1);
				break;
			case OBJECT:
				val = serializeStruct(struct.getJSONObject(key), col.objectFields.get(i), separators, level + 1);
				break;
			case MAP:
				val = serializeMap(struct.getJSONObject(key), col.objectFields.get(i), separators, level + 1);
				break;
			default:
				val = struct.get(key).toString();
			}

			// A null child result becomes an empty field, so the number of fields matches
			// objectFields.
			if (val == null) {
				val = "";
			}

			elts.add(val);
		}

		return StringUtils.join(elts, sep);
	}

	public static String serializeMap(JSONObject obj, SchemaColumn col, char[] separators, int level) {
		if (level >= separators.length - 1) {
			throw ErrorContext.iae("Structure is too deep, cannot parse");
		}

		assert(col.getType() == Type.MAP);
		if (col.mapKeys == null || col.mapValues == null) {
			throw ErrorContext.iae("Cannot parse a Hive array column with no array content type");
		}

		// Keys are written as they are, whatever the type of mapKeys, and entry order is whatever
		// obj.keys() yields; {"a":"1"} with ',' and ':' gives "a:1".
		final char arraySep = separators[level];
		final char mapSep = separators[level + 1];
		String key;

		List<String> elts = new ArrayList<>();

		for (Iterator<?> it = obj.keys(); it.hasNext();) {
			key = (String) it.next();

			String mapVal;
			switch(col.mapValues.getType()) {
			case ARRAY:
				mapVal = serializeArray(obj.getJSONArray(key), col.mapValues, separators, level + 2);
				break;
			case OBJECT:
				mapVal = serializeStruct(obj.getJSONObject(key), col.mapValues, separators, level + 2);
				break;
			case MAP:
				mapVal = serializeMap(obj.getJSONObject(key), col.mapValues, separators, level + 2);
				break;
			default:
				mapVal = obj.get(key).toString();
			}

			elts.add(key + mapSep + mapVal);
		}

		return StringUtils.join(elts, arraySep);
	}

	public static String serializeArray(JSONArray array, SchemaColumn col, char[] separators, int level) {
		if (level >= separators.length) {
			throw ErrorContext.iae("Structure is too deep, cannot parse");
		}

		assert(col.getType() == Type.ARRAY);
		if (col.arrayContent == null) {
			throw ErrorContext.iae("Cannot parse a Hive array column with no array content type (col: " + JSON.json(col) + ")");
		}

		final char sep = separators[level];

		List<String> elts = new ArrayList<>();

		// Each element is serialized one level deeper with the arrayContent schema and joined with
		// separators[level], the inverse of parseArray.
		for (int i = 0; i < array.length(); i++) {
			switch(col.arrayContent.getType()) {
			case ARRAY:
				elts.add(serializeArray(array.getJSONArray(i), col.arrayContent, separators, level + 1));
				break;
			case OBJECT:
				elts.add(serializeStruct(array.getJSONObject(i), col.arrayContent, separators, level + 1));
				break;
			case MAP:
				elts.add(serializeMap(array.getJSONObject(i), col.arrayContent, separators, level + 1));
				break;
			default:
				elts.add(array.get(i).toString());
			}
		}

		return StringUtils.join(elts, sep);
	}

	private static DKULogger logger = DKULogger.getLogger("dku.hive");

	// Cannot be instantiated
	private HiveBasicSerDeParser() {}
}
