/*
 * Wraps the Google Cloud BigQuery client libraries in one object for a single default project,
 * covering datasets, tables, query jobs, Storage Read API reads and Storage Write API writers. The
 * constructor builds an HTTP-based service and an RPC helper from one options object. It also
 * builds gRPC read and write clients that share the same fixed credentials and proxy settings. The
 * resolve helpers give this client's project to any identifier that lacks one before it reaches
 * the service. Queries use the fast jobs().query path when the RPC helper allows it and job
 * creation otherwise, and a too-large response can be retried into an expiring table in the
 * configured temporary dataset.
 */
package com.daltetra.dip.sql.bigquery;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.bigquery.builtin.QueryParameter;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.bigquery.BigQueryRpcClient.ExecuteQueryResult;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableMap;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.core.CredentialsProvider;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.core.FixedCredentialsProvider;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.paging.Page;
import com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.ProjectList;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.cloud.TransportOptions;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQuery;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQuery.DatasetDeleteOption;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQueryError;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQueryException;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQueryOptions;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Clustering;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Dataset;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.DatasetId;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.DatasetInfo;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldList;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.InsertAllRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.InsertAllRequest.RowToInsert;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.InsertAllResponse;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Job;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.JobId;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.JobInfo;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.QueryJobConfiguration;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.QueryParameterValue;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.RangePartitioning;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.StandardTableDefinition;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Table;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.TableDefinition;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.TableId;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.TableInfo;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.TableResult;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.TimePartitioning;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.BaseBigQueryReadClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.BaseBigQueryReadSettings;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.BigQueryWriteClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.BigQueryWriteSettings;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.DataFormat;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.ProjectName;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.ReadSession;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.TableName;
import com.daltetra.dss.shadelibgcp.com.google.cloud.http.HttpTransportOptions;
import com.daltetra.dss.shadelibgcp.com.google.common.base.Strings;
import com.daltetra.dss.shadelibgcp.io.grpc.HttpConnectProxiedSocketAddress;
import com.daltetra.dss.shadelibgcp.io.grpc.ManagedChannelBuilder;
import com.daltetra.dss.shadelibgcp.io.grpc.ProxiedSocketAddress;
import com.daltetra.dss.shadelibgcp.io.grpc.ProxyDetector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Low level GCP BigQuery client.
 */
public class BigQueryNativeClient implements AutoCloseable {
    /**
     * Upper bound on naming attempts in createTemporaryTable; each attempt draws a fresh random
     * suffix, and only a 409 conflict leads to another attempt.
     */
    private static final int CREATE_TEMPORARY_TABLE_MAX_ATTEMPTS = 100;

    /**
     * Default project: the resolve helpers put it into any dataset or table identifier whose
     * project is blank, and fast-path queries are sent under it.
     */
    private final String projectId;

    /**
     * Built from the same options as bigQueryRpc; used for metadata calls, job creation and
     * lookup, table data listing and streaming inserts.
     */
    private final BigQuery bigQueryClient;
    /**
     * RPC helper used for project listing, the fast jobs().query path and waiting on query
     * results.
     */
    private final BigQueryRpcClient bigQueryRpc;
    /**
     * gRPC client for the Storage Read API, used only by the row-reading methods and closed in
     * close().
     */
    private final BaseBigQueryReadClient bigQueryReadClient;
    /**
     * gRPC client for the Storage Write API, shared by every writer returned from createWriter and
     * closed in close().
     */
    private final BigQueryWriteClient bigQueryWriteClient;
    /**
     * Labels set on every query job configuration; a null or empty input map is stored as null.
     */
    private final Map<String, String> jobLabels;
    /**
     * When set, its key name is applied to created tables and, for queries that do not start with
     * a DDL/DML keyword, to the query destination.
     */
    private final @Nullable EncryptionConfiguration encryptionConfiguration;
    /**
     * Dataset for the expiring tables that hold oversized query results; null when no location was
     * given, and its project or dataset may still be blank, which the query methods check before
     * use.
     */
    private final @Nullable DatasetId temporaryTablesDatasetId;

    private static final DKULogger logger = DKULogger.getLogger("dku.sql.bigquery.client.native");

    public BigQueryNativeClient(String projectId,
                                GoogleCredentials credentials,
                                @Nullable EncryptionConfiguration encryptionConfiguration,
                                ProxySettings proxySettings,
                                TimeoutSettings timeOutSettings,
                                String userAgent,
                                @Nullable Map<String, String> jobLabels,
                                String endpoint,
                                String pscEndpointId,
                                String universeDomain,
                                @Nullable TableLocation temporaryTablesLocation) throws IOException {
        // Both checks run before any client is built, so a blank project or null credentials fail
        // without creating a network client.
        checkArgumentNotBlank(projectId, "projectId");
        Preconditions.checkNotNull(credentials, "credentials");

        this.projectId = projectId;
        this.encryptionConfiguration = encryptionConfiguration;
        // One options object feeds both the service and the RPC helper, so they share project,
        // credentials, transport, timeouts, host, universe domain and user agent.
        BigQueryOptions options = buildBigQueryOptions(projectId, credentials, proxySettings, timeOutSettings, userAgent, endpoint, universeDomain);
        bigQueryClient = options.getService();
        bigQueryRpc = new BigQueryRpcClient(options);

        // The gRPC read and write clients get the same credentials through a fixed provider, but
        // their endpoint comes from pscEndpointId and the universe domain rather than the HTTP
        // endpoint, and the timeout settings are not passed to them.
        CredentialsProvider credentialsProvider = FixedCredentialsProvider.create(credentials);
        bigQueryReadClient = createBigQueryReadClient(credentialsProvider, proxySettings, pscEndpointId, universeDomain);
        bigQueryWriteClient = createBigQueryWriteClient(credentialsProvider, proxySettings, pscEndpointId, universeDomain);
        // An empty map becomes null, so getQueryJobConfiguration passes null rather than an empty
        // label map.
        this.jobLabels = (jobLabels != null && !jobLabels.isEmpty()) ? jobLabels : null;

        // Only the two ids are copied; blank values are kept here and checked later by the methods
        // that need a temporary table.
        temporaryTablesDatasetId = temporaryTablesLocation != null ? DatasetId.of(temporaryTablesLocation.projectId, temporaryTablesLocation.datasetId) : null;
    }

