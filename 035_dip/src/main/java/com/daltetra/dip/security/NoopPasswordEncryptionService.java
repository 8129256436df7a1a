/*
 * Implements PasswordEncryptionService by returning every input unchanged, for the String and
 * SecretString overloads alike. The access context is never read, and a null input simply comes
 * back as null. Values therefore pass through encrypt and decrypt untouched, and the config-key
 * methods behave the same way.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.utils.SecretString;

// Pass-through implementation: passwords are returned unchanged
public class NoopPasswordEncryptionService implements PasswordEncryptionService{

    @Override
    public String encrypt(DKUSecretAccessCtx dkuSecretAccessCtx, String password) {
        return password;
    }

    @Override
    public String encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx secretAccessCtx, String password) {
        return password;
    }

    /**
     * No config key is applied, so callers of the config-key methods get back exactly what they
     * stored.
     */
    @Override
    public String ensureEncryptedWithConfigKey(String password) {
        return password;
    }

    @Override
    public String ensureDecryptedWithConfigKey(String password) {
        return password;
    }

    @Override
    public String decryptIfEncrypted(DKUSecretAccessCtx secretAccessCtx, String password) {
        return password;
    }

    public SecretString encrypt(DKUSecretAccessCtx secretAccessCtx, SecretString password) {
        return password;
    }

    @Override
    public SecretString encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx secretAccessCtx, SecretString password) {
        return password;
    }

    @Override
    public SecretString decryptIfEncrypted(DKUSecretAccessCtx secretAccessCtx, SecretString password) {
        return password;
    }

}
