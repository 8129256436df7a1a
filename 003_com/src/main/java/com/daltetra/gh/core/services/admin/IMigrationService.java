/*
 * Declares schema version checks for the database and the migration that brings it up to a target
 * version.
 */
package com.daltetra.gh.core.services.admin;

import java.io.IOException;

import javax.annotation.Nullable;

import org.springframework.transaction.PlatformTransactionManager;

public interface IMigrationService {
    void checkCurrentSchemaVersion() throws IOException;
    void checkCurrentSchemaVersion(long versionToCheck) throws IOException;
    void checkNoneVersion() throws IOException;
    /**
     * Returns the schema version the database ends at.
     */
    Long migrateToVersion(boolean isNewInstall, Long targetVersion, PlatformTransactionManager transactionManager, @Nullable String newInstallSetup) throws IOException;
}
