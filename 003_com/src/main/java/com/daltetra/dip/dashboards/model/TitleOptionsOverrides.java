/*
 * Sparse title settings in which a null component means keep the current value;
 * TitleOptions.Builder.overrideWith applies them.
 */
package com.daltetra.dip.dashboards.model;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import javax.annotation.Nullable;

public record TitleOptionsOverrides(@Nullable Tile.TitleOptions.DisplayTitleMode showTitle,
                                    @Nullable String title,
                                    @Nullable String fontColor,
                                    @Nullable Integer fontSize) {
    /**
     * Reads each key only when CommonTilePropertiesOverrides.hasNonNullValue reports a value for
     * it, so absent keys become null components. showTitle is parsed into the enum through
     * JSON.parse. fontSize goes through Gson's getAsInt, so it needs a numeric value.
     */
    static TitleOptionsOverrides fromPersistedJson(JsonObject json) {
        return new TitleOptionsOverrides(
                CommonTilePropertiesOverrides.hasNonNullValue(json, "showTitle") ? JSON.parse(json.get("showTitle"), Tile.TitleOptions.DisplayTitleMode.class) : null,
                CommonTilePropertiesOverrides.hasNonNullValue(json, "title") ? json.get("title").getAsString() : null,
                CommonTilePropertiesOverrides.hasNonNullValue(json, "fontColor") ? json.get("fontColor").getAsString() : null,
                CommonTilePropertiesOverrides.hasNonNullValue(json, "fontSize") ? json.get("fontSize").getAsInt() : null);
    }
}
