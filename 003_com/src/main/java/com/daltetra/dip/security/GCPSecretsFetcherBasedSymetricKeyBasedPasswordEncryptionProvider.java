/*
 * Supplies the parent password encryption provider with its secrets source: buildSecretsFetcher
 * creates a GCPSecretFetcher, initializes it with the given params, and returns it.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.security.secretsstorage.GCPSecretFetcher;
import com.daltetra.dip.security.secretsstorage.SecretsFetcher;

public class GCPSecretsFetcherBasedSymetricKeyBasedPasswordEncryptionProvider extends SecretsFetcherBasedSymetricKeyBasedPasswordEncryptionProvider {
    @Override
    protected SecretsFetcher buildSecretsFetcher(String params) throws Exception {
        GCPSecretFetcher gcpSecretsFetcher = new GCPSecretFetcher();
        gcpSecretsFetcher.init(params);
        return gcpSecretsFetcher;
    }
}
