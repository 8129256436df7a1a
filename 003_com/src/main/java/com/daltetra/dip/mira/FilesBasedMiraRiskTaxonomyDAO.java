/*
 * Keeps the risk taxonomy in one configuration file through the transaction layer, with a bundled
 * JSON resource as the default. When the server-started event arrives, the listener writes that
 * default in its own write transaction if no file exists. Reads fall back to a freshly parsed
 * default whenever the file is absent, and save needs a write transaction already open on the
 * thread.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.mira.datamodel.MiraRiskTaxonomy;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedMiraRiskTaxonomyDAO implements MiraRiskTaxonomyDAO, ApplicationListener<DSSStartedEvent> {

    /**
     * A relative resource name, so Class.getResourceAsStream looks it up next to this class's
     * package.
     */
    private static final String DEFAULT_TAXONOMY_RESOURCE = "default-risk-taxonomy.json";

    /**
     * Runs once the server-started event is published, seeding the stored taxonomy from the
     * resource.
     */
    @Override
    public void onApplicationEvent(DSSStartedEvent event) {
        initializeDefaultTaxonomyIfMissing();
    }

    @Override
    public MiraRiskTaxonomy getUnsafe() throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        if (!tr.isFile(MiraFilesAndDirectories.RISK_TAXONOMY_CONFIGURATION_FILE)) {
            // With no stored file, the bundled default is returned but not written.
            return getDefaults();
        }
        return tr.readObjectUnsafe(MiraFilesAndDirectories.RISK_TAXONOMY_CONFIGURATION_FILE, MiraRiskTaxonomy.class);
    }

    @Override
    public MiraRiskTaxonomy get() throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        if (!tr.isFile(MiraFilesAndDirectories.RISK_TAXONOMY_CONFIGURATION_FILE)) {
            return getDefaults();
        }
        return tr.readObject(MiraFilesAndDirectories.RISK_TAXONOMY_CONFIGURATION_FILE, MiraRiskTaxonomy.class);
    }

    @Override
    public void save(MiraRiskTaxonomy taxonomy) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.writeObject(MiraFilesAndDirectories.RISK_TAXONOMY_CONFIGURATION_FILE, taxonomy);
    }

    @Override
    public MiraRiskTaxonomy getDefaults() {
        return readDefaultTaxonomy();
    }

    private MiraRiskTaxonomy readDefaultTaxonomy() {
        try (InputStream inputStream = FilesBasedMiraRiskTaxonomyDAO.class.getResourceAsStream(DEFAULT_TAXONOMY_RESOURCE)) {
            if (inputStream == null) {
                // A missing resource is a packaging error, reported as IllegalStateException
                // rather than an empty taxonomy.
                throw new IllegalStateException("Missing MIRA default risk taxonomy resource: " + DEFAULT_TAXONOMY_RESOURCE);
            }
            return JSON.parse(inputStream, MiraRiskTaxonomy.class);
        } catch (IOException e) {
            // Read and parse failures are rethrown unchecked, so getDefaults declares no
            // IOException.
            throw new IllegalStateException("Unable to load MIRA default risk taxonomy", e);
        }
    }

    private void initializeDefaultTaxonomyIfMissing() {
        // Opens its own write transaction as the system rather than relying on one in
        // TransactionContext, and try-with-resources closes it on every path.
        try (RWTransaction transaction = transactionService.beginWriteAsDSS()) {
            // An existing file is never overwritten, so a taxonomy saved earlier survives
            // restarts.
            if (!transaction.isFile(MiraFilesAndDirectories.RISK_TAXONOMY_CONFIGURATION_FILE)) {
                transaction.writeObject(MiraFilesAndDirectories.RISK_TAXONOMY_CONFIGURATION_FILE, readDefaultTaxonomy());
                // Commits only when the default was written; otherwise the transaction is closed
                // with nothing to commit.
                transaction.commit("Initialize default MIRA risk taxonomy");
            }
        } catch (IOException e) {
            // Failures become unchecked so they escape the event listener instead of being
            // silently ignored.
            throw new IllegalStateException("Unable to initialize default MIRA risk taxonomy", e);
        }
    }

    @Autowired
    private TransactionService transactionService;
}
