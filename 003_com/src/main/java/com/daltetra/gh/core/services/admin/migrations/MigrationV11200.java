/*
 * Rewrites the saved settings of artifact-table and artifact-matrix custom pages so that a
 * blueprints, blueprintVersions or artifacts search source becomes an entry of "artifactFilters"
 * and the source itself becomes {"type": "all"}. It also upserts the default version of ten system
 * blueprints from files in the provided objects folder. postRunSQLFiles hands each custom page
 * JSON, from the live table and from the history table, to migrateCustomPage. That method finds
 * the settings object by page type and passes it to migrateArtifactSearchSettings, which edits it
 * in place.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV11000AndBeyond;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This migration updates the custom pages tables to adapt them to the change of the artifact table / matrix settings,
 * and updates the default versions of the system blueprints.
 */
public class MigrationV11200 extends Migration {
    /**
     * Set from the clock in preRunSQLFiles; updateProvidedSystemObjects takes its own timestamp in
     * a local variable of the same name instead of reading this field.
     */
    long migrationTS;

    /**
     * Key of the search settings object, read at the top level of an artifact-table page and under
     * "artifactMatrixSettings" on an artifact-matrix page.
     */
    private static final String KEY_ARTIFACT_SEARCH_SETTINGS = "artifactSearchSettings";
    /**
     * Key of the source inside the search settings; its old value may move into "artifactFilters"
     * before it is overwritten with the "all" source.
     */
    private static final String KEY_ARTIFACT_SEARCH_SOURCE = "artifactSearchSource";

