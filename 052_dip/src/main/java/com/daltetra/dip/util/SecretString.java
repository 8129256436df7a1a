/*
 * Wraps a string so that printing or string concatenation shows a fixed mask, while Gson
 * serialization still carries the real value. Instances come only from the static factories, which
 * turn null input into an empty Optional or null instead of a wrapper. The nested adapter writes
 * the raw secret and reads strings back through buildOrNull. Equality and hashing follow the
 * wrapped value.
 */
package com.daltetra.dip.util;

import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.j2ts.annotations.UIType;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

/**
 * A String wrapper that deliberately does not implement toString properly
 */
@JsonAdapter(SecretString.SecretStringAdapter.class)
@UIType("string")
public class SecretString {
    public final String secret;

    private SecretString(String secret) {
        // Because every path here rejects null, a constructed instance never holds a null secret.
        this.secret = Preconditions.checkNotNull(secret);
    }

    @Override
    public String toString() {
        // The mask is the same for every value, so logs cannot tell two secrets apart.
        return "*****";
    }

    public static Optional<SecretString> build(String secret) {
        if (secret == null) {
            return Optional.empty();
        }
        return Optional.of(new SecretString(secret));
    }

    public static SecretString buildOrNull(String secret) {
        return build(secret).orElse(null);
    }

    /**
     * Gives callers the raw value, passing null through for an absent wrapper.
     */
    public static String getSecretOrNull(SecretString s) {
        if (s == null) {
            return null;
        } else {
            return s.secret;
        }
    }

    static class SecretStringAdapter extends TypeAdapter<SecretString> {
        @Override
        public void write(JsonWriter jsonWriter, SecretString secretString) throws IOException {
            if (secretString == null || secretString.secret == null) {
                jsonWriter.nullValue();
            } else {
                jsonWriter.value(secretString.secret);
            }
        }

        @Override
        public SecretString read(JsonReader jsonReader) throws IOException {
            if (jsonReader.peek() == JsonToken.NULL) return null;
            return SecretString.buildOrNull(jsonReader.nextString());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Comparing getClass means a subclass instance is never equal to a plain SecretString,
        // even with the same secret.
        if (o == null || getClass() != o.getClass()) return false;
        SecretString that = (SecretString) o;
        return Objects.equals(secret, that.secret);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(secret);
    }
}
