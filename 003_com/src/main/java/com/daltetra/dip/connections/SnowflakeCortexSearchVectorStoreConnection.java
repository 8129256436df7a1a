/*
 * Lists the Cortex Search services reachable through a Snowflake connection and exposes them as a
 * vector store: it lists them as indexes, derives a field schema for one, reports its indexing and
 * serving status, and resumes suspended indexing. Lookups by index name first resolve a database
 * and schema, taking explicit values over the connection's defaults, with both variable-expanded.
 * They then open a SQL connection for that call, run SHOW CORTEX SEARCH SERVICES, and pick the row
 * whose name matches exactly. Follow-up statements (DESCRIBE, a data scan or ALTER) run on that
 * same connection, addressed by the service's quoted qualified identifier. Nothing is cached
 * between calls; the only shared state is the Snowflake connection and the variables service
 * supplier.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.SnowflakeDatasetCreatedKnowledgeBankService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

import static org.apache.commons.lang.StringUtils.defaultIfBlank;
import static org.apache.commons.lang.StringUtils.trimToNull;

public class SnowflakeCortexSearchVectorStoreConnection implements VectorStoreConnection {

    private static final DKULogger logger = DKULogger.getLogger("dku.snowflake.cortex.search");
    /**
     * Matches labels that start with _GENERATED_EMBEDDINGS_ and have at least one more character.
     * Both schema builders drop such columns, so they never appear as knowledge bank fields.
     */
    private static final Pattern GENERATED_EMBEDDINGS_COLUMN_PATTERN = Pattern.compile("^_GENERATED_EMBEDDINGS_.+$");
    private static final String INDEXING_STATE = "indexing_state";
    private static final String SERVING_STATE = "serving_state";
    private static final String INDEXING_ERROR = "indexing_error";
    private static final String DATA_TIMESTAMP = "data_timestamp";
    /**
     * Fallback keys used when a DESCRIBE result has no property/value column pair; they are read
     * from its single row. They are lower-case, like the property keys of the other result shape,
     * so callers use the same constants either way.
     */
    private static final Set<String> STATUS_COLUMNS = Set.of(INDEXING_STATE, SERVING_STATE, INDEXING_ERROR, DATA_TIMESTAMP);

    private final SnowflakeConnection connection;
    /**
     * The supplier is evaluated on every namespace resolution, so the production constructor looks
     * up the Spring bean at call time rather than at construction.
     */
    private final Supplier<VariablesService> variablesServiceSupplier;

    public SnowflakeCortexSearchVectorStoreConnection(SnowflakeConnection connection) {
        this.connection = connection;
        this.variablesServiceSupplier = () -> SpringUtils.getBean(VariablesService.class);
    }

    /**
     * Pins a given variables service instead of resolving it through Spring.
     */
    @VisibleForTesting
    SnowflakeCortexSearchVectorStoreConnection(SnowflakeConnection connection, VariablesService variablesService) {
        this.connection = connection;
        this.variablesServiceSupplier = () -> variablesService;
    }

    @Override
    public RetrievableKnowledge.VectorStoreType getVectorStoreType() {
        return RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH;
    }

    @Override
    public String getConnectionName() {
        return connection.name;
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        // The cast selects the knowledge-bank overload. A null reference gives a null scope, so
        // SHOW runs without switching schema and its rows are not filtered by schema.
        return listIndexes(authCtx, projectKey, (String) null);
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey,
        @Nullable String knowledgeBankRef) throws Exception {
        // A blank reference yields no scope. Otherwise the knowledge-bank service supplies the
        // database and schema for this connection's name.
        var serviceScope = resolveKnowledgeBankServiceListingScope(authCtx, projectKey, knowledgeBankRef);
        return listIndexesInScope(authCtx, projectKey, serviceScope);
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey,
            @Nullable String catalog, @Nullable String schema) throws Exception {
        var namespace = resolveNamespace(authCtx, projectKey, catalog, schema);
        // A scope is built only when both parts resolve to non-blank values. If only one resolves,
        // listing behaves as if unscoped.
        var serviceScope = StringUtils.isNotBlank(namespace.database) && StringUtils.isNotBlank(namespace.schema)
            ? new SnowflakeDatasetCreatedKnowledgeBankService.ServiceSchemaScope(namespace.database, namespace.schema)
            : null;
        return listIndexesInScope(authCtx, projectKey, serviceScope);
    }

    private List<IndexListItem> listIndexesInScope(AuthCtx authCtx, @Nullable String projectKey,
        SnowflakeDatasetCreatedKnowledgeBankService.ServiceSchemaScope serviceScope) throws Exception {
        // Each call opens its own wrapper, and try-with-resources closes it when listing ends.
        try (var sqlWrapper = createSQLWrapper(authCtx, projectKey)) {
            var services = listCortexSearchServices(sqlWrapper,
                serviceScope == null ? null : serviceScope.database,
                serviceScope == null ? null : serviceScope.schema);
            // Without a scope, rows are only dropped when they lack a database, schema or name.
            if (serviceScope == null) {
                return toSortedIndexListItems(services);
            }
            // After USE SCHEMA, the rows are filtered again by a trimmed, case-insensitive
            // comparison against the scope, so only services from that database and schema are
            // kept.
            return toSortedIndexListItems(services.stream()
                .filter(service -> matchesSchema(service, serviceScope.database, serviceScope.schema))
                .toList());
        }
    }

    /**
     * Returns bare, unquoted service names, sorted in case-sensitive String order. The database
     * and schema are used as given, with no variable expansion and no connection defaults. If
     * either is blank, USE SCHEMA is skipped, and matchesSchema then keeps only rows whose own
     * value for that part is blank.
     */
    public List<String> listServiceNamesInSchema(AuthCtx authCtx, @Nullable String projectKey,
            String databaseName, String schemaName) throws Exception {
        try (var sqlWrapper = createSQLWrapper(authCtx, projectKey)) {
            return listCortexSearchServices(sqlWrapper, databaseName, schemaName).stream()
                .filter(service -> matchesSchema(service, databaseName, schemaName))
                .map(service -> service.name)
                .sorted(String::compareTo)
                .toList();
        }
    }

    /**
     * Delegates with no explicit database or schema, so the connection's default db and
     * defaultSchema apply.
     */
    public @Nullable CortexSearchServiceDetails getServiceDetails(AuthCtx authCtx, @Nullable String projectKey,
        String indexName) throws Exception {
        return getServiceDetails(authCtx, projectKey, indexName, null, null);
    }

    /**
     * Returns null for a blank name, or when no service in the resolved namespace has exactly that
     * name. For the configuration fields, a non-blank DESCRIBE value wins and the SHOW value fills
     * in otherwise. Every field is trimmed, with blank turned into null. The four status fields
     * come from DESCRIBE only.
     */
    public CortexSearchServiceDetails getServiceDetails(AuthCtx authCtx, @Nullable String projectKey,
        String indexName, @Nullable String catalog, @Nullable String schema) throws Exception {
        if (StringUtils.isBlank(indexName)) {
            return null;
        }

        var namespace = resolveNamespace(authCtx, projectKey, catalog, schema);
        try (var sqlWrapper = createSQLWrapper(authCtx, projectKey)) {
            var services = listCortexSearchServices(sqlWrapper, namespace.database, namespace.schema);
            var selectedService = findMatchingServiceInfo(services, indexName);
            if (selectedService == null) {
                return null;
            }

            // DESCRIBE receives the quoted qualified identifier, for example
            // "SALES"."PUBLIC"."docs", so the exact stored case of each part is addressed.
            var description = describeCortexSearchService(sqlWrapper, selectedService.getQualifiedNameForId());
            // Example: DESCRIBE gives warehouse as "" and SHOW gave " WH1 ". defaultIfBlank picks
            // " WH1 ", and trimToNull yields "WH1". If both are blank the field becomes null.
            return new CortexSearchServiceDetails(
                selectedService.getQualifiedNameForId(),
                trimToNull(defaultIfBlank(description.get("warehouse"), selectedService.warehouse)),
                trimToNull(defaultIfBlank(description.get("target_lag"), selectedService.targetLag)),
                trimToNull(defaultIfBlank(description.get("embedding_model"), selectedService.embeddingModel)),
                trimToNull(defaultIfBlank(description.get("definition"), selectedService.definition)),
                trimToNull(description.get(INDEXING_STATE)),
                trimToNull(description.get(SERVING_STATE)),
                trimToNull(description.get(INDEXING_ERROR)),
                trimToNull(description.get(DATA_TIMESTAMP))
            );
        }
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, @Nullable String projectKey,
            String indexName) throws Exception {
        // Same lookup with connection default database and schema.
        return getKnowledgeBankSchema(authCtx, projectKey, indexName, null, null);
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, @Nullable String projectKey,
            String indexName, @Nullable String catalog, @Nullable String schema) throws Exception {
        // A blank name yields an empty field list rather than an error.
        if (StringUtils.isBlank(indexName)) {
            return List.of();
        }

        var namespace = resolveNamespace(authCtx, projectKey, catalog, schema);
        try (var sqlWrapper = createSQLWrapper(authCtx, projectKey)) {
            var services = listCortexSearchServices(sqlWrapper, namespace.database, namespace.schema);
            var selectedService = findMatchingServiceInfo(services, indexName);

            if (selectedService == null) {
                // Unlike getServiceDetails, a missing service is reported as an IOException here.
                throw new IOException("Could not find Cortex Search service metadata for '" + indexName + "'");
            }

            var resolvedServiceIdentifier = selectedService.getQualifiedNameForId();
            // The data scan gives real column types. Any exception from it is logged and replaced
            // by the SHOW-derived schema, in which every column is typed STRING.
            try {
                return getSchemaFromDataScan(sqlWrapper, resolvedServiceIdentifier, getAttributeColumns(selectedService));
            } catch (Exception e) {
                logger.warnV(e, "Falling back to Cortex Search metadata for schema discovery on service %s", resolvedServiceIdentifier);
                return getSchemaFromServiceMetadata(selectedService);
            }
        }
    }

    @Override
    public IndexStatus getIndexStatus(AuthCtx authCtx, @Nullable String projectKey, String indexName) throws Exception {
        // The cast selects the catalog/schema overload, with both left null so connection defaults
        // apply.
        return getIndexStatus(authCtx, projectKey, indexName, (String) null, null);
    }

    @Override
    public IndexStatus getIndexStatus(AuthCtx authCtx, @Nullable String projectKey,
            String indexName, @Nullable String catalog, @Nullable String schema) throws Exception {
        // supported is set to true on every path. exists and ready are only assigned after the
        // service is found.
        var status = new IndexStatus();
        status.supported = true;

        // A blank name returns early with a message, and no SQL connection is opened.
        if (StringUtils.isBlank(indexName)) {
            status.message = "Index name is missing.";
            return status;
        }

        var namespace = resolveNamespace(authCtx, projectKey, catalog, schema);
        try (var sqlWrapper = createSQLWrapper(authCtx, projectKey)) {
            var services = listCortexSearchServices(sqlWrapper, namespace.database, namespace.schema);
            var selectedService = findMatchingServiceInfo(services, indexName);

            // A service that is not found leaves exists unset, and startIndexing turns this
            // message into its error.
            if (selectedService == null) {
                status.message = "Cortex Search service could not be found.";
                return status;
            }

            status.exists = true;

            var description = describeCortexSearchService(sqlWrapper, selectedService.getQualifiedNameForId());
            status.indexingState = trimToNull(description.get(INDEXING_STATE));
            status.servingState = trimToNull(description.get(SERVING_STATE));
            status.indexingError = trimToNull(description.get(INDEXING_ERROR));
            // data_timestamp is only used in the log line below; it is not copied onto the status.
            var dataTimestamp = trimToNull(description.get(DATA_TIMESTAMP));

            logger.infoV(
                "Snowflake Cortex Search status for service %s: rawDescribe=%s, serving_state=%s, indexing_state=%s, data_timestamp=%s, indexing_error=%s",
                selectedService.getQualifiedNameForId(),
                description,
                status.servingState,
                status.indexingState,
                dataTimestamp,
                status.indexingError
            );

            // If DESCRIBE yields none of the three fields, for example from an empty result, the
            // status is reported as undetermined and ready is not computed.
            if (StringUtils.isBlank(status.indexingState) && StringUtils.isBlank(status.servingState) && StringUtils.isBlank(status.indexingError)) {
                status.message = "Cortex Search service status could not be determined.";
                return status;
            }

            // Ready requires both states to parse to an IndexStatus.State that reports itself
            // operational, and the indexing error to be blank. A state string that does not parse
            // makes the service not ready.
            status.ready = status.exists
                && isOperationalState(status.servingState)
                && isOperationalState(status.indexingState)
                && StringUtils.isBlank(status.indexingError);
            // The initializing message is only used when the service is not ready, has no error,
            // has at least one state, and neither state is suspended. In every other not-ready
            // case the message is left untouched.
            if (!status.ready && shouldUseInitializingMessage(status)) {
                status.message = "Cortex Search service is still being initialized.";
            }
            return status;
        }
    }

    @Override
    public void startIndexing(AuthCtx authCtx, @Nullable String projectKey, RetrievableKnowledge knowledgeBank) throws Exception {
        // The guards run in this order, and the first failing one decides the error: unmanaged,
        // Cortex Search type, created from a dataset, non-blank index name.
        if (knowledgeBank.managed) {
            throw new IllegalArgumentException("Resume indexing is only supported for unmanaged Knowledge Banks.");
        }
        if (knowledgeBank.vectorStoreType != RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH) {
            throw new IllegalArgumentException("Resume indexing is only supported for Snowflake Cortex Search services.");
        }
        if (!knowledgeBank.isCreatedFromDataset()) {
            throw new IllegalArgumentException("Resume indexing is only supported for Snowflake Knowledge Banks created from a dataset.");
        }
        if (StringUtils.isBlank(knowledgeBank.indexName)) {
            throw new IllegalArgumentException("Cortex Search service is not set for this Knowledge Bank.");
        }

        // The status is fetched with the knowledge bank's own catalog and schema, so the check and
        // the later ALTER resolve the same namespace.
        var status = getIndexStatus(authCtx, projectKey, knowledgeBank.indexName, knowledgeBank.catalog, knowledgeBank.schema);
        if (!status.supported) {
            throw new IllegalArgumentException(defaultIfBlank(status.message, "Resume indexing is not supported for this vector store."));
        }
        if (!status.exists) {
            throw new IllegalArgumentException(defaultIfBlank(status.message, "Cortex Search service could not be found."));
        }
        // Only the indexing state is tested. A suspended serving state on its own does not allow a
        // resume.
        if (!isSuspendedState(status.indexingState)) {
            throw new IllegalArgumentException("Cortex Search service indexing is not suspended.");
        }

        // resumeIndexing opens a new connection and runs SHOW again, so the service is looked up a
        // second time before the ALTER.
        resumeIndexing(authCtx, projectKey, knowledgeBank.indexName, knowledgeBank.catalog, knowledgeBank.schema);
    }

    @Override
    public void resumeIndexing(AuthCtx authCtx, @Nullable String projectKey, String indexName) throws Exception {
        resumeIndexing(authCtx, projectKey, indexName, null, null);
    }

    @Override
    public void resumeIndexing(AuthCtx authCtx, @Nullable String projectKey,
            String indexName, @Nullable String catalog, @Nullable String schema) throws Exception {
        // Unlike getIndexStatus, a blank name is an exception here, not a status message.
        if (StringUtils.isBlank(indexName)) {
            throw new IllegalArgumentException("Index name is missing.");
        }

        var namespace = resolveNamespace(authCtx, projectKey, catalog, schema);
        try (var sqlWrapper = createSQLWrapper(authCtx, projectKey)) {
            var services = listCortexSearchServices(sqlWrapper, namespace.database, namespace.schema);
            var selectedService = findMatchingServiceInfo(services, indexName);
            if (selectedService == null) {
                throw new IOException("Cortex Search service could not be found.");
            }

            // The qualified identifier is bound as a parameter through IDENTIFIER(?) instead of
            // being spliced into the SQL text.
            try (var ps = sqlWrapper.prepareStatement("ALTER CORTEX SEARCH SERVICE IDENTIFIER(?) RESUME INDEXING")) {
                ps.setString(1, selectedService.getQualifiedNameForId());
                ps.execute();
            }
        }
    }

    /**
     * A null state, or one that State.fromValue does not recognise, counts as not operational.
     */
    private static boolean isOperationalState(@Nullable String state) {
        var parsedState = IndexStatus.State.fromValue(state);
        return parsedState != null && parsedState.isOperational();
    }

    /**
     * Recognising a suspended value is left to State.SUSPENDED.matches, so its case handling is
     * defined there.
     */
    private static boolean isSuspendedState(@Nullable String state) {
        return IndexStatus.State.SUSPENDED.matches(state);
    }

    /**
     * Example: blank error, blank indexing state and a non-suspended serving state gives true. Any
     * indexing error, both states blank, or either state suspended gives false.
     */
    private static boolean shouldUseInitializingMessage(IndexStatus status) {
        return StringUtils.isBlank(status.indexingError)
            && (StringUtils.isNotBlank(status.indexingState) || StringUtils.isNotBlank(status.servingState))
            && !isSuspendedState(status.indexingState)
            && !isSuspendedState(status.servingState);
    }

    /**
     * The caller owns the returned wrapper and must close it; every caller in this class does so
     * with try-with-resources.
     */
    private SQLConnectionProvider.SQLConnectionWrapper createSQLWrapper(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        var connData = connection.getConnectionData_NT(authCtx, projectKey);
        return SQLConnectionProvider.newConnection(connData, authCtx, projectKey);
    }

    /**
     * Variables come from the connection and the user, plus the project when a key is given.
     * Either resolved part may be null when both the explicit value and the connection param are
     * blank, or when params is null.
     */
    private ResolvedNamespace resolveNamespace(AuthCtx authCtx, @Nullable String projectKey,
            @Nullable String database, @Nullable String schema) {
        var variablesService = variablesServiceSupplier.get();
        var variablesContext = projectKey == null
            ? variablesService.getForConnectionAndUser(connection, authCtx)
            : variablesService.getForConnectionAndProjectAndUser(connection, authCtx, projectKey);

        return new ResolvedNamespace(
            resolveIdentifierPart(variablesContext, database, connection.params == null ? null : connection.params.db),
            resolveIdentifierPart(variablesContext, schema, connection.params == null ? null : connection.params.defaultSchema)
        );
    }

    /**
     * Both values are expanded before trimming. A raw value that expands to blank falls back to
     * the default; for example, a raw "  " with a default expanding to " SALES " returns "SALES".
     */
    private static @Nullable String resolveIdentifierPart(VariablesContext variablesContext,
            @Nullable String rawValue, @Nullable String defaultValue) {
        return defaultIfBlank(
            trimToNull(rawValue == null ? null : variablesContext.expand(rawValue)),
            trimToNull(defaultValue == null ? null : variablesContext.expand(defaultValue))
        );
    }

    /**
     * Either field may be null, and callers treat a null as "not specified".
     */
    private static class ResolvedNamespace {
        private final @Nullable String database;
        private final @Nullable String schema;

        private ResolvedNamespace(@Nullable String database, @Nullable String schema) {
            this.database = database;
            this.schema = schema;
        }
    }

    /**
     * USE SCHEMA runs only when both parts are non-blank. It changes the current schema of this
     * session, and later statements on the same wrapper run from there. Each part is
     * double-quoted, so quoted-identifier rules, which are case-sensitive, apply to the names
     * passed in.
     */
    private List<CortexSearchServiceInfo> listCortexSearchServices(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper,
        @Nullable String catalog, @Nullable String schema) throws SQLException {
        try (var statement = sqlWrapper.createStatement()) {
            if (StringUtils.isNotBlank(catalog) && StringUtils.isNotBlank(schema)) {
                try (var ps = sqlWrapper.prepareStatement("USE SCHEMA IDENTIFIER(?)")) {
                    ps.setString(1, quoteIdentifierPart(catalog) + "." + quoteIdentifierPart(schema));
                    ps.execute();
                }
            }

            try (var rs = statement.executeQuery("SHOW CORTEX SEARCH SERVICES")) {
                var rsmd = rs.getMetaData();
                // Columns are found by lower-cased label, so a column absent from the SHOW output
                // reads as null instead of throwing.
                var columnIndexes = getColumnIndexes(rsmd);
                var services = new ArrayList<CortexSearchServiceInfo>();

                while (rs.next()) {
                    var serviceName = getString(rs, columnIndexes, "name");
                    // Rows without a name are skipped and can never be selected or listed.
                    if (StringUtils.isBlank(serviceName)) {
                        continue;
                    }

                    var info = new CortexSearchServiceInfo();
                    info.name = serviceName;
                    info.schemaName = getString(rs, columnIndexes, "schema_name");
                    info.databaseName = getString(rs, columnIndexes, "database_name");
                    info.searchColumn = getString(rs, columnIndexes, "search_column");
                    info.attributeColumns = getString(rs, columnIndexes, "attribute_columns");
                    info.primaryKeyColumns = getString(rs, columnIndexes, "primary_key_columns");
                    info.columns = getString(rs, columnIndexes, "columns");
                    info.embeddingModel = getString(rs, columnIndexes, "embedding_model");
                    info.warehouse = getString(rs, columnIndexes, "warehouse");
                    info.targetLag = getString(rs, columnIndexes, "target_lag");
                    info.definition = getString(rs, columnIndexes, "definition");
                    services.add(info);
                }

                return services;
            }
        }
    }

    /**
     * LIMIT 0 combined with prepared-statement metadata gives the column types without fetching
     * rows. The identifier received here is already quoted and qualified, and it is embedded as a
     * string literal for SERVICE_NAME.
     */
    private List<RetrievableKnowledge.Field> getSchemaFromDataScan(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper,
            String indexName, Set<String> attributeColumns) throws Exception {
        var query = "SELECT * FROM TABLE(CORTEX_SEARCH_DATA_SCAN(SERVICE_NAME => " + sqlWrapper.getDialect().quoteString(indexName) + ")) LIMIT 0";
        try (var preparedStatement = sqlWrapper.prepareStatement(query)) {
            var rsmd = sqlWrapper.getDialect().getResultSetMetadataOnPreparedStatement(preparedStatement);
            var columns = new ArrayList<RetrievableKnowledge.Field>();

            // JDBC metadata columns are 1-based, hence the loop runs from 1 to getColumnCount
            // inclusive.
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                var name = rsmd.getColumnLabel(i);
                if (isGeneratedEmbeddingsColumn(name)) {
                    continue;
                }

                // Both temporal read modes are AS_IS, so date and time columns keep the type the
                // dialect maps them to.
                var field = new RetrievableKnowledge.Field(
                    sqlWrapper.getDialect().fromSQLType(
                        rsmd.getColumnLabel(i),
                        rsmd.getColumnType(i),
                        rsmd.getColumnTypeName(i),
                        rsmd.getPrecision(i),
                        rsmd.getScale(i),
                        AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS,
                        AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS));

                // A field is filterable only when its label exactly equals, case included, a
                // listed attribute column, and its type is neither boolean nor temporal.
                boolean filterableByDefault = SnowflakeCortexSearchVectorStoreConnection.isFilterableByDefault(field.getType());
                columns.add(field.withFilterable(attributeColumns.contains(name) && filterableByDefault));
            }

            return columns;
        }
    }

    /**
     * Column order is the columns list, then the search column, then attributes, then primary
     * keys. The LinkedHashSet keeps first-seen order and drops repeats. Example: columns "A,B",
     * search "B", attributes "C" gives A, B, C, and only C is filterable. No type check applies
     * here, since every field is a STRING.
     */
    private List<RetrievableKnowledge.Field> getSchemaFromServiceMetadata(CortexSearchServiceInfo service) {
        var columnNames = new LinkedHashSet<String>();
        columnNames.addAll(parseColumnsList(service.columns));

        if (StringUtils.isNotBlank(service.searchColumn)) {
            columnNames.add(service.searchColumn);
        }

        var attributeColumns = getAttributeColumns(service);
        columnNames.addAll(attributeColumns);
        columnNames.addAll(parseColumnsList(service.primaryKeyColumns));

        var schemaColumns = new ArrayList<RetrievableKnowledge.Field>();
        for (var columnName : columnNames) {
            if (!isGeneratedEmbeddingsColumn(columnName)) {
                schemaColumns.add(new RetrievableKnowledge.Field(columnName, Type.STRING)
                    .withFilterable(attributeColumns.contains(columnName)));
            }
        }

        return schemaColumns;
    }

    /**
     * A set, because it is only used for exact-name membership tests.
     */
    private static Set<String> getAttributeColumns(CortexSearchServiceInfo service) {
        return new HashSet<>(parseColumnsList(service.attributeColumns));
    }

    private static boolean isGeneratedEmbeddingsColumn(@Nullable String columnName) {
        return columnName != null && GENERATED_EMBEDDINGS_COLUMN_PATTERN.matcher(columnName).matches();
    }

    /**
     * Null and whitespace on either side are treated as empty, and the comparison ignores case.
     */
    private static boolean matchesSchema(CortexSearchServiceInfo service, String databaseName, String schemaName) {
        return StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(service.databaseName), StringUtils.trimToEmpty(databaseName))
            && StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(service.schemaName), StringUtils.trimToEmpty(schemaName));
    }

    /**
     * A null type counts as filterable. Boolean and temporal types never do.
     */
    public static boolean isFilterableByDefault(@Nullable Type columnType) {
        if (columnType == null) {
            return true;
        }
        return columnType != Type.BOOLEAN && !columnType.isTemporal();
    }

    /**
     * A blank reference returns null without touching the knowledge-bank service.
     */
    private SnowflakeDatasetCreatedKnowledgeBankService.@Nullable ServiceSchemaScope resolveKnowledgeBankServiceListingScope(AuthCtx authCtx,
            @Nullable String projectKey, @Nullable String knowledgeBankRef) throws Exception {
        if (StringUtils.isBlank(knowledgeBankRef)) {
            return null;
        }
        return SpringUtils.<SnowflakeDatasetCreatedKnowledgeBankService>getBean(SnowflakeDatasetCreatedKnowledgeBankService.class)
            .getKnowledgeBankServiceListingScope(authCtx, projectKey, knowledgeBankRef, connection.name);
    }

    /**
     * Rows lacking a database, schema or name are dropped. The sort key is the label, i.e. the
     * bare name, and the stream sort is stable, so equal names in different schemas keep their
     * SHOW order.
     */
    private static List<IndexListItem> toSortedIndexListItems(List<CortexSearchServiceInfo> services) {
        return services.stream()
            .filter(service -> StringUtils.isNotBlank(service.databaseName)
                && StringUtils.isNotBlank(service.schemaName)
                && StringUtils.isNotBlank(service.name))
            .map(SnowflakeCortexSearchVectorStoreConnection::toIndexListItem)
            .sorted(Comparator.comparing(index -> index.label))
            .toList();
    }

    /**
     * The bare name is passed twice and the quoted qualified identifier once, with the embedding
     * model last. The catalog, schema and name are then stored unquoted.
     */
    private static IndexListItem toIndexListItem(CortexSearchServiceInfo service) {
        var item = new IndexListItem(
            service.name,
            service.getQualifiedNameForId(),
            service.name,
            service.embeddingModel
        );
        item.catalog = service.databaseName;
        item.schema = service.schemaName;
        item.name = service.name;
        return item;
    }

    /**
     * Handles two result shapes. Property/value rows become a map keyed by the trimmed,
     * lower-cased property name. Otherwise the first row's status columns are read, and an empty
     * result gives an empty map.
     */
    private Map<String, String> describeCortexSearchService(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper,
            String serviceIdentifier) throws SQLException {
        try (var statement = sqlWrapper.prepareStatement("DESCRIBE CORTEX SEARCH SERVICE IDENTIFIER(?)")) {
            statement.setString(1, serviceIdentifier);
            try (var rs = statement.executeQuery()) {
                var columnIndexes = getColumnIndexes(rs.getMetaData());
                // "property" is preferred over "name", and "property_value" over "value". The
                // first label present in the result is used.
                String propertyColumn = getFirstPresentColumn(columnIndexes, "property", "name");
                String valueColumn = getFirstPresentColumn(columnIndexes, "property_value", "value");

                if (propertyColumn != null && valueColumn != null) {
                    var values = new HashMap<String, String>();
                    while (rs.next()) {
                        var propertyName = getString(rs, columnIndexes, propertyColumn);
                        if (StringUtils.isBlank(propertyName)) {
                            continue;
                        }
                        // If a property appears twice, the later row's value replaces the earlier
                        // one.
                        values.put(propertyName.trim().toLowerCase(Locale.ROOT), getString(rs, columnIndexes, valueColumn));
                    }
                    return values;
                }

                if (!rs.next()) {
                    return Map.of();
                }

                var values = new HashMap<String, String>();
                for (var column : STATUS_COLUMNS) {
                    var value = getString(rs, columnIndexes, column);
                    // Null values are left out, so a get on the map returns null whether the
                    // column was null or missing.
                    if (value != null) {
                        values.put(column, value);
                    }
                }
                return values;
            }
        }
    }

    /**
     * The target is trimmed but service names are not, and the comparison is case-sensitive. For
     * example, " docs " finds "docs" but not "DOCS". When names repeat, the first row in SHOW
     * order wins.
     */
    private @Nullable CortexSearchServiceInfo findMatchingServiceInfo(List<CortexSearchServiceInfo> services, String serviceName) {
        var targetName = trimToNull(serviceName);
        if (targetName == null) {
            return null;
        }

        return services.stream()
            .filter(info -> targetName.equals(info.name))
            .findFirst()
            .orElse(null);
    }

    /**
     * Embedded double quotes are doubled: a"b becomes "a""b".
     */
    private static String quoteIdentifierPart(String identifierPart) {
        return "\"" + identifierPart.replace("\"", "\"\"") + "\"";
    }

    /**
     * Labels are lower-cased with Locale.ROOT. If two labels differ only in case, the later
     * column's index is kept.
     */
    private static Map<String, Integer> getColumnIndexes(ResultSetMetaData rsmd) throws SQLException {
        var ret = new HashMap<String, Integer>();
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            ret.put(rsmd.getColumnLabel(i).toLowerCase(Locale.ROOT), i);
        }
        return ret;
    }

    /**
     * The name is lower-cased here as well, so callers may pass it in any case.
     */
    private static @Nullable String getString(ResultSet rs, Map<String, Integer> columnIndexes, String columnName) throws SQLException {
        var index = columnIndexes.get(columnName.toLowerCase(Locale.ROOT));
        if (index == null) {
            return null;
        }
        return rs.getString(index);
    }

    /**
     * Returns the name as written by the caller, not the lower-cased key; getString lower-cases it
     * again.
     */
    private static @Nullable String getFirstPresentColumn(Map<String, Integer> columnIndexes, String... columnNames) {
        for (String columnName : columnNames) {
            if (columnIndexes.containsKey(columnName.toLowerCase(Locale.ROOT))) {
                return columnName;
            }
        }
        return null;
    }

    /**
     * Splits on commas, trims each token and drops empty ones, so " a, ,b " gives [a, b]. Null or
     * blank input gives an empty list.
     */
    private static List<String> parseColumnsList(@Nullable String rawColumns) {
        if (StringUtils.isBlank(rawColumns)) {
            return List.of();
        }

        var tokens = rawColumns.split(",");
        var values = new java.util.ArrayList<String>();
        for (var token : tokens) {
            var value = token.trim();
            if (StringUtils.isNotBlank(value)) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Holds the raw values from one SHOW row. Every field except name may be null when SHOW lacks
     * that column.
     */
    private static class CortexSearchServiceInfo {
        String name;
        String schemaName;
        String databaseName;
        String searchColumn;
        String attributeColumns;
        String primaryKeyColumns;
        String columns;
        String embeddingModel;
        String warehouse;
        String targetLag;
        String definition;

        String getRawQualifiedName() {
            if (StringUtils.isBlank(databaseName) || StringUtils.isBlank(schemaName)) {
                return name;
            }
            return databaseName + "." + schemaName + "." + name;
        }

        /**
         * Example: database SALES, schema PUBLIC, name docs gives "SALES"."PUBLIC"."docs". If the
         * database or schema is blank, only the quoted bare name is returned.
         */
        String getQualifiedNameForId() {
            if (StringUtils.isBlank(databaseName) || StringUtils.isBlank(schemaName)) {
                return getNameForId();
            }
            return quoteIdentifierPart(databaseName) + '.' + quoteIdentifierPart(schemaName) + '.' + getNameForId();
        }

        String getNameForId() {
            return quoteIdentifierPart(name);
        }
    }

    /**
     * Built only by getServiceDetails. Each nullable field is already trimmed, with blank values
     * turned into null.
     */
    public static class CortexSearchServiceDetails {
        public final String qualifiedName;
        public final @Nullable String warehouse;
        public final @Nullable String targetLag;
        public final @Nullable String embeddingModel;
        public final @Nullable String definition;
        public final @Nullable String indexingState;
        public final @Nullable String servingState;
        public final @Nullable String indexingError;
        public final @Nullable String dataTimestamp;

        CortexSearchServiceDetails(String qualifiedName,
                @Nullable String warehouse,
                @Nullable String targetLag,
                @Nullable String embeddingModel,
                @Nullable String definition,
                @Nullable String indexingState,
                @Nullable String servingState,
                @Nullable String indexingError,
                @Nullable String dataTimestamp) {
            this.qualifiedName = qualifiedName;
            this.warehouse = warehouse;
            this.targetLag = targetLag;
            this.embeddingModel = embeddingModel;
            this.definition = definition;
            this.indexingState = indexingState;
            this.servingState = servingState;
            this.indexingError = indexingError;
            this.dataTimestamp = dataTimestamp;
        }
    }
}
