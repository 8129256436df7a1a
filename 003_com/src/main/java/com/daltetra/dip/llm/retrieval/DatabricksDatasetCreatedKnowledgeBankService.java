/*
 * Plans and creates a Databricks AI Search delta-sync index from an existing Databricks table
 * dataset, and answers the lookup queries that a creation form needs. Every public entry point
 * first resolves the dataset into a ResolvedDatasetContext inside a read transaction, which checks
 * WRITE_CONF permission, the dataset type, table mode, connection, catalog, schema and table.
 * buildCreationPlan then checks the request against the dataset schema, the live Delta table
 * details, the embedding and AI Search endpoints and the table's Change Data Feed property. It
 * returns a CreationPlan holding an unsaved RetrievableKnowledge plus the arguments for index
 * creation. executeCreateIndex only submits such a plan and repeats none of the checks, so callers
 * are expected to build the plan first.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.connections.DatabricksAiSearchVectorStoreConnection;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.connections.VectorStoreConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient.DatabricksAiSearchEndpoint;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpoint;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointState;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge.DatabricksAiSearchSyncMode;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge.DatabricksDatasetIndexDefinition;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge.DatabricksIndexName;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge.DatabricksIndexedColumn;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge.VectorStoreType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The only instance state is the injected services; everything a call works on is passed in or
 * built locally, so concurrent calls share nothing else.
 */
@Service
public class DatabricksDatasetCreatedKnowledgeBankService {
    private static final DKULogger logger = DKULogger.getLogger("dku.knowledgebank.databricks.dataset");

    static final String DEFAULT_EMBEDDING_ENDPOINT = "databricks-qwen3-embedding-0-6b";
    /**
     * Names accepted in STANDARD mode without asking the workspace. The same list is also
     * subtracted from discovered endpoints, so a given name is treated either as standard or as
     * user-defined, never as both.
     */
    static final List<String> STANDARD_EMBEDDING_ENDPOINTS = List.of(
            DEFAULT_EMBEDDING_ENDPOINT,
            "databricks-gte-large-en",
            "databricks-bge-large-en");
    /**
     * Serving-endpoint task value used to keep only embedding endpoints, both when listing them
     * for the form and when validating a DETECTED choice.
     */
    static final String EMBEDDING_TASK = "llm/v1/embeddings";
    /**
     * Checked against the bare index name only, without catalog and schema, so a 128-character
     * bare name passes and a 129-character one is rejected.
     */
    static final int MAX_INDEX_NAME_LENGTH = 128;
    /**
     * Counts every synced column, including the primary key and content column. That leaves room
     * for at most 48 metadata columns when those two differ, or 49 when they are the same column.
     */
    static final int MAX_INDEX_COLUMNS = 50;

    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private ConnectionsService connectionsService;
    @Autowired
    private TransactionService transactionService;

