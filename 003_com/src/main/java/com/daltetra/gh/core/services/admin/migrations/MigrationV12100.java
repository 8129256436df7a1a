/*
 * Upserts the default version of the saved model version system blueprint from
 * blueprint_version_default.json in the provided objects folder, recorded under a new migration
 * action.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV11000AndBeyond;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Only the default version of "bp.system.daltetra_saved_model_version" changes.
 */
public class MigrationV12100 extends Migration {

    @Override
    public void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        // A missing folder fails with a ValidationException before the migration action is
        // created.
        if (providedObjectsFolder == null)
            throw new ValidationException("Migration " + this.getClass().getSimpleName() + " is expecting a provided object folder");

        long migrationTS = getMigrationTimestamp();
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        // The action id and the timestamp from getMigrationTimestamp are passed on to the single
        // upsert below.
        Long actionId = MigrationEntitiesUtilsBetweenV11000AndBeyond.createMigrationAction(jdbcTemplate, migrationTS);

        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model_version", "blueprint_version_default.json"),
                "bp.system.daltetra_saved_model_version",
                "bv.system.default",
                actionId, migrationTS);
    }

    @Override
    public boolean shouldPerformDbOptimizationAfterMigration() {
        // Returning false requests no database optimization after this migration.
        return false;
    }
}
