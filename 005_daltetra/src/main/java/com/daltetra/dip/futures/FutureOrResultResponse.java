/*
 * Wraps either a pending FutureResponse or an already computed result, and serialises as whichever
 * one is set, with no wrapper object. JSON consumers therefore receive either the future's fields
 * or the bare result. registerJsonAdapter must run before such values are serialised through JSON.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

public class FutureOrResultResponse<T> {
    /**
     * Only the FutureResponse constructor sets future. Whenever future is null, result is what
     * gets written, even if result is null too.
     */
    private final FutureResponse<T> future;
    private final T result;

    public FutureOrResultResponse(FutureResponse<T> future) {
        this.future = future;
        this.result = null;
    }

    public FutureOrResultResponse(T result) {
        this.future = null;
        this.result = result;
    }

    public static void registerJsonAdapter() {
        JSON.registerAdapter(FutureOrResultResponse.class, new JSON.Adapter<FutureOrResultResponse<?>>() {
            @Override
            public JsonElement serialize(FutureOrResultResponse<?> futureOrResultResponse, Type type, JsonSerializationContext jsonSerializationContext) {
                // Serialises through the context so the inner value's own adapters apply. The
                // output carries no marker showing which of the two cases it came from.
                if (futureOrResultResponse.future != null) {
                    return jsonSerializationContext.serialize(futureOrResultResponse.future);
                } else {
                    return jsonSerializationContext.serialize(futureOrResultResponse.result);
                }
            }

            @Override
            public FutureOrResultResponse<?> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                throw new UnsupportedOperationException("Not implemented");
            }
        });
    }
}
