/*
 * Contract for encrypting secrets for storage and decrypting them back.
 */
package com.daltetra.dip.security;

public interface PasswordEncryptionService {

    String encrypt(String password);

    String encryptIfNotEncrypted(String password);

    String decryptIfEncrypted(String password);


}
