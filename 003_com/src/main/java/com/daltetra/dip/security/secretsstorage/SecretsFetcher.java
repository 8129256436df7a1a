package com.daltetra.dip.security.secretsstorage;

/**
 * Reads secrets from an external secrets store. init is called once with the fetcher's JSON
 * parameters, before any fetch.
 */
public interface SecretsFetcher {
    void init(String fetcherParams) throws Exception;

    byte[] fetchSecretBytes(String secretName) throws Exception;
}
