/*
 * Carries nullable overrides for common tile properties, where null stands for a property the
 * source did not provide. Values reach the record either through the fluent Builder or through
 * fromPersistedJson. That method reads scalar keys itself and hands the box, titleOptions and
 * borderOptions objects to the parsers of BoxOverrides, TitleOptionsOverrides and
 * BorderOptionsOverrides. The package-private hasNonNullValue check is also used by BoxOverrides
 * and BorderOptionsOverrides, so they treat absent keys and JSON nulls the same way.
 */
package com.daltetra.dip.dashboards.model;

import com.google.gson.JsonObject;

import javax.annotation.Nullable;

public record CommonTilePropertiesOverrides(
    @Nullable String cid,
    @Nullable String id,
    @Nullable BoxOverrides box,
    @Nullable TitleOptionsOverrides titleOptions,
    @Nullable Boolean autoLoad,
    @Nullable Boolean locked,
    @Nullable String backgroundColor,
    @Nullable Float backgroundOpacity,
    @Nullable BorderOptionsOverrides borderOptions,
    @Nullable Boolean isDisplacing,
    @Nullable Boolean useDashboardSpacing,
    @Nullable Integer tileSpacing,
    @Nullable Integer padding
) {
    /**
     * Every field starts as null. Each setter stores its argument, null included, and returns the
     * same builder for chaining; setting a field twice keeps the last value.
     */
    public static final class Builder {
        private String cid;
        private String id;
        private BoxOverrides box;
        private TitleOptionsOverrides titleOptions;
        private Boolean autoLoad;
        private Boolean locked;
        private String backgroundColor;
        private Float backgroundOpacity;
        private BorderOptionsOverrides borderOptions;
        private Boolean isDisplacing;
        private Boolean useDashboardSpacing;
        private Integer tileSpacing;
        private Integer padding;

        public Builder() {
        }

        public Builder cid(String cid) {
            this.cid = cid;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder box(BoxOverrides box) {
            this.box = box;
            return this;
        }

        public Builder titleOptions(TitleOptionsOverrides titleOptions) {
            this.titleOptions = titleOptions;
            return this;
        }

        public Builder autoLoad(Boolean autoLoad) {
            this.autoLoad = autoLoad;
            return this;
        }

        public Builder locked(Boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder backgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder backgroundOpacity(Float backgroundOpacity) {
            this.backgroundOpacity = backgroundOpacity;
            return this;
        }

        public Builder borderOptions(BorderOptionsOverrides borderOptions) {
            this.borderOptions = borderOptions;
            return this;
        }

        public Builder isDisplacing(Boolean isDisplacing) {
            this.isDisplacing = isDisplacing;
            return this;
        }

        public Builder useDashboardSpacing(Boolean useDashboardSpacing) {
            this.useDashboardSpacing = useDashboardSpacing;
            return this;
        }

        public Builder tileSpacing(Integer tileSpacing) {
            this.tileSpacing = tileSpacing;
            return this;
        }

        public Builder padding(Integer padding) {
            this.padding = padding;
            return this;
        }

        /**
         * Copies the current field values into a new record in component order. The builder keeps
         * its state, so calling build again after more setter calls yields a separate record that
         * carries the changes.
         */
        public CommonTilePropertiesOverrides build() {
            return new CommonTilePropertiesOverrides(
                cid,
                id,
                box,
                titleOptions,
                autoLoad,
                locked,
                backgroundColor,
                backgroundOpacity,
                borderOptions,
                isDisplacing,
                useDashboardSpacing,
                tileSpacing,
                padding
            );
        }
    }

    /**
     * A key that is missing from json or set to JSON null maps to null. For example, {"locked":
     * true, "padding": null} yields locked TRUE, with padding and all other components null.
     * Nested objects are read through getAsJsonObject, so a box, titleOptions or borderOptions
     * value that is not an object makes Gson throw instead of being skipped.
     */
    public static CommonTilePropertiesOverrides fromPersistedJson(JsonObject json) {
        return new CommonTilePropertiesOverrides(
            hasNonNullValue(json, "cid") ? json.get("cid").getAsString() : null,
            hasNonNullValue(json, "id") ? json.get("id").getAsString() : null,
            hasNonNullValue(json, "box") ? BoxOverrides.fromPersistedJson(json.getAsJsonObject("box")) : null,
            hasNonNullValue(json, "titleOptions") ? TitleOptionsOverrides.fromPersistedJson(json.getAsJsonObject("titleOptions")) : null,
            hasNonNullValue(json, "autoLoad") ? json.get("autoLoad").getAsBoolean() : null,
            hasNonNullValue(json, "locked") ? json.get("locked").getAsBoolean() : null,
            hasNonNullValue(json, "backgroundColor") ? json.get("backgroundColor").getAsString() : null,
            hasNonNullValue(json, "backgroundOpacity") ? json.get("backgroundOpacity").getAsFloat() : null,
            hasNonNullValue(json, "borderOptions") ? BorderOptionsOverrides.fromPersistedJson(json.getAsJsonObject("borderOptions")) : null,
            hasNonNullValue(json, "isDisplacing") ? json.get("isDisplacing").getAsBoolean() : null,
            hasNonNullValue(json, "useDashboardSpacing") ? json.get("useDashboardSpacing").getAsBoolean() : null,
            hasNonNullValue(json, "tileSpacing") ? json.get("tileSpacing").getAsInt() : null,
            hasNonNullValue(json, "padding") ? json.get("padding").getAsInt() : null
        );
    }

    /**
     * Both tests are needed. Gson's get returns Java null for an absent key, and an explicit JSON
     * null is a JsonNull element that the getAs accessors cannot convert. So {"size": null} and {}
     * both give false for "size".
     */
    static boolean hasNonNullValue(JsonObject json, String property) {
        return json.has(property) && !json.get(property).isJsonNull();
    }

}
