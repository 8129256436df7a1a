/*
 * Keeps vault definitions in one global JSON file that maps each vault id to its definition,
 * accessed through the current transaction. Public getters return deep copies of what the private
 * unsafe readers return. save and delete load the map with the regular read, change it, and write
 * the whole file back through the write transaction.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class FilesBasedVaultsDAO implements DKUVaultsDAO {

    private static final RelFile vaultsFile = RelFile.global("vaults.json");

    private static class VaultsFile {
        // id -> vault
        public Map<String, DKUVaultDefinition> vaults = new HashMap<>();
    }

    @Override
    public List<DKUVaultDefinition> getVaults() throws IOException {
        // The anonymous TypeToken carries the list element type into the deep copy despite
        // erasure.
        return JSON.deepCopy(readVaultsUnsafe(), new TypeToken<List<DKUVaultDefinition>>() {});      
    }

    @Override
    public DKUVaultDefinition getOrNull(String id) throws IOException {
        return JSON.deepCopy(readVaultUnsafe(id));
    }

    @Override
    public void save(DKUVaultDefinition vault) throws IOException {
        VaultsFile data = getVaultsData(false);
        // Putting by id replaces any vault with the same id, so save serves both create and
        // update.
        data.vaults.put(vault.getId(), vault);
        saveData(data);
    }

    @Override
    public void delete(String id) throws IOException {
        DKUVaultDefinition originalVault = readVaultUnsafe(id);
        if (originalVault == null) {
            // An unknown id raises NotFoundException and leaves the file untouched.
            throw new NotFoundException("Vault '" + id + "' doesn't exist");
        }
        VaultsFile data = getVaultsData(false);
        data.vaults.remove(originalVault.getId());
        saveData(data);
    }

    private List<DKUVaultDefinition> readVaultsUnsafe() throws IOException {
        return getVaultsData(true).vaults.values().stream().toList();       
    }

    private DKUVaultDefinition readVaultUnsafe(String id) throws IOException {
        return getVaultsData(true).vaults.getOrDefault(id, null);
    }

    private void saveData(VaultsFile data) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(vaultsFile, data);
    }

    private VaultsFile getVaultsData(boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        // A missing file reads as an empty map: lists come back empty and single lookups return
        // null.
        if (!t.isFile(vaultsFile)) {
            return new VaultsFile();
        }
        if (unsafe) {
            return t.readObjectUnsafe(vaultsFile, VaultsFile.class);
        }
        return t.readObject(vaultsFile, VaultsFile.class);
    }
    
}
