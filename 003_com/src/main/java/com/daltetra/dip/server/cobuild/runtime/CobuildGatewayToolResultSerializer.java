/*
 * Wraps a tool outcome in a JSON envelope with the keys ok, result and error. serializeNulls keeps
 * null result and error as explicit null keys, so the shape is fixed; for example, serialize(true,
 * null, null) gives {"ok":true,"result":null,"error":null}.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.jspecify.annotations.Nullable;

final class CobuildGatewayToolResultSerializer {
    private static final Gson GSON = new GsonBuilder()
        .serializeNulls()
        .create();

    private CobuildGatewayToolResultSerializer() {}

    static String serialize(boolean ok, @Nullable JsonElement result, @Nullable String error) {
        JsonObject payload = new JsonObject();
        payload.addProperty("ok", ok);
        payload.add("result", result != null ? result : JsonNull.INSTANCE);
        payload.addProperty("error", error);
        return GSON.toJson(payload);
    }
}