    public String getProjectId() {
        return projectId;
    }

    public Iterable<ProjectList.Projects> listProjects() {
        // Delegates with a maxResults of 1024.
        return listProjects(1024L);
    }

    public Iterable<ProjectList.Projects> listProjects(Long maxResults) {
        Page<ProjectList.Projects> projects = bigQueryRpc.listProjects(maxResults);

        // A null page from the RPC helper becomes an empty iterable, so callers can always loop
        // over the result.
        if (projects == null) {
            return Collections.emptyList();
        } else {
            // iterateAll fetches later pages as the caller advances, so network calls can happen
            // during iteration rather than here.
            return projects.iterateAll();
        }
    }

    /**
     * Sets column descriptions on an existing table by reading its schema, rewriting matching
     * top-level fields and sending the whole table back in one update. Columns match fields by
     * lower-cased name, so a column "Amount" updates the field "amount"; if two columns differ
     * only by case, the later one in the list wins. Fields with no matching column keep their
     * description, each new text passes through dialect.truncateDescription first, and tableId is
     * used as given, without resolve.
     */
    public void addDescriptionsToColumns(SQLDialect dialect, TableId tableId, List<SchemaColumn> columns) {
        Table previousTable = bigQueryClient.getTable(tableId);
        TableDefinition previousDefinition = previousTable.getDefinition();
        FieldList previousFields = previousDefinition.getSchema().getFields();

        Map<String, String> commentsMap = new HashMap<>();
        for (SchemaColumn sc: columns) {
            commentsMap.put(sc.getName().toLowerCase(), sc.comment);
        }

        List<Field> newFields = previousFields.stream().map(field -> {
            if (commentsMap.containsKey(field.getName().toLowerCase()))
                return field.toBuilder().setDescription(dialect.truncateDescription(commentsMap.get(field.getName().toLowerCase()), field.getName(), false)).build();
            else
                return field;
        }).collect(Collectors.toList());

        // The previous definition and table are copied through their builders, so only the schema
        // changes and every other table setting is sent back as it was.
        TableDefinition newDefinition = previousDefinition.toBuilder().setSchema(Schema.of(newFields)).build();
        TableInfo tableInfo = previousTable.toBuilder().setDefinition(newDefinition).build();
        bigQueryClient.update(tableInfo);
    }

    // ========= DATASET ============== //

    public boolean hasDataset(String datasetId) {
        // Null or empty ids are rejected before the lookup; a dataset that does not exist makes
        // getDataset return null, so the answer is false rather than an exception.
        com.daltetra.dss.shadelibgcp.com.google.common.base.Preconditions.checkArgument(!Strings.isNullOrEmpty(datasetId), "Provided dataset is null or empty");
        return bigQueryClient.getDataset(datasetId) != null;
    }

    public boolean hasDataset(DatasetId datasetId) {
        // Unlike the String overload, this one neither checks the argument nor resolves its
        // project.
        return bigQueryClient.getDataset(datasetId) != null;
    }

    public Dataset createDataset(String datasetName) throws BigQueryException {
        Preconditions.checkNotNull(datasetName, "datasetName");
        // The dataset info carries only the name, with no project and no other settings.
        return createDataset(DatasetInfo.newBuilder(datasetName).build());
    }

    public Dataset createDataset(DatasetInfo datasetInfo) throws BigQueryException {
        Preconditions.checkNotNull(datasetInfo, "datasetInfo");
        return bigQueryClient.create(datasetInfo);
    }

    public List<Dataset> listDatasets() throws BigQueryException {
        // A null project is resolved to this client's project.
        return listDatasets(null);
    }

    public List<Dataset> listDatasets(String projectId) throws BigQueryException {
        List<Dataset> result = new ArrayList<>();

        // resolve turns a null or blank project into this client's default, so listDatasets(null)
        // and listDatasets("") both list the default project.
        Page<Dataset> datasets = bigQueryClient.listDatasets(resolve(projectId));

        if (datasets != null) {
            // All pages are read eagerly into the list, so the method returns only after the last
            // page has been fetched.
            for (Dataset dataset : datasets.iterateAll()) {
                result.add(dataset);
            }
        }

        return result;
    }

    public Dataset getDataset(String datasetId) {
        checkArgumentNotBlank(datasetId, "datasetId");
        // The id is passed as a plain name, not resolved.
        return bigQueryClient.getDataset(datasetId);
    }

    public boolean deleteDataset(String datasetName) {
        checkArgumentNotBlank(datasetName, "datasetName");
        // A bare name is always paired with this client's own project, so this overload cannot
        // delete a dataset in another project.
        return deleteDataset(DatasetId.of(projectId, datasetName));
    }

    public boolean deleteDataset(DatasetId datasetId) {
        Preconditions.checkNotNull(datasetId, "datasetId");

        // The dataset is deleted even if there are tables within it (cascade).
        return bigQueryClient.delete(datasetId, DatasetDeleteOption.deleteContents());
    }

    // ========= TABLE ============== //

    public List<Table> listTables(DatasetId datasetId) {
        Preconditions.checkNotNull(datasetId, "datasetId cannot be null");
        com.daltetra.dss.shadelibgcp.com.google.common.base.Preconditions.checkArgument(!Strings.isNullOrEmpty(datasetId.getDataset()), "Provided dataset is null or empty");

        List<Table> result = new ArrayList<>();

        // Only a blank project is filled in by resolve; pages hold up to 1024 tables and every
        // page is collected before returning.
        Page<Table> tables = bigQueryClient.listTables(resolve(datasetId), BigQuery.TableListOption.pageSize(1024L));

        if (tables != null) {
            for (Table table : tables.iterateAll()) {
                result.add(table);
            }
        }

        return result;
    }

