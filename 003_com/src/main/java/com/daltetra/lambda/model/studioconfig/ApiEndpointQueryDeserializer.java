/*
 * Deserializes an ApiEndpointQuery by hand from its JSON object: name and q go to the constructor,
 * and headers are set afterwards only when present.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Reads an ApiEndpointQuery through its constructor, so that a query stored without headers (or
 * with null headers) gets the empty default list instead of null.
 */
public enum ApiEndpointQueryDeserializer implements JsonDeserializer<ApiEndpointQuery> {
    /**
     * A single-element enum gives one shared, stateless instance to register as a Gson
     * deserializer.
     */
    INSTANCE;

    /**
     * Built once, because TypeToken needs an anonymous subclass to keep the generic
     * List<SimpleKeyValue> type.
     */
    private static final Type HEADERS_TYPE = new TypeToken<List<SimpleKeyValue>>(){}.getType();

    @Override
    public ApiEndpointQuery deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        // A value that is not an object, such as a string or an array, makes getAsJsonObject throw
        // IllegalStateException.
        JsonObject obj = json.getAsJsonObject();
        JsonElement nameElt = obj.get("name");
        JsonElement qElt = obj.get("q");
        ApiEndpointQuery query = new ApiEndpointQuery(
                nameElt == null || nameElt.isJsonNull() ? null : nameElt.getAsString(),
                qElt == null || qElt.isJsonNull() ? null : qElt.getAsJsonObject());
        JsonElement headersElt = obj.get("headers");
        if (headersElt != null && !headersElt.isJsonNull()) {
            query.headers = context.deserialize(headersElt, HEADERS_TYPE);
        }
        return query;
    }
}
