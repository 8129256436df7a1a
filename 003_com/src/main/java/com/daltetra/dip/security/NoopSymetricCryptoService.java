/*
 * Identity implementation of SymetricCryptoService: encrypt and the conditional variants return
 * their input unchanged, and checkCryptoEnabled does nothing.
 */
package com.daltetra.dip.security;

public class NoopSymetricCryptoService implements SymetricCryptoService {

    @Override
    public void checkCryptoEnabled() { }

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
