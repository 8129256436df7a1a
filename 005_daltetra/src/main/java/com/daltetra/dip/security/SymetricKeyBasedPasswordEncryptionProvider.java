package com.daltetra.dip.security;


/**
 * A provider that encrypts with one symmetric key, obtained by the subclass when the provider is
 * initialized.
 */
public abstract class SymetricKeyBasedPasswordEncryptionProvider implements PasswordEncryptionProvider {
    private SymetricCrypto crypto;

    protected abstract SymetricCrypto initCrypto(String params) throws Exception;

    @Override
    public void init(String settings) throws Exception {
        crypto = initCrypto(settings);
    }

    @Override
    public String encrypt(String password) {
        return crypto.encrypt(password);
    }

    @Override
    public String encryptIfNotEncrypted(String password) {
        return crypto.encryptIfNotEncrypted(password);
    }

    @Override
    public String decryptIfEncrypted(String password) {
        return crypto.decryptIfEncrypted(password);
    }
}
