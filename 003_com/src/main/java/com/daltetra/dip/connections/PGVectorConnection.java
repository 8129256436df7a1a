/*
 * Exposes PostgreSQL tables that hold pgvector columns as vector-store indexes. It also derives a
 * knowledge-bank field schema for those tables from information_schema and from sampled JSON
 * values. Every database operation gets connection data from the wrapped PostgreSQL connection for
 * the given auth context and project, opens its own short-lived JDBC connection, and closes it in
 * try-with-resources. Schema discovery runs in steps: it reads the column metadata, maps the
 * types, infers nested JSON object fields from up to 100 sampled rows, strips internal metadata
 * keys, and lifts bag-of-words keys into top-level filterable fields. Separately, the JDBC URL and
 * properties are rewritten into a single postgresql+psycopg connection URL.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.KnowledgeBankCodes;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Vector-store connection backed by a PostgreSQL connection that holds the credentials, naming
 * rules and JDBC settings; this class holds no other state.
 */
public class PGVectorConnection implements VectorStoreConnection {

    /**
     * Last fallback for the schema when neither an explicit schema nor the naming rule yields a
     * non-blank name after variable expansion.
     */
    private static final String DEFAULT_SCHEMA_NAME = "public";
    /**
     * Compared with information_schema udt_name; a column reports this name when its type is the
     * pgvector vector type.
     */
    private static final String PGVECTOR_UDT_NAME = "vector";
    /**
     * Nested JSON keys shaped like DKU_BOW_<name>__<suffix> are turned into a bag-of-words field
     * called <name>.
     */
    private static final String DKU_BOW_PREFIX = "DKU_BOW_";
    /**
     * Security metadata is hidden from the schema, whether it is a top-level column or a nested
     * JSON key: the exact name here or any name starting with the token prefix below.
     */
    private static final String DKU_SECURITY_TOKENS_COLUMN = "DKU_SECURITY_TOKENS";
    private static final String DKU_SECURITY_TOKEN_PREFIX = "DKU_SECURITY_TOKEN_";

    private final PostgreSQLConnection postgresConnection;

    public PGVectorConnection(PostgreSQLConnection postgresConnection) {
        this.postgresConnection = postgresConnection;
    }

    @Override
    public RetrievableKnowledge.VectorStoreType getVectorStoreType() {
        return RetrievableKnowledge.VectorStoreType.PGVECTOR;
    }

    @Override
    public String getConnectionName() {
        return postgresConnection.getConnectionName();
    }

