/*
 * Builds the symmetric crypto for password encryption from a key held in a secrets store; a
 * subclass supplies the fetcher, and the provider params JSON names the secret.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.security.secretsstorage.SecretsFetcher;
import com.daltetra.dip.utils.JSON;

public abstract class SecretsFetcherBasedSymetricKeyBasedPasswordEncryptionProvider extends SymetricKeyBasedPasswordEncryptionProvider {

    static class Settings {
        String secretName;
    }

    protected abstract SecretsFetcher buildSecretsFetcher(String providerParams) throws Exception;

    protected SymetricCrypto initCrypto(String providerParams) throws Exception {
        Settings settings = JSON.parse(providerParams, Settings.class);
        // The same params string is parsed for secretName and passed whole to the subclass, so it
        // must carry both sets of settings.
        SecretsFetcher secretsFetcher = buildSecretsFetcher(providerParams);
        byte[] keyBytes = secretsFetcher.fetchSecretBytes(settings.secretName);
        return new SymetricCrypto(keyBytes);
    }

}