    public boolean hasTable(TableId tableId) throws BigQueryException {
        // Existence costs one getTable metadata request and fails on the same argument checks.
        return getTable(tableId) != null;
    }

    public @Nullable Table getTable(TableId tableId) {
        Preconditions.checkNotNull(tableId, "tableId");
        com.daltetra.dss.shadelibgcp.com.google.common.base.Preconditions.checkArgument(!Strings.isNullOrEmpty(tableId.getDataset()), "Provided dataset is null or empty");
        com.daltetra.dss.shadelibgcp.com.google.common.base.Preconditions.checkArgument(!Strings.isNullOrEmpty(tableId.getTable()), "Provided table is null or empty");
        // Dataset and table must both be non-empty; only a blank project is filled in, and a table
        // that does not exist yields null.
        return bigQueryClient.getTable(resolve(tableId));
    }

    /**
     * Short form that builds a plain table from a schema; the id carries no project and is not
     * resolved, and the configured key is applied when present.
     */
    public void createTable(String datasetName, String tableName, Schema schema) {
        Preconditions.checkNotNull(datasetName, "datasetName cannot be null");
        TableId tableId = TableId.of(datasetName, tableName);
        TableDefinition tableDefinition = StandardTableDefinition.of(schema);
        TableInfo.Builder tableInfo = TableInfo.newBuilder(tableId, tableDefinition);
        if (encryptionConfiguration != null) {
            tableInfo.setEncryptionConfiguration(buildEncryptionConfiguration(encryptionConfiguration));
        }
        bigQueryClient.create(tableInfo.build());
    }

    public Table createTable(DatasetId datasetId, CreateTableInfo createTableInfo) throws BigQueryException {
        Preconditions.checkNotNull(datasetId, "datasetId");
        com.daltetra.dss.shadelibgcp.com.google.common.base.Preconditions.checkArgument(!Strings.isNullOrEmpty(datasetId.getDataset()), "Provided dataset is null or empty");

        DatasetId resolvedDatasetId = resolve(datasetId);
        // The table id is built from the resolved dataset, so a dataset with a blank project
        // places the table in this client's project.
        TableId tableId = TableId.of(resolvedDatasetId.getProject(), resolvedDatasetId.getDataset(), createTableInfo.tableId);
        StandardTableDefinition.Builder tableDefinition = StandardTableDefinition.newBuilder();
        tableDefinition.setSchema(createTableInfo.schema.toSchema());

        if (createTableInfo.partitioning != null) {
            logger.info("Detected usage of partitioning");
            // DATE maps to daily time partitioning on the given field and RANGE to range
            // partitioning with start, end and interval; any other partition type adds no
            // partitioning.
            switch (createTableInfo.partitioning.partitionType) {
                case DATE:
                    tableDefinition.setTimePartitioning(TimePartitioning.newBuilder(TimePartitioning.Type.DAY)
                            .setField(createTableInfo.partitioning.field)
                            .build());
                    break;
                case RANGE:
                    tableDefinition.setRangePartitioning(RangePartitioning.newBuilder()
                            .setField(createTableInfo.partitioning.field)
                            .setRange(RangePartitioning.Range.newBuilder()
                                    .setEnd(createTableInfo.partitioning.range.end)
                                    .setStart(createTableInfo.partitioning.range.start)
                                    .setInterval(createTableInfo.partitioning.range.interval)
                                    .build())
                            .build());
                    break;
            }

            // Clustering fields are read from the partitioning settings, so clustering is set only
            // when partitioning is present and the list is non-empty.
            List<String> clusteringFields = createTableInfo.partitioning.clusteringFields;
            if (clusteringFields != null && !clusteringFields.isEmpty()) {
                tableDefinition.setClustering(Clustering.newBuilder()
                        .setFields(createTableInfo.partitioning.clusteringFields)
                        .build());
            }
        }

        TableInfo.Builder tableInfo = TableInfo.newBuilder(tableId, tableDefinition.build());
        // Friendly name, description and expiration time are passed through exactly as given.
        tableInfo.setFriendlyName(createTableInfo.friendlyName);
        tableInfo.setDescription(createTableInfo.description);
        tableInfo.setExpirationTime(createTableInfo.expirationTime);
        // requirePartitionFilter lives in the partitioning settings, so it is only set when
        // partitioning is present.
        if (createTableInfo.partitioning != null) {
            tableInfo.setRequirePartitionFilter(createTableInfo.partitioning.requirePartitionFilter);
        }
        if (encryptionConfiguration != null) {
            tableInfo.setEncryptionConfiguration(buildEncryptionConfiguration(encryptionConfiguration));
        }

        return createTable(tableInfo.build());
    }

    public Table createTable(TableInfo tableInfo) {
        return bigQueryClient.create(tableInfo);
    }

    /**
     * Creates an expiring table with a random name in the given dataset, retrying with a new name
     * when the name is already taken.
     */
    public Table createTemporaryTable(DatasetId datasetId, CreateTemporaryTableInfo temporaryTableInfo) {
        Preconditions.checkNotNull(datasetId, "dataset cannot be null");
        Preconditions.checkNotNull(temporaryTableInfo, "temporaryTableInfo cannot be null.");
        Preconditions.checkNotNull(temporaryTableInfo.schema, "temporaryTableInfo.schema cannot be null.");
        // The limit leaves room for the 32 hex characters of a UUID without dashes, so a
        // 992-character prefix yields a 1024-character name.
        Preconditions.checkArgument(temporaryTableInfo.prefix == null || temporaryTableInfo.prefix.length() <= (1024 - 32), "temporaryTableInfo.prefix cannot be more than 992 characters long.");

        CreateTableInfo tableInfo = new CreateTableInfo();
        tableInfo.description = "Temporary table created by Daltetra DSS. Can be safely deleted after a few days.";
        tableInfo.schema = temporaryTableInfo.schema;
        // A zero expiration becomes one day from now, and a time in the past throws before any
        // request is sent.
        tableInfo.expirationTime = getExpirationTime(temporaryTableInfo.expirationTime);

        // A null or blank prefix falls back to the built-in prefix, giving a name of that prefix
        // followed by 32 hex characters.
        String prefix = StringUtils.isBlank(temporaryTableInfo.prefix) ? "__tmp_DSS_" : temporaryTableInfo.prefix;

        for (int attempt = 1; attempt <= CREATE_TEMPORARY_TABLE_MAX_ATTEMPTS; ++attempt) {
            // Each attempt gets a new UUID; removing its four dashes leaves 32 hex characters.
            tableInfo.tableId = prefix + UUID.randomUUID().toString().replace("-", "");

            try {
                return createTable(datasetId, tableInfo);
            } catch (BigQueryException e) {
                // Only HTTP 409, the conflict status returned when the name already exists,
                // triggers another attempt; any other error, or a 409 on attempt 100, is rethrown
                // unchanged.
                if (e.getCode() != 409 || attempt == CREATE_TEMPORARY_TABLE_MAX_ATTEMPTS) {
                    throw e;
                }
            }
        }

        // Should never be reached
        throw new BigQueryException(409, String.format("Giving up trying to create a temporary table after %d attempts.", CREATE_TEMPORARY_TABLE_MAX_ATTEMPTS));
    }

