/*
 * Adds four deployer system blueprints (project and API, each with an infrastructure and a
 * deployment blueprint) with their default versions and, on existing instances, their permissions.
 * It then upserts the default version of five other system blueprints. Every write goes through
 * MigrationEntitiesUtilsBetweenV11000AndBeyond with one migration action id and the timestamp from
 * getMigrationTimestamp. The role ids read at the start serve only to filter the permission files,
 * so the read and the permission upserts both run only when isNewInstall() is false.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV11000AndBeyond;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV12000 extends Migration {

    @SuppressWarnings("deprecation")
    @Override
    public void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        // Checked before the migration action is created, so a missing folder ends this method
        // with a ValidationException before it writes anything.
        if (providedObjectsFolder == null)
            throw new ValidationException("Migration " + this.getClass().getSimpleName() + " is expecting a provided object folder");

        long migrationTS = getMigrationTimestamp();
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        // Every upsert below, whether blueprint, version or permissions, reuses this single action
        // id and timestamp.
        Long actionId = MigrationEntitiesUtilsBetweenV11000AndBeyond.createMigrationAction(jdbcTemplate, migrationTS);

        Set<String> existingRoles;
        // Role ids are read only on an existing instance; a new install keeps an empty set, and no
        // call uses it there because every permission step below is skipped as well.
        if (!isNewInstall()) {
            List<Map<String, Object>> selectRoles = dbMigrationDAO.getJdbcTemplate().queryForList("SELECT role_id FROM roles");
            // Rows whose role_id is not a String, a null value included, are dropped, and toSet
            // collapses duplicate ids.
            existingRoles = selectRoles.stream()
                    .filter(rolesMap -> rolesMap.get("role_id") instanceof String)
                    .map(rolesMap -> (String) rolesMap.get("role_id"))
                    .collect(Collectors.toSet());
        } else {
            existingRoles = new HashSet<>();
        }

        // Each deployer blueprint goes through the same steps in this order: the blueprint, then
        // its default version, then its permissions on an existing instance.
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprint(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "project_deployer_infrastructure", "blueprint.json"),
                "bp.system.project_deployer_infrastructure",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "project_deployer_infrastructure", "blueprint_version_default.json"),
                "bp.system.project_deployer_infrastructure",
                "bv.system.default",
                actionId, migrationTS);
        if (!isNewInstall()) {
            // The permission file kept for older instances is loaded with the entries for roles
            // absent from existingRoles removed, so a permission for a role no longer in the roles
            // table is not written; the rest is upserted for this blueprint.
            MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintPermissions(jdbcTemplate,
                    MigrationEntitiesUtilsBetweenV11000AndBeyond.loadBlueprintPermissionsAndRemovePermissionsForDeletedRoles(
                            DKUFileUtils.build(providedObjectsFolder,"project_deployer_infrastructure", "old_instances_support__blueprint_permissions.json"),
                            existingRoles),
                    "bp.system.project_deployer_infrastructure",
                    actionId, migrationTS
            );
        }
        // The project deployment blueprint repeats the three steps with the files from the
        // project_deployer_deployment folder.
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprint(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "project_deployer_deployment", "blueprint.json"),
                "bp.system.project_deployer_deployment",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "project_deployer_deployment", "blueprint_version_default.json"),
                "bp.system.project_deployer_deployment",
                "bv.system.default",
                actionId, migrationTS);
        if (!isNewInstall()) {
            MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintPermissions(jdbcTemplate,
                    MigrationEntitiesUtilsBetweenV11000AndBeyond.loadBlueprintPermissionsAndRemovePermissionsForDeletedRoles(
                            DKUFileUtils.build(providedObjectsFolder,"project_deployer_deployment", "old_instances_support__blueprint_permissions.json"),
                            existingRoles),
                    "bp.system.project_deployer_deployment",
                    actionId, migrationTS
            );
        }
        // The API deployer infrastructure and deployment blueprints follow the same pattern, each
        // with its own folder and blueprint id.
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprint(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "api_deployer_infrastructure", "blueprint.json"),
                "bp.system.api_deployer_infrastructure",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "api_deployer_infrastructure", "blueprint_version_default.json"),
                "bp.system.api_deployer_infrastructure",
                "bv.system.default",
                actionId, migrationTS);
        if (!isNewInstall()) {
            MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintPermissions(jdbcTemplate,
                    MigrationEntitiesUtilsBetweenV11000AndBeyond.loadBlueprintPermissionsAndRemovePermissionsForDeletedRoles(
                            DKUFileUtils.build(providedObjectsFolder,"api_deployer_infrastructure", "old_instances_support__blueprint_permissions.json"),
                            existingRoles),
                    "bp.system.api_deployer_infrastructure",
                    actionId, migrationTS
            );
        }
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprint(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "api_deployer_deployment", "blueprint.json"),
                "bp.system.api_deployer_deployment",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "api_deployer_deployment", "blueprint_version_default.json"),
                "bp.system.api_deployer_deployment",
                "bv.system.default",
                actionId, migrationTS);
        if (!isNewInstall()) {
            MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintPermissions(jdbcTemplate,
                    MigrationEntitiesUtilsBetweenV11000AndBeyond.loadBlueprintPermissionsAndRemovePermissionsForDeletedRoles(
                            DKUFileUtils.build(providedObjectsFolder,"api_deployer_deployment", "old_instances_support__blueprint_permissions.json"),
                            existingRoles),
                    "bp.system.api_deployer_deployment",
                    actionId, migrationTS
            );
        }


        // These five blueprints only get a new default version here; neither their blueprint
        // record nor their permissions are written by this migration.
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "daltetra_bundle", "blueprint_version_default.json"),
                "bp.system.daltetra_bundle",
                "bv.system.default",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model_version", "blueprint_version_default.json"),
                "bp.system.daltetra_saved_model_version",
                "bv.system.default",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "govern_project", "blueprint_version_default.json"),
                "bp.system.govern_project",
                "bv.system.default",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "govern_bundle", "blueprint_version_default.json"),
                "bp.system.govern_bundle",
                "bv.system.default",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "govern_model_version", "blueprint_version_default.json"),
                "bp.system.govern_model_version",
                "bv.system.default",
                actionId, migrationTS);
    }

    @Override
    public boolean shouldPerformDbOptimizationAfterMigration() {
        // Returning false opts this migration out of the database optimization step after
        // migrating.
        return false;
    }

}
