/*
 * Chooses which dynamic fields appear in headers and copies their values out of a record's field
 * object. The list of names can come from a raw JSON configuration string or from typed parameter
 * descriptors. Either way a field must have a name and one of the listed types. The resulting
 * ordered name set is then passed to project to build a smaller object holding only those fields.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import com.daltetra.dip.mira.datamodel.MiraParamDesc;
import java.util.List;

public final class MiraHeaderDynamicFields {
    /**
     * Compared in upper case for the JSON path, but exactly as written for the typed overload.
     */
    private static final Set<String> SUPPORTED_TYPES = Set.of("STRING", "TEXTAREA", "SELECT", "INT", "DOUBLE", "BOOLEAN", "DATE_ONLY", "DATE");

    private MiraHeaderDynamicFields() {
    }

    /**
     * Returns an empty set when the feature is off or the configuration is blank. A field needs a
     * non-blank name, headerDisplay true and a supported type in any letter case. Names are
     * trimmed and kept in order without repeats. Any parse or access failure gives an empty set
     * that cannot be modified.
     */
    public static Set<String> getConfiguredFieldNames(boolean enabled, String dynamicFieldsConfig) {
        Set<String> result = new LinkedHashSet<>();
        if (!enabled || StringUtils.isBlank(dynamicFieldsConfig)) return result;
        try {
            var parsed = JSON.parse(dynamicFieldsConfig, JsonElement.class);
            var fields = getFields(parsed);
            if (fields == null) return result;
            for (var element : fields) {
                if (element == null || !element.isJsonObject()) continue;
                var field = element.getAsJsonObject();
                String name = getString(field, "name");
                String type = getString(field, "type");
                if (StringUtils.isBlank(name)) continue;
                if (!isHeaderDisplay(field)) continue;
                if (type == null || !SUPPORTED_TYPES.contains(StringUtils.upperCase(type))) continue;
                result.add(name.trim());
            }
            return result;
        } catch (RuntimeException e) {
            return Set.of();
        }
    }

    /**
     * Follows the order of the configured names and skips names that have no value. Values are
     * deep copies, so changing the result leaves the source object unchanged. Given {"a":1,"b":2}
     * and names {b,x}, the result is {"b":2}.
     */
    public static JsonObject project(JsonObject dynamicFields, Set<String> configuredFieldNames) {
        JsonObject projected = new JsonObject();
        if (dynamicFields == null) return projected;
        if (configuredFieldNames == null || configuredFieldNames.isEmpty()) return projected;
        for (String fieldName : configuredFieldNames) {
            var value = dynamicFields.get(fieldName);
            if (value != null) projected.add(fieldName, value.deepCopy());
        }
        return projected;
    }

    /**
     * Accepts either a bare array of fields or an object whose "params" member is an array.
     * Anything else yields null, which the caller treats as no fields.
     */
    private static JsonArray getFields(JsonElement parsed) {
        if (parsed == null || parsed.isJsonNull()) return null;
        if (parsed.isJsonArray()) return parsed.getAsJsonArray();
        if (!parsed.isJsonObject()) return null;
        var paramsElement = parsed.getAsJsonObject().get("params");
        return paramsElement != null && paramsElement.isJsonArray() ? paramsElement.getAsJsonArray() : null;
    }

    /**
     * A missing, object or array value counts as false.
     */
    private static boolean isHeaderDisplay(JsonObject field) {
        var element = field.get("headerDisplay");
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    /**
     * Non-primitive values give null, and numbers come back as their text form.
     */
    private static String getString(JsonObject object, String name) {
        var element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * Returns the configured dynamic_field names eligible for interaction headers and evidence summaries.
     *
     * @param fields configured dynamic fields
     * @return ordered names to project
     */
    public static Set<String> getConfiguredFieldNames(List<MiraParamDesc> fields) {
        // Uses defaultDisplayInFacetList as the display flag and compares types with exact case,
        // unlike the JSON version. Null entries, unsupported types and blank names are skipped,
        // and names are trimmed.
        Set<String> names = new LinkedHashSet<>();
        if (fields == null) {
            return names;
        }
        for (MiraParamDesc field : fields) {
            if (field == null || !field.defaultDisplayInFacetList || field.type == null || !SUPPORTED_TYPES.contains(field.type)) {
                continue;
            }
            if (StringUtils.isNotBlank(field.name)) {
                names.add(field.name.trim());
            }
        }
        return names;
    }
}
