/*
 * A named test query with a JSON body and optional headers.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.List;

public class ApiEndpointQuery {
    public String name;
    public JsonObject q;
    /**
     * List.of() is immutable, so assign a new list rather than adding to this default.
     */
    public List<SimpleKeyValue> headers = List.of();

    public ApiEndpointQuery(String name, JsonObject q) {
        this.name = name;
        this.q = q;
    }

    /**
     * Copies only name and q by reference; the result gets the empty default headers.
     */
    public ApiEndpointQuery withoutHeaders() {
        return new ApiEndpointQuery(name, q);
    }

    public static void registerAdapter() {
        JSON.registerAdapter(ApiEndpointQuery.class, ApiEndpointQueryDeserializer.INSTANCE);
    }
}