    /**
     * Unlike buildCreationPlan, a failed Change Data Feed lookup does not fail this call. It is
     * returned as enabled=false plus an error text, so the form still receives the connection,
     * catalog, schema and table.
     */
    public DatasetIndexContext getDatasetIndexContext(AuthCtx authCtx,
                                                      String projectKey,
                                                      String datasetRef) throws Exception {
        ResolvedDatasetContext context;
        // The read transaction only covers resolving project and dataset definitions. The SQL
        // inspections below run after it has closed.
        try (Transaction tx = transactionService.retrieveOrBeginRead()) {
            context = resolveDatasetContext(authCtx, projectKey, datasetRef,
                    ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // Schema and Delta-table problems still propagate as exceptions; only the Change Data Feed
        // step is softened below.
        validateDatasetSchema(context.serializedDataset);
        inspectDeltaTable(authCtx, context);
        ChangeDataFeedInspection changeDataFeedInspection;
        try {
            changeDataFeedInspection = ChangeDataFeedInspection.success(
                    inspectChangeDataFeed(authCtx, context));
        } catch (Exception e) {
            logger.warnV(e, "Failed to inspect Change Data Feed for Databricks table %s",
                    context.source.toQualifiedName());
            // A blank exception message is replaced by a generic explanation, so the returned
            // error is never empty on failure.
            changeDataFeedInspection = ChangeDataFeedInspection.failure(
                    StringUtils.defaultIfBlank(e.getMessage(),
                            "Unable to inspect Change Data Feed (CDF) on the source Delta table."));
        }
        // sourceTable uses the API-qualified form, the same form that buildCreationPlan later puts
        // into the plan.
        return new DatasetIndexContext(context.datasetConfig.connection, context.source.catalog,
                context.source.schema, context.source.toApiQualifiedName(),
                changeDataFeedInspection.enabled, changeDataFeedInspection.error);
    }

    /**
     * Lists endpoints through the dataset's own connection and with the dataset's project key,
     * which comes from the resolved location and is not necessarily the caller's projectKey. Each
     * endpoint is mapped with its readiness flag.
     */
    public List<AiSearchEndpointOption> getDatasetAiSearchEndpoints(AuthCtx authCtx,
                                                                    String projectKey,
                                                                    String datasetRef) throws Exception {
        ResolvedDatasetContext context = resolveDatasetContextInReadTransaction(
                authCtx, projectKey, datasetRef);
        DatabricksAiSearchVectorStoreConnection vectorStore =
                new DatabricksAiSearchVectorStoreConnection(context.connection);
        return vectorStore.listAiSearchEndpoints(authCtx, context.sourceProjectKey).stream()
                .map(AiSearchEndpointOption::from)
                .toList();
    }

    /**
     * Lists the indexes that already exist in the source table's catalog and schema, which is the
     * only place resolveTargetIndexName allows a new index. Entries without a name are dropped.
     */
    public List<String> getDatasetExistingIndexNames(AuthCtx authCtx,
                                                     String projectKey,
                                                     String datasetRef) throws Exception {
        ResolvedDatasetContext context = resolveDatasetContextInReadTransaction(
                authCtx, projectKey, datasetRef);
        return new DatabricksAiSearchVectorStoreConnection(context.connection)
                .listIndexes(authCtx, context.sourceProjectKey,
                        context.source.catalog, context.source.schema).stream()
                .map(item -> item.name)
                .filter(name -> name != null)
                .toList();
    }

    /**
     * Only user-defined embedding endpoints are returned, since standard ones are filtered out.
     * Any listing failure yields an empty list instead of an exception.
     */
    public List<EmbeddingEndpointOption> getDatasetEmbeddingEndpoints(AuthCtx authCtx,
                                                                      String projectKey,
                                                                      String datasetRef) throws Exception {
        ResolvedDatasetContext context = resolveDatasetContextInReadTransaction(
                authCtx, projectKey, datasetRef);
        return discoverEmbeddingEndpoints(authCtx, context,
                new DatabricksAiSearchVectorStoreConnection(context.connection));
    }

    /**
     * Validates in a fixed order: first the cheap request fields, then dataset resolution, then
     * the remote Databricks checks. It reads from Databricks several times but creates nothing
     * there and persists nothing. Any violation surfaces as IllegalArgumentException with a
     * user-facing message.
     */
    public CreationPlan buildCreationPlan(AuthCtx authCtx,
                                          String projectKey,
                                          CreationRequest request) throws Exception {
        // Each required field is trimmed, and a blank value counts as missing, so "  " fails with
        // the field's message.
        Preconditions.checkArgument(request != null, "Creation request is missing.");
        String knowledgeBankName = requireValue(request.knowledgeBankName,
                "Knowledge Bank name is missing.");
        String requestedIndexName = requireValue(request.indexName,
                "Databricks AI Search index name is missing.");
        String endpointName = requireValue(request.endpointName,
                "Databricks AI Search endpoint is missing.");
        String primaryKey = requireValue(request.primaryKey, "Primary key column is missing.");
        String contentColumn = requireValue(request.contentColumn, "Content column is missing.");
        String embeddingEndpoint = requireValue(request.embeddingEndpoint,
                "Embedding model endpoint is missing.");
        // A blank mode defaults to STANDARD and a blank sync mode to CONTINUOUS. As a result, a
        // request with no sync mode that targets a storage-optimized endpoint fails the TRIGGERED
        // check further down.
        EmbeddingEndpointMode embeddingEndpointMode =
                parseEmbeddingEndpointMode(request.embeddingEndpointMode);
        DatabricksAiSearchSyncMode syncMode = parseSyncMode(request.syncMode);

        ResolvedDatasetContext context;
        try (Transaction tx = transactionService.retrieveOrBeginRead()) {
            context = resolveDatasetContext(authCtx, projectKey, request.datasetRef,
                    ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // The Delta table ID read here is stored in the index definition as sourceTableId.
        DeltaTableDetails sourceTableDetails = inspectDeltaTable(authCtx, context);
        List<SchemaColumn> datasetColumns = validateDatasetSchema(context.serializedDataset);
        // Lookups by name are exact and case-sensitive. If the schema repeats a name, the later
        // column wins in this map.
        Map<String, SchemaColumn> columnsByName = new LinkedHashMap<>();
        datasetColumns.forEach(column -> columnsByName.put(column.getName(), column));

        SchemaColumn primaryKeyColumn = columnsByName.get(primaryKey);
        Preconditions.checkArgument(primaryKeyColumn != null,
                "Unknown primary key column '%s'.", primaryKey);
        SchemaColumn contentSchemaColumn = columnsByName.get(contentColumn);
        Preconditions.checkArgument(contentSchemaColumn != null,
                "Unknown content column '%s'.", contentColumn);
        // The primary key may have any type, but the content column must be a STRING because it is
        // what gets embedded.
        Preconditions.checkArgument(contentSchemaColumn.getType() == Type.STRING,
                "Content column '%s' must be a string.", contentColumn);

        // The primary key and content column are removed from the requested metadata, so listing
        // them again there is harmless.
        List<DatabricksIndexedColumn> metadataColumns = resolveMetadataColumns(
                datasetColumns, request.metadataColumns, primaryKey, contentColumn);
        DatabricksAiSearchVectorStoreConnection vectorStore =
                new DatabricksAiSearchVectorStoreConnection(context.connection);
        // Endpoint validation happens before the AI Search endpoint lookup. In DETECTED mode this
        // is a remote call whose failures propagate.
        validateEmbeddingEndpoint(authCtx, context, vectorStore,
                embeddingEndpointMode, embeddingEndpoint);
        // The endpoint is matched by exact, case-sensitive name, and the first match is used. Its
        // readiness flag is not consulted here.
        DatabricksAiSearchEndpoint endpoint = vectorStore.listAiSearchEndpoints(
                        authCtx, context.sourceProjectKey).stream()
                .filter(candidate -> endpointName.equals(candidate.name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Unknown Databricks AI Search endpoint '" + endpointName + "'."));
        boolean storageOptimized = isStorageOptimized(endpoint.endpointType);
        Preconditions.checkArgument(!storageOptimized
                        || syncMode == DatabricksAiSearchSyncMode.TRIGGERED,
                "Storage-optimized Databricks AI Search endpoints only support TRIGGERED sync mode.");
        // Because of short-circuit evaluation, the Change Data Feed query runs only for standard
        // endpoints. Any failure it raises propagates here rather than being reported softly.
        Preconditions.checkArgument(storageOptimized || inspectChangeDataFeed(authCtx, context),
                "Change Data Feed (CDF) must be enabled on the source Delta table to create an index using a standard Databricks AI Search endpoint.");

        // A bare name such as docs_idx for source table main.sales.orders becomes
        // main.sales.docs_idx. A qualified name is accepted only if its catalog and schema match
        // the source's.
        DatabricksIndexName target = resolveTargetIndexName(requestedIndexName, context.source);
        validateIndexName(target.indexName);
        String qualifiedIndexName = target.toApiQualifiedName();
        // A null detail result is taken to mean the name is free. executeCreateIndex does not
        // repeat this check.
        Preconditions.checkArgument(
                vectorStore.getIndexDetails(authCtx, context.sourceProjectKey, qualifiedIndexName) == null,
                "Databricks AI Search index '%s' already exists.", qualifiedIndexName);

        // Column order is primary key, content, then metadata in dataset-schema order; the set
        // removes the repeat when the key is also the content column. Example: key id, content
        // text and metadata [category] give [id, text, category].
        LinkedHashSet<String> selectedColumns = new LinkedHashSet<>();
        selectedColumns.add(primaryKey);
        selectedColumns.add(contentColumn);
        metadataColumns.forEach(column -> selectedColumns.add(column.name));
        List<String> columnsToSync = new ArrayList<>(selectedColumns);
        // Names are checked before the count, so an invalid column name is reported even when the
        // column limit is also exceeded.
        validateIndexColumnNames(columnsToSync);
        validateIndexColumnCount(columnsToSync.size());
        // Each call builds a fresh knowledge bank with a newly generated id, so two plans built
        // from the same request carry different ids.
        RetrievableKnowledge knowledgeBank = buildKnowledgeBank(projectKey, context, target,
                knowledgeBankName, endpointName, primaryKeyColumn, contentSchemaColumn,
                embeddingEndpoint, syncMode, metadataColumns, sourceTableDetails.id);
        // The sync mode's enum name is what travels to index creation as pipelineType.
        return new CreationPlan(knowledgeBank, context.sourceProjectKey, endpointName,
                qualifiedIndexName, primaryKey, context.source.toApiQualifiedName(),
                syncMode.name(), contentColumn, embeddingEndpoint, columnsToSync);
    }

    /**
     * Resolves the connection again by the name stored in the knowledge bank, so a plan alone is
     * enough input. The plan's knowledge bank is not saved here.
     */
    public void executeCreateIndex(AuthCtx authCtx, CreationPlan plan) throws Exception {
        DatabricksConnection connection = getDatabricksConnection(authCtx, plan.knowledgeBank.connection);
        new DatabricksAiSearchVectorStoreConnection(connection).createDeltaSyncIndex(
                authCtx,
                plan.sourceProjectKey,
                plan.endpointName,
                plan.qualifiedIndexName,
                plan.primaryKey,
                plan.sourceTable,
                plan.pipelineType,
                plan.contentColumn,
                plan.embeddingEndpoint,
                plan.columnsToSync);
    }

    /**
     * Check order matters: project permission on the caller's projectKey first, then dataset
     * read/use access, then the dataset load and its type and config checks. Callers in this class
     * run it inside a read transaction. The catalog and schema fall back to the connection's
     * defaults when the dataset leaves them blank.
     */
    ResolvedDatasetContext resolveDatasetContext(AuthCtx authCtx,
                                                 String projectKey,
                                                 String datasetRef,
                                                 ProjectLevelPrivilegeType requiredPrivilege) throws Exception {
        projectsService.checkPerm(authCtx, projectKey, requiredPrivilege);
        Preconditions.checkArgument(StringUtils.isNotBlank(datasetRef), "Source dataset is missing.");
        AnyLoc datasetLoc = AnyLoc.resolveSmart(projectKey, datasetRef);
        projectsService.failIfNoDatasetReadUseAccess(authCtx, datasetLoc, projectKey);
        SerializedDataset dataset = datasetsDAO.getMandatory(datasetLoc);
        Preconditions.checkArgument("Databricks".equals(dataset.type),
                "Selected dataset must be a Databricks dataset.");
        // The config is resolved against the dataset's own project, which can differ from
        // projectKey for a dataset referenced from another project.
        AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class)
                .getResolved(datasetLoc.getProjectKey());
        // Only datasets in table mode are accepted, because the index syncs from a physical Delta
        // table.
        Preconditions.checkArgument("table".equals(config.mode),
                "Databricks AI Search can only be created from a physical table dataset.");
        Preconditions.checkArgument(StringUtils.isNotBlank(config.connection),
                "Databricks dataset connection is missing.");
        // Goes through getDatabricksConnection, so the connection must also be usable as a vector
        // store connection, not just as a SQL connection.
        DatabricksConnection connection = getDatabricksConnection(authCtx, config.connection);
        JsonObject params = connection.getResolvedParams(authCtx, datasetLoc.getProjectKey());
        // Dataset values win over connection defaults. For example, a blank config.catalog
        // together with defaultCatalog main yields main, and if both are blank the check below
        // fails.
        String catalog = StringUtils.defaultIfBlank(config.catalog, getString(params, "defaultCatalog"));
        String schema = StringUtils.defaultIfBlank(config.schema, getString(params, "defaultSchema"));
        Preconditions.checkArgument(StringUtils.isNotBlank(catalog), "Databricks table catalog is missing.");
        Preconditions.checkArgument(StringUtils.isNotBlank(schema), "Databricks table schema is missing.");
        Preconditions.checkArgument(StringUtils.isNotBlank(config.table),
                "Databricks table name is missing.");
        return new ResolvedDatasetContext(datasetLoc, dataset, datasetLoc.getProjectKey(), config,
                connection, new ResolvedTable(catalog, schema, config.table));
    }

    /**
     * Shared by the lookup endpoints, and always with WRITE_CONF, the same privilege that creating
     * the index requires.
     */
    private ResolvedDatasetContext resolveDatasetContextInReadTransaction(AuthCtx authCtx,
                                                                          String projectKey,
                                                                          String datasetRef) throws Exception {
        try (Transaction tx = transactionService.retrieveOrBeginRead()) {
            return resolveDatasetContext(authCtx, projectKey, datasetRef,
                    ProjectLevelPrivilegeType.WRITE_CONF);
        }
    }

    /**
     * Opens its own SQL connection, reads only the first row of DESCRIBE DETAIL and requires a
     * delta format (case-insensitive) with a non-blank table ID. Only the ID is kept.
     */
    DeltaTableDetails inspectDeltaTable(AuthCtx authCtx,
                                        ResolvedDatasetContext context) throws Exception {
        SQLConnectionData connectionData =
                context.connection.getConnectionData_NT(authCtx, context.sourceProjectKey);
        String query = "DESCRIBE DETAIL " + context.source.toQualifiedName();
        try (SQLConnectionWrapper wrapper = SQLConnectionProvider.newConnection(
                connectionData, authCtx, context.sourceProjectKey)) {
            try (Statement statement = wrapper.createStatement();
                 ResultSet result = statement.executeQuery(query)) {
                // An empty result set is reported as a missing table.
                Preconditions.checkArgument(result.next(),
                        "Databricks source table '%s' could not be found.",
                        context.source.toQualifiedName());
                String format = result.getString("format");
                Preconditions.checkArgument("delta".equalsIgnoreCase(format),
                        "Databricks AI Search requires a Delta source table.");
                String id = StringUtils.trimToNull(result.getString("id"));
                Preconditions.checkArgument(id != null,
                        "Databricks source Delta table '%s' has no table ID.",
                        context.source.toQualifiedName());
                return new DeltaTableDetails(id);
            }
        }
    }

    /**
     * Returns true only when a row exists and its value is "true" in any case. When no row comes
     * back the result is false. SQL errors propagate to the caller, which decides whether to
     * soften them.
     */
    boolean inspectChangeDataFeed(AuthCtx authCtx,
                                  ResolvedDatasetContext context) throws Exception {
        SQLConnectionData connectionData =
                context.connection.getConnectionData_NT(authCtx, context.sourceProjectKey);
        String query = "SHOW TBLPROPERTIES " + context.source.toQualifiedName()
                + " ('delta.enableChangeDataFeed')";
        // The connection, statement and result set are all closed in reverse order, even when the
        // query throws.
        try (SQLConnectionWrapper wrapper = SQLConnectionProvider.newConnection(
                connectionData, authCtx, context.sourceProjectKey);
             Statement statement = wrapper.createStatement();
             ResultSet result = statement.executeQuery(query)) {
            return result.next() && "true".equalsIgnoreCase(result.getString("value"));
        }
    }

    /**
     * Applies the same task and name filters as validateEmbeddingEndpoint, then sorts by name
     * ignoring case. Any exception is logged and turned into an empty list, so the form shows no
     * detected endpoints rather than an error.
     */
    private List<EmbeddingEndpointOption> discoverEmbeddingEndpoints(AuthCtx authCtx,
                                                                     ResolvedDatasetContext context,
                                                                     DatabricksAiSearchVectorStoreConnection vectorStore) {
        try {
            return vectorStore.listServingEndpoints(authCtx, context.sourceProjectKey).stream()
                    .filter(endpoint -> EMBEDDING_TASK.equals(endpoint.task))
                    .filter(endpoint -> isUserDefinedEmbeddingEndpoint(endpoint.name))
                    .map(EmbeddingEndpointOption::from)
                    .sorted((left, right) -> left.name.compareToIgnoreCase(right.name))
                    .toList();
        } catch (Exception e) {
            logger.warnV(e, "Failed to discover Databricks embedding serving endpoints for dataset %s",
                    context.datasetLoc.getFullName());
            return List.of();
        }
    }

    /**
     * STANDARD mode only checks the fixed list and makes no remote call. DETECTED mode requires an
     * endpoint that passes the discovery filters, is READY and has exactly this name. Because the
     * filters drop standard names, choosing databricks-gte-large-en in DETECTED mode always fails.
     */
    private static void validateEmbeddingEndpoint(AuthCtx authCtx,
                                                  ResolvedDatasetContext context,
                                                  DatabricksAiSearchVectorStoreConnection vectorStore,
                                                  EmbeddingEndpointMode mode,
                                                  String endpointName) throws Exception {
        if (mode == EmbeddingEndpointMode.STANDARD) {
            Preconditions.checkArgument(STANDARD_EMBEDDING_ENDPOINTS.contains(endpointName),
                    "Unknown standard Databricks embedding endpoint '%s'.", endpointName);
            return;
        }
        boolean detectedAndReady = vectorStore.listServingEndpoints(authCtx, context.sourceProjectKey).stream()
                .filter(endpoint -> EMBEDDING_TASK.equals(endpoint.task))
                .filter(endpoint -> isUserDefinedEmbeddingEndpoint(endpoint.name))
                .map(EmbeddingEndpointOption::from)
                .anyMatch(endpoint -> endpoint.ready && endpointName.equals(endpoint.name));
        Preconditions.checkArgument(detectedAndReady,
                "Embedding endpoint '%s' was not detected as a ready Databricks embedding serving endpoint.",
                endpointName);
    }

    /**
     * Null or blank names return false, as do names on the standard list.
     */
    static boolean isUserDefinedEmbeddingEndpoint(@Nullable String endpointName) {
        return StringUtils.isNotBlank(endpointName) && !STANDARD_EMBEDDING_ENDPOINTS.contains(endpointName);
    }

    /**
     * Any connection that is not a DatabricksConnection is rejected with a message that names the
     * connection.
     */
    DatabricksConnection getDatabricksConnection(AuthCtx authCtx,
                                                 String connectionName) throws Exception {
        VectorStoreConnection vectorStore = connectionsService.getUsableVectorStoreConnection(
                authCtx, connectionName);
        Preconditions.checkArgument(vectorStore instanceof DatabricksConnection,
                "Connection '%s' is not a Databricks connection usable for AI Search.", connectionName);
        return (DatabricksConnection) vectorStore;
    }

    /**
     * Returns the requested columns in dataset-schema order, not request order, and each one is
     * checked for a supported type. Matched names are removed from the set, so whatever is left
     * over is unknown. Example: schema [id, a, b], primary key id and request [b, id, zz] give [b]
     * and then fail with "Unknown metadata columns: zz.".
     */
    private static List<DatabricksIndexedColumn> resolveMetadataColumns(List<SchemaColumn> datasetColumns,
                                                                        @Nullable List<String> requestedColumns,
                                                                        String primaryKey,
                                                                        String contentColumn) {
        Set<String> requested = new LinkedHashSet<>(
                requestedColumns == null ? List.<String>of() : requestedColumns);
        requested.remove(primaryKey);
        requested.remove(contentColumn);
        List<DatabricksIndexedColumn> result = new ArrayList<>();
        for (SchemaColumn column : datasetColumns) {
            // Removing a name from the set also means a repeated column name in the schema is
            // matched only once.
            if (!requested.remove(column.getName())) {
                continue;
            }
            Preconditions.checkArgument(isSupportedMetadataType(column.getType()),
                    "Metadata column '%s' has an unsupported type.", column.getName());
            result.add(new DatabricksIndexedColumn(column.getName(), column.getType()));
        }
        Preconditions.checkArgument(requested.isEmpty(),
                "Unknown metadata columns: %s.", String.join(", ", requested));
        return result;
    }

    /**
     * Checks the dataset's stored schema, not the live table columns. The name _id is rejected in
     * any letter case, and at least one STRING column must exist.
     */
    private static List<SchemaColumn> validateDatasetSchema(SerializedDataset dataset) {
        Preconditions.checkArgument(dataset.getSchema() != null,
                "Databricks dataset schema is missing.");
        List<SchemaColumn> columns = dataset.getSchema().getColumns();
        Preconditions.checkArgument(columns != null && !columns.isEmpty(),
                "Databricks dataset schema is empty.");
        Preconditions.checkArgument(columns.stream().noneMatch(column -> "_id".equalsIgnoreCase(column.getName())),
                "Databricks AI Search reserves the column name '_id'. Rename it before creating an index.");
        Preconditions.checkArgument(columns.stream().anyMatch(column -> column.getType() == Type.STRING),
                "Databricks AI Search requires at least one string column to embed.");
        return columns;
    }

    /**
     * Accepts primitive types other than geo types, plus ARRAY; a null type returns false.
     */
    static boolean isSupportedMetadataType(@Nullable Type type) {
        return type != null && ((type.isPrimitive() && !type.isGeo()) || type == Type.ARRAY);
    }

    /**
     * Builds an unmanaged knowledge bank pointing at the planned index. Its index definition
     * records every creation input together with the source table ID.
     */
    private static RetrievableKnowledge buildKnowledgeBank(String projectKey,
                                                           ResolvedDatasetContext context,
                                                           DatabricksIndexName target,
                                                           String knowledgeBankName,
                                                           String endpointName,
                                                           SchemaColumn primaryKey,
                                                           SchemaColumn contentColumn,
                                                           String embeddingEndpoint,
                                                           DatabricksAiSearchSyncMode syncMode,
                                                           List<DatabricksIndexedColumn> metadataColumns,
                                                           String sourceTableId) {
        RetrievableKnowledge rk = new RetrievableKnowledge();
        rk.projectKey = projectKey;
        rk.id = SecretKeyGenerator.generate(8);
        rk.name = knowledgeBankName;
        rk.managed = false;
        rk.vectorStoreType = VectorStoreType.DATABRICKS_AI_SEARCH;
        // The dataset's connection name, which executeCreateIndex later resolves again through
        // getDatabricksConnection.
        rk.connection = context.datasetConfig.connection;
        rk.catalog = target.catalog;
        rk.schema = target.schema;
        rk.indexName = target.indexName;
        // The smart name is computed relative to the caller's projectKey, not the dataset's own
        // project.
        rk.sourceDatasetRef = context.datasetLoc.getSmartName(projectKey);
        rk.columnMapping = new RetrievableKnowledge.ColumnMapping();
        rk.columnMapping.content = contentColumn.getName();
        // The storage name equals the column name. Only primitive types are marked filterable, so
        // ARRAY metadata is stored but cannot be filtered.
        rk.metadataColumnsSchema = metadataColumns.stream()
                .map(column -> new RetrievableKnowledge.Field(column.name, column.type)
                        .withStorageName(column.name)
                        .withFilterable(column.type != null && column.type.isPrimitive()))
                .toList();
        DatabricksDatasetIndexDefinition definition = new DatabricksDatasetIndexDefinition();
        // This is the bare index name, without catalog and schema.
        definition.baseIndexName = target.indexName;
        definition.endpointName = endpointName;
        definition.primaryKey = primaryKey.getName();
        definition.primaryKeyType = primaryKey.getType();
        definition.contentColumn = contentColumn.getName();
        definition.embeddingEndpoint = embeddingEndpoint;
        definition.syncMode = syncMode;
        definition.sourceTable = context.source.toApiQualifiedName();
        definition.sourceTableId = sourceTableId;
        // Copied into a new list, so changes to the definition's list do not reach the caller's
        // list.
        definition.metadataColumns = new ArrayList<>(metadataColumns);
        rk.databricksDatasetIndexDefinition = definition;
        return rk;
    }

    static DatabricksIndexName resolveTargetIndexName(String requestedName, ResolvedTable source) {
        DatabricksIndexName parsed = DatabricksIndexName.parse(requestedName);
        if (parsed != null) {
            Preconditions.checkArgument(source.catalog.equals(parsed.catalog)
                            && source.schema.equals(parsed.schema),
                    "Databricks AI Search indexes created from a dataset must use the source table catalog and schema.");
            return parsed;
        }
        // A name that did not parse as qualified must contain no dot at all. For example,
        // sales.docs_idx is rejected instead of being guessed at.
        Preconditions.checkArgument(!requestedName.contains("."),
                "Invalid fully qualified Databricks AI Search index name '%s'.", requestedName);
        return new DatabricksIndexName(source.catalog, source.schema, requestedName);
    }

    /**
     * Applies the length check first, then the character check. For example, docs-idx fails
     * because of the hyphen.
     */
    static void validateIndexName(String indexName) {
        Preconditions.checkArgument(indexName.length() <= MAX_INDEX_NAME_LENGTH,
                "Databricks AI Search index names cannot exceed %s characters.", MAX_INDEX_NAME_LENGTH);
        Preconditions.checkArgument(indexName.matches("[A-Za-z0-9_]+"),
                "Databricks AI Search index names may contain only letters, digits, and underscores.");
    }

    /**
     * For example, 51 columns produce "at most 50 columns; this index would use 51".
     */
    static void validateIndexColumnCount(int columnCount) {
        Preconditions.checkArgument(columnCount <= MAX_INDEX_COLUMNS,
                "Databricks AI Search indexes support at most %s columns; this index would use %s.",
                MAX_INDEX_COLUMNS, columnCount);
    }

    /**
     * Collects every offending name so the message lists them all at once, and a null name is
     * shown as "null" through String.valueOf.
     */
    static void validateIndexColumnNames(List<String> columnNames) {
        List<String> invalidColumnNames = columnNames.stream()
                .filter(columnName -> columnName == null || !columnName.matches("[A-Za-z0-9_]+"))
                .toList();
        Preconditions.checkArgument(invalidColumnNames.isEmpty(),
                "Databricks AI Search indexed column names may contain only letters, digits, and underscores. "
                        + "Rename the following source table columns before creating an index: %s.",
                invalidColumnNames.stream()
                        .map(String::valueOf)
                        .collect(Collectors.joining(", ")));
    }

    /**
     * Blank input becomes CONTINUOUS and matching ignores case, so "triggered" gives TRIGGERED.
     * The error message quotes the caller's original value, not the upper-cased one.
     */
    private static DatabricksAiSearchSyncMode parseSyncMode(@Nullable String value) {
        String normalized = StringUtils.defaultIfBlank(value,
                DatabricksAiSearchSyncMode.CONTINUOUS.name()).toUpperCase(Locale.ROOT);
        try {
            return DatabricksAiSearchSyncMode.valueOf(normalized);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "Unsupported Databricks AI Search sync mode '" + value + "'.", e);
        }
    }

    /**
     * Blank input becomes STANDARD, and "detected" gives DETECTED. An unknown value is rethrown
     * with the original text.
     */
    private static EmbeddingEndpointMode parseEmbeddingEndpointMode(@Nullable String value) {
        String normalized = StringUtils.defaultIfBlank(value,
                EmbeddingEndpointMode.STANDARD.name()).toUpperCase(Locale.ROOT);
        try {
            return EmbeddingEndpointMode.valueOf(normalized);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "Unsupported Databricks embedding endpoint source '" + value + "'.", e);
        }
    }

    /**
     * Null is treated as empty and returns false. Any type containing STORAGE in any case returns
     * true, while STANDARD returns false.
     */
    static boolean isStorageOptimized(@Nullable String endpointType) {
        return StringUtils.containsIgnoreCase(StringUtils.defaultString(endpointType), "STORAGE");
    }

    /**
     * Returns the trimmed value, so the rest of the plan never sees surrounding whitespace.
     */
    private static String requireValue(@Nullable String value, String message) {
        String trimmed = StringUtils.trimToNull(value);
        Preconditions.checkArgument(trimmed != null, message);
        return trimmed;
    }

    /**
     * A null object, a missing key or a JSON null all give null, which lets the caller's
     * defaultIfBlank keep its blank fallback.
     */
    private static @Nullable String getString(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : null;
    }

    /**
     * Carries the outcome of a Change Data Feed check. A failure always reports enabled=false, and
     * a success always carries a null error.
     */
    private static class ChangeDataFeedInspection {
        final boolean enabled;
        final @Nullable String error;

        private ChangeDataFeedInspection(boolean enabled, @Nullable String error) {
            this.enabled = enabled;
            this.error = error;
        }

        static ChangeDataFeedInspection success(boolean enabled) {
            return new ChangeDataFeedInspection(enabled, null);
        }

        static ChangeDataFeedInspection failure(String error) {
            return new ChangeDataFeedInspection(false, error);
        }
    }

    /**
     * STANDARD picks from the fixed endpoint list; DETECTED picks a discovered, ready user-defined
     * serving endpoint.
     */
    private enum EmbeddingEndpointMode {
        STANDARD,
        DETECTED
    }

    /**
     * Returned to the creation form. changeDataFeedInspectionError is null whenever the inspection
     * query succeeded, whatever its result.
     */
    public static class DatasetIndexContext {
        public String connection;
        public String catalog;
        public String schema;
        public String sourceTable;
        public boolean changeDataFeedEnabled;
        public @Nullable String changeDataFeedInspectionError;

        public DatasetIndexContext() {
        }

        DatasetIndexContext(String connection, String catalog, String schema, String sourceTable,
                            boolean changeDataFeedEnabled, @Nullable String changeDataFeedInspectionError) {
            this.connection = connection;
            this.catalog = catalog;
            this.schema = schema;
            this.sourceTable = sourceTable;
            this.changeDataFeedEnabled = changeDataFeedEnabled;
            this.changeDataFeedInspectionError = changeDataFeedInspectionError;
        }
    }

    public static class AiSearchEndpointOption {
        public String name;
        public @Nullable String endpointType;
        public boolean ready;

        static AiSearchEndpointOption from(DatabricksAiSearchEndpoint endpoint) {
            String state = endpoint.endpointStatus == null ? null : endpoint.endpointStatus.state;
            // A missing status or a blank state counts as ready, as do ONLINE and READY in any
            // case. Any other state is not ready.
            boolean ready = StringUtils.isBlank(state)
                    || "ONLINE".equalsIgnoreCase(state)
                    || "READY".equalsIgnoreCase(state);
            AiSearchEndpointOption option = new AiSearchEndpointOption();
            option.name = endpoint.name;
            option.endpointType = endpoint.endpointType;
            option.ready = ready;
            return option;
        }
    }

    public static class EmbeddingEndpointOption {
        public String name;
        public boolean ready;

        EmbeddingEndpointOption(String name, boolean ready) {
            this.name = name;
            this.ready = ready;
        }

        static EmbeddingEndpointOption from(DatabricksServingEndpoint endpoint) {
            // Unlike AI Search endpoints, a missing state here counts as not ready.
            boolean ready = endpoint.state != null
                    && endpoint.state.ready == DatabricksServingEndpointState.Readiness.READY;
            return new EmbeddingEndpointOption(endpoint.name, ready);
        }
    }

    /**
     * Every required text field is trimmed and checked by requireValue. The optional modes fall
     * back to STANDARD and CONTINUOUS, and null metadata means none.
     */
    public static class CreationRequest {
        public String datasetRef;
        public String knowledgeBankName;
        public String indexName;
        public String endpointName;
        public String primaryKey;
        public String contentColumn;
        public String embeddingEndpoint;
        public @Nullable String embeddingEndpointMode;
        public @Nullable String syncMode;
        public @Nullable List<String> metadataColumns;
        public @Nullable String zone;
    }

    /**
     * sourceProjectKey is the dataset's own project taken from datasetLoc, and every remote call
     * uses it. It can differ from the projectKey a caller passes in.
     */
    static class ResolvedDatasetContext {
        final AnyLoc datasetLoc;
        final SerializedDataset serializedDataset;
        final String sourceProjectKey;
        final AbstractSQLConfig datasetConfig;
        final DatabricksConnection connection;
        final ResolvedTable source;

        ResolvedDatasetContext(AnyLoc datasetLoc,
                               SerializedDataset serializedDataset,
                               String sourceProjectKey,
                               AbstractSQLConfig datasetConfig,
                               DatabricksConnection connection,
                               ResolvedTable source) {
            this.datasetLoc = datasetLoc;
            this.serializedDataset = serializedDataset;
            this.sourceProjectKey = sourceProjectKey;
            this.datasetConfig = datasetConfig;
            this.connection = connection;
            this.source = source;
        }
    }

    /**
     * Holds only the Delta table ID; inspectDeltaTable guarantees it is non-null and trimmed.
     */
    static class DeltaTableDetails {
        final String id;

        DeltaTableDetails(String id) {
            this.id = id;
        }
    }

    /**
     * Catalog, schema and table after defaults are applied. toQualifiedName is used in SQL text
     * and logs, while toApiQualifiedName goes into API calls and the plan.
     */
    static class ResolvedTable {
        final String catalog;
        final String schema;
        final String table;

        ResolvedTable(String catalog, String schema, String table) {
            this.catalog = catalog;
            this.schema = schema;
            this.table = table;
        }

        String toQualifiedName() {
            return new DatabricksIndexName(catalog, schema, table).toQualifiedName();
        }

        String toApiQualifiedName() {
            return new DatabricksIndexName(catalog, schema, table).toApiQualifiedName();
        }
    }

    /**
     * Everything executeCreateIndex needs, with no further lookup except the connection.
     * pipelineType holds the sync mode's enum name, and columnsToSync keeps the order primary key,
     * content, metadata.
     */
    public static class CreationPlan {
        public final RetrievableKnowledge knowledgeBank;
        public final String sourceProjectKey;
        public final String endpointName;
        public final String qualifiedIndexName;
        public final String primaryKey;
        public final String sourceTable;
        public final String pipelineType;
        public final String contentColumn;
        public final String embeddingEndpoint;
        public final List<String> columnsToSync;

        CreationPlan(RetrievableKnowledge knowledgeBank,
                     String sourceProjectKey,
                     String endpointName,
                     String qualifiedIndexName,
                     String primaryKey,
                     String sourceTable,
                     String pipelineType,
                     String contentColumn,
                     String embeddingEndpoint,
                     List<String> columnsToSync) {
            this.knowledgeBank = knowledgeBank;
            this.sourceProjectKey = sourceProjectKey;
            this.endpointName = endpointName;
            this.qualifiedIndexName = qualifiedIndexName;
            this.primaryKey = primaryKey;
            this.sourceTable = sourceTable;
            this.pipelineType = pipelineType;
            this.contentColumn = contentColumn;
            this.embeddingEndpoint = embeddingEndpoint;
            this.columnsToSync = columnsToSync;
        }
    }
}
