/*
 * Loads entity JSON from files, stamps it with the caller's ids and writes it into PostgreSQL
 * jsonb tables with INSERT ... ON CONFLICT DO UPDATE, so running a step twice overwrites the row
 * instead of adding another. Each public upsert method pairs a private loader with runUpsert. The
 * loader reads the file as UTF-8, parses it and sets its id fields, and runUpsert serialises the
 * object once and binds that string to both the insert and the update placeholder. No history or
 * revision rows are written. upsertBlueprintVersion also writes a trace row after the version row,
 * and upsertRoles writes one row per element of a JSON array file.
 */
package com.daltetra.gh.core.services.admin.migrations.utils;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationEntitiesUtilsBetweenV0AndV11000 {
    public static void upsertBlueprint(JdbcTemplate jdbcTemplate, File file, String blueprintId) throws IOException {
        // The row is chosen by the blueprint_id conflict while only the JSON column is written;
        // both ? placeholders receive the same serialised blueprint.
        String upsert = "INSERT INTO blueprints(blueprint_json) VALUES(?::jsonb) ON CONFLICT (blueprint_id) DO UPDATE SET blueprint_json=(?::jsonb)";
        runUpsert(jdbcTemplate, upsert, loadBlueprint(file, blueprintId));
    }

    private static JsonObject loadBlueprint(File file, String blueprintId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        // addProperty replaces any id already in the file, so the caller's id wins; a file holding
        // "id":"old" loaded with blueprintId "bp1" is stored with "id":"bp1".
        obj.addProperty("id", blueprintId);
        return obj;
    }

    public static void upsertBlueprintVersion(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId) throws IOException {
        JsonObject json = loadBlueprintVersion(file, blueprintId, versionId);
        String upsertBPV = "INSERT INTO blueprint_versions(blueprint_version_json) VALUES(?::jsonb) ON CONFLICT (blueprint_version_blueprint_id,blueprint_version_version_id) DO UPDATE SET blueprint_version_json=(?::jsonb)";
        runUpsert(jdbcTemplate, upsertBPV, json);
        // The trace reuses the two-key id object set by loadBlueprintVersion, e.g.
        // {"blueprintId":"bp1","versionId":"v2"}, marks it ACTIVE with no origin version, and is
        // upserted only after the version itself.
        JsonObject jsonTrace = new JSON.JsonBuilder()
                .kv("blueprintVersionId", json.getAsJsonObject("id"))
                .kv("status", "ACTIVE")
                .kv("originVersionId", null)
                .get();
        String upsertTrace = "INSERT INTO blueprint_version_traces(blueprint_version_trace_json) VALUES(?::jsonb) ON CONFLICT(blueprint_version_trace_blueprint_id, blueprint_version_trace_version_id) DO UPDATE SET blueprint_version_trace_json=(?::jsonb)";
        runUpsert(jdbcTemplate, upsertTrace, jsonTrace);
    }

    private static JsonObject loadBlueprintVersion(File file, String blueprintId, String versionId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        // The id is an object holding both keys rather than a string, and upsertBlueprintVersion
        // reads it back with getAsJsonObject, which needs it to be an object.
        obj.add("id", new JSON.JsonBuilder().kv("blueprintId", blueprintId).kv("versionId", versionId).get());
        return obj;
    }

    public static void upsertBlueprintRoleAssignments(JdbcTemplate jdbcTemplate, File file, String blueprintId) throws IOException {
        JsonObject json = loadBlueprintRoleAssignments(file, blueprintId);
        String upsert = "INSERT INTO blueprint_role_assignments(blueprint_role_assignments_json) VALUES(?::jsonb) ON CONFLICT (blueprint_role_assignments_blueprint_id) DO UPDATE SET blueprint_role_assignments_json=(?::jsonb)";
        runUpsert(jdbcTemplate, upsert, json);
    }

    private static JsonObject loadBlueprintRoleAssignments(File file, String blueprintId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        // Role assignments carry the blueprint under blueprintId rather than id; any value already
        // in the file under that key is replaced.
        obj.addProperty("blueprintId", blueprintId);
        return obj;
    }

    public static void upsertBlueprintPermissions(JdbcTemplate jdbcTemplate, File file, String blueprintId) throws IOException {
        JsonObject json = loadBlueprintRolePermissions(file, blueprintId);
        String upsert = "INSERT INTO blueprint_permissions(blueprint_permissions_json) VALUES(?::jsonb) ON CONFLICT (blueprint_permissions_blueprint_id) DO UPDATE SET blueprint_permissions_json=(?::jsonb)";
        runUpsert(jdbcTemplate, upsert, json);
    }

    private static JsonObject loadBlueprintRolePermissions(File file, String blueprintId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        obj.addProperty("blueprintId", blueprintId);
        return obj;
    }

    public static void upsertBlueprintVersionSignoffConfigurations(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId) throws IOException {
        JsonObject json = loadBlueprintVersionSignoffConfigurations(file, blueprintId, versionId);
        String upsert = "INSERT INTO blueprint_version_signoff_configurations(blueprint_version_signoff_configurations_json) VALUES(?::jsonb) ON CONFLICT (blueprint_version_signoff_configurations_blueprint_id, blueprint_version_signoff_configurations_version_id) DO UPDATE SET blueprint_version_signoff_configurations_json=(?::jsonb)";
        runUpsert(jdbcTemplate, upsert, json);
    }

    private static JsonObject loadBlueprintVersionSignoffConfigurations(File file, String blueprintId, String versionId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        // The signoff configuration gets the same two-key object used as a version id, but stored
        // under blueprintVersionId.
        obj.add("blueprintVersionId", new JSON.JsonBuilder().kv("blueprintId", blueprintId).kv("versionId", versionId).get());
        return obj;
    }

    public static void upsertDefaultBlueprintPermissionsGovernConfiguration(JdbcTemplate jdbcTemplate, File file) throws IOException {
        JsonObject json = loadDefaultBlueprintPermissionsGovernConfiguration(file);
        String upsert = "INSERT INTO govern_configuration(configuration_item_id, configuration_item_json) VALUES(?, ?::jsonb) ON CONFLICT (configuration_item_id) DO UPDATE SET configuration_item_json=(?::jsonb)";
        String jsonString = JSON.json(json);
        // This table takes the configuration id as its own column, so there are three
        // placeholders: the fixed id, then the JSON for the insert and again for the update.
        jdbcTemplate.update(upsert, new Object[] {"default-blueprint-permissions", jsonString, jsonString});
    }

    private static JsonObject loadDefaultBlueprintPermissionsGovernConfiguration(File file) throws IOException {
        // The file's content is nested under defaultBlueprintPermissions inside a wrapper whose
        // type equals the row id used when it is stored.
        return new JSON.JsonBuilder()
                .kv("type", "default-blueprint-permissions")
                .kv("defaultBlueprintPermissions", loadJsonFromFile(file))
                .get();
    }

    public static void upsertRoles(JdbcTemplate jdbcTemplate, File file) throws IOException {
        String upsert = "INSERT INTO roles(role_json) VALUES(?::jsonb) ON CONFLICT (role_id) DO UPDATE SET role_json=(?::jsonb)";
        // Each array element is upserted as its own statement; an empty array writes nothing.
        for (JsonObject json : loadRoles(file)) {
            runUpsert(jdbcTemplate, upsert, json);
        }
    }

    private static List<JsonObject> loadRoles(File file) throws IOException {
        // The file must hold a JSON array of objects; Arrays.asList gives a fixed-size list over
        // the parsed array.
        return Arrays.asList(JSON.parse(readFile(file), JsonObject[].class));
    }

    private static JsonObject loadJsonFromFile(File file) throws IOException {
        return JSON.parse(readFile(file), JsonObject.class);
    }

    private static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void runUpsert(JdbcTemplate jdbcTemplate, String upsert, JsonObject json) {
        // Serialised once so that the insert and the update branches store identical text.
        String jsonString = JSON.json(json);
        jdbcTemplate.update(upsert, new Object[] {jsonString, jsonString});
    }
}
