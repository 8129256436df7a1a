package com.daltetra.dip.security;

/**
 * Encrypts and decrypts the secrets that the instance stores (connection passwords...). Which
 * provider is used is set by the dku.passwordEncryption.provider.class param.
 */
public interface PasswordEncryptionProvider {
    /**
     * Called once before use, with the dku.passwordEncryption.provider.settings param (may be
     * null).
     */
    void init(String settings) throws Exception;

    String encrypt(String password);

    /**
     * An already encrypted value is returned as it is.
     */
    String encryptIfNotEncrypted(String password);

    /**
     * A value that is not encrypted is returned as it is.
     */
    String decryptIfEncrypted(String password);
}
