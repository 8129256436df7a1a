/*
 * Implements every encryption and decryption method by returning the given string unchanged and
 * ignoring any access context, so values stay in exactly the form they were passed in.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;

public class NoopPasswordEncryptionService implements PasswordEncryptionService {
    @Override
    public String encrypt(DKUSecretAccessCtx dkuSecretAccessCtx, String password) {
        return password;
    }

    @Override
    public String encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx secretAccessCtx, String password) {
        return password;
    }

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
}
