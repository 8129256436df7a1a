/*
 * Static helpers for handling Gson data without throwing: parsing text that may be blank,
 * malformed or wrapped in several layers of JSON string quoting, reading and copying typed
 * properties, and deep-copying element trees minus named members. Most methods answer null or do
 * nothing on missing, null or unusable input rather than throw. parseJsonObject relies on
 * parseNestedPayload, which in turn relies on normalizeNestedString, so an object that was
 * serialized into a string (even more than once) still comes back as a JsonObject.
 */
package com.daltetra.dip.shaker.processors.typespecific;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.OffsetDateTime;

import org.apache.commons.lang.StringUtils;

public final class MiraJSONUtils {
    private MiraJSONUtils() {
    }

    /**
     * Blank text and any parse error both give null, so callers cannot tell malformed input from
     * absent input.
     */
    public static JsonElement parseJsonElement(String rawJson) {
        if (StringUtils.isBlank(rawJson)) return null;
        try {
            return JsonParser.parseString(rawJson);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike parseJsonElement, text that still fails to parse after unquoting is kept as a string
     * primitive instead of being dropped; only blank text or the literal word null (any case)
     * gives null.
     */
    public static JsonElement parseNestedPayload(String rawPayload) {
        String normalized = normalizeNestedString(rawPayload);
        if (StringUtils.isBlank(normalized) || "null".equalsIgnoreCase(normalized)) {
            return null;
        }
        try {
            return JsonParser.parseString(normalized);
        } catch (Exception e) {
            return new JsonPrimitive(normalized);
        }
    }

    /**
     * Gives null whenever the payload resolves to something other than an object, such as an array
     * or a plain string.
     */
    public static JsonObject parseJsonObject(String rawPayload) {
        JsonElement element = parseNestedPayload(rawPayload);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static String normalizeNestedString(String value) {
        if (value == null) return null;
        String current = value.trim();
        // Unwrap up to 5 levels of JSON-encoded string quoting
        for (int i = 0; i < 5; i++) {
            // Stops as soon as the text is not wrapped in double quotes, so ordinary values pass
            // through unchanged apart from trimming.
            if (current.length() < 2 || !current.startsWith("\"") || !current.endsWith("\"")) {
                return current;
            }
            try {
                // Parsing a quoted literal as JSON decodes its escapes, so the text "{\"a\":1}"
                // wrapped in quotes becomes {"a":1}, which has no outer quote and is returned on
                // the next pass.
                current = JsonParser.parseString(current).getAsString().trim();
            } catch (Exception e) {
                // Quoted text that is not a valid JSON string has its outer quote characters
                // stripped as-is, with no escape decoding, and unwrapping ends there.
                current = current.substring(1, current.length() - 1).trim();
                return current;
            }
        }
        // After five passes the text is returned as it stands, even if it is still quoted.
        return current;
    }

    public static String getString(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        JsonElement value = object.get(key);
        // Numbers and booleans come back as their text form, while objects and arrays are
        // serialized through JSON.json.
        return value.isJsonPrimitive() ? value.getAsString() : JSON.json(value);
    }

    public static String getNormalizedString(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        JsonElement value = object.get(key);
        // Only primitives are unquoted and trimmed, with blank results becoming null; objects and
        // arrays are serialized without normalizing.
        if (value.isJsonPrimitive()) {
            return StringUtils.trimToNull(normalizeNestedString(value.getAsString()));
        }
        return JSON.json(value);
    }

    public static void putString(JsonObject object, String key, String value) {
        // Blank values are skipped, so the target never gets empty-string properties; object must
        // be non-null once value is not blank.
        if (StringUtils.isNotBlank(value)) {
            object.addProperty(key, value);
        }
    }

    public static void copyInteger(JsonObject source, JsonObject target, String sourceKey, String targetKey) {
        if (source == null || target == null || !source.has(sourceKey) || source.get(sourceKey).isJsonNull()) return;
        try {
            // A value that cannot be read as an int, such as the string "abc" or an object, is
            // skipped silently and leaves target unchanged.
            target.addProperty(targetKey, source.get(sourceKey).getAsInt());
        } catch (Exception ignored) {
        }
    }

    public static void copyDouble(JsonObject source, JsonObject target, String sourceKey, String targetKey) {
        if (source == null || target == null || !source.has(sourceKey) || source.get(sourceKey).isJsonNull()) return;
        try {
            target.addProperty(targetKey, source.get(sourceKey).getAsDouble());
        } catch (Exception ignored) {
        }
    }

    public static void appendAll(JsonArray target, JsonArray source) {
        if (target == null || source == null) return;
        for (JsonElement element : source) {
            target.add(element);
        }
    }

    /**
     * A non-object is wrapped under the key "value", so 5 becomes {"value":5}; an object is
     * returned as the same instance.
     */
    public static JsonObject objectify(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonObject()) return element.getAsJsonObject();
        JsonObject wrapped = new JsonObject();
        wrapped.add("value", element);
        return wrapped;
    }

    public static boolean looksLikeJson(String value) {
        if (value == null) return false;
        String trimmed = value.trim();
        // Checks only the first non-whitespace character and does no real parsing.
        return trimmed.startsWith("{") || trimmed.startsWith("[");
    }

    /**
     * Builds a new tree rather than editing the input, removing matching keys at every depth. For
     * example, with "thought_signature",
     * {"a":1,"thought_signature":"x","b":[{"thought_signature":"y"}]} becomes {"a":1,"b":[{}]}.
     */
    public static JsonElement removeMembersRecursively(JsonElement element, String... memberNames) {
        if (element == null || element.isJsonNull()) return element;
        if (element.isJsonArray()) {
            JsonArray cleaned = new JsonArray();
            for (JsonElement child : element.getAsJsonArray()) {
                cleaned.add(removeMembersRecursively(child, memberNames));
            }
            return cleaned;
        }
        if (!element.isJsonObject()) return element.deepCopy();

        JsonObject cleaned = new JsonObject();
        // The label lets a match in the inner loop skip the whole key rather than just the current
        // name.
        outer:
        for (String key : element.getAsJsonObject().keySet()) {
            for (String memberName : memberNames) {
                if (memberName.equals(key)) {
                    continue outer;
                }
            }
            cleaned.add(key, removeMembersRecursively(element.getAsJsonObject().get(key), memberNames));
        }
        return cleaned;
    }

    public static JsonElement sanitizeThoughtSignatures(JsonElement element) {
        return removeMembersRecursively(element, "thought_signature");
    }

    public static OffsetDateTime parseStateTime(String value) {
        if (StringUtils.isBlank(value)) return null;
        try {
            // Text without a zone offset fails OffsetDateTime.parse, so it yields null just like
            // malformed text.
            return OffsetDateTime.parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Field names are tried in the order given; absent fields and fields of other types are
     * skipped. rootObject must be non-null.
     */
    public static JsonArray firstArray(JsonObject rootObject, String... fieldNames) {
        for (String fieldName : fieldNames) {
            JsonElement element = rootObject.get(fieldName);
            if (element != null && element.isJsonArray()) {
                return element.getAsJsonArray();
            }
        }
        return null;
    }

    public static String getStringProperty(JsonObject rootObject, String fieldName) {
        JsonElement element = rootObject.get(fieldName);
        if (element == null || element.isJsonNull()) return null;
        // Trims the value, and blank text becomes null.
        return StringUtils.trimToNull(element.getAsString());
    }
}