    @Override
    protected void preRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
        // Only records the current epoch milliseconds in migrationTS; nothing is read from or
        // written to the database here.
        migrationTS = Instant.now().toEpochMilli();
    }

    @Override
    public void postRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
        // The live table here and the history table below get the same transform and id extractor,
        // both keyed by custom_page_id with the JSON in custom_page_json; the extractor calls
        // get("id").getAsString(), which throws a NullPointerException if a page JSON has no "id"
        // member.
        MigrationEntitiesUtilsBetweenV11000AndBeyond.migrateObjects(dbMigrationDAO.getJdbcTemplate(),
                "custom_pages", "custom_page_id", "custom_page_json", MigrationV11200::migrateCustomPage, cp -> cp.get("id").getAsString());

        MigrationEntitiesUtilsBetweenV11000AndBeyond.migrateObjects(dbMigrationDAO.getJdbcTemplate(),
                "custom_pages_history", "custom_page_id", "custom_page_json", MigrationV11200::migrateCustomPage, cp -> cp.get("id").getAsString());
    }

    @Override
    protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO,
                                               @Nullable File providedObjectsFolder) throws IOException {
        // Checked before the migration action is created, so a missing folder ends this method
        // with a ValidationException before it writes anything.
        if (providedObjectsFolder == null)
            throw new ValidationException("Migration " + this.getClass().getSimpleName() + " is expecting a provided object folder");

        final long migrationTS = Instant.now().toEpochMilli();
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        // One action id and one timestamp are shared by all ten upserts below, tying every default
        // version written here to the same migration action.
        Long actionId = MigrationEntitiesUtilsBetweenV11000AndBeyond.createMigrationAction(jdbcTemplate, migrationTS);

        // For each system blueprint, "bv.system.default" is replaced from
        // blueprint_version_default.json in the folder named after the id suffix, e.g.
        // "daltetra_bundle" for "bp.system.daltetra_bundle".
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "daltetra_bundle", "blueprint_version_default.json"),
                "bp.system.daltetra_bundle",
                "bv.system.default",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "daltetra_project", "blueprint_version_default.json"),
                "bp.system.daltetra_project",
                "bv.system.default",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "daltetra_dataset", "blueprint_version_default.json"),
                "bp.system.daltetra_dataset",
                "bv.system.default",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model", "blueprint_version_default.json"),
                "bp.system.daltetra_saved_model",
                "bv.system.default",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model_version", "blueprint_version_default.json"),
                "bp.system.daltetra_saved_model_version",
                "bv.system.default",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "govern_bundle", "blueprint_version_default.json"),
                "bp.system.govern_bundle",
                "bv.system.default",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "govern_dataset", "blueprint_version_default.json"),
                "bp.system.govern_dataset",
                "bv.system.default",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "govern_model", "blueprint_version_default.json"),
                "bp.system.govern_model",
                "bv.system.default",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "govern_model_version", "blueprint_version_default.json"),
                "bp.system.govern_model_version",
                "bv.system.default",
                actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, "govern_project", "blueprint_version_default.json"),
                "bp.system.govern_project",
                "bv.system.default",
                actionId, migrationTS);
    }

    @VisibleForTesting
    protected static JsonObject migrateCustomPage(JsonObject customPage) {
        // When getStringSubpath yields nothing, type is "", which matches neither branch, so the
        // page is returned unchanged.
        String type = MigrationJsonUtils.getStringSubpath(customPage, "type").orElse("");

        Optional<JsonObject> settings = Optional.empty();
        // An artifact-matrix page such as
        // {"type":"artifact-matrix","artifactMatrixSettings":{"artifactSearchSettings":{...}}}
        // reaches its settings through the two-level path, while an artifact-table page holds them
        // directly.
        if ("artifact-table".equals(type))
            settings = MigrationJsonUtils.getObjectSubpath(customPage, KEY_ARTIFACT_SEARCH_SETTINGS);
        else if ("artifact-matrix".equals(type))
            settings = MigrationJsonUtils.getObjectSubpath(customPage, "artifactMatrixSettings", KEY_ARTIFACT_SEARCH_SETTINGS);
        // The settings object is edited in place, so the returned value is not needed and the page
        // returned below already carries the change; a page without the settings object stays as
        // it was.
        settings.ifPresent(MigrationV11200::migrateArtifactSearchSettings);

        return customPage;
    }

    /**
     * Adapt the source of the artifactSearchSettings.
     * Previous sources of type blueprints, blueprintVersions or artifacts are now in the field "artifactFilters".
     * The source is replaced by "all".
     */
    @VisibleForTesting
    protected static JsonObject migrateArtifactSearchSettings(JsonObject artifactSearchSettings) {
        Optional<JsonObject> artifactSearchSource = MigrationJsonUtils.getObjectSubpath(artifactSearchSettings, KEY_ARTIFACT_SEARCH_SOURCE);
        // Starts empty, so every migrated settings object ends with an "artifactFilters" array,
        // even when there was no source or the source type is not kept.
        JsonArray filters = new JsonArray();

        if (artifactSearchSource.isPresent()) {
            // We move currently saved filter into the "artifactFilters" field
            String sourceType = MigrationJsonUtils.getStringSubpath(artifactSearchSource.get(), "type").orElse("");
            // Example: source {"type":"blueprints",...} ends up as the single element of
            // artifactFilters and is replaced by {"type":"all"}; a source of any other type, or no
            // source, gives an empty artifactFilters and the same "all" source.
            switch (sourceType) {
                case "blueprints":
                case "blueprintVersions":
                case "artifacts":
                    filters.add(artifactSearchSource.get());
                    break;
                default: // other source types are not kept as filters
                    break;
            }
        }
        // JsonObject.add replaces an existing member, so any earlier "artifactFilters" value is
        // overwritten rather than merged.
        artifactSearchSettings.add("artifactFilters", filters);
        // we save the default source
        artifactSearchSettings.add(KEY_ARTIFACT_SEARCH_SOURCE, buildSourceAll());
        return artifactSearchSettings;
    }


    private static JsonObject buildSourceAll() {
        // Parsed from a literal on every call rather than held in a constant, so each settings
        // object gets a JsonObject of its own.
        return JSON.parse("{\"type\": \"all\"}", JsonObject.class);
    }

    @Override
    public boolean shouldPerformDbOptimizationAfterMigration() {
        // Returning false opts this migration out of the database optimization step after
        // migrating.
        return false;
    }

}
