package com.daltetra.gh.core.services.admin.migrations.utils;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * The writes of the migrations from V13300 on. Like those of MigrationEntitiesUtilsBetweenV11000AndBeyond,
 * each write of an entity appends a history row whose revision points at the migration action.
 * Table, column names and conditions are pasted into the SQL text; values go through
 * placeholders.
 */
public class MigrationEntitiesUtilsBetweenV13300AndBeyond {

    /**
     * A JSON object as stored in a history row, with the time of its revision (epoch millis).
     */
    public static class JSONObjectAtTimestamp {
        public final JsonObject jsonObject;
        public final long timestamp;

        public JSONObjectAtTimestamp(JsonObject jsonObject, long timestamp) {
            this.jsonObject = jsonObject;
            this.timestamp = timestamp;
        }
    }

    public static Long createMigrationAction(JdbcTemplate jdbcTemplate, long timestampMS) throws IOException {
        return MigrationEntitiesUtilsBetweenV11000AndBeyond.createMigrationAction(jdbcTemplate, timestampMS);
    }

    public static JsonObject loadJsonFromFile(File file) throws IOException {
        return MigrationEntitiesUtilsBetweenV11000AndBeyond.loadJsonFromFile(file);
    }

    /**
     * Writes the blueprint version from the file and makes it ACTIVE.
     */
    public static void upsertBlueprintVersionAndActivateBPV(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
        MigrationEntitiesUtilsBetweenV11000AndBeyond.upsertBlueprintVersion(jdbcTemplate, file, blueprintId, versionId, actionId, migrationTSMilli);
    }

    /**
     * Writes the custom page from the file, keyed by its "id".
     */
    public static void upsertCustomPage(JdbcTemplate jdbcTemplate, File file, long actionId, long migrationTSMilli) throws IOException {
        JsonObject customPage = loadJsonFromFile(file);
        genericUpsert(jdbcTemplate, actionId, "custom_pages", "custom_page_json", JSON.json(customPage), "custom_page_id=?",
                Collections.singletonList(customPage.get("id").getAsString()), "custom_pages_history", "CUSTOM_PAGE", migrationTSMilli);
    }

    /**
     * Writes a configuration item, keyed by its "type", which also fills its id column.
     */
    public static void upsertGovernConfiguration(JdbcTemplate jdbcTemplate, JsonObject configurationItem, long actionId, long migrationTSMilli) {
        String configurationItemId = configurationItem.get("type").getAsString();
        String jsonStr = JSON.json(configurationItem);
        String revisionType;
        if (!genericGetEntity(jdbcTemplate, "govern_configuration", "configuration_item_json", "configuration_item_id=?", Collections.singletonList(configurationItemId)).isEmpty()) {
            jdbcTemplate.update("UPDATE govern_configuration SET configuration_item_json=(?::jsonb) WHERE configuration_item_id=?", jsonStr, configurationItemId);
            revisionType = "UPDATE";
        } else {
            jdbcTemplate.update("INSERT INTO govern_configuration(configuration_item_id, configuration_item_json) VALUES(?, ?::jsonb)", configurationItemId, jsonStr);
            revisionType = "ADD";
        }
        jdbcTemplate.update("INSERT INTO govern_configuration_history(_revision_json, configuration_item_id, configuration_item_json) VALUES(?::jsonb, ?, ?::jsonb)",
                MigrationEntitiesUtilsBetweenV11000AndBeyond.buildRevisionObject(jdbcTemplate, actionId, revisionType, "GOVERN_CONFIGURATION", migrationTSMilli),
                configurationItemId,
                jsonStr);
    }

    public static void genericUpsert(JdbcTemplate jdbcTemplate, long actionId, String table, String jsonCol, String jsonStr, String cond, List<Object> condArgs,
                                     String historyTable, String entityType, long migrationTSMilli) {
        MigrationEntitiesUtilsBetweenV11000AndBeyond.genericUpsert(jdbcTemplate, actionId, table, jsonCol, jsonStr, cond, condArgs, historyTable, entityType, migrationTSMilli);
    }

