/*
 * Static helpers read, copy, remove and flatten parts of Gson JSON trees, and turn a raw string
 * into a typed value. The path-based readers go through getOrNull, which walks a path of String
 * member names and Integer array indices from a root and returns null as soon as a step is
 * missing. The typed getters then convert that result, use a default, or reject it. removePath
 * walks the same kind of path recursively, and also accepts "*" to act on every element of an
 * array. The class keeps no state, and the only objects it changes are the ones passed in.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class JsonUtils {
    /*
     * get an array at the specified member, or return an empty array if nothing
     * is found
     */
    public static JsonArray getArrayDefault(JsonObject obj, String name) {
        // A member that is present but not an array, including an explicit JSON null, makes
        // getAsJsonArray throw instead of yielding the empty default.
        if (obj.has(name)) {
            return obj.get(name).getAsJsonArray();
        }
        return new JsonArray();
    }
    
    public static String getStringMemberOrNull(JsonObject jsonObj, String member) {
        if (!jsonObj.has(member)) {
            return null;
        }

        JsonElement m = jsonObj.get(member);
        // An explicit JSON null is treated the same as a missing member, so callers get one
        // "absent" value.
        if (m.isJsonNull()) {
            return null;
        }

        return m.getAsString();
    }

    public static String getStringMemberOrEmpty(JsonObject jsonObj, String member) {
        String sm = getStringMemberOrNull(jsonObj, member);
        return sm == null ? "" : sm;
    }

    /**
     * Get the element at specified path
     * 
     * @param jsonObj the root element
     * @param path a path to the context object, empty to return the root. A {@code path} is a list
     *            of String (JsonObjects member names) and/or Integers (JsonArray indices)
     * @return the context object, or null if an element of the path is missing in the jsonObj
     */
    public static @Nullable JsonElement getOrNull(@NonNull JsonElement jsonObj, @NonNull Object... path) {
        // Each Integer step casts the current element to JsonArray and each String step casts it
        // to JsonObject, so a step of the wrong kind throws ClassCastException, while steps of
        // other types are skipped. For example, on {"items":[{"id":5}]} the path ("items", 0,
        // "id") yields the primitive 5, and ("items", 1) yields null because size 1 <= 1. A member
        // holding JSON null is returned as JsonNull, not null.
        JsonElement cur = jsonObj;

        for (Object obj : path) {
            if (obj instanceof Integer arrayIdx) {
                if (((JsonArray) cur).size() <= arrayIdx) {
                    return null;
                } else {
                    cur = ((JsonArray) cur).get(arrayIdx);
                }
            } else if (obj instanceof String sobj) {
                if (!((JsonObject) cur).has(sobj)) {
                    return null;
                }

                cur = ((JsonObject) cur).get(sobj);
            }
        }

        return cur;
    }

    public static JsonElement getOrNull_noJsonNull(JsonElement jsonObj, Object... path) {
        // Maps an explicit JSON null found at the path to Java null, so missing and null-valued
        // members look the same to callers.
        JsonElement elt = getOrNull(jsonObj, path);
        if (elt instanceof JsonNull) {
            return null;
        } else {
            return elt;
        }
    }

    public static void removePath(JsonObject jsonObj, Object... path) {
        // An empty path does nothing, so the root object itself is never removed.
        if (path.length == 0) {
            return;
        }

        removePath(jsonObj, path, 0);
    }

    /**
     * Each recursion level uses path[pathIdx] against the current element. A step that does not
     * match the element's kind, or names a missing member, ends the walk without error.
     */
    private static void removePath(JsonElement jsonElement, Object[] path, int pathIdx) {
        if (pathIdx >= path.length) {
            return;
        }

        Object currentPathItem = path[pathIdx];
        boolean isLast = (pathIdx == path.length - 1);

        if (jsonElement instanceof JsonObject object) {
            // Only String steps apply to objects, so "*" here is looked up as a literal member
            // name.
            if (!(currentPathItem instanceof String key)) {
                return;
            }

            if (!object.has(key)) {
                return;
            }

            if (isLast) {
                object.remove(key);
            } else {
                removePath(object.get(key), path, pathIdx + 1);
            }
        } else if (jsonElement instanceof JsonArray array) {
            // "*" either clears the array, when it is the last step, or applies the rest of the
            // path to every element. For example, ("rows", "*", "tmp") removes "tmp" from each
            // object in rows.
            if ("*".equals(currentPathItem)) {
                if (isLast) {
                    // Emptying in place keeps the same array instance that the parent still
                    // references.
                    while (!array.isEmpty()) {
                        array.remove(0);
                    }
                } else {
                    for (JsonElement elt : array) {
                        removePath(elt, path, pathIdx + 1);
                    }
                }
            } else if (currentPathItem instanceof Integer arrayIdx) {
                // Out-of-range indices, including negative ones, are ignored rather than thrown.
                if (arrayIdx < 0 || array.size() <= arrayIdx) {
                    return;
                }

                if (isLast) {
                    // The Integer unboxes to the index overload, so this removes by position and
                    // later elements shift left.
                    array.remove(arrayIdx);
                } else {
                    removePath(array.get(arrayIdx), path, pathIdx + 1);
                }
            }
        }
    }

    /**
     * A missing path gives a new empty object that is not attached to jsonObj, so members added to
     * it do not reach the tree. A value that is present but not an object, including JSON null,
     * throws.
     */
    public static JsonObject getOrEmptyObj(JsonObject jsonObj, Object... path) {
        JsonElement elt = getOrNull(jsonObj, path);

        if (elt == null) {
            return new JsonObject();
        }

        if (elt instanceof JsonObject) {
            return (JsonObject) elt;
        } else {
            throw new IllegalArgumentException("Item at path " + JSON.log(path) + " is not an object but " + elt);
        }
    }

    /**
     * Same contract as getOrEmptyObj, but for arrays: a missing path gives a detached empty array
     * and any other kind of value throws.
     */
    public static JsonArray getOrEmptyArr(JsonObject jsonObj, Object... path) {
        JsonElement elt = getOrNull(jsonObj, path);

        if (elt == null) {
            return new JsonArray();
        }

        if (elt instanceof JsonArray) {
            return (JsonArray) elt;
        } else {
            throw new IllegalArgumentException("Item at path " + JSON.log(path) + " is not an array but " + elt);
        }
    }

    public static @Nullable String getOrNullStr(@NonNull JsonElement jsonElement, @NonNull Object... path) {
        JsonElement elt = getOrNull(jsonElement, path);

        if (elt == null) {
            return null;
        }

        // An explicit JSON null yields null, like a missing path.
        if (elt instanceof JsonNull) {
            return null;
        }

        if (elt instanceof JsonPrimitive jsonPrimitive) {
            return jsonPrimitive.getAsString();
        }

        // Objects and arrays are passed to JSON.json rather than read with getAsString.
        if (elt instanceof JsonObject || elt instanceof JsonArray) {
            return JSON.json(elt);
        }

        return elt.getAsString();
    }

    /**
     * The default applies only when the path is missing. A JSON null at the path goes on to
     * getAsBoolean. Gson parses a string primitive, so "TRUE" gives true and other strings or
     * numbers give false.
     */
    public static boolean getAsBoolean(JsonObject jsonObj, boolean defaultValue, Object... path) {
        JsonElement elt = getOrNull(jsonObj, path);

        if (elt == null) {
            return defaultValue;
        }

        if (elt instanceof JsonPrimitive) {
            return ((JsonPrimitive) elt).getAsBoolean();
        } else {
            return elt.getAsBoolean();
        }
    }

    public static @Nullable Integer getAsIntOrNull(@NonNull JsonElement jsonObj, @NonNull Object... path) {
        JsonElement elt = getOrNull(jsonObj, path);

        if (elt == null) {
            return null;
        }

        // Only numeric primitives convert. A numeric string such as "5", a boolean or a container
        // gives null.
        if (elt instanceof JsonPrimitive prim && prim.isNumber()) {
            return prim.getAsInt();
        }

        return null;
    }

    public static Long getAsLongOrNull(JsonObject jsonObj, Object... path) {
        JsonElement elt = getOrNull(jsonObj, path);

        if (elt == null) {
            return null;
        }

        if (elt instanceof JsonPrimitive prim && prim.isNumber()) {
            return prim.getAsLong();
        }

        return null;
    }

    public static Double getAsDoubleOrNull(JsonObject jsonObj, Object... path) {
        JsonElement elt = getOrNull(jsonObj, path);

        if (elt == null) {
            return null;
        }

        if (elt instanceof JsonPrimitive prim && prim.isNumber()) {
            return prim.getAsDouble();
        }

        return null;
    }


    /**
     * A null path means obj itself is examined. An empty varargs call also ends up examining obj,
     * because getOrNull returns the root for an empty path.
     */
    public static @Nullable JsonObject getAsJsonObjectOrNull(@NonNull JsonElement obj, @Nullable Object... path) {
        JsonElement elt = obj;
        if (path != null) {
            elt = getOrNull(obj, path);
        }

        if (elt == null || elt.isJsonNull()) {
            return null;
        }

        if (elt.isJsonObject()) {
            return elt.getAsJsonObject();
        } else if (elt.isJsonPrimitive() && elt.getAsJsonPrimitive().isString()) {
            try {
                JsonElement parsed = JsonParser.parseString(elt.getAsString());
                if (parsed == null || !parsed.isJsonObject()) {
                    return null;
                }
                return parsed.getAsJsonObject();
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static @Nullable JsonArray getAsJsonArrayOrNull(@NonNull JsonElement obj, @Nullable Object... path) {
        JsonElement elt = obj;
        if (path != null) {
            elt = getOrNull(obj, path);
        }

        if (elt == null || elt.isJsonNull()) {
            return null;
        }

        if (elt.isJsonArray()) {
            return elt.getAsJsonArray();
        } else if (elt.isJsonPrimitive() && elt.getAsJsonPrimitive().isString()) {
            try {
                // The string is trimmed before parsing, and only a parsed array is accepted. Any
                // parse exception becomes null.
                JsonElement parsed = JsonParser.parseString(elt.getAsString().trim());
                if (parsed == null || !parsed.isJsonArray()) {
                    return null;
                }
                return parsed.getAsJsonArray();
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Each member is read with getAsString, so nested objects or arrays can make this throw. JSON
     * null members are kept as keys mapped to null.
     */
    public static Map<String, String> toStrMap(JsonObject jsonObj) {
        Map<String, String> ret = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : jsonObj.entrySet()) {
            JsonElement m = e.getValue();
            if (m.isJsonNull()) {
                ret.put(e.getKey(), null);
                continue;
            }
            ret.put(e.getKey(), m.getAsString());
        }

        return ret;
    }

    /**
     * Converts a JSON string value to the appropriate Java type.
     */
    public static Object stringToValue(String s) {
        // Null and "null" in any case map to JSONObject.NULL, and "true"/"false" are matched
        // case-insensitively.
        if (s == null || "null".equalsIgnoreCase(s)) {
            return JSONObject.NULL;
        }
        if ("true".equalsIgnoreCase(s)) {
            return true;
        }
        if ("false".equalsIgnoreCase(s)) {
            return false;
        }

        if ("".equals(s)) {
            return s;
        }
        // If it might be a number, try converting it. If a number cannot be
        // produced, then the value will just be a string.

        char b = s.charAt(0);
        // A number is tried only when the first character could start one. Anything else, such as
        // "abc", stays a string.
        if (Character.isDigit(b) || b == '.' || b == '-' || b == '+') {
            // Text with no decimal point or exponent takes the integer route; the rest go to
            // Double parsing.
            if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
                try {
                    Long l = Long.parseLong(s);
                    // The round-trip check keeps non-canonical forms as strings. For example,
                    // "007" parses to 7 but "7" differs from "007", and "+5" becomes "5", so both
                    // are returned unchanged.
                    if (!s.equals(l.toString())) {
                        // That could have been a Long, but users provided something different with leading 0s or something
                        return s;
                    }
                    // Values that fit in an int become Integer, for example "42" gives 42. Larger
                    // ones stay Long, for example "3000000000".
                    if (l == l.intValue()) {
                        return l.intValue();
                    } else {
                        return l;
                    }
                } catch (Exception ignore) {
                    // Values beyond long range, or text like "-" or "1x", stay strings.
                    return s;
                }
            }
            try {
                Double d = Double.parseDouble(s);
                // Overflowing input such as "1e999" parses to infinity and is kept as the original
                // string. "1.5" becomes Double 1.5.
                if (d.isInfinite() || d.isNaN()) {
                    return s;
                }
                return d;
            } catch (Exception ignore) {
                return s;
            }

        }
        return s;
    }

    public static void addFieldIfNotNull(JsonObject jsonObject, String key, String value) {
        if (value != null) {
            jsonObject.addProperty(key, value);
        }
    }

    public static JsonArray appendIntoJsonArray(@Nullable JsonArray target, @Nullable JsonArray source) {
        // A null source returns target unchanged, which may be null. Otherwise target, or a new
        // array when it is null, is appended to in place and returned.
        if (source == null) {
            return target;
        }
        if (target == null) {
            target = new JsonArray();
        }
        target.addAll(source);
        return target;
    }
    
    /**
     * Copy a member if it exists in the source object. 
     */
    public static void copyIfExists(JsonObject src, JsonObject step, String field) {
        // has() is true for a member set to JSON null, so an explicit null is copied too.
        if (src.has(field)) {
            step.add(field, src.get(field));
        }
    }
    
    /**
     * Copy a member if it exists and it's set to true. 
     */
    public static void copyIfTrue(JsonObject src, JsonObject step, String field) {
        JsonElement elt = src.get(field);
        // Gson parses a string primitive here, so the string "true" also qualifies. Non-boolean
        // values such as numbers read as false and are not copied.
        if (elt != null && !elt.isJsonNull() && elt.isJsonPrimitive() && elt.getAsBoolean()) {
            step.add(field, elt);
        }
    }
    
    public static void copyIfNonEmptyString(JsonObject src, JsonObject step, String field) {
        JsonElement elt = src.get(field);
        if (elt != null && !elt.isJsonNull() && elt.isJsonPrimitive()) {
            // Only non-empty string primitives are copied. Numbers and booleans are skipped even
            // though they have a string form.
            if (elt.getAsJsonPrimitive().isString() && !elt.getAsString().isEmpty()) {
                step.add(field, elt);
            }
            return;
        }
    }

    /**
     * Flatten a nested JSON element into dot notation
     */
    public static void flattenNestedObjectToDotNotation(JsonObject target, String key, JsonElement value) {
        // For example, key "a" with {"b":{"c":1},"d":[2,{"e":3}]} adds "a.b.c":1, "a.d[0]":2 and
        // "a.d[1].e":3 to target. Null values are dropped, and empty objects or arrays add
        // nothing.
        if (value == null || value.isJsonNull()) {
            return;
        }

        if (value.isJsonPrimitive()) {
            target.add(key, value.getAsJsonPrimitive());
        } else if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                flattenNestedObjectToDotNotation(target, key + "." + entry.getKey(), entry.getValue());
            }
        } else if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            for (int i = 0; i < array.size(); ++i) {
                JsonElement element = array.get(i);
                if (element == null || element.isJsonNull()) {
                    // Skipped nulls still use up their index, so the keys keep the original
                    // positions and can leave gaps.
                    continue;
                }

                String elementKey = key + "[" + i + "]";
                if (element.isJsonPrimitive()) {
                    target.add(elementKey, element.getAsJsonPrimitive());
                } else {
                    // Objects and nested arrays recurse with the indexed key, so [[1]] under "a"
                    // becomes "a[0][0]":1.
                    flattenNestedObjectToDotNotation(target, elementKey, element);
                }
            }
        }
    }

    public static int maxArraySize(@Nullable JsonArray... arrays) {
        // A null varargs array, null entries and a call with no arguments all count as size 0.
        if (arrays == null) {
            return 0;
        }
        int size = 0;
        for (JsonArray array : arrays) {
            if (array == null) {
                continue;
            }
            size = Math.max(size, array.size());
        }
        return size;
    }
}
