/*
 * Reads and writes one instance-wide project standards configuration kept in
 * project-standards.json, using the transaction from TransactionContext. getUnsafe returns a new
 * default object when the file is absent. read leaves that case to the transaction's
 * readObjectDefault.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.dao.ProjectStandardsConfigurationDAO;
import com.daltetra.dip.projectstandards.ProjectStandardsConfiguration;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;

import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedProjectStandardsConfigurationDAO implements ProjectStandardsConfigurationDAO {

    /**
     * A single file not tied to any project key; its location comes from RelFile.global.
     */
    private static final RelFile CONFIGURATION_FILE = RelFile.global("project-standards.json");

    @Override
    public void save(ProjectStandardsConfiguration projectStandardsConfiguration) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(CONFIGURATION_FILE, projectStandardsConfiguration);
    }

    @Override
    public ProjectStandardsConfiguration getUnsafe() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        if (t.isFile(CONFIGURATION_FILE)) {
            return (ProjectStandardsConfiguration) t.readObjectUnsafe(CONFIGURATION_FILE, ProjectStandardsConfiguration.class);
        } else {
            // The default object is only returned, not written; the file appears only after save.
            return new ProjectStandardsConfiguration();
        }
    }

    @Override
    public @NonNull ProjectStandardsConfiguration read() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        return (ProjectStandardsConfiguration) t.readObjectDefault(CONFIGURATION_FILE, ProjectStandardsConfiguration.class);
    }
}
