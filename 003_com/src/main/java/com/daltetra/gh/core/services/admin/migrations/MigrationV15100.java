/*
 * Rewrites stored JSON for blueprint versions, custom pages, the custom page order configuration
 * and user configurations. updateProvidedSystemObjects creates one migration action and takes one
 * timestamp, then hands both to the page and user configuration steps. Blueprint versions, in both
 * the current and history tables, get a "remove-reference" column on each table-reference-field
 * view component. Those components are found by walking views and nested containers recursively.
 * The gen-ai registry page id is replaced by the agent registry id in the pages table, the page
 * order list and each user's pages map, while the home page is upserted from a provided file and
 * placed first in the order when absent.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV13300AndBeyond;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV15100 extends Migration {

    private static final String HOME_CUSTOM_PAGE_ID = "cp.system.home";
    private static final String CUSTOM_PAGE_ORDER_CONFIGURATION_ID = "custom-page-order";
    /**
     * Page id being retired; it is looked up in custom pages, the page order list and user page
     * maps.
     */
    private static final String GEN_AI_REGISTRY = "cp.system.gen-ai-registry";
    /**
     * Page id that takes the retired id's place in all three of those places.
     */
    private static final String AGENT_REGISTRY = "cp.system.agent-registry";

    /**
     * The action id and timestamp created here are shared by every page and configuration write
     * below, while migrateBlueprintVersions runs without them.
     */
    @Override
    protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        long migrationTimestamp = getMigrationTimestamp();

        long migrationActionId = MigrationEntitiesUtilsBetweenV13300AndBeyond.createMigrationAction(jdbcTemplate, migrationTimestamp);

        migrateBlueprintVersions(dbMigrationDAO);

        upsertHomeCustomPage(jdbcTemplate, migrationActionId, migrationTimestamp, providedObjectsFolder);
        replaceGenAiPage(jdbcTemplate, migrationActionId, migrationTimestamp, providedObjectsFolder);
        updateCustomPageOrder(jdbcTemplate, migrationActionId, migrationTimestamp);

        migrateUserConfigurations(jdbcTemplate, migrationActionId, migrationTimestamp);
    }

    /**
     * The first call rewrites current rows, whose key placeholders are filled from id.blueprintId
     * and id.versionId in that order to match the where clause; a missing part is passed as null.
     * The second call applies the same JSON change to the history table.
     */
    private void migrateBlueprintVersions(IDBMigrationDAO dbMigrationDAO) throws IOException {
        MigrationEntitiesUtilsBetweenV13300AndBeyond.migrateObjectsStructure(
            dbMigrationDAO.getJdbcTemplate(),
            "blueprint_versions",
            "blueprint_version_blueprint_id=? AND blueprint_version_version_id=?",
            "blueprint_version_json",
            null,
            null,
            (bpv) -> Arrays.asList(
                MigrationJsonUtils.getStringSubpath(bpv, "id", "blueprintId").orElse(null),
                MigrationJsonUtils.getStringSubpath(bpv, "id", "versionId").orElse(null)),
            MigrationV15100::migrateBlueprintVersion
        );
        MigrationEntitiesUtilsBetweenV13300AndBeyond.migrateObjectsStructureHistoryAtTimestamp(
            dbMigrationDAO.getJdbcTemplate(),
            "blueprint_versions_history",
            "blueprint_version_json",
            null,
            this::migrateBlueprintVersionHistory
        );
    }

    /**
     * Adapter for the history walk: the timestamp is ignored and only the JSON object is migrated.
     */
    private JsonObject migrateBlueprintVersionHistory(MigrationEntitiesUtilsBetweenV13300AndBeyond.JSONObjectAtTimestamp blueprintVersionAtTimestamp) {
        return migrateBlueprintVersion(blueprintVersionAtTimestamp.jsonObject);
    }

    /**
     * Mutates the given object in place and returns that same object; when uiDefinition.views is
     * not found it comes back untouched. Only object-valued view entries are visited, and anything
     * else under views is skipped.
     */
    public static JsonObject migrateBlueprintVersion(JsonObject blueprintVersion) {
        JsonObject views = MigrationJsonUtils.getObjectSubpath(blueprintVersion, "uiDefinition", "views").orElse(null);
        if (views == null) {
            return blueprintVersion;
        }
        views.entrySet().forEach(entry -> {
            JsonElement viewElement = entry.getValue();
            if (viewElement != null && viewElement.isJsonObject()) {
                JsonObject viewObject = viewElement.getAsJsonObject();
                migrateView(viewObject);
            }
        });
        return blueprintVersion;
    }

    /**
     * Only the view's top-level viewComponent is examined, so a view without one is left as is.
     */
    private static void migrateView(JsonObject view) {
        MigrationJsonUtils.getObjectSubpath(view, "viewComponent")
            .ifPresent(MigrationV15100::migrateViewComponent);
    }

    /**
     * Null or non-object entries in the array are skipped rather than failing.
     */
    private static void migrateViewComponents(JsonArray viewComponents) {
        viewComponents.forEach(viewComponent -> {
            if (viewComponent != null && viewComponent.isJsonObject()) {
                migrateViewComponent(viewComponent.getAsJsonObject());
            }
        });
    }

    /**
     * Calling equals on the literal makes a missing type (null) fall through both branches.
     * Containers recurse through migrateViewComponents back into this method, so table-reference
     * fields nested at any depth are reached; other types are left alone.
     */
    private static void migrateViewComponent(JsonObject viewComponent) {
        String type = MigrationJsonUtils.getStringSubpath(viewComponent, "type").orElse(null);
        if("table-reference-field".equals(type)) {
            ensureRemoveReferenceColumn(viewComponent);
        } else if ("container".equals(type)) {
            MigrationJsonUtils.getArraySubpath(viewComponent, "layout", "viewComponents")
                .ifPresent(MigrationV15100::migrateViewComponents);
        }
    }

    /**
     * Idempotent: a column is appended only when no existing column has type "remove-reference",
     * so running the migration twice still leaves exactly one. If artifactTableSettings or its
     * artifactTableColumns array is not found, nothing is created.
     */
    private static void ensureRemoveReferenceColumn(JsonObject tableReferenceFieldViewComponent) {
        MigrationJsonUtils.getObjectSubpath(tableReferenceFieldViewComponent, "artifactTableSettings")
            .flatMap(artifactTableSettings -> MigrationJsonUtils.getArraySubpath(artifactTableSettings, "artifactTableColumns"))
            .ifPresent(artifactTableColumns -> {

                boolean alreadyPresent = false;
                for(JsonElement columnElement : artifactTableColumns) {
                    if(columnElement == null || !columnElement.isJsonObject()) {
                        continue;
                    }
                    String type = MigrationJsonUtils.getStringSubpath(columnElement.getAsJsonObject(), "type").orElse(null);
                    if ("remove-reference".equals(type)) {
                        alreadyPresent = true;
                        break;
                    }
                }

                // The new column goes at the end of the array, and existing columns keep their
                // order.
                if (!alreadyPresent) {
                    JsonObject removeReferenceColumn = new JsonObject();
                    removeReferenceColumn.addProperty("type", "remove-reference");
                    removeReferenceColumn.addProperty("label", "");
                    removeReferenceColumn.addProperty("sticky", true);
                    removeReferenceColumn.addProperty("lockVisible", true);
                    artifactTableColumns.add(removeReferenceColumn);
                }
            });
    }

    private void upsertHomeCustomPage(JdbcTemplate jdbcTemplate, long migrationActionId, long migrationTimestamp, @Nullable File providedObjectsFolder) throws IOException {
        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertCustomPage(
            jdbcTemplate,
            DKUFileUtils.build(providedObjectsFolder, "custom_page", "home.json"),
            migrationActionId,
            migrationTimestamp
        );
    }

    /**
     * The old page is read before it is deleted so that its hidden state can be copied onto the
     * replacement. The replacement is upserted under the AGENT_REGISTRY key passed here, not under
     * any id read from the file's JSON.
     */
    private void replaceGenAiPage(JdbcTemplate jdbcTemplate, long migrationActionId, long migrationTimestamp, @Nullable File providedObjectsFolder) throws IOException {
        List<JsonObject> possibleGenAiPages = MigrationEntitiesUtilsBetweenV13300AndBeyond.genericGetEntity(
            jdbcTemplate,
            "custom_pages",
            "custom_page_json",
            "custom_page_id=?",
            Collections.singletonList(GEN_AI_REGISTRY)
        );

        boolean genAiPageIsHidden = isGenAiPageHidden(possibleGenAiPages);

        JsonObject agentRegistryPage = MigrationEntitiesUtilsBetweenV13300AndBeyond.loadJsonFromFile(DKUFileUtils.build(providedObjectsFolder, "custom_page", "agent_registry.json"));
        if (genAiPageIsHidden) {
            // Only hiding is carried over; otherwise the visible value from the file is kept.
            agentRegistryPage.addProperty("visible", false);
        }

        MigrationEntitiesUtilsBetweenV13300AndBeyond.genericDelete(jdbcTemplate, migrationActionId, "custom_pages", "custom_page_json", "custom_page_id=?", Collections.singletonList(GEN_AI_REGISTRY), "custom_pages_history", "CUSTOM_PAGE", migrationTimestamp);
        MigrationEntitiesUtilsBetweenV13300AndBeyond.genericUpsert(jdbcTemplate, migrationActionId, "custom_pages", "custom_page_json", JSON.json(agentRegistryPage), "custom_page_id=?", Collections.singletonList(AGENT_REGISTRY), "custom_pages_history", "CUSTOM_PAGE", migrationTimestamp);
    }

    /**
     * Counts as hidden only when the first row's "visible" is a JSON boolean false. An empty list,
     * a missing value, true, or a string such as "false" all give false.
     */
    private static boolean isGenAiPageHidden(List<JsonObject> possibleGenAiPages) {
        if (CollectionUtils.isEmpty(possibleGenAiPages)) {
            return false;
        }
        JsonElement genAiPageVisibility = possibleGenAiPages.get(0).get("visible");
        //noinspection RedundantIfStatement
        if (genAiPageVisibility != null && genAiPageVisibility.isJsonPrimitive() && genAiPageVisibility.getAsJsonPrimitive().isBoolean() && !genAiPageVisibility.getAsBoolean()) {
            return true;
        }
        return false;
    }

    private void updateCustomPageOrder(JdbcTemplate jdbcTemplate, long migrationActionId, long migrationTimestamp) throws IOException {
        List<JsonObject> possibleCustomPageOrder = MigrationEntitiesUtilsBetweenV13300AndBeyond.genericGetEntity(
            jdbcTemplate,
            "govern_configuration",
            "configuration_item_json",
            "configuration_item_id=?",
            Collections.singletonList(CUSTOM_PAGE_ORDER_CONFIGURATION_ID)
        );
        // Skips the step when there is no row, more than one row, or no customPageIds field.
        if (CollectionUtils.isEmpty(possibleCustomPageOrder) || possibleCustomPageOrder.size() != 1 || !possibleCustomPageOrder.get(0).has("customPageIds")) {
            return;
        }
        JsonObject customPageOrder = possibleCustomPageOrder.get(0);
        JsonElement customPageIdsElement = customPageOrder.get("customPageIds");
        if (!customPageIdsElement.isJsonArray()) {
            return;
        }

        JsonArray customPageIds = customPageIdsElement.getAsJsonArray();

        // Worked case: ["a", "cp.system.gen-ai-registry"] becomes ["cp.system.home", "a",
        // "cp.system.gen-ai-registry"] here, and then ["cp.system.home", "a",
        // "cp.system.agent-registry"] after the loop below.
        if (!customPageIds.contains(new JsonPrimitive(HOME_CUSTOM_PAGE_ID))) {
            JsonArray updatedPageIds = new JsonArray();
            updatedPageIds.add(HOME_CUSTOM_PAGE_ID);
            updatedPageIds.addAll(customPageIds);
            customPageOrder.add("customPageIds", updatedPageIds);
            // Reassigning makes the replacement loop edit the array now stored in customPageOrder;
            // without it the loop would change the detached old array and the rename would be
            // lost.
            customPageIds = updatedPageIds;
        }
        JsonPrimitive targetId = new JsonPrimitive(GEN_AI_REGISTRY);
        JsonPrimitive newValue = new JsonPrimitive(AGENT_REGISTRY);
        // Every matching entry is replaced, duplicates included, through JsonPrimitive equality on
        // the string value. The upsert below runs even when nothing changed.
        for (int i = 0; i < customPageIds.size(); i++) {
            if (customPageIds.get(i).equals(targetId)) {
                customPageIds.set(i, newValue);
            }
        }

        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertGovernConfiguration(
            jdbcTemplate,
            customPageOrder,
            migrationActionId,
            migrationTimestamp
        );
    }

    private void migrateUserConfigurations(JdbcTemplate jdbcTemplate, long migrationActionId, long migrationTimestamp) {
        // The PostgreSQL jsonb_exists filter preselects rows whose pages object has the retired
        // key, with the key bound as text.
        List<JsonObject> userConfigurations = MigrationEntitiesUtilsBetweenV13300AndBeyond.genericGetEntity(
            jdbcTemplate,
            "user_configuration",
            "user_configuration_json",
            "jsonb_exists(user_configuration_json -> 'pages', ?::text)",
            Collections.singletonList(GEN_AI_REGISTRY)
        );
        for (JsonObject userConfiguration : userConfigurations) {
            // Each row is checked again in Java, so a row with pages missing or not an object is
            // skipped without error.
            if (!userConfiguration.has("pages") || !userConfiguration.get("pages").isJsonObject()) {
                continue;
            }
            JsonObject pages = userConfiguration.getAsJsonObject("pages");

            if(!pages.has(GEN_AI_REGISTRY)) {
                continue;
            }

            // remove returns the stored value, which is re-added under the new key; an existing
            // agent registry entry for the user is overwritten.
            pages.add(AGENT_REGISTRY, pages.remove(GEN_AI_REGISTRY));

            // The row is matched by the userIdentifier string inside the same JSON, and the write
            // shares the migration action and timestamp with the page steps.
            MigrationEntitiesUtilsBetweenV13300AndBeyond.genericUpsert(
                jdbcTemplate,
                migrationActionId,
                "user_configuration",
                "user_configuration_json",
                JSON.json(userConfiguration),
                "user_configuration_id=?",
                Collections.singletonList(userConfiguration.get("userIdentifier").getAsString()),
                "user_configuration_history",
                "USER_CONFIGURATION",
                migrationTimestamp
            );
        }

    }
}
