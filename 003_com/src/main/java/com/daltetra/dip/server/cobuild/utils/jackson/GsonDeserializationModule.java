package com.daltetra.dip.server.cobuild.utils.jackson;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;

/**
 * Lets Jackson read fields typed as Gson elements (JsonElement, JsonObject, JsonArray,
 * JsonPrimitive): the JSON value is read as a Jackson tree and handed to Gson through its text.
 */
public class GsonDeserializationModule extends SimpleModule {

    public GsonDeserializationModule() {
        super("GsonDeserializationModule");
        addDeserializer(JsonElement.class, new GsonElementDeserializer<>(JsonElement.class));
        addDeserializer(JsonObject.class, new GsonElementDeserializer<>(JsonObject.class));
        addDeserializer(JsonArray.class, new GsonElementDeserializer<>(JsonArray.class));
        addDeserializer(JsonPrimitive.class, new GsonElementDeserializer<>(JsonPrimitive.class));
    }

    private static class GsonElementDeserializer<T extends JsonElement> extends JsonDeserializer<T> {
        private final Class<T> type;

        GsonElementDeserializer(Class<T> type) {
            this.type = type;
        }

        @Override
        public T deserialize(com.fasterxml.jackson.core.JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.readValueAsTree();
            JsonElement element = com.google.gson.JsonParser.parseString(node.toString());
            if (!type.isInstance(element)) {
                return (T) ctxt.handleUnexpectedToken(type, p);
            }
            return type.cast(element);
        }

        @Override
        public T getNullValue(DeserializationContext ctxt) {
            // A JSON null is a Gson null element where one is accepted, else a null field.
            return type.isInstance(JsonNull.INSTANCE) ? type.cast(JsonNull.INSTANCE) : null;
        }
    }
}
