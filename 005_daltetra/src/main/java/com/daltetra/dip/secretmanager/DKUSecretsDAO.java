package com.daltetra.dip.secretmanager;

import java.io.IOException;
import java.util.List;

/**
 * Plain getters return secrets with hidden values. The "Unsafe" variants keep the encrypted value.
 */
public interface DKUSecretsDAO {

    /**
     * Retrieve all secrets - safe to use (values are hidden)
     */
    List<DKUSecret> getSecrets() throws IOException;

    /**
     * Retrieve all secrets - with encrypted values
     */
    List<DKUSecret> getSecretsUnsafe() throws IOException;

    /**
     * Retrieve a secret - safe to use (values are hidden)
     */
    DKUSecret getOrNull(String name) throws IOException;

    /**
     * Retrieve a secret - with encrypted value
     */
    DKUSecret getOrNullUnsafe(String name) throws IOException;

    /**
     * Save a secret
     */
    void save(DKUSecret secretValueBean) throws IOException;

    /**
     * Delete a secret
     */
    void delete(String name) throws IOException;
}
