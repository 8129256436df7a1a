package com.daltetra.dip.server.cobuild.tools.search;

import com.google.gson.JsonObject;

/**
 * Response formats of the search gateway calls, in the form the chat gateway reads.
 */
public final class CobuildSearchResponseFormats {
    private CobuildSearchResponseFormats() {}

    /**
     * A JSON answer that must follow the given schema.
     */
    public static JsonObject schemaBackedJson(JsonObject schema) {
        JsonObject responseFormat = new JsonObject();
        responseFormat.addProperty("type", "json");
        responseFormat.add("schema", schema);
        responseFormat.addProperty("strict", true);
        responseFormat.addProperty("compatible", true);
        return responseFormat;
    }
}
