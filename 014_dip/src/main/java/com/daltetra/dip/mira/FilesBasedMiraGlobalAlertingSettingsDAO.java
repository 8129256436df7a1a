/*
 * Keeps the single global alerting settings object in one file, read and written through the
 * current context's transaction. When the file is absent, both getters return a new default object
 * without writing it; save checks alert configuration IDs before writing and queues no post-commit
 * work.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class FilesBasedMiraGlobalAlertingSettingsDAO implements MiraGlobalAlertingSettingsDAO {

    @Override
    public MiraGlobalAlertingSettings getUnsafe() throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        // A missing file yields fresh defaults, so callers never get null from this branch and
        // nothing is created on disk.
        if (!tr.isFile(MiraFilesAndDirectories.GLOBAL_ALERTING_CONFIGURATION_FILE)) {
            return new MiraGlobalAlertingSettings();
        }
        return tr.readObjectUnsafe(MiraFilesAndDirectories.GLOBAL_ALERTING_CONFIGURATION_FILE, MiraGlobalAlertingSettings.class);
    }

    @Override
    public MiraGlobalAlertingSettings get() throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        // Same as getUnsafe except that the file is read with readObject.
        if (!tr.isFile(MiraFilesAndDirectories.GLOBAL_ALERTING_CONFIGURATION_FILE)) {
            return new MiraGlobalAlertingSettings();
        }
        return tr.readObject(MiraFilesAndDirectories.GLOBAL_ALERTING_CONFIGURATION_FILE, MiraGlobalAlertingSettings.class);
    }

    @Override
    public void save(MiraGlobalAlertingSettings settings) throws IOException {
        // Each alert configuration needs a non-null, non-blank ID, and IDs must be distinct; a
        // duplicate stops the save before the write.
        Set<String> configurationIds = new HashSet<>();
        for (AlertConfiguration configuration : settings.alertConfigurations) {
            if (configuration == null || configuration.id == null || configuration.id.isBlank() || !configurationIds.add(configuration.id)) {
                throw new IllegalArgumentException("Alert configurations require distinct non-empty IDs");
            }
        }
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.writeObject(MiraFilesAndDirectories.GLOBAL_ALERTING_CONFIGURATION_FILE, settings);
    }
}
