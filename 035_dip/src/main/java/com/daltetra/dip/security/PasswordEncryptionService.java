/*
 * Contract for encrypting and decrypting passwords under a secret access context, with String and
 * SecretString overloads. The two config-key methods take no context. The implementations shown
 * either delegate to a provider or return their input unchanged.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.utils.SecretString;

public interface PasswordEncryptionService {

    String encrypt(DKUSecretAccessCtx secretAccessCtx, String password);
    String encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx secretAccessCtx, String password);

    /**
     * These are the only methods with no DKUSecretAccessCtx parameter.
     */
    String ensureEncryptedWithConfigKey(String password);
    String ensureDecryptedWithConfigKey(String password);

    String decryptIfEncrypted(DKUSecretAccessCtx secretAccessCtx, String password);

    SecretString encrypt(DKUSecretAccessCtx secretAccessCtx, SecretString password);
    SecretString encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx secretAccessCtx, SecretString password);

    SecretString decryptIfEncrypted(DKUSecretAccessCtx secretAccessCtx, SecretString password);
}