    /**
     * The JSON of every row matching the condition.
     */
    public static List<JsonObject> genericGetEntity(JdbcTemplate jdbcTemplate, String table, String jsonCol, String cond, List<Object> condArgs) {
        List<JsonObject> entities = new ArrayList<>();
        SqlRowSet rows = jdbcTemplate.queryForRowSet(String.format("SELECT %s::text AS json FROM %s WHERE %s", jsonCol, table, cond), condArgs.toArray());
        while (rows.next()) {
            entities.add(JSON.parse(rows.getString("json"), JsonObject.class));
        }
        return entities;
    }

    /**
     * Deletes the rows matching the condition, each recorded in the history with a DELETE revision
     * holding its last JSON.
     */
    public static void genericDelete(JdbcTemplate jdbcTemplate, long actionId, String table, String jsonCol, String cond, List<Object> condArgs,
                                     String historyTable, String entityType, long migrationTSMilli) {
        List<JsonObject> deleted = genericGetEntity(jdbcTemplate, table, jsonCol, cond, condArgs);
        jdbcTemplate.update(String.format("DELETE FROM %s WHERE %s", table, cond), condArgs.toArray());
        for (JsonObject entity : deleted) {
            jdbcTemplate.update(String.format("INSERT INTO %s(_revision_json, %s) VALUES(?::jsonb, ?::jsonb)", historyTable, jsonCol),
                    MigrationEntitiesUtilsBetweenV11000AndBeyond.buildRevisionObject(jdbcTemplate, actionId, "DELETE", entityType, migrationTSMilli),
                    JSON.json(entity));
        }
    }

    /**
     * Rewrites the JSON of every row (matching the filter, when given) with the migration; a row is
     * written back only when its JSON changed, found again by the key that the extractor reads from
     * its former JSON, in the order of the placeholders of keyCond. No history is written: this
     * changes the structure of the stored objects, not their content.
     */
    public static void migrateObjectsStructure(JdbcTemplate jdbcTemplate, String table, String keyCond, String jsonCol,
                                               @Nullable String filter, @Nullable List<Object> filterArgs,
                                               Function<JsonObject, List<Object>> keyExtractor, Function<JsonObject, JsonObject> migrate) {
        String sql = String.format("SELECT %s::text AS json FROM %s", jsonCol, table) + (filter == null ? "" : " WHERE " + filter);
        SqlRowSet rows = jdbcTemplate.queryForRowSet(sql, filterArgs == null ? new Object[0] : filterArgs.toArray());
        while (rows.next()) {
            JsonObject formerJson = JSON.parse(rows.getString("json"), JsonObject.class);
            List<Object> key = keyExtractor.apply(formerJson);
            JsonObject migratedJson = migrate.apply(formerJson.deepCopy());
            if (!Objects.equals(formerJson, migratedJson)) {
                List<Object> args = new ArrayList<>();
                args.add(JSON.json(migratedJson));
                args.addAll(key);
                jdbcTemplate.update(String.format("UPDATE %s SET %s=(?::jsonb) WHERE %s", table, jsonCol, keyCond), args.toArray());
            }
        }
    }

    /**
     * Same as migrateObjectsStructure for the rows of a history table, each found again by its
     * revision id; the migration also gets the time of the revision.
     */
    public static void migrateObjectsStructureHistoryAtTimestamp(JdbcTemplate jdbcTemplate, String historyTable, String jsonCol, @Nullable String filter,
                                                                 Function<JSONObjectAtTimestamp, JsonObject> migrate) {
        String sql = String.format("SELECT _revision_id, _revision_timestamp, %s::text AS json FROM %s", jsonCol, historyTable) + (filter == null ? "" : " WHERE " + filter);
        SqlRowSet rows = jdbcTemplate.queryForRowSet(sql);
        while (rows.next()) {
            JsonObject formerJson = JSON.parse(rows.getString("json"), JsonObject.class);
            Timestamp revisionTimestamp = rows.getTimestamp("_revision_timestamp");
            JsonObject migratedJson = migrate.apply(new JSONObjectAtTimestamp(formerJson.deepCopy(), revisionTimestamp == null ? 0L : revisionTimestamp.getTime()));
            if (!Objects.equals(formerJson, migratedJson)) {
                jdbcTemplate.update(String.format("UPDATE %s SET %s=(?::jsonb) WHERE _revision_id=?", historyTable, jsonCol), JSON.json(migratedJson), rows.getLong("_revision_id"));
            }
        }
    }
}
