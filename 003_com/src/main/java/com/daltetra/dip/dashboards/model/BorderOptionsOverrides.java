/*
 * Reads the nullable border overrides (color, radius and size) from a persisted JSON object. A key
 * that is missing or holds JSON null yields null, while a value of the wrong type makes the Gson
 * accessors throw.
 */
package com.daltetra.dip.dashboards.model;

import com.google.gson.JsonObject;

import javax.annotation.Nullable;

public record BorderOptionsOverrides(
    @Nullable String color,
    @Nullable Integer radius,
    @Nullable Integer size
) {
    static BorderOptionsOverrides fromPersistedJson(JsonObject json) {
        return new BorderOptionsOverrides(
            CommonTilePropertiesOverrides.hasNonNullValue(json, "color") ? json.get("color").getAsString() : null,
            CommonTilePropertiesOverrides.hasNonNullValue(json, "radius") ? json.get("radius").getAsInt() : null,
            CommonTilePropertiesOverrides.hasNonNullValue(json, "size") ? json.get("size").getAsInt() : null
        );
    }
}
