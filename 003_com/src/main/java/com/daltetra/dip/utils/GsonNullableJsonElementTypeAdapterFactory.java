/*
 * Handles String fields and every JsonElement type. A JSON null reads as Java null, not as
 * JsonNull. In String mode, reading stores the JSON text of the value, and writing parses that
 * text back so it is emitted as JSON. Any other JsonElement is checked against the declared type
 * on read. Each value passes through Gson's own JsonElement adapter.
 */
package com.daltetra.dip.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * For fields holding free JSON: a JSON null reads as a Java null (not JsonNull, which a JsonObject
 * field could not hold). A String field holds the JSON text of the value, written back as JSON.
 */
public class GsonNullableJsonElementTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        final Class<? super T> rawType = type.getRawType();
        // When this factory is registered it takes over every String field, not only the ones
        // holding JSON.
        final boolean asString = rawType == String.class;
        if (!asString && !JsonElement.class.isAssignableFrom(rawType)) {
            return null;
        }
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else if (asString) {
                    JsonElement elt;
                    try {
                        // A String that parses is written as the JSON it holds; for example
                        // "{\"a\":1}" is written as the object {"a":1}, not as a quoted string.
                        elt = JsonParser.parseString((String) value);
                    } catch (JsonParseException e) {
                        // Text that does not parse as JSON falls back to a plain JSON string.
                        out.value((String) value);
                        return;
                    }
                    elementAdapter.write(out, elt);
                } else {
                    elementAdapter.write(out, (JsonElement) value);
                }
            }

            @Override
            public T read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                JsonElement elt = elementAdapter.read(in);
                if (asString) {
                    // toString gives JSON text, so a JSON string "abc" is stored with its quotes
                    // as "\"abc\"", and writing it back gives "abc" again.
                    return (T) elt.toString();
                }
                // For example, an array met where a JsonObject field is declared fails here
                // instead of as a ClassCastException later.
                if (!rawType.isInstance(elt)) {
                    throw new JsonParseException("Expected " + rawType.getSimpleName() + " but got " + elt);
                }
                return (T) elt;
            }
        };
    }
}
