/*
 * A Gson factory for every concrete enum type: it writes a constant by its name() and reads a
 * string back by comparing it with each constant name while ignoring case, so "csv", "Csv" and
 * "CSV" all give the constant CSV. JSON null maps to Java null both ways, and an unknown name
 * throws JsonParseException. Types that are not enums get null, so Gson asks its other factories.
 */
package com.daltetra.dip.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes enums by their constant name and reads them by name, whatever the case.
 */
public class GsonEnumTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Enum itself is rejected because it has no constants to search.
        if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
            return null;
        }
        // A constant with a body has its own anonymous subclass, which is not itself an enum; its
        // superclass is the declaring enum that holds the constants.
        if (!rawType.isEnum()) {
            rawType = rawType.getSuperclass();
        }
        final Class<? extends Enum> enumClass = (Class<? extends Enum>) rawType;
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(((Enum<?>) value).name());
                }
            }

            @Override
            public T read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                String name = in.nextString();
                // A linear scan over all the constants on each read; the first name that matches
                // while ignoring case wins.
                for (Enum<?> e : enumClass.getEnumConstants()) {
                    if (e.name().equalsIgnoreCase(name)) {
                        return (T) e;
                    }
                }
                throw new JsonParseException("Invalid value for " + enumClass.getSimpleName() + ": " + name);
            }
        };
    }
}
