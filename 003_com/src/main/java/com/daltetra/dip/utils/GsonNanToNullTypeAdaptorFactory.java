/*
 * Handles float and double, both primitive and boxed, by writing NaN and positive or negative
 * infinity as JSON null and passing every other value to the adapter Gson would otherwise use.
 * Reading is left unchanged and goes to that same delegate. Other types get null so that Gson
 * looks further.
 */
package com.daltetra.dip.utils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes NaN and infinite float and double values as JSON null
 */
public class GsonNanToNullTypeAdaptorFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
        final Class<? super T> rawType = type.getRawType();
        if (rawType != Double.TYPE && rawType != Float.TYPE && rawType != Double.class && rawType != Float.class) {
            return null;
        }
        // The delegate is the adapter that would apply without this factory; asking
        // gson.getAdapter instead would return this factory's adapter again.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                // A float is widened to double, which keeps NaN and infinity, so one test covers
                // both types.
                double d = ((Number) value).doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    out.nullValue();
                } else {
                    delegate.write(out, value);
                }
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return delegate.read(in);
            }
        };
    }
}
