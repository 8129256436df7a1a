/*
 * Writes migration entities into PostgreSQL jsonb tables while keeping an audit trail.
 * createMigrationAction first inserts a history action and returns its id, and every entity upsert
 * then takes that id and a timestamp. Each entity method reads a file as UTF-8, sets id fields on
 * the parsed JSON and calls genericUpsert. genericUpsert checks for an existing row, runs an
 * UPDATE or an INSERT accordingly, and appends a row to the matching history table with a revision
 * object from buildRevisionObject. migrateObjects rewrites stored JSON in place through a
 * caller-supplied function, and loadBlueprintPermissionsAndRemovePermissionsForDeletedRoles
 * prepares the permission JSON that upsertBlueprintPermissions then writes.
 */
package com.daltetra.gh.core.services.admin.migrations.utils;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public class MigrationEntitiesUtilsBetweenV11000AndBeyond {
    /**
     * The id is drawn from history_actions_seq before the insert so it can go into the action JSON
     * and also be returned; callers pass it on as actionId, and every revision written by this
     * class records it. The action has no user and is typed INTERNAL_MIGRATION.
     */
    public static Long createMigrationAction(JdbcTemplate jdbcTemplate, long timestampMS) throws IOException {
        Long actionId = jdbcTemplate.queryForObject("SELECT nextval('history_actions_seq')", Long.class);
        JsonObject jsonAction = new JSON.JsonBuilder()
                .kv("user", null)
                .kv("id", actionId)
                .kv("type", "INTERNAL_MIGRATION")
                .kv("timestamp", timestampMS)
                .get();
        jdbcTemplate.update("INSERT INTO history_actions (history_action_json) VALUES (?::jsonb)", JSON.json(jsonAction));
        return actionId;
    }

    public static void upsertBlueprint(JdbcTemplate jdbcTemplate, File file, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        // The blueprint row is located by blueprint_id=? bound to blueprintId, and its history
        // rows are tagged BLUEPRINT.
        genericUpsert(
                jdbcTemplate,
                actionId,
                "blueprints",
                "blueprint_json",
                JSON.json(loadBlueprint(file, blueprintId)),
                "blueprint_id=?",
                Collections.singletonList(blueprintId),
                "blueprints_history",
                "BLUEPRINT",
                migrationTSMilli);
    }

    /**
     * Rewrites the JSON column of every row of the table with migrate. Each row is matched by its
     * id (read from its JSON with key) and by its former JSON, so rows of a history table that
     * share an id each get their own migrated content. table and the column names are pasted
     * into the SQL text; values go through placeholders.
     */
    public static void migrateObjects(JdbcTemplate jdbcTemplate, String table, String idCol, String jsonCol,
                                      Function<JsonObject, JsonObject> migrate, Function<JsonObject, String> key) {
        // DISTINCT collapses rows with identical JSON, so each distinct content is migrated once
        // and its single UPDATE changes all such rows together. The jsonb is read as text so it
        // can be parsed and later bound back as the match value, and the row set is disconnected,
        // so the updates made inside the loop do not disturb the iteration.
        SqlRowSet rows = jdbcTemplate.queryForRowSet(String.format("SELECT DISTINCT %s::text AS json FROM %s", jsonCol, table));
        while (rows.next()) {
            String formerJsonStr = rows.getString("json");
            JsonObject formerJson = JSON.parse(formerJsonStr, JsonObject.class);
            // key must return the value stored in idCol; if it returns a different id the UPDATE
            // matches no row and that row keeps its former JSON.
            String id = key.apply(formerJson);
            String migratedJsonStr = JSON.json(migrate.apply(formerJson));
            // Matching through ?::jsonb rather than text means differences in stored key order or
            // spacing do not prevent the match.
            jdbcTemplate.update(String.format("UPDATE %s SET %s=(?::jsonb) WHERE %s=? AND %s=(?::jsonb)", table, jsonCol, idCol, jsonCol),
                    migratedJsonStr, id, formerJsonStr);
        }
    }

    private static JsonObject loadBlueprint(File file, String blueprintId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        obj.addProperty("id", blueprintId);
        return obj;
    }

    public static void upsertBlueprintVersion(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
        JsonObject bpv = loadBlueprintVersion(file, blueprintId, versionId);
        genericUpsert(
                jdbcTemplate,
                actionId,
                "blueprint_versions",
                "blueprint_version_json",
                JSON.json(bpv),
                "blueprint_version_blueprint_id=? and blueprint_version_version_id=?",
                Arrays.asList(blueprintId, versionId),
                "blueprint_versions_history",
                "BLUEPRINT_VERSION",
                migrationTSMilli);
        // The trace takes its id from the object set on bpv, e.g.
        // {"blueprintId":"bp1","versionId":"v2"}, and is written after the version with the same
        // action and timestamp, so the version and its trace get separate revisions under one
        // action.
        JsonObject jsonTrace = new JSON.JsonBuilder()
                .kv("blueprintVersionId", bpv.getAsJsonObject("id"))
                .kv("status", "ACTIVE")
                .kv("originVersionId", null)
                .get();
        upsertBlueprintVersionTrace(jdbcTemplate, jsonTrace, blueprintId, versionId, actionId, migrationTSMilli);
    }

    private static JsonObject loadBlueprintVersion(File file, String blueprintId, String versionId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        obj.add("id", new JSON.JsonBuilder().kv("blueprintId", blueprintId).kv("versionId", versionId).get());
        return obj;
    }

    private static void upsertBlueprintVersionTrace(JdbcTemplate jdbcTemplate, JsonObject jsonTrace, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
        genericUpsert(
                jdbcTemplate,
                actionId,
                "blueprint_version_traces",
                "blueprint_version_trace_json",
                JSON.json(jsonTrace),
                "blueprint_version_trace_blueprint_id=? and blueprint_version_trace_version_id=?",
                Arrays.asList(blueprintId, versionId),
                "blueprint_version_traces_history",
                "BLUEPRINT_VERSION_TRACE",
                migrationTSMilli);
    }

    public static void upsertBlueprintRoleAssignments(JdbcTemplate jdbcTemplate, File file, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        genericUpsert(
                jdbcTemplate,
                actionId,
                "blueprint_role_assignments",
                "blueprint_role_assignments_json",
                JSON.json(loadBlueprintRoleAssignments(file, blueprintId)),
                "blueprint_role_assignments_blueprint_id=?",
                Collections.singletonList(blueprintId),
                "blueprint_role_assignments_history",
                "BLUEPRINT_ROLE_ASSIGNMENTS",
                migrationTSMilli);
    }

    private static JsonObject loadBlueprintRoleAssignments(File file, String blueprintId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        obj.addProperty("blueprintId", blueprintId);
        return obj;
    }

    /**
     * Unlike the other upserts this takes an object that is already loaded, such as the one
     * returned by loadBlueprintPermissionsAndRemovePermissionsForDeletedRoles, and adding
     * blueprintId changes that caller's object in place.
     */
    public static void upsertBlueprintPermissions(JdbcTemplate jdbcTemplate, JsonObject obj, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        genericUpsert(
                jdbcTemplate,
                actionId,
                "blueprint_permissions",
                "blueprint_permissions_json",
                JSON.json(addBlueprintIdToBlueprintRolePermissions(obj, blueprintId)),
                "blueprint_permissions_blueprint_id=?",
                Collections.singletonList(blueprintId),
                "blueprint_permissions_history",
                "BLUEPRINT_PERMISSIONS",
                migrationTSMilli);
    }

    private static JsonObject addBlueprintIdToBlueprintRolePermissions(JsonObject obj, String blueprintId) throws IOException {
        obj.addProperty("blueprintId", blueprintId);
        return obj;
    }

    public static JsonObject loadBlueprintPermissionsAndRemovePermissionsForDeletedRoles(File file, Set<String> existingRoles) throws IOException {
        JsonObject defaultBlueprintRolePermissions = loadJsonFromFile(file);
        // Keys are removed from a deep copy while the loop walks the original's key set, so the
        // iteration never sees its own collection change.
        JsonObject blueprintPermissionsToUpsert = defaultBlueprintRolePermissions.deepCopy();
        // remove permissions for roles that are not in existingRoles
        if (defaultBlueprintRolePermissions.has("rolePermissions") && defaultBlueprintRolePermissions.get("rolePermissions").isJsonObject()) {
            Set<String> defaultRoles = defaultBlueprintRolePermissions.getAsJsonObject("rolePermissions").keySet();
            for (String defaultRole : defaultRoles) {
                // Example: rolePermissions {"admin":…, "legacy":…} with existingRoles {"admin"}
                // keeps only admin; a role present in existingRoles but absent from the file is
                // not added.
                if (!existingRoles.contains(defaultRole)) {
                    blueprintPermissionsToUpsert.getAsJsonObject("rolePermissions").remove(defaultRole);
                }
            }
        } else {
            // Without a rolePermissions object there is nothing to filter, so the parsed file is
            // returned as it is.
            return defaultBlueprintRolePermissions;
        }
        return blueprintPermissionsToUpsert;
    }

    public static void upsertBlueprintVersionSignoffConfigurations(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
        genericUpsert(
                jdbcTemplate,
                actionId,
                "blueprint_version_signoff_configurations",
                "blueprint_version_signoff_configurations_json",
                JSON.json(loadBlueprintVersionSignoffConfigurations(file, blueprintId, versionId)),
                "blueprint_version_signoff_configurations_blueprint_id=? AND blueprint_version_signoff_configurations_version_id=?",
                Arrays.asList(blueprintId, versionId),
                "blueprint_version_signoff_configurations_history",
                "BLUEPRINT_VERSION_SIGNOFF_CONFIGURATIONS",
                migrationTSMilli);
    }

    private static JsonObject loadBlueprintVersionSignoffConfigurations(File file, String blueprintId, String versionId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        obj.add("blueprintVersionId", new JSON.JsonBuilder().kv("blueprintId", blueprintId).kv("versionId", versionId).get());
        return obj;
    }

    public static void upsertDefaultBlueprintPermissionsGovernConfiguration(JdbcTemplate jdbcTemplate, File file, long actionId, long migrationTSMilli) throws IOException {
        // This does not go through genericUpsert because this table keys rows by an explicit
        // configuration_item_id column, which must be written on insert and also recorded in the
        // history row.
        String confId = "default-blueprint-permissions";
        String jsonStr = JSON.json(loadDefaultBlueprintPermissionsGovernConfiguration(file));
        String revisionType;
        if (entityExists(jdbcTemplate, "SELECT 1 FROM govern_configuration WHERE configuration_item_id=?", confId)) {
            jdbcTemplate.update("UPDATE govern_configuration SET configuration_item_json=(?::jsonb) WHERE configuration_item_id=?", jsonStr, confId);
            revisionType = "UPDATE";
        } else {
            jdbcTemplate.update("INSERT INTO govern_configuration(configuration_item_id, configuration_item_json) VALUES(?, ?::jsonb)", confId, jsonStr);
            revisionType = "ADD";
        }
        // The history row is written after either branch and repeats the configuration id
        // alongside the revision and the new JSON.
        jdbcTemplate.update("INSERT INTO govern_configuration_history(_revision_json, configuration_item_id, configuration_item_json) VALUES(?::jsonb, ?, ?::jsonb)",
                buildRevisionObject(jdbcTemplate, actionId, revisionType, "GOVERN_CONFIGURATION", migrationTSMilli),
                confId,
                jsonStr);
    }

    private static JsonObject loadDefaultBlueprintPermissionsGovernConfiguration(File file) throws IOException {
        return new JSON.JsonBuilder()
                .kv("type", "default-blueprint-permissions")
                .kv("defaultBlueprintPermissions", loadJsonFromFile(file))
                .get();
    }

    public static void upsertRoles(JdbcTemplate jdbcTemplate, File file, long actionId, long migrationTSMilli) throws IOException {
        for (JsonObject roleJson : loadRoles(file)) {
            // The role id is read from each element's id field; for an element without one, get
            // returns null and getAsString throws NullPointerException, stopping the loop with the
            // earlier roles already written.
            String roleId = roleJson.get("id").getAsString();
            genericUpsert(
                    jdbcTemplate,
                    actionId,
                    "roles",
                    "role_json",
                    JSON.json(roleJson),
                    "role_id=?",
                    Collections.singletonList(roleId),
                    "roles_history",
                    "ROLE",
                    migrationTSMilli);
        }
    }

    private static List<JsonObject> loadRoles(File file) throws IOException {
        return Arrays.asList(JSON.parse(readFile(file), JsonObject[].class));
    }

    static JsonObject loadJsonFromFile(File file) throws IOException {
        return JSON.parse(readFile(file), JsonObject.class);
    }

    private static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String buildRevisionObject(JdbcTemplate jdbcTemplate, long actionId, String revisionType, String entityType, long migrationTSMilli) {
        // Each call takes a new value from history_revisions_seq, so every history row gets its
        // own revision id even when many rows share one actionId. The result is returned already
        // serialised because it is bound straight into a ?::jsonb placeholder.
        Long revisionId = jdbcTemplate.queryForObject("SELECT nextval('history_revisions_seq')", Long.class);
        JsonObject revisionObject = new JSON.JsonBuilder()
                .kv("id", revisionId)
                .kv("actionId", actionId)
                .kv("user", null)
                .kv("timestamp", migrationTSMilli)
                .kv("operation", revisionType)
                .kv("entityType", entityType)
                .get();
        return JSON.json(revisionObject);
    }

    static void genericUpsert(
            JdbcTemplate jdbcTemplate,
            long actionId,
            String table,
            String jsonCol,
            String jsonStr,
            String cond,
            List<Object> condArgs,
            String historyTable,
            String entityType,
            long migrationTSMilli) {
        String revisionType;
        // Existence is checked with the caller's condition, e.g. cond
        // "blueprint_version_blueprint_id=? and blueprint_version_version_id=?" with condArgs
        // ["bp1","v2"]. table and cond become part of the SQL text, while the values go through
        // placeholders.
        if (entityExists(jdbcTemplate,
                String.format("SELECT 1 FROM %s WHERE %s", table, cond),
                condArgs.toArray())
        ) {
            // The SET placeholder comes before those in WHERE, so the JSON is bound ahead of the
            // condition arguments, giving ["{…}","bp1","v2"].
            ArrayList<Object> args = new ArrayList<>();
            args.add(jsonStr);
            args.addAll(condArgs);
            jdbcTemplate.update(String.format("UPDATE %s SET %s=(?::jsonb) WHERE %s", table, jsonCol, cond), args.toArray());
            revisionType = "UPDATE";
        } else {
            // The insert writes only the JSON column; the condition arguments are not bound here.
            jdbcTemplate.update(String.format("INSERT INTO %s(%s) VALUES(?::jsonb)", table, jsonCol), jsonStr);
            revisionType = "ADD";
        }
        // The history row stores the same JSON string that was just written, with a revision whose
        // operation is ADD or UPDATE depending on which branch ran.
        jdbcTemplate.update(String.format("INSERT INTO %s(_revision_json, %s) VALUES(?::jsonb, ?::jsonb)", historyTable, jsonCol),
                buildRevisionObject(jdbcTemplate, actionId, revisionType, entityType, migrationTSMilli),
                jsonStr);
    }

    private static boolean entityExists(JdbcTemplate jdbcTemplate, String sql, Object... args) {
        // Any returned row counts as existing whatever its value; the callers select 1, so only
        // whether a row came back matters.
        List<?> exists = jdbcTemplate.queryForList(sql, Object.class, args);
        return CollectionUtils.isNotEmpty(exists);
    }
}
