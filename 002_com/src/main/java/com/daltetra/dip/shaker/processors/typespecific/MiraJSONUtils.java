/*
 * Static Gson helpers for reading JSON payloads without exceptions: parsers return null or a
 * string primitive instead of throwing, and field readers and copiers skip missing, JSON-null or
 * unconvertible values. normalizeNestedString strips string layers that were JSON-encoded more
 * than once; parseNestedPayload builds on it, and parseJsonObject builds on that.
 * removeMembersRecursively returns a pruned copy of a tree, and parseStateTime logs any timestamp
 * it cannot read.
 */
package com.daltetra.dip.shaker.processors.typespecific;

import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.ZoneOffset;

import org.apache.commons.lang.StringUtils;

public final class MiraJSONUtils {
    private MiraJSONUtils() {
    }

    /**
     * Blank and malformed text both give null, so callers cannot tell the two cases apart.
     */
    public static JsonElement parseJsonElement(String rawJson) {
        if (StringUtils.isBlank(rawJson)) return null;
        try {
            return JsonParser.parseString(rawJson);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Unlike parseJsonElement, unparseable text is kept as a string primitive; only blank text or
     * the word null, in any case, gives null.
     */
    public static JsonElement parseNestedPayload(String rawPayload) {
        String normalized = normalizeNestedString(rawPayload);
        if (StringUtils.isBlank(normalized) || "null".equalsIgnoreCase(normalized)) return null;
        try {
            return JsonParser.parseString(normalized);
        } catch (Exception ignored) {
            return new JsonPrimitive(normalized);
        }
    }

    public static JsonObject parseJsonObject(String rawPayload) {
        JsonElement element = parseNestedPayload(rawPayload);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Removes at most five quoted layers; each layer is decoded as a JSON string so escapes
     * resolve, e.g. "\"{}\"" becomes "{}" and then {}, and the third pass stops because no quotes
     * remain.
     */
    public static String normalizeNestedString(String rawValue) {
        if (rawValue == null) return null;
        String value = rawValue.trim();
        int maxDepth = 5;
        for (int depth = 0; depth < maxDepth; depth++) {
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                try {
                    value = JsonParser.parseString(value).getAsString().trim();
                    continue;
                } catch (Exception ignored) {
                    // When decoding fails, only the outer quote characters are cut; the break
                    // below then ends the loop, so no further layers are peeled.
                    value = value.substring(1, value.length() - 1).trim();
                }
            }
            break;
        }
        return value;
    }

    public static String getString(JsonObject object, String field) {
        if (object == null || !object.has(field) || object.get(field).isJsonNull()) return null;
        JsonElement element = object.get(field);
        // Primitives come back as their text, while objects and arrays are serialized with
        // JSON.json.
        return element.isJsonPrimitive() ? element.getAsString() : JSON.json(element);
    }

    public static String getNormalizedString(JsonObject object, String field) {
        if (object == null || !object.has(field) || object.get(field).isJsonNull()) return null;
        JsonElement element = object.get(field);
        // Primitive values are unwrapped and trimmed, and a value that is empty after that becomes
        // null; objects and arrays are serialized unchanged.
        return element.isJsonPrimitive() ? StringUtils.trimToNull(normalizeNestedString(element.getAsString())) : JSON.json(element);
    }

    public static void putString(JsonObject object, String field, String value) {
        // Blank values add no member at all rather than an empty string.
        if (StringUtils.isNotBlank(value)) object.addProperty(field, value);
    }

    public static void copyInteger(JsonObject source, JsonObject target, String sourceField, String targetField) {
        if (source == null || target == null || !source.has(sourceField) || source.get(sourceField).isJsonNull()) return;
        try {
            // If the value cannot be read as an int, for example an object or non-numeric text,
            // the exception is swallowed and target is left unchanged.
            target.addProperty(targetField, source.get(sourceField).getAsInt());
        } catch (Exception ignored) {
        }
    }

    public static void copyDouble(JsonObject source, JsonObject target, String sourceField, String targetField) {
        if (source == null || target == null || !source.has(sourceField) || source.get(sourceField).isJsonNull()) return;
        try {
            target.addProperty(targetField, source.get(sourceField).getAsDouble());
        } catch (Exception ignored) {
        }
    }

    public static void appendAll(JsonArray target, JsonArray source) {
        if (target == null || source == null) return;
        for (JsonElement element : source) {
            // Elements are added as they are, not copied, so later edits to one show up in both
            // arrays.
            target.add(element);
        }
    }

    /**
     * Any non-object is wrapped under the key value, e.g. 42 becomes {"value":42}.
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
        return trimmed.startsWith("{") || trimmed.startsWith("[");
    }

    /**
     * Builds a new tree instead of editing input: exact member names are dropped at every depth,
     * including inside arrays, and primitives are deep-copied.
     */
    public static JsonElement removeMembersRecursively(JsonElement input, String... removedMemberNames) {
        if (input == null || input.isJsonNull()) return input;
        if (input.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement element : input.getAsJsonArray()) {
                array.add(removeMembersRecursively(element, removedMemberNames));
            }
            return array;
        }
        if (!input.isJsonObject()) {
            return input.deepCopy();
        }
        JsonObject object = new JsonObject();
        for (String member : input.getAsJsonObject().keySet()) {
            boolean removed = false;
            for (String removedMemberName : removedMemberNames) {
                if (removedMemberName.equals(member)) {
                    removed = true;
                    break;
                }
            }
            if (removed) continue;
            object.add(member, removeMembersRecursively(input.getAsJsonObject().get(member), removedMemberNames));
        }
        return object;
    }

    public static JsonElement sanitizeThoughtSignatures(JsonElement input) {
        return removeMembersRecursively(input, "thought_signature");
    }

    public static Instant parseStateTime(String rawTime) {
        if (StringUtils.isBlank(rawTime)) return null;
        // UTC is passed as the zone; a null result is logged here and still returned to the
        // caller.
        Instant instant = DKUDateUtils.parseIsoDateTimeToInstantOrNull(rawTime, ZoneOffset.UTC);
        if (instant == null) {
            logger.errorV("Failed to parse Agent Management timestamp '%s'", rawTime);
        }
        return instant;
    }

    /**
     * Returns the first listed field whose value is an array, skipping fields that are present
     * with another type; object must not be null.
     */
    public static JsonArray firstArray(JsonObject object, String... fieldNames) {
        for (String fieldName : fieldNames) {
            JsonElement element = object.get(fieldName);
            if (element != null && element.isJsonArray()) {
                return element.getAsJsonArray();
            }
        }
        return null;
    }

    public static String getStringProperty(JsonObject object, String fieldName) {
        JsonElement element = object.get(fieldName);
        // Expects object to be non-null and the member to be absent, JSON null or a primitive;
        // whitespace-only text gives null.
        return element == null || element.isJsonNull() ? null : StringUtils.trimToNull(element.getAsString());
    }

    /**
     * Used only by parseStateTime.
     */
    private static final DKULogger logger = DKULogger.getLogger(MiraJSONUtils.class);
}