    public TableResult getTableData(TableId tableId, BigQuery.TableDataListOption... options) throws BigQueryException {
        Preconditions.checkNotNull(tableId, "tableId cannot be null");
        // Only a blank project is filled in; options such as page size or start index are passed
        // straight through.
        return bigQueryClient.listTableData(resolve(tableId), options);
    }

    public boolean deleteTable(TableId tableId) {
        Preconditions.checkNotNull(tableId, "tableId cannot be null");
        com.daltetra.dss.shadelibgcp.com.google.common.base.Preconditions.checkArgument(!Strings.isNullOrEmpty(tableId.getDataset()), "Provided dataset is null or empty");
        com.daltetra.dss.shadelibgcp.com.google.common.base.Preconditions.checkArgument(!Strings.isNullOrEmpty(tableId.getTable()), "Provided table is null or empty");

        // The delete result is returned as is; the library reports false when the table did not
        // exist.
        return bigQueryClient.delete(resolve(tableId));
    }

    /**
     * Streams rows through the insertAll API, each map becoming one row keyed by column name;
     * per-row errors come back in the returned response instead of as an exception, so callers
     * need to inspect it.
     */
    public InsertAllResponse insertIntoTable(TableId tableId, List<? extends Map<String, String>> rows) {
        List<RowToInsert> content = new ArrayList<>();
        for (Map<String,String> row : rows) {
            content.add(RowToInsert.of(row));
        }

        // Only a blank project is filled in, so tableId must already name its dataset.
        InsertAllRequest insertAllRequest = InsertAllRequest.newBuilder(resolve(tableId))
                .setRows(content)
                .build();

        return bigQueryClient.insertAll(insertAllRequest);
    }

    // ========= QUERY API ============== //

    private Job executeSelectQueryAsync(@Nullable DatasetId queryDataSet, String query, TableId destinationTable, List<QueryParameter> parameters, boolean dryRun, Long pageSize) throws BigQueryException {
        // Creates a query job through jobs().create with the same configuration builder as the
        // fast path, returning once the job is created rather than when it finishes.
        QueryJobConfiguration queryConfig =
                getQueryJobConfiguration(queryDataSet, query, destinationTable, parameters, dryRun, pageSize);

        return bigQueryClient.create(JobInfo.of(queryConfig));
    }

    /**
     * Runs a query and returns its results, falling back once to a destination table when the
     * service reports "responseTooLarge". The retry needs a temporary dataset with both project
     * and dataset set; it creates an expiring table named "dss-large-response-" plus a UUID and
     * reruns the same query into it. Without that dataset, or for any other error, the original
     * exception is rethrown, and a failure during the retry itself propagates directly.
     */
    public QueryResult executeQuery(@Nullable DatasetId queryDataSet, String query, List<QueryParameter> parameters, boolean dryRun, Long pageSize) {
        try {
            return executeQueryInternal(query, parameters, dryRun, pageSize, queryDataSet, null);
        } catch (BigQueryException e) {
            BigQueryError error = e.getError();
            if (error != null && "responseTooLarge".equals(error.getReason())) {

                if (temporaryTablesDatasetId != null &&
                    StringUtils.isNotBlank(temporaryTablesDatasetId.getProject()) &&
                    StringUtils.isNotBlank(temporaryTablesDatasetId.getDataset())) {
                    TableId destinationTable = TableId.of(temporaryTablesDatasetId.getProject(), temporaryTablesDatasetId.getDataset(), "dss-large-response-" + UUID.randomUUID());
                    logger.info("Unable to retrieve results because response is too large. Will try again with a destination table: " + destinationTable);
                    logger.infoV("Creating temporary table %s to store query results of query: %s", destinationTable, query);
                    createDestinationTableForLargeResults(destinationTable);
                    return executeQueryInternal(query, parameters, dryRun, pageSize, queryDataSet, destinationTable);
                } else {
                    logger.infoV(e, "Unable to retrieve results because response is too large but there is no default ProjectId/DatasetId. Fill in the ProjectId/DatasetId for new managed datasets for this BigQuery connection.");
                }
            }

            // Reached for every error except a handled oversized response, including an oversized
            // response when no temporary dataset is configured.
            throw e;
        }
    }

    /**
     * Runs the query on the caller's executor; the future holds either finished results from the
     * fast path or a job reference that fetchQueryResultAsync waits on.
     */
    public Future<ExecuteQueryResult> executeQueryAsync(@Nullable DatasetId queryDataset, String query, List<QueryParameter> parameters, boolean dryRun, Long pageSize, ExecutorService executor) {
        return executor.submit(() -> {
            return executeQueryAsyncInternal(query, parameters, dryRun, pageSize, queryDataset, null);
        });
    }

