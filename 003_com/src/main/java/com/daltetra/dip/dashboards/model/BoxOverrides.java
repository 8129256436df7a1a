/*
 * Holds nullable position and size overrides for a tile box and parses them from persisted JSON
 * through the shared hasNonNullValue check.
 */
package com.daltetra.dip.dashboards.model;

import com.google.gson.JsonObject;

import javax.annotation.Nullable;

public record BoxOverrides (
    @Nullable Integer left,
    @Nullable Integer top,
    @Nullable Integer width,
    @Nullable Integer height
) {
    /**
     * Each of left, top, width and height is read on its own: {"width": 18, "top": null} gives
     * width 18 and null for the other three.
     */
    static BoxOverrides fromPersistedJson(JsonObject json) {
        return new BoxOverrides(
            CommonTilePropertiesOverrides.hasNonNullValue(json, "left") ? json.get("left").getAsInt() : null,
            CommonTilePropertiesOverrides.hasNonNullValue(json, "top") ? json.get("top").getAsInt() : null,
            CommonTilePropertiesOverrides.hasNonNullValue(json, "width") ? json.get("width").getAsInt() : null,
            CommonTilePropertiesOverrides.hasNonNullValue(json, "height") ? json.get("height").getAsInt() : null
        );
    }

}
