package com.daltetra.dip.utils;

import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.j2ts.annotations.UIType;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import java.util.Optional;

/**
 * Used to wrap sensitive data like a password or a local S3 secret key. Beside
 * storing the value inside the secret attribute, it prevents inadvertent
 * inclusion into logs, as toString() returns a redacted value. JSON marshaling
 * through the adapter displays the secret by default.
 */
@JsonAdapter(SecretString.SecretStringAdapter.class)
@UIType(value = "string")
public final class SecretString {

    private enum CryptoState {
        /**
         * The crypto state of the source is not known
         */
        UNKNOWN,
        /**
         * The source has been set from an encrypted string
         */
        ENCRYPTED,
        /**
         * The source has been set from a plain text string, or decrypted
         */
        DECRYPTED,
        /**
         * The source has been set from a hashed value
         */
        HASHED;
    }

    public static final String REDACTED_VALUE = "*****";
    /**
     * toString is redacted, but this field is public and holds the plain value.
     */
    public final @NonNull String secret;
    private final @NonNull CryptoState cryptoState;

    private SecretString(final @NonNull String secret) {
        this(secret, CryptoState.UNKNOWN);
    }

    private SecretString(final @NonNull String secret, final @NonNull CryptoState cryptoState) {
        // Throws on null. The static factories return null for a null input instead.
        this.secret = Preconditions.checkNotNull(secret);
        this.cryptoState = Preconditions.checkNotNull(cryptoState);
    }

    // Never give away the secret inadvertently.
    @Override
    public String toString() {
        return REDACTED_VALUE;
    }

    /**
     * The state is UNKNOWN, so both hasBeenEncrypted and hasBeenDecrypted return false.
     */
    public static @Nullable SecretString buildOrNull(final @Nullable String secret) {
        return secret == null ? null : new SecretString(secret);
    }

    /**
     * For use with saved encrypted passwords.
     */
    public static @Nullable SecretString buildEncryptedOrNull(final @Nullable String secret) {
        return secret == null ? null : new SecretString(secret, CryptoState.ENCRYPTED);
    }

    public static @Nullable SecretString buildDecryptedOrNull(final @Nullable String secret) {
        return secret == null ? null : new SecretString(secret, CryptoState.DECRYPTED);
    }

    public boolean hasBeenEncrypted() {
        return this.cryptoState == CryptoState.ENCRYPTED;
    }

    public boolean hasBeenDecrypted() {
        return this.cryptoState == CryptoState.DECRYPTED;
    }

    public boolean isHashedValue() {
        return this.cryptoState == CryptoState.HASHED;
    }

    public static @Nullable String getSecretOrNull(final @Nullable SecretString secretString) {
        return secretString == null ? null : secretString.secret;
    }

    static class SecretStringAdapter extends TypeAdapter<SecretString> {
        private final @NonNull MarshalingMode marshalingMode;

        public enum MarshalingMode { HIDE_SECRET, DISPLAY_SECRET }

        /**
         * Default behavior is to display secrets on Json
         * marshaling.
         */
        public SecretStringAdapter() {
            this.marshalingMode = MarshalingMode.DISPLAY_SECRET;
        }

        /**
         * If nothing is explicitly said secrets are not displayed on
         * (Json) marshaling.
         */
        public SecretStringAdapter(final @Nullable MarshalingMode marshalingMode) {
            // A null mode falls back to HIDE_SECRET, unlike the no-argument constructor.
            this.marshalingMode = Objects.requireNonNullElse(marshalingMode, MarshalingMode.HIDE_SECRET);
        }

        @Override
        public SecretString read(final @NonNull JsonReader jsonReader) throws IOException {
             // Always yields UNKNOWN state, so the crypto state does not survive a write/read
             // round trip.
             return SecretString.buildOrNull(jsonReader.nextString());
        }

        @Override
        public void write(final @NonNull JsonWriter jsonWriter, final @Nullable SecretString secretString) throws IOException {
            if (secretString == null) {
                jsonWriter.nullValue();
            } else {
                final String secret = switch (this.marshalingMode) {
                    case DISPLAY_SECRET -> secretString.secret;
                    // Writes REDACTED_VALUE, so the value read back is "*****", not the secret.
                    case HIDE_SECRET -> secretString.toString();
                };
                jsonWriter.value(secret);
            }
        }
    }

    @Override
    public boolean equals(final Object rhs) {
        // Compares only the secret text. An ENCRYPTED and a DECRYPTED instance with the same text
        // are equal.
        return this == rhs ||
                rhs instanceof SecretString hasToBeSecretString &&
                        Objects.equals(this.secret, hasToBeSecretString.secret);
    }

    @Override
    public int hashCode() {
        // Built from the secret alone, to stay consistent with equals.
        return Objects.hashCode(this.secret);
    }

    public static Optional<SecretString> build(final @Nullable String secret) {
        return (secret != null)
            ? Optional.of(new SecretString(secret))
            : Optional.empty();
    }
}
