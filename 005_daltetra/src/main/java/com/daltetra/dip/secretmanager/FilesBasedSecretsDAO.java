/*
 * Stores secrets in one global JSON file that maps each ref to its secret, and reads and writes it
 * through the current transaction. Reads come in two forms: the unsafe ones return what the
 * transaction's unsafe read yields, and the plain getters return deep copies of that. save and
 * delete reread the whole map with the regular read, change it, and write the whole map back,
 * which needs a write transaction in context.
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
public class FilesBasedSecretsDAO implements DKUSecretsDAO {

    private static final RelFile secretsFile = RelFile.global("secrets.json");

    private static class SecretsFile {
        // ref -> secret
        public Map<String, DKUSecret> secrets = new HashMap<>();
    }

    @Override
    public List<DKUSecret> getSecrets() throws IOException {
        // The anonymous TypeToken keeps the list's element type for the deep copy, which erasure
        // would otherwise lose.
        return JSON.deepCopy(getSecretsUnsafe(), new TypeToken<List<DKUSecret>>() {});
    }

    @Override
    public List<DKUSecret> getSecretsUnsafe() throws IOException {
        return getSecretsData(true).secrets.values().stream().toList();
    }

    @Override
    public DKUSecret getOrNull(String ref) throws IOException {
        return JSON.deepCopy(getOrNullUnsafe(ref));
    }

    @Override
    public DKUSecret getOrNullUnsafe(String ref) throws IOException {
        return getSecretsData(true).secrets.getOrDefault(ref, null);
    }

    @Override
    public void save(DKUSecret secret) throws IOException {
        DKUSecret originalSecret = getOrNullUnsafe(secret.getRef());
        SecretsFile data = getSecretsData(false);
        // For a new ref the lookup is null and put simply adds an entry; for an existing one the
        // old entry is first dropped by the stored secret's own ref.
        if (originalSecret != null) {
            data.secrets.remove(originalSecret.getRef());
        }
        data.secrets.put(secret.getRef(), secret);
        saveData(data);
    }

    @Override
    public void delete(String ref) throws IOException {
        DKUSecret originalSecret = getOrNullUnsafe(ref);
        if (originalSecret == null) {
            // Deleting an unknown ref fails here, before any file is written.
            throw new NotFoundException("Secret '" + ref + "' doesn't exist");
        }
        SecretsFile data = getSecretsData(false);
        data.secrets.remove(originalSecret.getRef());
        saveData(data);
    }

    private void saveData(SecretsFile data) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(secretsFile, data);
    }

    private SecretsFile getSecretsData(boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        // With no file yet, an empty map is returned, so reads give empty results and the first
        // save creates the file.
        if (!t.isFile(secretsFile)) {
            return new SecretsFile();
        }
        if (unsafe) {
            return t.readObjectUnsafe(secretsFile, SecretsFile.class);
        } else {
            return t.readObject(secretsFile, SecretsFile.class);
        }
    }
}