    /**
     * Checks for the extension by trying to create it, so a successful check leaves the extension
     * installed in the connected database.
     */
    public void checkPgvectorExtensionAvailable(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        try {
            createPgvectorExtension(authCtx, projectKey);
        } catch (SQLException e) {
            // Only SQLState 0A000 becomes the coded "extension not available" error; any other SQL
            // failure is rethrown unchanged so its original cause stays visible.
            if (check_error_code(e)) {
                throw new CodedException(KnowledgeBankCodes.ERROR_KNOWLEDGE_BANK_PGVECTOR_EXTENSION_NOT_AVAILABLE,
                    "The pgvector extension is not available on PostgreSQL connection '" + postgresConnection.name 
                        + "'. Ask an administrator to install it on the PostgreSQL server", e);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless once the extension exists; the explicit commit
     * is needed for the DDL to persist if the wrapper does not auto-commit.
     */
    public void createPgvectorExtension(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        try (SQLConnectionProvider.SQLConnectionWrapper connection = SQLConnectionProvider.newConnection(
                postgresConnection.getConnectionData_NT(authCtx, projectKey), authCtx, projectKey)) {
            connection.createStatement().execute("CREATE EXTENSION IF NOT EXISTS vector");
            connection.commit();
        }
    }

    /**
     * 0A000 is the standard SQLState class for "feature not supported".
     */
    private static boolean check_error_code(SQLException e) {
        String postgres_feature_not_supported_error_code = "0A000";
        return postgres_feature_not_supported_error_code.equals(e.getSQLState());
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        // Passing null for the schema makes the lookup fall back to the naming rule schema or to
        // "public".
        return listIndexes(authCtx, projectKey, null, null);
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey,
                                           @Nullable String catalog, @Nullable String schema) throws Exception {
        // The catalog argument plays no part in the query; only the resolved schema narrows the
        // search.
        String schemaName = getResolvedSchemaName(authCtx, projectKey, schema);
        // Lists each base table in the schema that has at least one vector column. DISTINCT
        // collapses tables with several vector columns into one entry, and the table_type join
        // leaves out views. The results are ordered by name.
        String query = "SELECT DISTINCT c.table_name\n" +
            "FROM information_schema.columns c\n" +
            "JOIN information_schema.tables t\n" +
            "  ON t.table_schema = c.table_schema\n" +
            " AND t.table_name = c.table_name\n" +
            "WHERE c.table_schema = ?\n" +
            "  AND c.udt_name = ?\n" +
            "  AND t.table_type = 'BASE TABLE'\n" +
            "ORDER BY c.table_name\n";
        List<IndexListItem> indexes = new ArrayList<>();
        try (SQLConnectionProvider.SQLConnectionWrapper wrapper = SQLConnectionProvider.newConnection(
                 postgresConnection.getConnectionData_NT(authCtx, projectKey), authCtx, projectKey);
             PreparedStatement statement = wrapper.prepareStatement(query)) {
            statement.setString(1, schemaName);
            statement.setString(2, PGVECTOR_UDT_NAME);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String tableName = resultSet.getString(1);
                    // Blank table names are dropped, so the result holds only usable index names
                    // and may be empty.
                    if (!StringUtils.isBlank(tableName)) {
                        indexes.add(new IndexListItem(tableName));
                    }
                }
            }
        }
        return indexes;
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, @Nullable String projectKey,
                                                                   String indexName) throws Exception {
        return getKnowledgeBankSchema(authCtx, projectKey, indexName, null, null);
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, @Nullable String projectKey,
                                                                   String indexName, @Nullable String catalog,
                                                                   @Nullable String schema) throws Exception {
        // A blank index name returns an empty list without opening a connection.
        if (StringUtils.isBlank(indexName)) {
            return new ArrayList<>();
        }
        String schemaName = getResolvedSchemaName(authCtx, projectKey, schema);
        // Columns come back in ordinal_position order, and that order is kept in the returned
        // field list; bag-of-words fields are appended after them.
        String query = "SELECT column_name,\n" +
            "       data_type,\n" +
            "       udt_name\n" +
            "FROM information_schema.columns\n" +
            "WHERE table_schema = ?\n" +
            "  AND table_name = ?\n" +
            "ORDER BY ordinal_position\n";
        List<RetrievableKnowledge.Field> columns = new ArrayList<>();
        List<String> jsonColumnNames = new ArrayList<>();
        // Keyed by bag-of-words name and insertion-ordered, so a name found in several JSON
        // columns yields one field, the first one found.
        Map<String, RetrievableKnowledge.Field> bagOfWordsColumns = new LinkedHashMap<>();
        try (SQLConnectionProvider.SQLConnectionWrapper wrapper = SQLConnectionProvider.newConnection(
                 postgresConnection.getConnectionData_NT(authCtx, projectKey), authCtx, projectKey);
             PreparedStatement statement = wrapper.prepareStatement(query)) {
            statement.setString(1, schemaName);
            statement.setString(2, indexName);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String columnName = resultSet.getString("column_name");
                    String dataType = resultSet.getString("data_type");
                    String udtName = resultSet.getString("udt_name");
                    // Security token columns are skipped before type mapping, so they never appear
                    // as fields, not even as filterable ones.
                    if (isInternalSecurityMetadataColumn(columnName)) {
                        continue;
                    }
                    // The field is null only when the column name is blank, so such rows are
                    // silently dropped.
                    RetrievableKnowledge.Field field = toKnowledgeBankField(columnName, dataType, udtName);
                    if (field != null) {
                        columns.add(field);
                        // The data_type check keys on "json" or "jsonb", so these columns go to
                        // sampling even though their mapped type, OBJECT, carries no sub-fields
                        // yet.
                        if (isJsonType(dataType)) {
                            jsonColumnNames.add(columnName);
                        }
                    }
                }
            }
        }
        // Sampling runs only if at least one JSON column exists, which avoids an extra query for
        // tables without JSON.
        if (!jsonColumnNames.isEmpty()) {
            Map<String, List<SchemaColumn>> inferredObjectFieldsByColumn =
                inferJsonObjectFieldsFromSamples(authCtx, projectKey, schemaName, indexName, jsonColumnNames);
            // Name lookup for attaching the inferred sub-fields; column names are unique within a
            // PostgreSQL table, so no entry is overwritten.
            Map<String, RetrievableKnowledge.Field> fieldsByName = new LinkedHashMap<>();
            for (RetrievableKnowledge.Field column : columns) {
                fieldsByName.put(column.getName(), column);
            }
            inferredObjectFieldsByColumn.forEach((columnName, inferredObjectFields) -> {
                // This call removes security and bag-of-words keys from the inferred list in
                // place, and it must run before the remaining fields are attached below. Otherwise
                // internal keys would show up as nested object fields.
                extractInternalMetadataFields(inferredObjectFields).forEach(bagOfWordsField -> bagOfWordsColumns.putIfAbsent(bagOfWordsField.getName(), bagOfWordsField));
                RetrievableKnowledge.Field field = fieldsByName.get(columnName);
                // A JSON column with no object-valued samples keeps its objectFields unset instead
                // of getting an empty list.
                if (field != null && !inferredObjectFields.isEmpty()) {
                    field.objectFields = getUnfilterableObjectFields(inferredObjectFields);
                }
            });
        }
        // Bag-of-words fields come last, after every real column.
        columns.addAll(bagOfWordsColumns.values());
        return columns;
    }

    /**
     * Returns the text between the prefix and the first "__" found after it, e.g.
     * "DKU_BOW_tags__x1" yields "tags"; it returns null for names without the prefix or without a
     * later separator, e.g. "DKU_BOW_tags".
     */
    private static @Nullable String getBagOfWordsColumnName(@Nullable String columnName) {
        if (StringUtils.isBlank(columnName) || !columnName.startsWith(DKU_BOW_PREFIX)) {
            return null;
        }
        // The search starts after the prefix, so an underscore pair inside the prefix itself can
        // never act as the separator.
        int separatorIndex = columnName.indexOf("__", DKU_BOW_PREFIX.length());
        if (separatorIndex < 0) {
            return null;
        }
        return columnName.substring(DKU_BOW_PREFIX.length(), separatorIndex);
    }

    /**
     * Bag-of-words values are exposed as a filterable array of strings, tagged with a meaning so
     * they can be told apart from ordinary arrays.
     */
    private static RetrievableKnowledge.Field createBagOfWordsField(String columnName) {
        RetrievableKnowledge.Field field =
            new RetrievableKnowledge.Field(SchemaColumn.simpleArray(columnName, Type.STRING)).withFilterable(true);
        field.setMeaning("BagOfWordsMeaning");
        return field;
    }

    @VisibleForTesting
    static List<RetrievableKnowledge.Field> extractInternalMetadataFields(List<SchemaColumn> objectFields) {
        // The early return keeps removeIf off empty immutable lists, such as the List.of()
        // produced for JSON columns that never held an object sample.
        if (objectFields.isEmpty()) {
            return List.of();
        }
        Map<String, RetrievableKnowledge.Field> bagOfWordsFields = new LinkedHashMap<>();
        // Returning true drops the key from the object fields; bag-of-words keys are dropped as
        // nested fields and reappear as top-level fields through the map.
        objectFields.removeIf(field -> {
            if (isInternalSecurityMetadataColumn(field.getName())) {
                return true;
            }
            String bagOfWordsColumnName = getBagOfWordsColumnName(field.getName());
            if (bagOfWordsColumnName == null) {
                return false;
            }
            bagOfWordsFields.computeIfAbsent(bagOfWordsColumnName, ignored -> createBagOfWordsField(bagOfWordsColumnName));
            return true;
        });
        return new ArrayList<>(bagOfWordsFields.values());
    }

    private static boolean isInternalSecurityMetadataColumn(@Nullable String columnName) {
        return StringUtils.equals(columnName, DKU_SECURITY_TOKENS_COLUMN)
            || StringUtils.startsWith(columnName, DKU_SECURITY_TOKEN_PREFIX);
    }

    @VisibleForTesting
    static List<SchemaColumn> getUnfilterableObjectFields(List<SchemaColumn> objectFields) {
        return objectFields.stream()
            .map(PGVectorConnection::getUnfilterableObjectField)
            .<SchemaColumn>map(f -> f)
            .toList();
    }

    private static RetrievableKnowledge.Field getUnfilterableObjectField(SchemaColumn objectField) {
        RetrievableKnowledge.Field field = new RetrievableKnowledge.Field(objectField).withFilterable(false);
        // Recursion follows nested objectFields, so deeper levels are copied and marked not
        // filterable in the same way.
        if (objectField.objectFields != null) {
            field.objectFields = getUnfilterableObjectFields(objectField.objectFields);
        }
        return field;
    }

    /**
     * Reads at most 100 rows in which any JSON column is non-null and merges every object value
     * into one schema tree per column. It returns each column's inferred top-level fields, or an
     * empty list when no object sample was seen.
     */
    private Map<String, List<SchemaColumn>> inferJsonObjectFieldsFromSamples(
            AuthCtx authCtx,
            @Nullable String projectKey,
            String schemaName,
            String indexName,
            List<String> jsonColumnNames) throws Exception {
        // Each root is a throwaway OBJECT field that collects merged sub-fields; only its
        // objectFields list leaves this method.
        Map<String, RetrievableKnowledge.Field> inferredRootsByColumn = new LinkedHashMap<>();
        for (String columnName : jsonColumnNames) {
            inferredRootsByColumn.put(columnName, new RetrievableKnowledge.Field(columnName, Type.OBJECT).withFilterable(false));
        }

        StringJoiner selectedColumns = new StringJoiner(", ");
        StringJoiner whereClause = new StringJoiner(" OR ");
        // Identifiers are quoted because they are spliced into SQL text rather than bound; the
        // same order feeds both the select list and the result-set indexes read below.
        for (String columnName : jsonColumnNames) {
            String quoted = quoteIdentifier(columnName);
            selectedColumns.add(quoted);
            whereClause.add(quoted + " IS NOT NULL");
        }

        // For columns meta and extra of public.docs this produces: SELECT "meta", "extra" FROM
        // "public"."docs" WHERE "meta" IS NOT NULL OR "extra" IS NOT NULL LIMIT ?
        String sampleQuery = String.format(
            "SELECT %s FROM %s.%s WHERE %s LIMIT ?",
            selectedColumns,
            quoteIdentifier(schemaName),
            quoteIdentifier(indexName),
            whereClause
        );

        try (SQLConnectionProvider.SQLConnectionWrapper wrapper = SQLConnectionProvider.newConnection(
                    postgresConnection.getConnectionData_NT(authCtx, projectKey), authCtx, projectKey);
             PreparedStatement statement = wrapper.prepareStatement(sampleQuery)) {
            // The sample size of 100 rows is bound as the only parameter; identifiers cannot be
            // bound and are quoted instead.
            statement.setInt(1, 100);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Result columns are 1-based and follow jsonColumnNames order, so index i + 1
                    // belongs to jsonColumnNames.get(i).
                    for (int i = 0; i < jsonColumnNames.size(); i++) {
                        String columnName = jsonColumnNames.get(i);
                        String rawJsonValue = resultSet.getString(i + 1);
                        // A row matched by the OR clause can still hold null or blank text in this
                        // particular column, so such cells are skipped.
                        if (StringUtils.isBlank(rawJsonValue)) {
                            continue;
                        }
                        mergeJsonObjectSchema(inferredRootsByColumn.get(columnName), rawJsonValue);
                    }
                }
            }
        }

        Map<String, List<SchemaColumn>> inferredObjectFieldsByColumn = new LinkedHashMap<>();
        // A root whose objectFields were never created, because no sample was a JSON object, maps
        // to an immutable empty list.
        inferredRootsByColumn.forEach((columnName, rootColumn) ->
            inferredObjectFieldsByColumn.put(columnName, rootColumn.objectFields == null ? List.of() : rootColumn.objectFields));
        return inferredObjectFieldsByColumn;
    }

    /**
     * Values that fail to parse, or that parse to an array, primitive or null, are ignored, so one
     * bad row cannot abort schema discovery.
     */
    private static void mergeJsonObjectSchema(RetrievableKnowledge.Field rootColumn, String rawJsonValue) {
        JsonElement jsonElement;
        try {
            jsonElement = JSON.gson().fromJson(rawJsonValue, JsonElement.class);
        } catch (Exception e) {
            return;
        }
        if (jsonElement == null || !jsonElement.isJsonObject()) {
            return;
        }
        mergeJsonObjectIntoField(rootColumn, jsonElement.getAsJsonObject());
    }

    /**
     * Merges keys recursively: each key finds or creates a child field, and object values descend
     * into that child. For example, {"a":{"b":true}} creates a as OBJECT with child b as BOOLEAN.
     */
    private static void mergeJsonObjectIntoField(SchemaColumn parentColumn, JsonObject jsonObject) {
        if (parentColumn.objectFields == null) {
            parentColumn.objectFields = new ArrayList<>();
        }
        for (Map.Entry<String, JsonElement> jsonEntry : jsonObject.entrySet()) {
            String fieldName = jsonEntry.getKey();
            JsonElement jsonValue = jsonEntry.getValue();
            // The type is inferred from this sample only; how it combines with earlier samples is
            // decided in getOrCreateInferredObjectField.
            SchemaColumn field = getOrCreateInferredObjectField(parentColumn.objectFields, fieldName, inferJsonType(jsonValue));
            // Only object values recurse; array contents are not inspected, so an array field
            // never gets sub-fields.
            if (jsonValue != null && jsonValue.isJsonObject()) {
                mergeJsonObjectIntoField(field, jsonValue.getAsJsonObject());
            }
        }
    }

    /**
     * Matching is by exact key name. A key first seen as a scalar and later as an object is
     * upgraded to OBJECT; for example, {"a":1} then {"a":{"b":2}} ends with a as OBJECT holding b.
     * Any other type conflict keeps the first type seen.
     */
    private static SchemaColumn getOrCreateInferredObjectField(List<SchemaColumn> objectFields, String fieldName, Type inferredType) {
        for (int i = 0; i < objectFields.size(); i++) {
            SchemaColumn existing = objectFields.get(i);
            if (!fieldName.equals(existing.getName())) {
                continue;
            }
            // The upgraded copy replaces the old entry at the same index, so the order of fields
            // stays that of first appearance.
            if (existing.getType() != Type.OBJECT && inferredType == Type.OBJECT) {
                RetrievableKnowledge.Field upgraded = new RetrievableKnowledge.Field(existing).withFilterable(false);
                upgraded.withType(Type.OBJECT);
                objectFields.set(i, upgraded);
                return upgraded;
            }
            return existing;
        }
        // New keys are appended, so fields appear in the order their keys were first seen across
        // all samples.
        RetrievableKnowledge.Field field = new RetrievableKnowledge.Field(fieldName, inferredType).withFilterable(false);
        objectFields.add(field);
        return field;
    }

    /**
     * Maps a JSON value to a field type: null becomes STRING, and every number, integral or not,
     * becomes DOUBLE, so 3 and 3.5 both infer DOUBLE.
     */
    private static Type inferJsonType(@Nullable JsonElement jsonElement) {
        if (jsonElement == null || jsonElement.isJsonNull()) {
            return Type.STRING;
        }
        if (jsonElement.isJsonObject()) {
            return Type.OBJECT;
        }
        if (jsonElement.isJsonArray()) {
            return Type.ARRAY;
        }
        if (!jsonElement.isJsonPrimitive()) {
            return Type.STRING;
        }
        if (jsonElement.getAsJsonPrimitive().isBoolean()) {
            return Type.BOOLEAN;
        }
        if (jsonElement.getAsJsonPrimitive().isNumber()) {
            return Type.DOUBLE;
        }
        return Type.STRING;
    }

    /**
     * Compares against information_schema data_type values, which are lower-case for these two
     * types.
     */
    private static boolean isJsonType(@Nullable String dataType) {
        return "json".equals(dataType) || "jsonb".equals(dataType);
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b";
     * quoting also keeps the name case-sensitive.
     */
    private static String quoteIdentifier(String value) {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Resolution order: a non-blank override wins, then the naming rule schema name. The chosen
     * value is expanded with connection and user variables, plus project variables when a project
     * key is given. A blank or missing result ends as "public".
     */
    private String getResolvedSchemaName(AuthCtx authCtx, @Nullable String projectKey,
                                         @Nullable String schemaOverride) {
        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = projectKey == null
            ? variablesService.getForConnectionAndUser(postgresConnection, authCtx)
            : variablesService.getForConnectionAndProjectAndUser(postgresConnection, authCtx, projectKey);
        // Blank overrides count as absent, so an empty-string schema argument still falls back to
        // the naming rule.
        String rawSchemaName = StringUtils.defaultIfBlank(
            schemaOverride,
            postgresConnection.params.namingRule == null ? null : postgresConnection.params.namingRule.schemaName);
        // Expansion runs only on a non-null name, so the variables context is built but not used
        // when no schema is configured.
        String expandedSchemaName = rawSchemaName == null ? null : vc.expand(rawSchemaName);
        return StringUtils.defaultIfBlank(expandedSchemaName, DEFAULT_SCHEMA_NAME);
    }

    /**
     * Returns null only for a blank column name; the caller treats null as "skip this column".
     */
    private static RetrievableKnowledge.Field toKnowledgeBankField(@Nullable String columnName,
                                                                   @Nullable String dataType,
                                                                   @Nullable String udtName) {
        if (StringUtils.isBlank(columnName)) {
            return null;
        }
        Type type = mapPgTypeToDssType(dataType, udtName);
        boolean filterable = isFilterableColumn(columnName, dataType, udtName);
        RetrievableKnowledge.Field field;
        // Array columns, including vector columns, become simple arrays whose element type is
        // derived from udt_name.
        if (type == Type.ARRAY) {
            field = new RetrievableKnowledge.Field(SchemaColumn.simpleArray(columnName, mapPgArrayTypeToDssType(udtName)));
        } else {
            field = new RetrievableKnowledge.Field(columnName, type);
        }
        return field.withFilterable(filterable);
    }

    /**
     * A column is filterable only if its type is in the allow-list and its name has only letters,
     * digits and underscores; a text column named my-col is therefore not filterable.
     */
    private static boolean isFilterableColumn(String columnName, @Nullable String dataType, @Nullable String udtName) {
        return isKnownFilterablePgType(dataType, udtName) && columnName.codePoints().allMatch(cp -> Character.isLetterOrDigit(cp) || cp == '_');
    }

    /**
     * Booleans, dates, timestamps, JSON and arrays are absent from this list and are never
     * filterable; vector columns are excluded first, whatever their data_type.
     */
    private static boolean isKnownFilterablePgType(@Nullable String dataType, @Nullable String udtName) {
        if (StringUtils.isBlank(dataType) || PGVECTOR_UDT_NAME.equals(udtName)) {
            return false;
        }
        return switch (dataType) {
            case "smallint", "integer", "bigint",
                    "real", "double precision", "numeric", "decimal",
                    "character varying", "character", "text", "uuid" -> true;
            default -> false;
        };
    }

    /**
     * The udt_name check must come first: information_schema reports extension types such as
     * vector with data_type "USER-DEFINED", which would otherwise fall to the STRING default.
     */
    private static Type mapPgTypeToDssType(@Nullable String dataType, @Nullable String udtName) {
        if (PGVECTOR_UDT_NAME.equals(udtName)) {
            return Type.ARRAY;
        }
        if (StringUtils.isBlank(dataType)) {
            return Type.OBJECT;
        }
        return switch (dataType) {
            case "boolean" -> Type.BOOLEAN;
            case "smallint" -> Type.SMALLINT;
            case "integer" -> Type.INT;
            case "bigint" -> Type.BIGINT;
            case "real" -> Type.FLOAT;
            case "double precision", "numeric", "decimal" -> Type.DOUBLE;
            case "date" -> Type.DATEONLY;
            case "timestamp without time zone" -> Type.DATETIMENOTZ;
            case "timestamp with time zone" -> Type.DATE;
            case "character varying", "character", "text", "uuid",
                 "time without time zone", "time with time zone" -> Type.STRING;
            // information_schema reports every array column with data_type "ARRAY"; its element
            // type is recovered from udt_name by mapPgArrayTypeToDssType.
            case "ARRAY" -> Type.ARRAY;
            case "json", "jsonb" -> Type.OBJECT;
            default -> Type.STRING;
        };
    }

    /**
     * PostgreSQL array udt names are the element type name with a leading underscore, e.g. _int4
     * for integer[]. Vector components map to DOUBLE, and unlisted element types to STRING.
     */
    private static Type mapPgArrayTypeToDssType(@Nullable String udtName) {
        if (StringUtils.isBlank(udtName)) {
            return Type.STRING;
        }
        return switch (udtName) {
            case PGVECTOR_UDT_NAME -> Type.DOUBLE;
            case "_bool" -> Type.BOOLEAN;
            case "_int2" -> Type.SMALLINT;
            case "_int4" -> Type.INT;
            case "_int8" -> Type.BIGINT;
            case "_float4" -> Type.FLOAT;
            case "_float8", "_numeric" -> Type.DOUBLE;
            case "_date" -> Type.DATEONLY;
            case "_timestamp" -> Type.DATETIMENOTZ;
            case "_timestamptz" -> Type.DATE;
            default -> Type.STRING;
        };
    }

    /**
     * Adds the resolved connection URL under "pgvectorConnection"; when no JDBC URL is configured
     * the value is null, which Gson stores as JSON null.
     */
    void addResolvedParams(JsonObject resolvedObj, AuthCtx authCtx, @Nullable String projectKey)
            throws DKUSecurityException, SQLException {
        resolvedObj.addProperty("pgvectorConnection", getResolvedPgvectorConnectionInfo(authCtx, projectKey));
    }

    private String getResolvedPgvectorConnectionInfo(AuthCtx authCtx, @Nullable String projectKey)
            throws DKUSecurityException, SQLException {
        SQLConnectionProvider.ResolvedJDBCInfo jdbcInfo =
            postgresConnection.getConnectionData_NT(authCtx, projectKey).getResolvedJdbcInfo(authCtx, projectKey);
        if (StringUtils.isBlank(jdbcInfo.url)) {
            return null;
        }
        // Only the PostgreSQL JDBC prefix is accepted; URLs for any other driver are rejected.
        if (!jdbcInfo.url.startsWith("jdbc:postgresql:")) {
            throw new SQLException("Unsupported PostgreSQL JDBC URL for pgvector: " + jdbcInfo.url);
        }
        URI postgreSQLUri;
        try {
            postgreSQLUri = new URI(jdbcInfo.url.substring("jdbc:".length()));
        } catch (URISyntaxException e) {
            throw new SQLException("Invalid PostgreSQL JDBC URL for pgvector: " + jdbcInfo.url, e);
        }
        // Forms without a host, such as jdbc:postgresql:kb, parse without error but have no host,
        // so they are rejected here.
        if (StringUtils.isBlank(postgreSQLUri.getHost())) {
            throw new SQLException("Unsupported PostgreSQL JDBC URL for pgvector: missing host in " + jdbcInfo.url);
        }
        // Only the scheme is replaced; host, port, path and the existing query string are carried
        // over from the parsed URI.
        URIBuilder uriBuilder = new URIBuilder(postgreSQLUri)
            .setScheme("postgresql+psycopg");
        // Credentials move from the JDBC properties into the URL user info; when the user is
        // blank, the password is not added either.
        String user = jdbcInfo.properties.getProperty("user");
        if (StringUtils.isNotBlank(user)) {
            uriBuilder.setUserInfo(user, jdbcInfo.properties.getProperty("password"));
        }
        addPgvectorQueryParams(uriBuilder, jdbcInfo.properties);
        try {
            return uriBuilder.build().toString();
        } catch (URISyntaxException e) {
            throw new SQLException("Failed to build pgvector connection info from JDBC URL: " + jdbcInfo.url, e);
        }
    }

    /**
     * Rebuilds the query string from the URL's own parameters followed by the JDBC properties. A
     * property with the same name replaces the URL value, and user and password are left out
     * because they already sit in the user info.
     */
    private static void addPgvectorQueryParams(URIBuilder uriBuilder, Properties properties) {
        Map<String, String> mergedQueryParams = new LinkedHashMap<>();
        for (NameValuePair queryParam : uriBuilder.getQueryParams()) {
            mergedQueryParams.put(queryParam.getName(), queryParam.getValue());
        }
        // stringPropertyNames returns a set, so the order of property-derived parameters is not
        // fixed.
        for (String propertyName : properties.stringPropertyNames()) {
            if ("user".equals(propertyName) || "password".equals(propertyName)) {
                continue;
            }
            mergedQueryParams.put(propertyName, properties.getProperty(propertyName));
        }
        List<NameValuePair> allParams = new ArrayList<>();
        for (Map.Entry<String, String> entry : mergedQueryParams.entrySet()) {
            allParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        // setParameters replaces the whole query, which is why the URL's original parameters were
        // copied into the map first.
        uriBuilder.setParameters(allParams);
    }

	/**
	 * Connection description that carries only the name, the store type and the dataset-name
	 * prefix and suffix used for table naming.
	 */
	public static class SanitisedPostgresConnectionForKB extends SanitisedConnectionForKB {
		String tableNameDatasetNamePrefix;
		String tableNameDatasetNameSuffix;

		SanitisedPostgresConnectionForKB(String connectionName, RetrievableKnowledge.VectorStoreType vectorStoreType) {
			super(connectionName, vectorStoreType);
		}
	}

    /**
     * Copies only the connection name, store type and naming prefix and suffix; without a naming
     * rule, both naming fields stay null.
     */
    @Override
	public SanitisedPostgresConnectionForKB getSanitisedConnection() {
		SanitisedPostgresConnectionForKB connection = new SanitisedPostgresConnectionForKB(getConnectionName(), getVectorStoreType());

		if (postgresConnection.params.namingRule != null) {
			connection.tableNameDatasetNamePrefix = postgresConnection.params.namingRule.tableNameDatasetNamePrefix;
			connection.tableNameDatasetNameSuffix = postgresConnection.params.namingRule.tableNameDatasetNameSuffix;
		}
		return connection;
	}
}
