/*
 * Wraps a sensitive string so that printing it, whether by toString or by string concatenation,
 * gives a fixed mask, while the raw value stays reachable through the public secret field.
 * Instances come only from the static build factories. These map a null input to null and
 * otherwise tag the value with a crypto state that the has and is queries read back. Gson
 * serializes the type through the nested adapter named in the class annotation, and equality and
 * hashing depend on the secret text alone.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Java wrapper for handling secret sensitive data.
 * Goals :
 * <ul>
 * <li>avoid accidentally leaking a secret (e.g. doing {@code logger.debug("Secret is {}", secret)})</li>
 * <li>default crypto status handling</li>
 *</ul>
 */
@JsonAdapter(SecretString.SecretStringAdapter.class)
@UIType("string")
public final class SecretString {

  /**
   * Returned by toString and written by the adapter in hide mode, so logs and hidden output show
   * this mask in place of the secret.
   */
  public static final String REDACTED_VALUE = "*****";

  /** Secret. **Treat with care!** */
  @Nonnull
  public final String secret;
  /**
   * Fixed at construction and read only by the three state queries; equals and hashCode ignore it,
   * so two wrappers of the same text are equal whatever their states.
   */
  @Nonnull
  private final CryptoState cryptoState;

  /**
   * Enum representing the encryption state of a secret.
   */
  private enum CryptoState {
    /** Secret is in an unknown state, it may already be encrypted/decrypted or not. */
    UNKNOWN,
    /** Secret is (crypto-) unusable. Either hashed, or still encrypted. */
    ENCRYPTED,
    /** Secret is in crypto-usable form. */
    DECRYPTED,
    /** Secret is a hashed value. */
    HASHED;
  }

  /**
   * Reached through buildOrNull and so through JSON reading, which means a value read back from
   * JSON always starts in the unknown state.
   */
  private SecretString(@Nonnull String secret) {
    this(secret, CryptoState.UNKNOWN);
  }

  /**
   * Both arguments are checked, so a null secret or state fails here with a NullPointerException;
   * the factories turn a null secret into a null result before reaching this point.
   */
  private SecretString(@Nonnull String secret, @Nonnull CryptoState cryptoState) {
    this.secret = Preconditions.checkNotNull(secret);
    this.cryptoState = Preconditions.checkNotNull(cryptoState);
  }

  @Override
  public String toString() {
    return REDACTED_VALUE;
  }

  @Nullable
  public static SecretString buildOrNull(@Nullable String secret) {
    return secret == null ? null : new SecretString(secret);
  }

  @Nullable
  public static SecretString buildEncryptedOrNull(@Nullable String secret) {
    return secret == null ? null : new SecretString(secret, CryptoState.ENCRYPTED);
  }

  @Nullable
  public static SecretString buildDecryptedOrNull(@Nullable String secret) {
    return secret == null ? null : new SecretString(secret, CryptoState.DECRYPTED);
  }

  /**
   * Each query is true only for the exact state given at build time, so an instance from
   * buildOrNull answers false to all three.
   */
  public boolean hasBeenEncrypted() {
    return this.cryptoState == CryptoState.ENCRYPTED;
  }

  public boolean hasBeenDecrypted() {
    return this.cryptoState == CryptoState.DECRYPTED;
  }

  public boolean isHashedValue() {
    return this.cryptoState == CryptoState.HASHED;
  }

  @Nullable
  public static String getSecretOrNull(@Nullable SecretString secretString) {
    return secretString == null ? null : secretString.secret;
  }

  /**
   * Gson builds this adapter through the no-argument constructor when it follows the class
   * annotation, so annotation-driven output writes the raw secret; masked output needs an instance
   * made by the other constructor.
   */
  static class SecretStringAdapter extends TypeAdapter<SecretString> {

    public enum MarshalingMode {
      HIDE_SECRET,
      DISPLAY_SECRET
    }

    @Nonnull
    private final MarshalingMode marshalingMode;

    public SecretStringAdapter() {
      marshalingMode = MarshalingMode.DISPLAY_SECRET;
    }

    /**
     * A null mode falls back to HIDE_SECRET, unlike the no-argument constructor, which displays
     * the secret.
     */
    public SecretStringAdapter(@Nullable MarshalingMode marshalingMode) {
      this.marshalingMode = Objects.requireNonNullElse(marshalingMode, MarshalingMode.HIDE_SECRET);
    }

    @Override
    public SecretString read(@Nonnull JsonReader jsonReader) throws IOException {
      return SecretString.buildOrNull(jsonReader.nextString());
    }

    @Override
    public void write(@Nonnull JsonWriter jsonWriter, @Nullable SecretString secretString) throws IOException {
      if (secretString == null) {
        jsonWriter.nullValue();
      } else {
        // DISPLAY_SECRET writes the raw text and HIDE_SECRET writes the mask; a null wrapper
        // becomes JSON null in either mode.
        String outputValue = switch (marshalingMode) {
          case DISPLAY_SECRET -> secretString.secret;
          case HIDE_SECRET -> secretString.toString();
        };
        jsonWriter.value(outputValue);
      }
    }
  }

  @Override
  public boolean equals(Object rhs) {
    return this == rhs || (rhs instanceof SecretString that && Objects.equals(this.secret, that.secret));
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(this.secret);
  }
}
