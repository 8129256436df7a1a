/*
 * Records a migration timestamp before the SQL files run, then writes two default blueprint
 * versions and one signoff configuration, all tied to a single migration action. preRunSQLFiles
 * sets migrationTS and stores it in a temporary table for the current transaction.
 * updateProvidedSystemObjects later creates the action from that timestamp and passes both the
 * action id and the timestamp to every upsert, so preRunSQLFiles has to run first.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV11000AndBeyond;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV11000 extends Migration
{
    /**
     * Epoch milliseconds shared by the two hooks. If updateProvidedSystemObjects runs before
     * preRunSQLFiles, the value is still 0, the default for a long field.
     */
    long migrationTS;
    @Override
    protected void preRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) {
        migrationTS = Instant.now().toEpochMilli();

        // Stores the migration timestamp in a temporary table dropped on commit
        final JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        // Both statements go through one update call with a single bound parameter, which
        // ?::BIGINT casts to BIGINT. ON COMMIT DROP means mig_time can be read only until the
        // transaction commits.
        final String createTempTableSQL =
            """
            CREATE TEMPORARY TABLE tmp_mig_time (mig_time BIGINT) ON COMMIT DROP;
            INSERT INTO tmp_mig_time(mig_time) VALUES (?::BIGINT);
            """;
        jdbcTemplate.update(createTempTableSQL, migrationTS);
    }

    @Override
    public void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable final File providedObjectsFolder) throws IOException
    {
        if (providedObjectsFolder == null)
        {
            throw new ValidationException("Migration " + this.getClass().getSimpleName() + " is expecting a provided object folder");
        }

        final JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        // One action id is created per run and reused by all three upserts below, each of which
        // also receives migrationTS.
        var actionId = MigrationEntitiesUtilsBetweenV11000AndBeyond.createMigrationAction(jdbcTemplate, migrationTS);

        //daltetra_project
        {
            final String bpId = "bp.system.daltetra_project";
            final String bvFileName = "blueprint_version_default.json";

            MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_project", bvFileName), bpId, "bv.system.default", actionId, migrationTS);
        }

        //govern_project
        {
            final String bpId = "bp.system.govern_project";
            final String bvFileName = "blueprint_version_default.json";
            MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_project", bvFileName), bpId, "bv.system.default", actionId, migrationTS);
        }

        //govern_bundle
        {
            final String bpId = "bp.system.govern_bundle";
            // Only this file name depends on install type. The two version files above are the
            // same on new and existing instances.
            final String bvSFileName = isNewInstall() ? "blueprint_version_default_signoff.json" : "old_instances_support__blueprint_version_default_signoff.json";
            MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersionSignoffConfigurations(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_bundle", bvSFileName), bpId, "bv.system.default", actionId, migrationTS);
        }
    }

    @Override
    public boolean shouldPerformDbOptimizationAfterMigration() {
        return false;
    }
}
