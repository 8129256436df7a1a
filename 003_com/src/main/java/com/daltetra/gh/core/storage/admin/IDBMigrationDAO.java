/*
 * Storage contract for schema migration: reads the database version and the schema version, which
 * may be null, records a new schema version, runs a migration file, exposes its JdbcTemplate and
 * runs an analyze.
 */
package com.daltetra.gh.core.storage.admin;

import com.daltetra.gh.core.models.admin.MigrationFile;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

public interface IDBMigrationDAO {

    String getDatabaseVersion() throws IOException;

    @Nullable
    Long getSchemaVersion() throws IOException;

    void setSchemaVersion(long version) throws IOException;

    void runMigration(MigrationFile migrationFile) throws IOException;

    JdbcTemplate getJdbcTemplate();

    void executeAnalyze() throws IOException;
}