    public Future<ExecuteQueryResult> executeQueryWithDestinationTableAsync(@Nullable DatasetId queryDataset, String query, List<QueryParameter> parameters, boolean dryRun, Long pageSize, ExecutorService executor) {
        // This check runs on the calling thread, so a missing temporary dataset throws
        // IllegalStateException at once instead of failing the future.
        if (temporaryTablesDatasetId == null || StringUtils.isBlank(temporaryTablesDatasetId.getProject()) || StringUtils.isBlank(temporaryTablesDatasetId.getDataset())) {
            logger.infoV("There is no default ProjectId/DatasetId. Fill in the ProjectId/DatasetId for new managed datasets for this BigQuery connection.");
            throw new IllegalStateException("The BigQuery query returns too many results, which requires using a temporary BigQuery table, "
                    + "but it\u2019s not possible because the 'BigQuery project' and 'BigQuery dataset' fields in the 'Rules for new datasets' section are not configured in the BigQuery connection");
        }

        return executor.submit(() -> {
            // Naming and creating the table happen inside the task, so the table is only created
            // when the executor runs it.
            TableId destinationTable = TableId.of(temporaryTablesDatasetId.getProject(), temporaryTablesDatasetId.getDataset(), "dss-large-response-" + UUID.randomUUID());
            logger.info("Trying to execute query with a destination table: " + destinationTable);
            logger.infoV("Creating a temporary table %s to store query results of query: %s", destinationTable, query);
            createDestinationTableForLargeResults(destinationTable);

            return executeQueryAsyncInternal(query, parameters, dryRun, pageSize, queryDataset, destinationTable);
        });
    }

    /**
     * Second step after the execute methods: returns ready results at once, and otherwise waits in
     * a task on the given executor, on the job or, when no job object is present, on the job id.
     */
    public Future<QueryResult> fetchQueryResultAsync(ExecuteQueryResult executeQueryResult, Long pageSize, ExecutorService executor) {
        QueryResult queryResult = executeQueryResult.queryResult();
        if (queryResult != null) {
            // No thread is used when results are already in hand; the future is completed before
            // it is returned.
            return CompletableFuture.completedFuture(queryResult);
        } else {
            return executor.submit(() -> {
                try {
                    Job job = executeQueryResult.job();
                    if (job != null) {
                        return bigQueryRpc.waitForAndReturnResults(job, pageSize);
                    }

                    JobId jobId = executeQueryResult.jobId();
                    if (jobId != null) {
                        return bigQueryRpc.waitForAndReturnResults(jobId, pageSize);
                    }
                } catch (BigQueryException e) {
                    BigQueryError error = e.getError();
                    // An oversized response is rethrown as BigQueryLargeResponseException so
                    // callers can tell it apart from other query errors.
                    if (error != null && "responseTooLarge".equals(error.getReason())) {
                        throw new BigQueryLargeResponseException(e);
                    }

                    throw e;
                }

                // Reached only when the result holds neither a job nor a job id.
                throw new IllegalArgumentException("Missing jobId");
            });
        }
    }

    private QueryResult executeQueryInternal(String query, List<QueryParameter> parameters, boolean dryRun, Long pageSize,
                                             @Nullable DatasetId defaultDataSet, @Nullable TableId destinationTable) {
        QueryJobConfiguration queryConfig =
                getQueryJobConfiguration(defaultDataSet, query, destinationTable, parameters, dryRun, pageSize);

        // The RPC helper decides from the configuration whether jobs().query can be used; if not,
        // a job is created and waited on.
        if (BigQueryRpcClient.isFastQuerySupported(queryConfig)) {
            logger.info("Using jobs().query API to execute query in a fast way");
            ExecuteQueryResult executeQueryResult = bigQueryRpc.executeQuery(projectId, queryConfig);
            // The fast path may return before the query finishes; a null result means only the job
            // id is known, so the results are waited for by id.
            if (executeQueryResult.queryResult() == null) {
                return bigQueryRpc.waitForAndReturnResults(executeQueryResult.jobId(), pageSize);
            } else {
                return executeQueryResult.queryResult();
            }
        } else {
            logger.info("Using jobs().create API to execute query");
            Job job = executeSelectQueryAsync(defaultDataSet, query, destinationTable, parameters, dryRun, pageSize);

            // A dry run only validates the query, so the job is wrapped without waiting for any
            // results.
            if (dryRun) {
                return new QueryResult(bigQueryClient, job.getJobId(), null, false, job);
            } else {
                return bigQueryRpc.waitForAndReturnResults(job, pageSize);
            }
        }
    }

    private ExecuteQueryResult executeQueryAsyncInternal(String query, List<QueryParameter> parameters, boolean dryRun, Long pageSize,
                                                         @Nullable DatasetId queryDataset, @Nullable TableId destinationTable) {
        QueryJobConfiguration queryConfig = getQueryJobConfiguration(queryDataset, query, destinationTable, parameters, dryRun, pageSize);

        // Same path choice as executeQueryInternal but without waiting: the fast-path result is
        // returned even when it has no results yet.
        if (BigQueryRpcClient.isFastQuerySupported(queryConfig)) {
            logger.info("Using jobs().query API to execute query in a fast way");
            ExecuteQueryResult executeQueryResult = bigQueryRpc.executeQuery(projectId, queryConfig);

            return executeQueryResult;
        } else {
            logger.info("Using jobs().create API to execute query");
            Job job = executeSelectQueryAsync(queryDataset, query, destinationTable, parameters, dryRun, pageSize);

            // Results are only known at this point for a dry run; otherwise queryResult stays null
            // and fetchQueryResultAsync waits on the job.
            QueryResult queryResult = null;
            if (dryRun) {
                queryResult = new QueryResult(bigQueryClient, job.getJobId(), null, false, job);
            }

            return new ExecuteQueryResult(job.getJobId(), job, queryResult);
        }
    }

