package com.daltetra.dip.sql.bigquery;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.bigquery.simba.BigQueryRetryPolicyExecutorFactory;
import com.daltetra.dip.connections.helpers.RetryPolicyExecutor;
import com.daltetra.dip.connections.helpers.RetryPolicyExecutorFactory;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.GoogleCloudUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.com.google.common.base.Joiner;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.base.Stopwatch;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableMap;
import com.daltetra.dss.shadelib.com.google.common.collect.Maps;
import com.daltetra.dss.shadelib.com.google.gson.Gson;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.AbstractHttpContent;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.GenericUrl;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpRequest;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpRequestFactory;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpRequestInitializer;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpResponse;
import com.daltetra.dss.shadelibgcp.com.google.api.client.util.ExponentialBackOff;
import com.daltetra.dss.shadelibgcp.com.google.api.client.util.escape.CharEscapers;
import com.daltetra.dss.shadelibgcp.com.google.auth.http.HttpCredentialsAdapter;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * REST client for the BigQuery v2 JSON API, bound to one default project. References without a
 * project are resolved against it, and every job is created under it. Non-2xx responses become
 * BigQueryException, with BigQueryNotFoundException for 404 and BigQueryConflictException for 409.
 */
public class BigQueryClient {
    private final String projectId;
    private final GoogleCredentials credentials;
    /**
     * When set, applied to load-job destinations and to query destinations of statements not
     * starting with a DDL or DML keyword.
     */
    private final @Nullable EncryptionConfiguration encryptionConfiguration;
    private final ProxySettings proxySettings;
    private final TimeoutSettings timeoutSettings;
    private volatile HttpRequestFactory requestFactory;
    private final String userAgent;
    private final String jsonApi;

    /**
     * Null on purpose: buildUrl treats a null map as "no query parameters", so passing this yields
     * a URL with no added parameters.
     */
    private static final Map<String, String> EMPTY_MAP = null;
    private static final int CANCEL_JOB_MAX_ATTEMPTS = 5;
    private static final DKULogger logger = DKULogger.getLogger("dku.sql.bigquery.client");

    public BigQueryClient(String projectId, GoogleCredentials credentials,
            @Nullable EncryptionConfiguration encryptionConfiguration, ProxySettings proxySettings, TimeoutSettings timeoutSettings, String userAgent, String jsonApiParam) {
        // projectId is the default for every reference without its own project and the project
        // under which jobs are created.
        checkArgumentNotBlank(projectId, "projectId");
        Preconditions.checkNotNull(credentials, "credentials");

        this.projectId = projectId;
        this.credentials = buildCredentials(credentials);
        this.proxySettings = proxySettings;
        this.timeoutSettings = timeoutSettings;
        this.userAgent = userAgent;
        this.encryptionConfiguration = encryptionConfiguration;
        // A blank value falls back to the public BigQuery v2 endpoint. Any replacement must also
        // end with '/' because paths are appended to it directly.
        this.jsonApi = StringUtils.defaultIfBlank(jsonApiParam, "https://www.googleapis.com/bigquery/v2/");
    }

    public String getProjectId() {
        return projectId;
    }

    /**
     * Lists the projects to which you have at least READ access.
     *
     * @return a list of the requested bigquery projects
     * @throws BigQueryException upon failure
     *
     */
    public List<ProjectSummary> listProjects() throws BigQueryException {
        // Returns only the first page of results.
        ListProjectsResult result = listProjects(0, null);
        return result.projects;
    }

