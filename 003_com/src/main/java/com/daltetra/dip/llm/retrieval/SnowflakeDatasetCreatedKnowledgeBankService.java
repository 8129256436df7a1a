/*
 * Turns a Snowflake dataset into a Cortex Search service and a knowledge bank record that
 * describes it. Requests first pass through resolveDatasetContext, which checks project and
 * dataset access inside a read transaction and gathers the dataset config, connection, dialect and
 * resolved database, schema and table. buildCreationPlan then validates the options, derives
 * normalized column aliases, renders the CREATE statement and builds the matching
 * RetrievableKnowledge, and executeCreateServiceStatement runs that SQL over a fresh JDBC
 * connection. Other entry points report a dataset's target schema, existing services and
 * change-tracking state, or choose the schema in which to list services for a knowledge bank.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.connections.SnowflakeCortexSearchVectorStoreConnection;
import com.daltetra.dip.connections.VectorStoreConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that holds only injected collaborators and static constants, so calls share no
 * mutable state.
 */
@Service
public class SnowflakeDatasetCreatedKnowledgeBankService {

    /**
     * Used only to log failures of the change-tracking probe, which are swallowed rather than
     * rethrown.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.knowledgebank.snowflake.dataset");

    /**
     * Alias normalization applies these in order. Each run of characters outside lowercase
     * letters, digits and underscore becomes one underscore, underscore runs collapse, and the
     * start check decides whether a col_ prefix is needed. VALID_CORTEX_IDENTIFIER is the final
     * shape that every canonicalized alias must match.
     */
    private static final Pattern NON_CORTEX_IDENTIFIER_CHARACTERS = Pattern.compile("[^a-z0-9_]+");
    private static final Pattern REPEATED_UNDERSCORES = Pattern.compile("_+");
    private static final Pattern VALID_CORTEX_IDENTIFIER_START = Pattern.compile("^[a-z].*");
    private static final Pattern VALID_CORTEX_IDENTIFIER = Pattern.compile("^[a-z][a-z0-9_]*$");

    /**
     * Lowercase SQL keywords that an unquoted alias may not equal. normalizeColumnAliasBase
     * prefixes a match with col_, so a column named Order is projected as col_order. Aliases are
     * compared after lowercasing, so entries here must stay lowercase.
     */
    private static final Set<String> RESERVED_PROJECTED_ALIASES = Set.of(
        "all", "alter", "and", "any", "as", "between", "by", "case", "cast", "check", "column", "connect",
        "constraint", "create", "cross", "current", "current_date", "current_time", "current_timestamp",
        "delete", "distinct", "drop", "else", "exists", "false", "following", "for", "from", "full",
        "grant", "group", "having", "in", "inner", "insert", "intersect", "into", "is", "join", "lateral",
        "left", "like", "localtime", "localtimestamp", "minus", "natural", "not", "null", "of", "on", "or",
        "order", "outer", "pivot", "qualify", "regexp", "revoke", "right", "row", "rows", "sample", "schema",
        "select", "set", "some", "start", "table", "tablesample", "then", "to", "trigger", "true", "union",
        "unique", "unpivot", "update", "using", "values", "when", "whenever", "where", "with"
    );
    /**
     * Defaults used when a creation request leaves an option blank or null: a target lag of one
     * hour, FULL refresh and this embedding model.
     */
    private static final String DEFAULT_EMBEDDING_MODEL = "snowflake-arctic-embed-m-v1.5";
    private static final int DEFAULT_TARGET_LAG_VALUE = 1;
    private static final String DEFAULT_TARGET_LAG_UNIT = "hours";
    private static final RetrievableKnowledge.SnowflakeCortexServiceRefreshMode DEFAULT_REFRESH_MODE =
        RetrievableKnowledge.SnowflakeCortexServiceRefreshMode.FULL;
    /**
     * Allow-list checked after defaulting. The comparison is exact and case-sensitive, so a model
     * name typed in other casing is rejected.
     */
    private static final Set<String> SUPPORTED_EMBEDDING_MODELS = Set.of(
        "snowflake-arctic-embed-m-v1.5",
        "snowflake-arctic-embed-l-v2.0",
        "snowflake-arctic-embed-l-v2.0-8k",
        "voyage-multilingual-2"
    );
    /**
     * Lowercase plural units. Request units are lowercased before this check, and formatTargetLag
     * drops the trailing s when the value is exactly 1.
     */
    private static final Set<String> SUPPORTED_TARGET_LAG_UNITS = Set.of("seconds", "minutes", "hours", "days");
    /**
     * Attached to ChangeTrackingStatus.NOT_ENABLED and passed to the client when the source table
     * reports change tracking off.
     */
    static final String CHANGE_TRACKING_NOT_ENABLED_WARNING =
        "Incremental refresh requires CHANGE_TRACKING to be enabled on the source Snowflake table. "
            + "Creating this service in INCREMENTAL mode may lead to indexing failures or suspension.";
    /**
     * Attached to ChangeTrackingStatus.UNKNOWN, used for query datasets, failed probes and
     * unreadable values.
     */
    static final String CHANGE_TRACKING_UNKNOWN_WARNING =
        "DSS could not verify whether CHANGE_TRACKING is enabled on the source dataset. "
            + "Creating this service in INCREMENTAL mode may lead to indexing failures or suspension.";

    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private ConnectionsService connectionsService;
    @Autowired
    private TransactionService transactionService;

    /**
     * Builds the full plan first, so every validation error is raised before any SQL reaches
     * Snowflake, and then runs the CREATE statement. This method does not save the returned
     * knowledge bank. If the CREATE fails, the exception propagates and no bank is returned.
     */
    public RetrievableKnowledge createFromDataset(AuthCtx authCtx, String projectKey, CreationRequest request) throws Exception {
        CreationPlan plan = buildCreationPlan(authCtx, projectKey, request);
        executeCreateServiceStatement(authCtx, projectKey, plan);
        return plan.knowledgeBank;
    }

