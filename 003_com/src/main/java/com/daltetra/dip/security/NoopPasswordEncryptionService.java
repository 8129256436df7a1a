/*
 * Pass-through PasswordEncryptionService: every method returns its input unchanged, so null stays
 * null and secrets stay plain.
 */
package com.daltetra.dip.security;

public class NoopPasswordEncryptionService implements PasswordEncryptionService {

    @Override
    public String encrypt(String password) {
        return password;
    }

    @Override
    public String encryptIfNotEncrypted(String password) {
        return password;
    }

    @Override
    public String decryptIfEncrypted(String password) {
        return password;
    }
}