    /**
     * Lists the projects reachable by the user.
     *
     * @param maxResults Maximum number of results to return.
     * @param pageToken Page token, returned by a previous call, to request the next page of results.
     * @return the response
     * @throws BigQueryException upon failure
     */
    public ListProjectsResult listProjects(int maxResults, String pageToken) throws BigQueryException {
        // Non-positive maxResults and a blank pageToken are left out of the request.
        Map<String, String> arguments = Maps.newHashMap();
        if (maxResults > 0) {
            arguments.put("maxResults", String.valueOf(maxResults));
        }
        if (StringUtils.isNotBlank(pageToken)) {
            arguments.put("pageToken", pageToken);
        }

        try {
            return sendGet("projects", arguments, ListProjectsResult.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not list projects. Reason: %s", ExceptionUtils.getMessageWithCauses(e));
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Checks a dataset if exists.
     *
     * @param datasetId the ID of the dataset to check
     * @return True if is exists, otherwise false.
     * @throws BigQueryException
     */
    public boolean hasDataset(String datasetId) throws BigQueryException {
        // Only not-found maps to false. Any other failure, including permission errors,
        // propagates.
        try {
            getDataset(datasetId);
            return true;
        } catch (BigQueryNotFoundException notFoundException) {
            return false;
        }
    }

    /**
     * Creates a new dataset.
     *
     * @param createDatasetInfo
     * @return The dataset object of the newly created dataset.
     * @throws BigQueryException
     */
    public DatasetResource createDataset(CreateDatasetInfo createDatasetInfo) throws BigQueryException {
        Preconditions.checkNotNull(createDatasetInfo, "createDatasetInfo");
        checkArgumentNotBlank(createDatasetInfo.datasetId, "createDatasetInfo.datasetId");

        try {
            String path = encodePath("projects", projectId, "datasets");
            DatasetResource body = new DatasetResource();
            body.datasetReference = DatasetReference.of(projectId, createDatasetInfo.datasetId);
            body.friendlyName = createDatasetInfo.friendlyName;
            body.description = createDatasetInfo.description;
            body.defaultTableExpirationMs = createDatasetInfo.defaultTableExpirationMs;
            body.location = createDatasetInfo.location;
            return sendPost(path, body, DatasetResource.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not create dataset '%s'. Reason: %s",
                    createDatasetInfo.datasetId, ExceptionUtils.getMessageWithCauses(e));
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Lists the datasets in this session's default project.
     * @param maxResults Maximum number of results to return.
     * @param pageToken Page token, returned by a previous call, to request the next page of results.
     * @return the response
     * @throws BigQueryException upon failure
     */
    public ListDatasetsResult listDatasets(int maxResults, String pageToken) throws BigQueryException {
        Map<String, String> arguments = Maps.newHashMap();
        if (maxResults > 0) {
            arguments.put("maxResults", String.valueOf(maxResults));
        }
        if (StringUtils.isNotBlank(pageToken)) {
            arguments.put("pageToken", pageToken);
        }

        try {
            String path = encodePath("projects", projectId, "datasets");
            return sendGet(path, arguments, ListDatasetsResult.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not list datasets. Reason: %s", ExceptionUtils.getMessageWithCauses(e));
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Returns the requested dataset.
     * @param datasetId the ID of the dataset
     * @return the requested dataset
     * @throws BigQueryException upon failure
     */
    public DatasetResource getDataset(String datasetId) throws BigQueryException {
        checkArgumentNotBlank(datasetId, "datasetId");
        
        try {
            String path = encodePath("projects", projectId, "datasets", datasetId);
            return sendGet(path, EMPTY_MAP, DatasetResource.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not retrieve dataset '%s'. Reason: %s",
                    datasetId, ExceptionUtils.getMessageWithCauses(e));
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Streams data into bigquery one record at a time without needing to run a load job.
     * @param table The TableRef
     * @param rows The rows to insert into the table.
     * @return InsertAllResponse with per-row success/failure info.
     * @throws BigQueryException upon failure
     */
    public InsertAllResponse insertIntoTable(TableRef table, List<? extends Map<String, String>> rows) throws BigQueryException {
        Preconditions.checkNotNull(table, "table");
        Preconditions.checkNotNull(rows, "rows");
        // At least one row is required, each row must be non-null and every value non-blank. A
        // single blank value rejects the whole batch before any request is sent.
        Preconditions.checkArgument(!rows.isEmpty());
        for (int i = 0; i < rows.size(); i++) {
            Map<String, String> row = rows.get(i);
            Preconditions.checkNotNull(row, "rows["+i+"]");
            for (Map.Entry<String, String> entry : row.entrySet()) {
                checkArgumentNotBlank(entry.getValue(), "value"); // Do not allow blanks to insert empty strings
            }
        }

        // Resolved after validation. The path uses the table's own project, which may differ from
        // the client's.
        table = table.resolve(projectId);

        try {
            String path = encodePath("projects", table.projectId, "datasets", table.datasetId, "tables", table.tableId, "insertAll");
            InsertAllRequest body = new InsertAllRequest();
            List<InsertAllRequestRow> insertAllRequestRows = new ArrayList<>();
            for (Map<String, String> row : rows) {
                insertAllRequestRows.add(new InsertAllRequestRow(row));
            }
            body.rows = insertAllRequestRows;
            return sendPost(path, body, InsertAllResponse.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not insert data into table '%s'. Reason: %s",
                    table, ExceptionUtils.getMessageWithCauses(e));
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Deletes the dataset.
     *
     * @param datasetId
     * @throws BigQueryException
     */
    public void deleteDataset(String datasetId) throws BigQueryException {
        checkArgumentNotBlank(datasetId, "datasetId");

        try {
            String path = encodePath("projects", projectId, "datasets", datasetId);
            sendDelete(path, DatasetResource.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not delete dataset '%s'. Reason: %s",
                    datasetId, ExceptionUtils.getMessageWithCauses(e));
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Deletes the dataset, doing nothing if it does not exist.
     *
     * @param datasetId
     * @throws BigQueryException
     */
    public void deleteDatasetIfExist(String datasetId) throws BigQueryException {
        checkArgumentNotBlank(datasetId, "datasetId");

        try {
            // Only a 404 is swallowed; other failures propagate.
            deleteDataset(datasetId);
        } catch (BigQueryNotFoundException e) {
            // Ignore missing dataset
        }
    }

    /**
     * Lists the tables in the provided dataset.
     *
     * @param dataset the DatasetInfo
     * @return a list of the requested bigquery tables
     * @throws BigQueryException upon failure
     *
     */
    public List<TableSummary> listTables(DatasetRef dataset) throws BigQueryException {
        // A response without a tables field becomes an empty list. Only the first page is
        // returned.
        List<TableSummary> result = listTables(dataset, 0, null).tables;
        return result != null ? result : Collections.emptyList();
    }

    /**
     * Lists the tables in the provided dataset.
     *
     * @param dataset the DatasetInfo
     * @param maxResults Maximum number of results to return.
     * @param pageToken Page token, returned by a previous call, to request the next page of results.
     * @return the response
     * @throws BigQueryException upon failure
     */
    public ListTablesResult listTables(DatasetRef dataset, int maxResults, String pageToken) throws BigQueryException {
        Preconditions.checkNotNull(dataset, "dataset cannot be null");

        Map<String, String> arguments = Maps.newHashMap();
        if (maxResults > 0) {
            arguments.put("maxResults", String.valueOf(maxResults));
        }
        if (StringUtils.isNotBlank(pageToken)) {
            arguments.put("pageToken", pageToken);
        }
        dataset = dataset.resolve(projectId);
        try {
            String path = encodePath("projects", dataset.projectId, "datasets", dataset.datasetId, "tables");
            return sendGet(path, arguments, ListTablesResult.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not list tables in dataset '%s'. Reason: %s",
                    dataset, ExceptionUtils.getMessageWithCauses(e));
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Checks if a table exists.
     *
     * @param table the table to check
     * @return True if it exists, otherwise false.
     * @throws BigQueryException upon failure
     */
    public boolean hasTable(TableRef table) throws BigQueryException {
        Preconditions.checkNotNull(table, "table");

        // Only not-found maps to false. Any other failure propagates.
        try {
            getTable(table);
            return true;
        } catch (BigQueryNotFoundException notFoundException) {
            return false;
        }
    }

    /**
     * Returns the requested table.
     *
     * @param table the requested table
     * @return the table object
     * @throws BigQueryNotFoundException if the table does not exist
     * @throws BigQueryException upon failure
     */
    public TableResource getTable(TableRef table) throws BigQueryException {
        Preconditions.checkNotNull(table, "table");
        table = table.resolve(projectId);

        try {
            String path = encodePath("projects", table.projectId, "datasets", table.datasetId, "tables", table.tableId);
            return sendGet(path, EMPTY_MAP, TableResource.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not retrieve table '%s'. Reason: %s",
                    table, ExceptionUtils.getMessageWithCauses(e));
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Creates a new table.
     *
     * @param dataset the id of the dataset that will contain the newly created table
     * @param createTableInfo the table to create
     * @return the table object for the newly created table
     * @throws BigQueryException upon failure
     */
    public TableResource createTable(DatasetRef dataset, CreateTableInfo createTableInfo) throws BigQueryException {
        Preconditions.checkNotNull(dataset, "dataset cannot be null");
        checkCreateTableInfo(createTableInfo);

        dataset = dataset.resolve(projectId);

        try {
            String path = encodePath("projects", dataset.projectId, "datasets", dataset.datasetId, "tables");
            TableResource body = new TableResource();
            // Uses the resolved dataset, so the table is created in the dataset's project even
            // when it differs from the client's.
            body.tableReference = TableReference.of(dataset.projectId, dataset.datasetId, createTableInfo.tableId);
            body.friendlyName = createTableInfo.friendlyName;
            body.description = createTableInfo.description;
            body.schema = createTableInfo.schema;
            body.expirationTime = createTableInfo.expirationTime;
            body.encryptionConfiguration = createTableInfo.encryptionConfiguration;
            if (createTableInfo.partitioning != null) {
                switch (createTableInfo.partitioning.partitionType) {
                case DATE:
                    body.timePartitioning = new TimePartitioning();
                    body.timePartitioning.field = createTableInfo.partitioning.field;
                    // DATE partitioning always maps to daily time partitioning on the given field.
                    body.timePartitioning.type = "DAY";
                    break;
                case RANGE:
                    body.rangePartitioning = new RangePartitioning();
                    body.rangePartitioning.field = createTableInfo.partitioning.field;
                    // For example start 0, end 100 and interval 10 are sent as the strings "0",
                    // "100" and "10".
                    body.rangePartitioning.range = new RangePartitioning.Range();
                    body.rangePartitioning.range.start = String.valueOf(createTableInfo.partitioning.range.start); // All the integer fields are string
                    body.rangePartitioning.range.end = String.valueOf(createTableInfo.partitioning.range.end); // and we need to send a valid JSON number
                    body.rangePartitioning.range.interval = String.valueOf(createTableInfo.partitioning.range.interval); // so we need to pass them as string
                    break;
                default:
                    break;
                }

                // Clustering and the partition-filter requirement are sent only when partitioning
                // is set; without partitioning they are never added to the body.
                List<String> clusteringFields = createTableInfo.partitioning.clusteringFields;
                if (clusteringFields != null && !clusteringFields.isEmpty()) {
                    body.clustering = new Clustering();
                    body.clustering.fields = clusteringFields;
                }
                body.requirePartitionFilter = createTableInfo.partitioning.requirePartitionFilter;
            }
            return sendPost(path, body, TableResource.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not create table in dataset '%s'. Reason: %s",
                    dataset, e.getMessage());
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Checks that the CreateTableInfo has the required fields for table creation and that those fields are properly defined.
     *
     * @param createTableInfo The info to check.
     */
    @VisibleForTesting
    void checkCreateTableInfo(CreateTableInfo createTableInfo) {
        Preconditions.checkNotNull(createTableInfo, "createTableInfo cannot be null");
        checkArgumentNotBlank(createTableInfo.tableId, "createTableInfo.tableId");
        // 1024 characters is the table ID limit enforced here; createTemporaryTable sizes its
        // prefix to stay within it.
        Preconditions.checkArgument(createTableInfo.tableId.length() <= 1024, "createTableInfo.tableId cannot be more than 1024 characters long.");

        if (createTableInfo.schema != null) {
            // A schema, when given, needs at least one field. A null schema is allowed.
            Preconditions.checkNotNull(createTableInfo.schema.fields, "createTableInfo.schema.fields cannot be null.");
            Preconditions.checkArgument(!createTableInfo.schema.fields.isEmpty(), "createTableInfo.schema.fields cannot be empty.");
        }
        if (createTableInfo.partitioning != null) {
            Preconditions.checkNotNull(createTableInfo.partitioning.partitionType, "createTableInfo.partitioning.partitionType cannot be null.");
            checkArgumentNotBlank(createTableInfo.partitioning.field, "createTableInfo.partitioning.field");
            // range is required and checked only for RANGE partitioning; for DATE it is not read.
            if (createTableInfo.partitioning.partitionType == TablePartitioning.PartitionType.RANGE) {
                Preconditions.checkNotNull(createTableInfo.partitioning.range, "createTableInfo.rangePartitioning.range cannot be null when partitionType is RANGE.");
                long start = createTableInfo.partitioning.range.start;
                long end = createTableInfo.partitioning.range.end;
                // end must be strictly greater than start, so start 0 and end 0 is rejected.
                // interval must be at least 1.
                if (end <= start) {
                    throw new IllegalArgumentException("Range end (" + end + ") must be larger than start (" + start + ")");
                }
                long interval = createTableInfo.partitioning.range.interval;
                if (interval <= 0) {
                    throw new IllegalArgumentException("Range interval must equal to or greater than 1: " + interval);
                }
            }
        }
    }

    /**
     * Creates a temporary table.
     * This is just a convenience for {@link #createTable} that will generate a name in the form "&lt;prefix&gt;&lt;uuid&gt;",
     * with a default expiration time of 24 hours, and retry with a new name (up to 100 attempts) until an unused table name is found.
     * @param dataset The dataset to put the table in.
     * @param temporaryTableInfo The parameters of the table.
     * @return the table object for the newly created table
     * @throws BigQueryException upon failure
     * @throws IOException
     */
    public TableResource createTemporaryTable(DatasetRef dataset, CreateTemporaryTableInfo temporaryTableInfo) throws IOException {
        Preconditions.checkNotNull(dataset, "dataset cannot be null");
        Preconditions.checkNotNull(temporaryTableInfo, "temporaryTableInfo cannot be null.");
        Preconditions.checkNotNull(temporaryTableInfo.schema, "temporaryTableInfo.schema cannot be null.");
        // 992 leaves room for the 32 characters of the dashless UUID appended below: 992 + 32 =
        // 1024, the table ID limit checked in checkCreateTableInfo.
        Preconditions.checkArgument(temporaryTableInfo.prefix == null || temporaryTableInfo.prefix.length() <= 992,
                "temporaryTableInfo.prefix cannot be more than 992 characters long.");

        CreateTableInfo tableInfo = new CreateTableInfo();

        tableInfo.description = "Temporary table created by DSS. Can be safely deleted after a few days."; // Default description
        tableInfo.schema = temporaryTableInfo.schema;
        // Resolved once before the loop, so every attempt shares the same absolute expiry. 0
        // becomes now plus 24 hours.
        tableInfo.expirationTime = getExpirationTime(temporaryTableInfo.expirationTime);
        String prefix = StringUtils.isBlank(temporaryTableInfo.prefix) ? "__tmp_DSS_" : temporaryTableInfo.prefix;

        int attemptCount = 100;
        for (int attempt = 0; attempt < attemptCount; attempt++) {
            // A UUID without dashes is 32 hex characters. The same tableInfo is reused across
            // attempts; only its ID changes.
            tableInfo.tableId = prefix + UUID.randomUUID().toString().replaceAll("-", "");
            // Only a 409 conflict is retried with a new name. Any other failure leaves the loop at
            // once.
            try {
                return createTable(dataset, tableInfo);
            } catch (BigQueryConflictException e) {
                // Table already exists, we retry with another name (random UUID).
            }
        }
        throw new BigQueryException(String.format("Giving up trying to create a temporary table after %d attempts.", attemptCount));
    }

    /**
     * Lists the table's rows.
     *
     * @param table Identifies the table to get data from.
     * @param selectedFields Names of the columns to read. Can be null or empty to load all fields.
     * @param startIndex Starting row offset. 0 to start from the first row.
     * @param maxResults Maximum number of rows to return, chosen by Google Cloud if <= 0.
     * @param pageToken Token that references the next page, received from a previous page. Null (or blank) if on the first page.
     * @return a {@link TableDataList} that references the returned table cells.
     * @throws BigQueryException upon failure
     */
    public TableDataList getTableData(TableRef table, List<String> selectedFields, long startIndex, int maxResults, String pageToken) throws BigQueryException {
        Preconditions.checkNotNull(table, "table cannot be null");

        Map<String, String> arguments = Maps.newHashMap();
        // For example ["a", "b"] becomes selectedFields=a,b. A startIndex of 0 and a non-positive
        // maxResults are left out.
        if (selectedFields != null && !selectedFields.isEmpty()) {
            arguments.put("selectedFields", Joiner.on(",").join(selectedFields));
        }
        if (startIndex > 0) {
            arguments.put("startIndex", String.valueOf(startIndex));
        }
        if (maxResults > 0) {
            arguments.put("maxResults", String.valueOf(maxResults));
        }
        if (StringUtils.isNotBlank(pageToken)) {
            arguments.put("pageToken", pageToken);
        }

        table = table.resolve(projectId);

        try {
            String path = encodePath("projects", table.projectId, "datasets", table.datasetId, "tables", table.tableId, "data");
            return sendGet(path, arguments, TableDataList.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not get data about table '%s'. Reason: %s",
                    table, e.getMessage());
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Deletes the requested table.
     *
     * @param table the table to delete
     * @throws BigQueryException upon failure
     */
    public void deleteTable(TableRef table) throws BigQueryException, InterruptedException {
        table = table.resolve(projectId);

        try {
            final String path = encodePath("projects", table.projectId, "datasets", table.datasetId, "tables", table.tableId);
            // The delete is retried by the rate-limit policy. The response body is not decoded,
            // hence the null class.
            BigQueryRetryPolicyExecutorFactory.createRetryRateLimitExceptionPolicyExecutor(BigQueryRetryPolicyExecutorFactory.BigQueryClientMode.REST).execute(() -> {
                try {
                    sendDelete(path, null);
                    return;
                } catch (IOException | GeneralSecurityException e) {
                    throw BigQueryException.toBigQueryException(e);
                }
            });
        } catch (BigQueryException | InterruptedException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not delete table '%s'. Reason: %s",
                    table, e.getMessage());
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Deletes the table, treating a 404 from deleteTable as success. Other failures, and
     * interruption while retrying, propagate.
     */
    public void deleteTableIfExist(TableRef table) throws BigQueryException, InterruptedException {
        try {
            deleteTable(table);
        } catch (BigQueryNotFoundException e) {
            // Ignore missing table
        }
    }

    /**
     * Creates and launches an asynchronous job to load data from one or more URIs into the destination table.
     * If the load job completes without errors, the returned job object's statistics can be used to determine
     * how many rows of data have been loaded into the destination table.
     * <p>
     * Note that This is an asynchronous method. Creating a load job will succeed even if the arguments are invalid.
     * To monitor for failures, call {@link #getJob(JobReference)} with the returned job's reference.
     *
     * @param table the table to load data to
     * @param sourceUris a list of fully-qualified URIs (e.g. {@code gs://bucket/path})
     * @param options options for configuring load jobs
     * @return the job for executing the load
     * @throws BigQueryException upon failure
     */
    public JobResource loadFromCloudStorageAsync(TableRef table, List<String> sourceUris, LoadFromCloudStorageOptions options) throws BigQueryException {
        Preconditions.checkNotNull(table, "table");
        checkArgumentNotEmpty(sourceUris, "sourceUris");
        checkArgumentGcsUris(sourceUris, "sourceUris");
        // Null options skip these checks and are replaced by default CSV options when the
        // configuration is built.
        if (options instanceof LoadCsvFromCloudStorageOptions) {
            LoadCsvFromCloudStorageOptions csvOptions = (LoadCsvFromCloudStorageOptions) options;
            // char is unsigned, so this single upper bound keeps the value in 7-bit ASCII. '\0' is
            // the unset marker and is left out of the request.
            Preconditions.checkArgument(csvOptions.quote <= 0x7F, "options.quote must be a character in the range [0x00,0x7f]");
            Preconditions.checkArgument(csvOptions.fieldDelimiter <= 0x7F, "options.fieldDelimiter must be a character in the range [0x00,0x7f]");
        }
        table = table.resolve(projectId);

        try {
            // The job is created under the client's project; only the destination table may name
            // another project.
            String path = encodePath("projects", projectId, "jobs");
            JobResource body = new JobResource();
            body.configuration = new JobConfiguration();
            body.configuration.load = buildJobLoadConfiguration(table, sourceUris, options);
            return sendPost(path, body, JobResource.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not load data into table in dataset '%s'. Reason: %s",
                    table.datasetId, e.getMessage());
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Load data from one or more URIs into the destination table and waits for the load job to complete.
     *
     * @param table the table to load data to
     * @param sourceUris a list of fully-qualified URIs (e.g. {@code gs://bucket/path})
     * @param options options for configuring load jobs
     * @throws BigQueryException upon failure
     * @throws InterruptedException if the current thread gets interrupted while waiting for the load to complete
     */
    public void loadFromCloudStorageSync(final TableRef table, final List<String> sourceUris, final LoadFromCloudStorageOptions options) throws BigQueryException, InterruptedException {
        // Launch and wait are retried together, so each retry submits a new load job.
        BigQueryRetryPolicyExecutorFactory.createRetryRateLimitExceptionPolicyExecutor(BigQueryRetryPolicyExecutorFactory.BigQueryClientMode.REST).run(() -> {
            JobResource jobResource = loadFromCloudStorageAsync(table, sourceUris, options);
            logger.info(String.format("Job launched with ID %s, waiting for its completion.", jobResource.id));
            return waitForJobCompletion(jobResource);
        });
    }

    /**
     * Creates and launches an asynchronous job to extract the data of a table and load it into one or more google cloud storage object.
     * If the extract job completes without errors, the returned job object's statistics can be used to determine
     * how many rows of data have been written into the destination objects.
     * <p>
     * Note: Creating an extract job will succeed even if the arguments are invalid. Check {@link JobResource#status} will contain indications of the problem.
     *
     * @param destinationUris the GCS uris to extract to (must start with gs://)
     * @param table the table to extract
     * @param options options for configuring extract jobs
     * @return a job that references the extraction job
     * @throws BigQueryException upon failure
     */
    public JobResource extractToCloudStorageAsync(List<String> destinationUris, TableRef table, ExtractToCloudStorageOptions options) throws BigQueryException {
        checkArgumentNotEmpty(destinationUris, "destinationUris");
        Preconditions.checkNotNull(table, "table");
        checkArgumentGcsUris(destinationUris, "destinationUris");
        if (options instanceof ExtractCsvToCloudStorageOptions) {
            ExtractCsvToCloudStorageOptions csvOptions = (ExtractCsvToCloudStorageOptions) options;
            Preconditions.checkArgument(csvOptions.fieldDelimiter <= 0x7F, "options.fieldDelimiter must be a character in the range [0x00,0x7f]");
        }
        try {
            table = table.resolve(projectId);
            String path = encodePath("projects", projectId, "jobs");
            JobResource body = new JobResource();
            body.configuration = new JobConfiguration();
            body.configuration.extract = buildJobExtractConfiguration(destinationUris, table, options);
            return sendPost(path, body, JobResource.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not load data into google cloud storage at Uris '%s'. Reason: %s",
                    destinationUris, e.getMessage());
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Extracts the data of a table and load it into one or more google cloud storage objects, waiting for the
     * extract job to complete.
     *
     * @param destinationUris the GCS uris to extract to (must start with gs://)
     * @param table the table to extract
     * @param options options for configuring extract jobs
     * @throws BigQueryException upon failure
     * @throws InterruptedException if the current thread gets interrupted while waiting for the job to complete
     */
    public void extractToCloudStorageSync(final List<String> destinationUris, final TableRef table, final ExtractToCloudStorageOptions options) throws BigQueryException, InterruptedException {
        Preconditions.checkNotNull(table, "table");
        // Launch and wait are retried together, so each retry submits a new extract job.
        BigQueryRetryPolicyExecutorFactory.createRetryRateLimitExceptionPolicyExecutor(BigQueryRetryPolicyExecutorFactory.BigQueryClientMode.REST).run(() -> {
            JobResource jobResource = extractToCloudStorageAsync(destinationUris, table, options);
            logger.info(String.format("Job launched with ID %s, waiting for its completion.", jobResource.id));
            return waitForJobCompletion(jobResource);
        });
    }

    /**
     * Creates and launches an asynchronous job to execute a query.
     * To wait for the query to complete, call {@link #waitForJobCompletion(JobResource)}.
     * <p>
     * Note: Creating a job will succeed even if the arguments are invalid. Check {@link JobResource#status} will contain indications of the problem.
     *
     * @param queryDataSet the default dataset for unqualified table names in the query or null if not used.
     * @param query a string containing a query statement
     * @param destinationTable the destination table of the results. Can be null to use a temporary table.
     * @return the job resource object without completion nor failure indication
     * @throws BigQueryException upon failure.
     */
    public JobResource executeSelectQueryAsync(DatasetRef queryDataSet, String query, TableRef destinationTable) throws BigQueryException {
        return executeSelectQueryAsync(queryDataSet, query, destinationTable, false);
    }

    /**
     * Creates and launches an asynchronous job to execute a query.
     * To wait for the query to complete, call {@link #waitForJobCompletion(JobResource)}.
     * <p>
     * Note: Creating a job will succeed even if the arguments are invalid. Check {@link JobResource#status} will contain indications of the problem.
     *
     * @param queryDataSet the default dataset for unqualified table names in the query or null if not used.
     * @param query a string containing a query statement
     * @param destinationTable the destination table of the results. Can be null to use a temporary table.
     * @param dryRun when true, the query returns information about the operation that would be carried out but doesn't actually carry it out.
     * @return the job resource object without completion nor failure indication
     * @throws BigQueryException upon failure.
     */
    public JobResource executeSelectQueryAsync(DatasetRef queryDataSet, String query, TableRef destinationTable, boolean dryRun) throws BigQueryException {
        queryDataSet = queryDataSet == null ? null : queryDataSet.resolve(projectId);
        destinationTable = destinationTable == null ? null : destinationTable.resolve(projectId);
        try {
            // The job is always created under the client's project, even when the default dataset
            // or destination table resolves to another project.
            String path = encodePath("projects", projectId, "jobs");
            JobQueryConfiguration queryConf = new JobQueryConfiguration();
            queryConf.query = query;
            // Queries always run as standard SQL; this client offers no way to select the legacy
            // dialect.
            queryConf.useLegacySql = false;
            if (queryDataSet != null) {
                queryConf.defaultDataset = DatasetReference.of(queryDataSet.projectId, queryDataSet.datasetId);
            }
            if (destinationTable != null) {
                queryConf.destinationTable = TableReference.of(destinationTable.projectId, destinationTable.datasetId, destinationTable.tableId);
            }
            // Destination encryption is attached only when the statement does not begin, after
            // optional leading whitespace, with one of these DDL or DML keywords. For example "
            // SELECT ..." gets it and "DROP TABLE ..." does not.
            if (encryptionConfiguration != null && !Pattern.compile("^\\s*(CREATE|ALTER|DROP|INSERT|DELETE|TRUNCATE|UPDATE|MERGE)", Pattern.CASE_INSENSITIVE).matcher(query).find()) {
                queryConf.destinationEncryptionConfiguration = encryptionConfiguration;
            }

            JobResource body = new JobResource();
            body.configuration = new JobConfiguration();
            body.configuration.dryRun = dryRun;
            body.configuration.query = queryConf;
            return sendPost(path, body, JobResource.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String tableName = destinationTable == null ? "<TEMPORARY>" : destinationTable.toString();
            String errorMessage = String.format("Could not execute query and dump the result into table '%s'. Reason: %s",
                    tableName, e.getMessage());
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Creates and launches a job to execute a query and waits for its completion.
     *
     * @param queryDataSet the default dataset for unqualified table names in the query or null if not used.
     * @param query a string containing a query statement
     * @param destinationTable the destination table of the results. Can be null to use a temporary table.
     * @return the completed job resource object
     * @throws BigQueryException upon failure.
     * @throws InterruptedException if the current thread gets interrupted while waiting for the job to complete.
     */
    public JobResource executeSelectQuerySync(DatasetRef queryDataSet, String query, TableRef destinationTable) throws BigQueryException, InterruptedException {
        return executeSelectQuerySync(queryDataSet, query, destinationTable, false);
    }

    /**
     * Creates and launches a job to execute a query and waits for its completion.
     *
     * @param queryDataSet the default dataset for unqualified table names in the query or null if not used.
     * @param query a string containing a query statement
     * @param destinationTable the destination table of the results. Can be null to use a temporary table.
     * @param dryRun when true, the query returns information about the operation that would be carried out but doesn't actually carry it out.
     * @return the completed job resource object
     * @throws BigQueryException upon failure.
     * @throws InterruptedException if the current thread gets interrupted while waiting for the job to complete.
     */
    public JobResource executeSelectQuerySync(final DatasetRef queryDataSet, final String query, final TableRef destinationTable, boolean dryRun) throws BigQueryException, InterruptedException {
        // Launch and wait run inside one retried unit. When the policy retries, a brand-new job is
        // submitted and awaited; the first job is not polled again.
        return BigQueryRetryPolicyExecutorFactory.createRetryRateLimitExceptionPolicyExecutor(BigQueryRetryPolicyExecutorFactory.BigQueryClientMode.REST).run(() -> {
            JobResource jobResource = executeSelectQueryAsync(queryDataSet, query, destinationTable, dryRun);
            logger.info(String.format("Job launched with ID %s, waiting for its completion.", jobResource.id));
            return waitForJobCompletion(jobResource);
        });
    }

    private JobLoadConfiguration buildJobLoadConfiguration(TableRef table, List<String> sourceUris, LoadFromCloudStorageOptions options) {
        Preconditions.checkNotNull(table);
        Preconditions.checkNotNull(table.projectId, "tableRef must have been resolved");
        // No options means a CSV load with default settings.
        if (options == null)
            options = new LoadCsvFromCloudStorageOptions();
        JobLoadConfiguration jobConf = new JobLoadConfiguration();
        jobConf.sourceUris = sourceUris;
        jobConf.destinationTable = TableReference.of(table.projectId, table.datasetId, table.tableId);
        jobConf.createDisposition = options.createDisposition != null ? options.createDisposition.name() : null;
        jobConf.writeDisposition = options.writeDisposition != null ? options.writeDisposition.name() : null;
        jobConf.schema = options.schema;
        jobConf.ignoreUnknownValues = options.ignoreUnknownValues;
        jobConf.maxBadRecords = options.maxBadRecords;
        if (encryptionConfiguration != null) {
            jobConf.destinationEncryptionConfiguration = encryptionConfiguration;
        }

        // The format is chosen from the options' runtime type. An unrecognized subtype leaves
        // sourceFormat unset.
        if (options instanceof LoadCsvFromCloudStorageOptions) {
            LoadCsvFromCloudStorageOptions csvOptions = (LoadCsvFromCloudStorageOptions) options;
            jobConf.sourceFormat = "CSV";
            jobConf.autodetect = csvOptions.autodetect;
            jobConf.encoding = csvOptions.encoding;
            // '\0' means unset: the field stays null and is left out of the request.
            jobConf.fieldDelimiter = csvOptions.fieldDelimiter == '\0' ? null : String.valueOf(csvOptions.fieldDelimiter);
            jobConf.quote = csvOptions.quote == '\0' ? null : String.valueOf(csvOptions.quote);
            jobConf.nullMarker = csvOptions.nullMarker;
            jobConf.allowQuotedNewlines = csvOptions.allowQuotedNewlines;
            jobConf.allowJaggedRows = csvOptions.allowJaggedRows;
            jobConf.skipLeadingRows = csvOptions.skipLeadingRows;
        } else if (options instanceof LoadAvroFromCloudStorageOptions) {
            jobConf.sourceFormat = "AVRO";
        } else if (options instanceof LoadParquetFromCloudStorageOptions) {
            jobConf.sourceFormat = "PARQUET";
            // Parquet always sends an options object, even with nothing set in it.
            jobConf.parquetOptions = new JobLoadConfiguration.JobLoadConfigurationParquetOptions();
        } else if (options instanceof LoadORCFromCloudStorageOptions) {
            jobConf.sourceFormat = "ORC";
        }

        return jobConf;
    }

    private JobExtractConfiguration buildJobExtractConfiguration(List<String> destinationUris, TableRef table, ExtractToCloudStorageOptions options) {
        Preconditions.checkNotNull(table);
        Preconditions.checkNotNull(table.projectId, "table must have been resolved");
        // No options means a CSV extract with default settings.
        if (options == null) {
            options = new ExtractCsvToCloudStorageOptions();
        }

        JobExtractConfiguration jobConf = new JobExtractConfiguration();
        jobConf.destinationUris = destinationUris;
        jobConf.printHeader = options.printHeader;
        jobConf.sourceTable = TableReference.of(table.projectId, table.datasetId, table.tableId);
        jobConf.compression = options.createCompression(options.compression);
        jobConf.destinationFormat = options.getDestinationFormat();
        if (options instanceof ExtractCsvToCloudStorageOptions) {
            ExtractCsvToCloudStorageOptions csvOptions = (ExtractCsvToCloudStorageOptions) options;
            // '\0' means unset: the field stays null and is left out of the request.
            jobConf.fieldDelimiter = csvOptions.fieldDelimiter == '\0' ? null : String.valueOf(csvOptions.fieldDelimiter);
        }
        return jobConf;
    }

    /**
     * Lists the jobs.
     *
     * @return a list with the requested jobs
     * @throws BigQueryException upon failure
     */
    public List<JobSummary> listJobs() throws BigQueryException {
        // Returns only the first page of results.
        ListJobsResult result = listJobs(0, null);
        return result.jobs;
    }

    /**
     * Lists the jobs.
     *
     * @param maxResults Maximum number of results to return.
     * @param pageToken Page token, returned by a previous call, to request the next page of results.
     * @return the response
     * @throws BigQueryException upon failure
     */
    public ListJobsResult listJobs(int maxResults, String pageToken) throws BigQueryException {
        Map<String, String> arguments = Maps.newHashMap();
        if (maxResults > 0) {
            arguments.put("maxResults", String.valueOf(maxResults));
        }
        if (StringUtils.isNotBlank(pageToken)) {
            arguments.put("pageToken", pageToken);
        }

        try {
            String path = encodePath("projects", projectId, "jobs");
            return sendGet(path, arguments, ListJobsResult.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not list jobs. Reason: %s", e.getMessage());
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Returns the requested job.
     *
     * @throws BigQueryException upon failure
     */
    public JobResource getJob(JobReference job) throws BigQueryException {
        Preconditions.checkNotNull(job, "job cannot be null");
        checkArgumentNotBlank(job.jobId, "job.jobId");

        try {
            String path = encodePath("projects", projectId, "jobs", job.jobId);
            // Only jobId and location are used; the project is always the client's. A blank
            // location sends no location parameter.
            if (StringUtils.isNotBlank(job.location)) {
                path += encodeQueryString(ImmutableMap.of("location", job.location));
            }
            return sendGet(path, JobResource.class);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not get information about job '%s'. Reason: %s",
                    job.jobId, e.getMessage());
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    /**
     * Sends a job cancel request. This call will return immediately, and the client will need to poll for the job status to see if
     * the cancel completed successfully. Cancelled jobs may still incur costs.
     *
     * @param jobId the ID of the job to cancel
     * @return the cancel response
     * @throws BigQueryException
     */
    public CancelJobResponse cancelJob(String jobId) throws BigQueryException {
        checkArgumentNotBlank(jobId, "jobId");

        try {
            return cancelJobWithRetry(jobId);
        } catch (BigQueryException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not cancel job '%s'. Reason: %s",
                    jobId, e.getMessage());
            logger.error(errorMessage, e);
            throw new BigQueryException(errorMessage, e);
        }
    }

    private CancelJobResponse cancelJobWithRetry(final String jobId) throws IOException, InterruptedException {
        final String path = encodePath("projects", projectId, "jobs", jobId, "cancel");
        RetryPolicyExecutor retryExecutor = RetryPolicyExecutorFactory.createRetryExceptionPolicyExecutor()
                .withMaxRetries(CANCEL_JOB_MAX_ATTEMPTS).withDelay(250).<BigQueryException>retryOn(e -> {
                    // Only a 400 whose decoded error status is INVALID_ARGUMENT is retried, with a
                    // delay of 250 between attempts and up to CANCEL_JOB_MAX_ATTEMPTS retries.
                    // Every other failure goes straight to the caller. A 400 without a JSON error
                    // body has no error object and is not retried.
                    if (e == null || e.getCode() != 400 || e.getError() == null || !"INVALID_ARGUMENT".equals(e.getError().status)) {
                        return false;
                    }
                    logger.warn("Google returned an INVALID_ARGUMENT response to a cancelJob request. Trying again.", e);
                    return true;
                });
        return retryExecutor.<CancelJobResponse, BigQueryException>execute(() -> {
            try {
                // The cancel request has no payload; a null body sends zero bytes with the JSON
                // content type.
                return sendPost(path, null, CancelJobResponse.class);
            } catch (IOException | GeneralSecurityException e) {
                String errorMessage = String.format("Could not cancel job '%s'. Reason: %s", jobId, e.getMessage());
                logger.error(errorMessage, e);
                throw new BigQueryException(errorMessage, e);
            }
        });
    }

    /**
     * This method waits until the job is no longer pending or running.
     *
     * @throws InterruptedException if the current thread gets interrupted while waiting for the job to complete
     * @throws BigQueryException if the job was not completed successfully.
     */
    public JobResource waitForJobCompletion(JobResource job) throws InterruptedException, BigQueryException {
        return waitForJobCompletion(job, null, 0);
    }

    /**
     * This method waits until the job is no longer pending or running, or the specified waiting period elapses.
     *
     * @param job the job to wait for
     * @param timeoutUnit unit of the timeout, or null to wait without timeout
     * @param timeoutValue the timeout value
     * @return the job when it is completed, or still running if the wait period has elapsed.
     * @throws InterruptedException if the current thread gets interrupted while waiting for the job to complete
     * @throws BigQueryException if the job was not completed successfully.
     */
    public JobResource waitForJobCompletion(JobResource job, TimeUnit timeoutUnit, long timeoutValue)
            throws InterruptedException, BigQueryException {
        Preconditions.checkNotNull(job, "job cannot be null");
        Stopwatch stopwatch = Stopwatch.createStarted();
        Stopwatch lastLoggedStopwatch = Stopwatch.createStarted();
        // A null unit disables the deadline. Elapsed time is truncated to the given unit before
        // comparing, so with MINUTES and 1 polling goes on until a full minute has passed. A
        // timeoutValue of 0 with a non-null unit returns without polling. On timeout the job is
        // returned still pending or running. job.status must be non-null.
        while (job.status.isPendingOrRunning() && (timeoutUnit == null || stopwatch.elapsed(timeoutUnit) < timeoutValue)) {
            // Progress is logged at most once per 60 seconds of waiting.
            if (lastLoggedStopwatch.elapsed(TimeUnit.SECONDS) >= 60) {
                logger.info("Job is still pending or running... Waiting for completion (already waited for " + stopwatch + ")");
                lastLoggedStopwatch.reset().start();
            }
            // Polls once per second. getJob uses the client's project and only the jobId and
            // location of the reference.
            Thread.sleep(1000L);
            job = getJob(job.jobReference);
        }
        // Checked however the loop ended, so a job that already failed throws even when the wait
        // timed out.
        if (job.status.errorResult != null) {
            throw new BigQueryException(formatJobError(job.status));
        }
        return job;
    }

    /**
     * Builds the top-level message followed by per-error details. The first entry contributes only
     * its reason, location and debugInfo, not its message. Later entries start with "Caused by:"
     * and are indented. Example: errorResult "Query failed" with errors [{reason: invalid,
     * location: q}, {message: m2, reason: r2}] gives "Query failed\nreason: invalid\nlocation:
     * q\nCaused by:\n  message: m2\n  reason: r2".
     */
    private static String formatJobError(JobStatus status) {
        StringBuilder result = new StringBuilder();
        result.append(status.errorResult != null && StringUtils.isNotBlank(status.errorResult.message) ? status.errorResult.message : "Unknown error");
        if (status.errors != null) {
            int errorIndex = 0;
            for (JobError error : status.errors) {
                if (errorIndex > 0) {
                    result.append("\nCaused by:");
                    appendErrorItem(result, errorIndex, "message", error.message);
                }
                appendErrorItem(result, errorIndex, "reason", error.reason);
                appendErrorItem(result, errorIndex, "location", error.location);
                appendErrorItem(result, errorIndex, "debugInfo", error.debugInfo);
                errorIndex++;
            }
        }
        return result.toString();
    }

    /**
     * Blank or null values are skipped entirely, newline included. Entries after the first are
     * indented by two spaces.
     */
    private static void appendErrorItem(StringBuilder errorMsg, int errorIndex, String itemName, String itemValue) {
        if (StringUtils.isNotBlank(itemValue)) {
            errorMsg.append("\n");
            if (errorIndex > 0) {
                errorMsg.append("  ");
            }
            errorMsg.append(itemName).append(": ").append(itemValue);
        }
    }

    /**
     * Requests the BigQuery scope from the supplied credentials before they are used for any
     * request.
     */
    private GoogleCredentials buildCredentials(GoogleCredentials credential) {
        return credential.createScoped(Collections.singleton("https://www.googleapis.com/auth/bigquery"));
    }

    /**
     * Built on the first request, not in the constructor, so proxy or security setup failures
     * surface from the first call.
     */
    private HttpRequestFactory getRequestFactory() throws GeneralSecurityException, IOException {
        if (requestFactory == null) {
            synchronized (this) {
                if (requestFactory == null) {
                    requestFactory = GoogleCloudUtils.buildRequestFactory(proxySettings, getHttpRequestInitializer(), false);
                }
            }
        }
        return requestFactory;
    }

    private HttpRequestInitializer getHttpRequestInitializer() {
        // Attaches the scoped credentials' authorization to every request built by the factory.
        HttpRequestInitializer delegate = credentials != null ? new HttpCredentialsAdapter(credentials) : null;
        return httpRequest -> {
            if (delegate != null) {
                delegate.initialize(httpRequest);
            }
        };
    }

    private <T> T sendGet(String path, Class<T> clazz) throws IOException, GeneralSecurityException {
        return sendGet(path, EMPTY_MAP, clazz);
    }

    private <T> T sendGet(String path, Map<String, String> map, Class<T> clazz) throws IOException, GeneralSecurityException {
        HttpRequest request = getRequestFactory().buildGetRequest(buildUrl(path, map));
        return sendRequest(request, clazz);
    }

    private <T> T sendPost(String path, Object body, Class<T> clazz) throws IOException, GeneralSecurityException {
        return sendPost(path, EMPTY_MAP, body, clazz);
    }

    private <T> T sendPost(String path, Map<String, String> map, Object body, Class<T> clazz) throws IOException, GeneralSecurityException {
        HttpRequest request = getRequestFactory().buildPostRequest(buildUrl(path, map), new JsonHttpContent(body));
        return sendRequest(request, clazz);
    }

    private <T> T sendDelete(String path, Class<T> clazz) throws IOException, GeneralSecurityException {
        return sendDelete(path, EMPTY_MAP, clazz);
    }

    private <T> T sendDelete(String path, Map<String, String> map, Class<T> clazz) throws IOException, GeneralSecurityException {
        HttpRequest request = getRequestFactory().buildDeleteRequest(buildUrl(path, map));
        return sendRequest(request, clazz);
    }

    private <T> T sendRequest(HttpRequest request, Class<T> clazz) throws IOException {
        logger.debug(request.getRequestMethod() + " " + request.getUrl());
        // Error statuses do not throw from execute(); they come back as a response so the body can
        // be read and mapped to a typed BigQueryException below. Only I/O failures during execute
        // are retried, with exponential backoff. An HTTP error status is never retried at this
        // level.
        request.setThrowExceptionOnExecuteError(false);
        request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(new ExponentialBackOff()));
        // A negative timeout leaves the request factory's setting untouched. Zero and positive
        // values are applied as given, in milliseconds.
        if (timeoutSettings != null) {
            if (timeoutSettings.connectionTimeoutInMs >= 0) {
                request.setConnectTimeout(timeoutSettings.connectionTimeoutInMs);
            }
            if (timeoutSettings.readTimeoutInMs >= 0) {
                request.setReadTimeout(timeoutSettings.readTimeoutInMs);
            }
        }
        if (userAgent != null) {
            request.getHeaders().setUserAgent(userAgent);
        }
        HttpResponse response = request.execute();
        try {
            String responseBody = response.parseAsString();
            if (!response.isSuccessStatusCode()) {
                // Bodies starting with '{' are decoded as Google's JSON error envelope, so the
                // code and message come from it. A body whose decoding fails with a runtime
                // exception falls through to the plain status-code path below.
                if (responseBody != null && responseBody.startsWith("{")) {
                    // Normal JSON error
                    try {
                        GoogleCloudUtils.GoogleCloudErrorResponse errorResponse = JSON.parse(responseBody, GoogleCloudUtils.GoogleCloudErrorResponse.class);
                        GoogleCloudUtils.GoogleCloudError error = errorResponse != null ? errorResponse.error : null;
                        // A missing error object gives code 0, which maps to the generic
                        // BigQueryException rather than the not-found or conflict subclasses.
                        final int errorCode = error == null ? 0 : errorResponse.error.code;
                        throw newBigQueryException(errorCode, GoogleCloudUtils.extractMessage(errorResponse), error);
                    } catch (RuntimeException e) {
                        logger.info("Failed to decode JSON error", e);
                        // Continue handling error as non-JSON content
                    }
                }
                throw newBigQueryException(response.getStatusCode(),
                        GoogleCloudUtils.extractErrorMessage(response, responseBody), null);
            }
            // A null class means the caller does not want the body, as for table deletion. The
            // body is still read above so the error checks run.
            return clazz != null ? (T) JSON.parse(responseBody, clazz) : null;
        } finally {
            // Runs on success and on every error path, so the connection is released even when one
            // of the status checks above throws.
            response.disconnect();
        }
    }

    /**
     * 404 and 409 get their own subclasses because callers branch on them. hasDataset, hasTable
     * and the IfExist deletes treat not-found as a normal outcome, and createTemporaryTable
     * retries on conflict. Those two subclasses do not carry the parsed error object; only the
     * default case keeps it, and cancelJobWithRetry reads it.
     */
    private static BigQueryException newBigQueryException(final int errorCode, final String errorMesssage, GoogleCloudUtils.GoogleCloudError error) {
        final BigQueryException e;
        switch (errorCode) {
            case 404:
                e = new BigQueryNotFoundException(errorCode, errorMesssage);
                break;
            case 409:
                e = new BigQueryConflictException(errorCode, errorMesssage);
                break;
            default:
                e = new BigQueryException(errorCode, errorMesssage, error);
                break;
        }
        return e;
    }

    private GenericUrl buildUrl(String query, Map<String, String> map) {
        // jsonApi must end with '/', since paths are appended without a separator; the default
        // does. A path may already carry a query string, as getJob adds, and GenericUrl parses it.
        // A null map adds no parameters.
        String uri = jsonApi + query;
        GenericUrl url = new GenericUrl(uri);
        if (map != null) {
            url.putAll(map);
        }
        return url;
    }

    /**
     * Escapes each segment on its own before joining with '/'. For example ("projects", "p1",
     * "datasets", "d1") gives "projects/p1/datasets/d1".
     */
    private static String encodePath(String... items) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            if (i > 0) result.append("/");
            result.append(CharEscapers.escapeUriPath(item));
        }
        return result.toString();
    }

    /**
     * Builds "?k=v&k2=v2" with keys and values escaped. For example {location: EU} gives
     * "?location=EU"; an empty map gives an empty string.
     */
    private static String encodeQueryString(Map<String,String> items) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> e : items.entrySet()) {
            result.append(result.length() == 0 ? "?" : "&");
            result.append(CharEscapers.escapeUriQuery(e.getKey()));
            result.append("=");
            result.append(CharEscapers.escapeUriQuery(e.getValue()));
        }
        return result.toString();
    }

    private static void checkArgumentNotBlank(String paramValue, String paramName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(paramValue), paramName + " cannot be null or empty.");
    }

    private static <T> void checkArgumentNotEmpty(List<T> paramValue, String paramName) {
        Preconditions.checkArgument(paramValue != null && !paramValue.isEmpty(), paramName + " cannot be null or empty.");
    }

    private static void checkArgumentGcsUris(List<String> gcsUris, String parameterName) {
        for (int i = 0; i < gcsUris.size(); i++) {
            String uri = gcsUris.get(i);
            checkArgumentNotBlank(uri, parameterName + "[" + i + "]");
            Preconditions.checkArgument(uri.startsWith("gs://"), parameterName + "[" + i + "] must start with 'gs://'");
        }
    }

    /**
     * expirationTime is an absolute epoch time in milliseconds. 0 means unset and gives now +
     * 86,400,000 ms. Any other value earlier than now is rejected, and a later one is returned
     * unchanged.
     */
    private static long getExpirationTime(long expirationTime) {
        long now = System.currentTimeMillis();
        if (expirationTime == 0) {
            return now + Duration.ofDays(1).toMillis(); // Default: 1 day from now
        }
        if (expirationTime < now) {
            throw new IllegalArgumentException("temporaryTableInfo.schema cannot be set to a date in the past: " + expirationTime);
        }
        return expirationTime;
    }

    /**
     * Request body serialized to JSON with Gson once, at construction.
     */
    private static class JsonHttpContent extends AbstractHttpContent {
        private final String data;

        /**
         * A null body writes zero bytes but keeps the JSON content type, which the cancel request
         * relies on. Gson leaves out null fields by default, so unset optional properties are
         * absent from the request instead of being sent as null.
         */
        public JsonHttpContent(Object data) {
            super("application/json; charset=UTF-8");
            this.data = data != null ? new Gson().toJson(data) : null;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            if (data != null) {
                out.write(data.getBytes(Charsets.UTF_8));
            }
        }
    }

    /**
     * BigQuery dataset reference (project ID and dataset ID).
     *
     * .../projects/&lt;projectId&gt;/datasets/&lt;datasetId&gt;
     */
    public static class DatasetRef {
        /** Project ID of the requested dataset */
        public final String projectId;

        /** Requested dataset */
        public final String datasetId;

        /**
         * Creates a dataset reference for {@code datasetId}. The default project ID will be applied to this dataset reference.
         *
         * @param datasetId ID of the requested dataset
         */
        public DatasetRef(String datasetId) {
            // A null project means the client's default project, applied by resolve().
            this(null, datasetId);
        }

        /**
         * Creates a dataset reference for {@code datasetId} located in {@code projectId}.
         *
         * @param projectId project ID of the requested dataset
         * @param datasetId requested dataset
         */
        public DatasetRef(String projectId, String datasetId) {
            checkArgumentNotBlank(datasetId, "datasetId");
            this.projectId = projectId;
            this.datasetId = datasetId;
        }

        /**
         * Returns a new reference. A null or blank projectId is replaced by the default; an
         * explicit one is kept.
         */
        DatasetRef resolve(String defaultProjectId) {
            return new DatasetRef(StringUtils.isNotBlank(projectId) ? projectId : defaultProjectId, datasetId);
        }

        @Override
        public String toString() {
            // A blank project is omitted, for example "d1" instead of "p1.d1".
            if (StringUtils.isNotBlank(projectId)) {
                return projectId + "." + datasetId;
            } else {
                return datasetId;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DatasetRef that = (DatasetRef) o;
            // projectId is compared after trimming, so null, blank and whitespace-only are equal
            // and surrounding whitespace is ignored. datasetId is compared exactly. hashCode
            // applies the same normalization so the two stay consistent.
            return Objects.equals(StringUtils.trimToNull(projectId), StringUtils.trimToNull(that.projectId))
                    && datasetId.equals(that.datasetId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(StringUtils.trimToNull(projectId), datasetId);
        }
    }

    /**
     * BigQuery table reference (project ID, dataset ID and table ID).
     *
     * .../projects/&lt;projectId&gt;/datasets/&lt;datasetId&gt;/tables/&lt;tableId&gt;
     */
    public static class TableRef {
        /** Project ID of the requested table */
        public final String projectId;

        /** Dataset ID of the requested table */
        public final String datasetId;

        /** Requested table */
        public final String tableId;

        /**
         * A null project means the client's default project, applied by resolve().
         */
        public TableRef(String datasetId, String tableId) {
            this(null, datasetId, tableId);
        }

        /**
         * Takes the dataset's projectId as is, so an unresolved DatasetRef gives an unresolved
         * TableRef.
         */
        public TableRef(DatasetRef dataset, String tableId) {
            Preconditions.checkNotNull(dataset, "dataset cannot be null");
            checkArgumentNotBlank(tableId, "tableId");
            this.projectId = dataset.projectId;
            this.datasetId = dataset.datasetId;
            this.tableId = tableId;
        }

        public TableRef(String projectId, String datasetId, String tableId) {
            checkArgumentNotBlank(datasetId, "datasetId");
            checkArgumentNotBlank(tableId, "tableId");
            this.projectId = projectId;
            this.datasetId = datasetId;
            this.tableId = tableId;
        }

        public DatasetRef getDatasetRef() {
            return new DatasetRef(projectId, datasetId);
        }

        /**
         * Returns a new reference. A null or blank projectId is replaced by the default; an
         * explicit one is kept.
         */
        TableRef resolve(String defaultProjectId) {
            return new TableRef(StringUtils.isNotBlank(projectId) ? projectId : defaultProjectId, datasetId, tableId);
        }

        @Override
        public String toString() {
            if (StringUtils.isNotBlank(projectId)) {
                return projectId + "." + datasetId + "." + tableId;
            } else {
                return datasetId + "." + tableId;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TableRef tableRef = (TableRef) o;
            // Same normalization as DatasetRef: projectId is trimmed to null before comparing,
            // dataset and table IDs are compared exactly.
            return Objects.equals(StringUtils.trimToNull(projectId), StringUtils.trimToNull(tableRef.projectId))
                    && datasetId.equals(tableRef.datasetId)
                    && tableId.equals(tableRef.tableId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(StringUtils.trimToNull(projectId), datasetId, tableId);
        }
    }

}
