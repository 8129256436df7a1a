package com.daltetra.dip.security;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.utils.SecretString;

import java.util.Objects;

import javax.annotation.CheckReturnValue;

import org.apache.commons.lang3.StringUtils;

public interface PasswordEncryptionService {
    /**
     *  encrypt without checking if already encrypted
     */
    String encrypt(DKUSecretAccessCtx dkuSecretAccessCtx, String password);

    /**
     * Encrypt only if it is not already encrypted, supports empty values
     */
    String encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx secretAccessCtx, String password);

    /** Encrypt with the DSS runtime key
     */
    String ensureEncryptedWithConfigKey(String encrypted);

    /** Decrypt with the DSS runtime key
     */
    String ensureDecryptedWithConfigKey(String encrypted);

    /**
     * If the value looks encrypted decrypts it, otherwise use the original value.
     *
     * @param encrypted The value to decrypt, may be null
     * @return the decrypted value, or the original value if it does not look encrypted
     */
    String decryptIfEncrypted(DKUSecretAccessCtx secretAccessCtx, String encrypted);

    /**
     * Forms without an access context: they go through the legacy internal context.
     */
    default String encrypt(String password) {
        return encrypt(DKUSecretAccessCtx.legacy(), password);
    }

    default String encryptIfNotEncrypted(String password) {
        return encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.legacy(), password);
    }

    default String decryptIfEncrypted(String encrypted) {
        return decryptIfEncrypted(DKUSecretAccessCtx.legacy(), encrypted);
    }


    /**
     * Checks run in order. Empty gives null and hashed is rejected. Already encrypted is kept, and
     * decrypted is encrypted again. A value equal to the previous secret takes the conditional
     * path, and any other value is always encrypted.
     */
    @CheckReturnValue
    default SecretString encryptIfNotEncryptedOrChanged(DKUSecretAccessCtx secretAccessCtx, SecretString password,
                                                        SecretString previousValue) {
        if (password == null || StringUtils.isEmpty(password.secret)) {
            return null;
        } else if (password.isHashedValue()) {
            throw new IllegalArgumentException("Cannot encrypt a hashed value");
        } else if (password.hasBeenEncrypted()) {
            return password;
        } else if (password.hasBeenDecrypted()) {
            return SecretString.buildEncryptedOrNull(encrypt(secretAccessCtx, password.secret));
        } else if (Objects.equals(password.secret, SecretString.getSecretOrNull(previousValue))) {
            return encryptIfNotEncryptedOrEmpty(secretAccessCtx, password);
        } else {
            return SecretString.buildEncryptedOrNull(encrypt(secretAccessCtx, password.secret));
        }
    }

    /**
     * Empty secrets come back as null, not as an empty value.
     */
    @CheckReturnValue
    default SecretString encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx secretAccessCtx, SecretString password) {
        if (password == null || StringUtils.isEmpty(password.secret)) {
            return null;
        } else if (password.isHashedValue()) {
            throw new IllegalArgumentException("Cannot encrypt a hashed value");
        } else if (password.hasBeenEncrypted()) {
            return password;
        } else if (password.hasBeenDecrypted()) {
            return SecretString.buildEncryptedOrNull(encrypt(secretAccessCtx, password.secret));
        } else {
            // State unknown, so the string-level check decides whether to encrypt.
            return SecretString.buildEncryptedOrNull(encryptIfNotEncryptedOrEmpty(secretAccessCtx, password.secret));
        }
    }

    @CheckReturnValue
    default SecretString decryptIfEncrypted(DKUSecretAccessCtx secretAccessCtx, SecretString password) {
        // Unlike the encrypt methods, an empty secret is not turned into null here but passed to
        // the string method.
        if (password == null) {
            return null;
        } else if (password.isHashedValue()) {
            throw new IllegalArgumentException("Cannot decrypt a hashed value");
        } else if (password.hasBeenDecrypted()) {
            return password;
        } else {
            return SecretString.buildDecryptedOrNull(decryptIfEncrypted(secretAccessCtx, password.secret));
        }
    }
}
