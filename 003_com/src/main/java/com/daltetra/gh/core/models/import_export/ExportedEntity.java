package com.daltetra.gh.core.models.import_export;

import com.google.gson.JsonObject;

/**
 * The envelope of one exported entity: the conf version it was exported with and the entity itself.
 */
public class ExportedEntity<T> {
    public static final String DSS_VERSION = "dssVersion";
    public static final String ENTITY = "entity";
    public Long dssVersion;
    public T entity;

    /**
     * Checks shape only: dssVersion must be a JSON number and entity a JSON object.
     */
    public static boolean matches(JsonObject jsonObject) {
        return jsonObject.has(DSS_VERSION) && jsonObject.get(DSS_VERSION).isJsonPrimitive() &&
            jsonObject.get(DSS_VERSION).getAsJsonPrimitive().isNumber() &&
            jsonObject.has(ENTITY) && jsonObject.get(ENTITY).isJsonObject();
    }
}
