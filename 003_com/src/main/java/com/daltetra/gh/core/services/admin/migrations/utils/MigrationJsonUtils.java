package com.daltetra.gh.core.services.admin.migrations.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;

public class MigrationJsonUtils {
    /**
     * Returns the JsonObject located at path, relative to element
     * path only contains keys
     * ex: if element = { "a": { "b": "c" } }
     *          getObjectSubpath(element, "a") returns Optional[{ "b" : "c" }]
     *          getObjectSubpath(element, "a", "b") returns Optional.empty
     *          getObjectSubpath(element, "a", "dummyKeyName") returns Optional.empty
     */
    public static Optional<JsonObject> getObjectSubpath(JsonElement element, String... path) {
        return getSubpath(element, path)
                .filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject);
    }

    /** Returns the JsonArray located at path, relative to element
     * path only contains keys
     */
    public static Optional<JsonArray> getArraySubpath(JsonElement element, String... path) {
        return getSubpath(element, path)
                .filter(JsonElement::isJsonArray)
                .map(JsonElement::getAsJsonArray);
    }

    /** Returns the String located at path, relative to element
     * path only contains keys
     */
    public static Optional<String> getStringSubpath(JsonElement element, String... path) {
        // JsonNull is not a primitive, so it gives empty. Numbers and booleans come back in string
        // form.
        return getSubpath(element, path)
                .filter(JsonElement::isJsonPrimitive)
                .map(JsonElement::getAsString);
    }

    /** Returns the JsonElement located at path, relative to element
     * path only contains keys
     */
    public static Optional<JsonElement> getSubpath(JsonElement element, String... path) {
        // A null element yields empty rather than throwing.
        Optional<JsonElement> oElement = Optional.ofNullable(element);
        // An empty path returns the element itself. Once a step meets a non-object or a missing
        // key, the result stays empty for the remaining keys.
        for (String subPath: path) {
            oElement = oElement
                    .filter(JsonElement::isJsonObject)
                    .map(JsonElement::getAsJsonObject)
                    .map(o -> o.get(subPath));
        }
        return oElement;
    }
}
