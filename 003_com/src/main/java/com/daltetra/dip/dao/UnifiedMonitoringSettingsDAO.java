/*
 * Reads and writes the single global unified monitoring settings file through the current
 * transaction context: the two read methods use a read transaction, and save uses a write
 * transaction.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class UnifiedMonitoringSettingsDAO {
    private static final RelFile SETTINGS_FILE = RelFile.global("unified-monitoring.json");

    public UnifiedMonitoringSettings read() throws IOException {
        TransactionRef tx = TransactionContext.retrieveRead();
        return tx.readObjectDefault(SETTINGS_FILE, UnifiedMonitoringSettings.class);
    }

    /**
     * Uses the same file and class as read, but goes through the read transaction's
     * readObjectDefaultUnsafe.
     */
    public UnifiedMonitoringSettings getUnsafe() throws IOException {
        TransactionRef tx = TransactionContext.retrieveRead();
        return tx.readObjectDefaultUnsafe(SETTINGS_FILE, UnifiedMonitoringSettings.class);
    }

    /**
     * Writes the whole settings object to the same global file through the write transaction.
     */
    public void save(UnifiedMonitoringSettings settings) throws IOException {
        RWTransactionRef tx = TransactionContext.retrieveWrite();
        tx.writeObject(SETTINGS_FILE, settings);
    }
}
