/*
 * Seeds the application's system blueprints from JSON files in a provided folder, writing each
 * through the upsert helpers over the DAO's JdbcTemplate. updateProvidedSystemObjects walks
 * fourteen blueprint subfolders in a fixed order. In each one it writes the blueprint, then its
 * permissions on existing instances only, then role assignments where the block has that step,
 * then the default version, which uses one version id for every block. The inherited
 * isNewInstall() flag chooses between the regular files and their old_instances_support__ variants
 * throughout. After every blueprint block come two files from the folder root: the default
 * permissions configuration, and the roles file on existing instances.
 */
package com.daltetra.gh.core.services.admin.migrations;

import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV11000.upsertBlueprint;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV11000.upsertBlueprintPermissions;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV11000.upsertBlueprintRoleAssignments;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV11000.upsertBlueprintVersion;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV11000.upsertBlueprintVersionSignoffConfigurations;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV11000.upsertDefaultBlueprintPermissionsGovernConfiguration;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV11000.upsertRoles;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Overrides two hooks of Migration: the provided-objects step, which does all of this class's
 * writing, and the switch for optimizing the database after the migration.
 */
public class MigrationV10000 extends Migration
{
    /**
     * There is no catch here, so an IOException or any exception thrown by a file read or an
     * upsert leaves this method at once. Any blueprint blocks and root-level files after the
     * failing call are then never reached in this run.
     */
    @Override
    public void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable final File providedObjectsFolder) throws IOException
    {
        // Every path below is built from this folder, so a null folder is rejected before any
        // write. For this class the message reads "Migration MigrationV10000 is expecting a
        // provided object folder".
        if (providedObjectsFolder == null)
        {
            throw new ValidationException("Migration " + this.getClass().getSimpleName() + " is expecting a provided object folder");
        }

        // Fetched once and passed to every helper call, because the helpers take the template
        // rather than the DAO.
        final JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();

        // Passed together with each block's bpId, so every default-version call and the
        // govern_model_version signoff call use this same version id, each paired with a different
        // blueprint id.
        final String defaultVersionId = "bv.system.default";

        // business_initiative
        {
            // Each block follows the same pattern: the id is "bp.system." plus the subfolder name,
            // and all files are resolved inside that subfolder of the provided folder. The braces
            // give each block its own scope, so every block can reuse the same local variable
            // names.
            final String bpId = "bp.system.business_initiative";
            final String bpBlueprintFileName = "blueprint.json";
            // The blueprint is written first in every block, before the calls that pass the same
            // bpId for its permissions, role assignments and version.
            upsertBlueprint(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "business_initiative", bpBlueprintFileName), bpId);

            // Per-blueprint permissions are read only on existing instances, from the
            // old_instances_support__ file. A new install skips this step for all fourteen
            // blueprints, and the only permissions file it reads is the root-level default file
            // near the end.
            if (!isNewInstall()) {
                final String bpPermissionsFileName = "old_instances_support__blueprint_permissions.json";
                upsertBlueprintPermissions(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "business_initiative", bpPermissionsFileName), bpId);
            }

            final String bvFileName = "blueprint_version_default.json";
            // The default version file has the same name on new and existing instances, unlike the
            // permissions, role and signoff files, which depend on isNewInstall().
            upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "business_initiative", bvFileName), bpId, defaultVersionId);
        }

        // daltetra_bundle
        {
            // First block with a role step. As in every block except govern_project, the role file
            // name here does not depend on install type.
            final String bpId = "bp.system.daltetra_bundle";
            final String bpBlueprintFileName = "blueprint.json";
            upsertBlueprint(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_bundle", bpBlueprintFileName), bpId);

            if (!isNewInstall()) {
                final String bpPermissionsFileName = "old_instances_support__blueprint_permissions.json";
                upsertBlueprintPermissions(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_bundle", bpPermissionsFileName), bpId);
            }

            // Role assignments are written only for some blueprints. The blocks for
            // business_initiative, daltetra_project, global_api_key, group and user have no role
            // step.
            final String bpRolesFileName = "blueprint_role_assignments.json";
            upsertBlueprintRoleAssignments(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_bundle", bpRolesFileName), bpId);

            final String bvFileName = "blueprint_version_default.json";
            upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_bundle", bvFileName), bpId, defaultVersionId);
        }

        // daltetra_dataset
        {
            // Same four steps as daltetra_bundle: blueprint, existing-instance permissions, role
            // assignments, default version.
            final String bpId = "bp.system.daltetra_dataset";
            final String bpBlueprintFileName = "blueprint.json";
            upsertBlueprint(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_dataset", bpBlueprintFileName), bpId);

            if (!isNewInstall()) {
                final String bpPermissionsFileName = "old_instances_support__blueprint_permissions.json";
                upsertBlueprintPermissions(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_dataset", bpPermissionsFileName), bpId);
            }

            final String bpRolesFileName = "blueprint_role_assignments.json";
            upsertBlueprintRoleAssignments(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_dataset", bpRolesFileName), bpId);

            final String bvFileName = "blueprint_version_default.json";
            upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_dataset", bvFileName), bpId, defaultVersionId);
        }

        // daltetra_project
        {
            // Same steps as business_initiative: blueprint, existing-instance permissions and
            // default version, with no role assignments.
            final String bpId = "bp.system.daltetra_project";
            final String bpBlueprintFileName = "blueprint.json";
            upsertBlueprint(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_project", bpBlueprintFileName), bpId);

            if (!isNewInstall()) {
                final String bpPermissionsFileName = "old_instances_support__blueprint_permissions.json";
                upsertBlueprintPermissions(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_project", bpPermissionsFileName), bpId);
            }

            final String bvFileName = "blueprint_version_default.json";
            upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_project", bvFileName), bpId, defaultVersionId);
        }

        // daltetra_saved_model
        {
            // Follows the daltetra_bundle pattern, role step included.
            final String bpId = "bp.system.daltetra_saved_model";
            final String bpBlueprintFileName = "blueprint.json";
            upsertBlueprint(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model", bpBlueprintFileName), bpId);

            if (!isNewInstall()) {
                final String bpPermissionsFileName = "old_instances_support__blueprint_permissions.json";
                upsertBlueprintPermissions(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model", bpPermissionsFileName), bpId);
            }

            final String bpRolesFileName = "blueprint_role_assignments.json";
            upsertBlueprintRoleAssignments(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model", bpRolesFileName), bpId);

            final String bvFileName = "blueprint_version_default.json";
            upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model", bvFileName), bpId, defaultVersionId);
        }

        // daltetra_saved_model_version
        {
            final String bpId = "bp.system.daltetra_saved_model_version";
            final String bpBlueprintFileName = "blueprint.json";
            upsertBlueprint(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model_version", bpBlueprintFileName), bpId);

            if (!isNewInstall()) {
                final String bpPermissionsFileName = "old_instances_support__blueprint_permissions.json";
                upsertBlueprintPermissions(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model_version", bpPermissionsFileName), bpId);
            }

            final String bpRolesFileName = "blueprint_role_assignments.json";
            upsertBlueprintRoleAssignments(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model_version", bpRolesFileName), bpId);

            final String bvFileName = "blueprint_version_default.json";
            upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model_version", bvFileName), bpId, defaultVersionId);
        }

        // global_api_key
        {
            // Another block without a role step, like business_initiative and daltetra_project.
            final String bpId = "bp.system.global_api_key";
            final String bpBlueprintFileName = "blueprint.json";
            upsertBlueprint(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "global_api_key", bpBlueprintFileName), bpId);

            if (!isNewInstall()) {
                final String bpPermissionsFileName = "old_instances_support__blueprint_permissions.json";
                upsertBlueprintPermissions(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "global_api_key", bpPermissionsFileName), bpId);
            }

            final String bvFileName = "blueprint_version_default.json";
            upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "global_api_key", bvFileName), bpId, defaultVersionId);
        }

        // govern_bundle
        {
            // This block and the three govern blocks after it repeat the daltetra_bundle steps.
            // govern_model_version then adds one more step.
            final String bpId = "bp.system.govern_bundle";
            final String bpBlueprintFileName = "blueprint.json";
            upsertBlueprint(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_bundle", bpBlueprintFileName), bpId);

            if (!isNewInstall()) {
                final String bpPermissionsFileName = "old_instances_support__blueprint_permissions.json";
                upsertBlueprintPermissions(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_bundle", bpPermissionsFileName), bpId);
            }

            final String bpRolesFileName = "blueprint_role_assignments.json";
            upsertBlueprintRoleAssignments(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_bundle", bpRolesFileName), bpId);

            final String bvFileName = "blueprint_version_default.json";
            upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_bundle", bvFileName), bpId, defaultVersionId);
        }

        // govern_dataset
        {
            final String bpId = "bp.system.govern_dataset";
            final String bpBlueprintFileName = "blueprint.json";
            upsertBlueprint(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_dataset", bpBlueprintFileName), bpId);

            if (!isNewInstall()) {
                final String bpPermissionsFileName = "old_instances_support__blueprint_permissions.json";
                upsertBlueprintPermissions(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_dataset", bpPermissionsFileName), bpId);
            }

            final String bpRolesFileName = "blueprint_role_assignments.json";
            upsertBlueprintRoleAssignments(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_dataset", bpRolesFileName), bpId);

            final String bvFileName = "blueprint_version_default.json";
            upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_dataset", bvFileName), bpId, defaultVersionId);
        }

        // govern_model
        {
            final String bpId = "bp.system.govern_model";
            final String bpBlueprintFileName = "blueprint.json";
            upsertBlueprint(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_model", bpBlueprintFileName), bpId);

            if (!isNewInstall()) {
                final String bpPermissionsFileName = "old_instances_support__blueprint_permissions.json";
                upsertBlueprintPermissions(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_model", bpPermissionsFileName), bpId);
            }

            final String bpRolesFileName = "blueprint_role_assignments.json";
            upsertBlueprintRoleAssignments(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_model", bpRolesFileName), bpId);

            final String bvFileName = "blueprint_version_default.json";
            upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_model", bvFileName), bpId, defaultVersionId);
        }

        // govern_model_version
        {
            // The only block with a signoff step. It runs after this block's default version
            // upsert and passes both bpId and defaultVersionId, so it points at the same blueprint
            // and version ids as the call just before it.
            final String bpId = "bp.system.govern_model_version";
            final String bpBlueprintFileName = "blueprint.json";
            upsertBlueprint(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_model_version", bpBlueprintFileName), bpId);

            if (!isNewInstall()) {
                final String bpPermissionsFileName = "old_instances_support__blueprint_permissions.json";
                upsertBlueprintPermissions(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_model_version", bpPermissionsFileName), bpId);
            }

            final String bpRolesFileName = "blueprint_role_assignments.json";
            upsertBlueprintRoleAssignments(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_model_version", bpRolesFileName), bpId);

            final String bvFileName = "blueprint_version_default.json";
            upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_model_version", bvFileName), bpId, defaultVersionId);

            // New and existing instances read different signoff files. For example, an existing
            // instance reads old_instances_support__blueprint_version_default_signoff.json from
            // the govern_model_version subfolder.
            final String bsFileName = isNewInstall() ? "blueprint_version_default_signoff.json" : "old_instances_support__blueprint_version_default_signoff.json";
            upsertBlueprintVersionSignoffConfigurations(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_model_version", bsFileName), bpId, defaultVersionId);
        }

        // govern_project
        {
            final String bpId = "bp.system.govern_project";
            final String bpBlueprintFileName = "blueprint.json";
            upsertBlueprint(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_project", bpBlueprintFileName), bpId);

            if (!isNewInstall()) {
                final String bpPermissionsFileName = "old_instances_support__blueprint_permissions.json";
                upsertBlueprintPermissions(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_project", bpPermissionsFileName), bpId);
            }

            // The only block whose role file depends on install type. Example: on an existing
            // instance this block reads four files: blueprint.json,
            // old_instances_support__blueprint_permissions.json,
            // old_instances_support__blueprint_role_assignments.json and
            // blueprint_version_default.json. On a new install it reads three, skipping
            // permissions and using blueprint_role_assignments.json.
            final String bpRolesFileName = isNewInstall() ? "blueprint_role_assignments.json" : "old_instances_support__blueprint_role_assignments.json";
            upsertBlueprintRoleAssignments(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_project", bpRolesFileName), bpId);

            final String bvFileName = "blueprint_version_default.json";
            upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_project", bvFileName), bpId, defaultVersionId);
        }

        // group
        {
            // No role step here, as in business_initiative, daltetra_project, global_api_key and
            // user.
            final String bpId = "bp.system.group";
            final String bpBlueprintFileName = "blueprint.json";
            upsertBlueprint(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "group", bpBlueprintFileName), bpId);

            if (!isNewInstall()) {
                final String bpPermissionsFileName = "old_instances_support__blueprint_permissions.json";
                upsertBlueprintPermissions(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "group", bpPermissionsFileName), bpId);
            }

            final String bvFileName = "blueprint_version_default.json";
            upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "group", bvFileName), bpId, defaultVersionId);
        }

        // user
        {
            // Last blueprint block. The root-level files below are reached only after all fourteen
            // blocks have completed without an exception.
            final String bpId = "bp.system.user";
            final String bpBlueprintFileName = "blueprint.json";
            upsertBlueprint(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "user", bpBlueprintFileName), bpId);

            if (!isNewInstall()) {
                final String bpPermissionsFileName = "old_instances_support__blueprint_permissions.json";
                upsertBlueprintPermissions(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "user", bpPermissionsFileName), bpId);
            }

            final String bvFileName = "blueprint_version_default.json";
            upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "user", bvFileName), bpId, defaultVersionId);
        }

        // default_blueprint_permissions_configuration
        final String defaultBPFileName = isNewInstall() ? "default_blueprint_permissions.json" : "old_instances_support__default_blueprint_permissions.json";
        // Built from the folder root, not a blueprint subfolder. Unlike the per-blueprint
        // permissions step, this call runs on both install types, and only the file name changes
        // with isNewInstall().
        upsertDefaultBlueprintPermissionsGovernConfiguration(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, defaultBPFileName));

        // [OLD INSTANCES SUPPORT] roles
        if (!isNewInstall()) {
            // Runs only on existing instances, as the final write, from a file at the folder root.
            // On a new install this method writes no roles at all.
            final String rolesFileName = "old_instances_support__roles.json";
            upsertRoles(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, rolesFileName));
        }

    }

    @Override
    public boolean shouldPerformDbOptimizationAfterMigration() {
        // Returning false opts this migration out of the optimization hook that runs after a
        // migration.
        return false;
    }

}