    /**
     * Creates the empty table that receives an oversized result, with no schema, the configured
     * key when present, and an expiry read from the parameter
     * dku.sql.bigquery.temporaryTable.minutesToLive.
     */
    private void createDestinationTableForLargeResults(TableId destinationTable) {
        TableInfo.Builder tableInfo = TableInfo.newBuilder(destinationTable, StandardTableDefinition.newBuilder().build());
        if (encryptionConfiguration != null) {
            tableInfo.setEncryptionConfiguration(buildEncryptionConfiguration(encryptionConfiguration));
        }
        // The default is 60 * 24 = 1440 minutes, so without the parameter the table expires one
        // day after creation.
        long tableExpirationInMinutes = DKUApp.getParams().getIntParamOrElse("dku.sql.bigquery.temporaryTable.minutesToLive", 60 * 24);
        // The expiry is an absolute time in epoch milliseconds; for 1440 minutes it is now plus
        // 86,400,000 ms.
        tableInfo.setExpirationTime(Instant.now().plus(Duration.ofMinutes(tableExpirationInMinutes)).toEpochMilli());
        tableInfo.setDescription("Temporary table created by Daltetra DSS to store query results when response is too large");

        // createTable(TableInfo) does not resolve the id, and callers here build it from
        // temporaryTablesDatasetId with project and dataset already set.
        createTable(tableInfo.build());
    }

    /**
     * Builds the job configuration shared by both execution paths; a null dataset, destination or
     * parameter list is skipped.
     */
    private QueryJobConfiguration getQueryJobConfiguration(DatasetId queryDataSet, String query, TableId destinationTable, List<QueryParameter> parameters, boolean dryRun, Long pageSize) {
        QueryJobConfiguration.Builder builder = QueryJobConfiguration.newBuilder(query);

        if (queryDataSet != null) {
            // resolve fills a blank project, so a default dataset without a project points into
            // this client's project.
            builder.setDefaultDataset(resolve(queryDataSet));
        }

        if (destinationTable != null) {
            builder.setDestinationTable(resolve(destinationTable));
        }

        if (parameters != null) {
            // Parameters are added in list order as positional parameters, so their order must
            // match the "?" placeholders in the query.
            for (QueryParameter parameter : parameters) {
                builder.addPositionalParameter(QueryParameterValue.newBuilder().setValue(parameter.value).setType(parameter.type).build());
            }
        }

        // Destination encryption is only set for statements that don't start with a DDL/DML keyword
        if (encryptionConfiguration != null && !Pattern.compile("^\\s*(CREATE|ALTER|DROP|INSERT|DELETE|TRUNCATE|UPDATE|MERGE)", Pattern.CASE_INSENSITIVE).matcher(query).find()) {
            builder.setDestinationEncryptionConfiguration(buildEncryptionConfiguration(encryptionConfiguration));
        }

        // pageSize becomes maxResults, which bounds the rows per results page; labels are null
        // when none were configured.
        return builder
            .setDryRun(dryRun)
            .setMaxResults(pageSize)
            .setLabels(jobLabels)
            .build();
    }

    // ========= JOB API ============== //

    public boolean cancelJob(JobId jobId) {
        Preconditions.checkNotNull(jobId, "jobId cannot be null");
        // Returns the service's result for the cancel request; the job id is passed without
        // resolving its project.
        return bigQueryClient.cancel(jobId);
    }

    public Job getJob(String jobName) throws BigQueryException {
        Preconditions.checkNotNull(jobName, "jobName cannot be null");
        // The job name is looked up as given, with no project resolution.
        return bigQueryClient.getJob(jobName);
    }

    public boolean readPartitionedTableRows(AvroRowReader avroRowReader, TableId tableId, PartitionFilter partitionFilter) {
        // The filter's where clause becomes the Storage Read row restriction, so only matching
        // rows are sent.
        return readTableRowsWithRowRestriction(avroRowReader, tableId, partitionFilter.getWhereClause());
    }

    public boolean readTableRows(AvroRowReader avroRowReader, TableId tableId) {
        // A null restriction reads every row of the table.
        return readTableRowsWithRowRestriction(avroRowReader, tableId, null);
    }

    /**
     * Opens a Storage Read session in Avro format for one table and hands its rows to the reader's
     * worker on a background thread. It returns false without starting a thread when the session
     * has no streams, and true as soon as the thread is started, before any row is read.
     * Completion or failure is reported through the worker's complete() or fail(), not through the
     * return value.
     */
    private boolean readTableRowsWithRowRestriction(AvroRowReader avroRowReader, TableId tableId, @Nullable String rowRestriction) {
        Preconditions.checkNotNull(avroRowReader, "avroRowReader cannot be null");
        Preconditions.checkNotNull(tableId, "tableId cannot be null");
        // Only a blank project is filled in; the read session is opened under the table's own
        // project.
        tableId = resolve(tableId);

        TableName tableName = TableName.of(tableId.getProject(), tableId.getDataset(), tableId.getTable());

        ReadSession.Builder sessionBuilder = ReadSession.newBuilder()
                .setTable(tableName.toString())
                .setDataFormat(DataFormat.AVRO);

        // The restriction is only set when given, so readTableRows sends no read options.
        if (rowRestriction != null) {
            ReadSession.TableReadOptions.Builder readOptionsBuilder = ReadSession.TableReadOptions.newBuilder().setRowRestriction(rowRestriction);
            sessionBuilder.setReadOptions(readOptionsBuilder.build());
        }

        ProjectName projectName = ProjectName.of(tableId.getProject());
        // maxStreamCount 1 asks for at most one stream, matching the single worker and single
        // thread used below.
        CreateReadSessionRequest createReadSessionRequest = CreateReadSessionRequest.newBuilder()
                .setParent(projectName.toString())
                .setReadSession(sessionBuilder)
                .setMaxStreamCount(1)
                .build();

        ReadSession session = bigQueryReadClient.createReadSession(createReadSessionRequest);
        // The schema is handed to the reader before any worker is created, so it is in place
        // before rows reach a worker.
        avroRowReader.setSchema(session.getAvroSchema());

        int streamsCount = session.getStreamsCount();

        // Zero streams means there is nothing to read, so neither a worker nor a thread is
        // created.
        if (streamsCount == 0) {
            return false;
        }

        // Doing it in one thread
        final AvroRowReaderWorker avroRowReaderWorker = avroRowReader.createWorkers(streamsCount).iterator().next();

        // A new single-thread executor is made for each read, and only the first worker returned
        // by createWorkers is used.
        ExecutorService threadExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("avro-row-reader-worker-%d").build());
        threadExecutor.submit(() -> {
            // Only stream 0 is read, which covers the whole session because at most one stream was
            // requested.
            ReadRowsRequest readRowsRequest = ReadRowsRequest.newBuilder().setReadStream(session.getStreams(0).getName()).build();

            try {
                for (ReadRowsResponse response : bigQueryReadClient.readRowsCallable().call(readRowsRequest)) {
                    // Every response must carry Avro rows since the session asked for Avro;
                    // anything else throws and goes to the failure branch.
                    Preconditions.checkState(response.hasAvroRows());
                    // The worker returns false to stop early; the loop then leaves the stream and
                    // still calls complete().
                    boolean keepReading = avroRowReaderWorker.processRows(response.getAvroRows());
                    if (!keepReading) {
                        logger.debug("processRows() required to stop by the worker.");
                        break;
                    }
                }

                avroRowReaderWorker.complete();
            } catch (InterruptedException e) {
                // The interrupt flag is restored; in this branch neither complete() nor fail() is
                // called.
                logger.error("Interrupted", e);
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Any other error is logged and passed to the worker through fail().
                logger.fatal(e);
                try {
                    avroRowReaderWorker.fail(e);
                } catch (InterruptedException e2) {
                    logger.error("Interrupted while notifying failure", e2);
                    Thread.currentThread().interrupt();
                }
            }
        });
        // Lets the worker thread end once the submitted task is done
        threadExecutor.shutdown();

