/*
 * Stores every agent scope as one list in a single configuration file, read and written through
 * the transaction attached to the current thread. Reads need a read transaction and saves a write
 * transaction.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.MiraAgentScope;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class FilesBasedMiraAgentScopesDAO implements MiraAgentScopesDAO {
    private static class ScopeCollection {
        List<MiraAgentScope> scopes = new ArrayList<>();
    }

    @Override
    public List<MiraAgentScope> list() throws IOException {
        return read(false);
    }

    @Override
    public List<MiraAgentScope> listUnsafe() throws IOException {
        return read(true);
    }

    /**
     * A missing file, a null parsed object or a null scope list all give a new empty list. The
     * unsafe flag only chooses readObjectUnsafe over readObject.
     */
    private List<MiraAgentScope> read(boolean unsafe) throws IOException {
        TransactionRef transaction = TransactionContext.retrieveRead();
        if (!transaction.isFile(MiraFilesAndDirectories.AGENT_SCOPES_CONFIGURATION_FILE)) {
            return new ArrayList<>();
        }

        ScopeCollection collection = unsafe
            ? transaction.readObjectUnsafe(MiraFilesAndDirectories.AGENT_SCOPES_CONFIGURATION_FILE, ScopeCollection.class)
            : transaction.readObject(MiraFilesAndDirectories.AGENT_SCOPES_CONFIGURATION_FILE, ScopeCollection.class);
        return collection == null || collection.scopes == null ? new ArrayList<>() : collection.scopes;
    }

    @Override
    public void save(List<MiraAgentScope> scopes) throws IOException {
        for (MiraAgentScope scope : scopes) {
            Set<String> configurationIds = new HashSet<>();
            for (AlertConfiguration configuration : scope.alertConfigurations) {
                // IDs must be non-blank and unique within one scope; two scopes may reuse the same
                // ID. Two configurations with id "a" in one scope fail on the second add.
                if (configuration == null || configuration.id == null || configuration.id.isBlank() || !configurationIds.add(configuration.id)) {
                    throw new IllegalArgumentException("Alert configurations require distinct non-empty IDs");
                }
            }
        }

        RWTransactionRef transaction = TransactionContext.retrieveWrite();
        ScopeCollection collection = new ScopeCollection();
        collection.scopes = scopes;
        transaction.writeObject(MiraFilesAndDirectories.AGENT_SCOPES_CONFIGURATION_FILE, collection);
    }
}
