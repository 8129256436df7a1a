/*
 * Describes a connection to a remote Milvus vector store: it holds URL, environment and credential
 * settings, encrypts and decrypts the API key and password, and passes itself to MilvusRestClient
 * to list collections and read their schema. Schema reading maps each Milvus field type, given as
 * a numeric code or a name, to a DSS Type. For JSON fields it then samples rows and infers nested
 * object fields from the values found. Inference merges every sampled object into one tree per
 * column and marks each inferred field unfilterable.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.analysis.ml.vectorstore.MilvusRestClient;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class MilvusConnection extends DSSConnection implements VectorStoreConnection, ConnectionWithEncryptedFields {
    public static final String connectionType = "MilvusRemote";
    /**
     * Numeric type code that isJsonType treats as JSON, matching the 23 -> OBJECT case in
     * mapMilvusTypeToDssType.
     */
    private static final String MILVUS_JSON_TYPE_CODE = "23";

    public enum AuthType {
        APIKEY,
        USER_PASS,
        NONE,
    }

    public static class MilvusConnectionParams extends DkuConnectionParams {
        public String url;
        public String env;
        public AuthType authType;
        public @Nullable String apiKey;
        public @Nullable String user;
        public @Nullable String password;

        /**
         * Returned as-is by getDkuPropertiesInternal and starts empty, so a connection with no
         * properties yields an empty list rather than null.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
    }

    public MilvusConnectionParams params = new MilvusConnectionParams();

    {
        // Runs for every instance after the superclass constructor and before any constructor
        // body, so each Milvus connection starts with the global proxy turned off.
        this.useGlobalProxy = false;
    }

    @Override
    public RetrievableKnowledge.VectorStoreType getVectorStoreType() {
        return RetrievableKnowledge.VectorStoreType.MILVUS_REMOTE;
    }

    @Override
    public String getConnectionName() {
        return this.name ;
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService,
        GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Both secrets are encrypted whatever authType is set; each secret context is labelled
        // with this connection's type, name and the field it protects.
        this.params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(
            DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(this.type, this.name).field("API key").build(),
            this.params.apiKey
        );

        this.params.password = cryptoService.encryptIfNotEncryptedOrEmpty(
            DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(this.type, this.name).field("Password").build(),
            this.params.password
        );
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Mirrors encryptLocalFields field for field, using the caller's secret visibility, so the
        // API key and password come back in the same slots.
        this.params.apiKey = cryptoService.decryptIfEncrypted(
            DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(this.type, this.name).field("API key").build(),
            this.params.apiKey
        );

        this.params.password = cryptoService.decryptIfEncrypted(
            DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(this.type, this.name).field("Password").build(),
            this.params.password
        );
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Checks only when assertions are enabled: the requested class must be BasicCredential or
        // a supertype of it, or the cast below would fail.
        assert(clazz.isAssignableFrom(ICredentialsService.BasicCredential.class));

        ICredentialsService.BasicCredential creds;
        // With APIKEY the user is an empty string and the key travels in the password slot. Every
        // other auth type, NONE included, passes user and password as stored.
        if (this.params.authType == AuthType.APIKEY) {
            creds = new ICredentialsService.BasicCredential("", this.params.apiKey);
        } else {
            creds = new ICredentialsService.BasicCredential(this.params.user, this.params.password);
        }

        return clazz.cast(creds);
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // do nothing
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }

    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testMilvus(authCtx, this);
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        // The client is closed by try-with-resources on both success and failure.
        try (MilvusRestClient client = new MilvusRestClient(this)) {
            return client.listIndexes().stream()
                .map(IndexListItem::new)
                .toList();
        } catch (Exception e) {
            // Any failure, an IOException included, is wrapped in a new IOException, so callers
            // see one exception type.
            throw new IOException(e);
        }
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, @Nullable String projectKey, String indexName) throws Exception {
        // A blank index name returns an empty mutable list without opening a client.
        if (StringUtils.isBlank(indexName)) {
            return new ArrayList<>();
        }

        try (MilvusRestClient client = new MilvusRestClient(this)) {
            List<MilvusRestClient.Field> fields = client.describeCollectionFields(indexName);
            if (fields == null || fields.isEmpty()) {
                return new ArrayList<>();
            }
            List<RetrievableKnowledge.Field> columns = new ArrayList<>();
            List<String> jsonColumnNames = new ArrayList<>();
            // Keeps the collection's field order. Nameless or null fields are dropped, and the
            // names of JSON-typed fields are collected for sampling.
            for (MilvusRestClient.Field field : fields) {
                if (field == null || StringUtils.isBlank(field.name)) {
                    continue;
                }
                RetrievableKnowledge.Field column = toSchemaColumn(field);
                if (column == null) {
                    continue;
                }
                columns.add(column);
                if (isJsonType(field.type)) {
                    jsonColumnNames.add(field.name);
                }
            }
            if (!jsonColumnNames.isEmpty()) {
                // Only the JSON columns are sampled, with 100 passed to the client. The inferred
                // structure is then attached to the matching columns in place.
                mergeInferredJsonObjectFields(columns, client.querySampleFields(indexName, jsonColumnNames, 100));
            }
            return columns;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * For example, type "101" maps to ARRAY, and a blank elementType maps to OBJECT, which is
     * forced to STRING. The result is a string array tagged BagOfWordsMeaning.
     */
    static RetrievableKnowledge.Field toSchemaColumn(MilvusRestClient.Field field) {
        if (field == null || StringUtils.isBlank(field.name)) {
            return null;
        }
        Type type = mapMilvusTypeToDssType(field.type);
        if (type == Type.ARRAY) {
            Type innerType = mapMilvusTypeToDssType(field.elementType);
            // Nested arrays and objects are not modelled inside an array; they fall back to STRING
            // and so also receive the bag-of-words meaning.
            if (innerType == Type.ARRAY || innerType == Type.OBJECT) {
                innerType = Type.STRING;
            }
            RetrievableKnowledge.Field column = new RetrievableKnowledge.Field(SchemaColumn.simpleArray(field.name, innerType));
            if (innerType == Type.STRING) {
                column.setMeaning("BagOfWordsMeaning");
            }
            return column;
        }
        RetrievableKnowledge.Field column = new RetrievableKnowledge.Field(field.name, type);
        // JSON columns come out as OBJECT and are not filterable, whether or not sampling later
        // finds any keys.
        if (isJsonType(field.type)) {
            column.withFilterable(false);
        }
        return column;
    }

    private static boolean isJsonType(@Nullable String milvusType) {
        if (StringUtils.isBlank(milvusType)) {
            return false;
        }
        String t = milvusType.trim();
        // Accepts the code "23" or the name "json" in any case after trimming. Underscores are not
        // stripped here, unlike in mapMilvusTypeToDssType.
        return MILVUS_JSON_TYPE_CODE.equals(t) || "JSON".equals(t.toUpperCase(Locale.ROOT));
    }

    /**
     * Columns are looked up by name, and a repeated name keeps the last column. Inferred entries
     * with no matching column, or with no keys, leave the column untouched.
     */
    private static void mergeInferredJsonObjectFields(List<RetrievableKnowledge.Field> columns, List<Map<String, JsonElement>> sampledRows) {
        Map<String, List<SchemaColumn>> inferredObjectFieldsByColumn = inferJsonObjectFieldsFromSamples(sampledRows);
        Map<String, RetrievableKnowledge.Field> fieldsByName = new LinkedHashMap<>();
        columns.forEach(column -> fieldsByName.put(column.getName(), column));
        inferredObjectFieldsByColumn.forEach((columnName, inferredObjectFields) -> {
            RetrievableKnowledge.Field field = fieldsByName.get(columnName);
            if (field == null || inferredObjectFields.isEmpty()) {
                return;
            }
            field.withFilterable(false);
            // Replaces the column's object fields with a recursively rebuilt list in which every
            // level is unfilterable.
            field.objectFields = getUnfilterableObjectFields(inferredObjectFields);
        });
    }

    @VisibleForTesting
    static Map<String, List<SchemaColumn>> inferJsonObjectFieldsFromSamples(List<Map<String, JsonElement>> sampledRows) {
        Map<String, RetrievableKnowledge.Field> inferredRootsByColumn = new LinkedHashMap<>();
        for (Map<String, JsonElement> sampledRow : sampledRows) {
            for (Map.Entry<String, JsonElement> sampledValue : sampledRow.entrySet()) {
                JsonObject jsonObject = coerceJsonObject(sampledValue.getValue());
                if (jsonObject == null) {
                    continue;
                }
                // One root per column, created on first object seen. Later rows merge into it, so
                // the result is the union of keys across all samples.
                RetrievableKnowledge.Field root = inferredRootsByColumn.computeIfAbsent(
                    sampledValue.getKey(),
                    columnName -> new RetrievableKnowledge.Field(columnName, Type.OBJECT).withFilterable(false));
                mergeJsonObjectIntoField(root, jsonObject);
            }
        }

        Map<String, List<SchemaColumn>> inferredObjectFieldsByColumn = new LinkedHashMap<>();
        // For example, rows {meta: {"a":1}} and {meta: "{\"a\":{\"b\":true}}"} give meta -> [a
        // OBJECT [b BOOLEAN]]: a starts as DOUBLE and is upgraded by the second row.
        inferredRootsByColumn.forEach((columnName, rootColumn) ->
            inferredObjectFieldsByColumn.put(columnName, rootColumn.objectFields == null ? List.of() : rootColumn.objectFields));
        return inferredObjectFieldsByColumn;
    }

    private static @Nullable JsonObject coerceJsonObject(@Nullable JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonObject()) {
            return value.getAsJsonObject();
        }
        // Strings are parsed as JSON. A parse failure, or text that parses to an array or scalar,
        // yields null, so the value is skipped.
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            try {
                JsonElement parsed = JSON.parse(value.getAsString(), JsonElement.class);
                return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Stream.toList returns an unmodifiable list, so these rebuilt lists must not be merged into
     * afterwards.
     */
    private static List<SchemaColumn> getUnfilterableObjectFields(List<SchemaColumn> objectFields) {
        return objectFields.stream()
            .<SchemaColumn>map(MilvusConnection::getUnfilterableObjectField)
            .toList();
    }

    private static RetrievableKnowledge.Field getUnfilterableObjectField(SchemaColumn objectField) {
        RetrievableKnowledge.Field field = new RetrievableKnowledge.Field(objectField).withFilterable(false);
        // Recurses depth-first so nested objects at every level are also rebuilt as unfilterable.
        if (objectField.objectFields != null) {
            field.objectFields = getUnfilterableObjectFields(objectField.objectFields);
        }
        return field;
    }

    private static void mergeJsonObjectIntoField(SchemaColumn parentColumn, JsonObject jsonObject) {
        // The child list is created lazily, so an empty JSON object still leaves an empty,
        // non-null list.
        if (parentColumn.objectFields == null) {
            parentColumn.objectFields = new ArrayList<>();
        }

        for (Map.Entry<String, JsonElement> jsonEntry : jsonObject.entrySet()) {
            String fieldName = jsonEntry.getKey();
            JsonElement jsonValue = jsonEntry.getValue();
            SchemaColumn field = getOrCreateInferredObjectField(parentColumn.objectFields, fieldName, inferJsonType(jsonValue));

            // Only object values are descended into. Arrays are recorded as ARRAY without
            // inspecting their elements.
            if (jsonValue != null && jsonValue.isJsonObject()) {
                mergeJsonObjectIntoField(field, jsonValue.getAsJsonObject());
            }
        }
    }

    private static SchemaColumn getOrCreateInferredObjectField(List<SchemaColumn> objectFields, String fieldName, Type inferredType) {
        // Linear search by name keeps the first-seen order of keys.
        for (int i = 0; i < objectFields.size(); i++) {
            SchemaColumn existing = objectFields.get(i);
            if (!fieldName.equals(existing.getName())) {
                continue;
            }
            // The only type change allowed is an upgrade to OBJECT. Other conflicts keep the first
            // type seen: a key seen as 3 and then "x" stays DOUBLE, and one first seen as null
            // stays STRING.
            if (existing.getType() != Type.OBJECT && inferredType == Type.OBJECT) {
                RetrievableKnowledge.Field upgraded = new RetrievableKnowledge.Field(existing).withFilterable(false);
                upgraded.withType(Type.OBJECT);
                // Replaced at the same index so order is preserved, and the upgraded field is
                // returned so the caller merges children into it.
                objectFields.set(i, upgraded);
                return upgraded;
            }
            return existing;
        }

        // New keys are appended as unfilterable with the type from the current value.
        RetrievableKnowledge.Field field = new RetrievableKnowledge.Field(fieldName, inferredType).withFilterable(false);
        objectFields.add(field);
        return field;
    }

    private static Type inferJsonType(@Nullable JsonElement jsonElement) {
        // JSON null has no type of its own and is treated as STRING.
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
            // All numbers map to DOUBLE, integers included, so 3 and 3.5 give the same type.
            return Type.DOUBLE;
        }
        return Type.STRING;
    }

    static Type mapMilvusTypeToDssType(@Nullable String milvusType) {
        // A blank type gives OBJECT, as does an unknown numeric code. An unknown name gives STRING
        // instead.
        if (StringUtils.isBlank(milvusType)) {
            return Type.OBJECT;
        }
        String t = milvusType.trim();
        // StringUtils.isNumeric accepts only digits, so a minus sign goes to the name branch. A
        // digit string beyond the int range makes parseInt throw NumberFormatException, which
        // getKnowledgeBankSchema wraps in an IOException.
        if (StringUtils.isNumeric(t)) {
            return switch (Integer.parseInt(t)) {
                case 1 -> Type.BOOLEAN;
                case 2 -> Type.TINYINT;
                case 3 -> Type.SMALLINT;
                case 4 -> Type.INT;
                case 5 -> Type.BIGINT;
                case 10 -> Type.FLOAT;
                case 11 -> Type.DOUBLE;
                case 20, 21 -> Type.STRING;
                case 23 -> Type.OBJECT;
                case 22, 100, 101, 102, 103, 104 -> Type.ARRAY;
                default -> Type.OBJECT;
            };
        }

        // Names are upper-cased and their underscores removed before matching, so "float_vector"
        // becomes "FLOATVECTOR" and maps to ARRAY.
        return switch (t.toUpperCase(Locale.ROOT).replace("_", "")) {
            case "BOOL" -> Type.BOOLEAN;
            case "INT8" -> Type.TINYINT;
            case "INT16" -> Type.SMALLINT;
            case "INT32" -> Type.INT;
            case "INT64" -> Type.BIGINT;
            case "FLOAT" -> Type.FLOAT;
            case "DOUBLE" -> Type.DOUBLE;
            case "VARCHAR", "STRING" -> Type.STRING;
            case "JSON" -> Type.OBJECT;
            case "ARRAY" -> Type.ARRAY;
            case "BINARYVECTOR", "FLOATVECTOR", "FLOAT16VECTOR", "BFLOAT16VECTOR", "SPARSEFLOATVECTOR" -> Type.ARRAY;
            default -> Type.STRING;
        };
    }
}