        // Returns while the background read may still be running.
        return true;
    }

    // ========= CUSTOM SQL/JDBC-LIKE METHODS ============== //

    public BasicWriter createWriter(TableId tableId, com.daltetra.dip.coremodel.Schema outputSchema) {
        Preconditions.checkNotNull(tableId, "tableId cannot be null");
        Preconditions.checkNotNull(outputSchema, "outputSchema cannot be null");
        // Field names are checked before any stream is opened, so invalid names fail here.
        BasicWriter.validateFieldNames(outputSchema.getColumns().stream().map(SchemaColumn::getName).toList());
        // Only a blank project is filled in.
        tableId = resolve(tableId);
        TableName tableName = TableName.of(tableId.getProject(), tableId.getDataset(), tableId.getTable());
        // Every writer shares the one write client, which close() shuts down.
        return new BasicWriter(bigQueryWriteClient, tableName);
    }

    public RetryingWriter createRetryingWriter(TableId tableId, com.daltetra.dip.coremodel.Schema outputSchema) {
        // Wraps a basic writer for the same table after the same checks.
        return new RetryingWriter(createWriter(tableId, outputSchema));
    }

    // ========= UTIL ============== //

    private String resolve(String projectId) {
        // Null or blank means this client's project.
        return StringUtils.isBlank(projectId) ? this.projectId : projectId;
    }

    public DatasetId resolve(DatasetId datasetId) {
        // Only the project can be defaulted; the dataset is kept as is.
        return resolve(datasetId, this.projectId);
    }

    public TableId resolve(TableId tableId) {
        // Passing the table's own dataset as the default means only a blank project is filled, so
        // a table "ds.t" in client project "p" becomes "p.ds.t".
        return resolve(tableId, tableId.getDataset());
    }

    public TableId resolve(TableId tableId, String defaultDatasetId) {
        // A blank dataset falls back to defaultDatasetId and a blank project to this client's
        // project.
        return resolve(tableId, this.projectId, defaultDatasetId);
    }

    public static DatasetId resolve(DatasetId datasetId, String defaultProjectId) {
        // Static form usable without an instance; a null or blank project is replaced by the given
        // default.
        String actualProjectId = StringUtils.isNotBlank(datasetId.getProject()) ? datasetId.getProject() : defaultProjectId;
        return DatasetId.of(actualProjectId, datasetId.getDataset());
    }

    public static TableId resolve(TableId tableId, String defaultProjectId, String defaultDatasetId) {
        // For example project "", dataset "" and table "t" with defaults "p" and "d" give p.d.t;
        // the table name is always kept.
        String actualProjectId = StringUtils.isNotBlank(tableId.getProject()) ? tableId.getProject() : defaultProjectId;
        String actualDatasetId = StringUtils.isNotBlank(tableId.getDataset()) ? tableId.getDataset() : defaultDatasetId;
        return TableId.of(actualProjectId, actualDatasetId, tableId.getTable());
    }

    private static void checkArgumentNotBlank(String paramValue, String paramName) {
        // Null, empty and whitespace-only values all fail with IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(paramValue), paramName + " cannot be null or empty.");
    }

    /**
     * Turns a requested expiry in epoch milliseconds into the one sent to the service.
     */
    private static long getExpirationTime(long expirationTime) {
        long now = System.currentTimeMillis();

        if (expirationTime == 0) {
            // 60 * 60 * 1000 * 24 is 86,400,000 ms, one day, which fits in an int before being
            // added to the long now.
            return now + 60 * 60 * 1000 * 24;
        } else if (expirationTime < now) {
            // Any non-zero time earlier than now is rejected; a time equal to now passes.
            throw new IllegalArgumentException("temporaryTableInfo.expirationTime cannot be set to a date in the past: " + expirationTime);
        } else {
            return expirationTime;
        }
    }

    /**
     * Builds the HTTP transport shared by the service and the RPC helper.
     */
    private static TransportOptions buildHttpTransportOptions(ProxySettings proxySettings, TimeoutSettings timeOutSettings) {
        HttpTransportOptions.Builder builder = HttpTransportOptions.newBuilder();
        // The HTTP transport is built by ProxyUtils from the same proxy settings.
        builder.setHttpTransportFactory(() -> ProxyUtils.getNetHttpTransport(proxySettings));

        // Null settings leave the library defaults; a negative value skips that timeout, so -1
        // keeps the default while 0 is passed through as is.
        if (timeOutSettings != null) {
            if (timeOutSettings.connectionTimeoutInMs >= 0) {
                builder.setConnectTimeout(timeOutSettings.connectionTimeoutInMs);
            }
            if (timeOutSettings.readTimeoutInMs >= 0) {
                builder.setReadTimeout(timeOutSettings.readTimeoutInMs);
            }
        }

        return builder.build();
    }

    private static BigQueryOptions buildBigQueryOptions(String projectId, GoogleCredentials credentials, ProxySettings proxySettings, TimeoutSettings timeOutSettings, String userAgent, String endpoint, String universeDomain) {
        BigQueryOptions.Builder options = BigQueryOptions.newBuilder()
            .setProjectId(projectId)
            .setCredentials(credentials)
            .setTransportOptions(buildHttpTransportOptions(proxySettings, timeOutSettings));

        // Each override is applied only when non-blank, so blank values keep the library's
        // defaults.
        if (StringUtils.isNotBlank(endpoint)) {
            options.setHost(endpoint);
        }
        if (StringUtils.isNotBlank(universeDomain)) {
            options.setUniverseDomain(universeDomain);
        }

        if (StringUtils.isNotBlank(userAgent)) {
            options.setHeaderProvider(() -> ImmutableMap.of("User-Agent", userAgent));
        }

        return options.build();
    }

    private static BaseBigQueryReadClient createBigQueryReadClient(CredentialsProvider credentialsProvider, ProxySettings proxySettings, String pscEndpointId, String universeDomain) throws IOException {
        BaseBigQueryReadSettings.Builder settings = BaseBigQueryReadSettings.newBuilder()
                .setCredentialsProvider(credentialsProvider);

        // A null endpoint keeps the library default; otherwise the endpoint BigQueryConstants
        // derives from pscEndpointId and the universe domain is used.
        String storageEndpoint = BigQueryConstants.getStorageEndpoint(pscEndpointId, universeDomain);
        if (storageEndpoint != null) {
            settings.setEndpoint(storageEndpoint);
        }

        if (StringUtils.isNotBlank(universeDomain)) {
            settings.setUniverseDomain(universeDomain);
        }

        // Without a proxy the default gRPC channel is kept; with one, each channel gets a detector
        // that sends connections through the HTTP proxy.
        if (proxySettings.hasProxy()) {
            settings.setTransportChannelProvider(
                BaseBigQueryReadSettings.defaultGrpcTransportProviderBuilder()
                    .setChannelConfigurator(
                        (ManagedChannelBuilder channel) -> channel
                            .proxyDetector(new ProxyDetectorImpl(proxySettings)))
                    .build());
        }

        return BaseBigQueryReadClient.create(settings.build());
    }

    private static BigQueryWriteClient createBigQueryWriteClient(CredentialsProvider credentialsProvider, ProxySettings proxySettings, String pscEndpointId, String universeDomain) throws IOException {
        BigQueryWriteSettings.Builder settings = BigQueryWriteSettings.newBuilder()
            .setCredentialsProvider(credentialsProvider);

        // Same endpoint, universe domain and proxy setup as the read client, applied to the write
        // client.
        String storageEndpoint = BigQueryConstants.getStorageEndpoint(pscEndpointId, universeDomain);
        if (storageEndpoint != null) {
            settings.setEndpoint(storageEndpoint);
        }

        if (StringUtils.isNotBlank(universeDomain)) {
            settings.setUniverseDomain(universeDomain);
        }

        if (proxySettings.hasProxy()) {
            settings.setTransportChannelProvider(
                BigQueryWriteSettings.defaultGrpcTransportProviderBuilder()
                    .setChannelConfigurator(
                        (ManagedChannelBuilder channel) -> channel.proxyDetector(new ProxyDetectorImpl(proxySettings)))
                    .build());
        }

        return BigQueryWriteClient.create(settings.build());
    }

    @Override
    public void close() {
        // Only the two gRPC clients are closed here; the HTTP-based service and the RPC helper are
        // not closed by this method.
        bigQueryWriteClient.close();
        bigQueryReadClient.close();
    }

    /**
     * Maps the local configuration to the library type using only its key name, building a new
     * instance on each call.
     */
    private com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.EncryptionConfiguration buildEncryptionConfiguration(EncryptionConfiguration config) {
        return com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.EncryptionConfiguration.newBuilder()
                .setKmsKeyName(config.kmsKeyName)
                .build();
    }

    /**
     * Project and dataset pair for the temporary tables; the constructor turns it into
     * temporaryTablesDatasetId.
     */
    public static class TableLocation {
        public final String projectId;
        public final String datasetId;

        public TableLocation(String projectId, String datasetId) {
            this.projectId = projectId;
            this.datasetId = datasetId;
        }
    }

    /**
     * Plugged into the gRPC channels so that their connections go through the configured HTTP
     * proxy.
     */
    private static class ProxyDetectorImpl implements ProxyDetector {
        private final ProxySettings proxySettings;

        public ProxyDetectorImpl(ProxySettings proxySettings) {
            this.proxySettings = proxySettings;
        }

        @Override
        public ProxiedSocketAddress proxyFor(SocketAddress socketAddress) {
            // Every target address is routed through the proxy at the configured host and port
            // using HTTP CONNECT, and the target is cast to InetSocketAddress.
            HttpConnectProxiedSocketAddress.Builder proxiedSocketAddress =
                    HttpConnectProxiedSocketAddress.newBuilder()
                            .setProxyAddress(new InetSocketAddress(proxySettings.host, proxySettings.port))
                            .setTargetAddress((InetSocketAddress) socketAddress);
            // Username and password are only added when the settings require authentication.
            if (proxySettings.hasAuthentication()) {
                proxiedSocketAddress.setUsername(proxySettings.username).setPassword(proxySettings.password);
            }

            return proxiedSocketAddress.build();
        }
    }
}
