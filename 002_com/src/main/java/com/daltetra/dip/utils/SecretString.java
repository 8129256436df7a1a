/*
 * SecretString wraps a non-null string so that toString shows a fixed mask while equals and
 * hashCode still compare the real value. The factories turn null input into an empty Optional or
 * null instead of an instance. Gson serializes the class through the nested adapter named in the
 * JsonAdapter annotation: reading wraps a JSON string, and writing emits either the raw secret or
 * the mask, depending on the adapter's mode.
 */
package com.daltetra.dip.utils;

import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.j2ts.annotations.UIType;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@UIType("string")
@JsonAdapter(SecretString.SecretStringAdapter.class)
public final class SecretString {
    /**
     * Same as SecretString.build(s).orElse(null)
     */
    public static @Nullable SecretString buildOrNull(final @Nullable String s) {
        return build(s).orElse(null);
    }

    public static Optional<SecretString> build(final @Nullable String secret) {
        return (secret != null)
            ? Optional.of(new SecretString(secret))
            : Optional.empty();
    }

    public static @Nullable String getSecretOrNull(final @Nullable SecretString s) {
        return s == null ? null : s.secret;
    }

    /**
     * The mask is a fixed five characters, so logging or string concatenation reveals neither the
     * value nor its length.
     */
    @Override public String toString() { return "*****"; }

    private SecretString(final @Nonnull String secret) {
        this.secret = Preconditions.checkNotNull(secret);
    }

    /**
     * The field is public, so callers read the plain value directly; getSecretOrNull is the form
     * that tolerates a null wrapper.
     */
    public final @Nonnull String secret;

    @Override
    public boolean equals(final Object rhs) {
        return (this == rhs) || (rhs instanceof SecretString) && Objects.equals(secret, ((SecretString) rhs).secret);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(secret);
    }

    @SuppressWarnings("unused")
    static class SecretStringAdapter extends TypeAdapter<SecretString> {
        public enum MarshalingMode {
            HIDE_SECRET,
            DISPLAY_SECRET
        }

        /**
         * Gson builds the adapter named in the annotation through this no-argument constructor, so
         * default JSON output carries the real secret. Only the one-argument constructor falls
         * back to HIDE_SECRET, including when it is given null.
         */
        public SecretStringAdapter() {
            this.marshalingMode = MarshalingMode.DISPLAY_SECRET;
        }

        public SecretStringAdapter(final @Nullable MarshalingMode marshalingMode) {
            this.marshalingMode = Objects.requireNonNullElse(marshalingMode, MarshalingMode.HIDE_SECRET);
        }

        @Override
        public SecretString read(final @Nonnull JsonReader in) throws IOException {
            final String secret = in.nextString();
            return buildOrNull(secret);
        }

        @Override
        public void write(final @Nonnull JsonWriter out, final @Nullable SecretString secret) throws IOException {
            if (secret == null) out.nullValue();
            else {
                String s;
                switch (this.marshalingMode) {
                    case DISPLAY_SECRET:
                        s = secret.secret;
                        break;
                    case HIDE_SECRET:
                        // In HIDE_SECRET mode the mask is written in place of the value, so
                        // reading that JSON back yields a SecretString holding the mask rather
                        // than the original secret.
                        s = secret.toString();
                        break;
                    default:
                        throw new IncompatibleClassChangeError();   // raise ICE when new cases are added
                }
                out.value(s);
            }
        }

        private @Nonnull final MarshalingMode marshalingMode;
    }
}
