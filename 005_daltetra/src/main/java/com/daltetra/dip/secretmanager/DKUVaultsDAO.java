/*
 * Declares storage for vault definitions: list all, fetch one by id or get null, save, and delete
 * by id; each may throw IOException.
 */
package com.daltetra.dip.secretmanager;

import java.io.IOException;
import java.util.List;

public interface DKUVaultsDAO {

    List<DKUVaultDefinition> getVaults() throws IOException;

    DKUVaultDefinition getOrNull(String id) throws IOException;

    void save(DKUVaultDefinition vault) throws IOException;

    void delete(String id) throws IOException;
    
}
