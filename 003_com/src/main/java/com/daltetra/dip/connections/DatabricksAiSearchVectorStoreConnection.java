/*
 * Connects a Databricks connection to the vector-store interface: it lists AI Search indexes
 * across all endpoints, creates, syncs and deletes delta-sync indexes, and builds a knowledge-bank
 * field schema for one index. Each remote operation opens its own HTTP client through the
 * connection with fixed timeouts and closes it in try-with-resources. Catalog and schema filters
 * are resolved by expanding variables in the given values and falling back to the connection's
 * default catalog and schema. Schema loading reads column types from
 * system.information_schema.columns over SQL and maps Databricks type names to Type values. It
 * then drops the embedding-vector columns the index generates itself, found from the index details
 * or, failing that, by a name and type pattern.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpoint;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DatabricksAiSearchVectorStoreConnection implements VectorStoreConnection {
    private static final DKULogger logger = DKULogger.getLogger("dku.databricksAiSearch");
    /**
     * Connect and socket timeouts in milliseconds (10 s and 30 s), passed to every getClient call
     * in this class.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int SOCKET_TIMEOUT_MS = 30_000;

    private final DatabricksConnection connection;
    /**
     * Resolved on each resolveNamespace call rather than stored, so the production constructor
     * does not look up the Spring bean at construction time.
     */
    private final Supplier<VariablesService> variablesServiceSupplier;

    public DatabricksAiSearchVectorStoreConnection(DatabricksConnection connection) {
        this.connection = connection;
        this.variablesServiceSupplier = () -> SpringUtils.getBean(VariablesService.class);
    }

    @VisibleForTesting
    DatabricksAiSearchVectorStoreConnection(DatabricksConnection connection, VariablesService variablesService) {
        this.connection = connection;
        this.variablesServiceSupplier = () -> variablesService;
    }

    @Override
    public RetrievableKnowledge.VectorStoreType getVectorStoreType() {
        return RetrievableKnowledge.VectorStoreType.DATABRICKS_AI_SEARCH;
    }

    @Override
    public String getConnectionName() {
        return connection.name;
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        // Null catalog and schema do not mean "no filter": resolveNamespace replaces them with the
        // connection's default catalog and schema when those are set.
        return listIndexes(authCtx, projectKey, null, null);
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey, @Nullable String catalog, @Nullable String schema) throws Exception {
        try (DatabricksHTTPClient client = connection.getClient(authCtx, projectKey, CONNECT_TIMEOUT_MS, SOCKET_TIMEOUT_MS)) {
            // Runs inside the try, so a variable-expansion failure is also logged and wrapped by
            // the catch below.
            ResolvedNamespace namespace = resolveNamespace(authCtx, projectKey, catalog, schema);
            List<DatabricksHTTPClient.DatabricksAiSearchEndpoint> endpoints = client.listAiSearchEndpoints();
            // Keyed by fully qualified index name; putIfAbsent keeps the item from the first
            // endpoint that reports a given index, and insertion order is kept until the final
            // sort.
            Map<String, IndexListItem> indexesById = new LinkedHashMap<>();
            for (DatabricksHTTPClient.DatabricksAiSearchEndpoint endpoint : endpoints) {
                // A null endpoint or one with a blank name is logged and skipped, so one bad entry
                // does not fail the whole listing.
                String endpointName = StringUtils.trimToNull(endpoint == null ? null : endpoint.name);
                if (endpointName == null) {
                    logger.error("Databricks AI Search returned an endpoint without a name, so DSS cannot list indexes. Skipping endpoint.");
                    continue;
                }
                List<DatabricksHTTPClient.DatabricksAiSearchIndex> indexes = client.listAiSearchIndexes(endpointName);
                for (DatabricksHTTPClient.DatabricksAiSearchIndex index : indexes) {
                    String indexId = StringUtils.trimToNull(index == null ? null : index.name);
                    if (indexId == null) {
                        logger.error(String.format("Databricks AI Search endpoint '%s' returned an index without a name. Skipping index.", endpointName));
                        continue;
                    }
                    // Only DELTA_SYNC indexes, compared case-insensitively, are listed; other
                    // types are skipped without logging.
                    if (!isSupportedIndexType(index.indexType)) {
                        continue;
                    }
                    IndexListItem item = toIndexListItem(index);
                    // item is null when the name does not parse as catalog.schema.index. A blank
                    // resolved catalog or schema disables that filter, and matching is exact and
                    // case-sensitive. For example, catalog "main" with no schema lists
                    // main.rag.docs and main.ops.logs but not Main.rag.docs.
                    if (item != null
                        && (StringUtils.isBlank(namespace.catalog) || namespace.catalog.equals(item.catalog))
                        && (StringUtils.isBlank(namespace.schema) || namespace.schema.equals(item.schema))) {
                        indexesById.putIfAbsent(indexId, item);
                    }
                }
            }
            // Sorted case-insensitively by label; toList() gives an unmodifiable list.
            return indexesById.values().stream().sorted(Comparator.comparing(item -> item.label, String.CASE_INSENSITIVE_ORDER)).toList();
        } catch (Exception e) {
            logger.error("Failed to load Databricks AI Search indexes from the selected connection", e);
            throw new IllegalArgumentException("Failed to load Databricks AI Search indexes from the selected connection. Please check that the Databricks workspace, AI Search service, and credentials are accessible. " + e.getMessage(), e);
        }
    }

    /**
     * Unlike listIndexes, exceptions here propagate unwrapped and nothing is filtered.
     */
    public List<DatabricksHTTPClient.DatabricksAiSearchEndpoint> listAiSearchEndpoints(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        try (DatabricksHTTPClient client = connection.getClient(authCtx, projectKey, CONNECT_TIMEOUT_MS, SOCKET_TIMEOUT_MS)) {
            return client.listAiSearchEndpoints();
        }
    }

    public List<DatabricksServingEndpoint> listServingEndpoints(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        try (DatabricksHTTPClient client = connection.getClient(authCtx, projectKey, CONNECT_TIMEOUT_MS, SOCKET_TIMEOUT_MS)) {
            return client.listServingEndpoints();
        }
    }

    /**
     * Returns null when no index has this fully qualified name.
     */
    public DatabricksHTTPClient.@Nullable DatabricksAiSearchIndexDetails getIndexDetails(AuthCtx authCtx, @Nullable String projectKey, String qualifiedIndexName) throws Exception {
        try (DatabricksHTTPClient client = connection.getClient(authCtx, projectKey, CONNECT_TIMEOUT_MS, SOCKET_TIMEOUT_MS)) {
            return client.getAiSearchIndexOrNull(qualifiedIndexName);
        }
    }

    /**
     * A delta-sync index of the source table, whose content column is embedded by the given
     * embedding endpoint.
     */
    public DatabricksHTTPClient.DatabricksAiSearchIndexDetails createDeltaSyncIndex(AuthCtx authCtx, @Nullable String projectKey, String endpointName,
            String qualifiedIndexName, String primaryKey, String sourceTable, String pipelineType, String contentColumn,
            String embeddingEndpoint, List<String> columnsToSync) throws Exception {
        // The spec has a single embedding source: contentColumn is embedded by embeddingEndpoint.
        // columnsToSync is assigned as given.
        DatabricksHTTPClient.DatabricksAiSearchDeltaSyncIndexSpec spec = new DatabricksHTTPClient.DatabricksAiSearchDeltaSyncIndexSpec();
        spec.sourceTable = sourceTable;
        spec.pipelineType = pipelineType;
        spec.columnsToSync = columnsToSync;
        DatabricksHTTPClient.DatabricksAiSearchEmbeddingSourceColumn source = new DatabricksHTTPClient.DatabricksAiSearchEmbeddingSourceColumn();
        source.name = contentColumn;
        source.embeddingModelEndpointName = embeddingEndpoint;
        spec.embeddingSourceColumns.add(source);
        try (DatabricksHTTPClient client = connection.getClient(authCtx, projectKey, CONNECT_TIMEOUT_MS, SOCKET_TIMEOUT_MS)) {
            return client.createAiSearchIndex(endpointName, qualifiedIndexName, primaryKey, spec);
        }
    }

    public void syncIndex(AuthCtx authCtx, @Nullable String projectKey, String qualifiedIndexName) throws Exception {
        try (DatabricksHTTPClient client = connection.getClient(authCtx, projectKey, CONNECT_TIMEOUT_MS, SOCKET_TIMEOUT_MS)) {
            client.syncAiSearchIndex(qualifiedIndexName);
        }
    }

    public void deleteIndex(AuthCtx authCtx, @Nullable String projectKey, String qualifiedIndexName) throws Exception {
        try (DatabricksHTTPClient client = connection.getClient(authCtx, projectKey, CONNECT_TIMEOUT_MS, SOCKET_TIMEOUT_MS)) {
            client.deleteAiSearchIndex(qualifiedIndexName);
        }
    }

    /**
     * Returns null, after logging, when the name is not catalog.schema.index. For "main.rag.docs"
     * the item gets catalog "main", schema "rag", name "docs", and the full name is passed as the
     * constructor's second argument.
     */
    private static @Nullable IndexListItem toIndexListItem(DatabricksHTTPClient.DatabricksAiSearchIndex index) {
        RetrievableKnowledge.DatabricksIndexName parsed = RetrievableKnowledge.DatabricksIndexName.parse(index.name);
        if (parsed == null) {
            logger.error(String.format(
                "Databricks AI Search returned invalid fully qualified index name '%s'. Expected 'catalog.schema.index'. Skipping index.",
                index.name
            ));
            return null;
        }
        IndexListItem item = new IndexListItem(parsed.indexName, index.name, parsed.indexName);
        item.catalog = parsed.catalog;
        item.schema = parsed.schema;
        item.name = parsed.indexName;
        return item;
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, @Nullable String projectKey, String indexName) throws Exception {
        if (StringUtils.isBlank(indexName)) {
            throw new IllegalArgumentException("Databricks AI Search requires a selected index to load schema fields.");
        }
        List<RetrievableKnowledge.Field> schema = getSchemaFromInformationSchema(authCtx, projectKey, indexName);
        Set<String> generatedVectorColumns = getGeneratedEmbeddingVectorColumnNames(authCtx, projectKey, indexName);
        return schema.stream()
            .filter(field -> !isGeneratedEmbeddingVectorField(field, generatedVectorColumns))
            .toList();
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, @Nullable String projectKey, String indexName, @Nullable String catalog, @Nullable String schema) throws Exception {
        ResolvedNamespace namespace = resolveNamespace(authCtx, projectKey, catalog, schema);
        if (StringUtils.isBlank(namespace.catalog) || StringUtils.isBlank(namespace.schema) || StringUtils.isBlank(indexName)) {
            throw new IllegalArgumentException("Databricks AI Search requires catalog, schema, and indexName to load schema fields.");
        }
        // For example catalog "main", schema "rag", index "docs" become the qualified name for
        // main.rag.docs.
        String qualifiedIndexName = new RetrievableKnowledge.DatabricksIndexName(namespace.catalog, namespace.schema, indexName).toQualifiedName();
        return getKnowledgeBankSchema(authCtx, projectKey, qualifiedIndexName);
    }

    private ResolvedNamespace resolveNamespace(AuthCtx authCtx, @Nullable String projectKey, @Nullable String catalog, @Nullable String schema) {
        VariablesService variablesService = variablesServiceSupplier.get();
        // With a project key, project-level variables also take part in expansion; without one,
        // only connection and user variables apply.
        VariablesContext variablesContext = projectKey == null
            ? variablesService.getForConnectionAndUser(connection, authCtx)
            : variablesService.getForConnectionAndProjectAndUser(connection, authCtx, projectKey);
        return new ResolvedNamespace(
            resolveIdentifierPart(variablesContext, catalog, connection.params == null ? null : connection.params.defaultCatalog),
            resolveIdentifierPart(variablesContext, schema, connection.params == null ? null : connection.params.defaultSchema)
        );
    }

    /**
     * The explicit value is expanded and trimmed first. If that is blank, the expanded and trimmed
     * default is used, and the result is null when both are blank. For example, a raw value of "
     * " with default "${cat}" where cat=main yields "main".
     */
    private static @Nullable String resolveIdentifierPart(VariablesContext variablesContext, @Nullable String rawValue, @Nullable String defaultValue) {
        return StringUtils.defaultIfBlank(
            StringUtils.trimToNull(rawValue == null ? null : variablesContext.expand(rawValue)),
            StringUtils.trimToNull(defaultValue == null ? null : variablesContext.expand(defaultValue))
        );
    }

    /**
     * Resolved catalog and schema; either may be null, which callers treat as "no filter" or as an
     * error depending on the operation.
     */
    private static class ResolvedNamespace {
        private final @Nullable String catalog;
        private final @Nullable String schema;

        private ResolvedNamespace(@Nullable String catalog, @Nullable String schema) {
            this.catalog = catalog;
            this.schema = schema;
        }
    }

    private List<RetrievableKnowledge.Field> getSchemaFromInformationSchema(AuthCtx authCtx, @Nullable String projectKey, String indexName) throws Exception {
        SQLConnectionProvider.SQLConnectionData connectionData = connection.getConnectionData_NT(authCtx, projectKey);
        // A malformed name throws here, outside the try below, so its message is not wrapped by
        // the SQL error handler.
        QualifiedDatabricksIndexName qualifiedIndexName = parseQualifiedIndexName(indexName);
        // Parameterised by catalog, schema and table name. Ordering by ordinal_position keeps the
        // fields in the table's column order.
        String query = "SELECT column_name,\n" +
            "       data_type,\n" +
            "       full_data_type\n" +
            "FROM system.information_schema.columns\n" +
            "WHERE table_catalog = ?\n" +
            "  AND table_schema = ?\n" +
            "  AND table_name = ?\n" +
            "ORDER BY ordinal_position\n";
        List<RetrievableKnowledge.Field> fields = new ArrayList<>();
        try (SQLConnectionProvider.SQLConnectionWrapper sqlWrapper = SQLConnectionProvider.newConnection(connectionData, authCtx, projectKey);
             PreparedStatement statement = sqlWrapper.prepareStatement(query)) {
            statement.setString(1, qualifiedIndexName.catalog);
            statement.setString(2, qualifiedIndexName.schema);
            statement.setString(3, qualifiedIndexName.name);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    RetrievableKnowledge.Field field = toKnowledgeBankField(
                        resultSet.getString("column_name"),
                        resultSet.getString("data_type"),
                        resultSet.getString("full_data_type")
                    );
                    // Rows with a blank column name yield null and are dropped.
                    if (field != null) {
                        fields.add(field);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(String.format("Failed to load Databricks AI Search columns from information_schema.columns for index '%s' in catalog '%s', schema '%s'",
                qualifiedIndexName.name, qualifiedIndexName.catalog, qualifiedIndexName.schema), e);
            throw new IllegalArgumentException(String.format(
                "Failed to load Databricks AI Search columns from information_schema.columns for index '%s' in catalog '%s', schema '%s'. %s",
                qualifiedIndexName.name, qualifiedIndexName.catalog, qualifiedIndexName.schema, e.getMessage()
            ), e);
        }
        // No rows means the index is missing or its metadata is not visible. Rows whose names were
        // all blank also end up here, and both cases are treated as errors.
        if (fields.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                "Databricks AI Search returned no columns for index '%s' in catalog '%s', schema '%s'. Please verify that the index exists in Unity Catalog and that DSS can access its metadata.",
                qualifiedIndexName.name, qualifiedIndexName.catalog, qualifiedIndexName.schema
            ));
        }
        return fields;
    }

    /**
     * Returns the names of the embedding vector columns declared in the index's delta-sync spec.
     * It returns an empty set when the index is not DELTA_SYNC, has no spec, or the lookup throws,
     * and an empty set makes isGeneratedEmbeddingVectorField use the name-pattern fallback.
     */
    private Set<String> getGeneratedEmbeddingVectorColumnNames(AuthCtx authCtx, @Nullable String projectKey, String indexName) {
        try (DatabricksHTTPClient client = connection.getClient(authCtx, projectKey, CONNECT_TIMEOUT_MS, SOCKET_TIMEOUT_MS)) {
            DatabricksHTTPClient.DatabricksAiSearchIndexDetails indexDetails = client.getAiSearchIndex(indexName);
            if (!isSupportedIndexType(indexDetails.indexType) || indexDetails.deltaSyncIndexSpec == null) {
                return Set.of();
            }
            // Null entries and blank names are dropped; LinkedHashSet keeps declaration order and
            // removes duplicates.
            return indexDetails.deltaSyncIndexSpec.embeddingVectorColumns.stream()
                .map(column -> StringUtils.trimToNull(column == null ? null : column.name))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        } catch (Exception e) {
            logger.warn(String.format(
                "Failed to load Databricks AI Search index details for '%s'. Falling back to generated vector-column name detection.",
                indexName
            ), e);
            return Set.of();
        }
    }

    private static boolean isSupportedIndexType(@Nullable String indexType) {
        // A null type becomes "" and so is never supported.
        return "DELTA_SYNC".equalsIgnoreCase(StringUtils.defaultString(indexType));
    }

    /**
     * Known names are matched exactly and case-sensitively. The pattern fallback runs only when no
     * names are known, so a non-empty list that misses a column never triggers it.
     */
    private static boolean isGeneratedEmbeddingVectorField(RetrievableKnowledge.Field field, Set<String> generatedVectorColumns) {
        if (field == null || StringUtils.isBlank(field.getName())) {
            return false;
        }
        if (generatedVectorColumns.contains(field.getName())) {
            return true;
        }
        return generatedVectorColumns.isEmpty() && matchesGeneratedVectorFallback(field);
    }

    private static boolean matchesGeneratedVectorFallback(RetrievableKnowledge.Field field) {
        // Lowercased with Locale.ROOT, so "__DB_content_VECTOR" of type array<float> matches the
        // prefix and suffix, is vector-like, and is removed from the schema.
        String normalizedName = StringUtils.defaultString(field.getName()).toLowerCase(Locale.ROOT);
        return normalizedName.startsWith("__db_")
            && normalizedName.endsWith("_vector")
            && isVectorLikeField(field);
    }

    private static boolean isVectorLikeField(RetrievableKnowledge.Field field) {
        // arrayContent is set only by applyComplexTypeHints for arrays of supported primitives, so
        // arrays whose element type is unknown never count as vectors.
        if (field.getType() != Type.ARRAY || field.arrayContent == null) {
            return false;
        }
        Type itemType = field.arrayContent.getType();
        return itemType == Type.FLOAT || itemType == Type.DOUBLE;
    }

    private static RetrievableKnowledge.@Nullable Field toKnowledgeBankField(@Nullable String columnName, @Nullable String dataType, @Nullable String fullDataType) {
        if (StringUtils.isBlank(columnName)) {
            return null;
        }
        // full_data_type is preferred and data_type is used when it is blank; the chosen string is
        // recorded as the original type and drives both mapping steps.
        String originalType = StringUtils.defaultIfBlank(fullDataType, dataType);
        Type type = mapType(originalType);
        RetrievableKnowledge.Field field = new RetrievableKnowledge.Field(columnName, type);
        field.withOriginalType(originalType);
        field.withFilterable(isFilterable(type));
        applyComplexTypeHints(field, originalType);
        return field;
    }

    private static void applyComplexTypeHints(RetrievableKnowledge.Field field, @Nullable String originalType) {
        // Runs only for ARRAY fields that have no element description yet and have a type string
        // to parse.
        if (field.getType() != Type.ARRAY || field.arrayContent != null || StringUtils.isBlank(originalType)) {
            return;
        }
        String normalized = originalType.toLowerCase(Locale.ROOT).trim();
        if (!normalized.startsWith("array<") || !normalized.endsWith(">")) {
            return;
        }
        // For "array<double>" the element text is "double", which maps to DOUBLE. A nested type
        // such as "array<array<int>>" leaves "array<int>", which is unsupported, so the method
        // returns without changes.
        String itemType = normalized.substring("array<".length(), normalized.length() - 1).trim();
        Type arrayItemType = mapSupportedPrimitiveType(itemType);
        if (arrayItemType == null) {
            return;
        }
        RetrievableKnowledge.Field arrayContent = new RetrievableKnowledge.Field("element", arrayItemType);
        arrayContent.withOriginalType(itemType);
        arrayContent.withFilterable(isFilterable(arrayItemType));
        field.arrayContent = arrayContent;
        // The array field is marked non-filterable whatever isFilterable gave for ARRAY, while the
        // element keeps its own filterable flag.
        field.withFilterable(false);
    }

    private static boolean isFilterable(Type type) {
        // Null-safe: a null type is never filterable.
        return type != null && type.isPrimitive();
    }

    private static Type mapType(@Nullable String rawType) {
        // Blank types default to STRING, as do map, struct, decimal(p,s) and any other name not
        // handled below.
        if (StringUtils.isBlank(rawType)) {
            return Type.STRING;
        }

        String normalized = rawType.toLowerCase(Locale.ROOT).trim();
        Type primitiveType = mapSupportedPrimitiveType(normalized);
        if (primitiveType != null) {
            return primitiveType;
        }
        // An array maps to ARRAY only when its element type is supported. "ARRAY<FLOAT>" becomes
        // ARRAY, while "array<decimal(10,2)>" becomes STRING, and applyComplexTypeHints then skips
        // it because its type is not ARRAY.
        if (normalized.startsWith("array<") && normalized.endsWith(">")) {
            String itemType = normalized.substring("array<".length(), normalized.length() - 1).trim();
            return mapSupportedPrimitiveType(itemType) != null ? Type.ARRAY : Type.STRING;
        }
        return Type.STRING;
    }

    private static @Nullable Type mapSupportedPrimitiveType(String normalizedType) {
        // Matches exact lowercase names only. Databricks date maps to DATEONLY and timestamp maps
        // to DATE; names such as "timestamp_ntz" or "decimal(10,2)" fall to default and return
        // null.
        switch (normalizedType) {
            case "string":
                return Type.STRING;
            case "int":
                return Type.INT;
            case "bigint":
                return Type.BIGINT;
            case "smallint":
                return Type.SMALLINT;
            case "tinyint":
                return Type.TINYINT;
            case "float":
                return Type.FLOAT;
            case "double":
                return Type.DOUBLE;
            case "boolean":
                return Type.BOOLEAN;
            case "date":
                return Type.DATEONLY;
            case "timestamp":
                return Type.DATE;
            default:
                return null;
        }
    }

    private static QualifiedDatabricksIndexName parseQualifiedIndexName(String indexName) {
        // Unlike toIndexListItem, which logs and skips, an unparsable name here is an error
        // because the caller asked for this specific index.
        RetrievableKnowledge.DatabricksIndexName parsed = RetrievableKnowledge.DatabricksIndexName.parse(indexName);
        if (parsed == null) {
            throw new IllegalArgumentException(String.format(
                "Databricks AI Search index name '%s' is invalid. DSS expected a fully qualified index name in the form 'catalog.schema.index'.",
                indexName
            ));
        }
        return new QualifiedDatabricksIndexName(indexName, parsed.catalog, parsed.schema, parsed.indexName);
    }

    /**
     * Holds the parsed parts used to bind the information_schema query parameters and to build
     * error messages.
     */
    private static class QualifiedDatabricksIndexName {
        private final String rawName;
        private final String catalog;
        private final String schema;
        private final String name;

        private QualifiedDatabricksIndexName(String rawName, String catalog, String schema, String name) {
            this.rawName = rawName;
            this.catalog = catalog;
            this.schema = schema;
            this.name = name;
        }
    }
}