    /**
     * Permission checks and DAO reads run inside the read transaction. The remote Snowflake calls
     * in buildDatasetServiceContext run after it closes. WRITE_CONF is required, the same
     * privilege that creation demands.
     */
    public DatasetServiceContext getDatasetServiceContext(AuthCtx authCtx, String projectKey, String datasetRef) throws Exception {
        ResolvedDatasetContext resolvedContext;
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            resolvedContext = resolveDatasetContext(
                authCtx,
                projectKey,
                datasetRef,
                Privileges.ProjectLevelPrivilegeType.WRITE_CONF
            );
        }
        return buildDatasetServiceContext(authCtx, resolvedContext);
    }

    /**
     * Two independent remote probes. A failure while listing services aborts the call, while the
     * change-tracking probe turns any failure into UNKNOWN. The status is passed on as its enum
     * name together with its warning text, which is null only for ENABLED.
     */
    DatasetServiceContext buildDatasetServiceContext(AuthCtx authCtx, ResolvedDatasetContext resolvedContext) throws Exception {
        List<String> existingServiceNames = listExistingServiceNames(authCtx, resolvedContext);

        ChangeTrackingStatus changeTrackingStatus = inspectIncrementalChangeTracking(authCtx, resolvedContext);
        return new DatasetServiceContext(
            resolvedContext.datasetConfig.connection,
            resolvedContext.resolvedDatasetSource.database,
            resolvedContext.resolvedDatasetSource.schema,
            existingServiceNames,
            changeTrackingStatus.name(),
            changeTrackingStatus.warningMessage
        );
    }

    /**
     * Lists service names in the same database and schema that buildCreationPlan uses to qualify a
     * new service's name.
     */
    List<String> listExistingServiceNames(AuthCtx authCtx, ResolvedDatasetContext resolvedContext) throws Exception {
        return new SnowflakeCortexSearchVectorStoreConnection(resolvedContext.snowflakeConnection).listServiceNamesInSchema(
            authCtx,
            resolvedContext.sourceProjectKey,
            resolvedContext.resolvedDatasetSource.database,
            resolvedContext.resolvedDatasetSource.schema
        );
    }

    /**
     * Only table datasets name a single table whose CHANGE_TRACKING can be read, so query datasets
     * are reported as UNKNOWN without a round trip. Connection and query failures are logged and
     * also mapped to UNKNOWN, so probe exceptions never reach the caller.
     */
    ChangeTrackingStatus inspectIncrementalChangeTracking(AuthCtx authCtx, ResolvedDatasetContext resolvedContext) {
        if (!"table".equals(resolvedContext.datasetConfig.mode)) {
            return ChangeTrackingStatus.UNKNOWN;
        }
        try {
            SQLConnectionProvider.SQLConnectionData connectionData = resolvedContext.snowflakeConnection.getConnectionData_NT(
                authCtx,
                resolvedContext.sourceProjectKey
            );
            return inspectTableChangeTracking(connectionData, authCtx, resolvedContext);
        } catch (Exception e) {
            logger.warnV(e, "Failed to inspect CHANGE_TRACKING for Snowflake dataset %s", resolvedContext.datasetLoc.getFullName());
            return ChangeTrackingStatus.UNKNOWN;
        }
    }

    /**
     * Opens a dedicated connection, runs SHOW TABLES for the resolved table and reads the result.
     * try-with-resources closes the result set, statement and connection in reverse order even
     * when parsing throws.
     */
    ChangeTrackingStatus inspectTableChangeTracking(
        SQLConnectionProvider.SQLConnectionData connectionData,
        AuthCtx authCtx,
        ResolvedDatasetContext resolvedContext
    ) throws Exception {
        try (
            SQLConnectionProvider.SQLConnectionWrapper sqlWrapper = openSqlConnection(connectionData, authCtx, resolvedContext.sourceProjectKey);
            Statement statement = sqlWrapper.createStatement();
            ResultSet resultSet = statement.executeQuery(buildShowTablesStatement(resolvedContext.dialect, resolvedContext.resolvedDatasetSource))
        ) {
            return inspectShowTablesChangeTrackingResultSet(resultSet, resolvedContext.resolvedDatasetSource);
        }
    }

    /**
     * The connection is opened for projectKey, which the change-tracking path passes as the
     * dataset's source project.
     */
    SQLConnectionProvider.SQLConnectionWrapper openSqlConnection(SQLConnectionProvider.SQLConnectionData connectionData, AuthCtx authCtx, String projectKey)
        throws SQLException, DKUSecurityException, InterruptedException {
        return SQLConnectionProvider.newConnection(connectionData, authCtx, projectKey);
    }

    /**
     * SHOW TABLES LIKE takes a pattern, so it can return tables other than the wanted one (an
     * underscore in the name matches any character). Each row is therefore compared against the
     * resolved database, schema and table before its change_tracking value counts. The first
     * matching row with a recognizable value decides. If no row matches, or matching rows hold
     * blank or unknown values, the result is UNKNOWN.
     */
    static ChangeTrackingStatus inspectShowTablesChangeTrackingResultSet(
        ResultSet resultSet,
        ResolvedDatasetSource resolvedDatasetSource
    ) throws SQLException {
        ChangeTrackingStatus fallbackStatus = ChangeTrackingStatus.UNKNOWN;
        while (resultSet.next()) {
            // Columns are looked up ignoring case, so the result does not depend on how the driver
            // cases its labels. A missing column gives null, which either fails the match or
            // parses to UNKNOWN.
            String tableName = getResultSetColumnValueIgnoreCase(resultSet, "name");
            String databaseName = getResultSetColumnValueIgnoreCase(resultSet, "database_name");
            String schemaName = getResultSetColumnValueIgnoreCase(resultSet, "schema_name");
            String changeTrackingValue = getResultSetColumnValueIgnoreCase(resultSet, "change_tracking");
            if (!showTablesRowMatchesResolvedSource(tableName, databaseName, schemaName, resolvedDatasetSource)) {
                continue;
            }

            ChangeTrackingStatus status = parseChangeTrackingValue(changeTrackingValue);
            if (status != ChangeTrackingStatus.UNKNOWN) {
                return status;
            }

            fallbackStatus = status;
        }
        return fallbackStatus;
    }

    /**
     * Accepts ON/OFF, TRUE/FALSE and Y/N in any case. For example, on gives ENABLED and n gives
     * NOT_ENABLED, while blank, null or any other text such as PENDING gives UNKNOWN.
     */
    static ChangeTrackingStatus parseChangeTrackingValue(@Nullable String value) {
        if (StringUtils.isBlank(value)) {
            return ChangeTrackingStatus.UNKNOWN;
        }
        if ("ON".equalsIgnoreCase(value) || "TRUE".equalsIgnoreCase(value) || "Y".equalsIgnoreCase(value)) {
            return ChangeTrackingStatus.ENABLED;
        }
        if ("OFF".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value) || "N".equalsIgnoreCase(value)) {
            return ChangeTrackingStatus.NOT_ENABLED;
        }
        return ChangeTrackingStatus.UNKNOWN;
    }

    /**
     * The table name enters the LIKE clause as a quoted string literal, and the database and
     * schema enter as quoted identifiers. For table DOCS in SALES_DB.PUBLIC the statement is SHOW
     * TABLES LIKE with DOCS as a literal, followed by IN SCHEMA and the two quoted names joined by
     * a dot.
     */
    static String buildShowTablesStatement(SnowflakeSQLDialect dialect, ResolvedDatasetSource resolvedDatasetSource) {
        String qualifiedSchemaName = getQuotedSchemaFullName(dialect, resolvedDatasetSource.database, resolvedDatasetSource.schema);
        return "SHOW TABLES LIKE " + dialect.quoteString(resolvedDatasetSource.table) + " IN SCHEMA " + qualifiedSchemaName;
    }

    /**
     * All three parts must match, and a blank expected part acts as a wildcard.
     */
    static boolean showTablesRowMatchesResolvedSource(
        @Nullable String tableName,
        @Nullable String databaseName,
        @Nullable String schemaName,
        ResolvedDatasetSource resolvedDatasetSource
    ) {
        return identifierMatchesResolvedSource(tableName, resolvedDatasetSource.table)
            && identifierMatchesResolvedSource(databaseName, resolvedDatasetSource.database)
            && identifierMatchesResolvedSource(schemaName, resolvedDatasetSource.schema);
    }

    /**
     * A blank expected name matches anything, including a null actual value. Otherwise the
     * comparison ignores case, so docs matches DOCS, and a null actual value never matches a
     * non-blank expected one.
     */
    static boolean identifierMatchesResolvedSource(@Nullable String actualName, @Nullable String expectedName) {
        if (StringUtils.isBlank(expectedName)) {
            return true;
        }
        return StringUtils.equals(actualName, expectedName) || StringUtils.equalsIgnoreCase(actualName, expectedName);
    }

    /**
     * With a blank database, only the quoted schema is emitted, unqualified. Otherwise the result
     * is the quoted database and quoted schema joined by a dot.
     */
    static String getQuotedSchemaFullName(SnowflakeSQLDialect dialect, @Nullable String database, @Nullable String schema) {
        if (StringUtils.isBlank(database)) {
            return dialect.quoteIdentifier(schema);
        }
        return dialect.quoteIdentifier(database) + "." + dialect.quoteIdentifier(schema);
    }

    /**
     * Scans every column, checking its label first and then its underlying name, and returns the
     * first column that matches either, ignoring case. Metadata is read again on each call. Null
     * is returned both for an absent column and for an SQL NULL value.
     */
    static @Nullable String getResultSetColumnValueIgnoreCase(ResultSet resultSet, String columnName) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        for (int columnIndex = 1; columnIndex <= metaData.getColumnCount(); columnIndex++) {
            String columnLabel = metaData.getColumnLabel(columnIndex);
            if (columnName.equalsIgnoreCase(columnLabel)) {
                return resultSet.getString(columnIndex);
            }

            String physicalColumnName = metaData.getColumnName(columnIndex);
            if (columnName.equalsIgnoreCase(physicalColumnName)) {
                return resultSet.getString(columnIndex);
            }
        }
        return null;
    }

    /**
     * Chooses the database and schema in which to list Cortex services for a knowledge bank. A
     * Cortex Search bank on the same connection uses its stored catalog and schema, and both must
     * be set. Otherwise the connection's db and defaultSchema are used, and null is returned when
     * either is blank. Access checks and reads run inside one read transaction.
     */
    public @Nullable ServiceSchemaScope getKnowledgeBankServiceListingScope(
        AuthCtx authCtx,
        String projectKey,
        String knowledgeBankRef,
        String connectionName
    ) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(knowledgeBankRef), "Knowledge Bank is missing.");

        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            AnyLoc knowledgeBankLoc = AnyLoc.resolveSmart(projectKey, knowledgeBankRef);
            projectsService.failIfNoRetrievableKnowledgeReadUseAccess(authCtx, knowledgeBankLoc, projectKey);
            RetrievableKnowledge knowledgeBank = retrievableKnowledgeDAO.getMandatory(knowledgeBankLoc);
            if (shouldUseKnowledgeBankServiceScope(knowledgeBank, connectionName)) {
                Preconditions.checkArgument(
                    StringUtils.isNotBlank(knowledgeBank.catalog) && StringUtils.isNotBlank(knowledgeBank.schema),
                    "Snowflake Cortex Search Knowledge Bank requires catalog and schema."
                );
                return new ServiceSchemaScope(knowledgeBank.catalog, knowledgeBank.schema);
            }
            return resolveConnectionServiceScope(authCtx, projectKey, connectionName);
        }
    }

    /**
     * All three conditions are required: Cortex Search type, a non-blank connection, and exact
     * equality with the requested name. A bank on connection snow_a queried with snow_b therefore
     * falls back to the connection's scope.
     */
    static boolean shouldUseKnowledgeBankServiceScope(RetrievableKnowledge knowledgeBank, String connectionName) {
        return knowledgeBank.vectorStoreType == RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH
            && StringUtils.isNotBlank(knowledgeBank.connection)
            && StringUtils.equals(knowledgeBank.connection, connectionName);
    }

    /**
     * Cheap request checks (names and option values) run before the permission checks and DAO
     * reads. The warehouse check comes after resolution because the warehouse is read from the
     * resolved connection parameters. No SQL is executed here. The plan carries the bank, the
     * statement and the project whose connection data must run it.
     */
    public CreationPlan buildCreationPlan(AuthCtx authCtx, String projectKey, CreationRequest request) throws Exception {
        Preconditions.checkArgument(request != null, "Creation request is missing.");

        // Names are trimmed, so ' docs ' becomes 'docs', and a blank or null name fails. The
        // service name is later quoted into the qualified identifier, so its case is kept as
        // typed.
        String serviceName = requireTrimmedValue(request.serviceName, "Cortex service name is missing.");
        String knowledgeBankName = requireTrimmedValue(request.knowledgeBankName, "Knowledge Bank name is missing.");
        ServiceCreationOptions serviceCreationOptions = resolveServiceCreationOptions(request);

        ResolvedDatasetContext resolvedContext;
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            resolvedContext = resolveDatasetContext(
                authCtx,
                projectKey,
                request.datasetRef,
                Privileges.ProjectLevelPrivilegeType.WRITE_CONF
            );
        }

        // The warehouse comes from the connection parameters, not from the request, and it is
        // written into the statement's WAREHOUSE clause.
        String warehouse = getStringProperty(resolvedContext.resolvedConnectionParams, "warehouse");
        Preconditions.checkArgument(StringUtils.isNotBlank(warehouse), "Snowflake connection must define a warehouse for Cortex Search.");

        List<ProjectedColumn> projectedColumns = buildProjectedColumns(
            resolvedContext.serializedDataset.getSchema().getColumns(),
            request.contentColumn,
            request.attributeColumns
        );
        // The service is created in the same database and schema as the source. For query datasets
        // these are the connection defaults.
        String qualifiedServiceIdentifier = resolvedContext.dialect.getQuotedTableFullName(
            resolvedContext.resolvedDatasetSource.database,
            resolvedContext.resolvedDatasetSource.schema,
            serviceName
        );
        String projectedQuery = buildProjectedQuery(
            resolvedContext.dialect,
            resolvedContext.datasetConfig,
            projectedColumns,
            resolvedContext.resolvedDatasetSource
        );
        String createServiceSql = buildCreateServiceStatement(
            resolvedContext.dialect,
            qualifiedServiceIdentifier,
            warehouse,
            projectedColumns,
            projectedQuery,
            serviceCreationOptions
        );
        RetrievableKnowledge knowledgeBank = buildKnowledgeBank(
            projectKey,
            resolvedContext.datasetLoc,
            resolvedContext.datasetConfig.connection,
            knowledgeBankName,
            resolvedContext.resolvedDatasetSource.database,
            resolvedContext.resolvedDatasetSource.schema,
            serviceName,
            projectedColumns,
            warehouse,
            serviceCreationOptions
        );

        // sourceProjectKey differs from projectKey when datasetRef points into another project. It
        // selects which project's connection settings run the statement.
        return new CreationPlan(knowledgeBank, createServiceSql, resolvedContext.sourceProjectKey);
    }

    /**
     * Connection data is resolved for the dataset's source project, while the JDBC session is
     * opened for the calling project.
     */
    public void executeCreateServiceStatement(AuthCtx authCtx, String projectKey, CreationPlan plan) throws Exception {
        executeServiceStatement(authCtx, plan.sourceProjectKey, projectKey, plan.knowledgeBank.connection, plan.createServiceSql);
    }

    /**
     * The connection is cast directly to SnowflakeConnection, so the name must refer to one. On
     * the creation path, resolveDatasetContext checks this earlier. The statement and connection
     * are closed after the single execute.
     */
    void executeServiceStatement(
        AuthCtx authCtx,
        String connectionProjectKey,
        String executionProjectKey,
        String connectionName,
        String serviceSql
    ) throws Exception {
        SnowflakeConnection snowflakeConnection = (SnowflakeConnection) connectionsService.getUsableVectorStoreConnection(authCtx, connectionName);
        SQLConnectionProvider.SQLConnectionData connectionData = snowflakeConnection.getConnectionData_NT(authCtx, connectionProjectKey);
        try (SQLConnectionProvider.SQLConnectionWrapper sqlWrapper = SQLConnectionProvider.newConnection(connectionData, authCtx, executionProjectKey);
             Statement statement = sqlWrapper.createStatement()) {
            statement.execute(serviceSql);
        }
    }

    /**
     * Same connection handling as executeServiceStatement, but the SQL has placeholders. bind must
     * fill them after prepareStatement and before execute.
     */
    void executePreparedServiceStatement(
        AuthCtx authCtx,
        String connectionProjectKey,
        String executionProjectKey,
        String connectionName,
        PreparedServiceStatement serviceStatement
    ) throws Exception {
        SnowflakeConnection snowflakeConnection = (SnowflakeConnection) connectionsService.getUsableVectorStoreConnection(authCtx, connectionName);
        SQLConnectionProvider.SQLConnectionData connectionData = snowflakeConnection.getConnectionData_NT(authCtx, connectionProjectKey);
        try (SQLConnectionProvider.SQLConnectionWrapper sqlWrapper = SQLConnectionProvider.newConnection(connectionData, authCtx, executionProjectKey);
             PreparedStatement preparedStatement = sqlWrapper.prepareStatement(serviceStatement.sql)) {
            serviceStatement.bind(preparedStatement);
            preparedStatement.execute();
        }
    }

    /**
     * Puts the content column first, then the requested attributes in dataset column order rather
     * than request order. Duplicates and the content column itself are dropped from the
     * attributes, and names match exactly, case included. Example: dataset columns id, Title,
     * body, Tags, content body and attributes Tags, id, body give body (content), id, Tags, with
     * aliases body, id, tags.
     */
    static List<ProjectedColumn> buildProjectedColumns(
        List<? extends SchemaColumn> datasetColumns,
        String contentColumn,
        @Nullable List<String> attributeColumns
    ) {
        Preconditions.checkArgument(StringUtils.isNotBlank(contentColumn), "Content column is missing.");

        LinkedHashMap<String, SchemaColumn> columnsByName = new LinkedHashMap<>();
        for (SchemaColumn column : datasetColumns) {
            columnsByName.put(column.getName(), column);
        }

        SchemaColumn contentSchemaColumn = columnsByName.get(contentColumn);
        Preconditions.checkArgument(contentSchemaColumn != null, "Unknown content column '%s'.", contentColumn);

        // The LinkedHashSet removes repeated requests and keeps first-request order for the error
        // message. A null list means no attributes.
        Set<String> requestedAttributeColumns = new LinkedHashSet<>(attributeColumns == null ? List.of() : attributeColumns);
        requestedAttributeColumns.remove(contentColumn);

        List<SchemaColumn> orderedColumns = new ArrayList<>();
        orderedColumns.add(contentSchemaColumn);
        for (SchemaColumn datasetColumn : datasetColumns) {
            if (requestedAttributeColumns.contains(datasetColumn.getName())) {
                orderedColumns.add(datasetColumn);
            }
        }

        // Collects the attribute names actually found (everything after the content entry), so
        // that requested names absent from the dataset can all be reported in one message.
        Set<String> resolvedAttributeColumns = orderedColumns.stream()
            .skip(1)
            .map(SchemaColumn::getName)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        Set<String> missingAttributeColumns = new LinkedHashSet<>(requestedAttributeColumns);
        missingAttributeColumns.removeAll(resolvedAttributeColumns);
        Preconditions.checkArgument(missingAttributeColumns.isEmpty(), "Unknown attribute columns: %s.", String.join(", ", missingAttributeColumns));

        // One counter map is shared across all columns so that aliases stay unique. Title and
        // title both normalize to title and become title and title_2.
        Map<String, Integer> aliasCounts = new HashMap<>();
        List<ProjectedColumn> projectedColumns = new ArrayList<>();
        for (int idx = 0; idx < orderedColumns.size(); idx++) {
            SchemaColumn column = orderedColumns.get(idx);
            String normalizedAlias = deduplicateNormalizedAlias(normalizeColumnAliasBase(column.getName()), aliasCounts);
            projectedColumns.add(new ProjectedColumn(column.getName(), normalizedAlias, column.getType(), idx == 0));
        }
        return projectedColumns;
    }

    /**
     * Renders the target lag text from the options, for example 1 hour. formatTargetLag checks the
     * value and unit again before rendering.
     */
    static String buildCreateServiceStatement(
        SnowflakeSQLDialect dialect,
        String qualifiedServiceIdentifier,
        String warehouse,
        List<ProjectedColumn> projectedColumns,
        String projectedQuery,
        ServiceCreationOptions serviceCreationOptions
    ) {
        return buildServiceStatement(
            "CREATE CORTEX SEARCH SERVICE",
            dialect,
            qualifiedServiceIdentifier,
            warehouse,
            projectedColumns,
            projectedQuery,
            formatTargetLag(serviceCreationOptions.targetLagValue, serviceCreationOptions.targetLagUnit),
            serviceCreationOptions.embeddingModel,
            serviceCreationOptions.refreshMode
        );
    }

    /**
     * Same text as the CREATE variant, but it replaces an existing service of the same name and
     * takes the target lag already rendered as a string.
     */
    static String buildCreateOrReplaceServiceStatement(
        SnowflakeSQLDialect dialect,
        String qualifiedServiceIdentifier,
        String warehouse,
        List<ProjectedColumn> projectedColumns,
        String projectedQuery,
        String targetLag,
        String embeddingModel,
        RetrievableKnowledge.SnowflakeCortexServiceRefreshMode refreshMode
    ) {
        return buildServiceStatement(
            "CREATE OR REPLACE CORTEX SEARCH SERVICE",
            dialect,
            qualifiedServiceIdentifier,
            warehouse,
            projectedColumns,
            projectedQuery,
            targetLag,
            embeddingModel,
            refreshMode
        );
    }

    /**
     * Placeholder variant: the target lag and embedding model are bound as parameters instead of
     * being written into the text.
     */
    static PreparedServiceStatement buildPreparedCreateOrReplaceServiceStatement(
        SnowflakeSQLDialect dialect,
        String qualifiedServiceIdentifier,
        String warehouse,
        List<ProjectedColumn> projectedColumns,
        String projectedQuery,
        String targetLag,
        String embeddingModel,
        RetrievableKnowledge.SnowflakeCortexServiceRefreshMode refreshMode
    ) {
        return buildPreparedServiceStatement(
            "CREATE OR REPLACE CORTEX SEARCH SERVICE",
            dialect,
            qualifiedServiceIdentifier,
            warehouse,
            projectedColumns,
            projectedQuery,
            targetLag,
            embeddingModel,
            refreshMode
        );
    }

    /**
     * Overload that derives the projected query from the resolved dataset context before
     * delegating to the static builder.
     */
    PreparedServiceStatement buildPreparedCreateOrReplaceServiceStatement(
        ResolvedDatasetContext resolvedContext,
        String qualifiedServiceIdentifier,
        String warehouse,
        List<ProjectedColumn> projectedColumns,
        String targetLag,
        String embeddingModel,
        RetrievableKnowledge.SnowflakeCortexServiceRefreshMode refreshMode
    ) {
        return buildPreparedCreateOrReplaceServiceStatement(
            resolvedContext.dialect,
            qualifiedServiceIdentifier,
            warehouse,
            projectedColumns,
            buildProjectedQuery(resolvedContext.dialect, resolvedContext.datasetConfig, projectedColumns, resolvedContext.resolvedDatasetSource),
            targetLag,
            embeddingModel,
            refreshMode
        );
    }

    /**
     * Overload that derives the projected query from the resolved dataset context and returns
     * inline SQL text instead of a prepared statement.
     */
    String buildCreateOrReplaceServiceStatement(
        ResolvedDatasetContext resolvedContext,
        String qualifiedServiceIdentifier,
        String warehouse,
        List<ProjectedColumn> projectedColumns,
        String targetLag,
        String embeddingModel,
        RetrievableKnowledge.SnowflakeCortexServiceRefreshMode refreshMode
    ) {
        return buildCreateOrReplaceServiceStatement(
            resolvedContext.dialect,
            qualifiedServiceIdentifier,
            warehouse,
            projectedColumns,
            buildProjectedQuery(resolvedContext.dialect, resolvedContext.datasetConfig, projectedColumns, resolvedContext.resolvedDatasetSource),
            targetLag,
            embeddingModel,
            refreshMode
        );
    }

    /**
     * Assembles the statement line by line. ON names the content alias. ATTRIBUTES lists the other
     * aliases and is omitted when there are none. WAREHOUSE is quoted as an identifier, the lag
     * and model go inside single quotes, and INITIALIZE = ON_CREATE is always added. Aliases are
     * written unquoted, so they must already have the normalized identifier shape. Example: ON
     * body, ATTRIBUTES tags, TARGET_LAG = '1 hour', REFRESH_MODE = FULL.
     */
    private static String buildServiceStatement(
        String createClause,
        SnowflakeSQLDialect dialect,
        String qualifiedServiceIdentifier,
        String warehouse,
        List<ProjectedColumn> projectedColumns,
        String projectedQuery,
        String targetLag,
        String embeddingModel,
        RetrievableKnowledge.SnowflakeCortexServiceRefreshMode refreshMode
    ) {
        // The first column flagged as content is used, and a list without one is rejected.
        ProjectedColumn contentColumn = projectedColumns.stream()
            .filter(ProjectedColumn::isContent)
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Content column is missing."));
        List<String> attributeAliases = projectedColumns.stream()
            .filter(column -> !column.isContent())
            .map(ProjectedColumn::normalizedName)
            .toList();

        StringBuilder builder = new StringBuilder();
        builder.append(createClause).append(" ").append(qualifiedServiceIdentifier).append("\n");
        builder.append("ON ").append(contentColumn.normalizedName()).append("\n");
        if (!attributeAliases.isEmpty()) {
            builder.append("ATTRIBUTES ").append(String.join(", ", attributeAliases)).append("\n");
        }
        builder.append("WAREHOUSE = ").append(dialect.quoteIdentifier(warehouse)).append("\n");
        builder.append("TARGET_LAG = '").append(targetLag).append("'\n");
        builder.append("EMBEDDING_MODEL = '").append(embeddingModel).append("'\n");
        builder.append("REFRESH_MODE = ").append(refreshMode.name()).append("\n");
        builder.append("INITIALIZE = ON_CREATE\n");
        builder.append("AS ").append(projectedQuery);
        return builder.toString();
    }

    /**
     * Produces the same text as buildServiceStatement, except that TARGET_LAG and EMBEDDING_MODEL
     * are ? placeholders in that order. PreparedServiceStatement.bind sets parameter 1 to the lag
     * and parameter 2 to the model, so the two must stay in step.
     */
    private static PreparedServiceStatement buildPreparedServiceStatement(
        String createClause,
        SnowflakeSQLDialect dialect,
        String qualifiedServiceIdentifier,
        String warehouse,
        List<ProjectedColumn> projectedColumns,
        String projectedQuery,
        String targetLag,
        String embeddingModel,
        RetrievableKnowledge.SnowflakeCortexServiceRefreshMode refreshMode
    ) {
        ProjectedColumn contentColumn = projectedColumns.stream()
            .filter(ProjectedColumn::isContent)
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Content column is missing."));
        List<String> attributeAliases = projectedColumns.stream()
            .filter(column -> !column.isContent())
            .map(ProjectedColumn::normalizedName)
            .toList();

        StringBuilder builder = new StringBuilder();
        builder.append(createClause).append(" ").append(qualifiedServiceIdentifier).append("\n");
        builder.append("ON ").append(contentColumn.normalizedName()).append("\n");
        if (!attributeAliases.isEmpty()) {
            builder.append("ATTRIBUTES ").append(String.join(", ", attributeAliases)).append("\n");
        }
        builder.append("WAREHOUSE = ").append(dialect.quoteIdentifier(warehouse)).append("\n");
        builder.append("TARGET_LAG = ?\n");
        builder.append("EMBEDDING_MODEL = ?\n");
        builder.append("REFRESH_MODE = ").append(refreshMode.name()).append("\n");
        builder.append("INITIALIZE = ON_CREATE\n");
        builder.append("AS ").append(projectedQuery);
        return new PreparedServiceStatement(builder.toString(), targetLag, embeddingModel);
    }

    /**
     * Applies defaults, then validates. A null lag value becomes 1, and a blank unit becomes
     * hours; the unit is then lowercased. A zero or negative value, or a unit such as weeks, is
     * rejected. Example: value 15 with unit Minutes gives 15 and minutes.
     */
    static ServiceCreationOptions resolveServiceCreationOptions(CreationRequest request) {
        String embeddingModel = normalizeSupportedEmbeddingModel(request.embeddingModel);
        int targetLagValue = request.targetLagValue == null ? DEFAULT_TARGET_LAG_VALUE : request.targetLagValue;
        Preconditions.checkArgument(targetLagValue > 0, "Snowflake Cortex target lag value must be a positive integer.");

        String targetLagUnit = StringUtils.defaultIfBlank(request.targetLagUnit, DEFAULT_TARGET_LAG_UNIT).toLowerCase(Locale.ROOT);
        Preconditions.checkArgument(SUPPORTED_TARGET_LAG_UNITS.contains(targetLagUnit), "Unsupported Snowflake Cortex target lag unit '%s'.", targetLagUnit);
        RetrievableKnowledge.SnowflakeCortexServiceRefreshMode refreshMode = normalizeSupportedRefreshMode(request.refreshMode);
        return new ServiceCreationOptions(embeddingModel, targetLagValue, targetLagUnit, refreshMode);
    }

    /**
     * Blank or null falls back to the default model. The error message shows the raw input as
     * typed.
     */
    static String normalizeSupportedEmbeddingModel(@Nullable String embeddingModel) {
        String normalizedEmbeddingModel = StringUtils.defaultIfBlank(embeddingModel, DEFAULT_EMBEDDING_MODEL);
        Preconditions.checkArgument(SUPPORTED_EMBEDDING_MODELS.contains(normalizedEmbeddingModel), "Unsupported Snowflake Cortex embedding model '%s'.", embeddingModel);
        return normalizedEmbeddingModel;
    }

    /**
     * Case-insensitive: incremental and Incremental both map to INCREMENTAL, and blank maps to
     * FULL. Any other text, such as PARTIAL, throws IllegalArgumentException naming the raw input.
     */
    static RetrievableKnowledge.SnowflakeCortexServiceRefreshMode normalizeSupportedRefreshMode(@Nullable String refreshMode) {
        String normalizedRefreshMode = StringUtils.defaultIfBlank(refreshMode, DEFAULT_REFRESH_MODE.name()).toUpperCase(Locale.ROOT);
        return switch (normalizedRefreshMode) {
            case "FULL" -> RetrievableKnowledge.SnowflakeCortexServiceRefreshMode.FULL;
            case "INCREMENTAL" -> RetrievableKnowledge.SnowflakeCortexServiceRefreshMode.INCREMENTAL;
            default -> throw new IllegalArgumentException(String.format("Unsupported Snowflake Cortex refresh mode '%s'.", refreshMode));
        };
    }

    /**
     * Overload for an already typed mode, where only null is replaced by the default.
     */
    static RetrievableKnowledge.SnowflakeCortexServiceRefreshMode normalizeSupportedRefreshMode(RetrievableKnowledge.@Nullable SnowflakeCortexServiceRefreshMode refreshMode) {
        return refreshMode == null ? DEFAULT_REFRESH_MODE : refreshMode;
    }

    /**
     * Uses the singular unit only for a value of exactly 1. (1, hours) renders 1 hour, (1, Days)
     * renders 1 day and (5, minutes) renders 5 minutes. A null unit becomes empty and fails the
     * supported-unit check.
     */
    static String formatTargetLag(int targetLagValue, String targetLagUnit) {
        Preconditions.checkArgument(targetLagValue > 0, "Snowflake Cortex target lag value must be a positive integer.");
        String normalizedUnit = StringUtils.defaultString(targetLagUnit).toLowerCase(Locale.ROOT);
        Preconditions.checkArgument(SUPPORTED_TARGET_LAG_UNITS.contains(normalizedUnit), "Unsupported Snowflake Cortex target lag unit '%s'.", targetLagUnit);

        String renderedUnit = (targetLagValue == 1 && normalizedUnit.endsWith("s"))
            ? normalizedUnit.substring(0, normalizedUnit.length() - 1)
            : normalizedUnit;
        return targetLagValue + " " + renderedUnit;
    }

    /**
     * Lowercases the name, turns each run of unsupported characters (spaces, punctuation,
     * non-ASCII letters) into one underscore, collapses underscore runs and strips underscores
     * from both ends. A result that is empty, does not start with a letter, or is a reserved word
     * gets a col_ prefix. Examples: 9 Price ($) gives col_9_price, Order gives col_order, and %%
     * gives col_.
     */
    static String normalizeColumnAliasBase(String columnName) {
        String normalized = StringUtils.defaultString(columnName).toLowerCase(Locale.ROOT);
        normalized = NON_CORTEX_IDENTIFIER_CHARACTERS.matcher(normalized).replaceAll("_");
        normalized = REPEATED_UNDERSCORES.matcher(normalized).replaceAll("_");
        normalized = StringUtils.strip(normalized, "_");
        if (StringUtils.isBlank(normalized) || !VALID_CORTEX_IDENTIFIER_START.matcher(normalized).matches()) {
            normalized = "col_" + normalized;
        }
        if (RESERVED_PROJECTED_ALIASES.contains(normalized)) {
            normalized = "col_" + normalized;
        }
        return normalized;
    }

    /**
     * The first use of a base returns it unchanged. Later uses try base_2, base_3 and so on,
     * skipping any candidate already in the map as a base or as a generated alias. The chosen
     * candidate is then recorded so later columns cannot reuse it. Example: columns name_2, Name,
     * name give name_2, then name, and the third becomes name_3 because its first candidate,
     * name_2, is taken.
     */
    private static String deduplicateNormalizedAlias(String aliasBase, Map<String, Integer> aliasCounts) {
        int occurrence = aliasCounts.merge(aliasBase, 1, Integer::sum);
        if (occurrence == 1) {
            return aliasBase;
        }
        String candidate = aliasBase + "_" + occurrence;
        while (aliasCounts.containsKey(candidate)) {
            occurrence = aliasCounts.merge(aliasBase, 1, Integer::sum);
            candidate = aliasBase + "_" + occurrence;
        }
        aliasCounts.put(candidate, 1);
        return candidate;
    }

    /**
     * Rebuilds every alias from the source names with a fresh counter and ignores the stored
     * names. A persisted list therefore gets the same aliases that buildProjectedColumns gives for
     * that column order. Each alias must match VALID_CORTEX_IDENTIFIER or the call fails, and the
     * type and content flag are copied unchanged.
     */
    static List<ProjectedColumn> canonicalizeProjectedColumns(List<ProjectedColumn> projectedColumns) {
        Map<String, Integer> aliasCounts = new HashMap<>();
        List<ProjectedColumn> canonicalizedColumns = new ArrayList<>(projectedColumns.size());
        for (ProjectedColumn column : projectedColumns) {
            ProjectedColumn canonicalizedColumn = new ProjectedColumn(
                column.sourceName(),
                deduplicateNormalizedAlias(normalizeColumnAliasBase(column.sourceName()), aliasCounts),
                column.type(),
                column.isContent()
            );
            Preconditions.checkArgument(
                VALID_CORTEX_IDENTIFIER.matcher(canonicalizedColumn.normalizedName()).matches(),
                "Unsupported Snowflake Cortex projected alias '%s'.",
                canonicalizedColumn.normalizedName()
            );
            canonicalizedColumns.add(canonicalizedColumn);
        }
        return canonicalizedColumns;
    }

    /**
     * Selects each projected column through the quoted source alias, with the source name quoted
     * and the normalized alias attached, as in the quoted Title AS title. Table datasets read the
     * fully qualified resolved table. Query datasets are wrapped as a subquery after trailing
     * semicolons are stripped, since these cannot appear inside the parentheses. Any other mode
     * throws.
     */
    private static String buildProjectedQuery(
        SnowflakeSQLDialect dialect,
        AbstractSQLDatasetHandler.AbstractSQLConfig datasetConfig,
        List<ProjectedColumn> projectedColumns,
        ResolvedDatasetSource resolvedDatasetSource
    ) {
        String sourceAlias = dialect.quoteIdentifier("dss_source");
        String projectedColumnsSql = projectedColumns.stream()
            .map(column -> sourceAlias
                + "."
                + dialect.quoteIdentifier(column.sourceName())
                + " AS "
                + column.normalizedName())
            .collect(Collectors.joining(", "));

        if ("table".equals(datasetConfig.mode)) {
            return "SELECT " + projectedColumnsSql + " FROM "
                + dialect.getQuotedTableFullName(
                    resolvedDatasetSource.database,
                    resolvedDatasetSource.schema,
                    resolvedDatasetSource.table
                )
                + " " + sourceAlias;
        }

        if ("query".equals(datasetConfig.mode)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(datasetConfig.query), "Snowflake dataset query is missing.");
            return "SELECT " + projectedColumnsSql + " FROM (" + stripTrailingSemicolon(datasetConfig.query) + ") " + sourceAlias;
        }

        throw new IllegalArgumentException("Unsupported Snowflake dataset mode '" + datasetConfig.mode + "'.");
    }

    /**
     * Trims the text, then removes trailing semicolons one at a time along with the whitespace
     * between them, so 'SELECT 1 ; ; ' becomes 'SELECT 1'. Null becomes empty.
     */
    private static String stripTrailingSemicolon(String query) {
        String trimmed = StringUtils.trimToEmpty(query);
        while (trimmed.endsWith(";")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

    /**
     * Checks run in this order: project privilege, a non-blank reference, read access on a dataset
     * that may belong to another project, Snowflake dataset type, a connection name in the
     * resolved config, and a usable Snowflake vector-store connection. The database, schema and
     * table are then derived from the dataset config and connection parameters. Both callers in
     * this class run it inside a read transaction.
     */
    ResolvedDatasetContext resolveDatasetContext(
        AuthCtx authCtx,
        String projectKey,
        String datasetRef,
        Privileges.ProjectLevelPrivilegeType requiredProjectPrivilege
    ) throws Exception {
        projectsService.checkPerm(authCtx, projectKey, requiredProjectPrivilege);
        Preconditions.checkArgument(StringUtils.isNotBlank(datasetRef), "Source dataset is missing.");

        AnyLoc datasetLoc = AnyLoc.resolveSmart(projectKey, datasetRef);
        projectsService.failIfNoDatasetReadUseAccess(authCtx, datasetLoc, projectKey);

        SerializedDataset serializedDataset = datasetsDAO.getMandatory(datasetLoc);
        Preconditions.checkArgument("Snowflake".equals(serializedDataset.type), "Selected dataset must be a Snowflake dataset.");

        // The dataset config and, below, the connection parameters are resolved against the
        // dataset's own project, not the caller's.
        String sourceProjectKey = datasetLoc.getProjectKey();
        AbstractSQLDatasetHandler.AbstractSQLConfig datasetConfig = serializedDataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(sourceProjectKey);
        Preconditions.checkArgument(StringUtils.isNotBlank(datasetConfig.connection), "Snowflake dataset connection is missing.");

        VectorStoreConnection vectorStoreConnection = connectionsService.getUsableVectorStoreConnection(authCtx, datasetConfig.connection);
        Preconditions.checkArgument(
            vectorStoreConnection instanceof SnowflakeConnection,
            "Connection '%s' is not a Snowflake vector-store connection usable for knowledge banks.",
            datasetConfig.connection
        );

        SnowflakeConnection snowflakeConnection = (SnowflakeConnection) vectorStoreConnection;
        JsonObject resolvedConnectionParams = snowflakeConnection.getResolvedParams(authCtx, sourceProjectKey);
        ResolvedDatasetSource resolvedDatasetSource = resolveDatasetSource(serializedDataset, datasetConfig, resolvedConnectionParams);

        return new ResolvedDatasetContext(
            datasetLoc,
            serializedDataset,
            sourceProjectKey,
            datasetConfig,
            snowflakeConnection,
            snowflakeConnection.getDialect(),
            resolvedConnectionParams,
            resolvedDatasetSource
        );
    }

    /**
     * Connection-level fallback scope. It requires READ_CONF and a Snowflake connection, and
     * returns null instead of failing when db or defaultSchema is blank.
     */
    private @Nullable ServiceSchemaScope resolveConnectionServiceScope(
        AuthCtx authCtx,
        String projectKey,
        String connectionName
    ) throws Exception {
        projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionName), "Snowflake connection is missing.");

        VectorStoreConnection vectorStoreConnection = connectionsService.getUsableVectorStoreConnection(authCtx, connectionName);
        Preconditions.checkArgument(
            vectorStoreConnection instanceof SnowflakeConnection,
            "Connection '%s' is not a Snowflake vector-store connection usable for knowledge banks.",
            connectionName
        );

        JsonObject resolvedConnectionParams = ((SnowflakeConnection) vectorStoreConnection).getResolvedParams(authCtx, projectKey);
        String database = getStringProperty(resolvedConnectionParams, "db");
        String schema = getStringProperty(resolvedConnectionParams, "defaultSchema");
        if (StringUtils.isBlank(database) || StringUtils.isBlank(schema)) {
            return null;
        }
        return new ServiceSchemaScope(database, schema);
    }

    /**
     * Table mode: the database is the dataset catalog, else the connection db, and must resolve.
     * The schema is the dataset schema, else defaultSchema, else PUBLIC, and the table is
     * required. Query mode: the connection must define both db and defaultSchema, and the table
     * stays null. Example: no catalog, connection db ANALYTICS and no default schema resolve to
     * ANALYTICS, PUBLIC and the dataset's table.
     */
    private static ResolvedDatasetSource resolveDatasetSource(
        SerializedDataset dataset,
        AbstractSQLDatasetHandler.AbstractSQLConfig datasetConfig,
        JsonObject resolvedConnectionParams
    ) {
        if ("table".equals(datasetConfig.mode)) {
            String database = StringUtils.defaultIfBlank(datasetConfig.catalog, getStringProperty(resolvedConnectionParams, "db"));
            String schema = StringUtils.defaultIfBlank(datasetConfig.schema, getStringProperty(resolvedConnectionParams, "defaultSchema"));
            Preconditions.checkArgument(StringUtils.isNotBlank(database), "Snowflake table datasets require either a dataset database or a connection default database.");
            Preconditions.checkArgument(StringUtils.isNotBlank(datasetConfig.table), "Snowflake dataset table is missing.");
            return new ResolvedDatasetSource(database, StringUtils.defaultIfBlank(schema, "PUBLIC"), datasetConfig.table);
        }

        if ("query".equals(datasetConfig.mode)) {
            String database = getStringProperty(resolvedConnectionParams, "db");
            String schema = getStringProperty(resolvedConnectionParams, "defaultSchema");
            Preconditions.checkArgument(
                StringUtils.isNotBlank(database) && StringUtils.isNotBlank(schema),
                "Snowflake query datasets require the connection to define both a default database and a default schema."
            );
            return new ResolvedDatasetSource(database, schema, null);
        }

        throw new IllegalArgumentException("Unsupported Snowflake dataset mode '" + datasetConfig.mode + "' for dataset " + dataset.getFullName() + ".");
    }

    /**
     * Fills a new, unmanaged Cortex Search bank that points at the created service. catalog and
     * schema give the service's location, indexName is the service name, and the source dataset is
     * stored as a reference relative to projectKey. The content mapping, metadata schema and
     * service definition all come from the same projected columns, and a new id is generated on
     * each call.
     */
    private static RetrievableKnowledge buildKnowledgeBank(
        String projectKey,
        AnyLoc datasetLoc,
        String connectionName,
        String knowledgeBankName,
        String database,
        String schema,
        String serviceName,
        List<ProjectedColumn> projectedColumns,
        String warehouse,
        ServiceCreationOptions serviceCreationOptions
    ) {
        InitialKnowledgeBankSchema initialKnowledgeBankSchema = buildInitialKnowledgeBankSchema(projectedColumns);
        RetrievableKnowledge knowledgeBank = new RetrievableKnowledge();
        knowledgeBank.projectKey = projectKey;
        knowledgeBank.id = SecretKeyGenerator.generate(8);
        knowledgeBank.name = knowledgeBankName;
        knowledgeBank.managed = false;
        knowledgeBank.vectorStoreType = RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH;
        knowledgeBank.connection = connectionName;
        knowledgeBank.catalog = database;
        knowledgeBank.schema = schema;
        knowledgeBank.indexName = serviceName;
        knowledgeBank.sourceDatasetRef = datasetLoc.getSmartName(projectKey);
        knowledgeBank.columnMapping = initialKnowledgeBankSchema.columnMapping;
        knowledgeBank.metadataColumnsSchema = initialKnowledgeBankSchema.metadataColumnsSchema;
        knowledgeBank.snowflakeDatasetServiceDefinition = buildSnowflakeDatasetServiceDefinition(
            warehouse,
            serviceCreationOptions,
            projectedColumns
        );
        return knowledgeBank;
    }

    /**
     * Records the inputs used to render the service statement: warehouse, lag value and unit as
     * separate fields, embedding model, refresh mode and the projected columns in order.
     */
    static RetrievableKnowledge.SnowflakeDatasetServiceDefinition buildSnowflakeDatasetServiceDefinition(
        String warehouse,
        ServiceCreationOptions serviceCreationOptions,
        List<ProjectedColumn> projectedColumns
    ) {
        RetrievableKnowledge.SnowflakeDatasetServiceDefinition definition = new RetrievableKnowledge.SnowflakeDatasetServiceDefinition();
        definition.refreshMode = serviceCreationOptions.refreshMode;
        definition.warehouse = warehouse;
        definition.targetLagValue = serviceCreationOptions.targetLagValue;
        definition.targetLagUnit = serviceCreationOptions.targetLagUnit;
        definition.embeddingModel = serviceCreationOptions.embeddingModel;
        definition.projectedColumns = projectedColumns.stream()
            .map(SnowflakeDatasetCreatedKnowledgeBankService::toPersistedProjectedColumn)
            .toList();
        return definition;
    }

    /**
     * Field-for-field copy, with toProjectedColumns as the reverse mapping.
     */
    static RetrievableKnowledge.SnowflakeProjectedColumn toPersistedProjectedColumn(ProjectedColumn projectedColumn) {
        return new RetrievableKnowledge.SnowflakeProjectedColumn(
            projectedColumn.sourceName(),
            projectedColumn.normalizedName(),
            projectedColumn.type(),
            projectedColumn.isContent()
        );
    }

    /**
     * A null stored list gives an empty list. Entries keep their stored projected names, which
     * canonicalizeProjectedColumns can recompute from the source names.
     */
    static List<ProjectedColumn> toProjectedColumns(List<RetrievableKnowledge.SnowflakeProjectedColumn> projectedColumns) {
        if (projectedColumns == null) {
            return List.of();
        }
        return projectedColumns.stream()
            .map(column -> new ProjectedColumn(
                column.sourceName,
                column.projectedName,
                column.type,
                column.content
            ))
            .toList();
    }

    /**
     * The content column maps to the bank's content field, and every other projected column
     * becomes a metadata field. Names are the uppercased aliases, so alias tags is stored as TAGS.
     */
    static InitialKnowledgeBankSchema buildInitialKnowledgeBankSchema(List<ProjectedColumn> projectedColumns) {
        ProjectedColumn contentColumn = projectedColumns.stream()
            .filter(ProjectedColumn::isContent)
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Content column is missing."));

        RetrievableKnowledge.ColumnMapping columnMapping = new RetrievableKnowledge.ColumnMapping();
        columnMapping.content = getPersistedSnowflakeFieldName(contentColumn.normalizedName());

        List<RetrievableKnowledge.Field> metadataColumnsSchema = projectedColumns.stream()
            .filter(column -> !column.isContent())
            .map(SnowflakeDatasetCreatedKnowledgeBankService::toMetadataField)
            .toList();

        return new InitialKnowledgeBankSchema(columnMapping, metadataColumnsSchema);
    }

    /**
     * Both the field name and the storage name are the uppercased alias. Whether the field is
     * filterable by default depends only on the column type.
     */
    private static RetrievableKnowledge.Field toMetadataField(ProjectedColumn column) {
        String persistedFieldName = getPersistedSnowflakeFieldName(column.normalizedName());
        return new RetrievableKnowledge.Field(persistedFieldName, column.type())
            .withStorageName(persistedFieldName)
            .withFilterable(SnowflakeCortexSearchVectorStoreConnection.isFilterableByDefault(column.type()));
    }

    // Snowflake identifiers are case-insensitive unless quoted, so field names are persisted in uppercase.
    private static String getPersistedSnowflakeFieldName(String normalizedName) {
        return StringUtils.defaultString(normalizedName).toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the trimmed value. Null, empty and whitespace-only input all fail with the given
     * message.
     */
    private static String requireTrimmedValue(@Nullable String value, String errorMessage) {
        String trimmedValue = StringUtils.trimToNull(value);
        Preconditions.checkArgument(trimmedValue != null, errorMessage);
        return trimmedValue;
    }

    /**
     * Returns null for a null object, a missing key or a JSON null. Other values go through Gson's
     * getAsString, which turns a JSON number 5 into "5" and throws for an object or array.
     */
    private static @Nullable String getStringProperty(JsonObject jsonObject, String propertyName) {
        if (jsonObject == null || !jsonObject.has(propertyName) || jsonObject.get(propertyName).isJsonNull()) {
            return null;
        }
        return jsonObject.get(propertyName).getAsString();
    }

    /**
     * Client payload for creation. Nullable options fall back to defaults in
     * resolveServiceCreationOptions, and contentColumn and attributeColumns are matched
     * case-sensitively against the dataset's column names.
     */
    public static class CreationRequest {
        public String datasetRef;
        public String serviceName;
        public String knowledgeBankName;
        public @Nullable String embeddingModel;
        public @Nullable Integer targetLagValue;
        public @Nullable String targetLagUnit;
        public @Nullable String refreshMode;
        public String contentColumn;
        public List<String> attributeColumns;
        public @Nullable String zone;
    }

    /**
     * Database and schema in which Cortex services are listed for a knowledge bank or connection.
     */
    public static class ServiceSchemaScope {
        public final String database;
        public final String schema;

        public ServiceSchemaScope(String database, String schema) {
            this.database = database;
            this.schema = schema;
        }
    }

    /**
     * Defaulted, validated creation options. targetLagUnit is lowercase and plural, for example
     * hours.
     */
    static class ServiceCreationOptions {
        final String embeddingModel;
        final int targetLagValue;
        final String targetLagUnit;
        final RetrievableKnowledge.SnowflakeCortexServiceRefreshMode refreshMode;

        ServiceCreationOptions(
            String embeddingModel,
            int targetLagValue,
            String targetLagUnit,
            RetrievableKnowledge.SnowflakeCortexServiceRefreshMode refreshMode
        ) {
            this.embeddingModel = embeddingModel;
            this.targetLagValue = targetLagValue;
            this.targetLagUnit = targetLagUnit;
            this.refreshMode = refreshMode;
        }
    }

    /**
     * Output of buildCreationPlan that executeCreateServiceStatement consumes.
     * knowledgeBank.connection names the connection that runs createServiceSql.
     */
    public static class CreationPlan {
        public final RetrievableKnowledge knowledgeBank;
        public final String createServiceSql;
        public final String sourceProjectKey;

        public CreationPlan(RetrievableKnowledge knowledgeBank, String createServiceSql, String sourceProjectKey) {
            this.knowledgeBank = knowledgeBank;
            this.createServiceSql = createServiceSql;
            this.sourceProjectKey = sourceProjectKey;
        }
    }

    /**
     * SQL text with two placeholders, plus the values to bind into them.
     */
    static class PreparedServiceStatement {
        final String sql;
        final String targetLag;
        final String embeddingModel;

        PreparedServiceStatement(String sql, String targetLag, String embeddingModel) {
            this.sql = sql;
            this.targetLag = targetLag;
            this.embeddingModel = embeddingModel;
        }

        /**
         * The parameter order must match the placeholder order in buildPreparedServiceStatement:
         * TARGET_LAG first, EMBEDDING_MODEL second.
         */
        void bind(PreparedStatement preparedStatement) throws SQLException {
            preparedStatement.setString(1, targetLag);
            preparedStatement.setString(2, embeddingModel);
        }
    }

    /**
     * sourceName is the dataset column, quoted in the SELECT. normalizedName is the unquoted alias
     * used in ON and ATTRIBUTES. buildProjectedColumns flags only the first entry as content.
     */
    static record ProjectedColumn(String sourceName, String normalizedName, Type type, boolean isContent) {
    }

    /**
     * Location of the dataset after defaults are applied. table is null for query datasets.
     */
    static class ResolvedDatasetSource {
        final String database;
        final String schema;
        final @Nullable String table;

        ResolvedDatasetSource(String database, String schema, @Nullable String table) {
            this.database = database;
            this.schema = schema;
            this.table = table;
        }
    }

    /**
     * Everything resolveDatasetContext resolves at once, passed to the planning and probing
     * methods so they share one view of config, connection and location.
     */
    static class ResolvedDatasetContext {
        final AnyLoc datasetLoc;
        final SerializedDataset serializedDataset;
        final String sourceProjectKey;
        final AbstractSQLDatasetHandler.AbstractSQLConfig datasetConfig;
        final SnowflakeConnection snowflakeConnection;
        final SnowflakeSQLDialect dialect;
        final JsonObject resolvedConnectionParams;
        final ResolvedDatasetSource resolvedDatasetSource;

        ResolvedDatasetContext(
            AnyLoc datasetLoc,
            SerializedDataset serializedDataset,
            String sourceProjectKey,
            AbstractSQLDatasetHandler.AbstractSQLConfig datasetConfig,
            SnowflakeConnection snowflakeConnection,
            SnowflakeSQLDialect dialect,
            JsonObject resolvedConnectionParams,
            ResolvedDatasetSource resolvedDatasetSource
        ) {
            this.datasetLoc = datasetLoc;
            this.serializedDataset = serializedDataset;
            this.sourceProjectKey = sourceProjectKey;
            this.datasetConfig = datasetConfig;
            this.snowflakeConnection = snowflakeConnection;
            this.dialect = dialect;
            this.resolvedConnectionParams = resolvedConnectionParams;
            this.resolvedDatasetSource = resolvedDatasetSource;
        }
    }

    /**
     * Returned by getDatasetServiceContext. changeTrackingStatus holds an enum name, and
     * incrementalWarningMessage is null only when tracking is ENABLED.
     */
    public static class DatasetServiceContext {
        public String connection;
        public String database;
        public String schema;
        public List<String> existingServiceNames;
        public String changeTrackingStatus;
        public @Nullable String incrementalWarningMessage;

        public DatasetServiceContext() {
        }

        DatasetServiceContext(
            String connection,
            String database,
            String schema,
            List<String> existingServiceNames,
            String changeTrackingStatus,
            @Nullable String incrementalWarningMessage
        ) {
            this.connection = connection;
            this.database = database;
            this.schema = schema;
            this.existingServiceNames = existingServiceNames;
            this.changeTrackingStatus = changeTrackingStatus;
            this.incrementalWarningMessage = incrementalWarningMessage;
        }
    }

    /**
     * ENABLED carries no warning. The other two carry the text copied into
     * DatasetServiceContext.incrementalWarningMessage.
     */
    enum ChangeTrackingStatus {
        ENABLED(null),
        NOT_ENABLED(CHANGE_TRACKING_NOT_ENABLED_WARNING),
        UNKNOWN(CHANGE_TRACKING_UNKNOWN_WARNING);

        final @Nullable String warningMessage;

        ChangeTrackingStatus(@Nullable String warningMessage) {
            this.warningMessage = warningMessage;
        }
    }

    /**
     * Content mapping and metadata fields derived from one list of projected columns.
     */
    static class InitialKnowledgeBankSchema {
        final RetrievableKnowledge.ColumnMapping columnMapping;
        final List<RetrievableKnowledge.Field> metadataColumnsSchema;

        InitialKnowledgeBankSchema(RetrievableKnowledge.ColumnMapping columnMapping, List<RetrievableKnowledge.Field> metadataColumnsSchema) {
            this.columnMapping = columnMapping;
            this.metadataColumnsSchema = metadataColumnsSchema;
        }
    }
}
