/*
 * Contract for encrypting and decrypting password strings and for checking that encryption is
 * enabled.
 */
package com.daltetra.dip.security;

public interface SymetricCryptoService {

    void checkCryptoEnabled();

    String encrypt(String password);

    String encryptIfNotEncrypted(String password);

    String decryptIfEncrypted(String password);

}
