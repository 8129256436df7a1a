/*
 * Removes, from the versions of five system governance blueprints, every view component that
 * points at a daltetra_item field that the blueprint does not define. updateProvidedSystemObjects
 * takes the JdbcTemplate from the DAO and passes it to migrateBlueprintVersions. That method runs
 * the same SQL filter twice: once over the current blueprint_versions table and once over its
 * history table. Both passes hand each matching JSON document to migrateBlueprintVersion, which
 * edits the object in place and returns it.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV13300AndBeyond;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Migration executed to go from X to 15.2.0
 */
public class MigrationV15200 extends Migration {

    @Override
    protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder)
            throws IOException {

        // Only the database is changed here; the provided objects folder is never read.
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();

        // Updating some provided system blueprints to delete some view components referencing a field definition that does not exist.

        migrateBlueprintVersions(jdbcTemplate);
    }

    private void migrateBlueprintVersions(JdbcTemplate jdbcTemplate) throws IOException {
        // The where-clause has two placeholders, and the key extractor returns blueprintId then
        // versionId in that order to fill them for each row. The SQL filter narrows the rows to
        // the five system blueprints whose JSON has no daltetra_item field definition but has at
        // least one view whose component fieldId is daltetra_item.
        MigrationEntitiesUtilsBetweenV13300AndBeyond.migrateObjectsStructure(
                jdbcTemplate,
                "blueprint_versions",
                "blueprint_version_blueprint_id=? AND blueprint_version_version_id=?",
                "blueprint_version_json",
                """
                blueprint_version_blueprint_id IN ('bp.system.govern_project', 'bp.system.govern_dataset', 'bp.system.govern_bundle', 'bp.system.govern_model', 'bp.system.govern_model_version')
                AND NOT jsonb_path_exists(blueprint_version_json, '$.fieldDefinitions.daltetra_item')
                AND jsonb_path_exists(blueprint_version_json, '$.uiDefinition.views.*.viewComponent.fieldId ? (@ == "daltetra_item")')
                """,
                null,
                bpv -> Arrays.asList(
                        MigrationJsonUtils.getStringSubpath(bpv, "id", "blueprintId").orElse(null),
                        MigrationJsonUtils.getStringSubpath(bpv, "id", "versionId").orElse(null)
                ),
                MigrationV15200::migrateBlueprintVersion
        );

        // Applies the same filter to the history rows, so past snapshots lose the same view
        // components as the current rows.
        MigrationEntitiesUtilsBetweenV13300AndBeyond.migrateObjectsStructureHistoryAtTimestamp(
                jdbcTemplate,
                "blueprint_versions_history",
                "blueprint_version_json",
                """
                blueprint_version_blueprint_id IN ('bp.system.govern_project', 'bp.system.govern_dataset', 'bp.system.govern_bundle', 'bp.system.govern_model', 'bp.system.govern_model_version')
                AND NOT jsonb_path_exists(blueprint_version_json, '$.fieldDefinitions.daltetra_item')
                AND jsonb_path_exists(blueprint_version_json, '$.uiDefinition.views.*.viewComponent.fieldId ? (@ == "daltetra_item")')
                """,
                this::migrateBlueprintVersionHistory
        );
    }

    /**
     * Unwraps the history wrapper and applies the same change; the timestamp is not used.
     */
    private JsonObject migrateBlueprintVersionHistory(final MigrationEntitiesUtilsBetweenV13300AndBeyond.JSONObjectAtTimestamp blueprintVersionAtTimestamp) {
        final JsonObject blueprintVersion = blueprintVersionAtTimestamp.jsonObject;
        return migrateBlueprintVersion(blueprintVersion);
    }

    public static JsonObject migrateBlueprintVersion(final JsonObject blueprintVersion) {
        final String blueprintId = MigrationJsonUtils.getStringSubpath(blueprintVersion, "id", "blueprintId").orElse(null);
        final String versionId = MigrationJsonUtils.getStringSubpath(blueprintVersion, "id", "versionId").orElse(null);
        // Only presence is checked, so a daltetra_item entry counts whatever its content.
        final boolean hasDaltetraItemFieldDef = MigrationJsonUtils.getObjectSubpath(blueprintVersion, "fieldDefinitions", "daltetra_item").isPresent();

        // Repeats the SQL filter so this public method can be called on any blueprint version.
        // Missing ids, a non-system blueprint, or an existing daltetra_item field definition leave
        // the object untouched.
        if (blueprintId == null || versionId == null || !List.of(
                "bp.system.govern_project",
                "bp.system.govern_dataset",
                "bp.system.govern_bundle",
                "bp.system.govern_model",
                "bp.system.govern_model_version"
        ).contains(blueprintId) || hasDaltetraItemFieldDef) {
            // The input object is returned unchanged, with nothing copied.
            return blueprintVersion;
        }

        // A blueprint with no uiDefinition.views gets an empty object, so the loop does nothing
        // and the input comes back as it was.
        final JsonObject views = MigrationJsonUtils.getObjectSubpath(blueprintVersion, "uiDefinition", "views").orElse(new JsonObject());
        for (Map.Entry<String, JsonElement> view : views.entrySet()) {
            // Non-object view entries are skipped rather than rejected.
            if (view.getValue().isJsonObject()) {
                final JsonObject viewDef = view.getValue().getAsJsonObject();
                // A missing or non-string fieldId counts as not referencing daltetra_item.
                final boolean viewToChange = MigrationJsonUtils.getStringSubpath(viewDef, "viewComponent", "fieldId").map(fieldId -> "daltetra_item".equals(fieldId)).orElse(false);

                if (viewToChange) {
                    // Drops the whole viewComponent key and keeps the view. For example,
                    // {"main":{"viewComponent":{"fieldId":"daltetra_item"}}} becomes {"main":{}}.
                    // Removing entries from the inner view, not from views itself, keeps the
                    // iteration valid.
                    viewDef.remove("viewComponent");
                }
            }
        }

        // The same instance as the input, edited in place, so callers that hold the argument see
        // the change too.
        return blueprintVersion;
    }
}
