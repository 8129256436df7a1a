package com.daltetra.dip.mira;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.mira.datamodel.MiraParamDesc;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Shared helpers for configurable interaction and evidence-summary dynamic fields.
 */
public final class MiraHeaderDynamicFields {
    /**
     * Only these parameter types are projected. Fields of any other type are skipped even when
     * flagged for display.
     */
    private static final Set<ParamDesc.Type> SUPPORTED_TYPES = Set.of(
            ParamDesc.Type.STRING,
            ParamDesc.Type.TEXTAREA,
            ParamDesc.Type.SELECT,
            ParamDesc.Type.INT,
            ParamDesc.Type.DOUBLE,
            ParamDesc.Type.BOOLEAN,
            ParamDesc.Type.DATE_ONLY,
            ParamDesc.Type.DATE,
            ParamDesc.Type.USER_OR_GROUP
    );

    private MiraHeaderDynamicFields() {
    }

    /**
     * Returns the configured dynamic_field names eligible for interaction headers and evidence summaries.
     *
     * @param fields configured dynamic fields
     * @return ordered names to project
     */
    public static Set<String> getConfiguredFieldNames(List<MiraParamDesc> fields) {
        // LinkedHashSet keeps the configured order and drops duplicate names. A null list yields
        // an empty set.
        Set<String> names = new LinkedHashSet<>();
        if (fields == null) {
            return names;
        }
        for (MiraParamDesc field : fields) {
            // Null fields, fields not flagged defaultDisplayInFacetList, and fields with a missing
            // or unsupported type are skipped.
            if (field == null || !field.defaultDisplayInFacetList || field.type == null || !SUPPORTED_TYPES.contains(field.type)) {
                continue;
            }
            if (StringUtils.isNotBlank(field.name)) {
                // The trimmed name is the lookup key in project. For example, " score " only
                // matches a payload key "score".
                names.add(field.name.trim());
            }
        }
        return names;
    }

    /**
     * Projects configured dynamic fields from a full dynamic-fields payload.
     *
     * @param dynamicFields raw dynamic_fields JSON object
     * @param configuredFieldNames configured field names to retain
     * @return projected dynamic-fields object
     */
    public static JsonObject project(JsonObject dynamicFields, Set<String> configuredFieldNames) {
        JsonObject projected = new JsonObject();
        // A null payload, or no configured names, yields an empty object rather than null.
        if (dynamicFields == null || configuredFieldNames == null || configuredFieldNames.isEmpty()) {
            return projected;
        }
        for (String fieldName : configuredFieldNames) {
            JsonElement value = dynamicFields.get(fieldName);
            if (value != null) {
                // This copies the value, so later changes to the projection do not affect the
                // source payload. Names absent from the payload are omitted, not set to null.
                projected.add(fieldName, value.deepCopy());
            }
        }
        return projected;
    }
}
