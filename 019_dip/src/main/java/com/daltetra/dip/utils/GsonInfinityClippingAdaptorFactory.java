/*
 * Gson type adapter factory that makes float and double values, primitive or boxed, serialize with
 * infinities replaced by the largest finite magnitude of their type. Reading is left to the
 * adapter Gson would otherwise use. create hands out an adapter only for those four types and
 * returns null for all others, so Gson moves on to its other factories.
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
 * Clips infinite float and double values to the largest finite value of
 * their type when writing
 */
public class GsonInfinityClippingAdaptorFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
        final Class<T> rawType = (Class<T>) type.getRawType();
        // A primitive field's raw type is Double.TYPE or Float.TYPE, so both the primitive and the
        // boxed forms have to be matched.
        if (rawType == Double.TYPE || rawType == Float.TYPE || rawType == Double.class || rawType == Float.class) {
            return new TypeAdapter<T>() {

                private Double getValue(Double dbl) {
                    // Positive infinity becomes Double.MAX_VALUE (1.7976931348623157E308) and
                    // negative infinity its negation; NaN and finite values pass unchanged.
                    if (dbl != null && dbl.isInfinite()) {
                         return dbl > 0 ? Double.MAX_VALUE : -Double.MAX_VALUE;
                    } else {
                        return dbl;
                    }
                }

                private Float getValue(Float flt) {
                    if (flt != null && flt.isInfinite()) {
                         return flt > 0 ? Float.MAX_VALUE : -Float.MAX_VALUE;
                    } else {
                        return flt;
                    }
                }

                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    // The branch is chosen by the requested type, not by the runtime value, and a
                    // null boxed value is written as JSON null.
                    if (rawType == Double.TYPE || rawType == Double.class) {
                          Double dbl = getValue((Double)value);
                          if (dbl == null) {
                              out.nullValue();
                          } else {
                              out.value(dbl.doubleValue());
                          }
                    } else {
                        Float dbl = getValue((Float)value);
                        if (dbl == null) {
                            out.nullValue();
                        } else {
                            out.value(dbl.floatValue());
                        }
                    }
                }

                @Override
                public T read(JsonReader reader) throws IOException {
                    // getDelegateAdapter skips this factory and returns the adapter Gson would
                    // otherwise pick, so parsing behaves as if this factory were absent.
                    return gson.getDelegateAdapter(GsonInfinityClippingAdaptorFactory.this, type).read(reader);
                }
            };
        }
        // null tells Gson that this factory does not handle the type.
        return null;
    }
}
