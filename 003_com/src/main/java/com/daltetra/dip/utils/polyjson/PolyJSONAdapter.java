/*
 * Writes a value of a polymorphic hierarchy as a JSON object whose first member is the type
 * discriminator, looked up from the value's class in the metadata, followed by the fields that the
 * subclass's own Gson adapter writes. Reading parses the whole object into a tree and takes the
 * discriminator, or the annotation's default type when it is absent or null. It maps that
 * discriminator back to a subclass, which must be assignable to the adapted class, and hands the
 * tree to that subclass's adapter. Both directions get their subclass adapter through delegateFor.
 */
package com.daltetra.dip.utils.polyjson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and writes one class of a @PolyJSON hierarchy: the type discriminator, stored in the
 * property named by the annotation's typeProperty, selects the concrete subclass.
 */
class PolyJSONAdapter<T> extends TypeAdapter<T> {
    private final Gson gson;
    private final Class<?> clazz;
    private final PolyClassMetadata metadata;
    private final String defaultType;

    PolyJSONAdapter(Gson gson, Class<?> clazz, PolyClassMetadata metadata) {
        this.gson = gson;
        this.clazz = clazz;
        this.metadata = metadata;
        // With an empty default, a missing discriminator is an error when reading.
        this.defaultType = metadata.getAnnotatedClass().getAnnotation(PolyJSON.class).defaultType();
    }

    private TypeAdapter<?> delegateFor(Class<?> subClass) {
        // The delegate skips the poly factory, so the subclass fields are handled by Gson itself.
        return gson.getDelegateAdapter(metadata.getFactory(), TypeToken.get(subClass));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void write(JsonWriter out, T value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        Class<?> valueClass = value.getClass();
        String type = metadata.getTypeFromClass(valueClass);
        if (type == null) {
            throw new IllegalArgumentException("Cannot serialize " + valueClass + ": no type mapping declared in " + metadata.getAnnotatedClass());
        }
        // The delegate writes to a tree first, so that the discriminator can be emitted before the
        // fields.
        JsonObject jsonObject = ((TypeAdapter) delegateFor(valueClass)).toJsonTree(value).getAsJsonObject();
        // A field of the same name as the discriminator is replaced by the mapped type
        jsonObject.remove(metadata.getTypeProperty());

        out.beginObject();
        out.name(metadata.getTypeProperty());
        out.value(type);
        for (Map.Entry<String, JsonElement> e : jsonObject.entrySet()) {
            out.name(e.getKey());
            Streams.write(e.getValue(), out);
        }
        out.endObject();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        JsonObject jsonObject = Streams.parse(in).getAsJsonObject();
        JsonElement typeElement = jsonObject.get(metadata.getTypeProperty());
        String declaredType;
        // Only a string discriminator is accepted; a number or an object fails even when a default
        // exists, because the default branch needs the property to be absent or null.
        if (typeElement != null && typeElement.isJsonPrimitive() && ((JsonPrimitive) typeElement).isString()) {
            declaredType = typeElement.getAsString();
        } else if ((typeElement == null || typeElement.isJsonNull()) && StringUtils.isNotEmpty(defaultType)) {
            declaredType = defaultType;
        } else {
            throw new JsonParseException("Failed to deserialize " + clazz + ": invalid or missing \"" + metadata.getTypeProperty() + "\" property");
        }
        Class<?> subClass = metadata.getClassFromType(declaredType);
        if (subClass == null) {
            throw new JsonParseException("Cannot deserialize " + clazz + ": unknown type \"" + declaredType + "\"");
        }
        // Rejects a type whose mapped class lies outside this adapter's branch, such as a sibling
        // subclass read where a narrower class is expected.
        if (!clazz.isAssignableFrom(subClass)) {
            throw new JsonParseException("Cannot deserialize " + clazz + ": type \"" + declaredType + "\" is mapped to " + subClass + ", which is not assignable to " + clazz);
        }
        // The tree, discriminator member included, goes to the delegate as it is.
        return (T) delegateFor(subClass).fromJsonTree(jsonObject);
    }
}
