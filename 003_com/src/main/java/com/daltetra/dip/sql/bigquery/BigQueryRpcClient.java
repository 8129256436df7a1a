/*
 * Runs BigQuery SQL queries and lists projects by calling the generated REST stub itself, rather
 * than through the high-level service object. executeQuery turns a QueryJobConfiguration into a
 * QueryRequest and sends it once through jobs().query() with retries. The reply is normalised into
 * an ExecuteQueryResponse, which converts its schema, rows and errors. A complete reply becomes a
 * QueryResult; otherwise the caller passes the returned job id to waitForAndReturnResults, which
 * polls getQueryResults until the job completes. When results span several pages, later pages are
 * read lazily from the job's destination table by TableDataPageFetcher, and project listings page
 * the same way through ProjectDataPageFetcher. All calls share the stub built in the constructor
 * and the options that supply retry settings, the clock, the default project and location, and the
 * high-level service.
 */
package com.daltetra.dip.sql.bigquery;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.base.Function;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableList;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableMap;
import com.daltetra.dss.shadelib.com.google.common.collect.Iterables;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpRequestInitializer;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpResponseException;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpTransport;
import com.daltetra.dss.shadelibgcp.com.google.api.client.json.jackson2.JacksonFactory;
import com.daltetra.dss.shadelibgcp.com.google.api.client.util.Data;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.paging.Page;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.retrying.BasicResultRetryAlgorithm;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.retrying.RetrySettings;
import com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.Bigquery;
import com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.ErrorProto;
import com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.ProjectList;
import com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.QueryParameter;
import com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.QueryParameterType;
import com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.QueryRequest;
import com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.QueryResponse;
import com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.TableFieldSchema;
import com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.TableRow;
import com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.TableSchema;
import com.daltetra.dss.shadelibgcp.com.google.cloud.BaseService;
import com.daltetra.dss.shadelibgcp.com.google.cloud.BaseServiceException;
import com.daltetra.dss.shadelibgcp.com.google.cloud.ExceptionHandler;
import com.daltetra.dss.shadelibgcp.com.google.cloud.PageImpl;
import com.daltetra.dss.shadelibgcp.com.google.cloud.RetryHelper;
import com.daltetra.dss.shadelibgcp.com.google.cloud.RetryHelper.RetryHelperException;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQueryError;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQueryException;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQueryOptions;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQueryRetryConfig;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQueryRetryHelper;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQueryRetryHelper.BigQueryRetryHelperException;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.DatasetId;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field.Mode;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldList;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldValue;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldValue.Attribute;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldValueList;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Job;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.JobId;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.LegacySQLTypeName;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.QueryJobConfiguration;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.QueryParameterValue;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.TableId;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.TableResult;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.spi.v2.BigQueryRpc.Option;
import com.daltetra.dss.shadelibgcp.com.google.cloud.http.HttpTransportOptions;
import com.daltetra.dss.shadelibgcp.org.threeten.bp.Duration;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.BooleanUtils;
import org.jspecify.annotations.Nullable;

// BigQuery client working directly on the REST API, so that the job id of a submitted query
// is available to the caller.
public class BigQueryRpcClient {
    /**
     * Runtime exceptions and interrupts stop retrying at once, while connection and DNS failures
     * are retried; the library's standard interceptor for service exceptions is added so that
     * BigQueryException thrown by the RPC helpers is judged by that interceptor.
     */
    private static final ExceptionHandler BIGQUERY_EXCEPTION_HANDLER = ExceptionHandler.newBuilder()
            .abortOn(RuntimeException.class).abortOn(InterruptedException.class)
            .retryOn(ConnectException.class).retryOn(UnknownHostException.class)
            .addInterceptors(BaseService.EXCEPTION_HANDLER_INTERCEPTOR).build();

    /**
     * Used only by the BigQueryRetryHelper calls: an error whose message starts with one of these
     * texts, or matches the pattern, is retried as a rate-limit failure. The RetryHelper calls for
     * project listing and table data do not use it.
     */
    private static final BigQueryRetryConfig DEFAULT_RETRY_CONFIG = BigQueryRetryConfig.newBuilder()
            .retryOnMessage("Exceeded rate limits:").retryOnMessage("Job exceeded rate limits:")
            .retryOnRegEx(".*exceed.*rate.*limit.*").build();
    /**
     * Polling schedule for an unfinished job: delays start at 1 s and double up to a 1 min cap, so
     * waits run 1, 2, 4, 8, 16, 32, 60, 60… seconds until the 12 h total runs out.
     */
    private static final RetrySettings DEFAULT_JOB_WAIT_SETTINGS = RetrySettings.newBuilder()
            .setTotalTimeout(Duration.ofHours(12)).setInitialRetryDelay(Duration.ofSeconds(1))
            .setRetryDelayMultiplier(2.0).setMaxRetryDelay(Duration.ofMinutes(1)).build();

    /**
     * Shared by both error branches of the single-call listProjects, so only the status code
     * differs between an HTTP error and other I/O failures.
     */
    private static final String UNABLE_TO_RETRIEVE_THE_LIST_OF_PROJECTS = "Unable to retrieve the list of projects.";

    /**
     * REST stub built once in the constructor; every RPC in this class, including those made by
     * the page fetchers, goes through it.
     */
    private final Bigquery bigQuerySpi;
    /**
     * Supplies retry settings, the clock, default project id and location, and the high-level
     * service used to refresh jobs and to back each QueryResult.
     */
    private final BigQueryOptions options;

    private static final DKULogger logger = DKULogger.getLogger("dku.sql.bigquery.client.native");

    /**
     * Result of executeQuery: jobId comes from the query reply, job is always null there, and
     * queryResult is null when the query had not finished, in which case jobId is what the caller
     * waits on.
     */
    public record ExecuteQueryResult(@Nullable JobId jobId, @Nullable Job job, @Nullable QueryResult queryResult) {
    }

    /**
     * The stub is built eagerly, so options must carry HTTP transport options; any other transport
     * type fails in buildQuerySpi with a ClassCastException.
     */
    public BigQueryRpcClient(BigQueryOptions options) {
        this.bigQuerySpi = buildQuerySpi(options);
        this.options = options;
    }

    /**
     * One request with no retries. An HTTP error keeps its status code in the thrown
     * BigQueryException; any other I/O failure is reported with code 0.
     */
    public ProjectList listProjects(Long maxResults, String pageToken) {
        try {
            return this.bigQuerySpi.projects().list().setMaxResults(maxResults).setPageToken(pageToken).execute();
        } catch (HttpResponseException e) {
            throw new BigQueryException(e.getStatusCode(), UNABLE_TO_RETRIEVE_THE_LIST_OF_PROJECTS, e);
        } catch (IOException e) {
            throw new BigQueryException(0, UNABLE_TO_RETRIEVE_THE_LIST_OF_PROJECTS, e);
        }
    }

    /**
     * Retried, paged listing; later pages are fetched only when the returned Page is advanced.
     * maxResults must be non-null because Guava's ImmutableMap rejects null values.
     */
    public Page<ProjectList.Projects> listProjects(Long maxResults) {
        Map<Option, Object> optionsMap = ImmutableMap.of(Option.MAX_RESULTS, maxResults);
        return listProjects(optionsMap);
    }

    /*
     * Whether the query can be sent through jobs().query(), which supports none of the
     * options checked below.
     */
    public static boolean isFastQuerySupported(QueryJobConfiguration config) {
        // fast query path doesn't support:
        return BooleanUtils.isNotTrue(config.dryRun()) &&
                config.getClustering() == null &&
                config.getCreateDisposition() == null &&
                config.getDestinationEncryptionConfiguration() == null &&
                config.getDestinationTable() == null &&
                config.getJobTimeoutMs() == null &&
                config.getMaximumBillingTier() == null &&
                config.getPriority() == null &&
                config.getRangePartitioning() == null &&
                config.getSchemaUpdateOptions() == null &&
                config.getTableDefinitions() == null &&
                config.getTimePartitioning() == null &&
                config.getUserDefinedFunctions() == null &&
                config.getWriteDisposition() == null;
    }

    /**
     * The single jobs().query() call may return before the job ends. A complete reply is converted
     * straight away, and since a reply with errors also counts as complete, a failed query throws
     * BigQueryException here instead of returning a null result.
     */
    public ExecuteQueryResult executeQuery(String projectId, QueryJobConfiguration queryConfig) {
        ExecuteQueryResponse response = executeQueryWithRetry(projectId, queryConfig);

        logger.info("Processing query response");
        QueryResult queryResult;
        // Completion is judged by isComplete, which also treats a reply carrying errors as
        // complete, so errors reach processCompleteResponse and are thrown.
        if (response.isComplete()) {
            queryResult = processCompleteResponse(response);
        } else {
            logger.info("Query is still running. Will have to wait for it to complete.");
            // A null result tells the caller to wait on the job id with waitForAndReturnResults.
            queryResult = null;
        }
        // jobs().query() only returns a job reference, so there is no Job yet
        return new ExecuteQueryResult(response.jobId, null, queryResult);
    }

    /**
     * Only a job id is known, so if more than one page is needed, processCompleteResponse fetches
     * the job to learn its destination table.
     */
    public QueryResult waitForAndReturnResults(JobId jobId, Long pageSize) {
        return processCompleteResponse(waitForQueryResults(jobId, pageSize));
    }

    /**
     * The Job's configuration already names the destination table, which saves the extra getJob
     * call when more pages are needed.
     */
    public QueryResult waitForAndReturnResults(Job job, Long pageSize) {
        return processCompleteResponse(waitForQueryResults(job.getJobId(), pageSize), job);
    }

    /**
     * Outer polling loop on the long job-wait schedule; each attempt is a full
     * getQueryResultsWithRetry call that has its own inner retries for transient errors.
     */
    private ExecuteQueryResponse waitForQueryResults(JobId jobId, Long pageSize) {
        try {
            return BigQueryRetryHelper.runWithRetries(
                    () -> getQueryResultsWithRetry(jobId, pageSize),
                    DEFAULT_JOB_WAIT_SETTINGS,
                    new BasicResultRetryAlgorithm<ExecuteQueryResponse>() {
                        @Override
                        public boolean shouldRetry(Throwable prevThrowable, ExecuteQueryResponse prevResponse) {
                            // Polls again only when a reply arrived with the completed flag unset;
                            // when the previous attempt threw, prevResponse is null and this
                            // algorithm asks for no further poll.
                            return prevResponse != null && !prevResponse.completed;
                        }
                    },
                    options.getClock(),
                    DEFAULT_RETRY_CONFIG,
                    false,
                    null);
        } catch (BigQueryRetryHelperException e) {
            // Unwraps the helper's exception so callers see the underlying service error.
            throw wrapException(e);
        }
    }

    /**
     * One poll: defaults are filled into the job id, then a single getQueryResults request is
     * retried on the standard settings, and the reply is normalised.
     */
    private ExecuteQueryResponse getQueryResultsWithRetry(JobId jobId, Long pageSize) {
        // Fills in the project and location from options when missing, so the request reaches the
        // job's region.
        JobId resolvedJobId = resolveJobId(jobId);
        try {
            // The map is left empty when pageSize is null, because ImmutableMap cannot hold a null
            // value; an absent key leaves maxResults unset in the request.
            ImmutableMap<Option, Object> optionsMap = pageSize != null
                ? ImmutableMap.of(Option.MAX_RESULTS, pageSize) : ImmutableMap.of();
            GetQueryResultsResponse results = BigQueryRetryHelper.runWithRetries(
                    () -> getQueryResultsNoRetry(resolvedJobId.getProject(), resolvedJobId.getJob(),
                            resolvedJobId.getLocation(), optionsMap),
                    options.getRetrySettings(), BIGQUERY_EXCEPTION_HANDLER, options.getClock(),
                    DEFAULT_RETRY_CONFIG, false, null);
            // Schema, rows and errors are converted here, so the polling predicate and
            // processCompleteResponse work on the normalised form.
            return new ExecuteQueryResponse(results);
        } catch (BigQueryRetryHelperException e) {
            throw wrapException(e);
        }
    }

    /**
     * Starts from an empty option map, so apart from the page token added by nextRequestOptions
     * the first extra page request sets no page size.
     */
    private TableDataPageFetcher tableDataPageFetcher(
            TableId table,
            Schema schema,
            String cursor) {
        Map<Option, Object> optionMap = ImmutableMap.of();
        return new TableDataPageFetcher(table, schema, cursor, optionMap);
    }

    /**
     * Used when no Job is at hand; the destination table is then looked up only if paging is
     * needed.
     */
    private QueryResult processCompleteResponse(ExecuteQueryResponse response) {
        return processCompleteResponse(response, null);
    }

    /**
     * Builds a QueryResult in one of three shapes: paged, when a page token is present; empty,
     * when the row count is 0; or a single page holding every row. The QueryResult flag is false
     * for the paged shape and true for the other two.
     */
    private QueryResult processCompleteResponse(ExecuteQueryResponse response, @Nullable Job job) {
        // Throws IllegalArgumentException when called on an unfinished reply; a reply carrying
        // errors passes because isComplete counts it as complete.
        Preconditions.checkArgument(response.isComplete(), "Query has not completed yet.");
        // errors is null when the reply had none, so a non-null list, even an empty one, aborts
        // the conversion.
        if (response.errors != null) {
            throw new BigQueryException(response.errors);
        }

        // remaining rows are fetched page by page from the destination table
        if (response.pageToken != null) {
            // Only used for the log line; for example, a first page of 1000 rows out of 25000 logs
            // those two numbers.
            long numRows = response.rows == null ? 0L : response.rows.size();
            logger.info(String.format("Query is complete, and multiple pages are needed to retrieve all rows. Response contains %d rows out of %d", numRows, response.totalRows));

            // With no Job given, tableId starts as null and the refresh below supplies it.
            TableId tableId = job == null ? null : job.<QueryJobConfiguration>getConfiguration().getDestinationTable();
            // if we only get a jobId, we do not have the job, and therefore have to fetch its TableId
            if (tableId == null) {
                logger.info("Refresh job to get the destination table");
                // Reads the job through the high-level service, using the project and location
                // that the reply's job reference carried.
                job = this.options.getService().getJob(response.jobId);
                tableId = job.<QueryJobConfiguration>getConfiguration().getDestinationTable();
            }
            // The fetcher resumes at the reply's page token and converts later pages with the same
            // schema.
            TableDataPageFetcher pageFetcher = tableDataPageFetcher(tableId, response.schema, response.pageToken);
            TableResult.Builder builder = TableResult.newBuilder();
            // The first page holds the rows already in the reply; advancing past it calls
            // pageFetcher.getNextPage for the next token.
            builder.setSchema(response.schema)
                    .setTotalRows(response.totalRows)
                    .setPageNoSchema(new PageImpl<>(pageFetcher, response.pageToken, response.rows));
            TableResult tableResult = builder.build();
            return new QueryResult(this.options.getService(), response.jobId, tableResult, false, job);
        }
        TableResult tableResult;
        // totalRows prefers the DML-affected count, so a statement that changed 0 rows lands here
        // even when it is not a SELECT.
        if (response.totalRows == 0) {
            logger.info("Query is complete, but query returned 0 rows");
            // A null fetcher and null cursor mark this as the only page.
            tableResult = TableResult.newBuilder()
                    .setSchema(response.schema)
                    .setTotalRows(0L)
                    .setPageNoSchema(new PageImpl<FieldValueList>(null, null, Collections.<FieldValueList>emptyList()))
                    .build();
        } else {
            logger.info("Query is complete, with all rows present in the response");
            // Every row is already in the reply, so no fetcher or cursor is set.
            TableResult.Builder builder = TableResult.newBuilder();
            builder.setSchema(response.schema)
                    .setTotalRows(response.totalRows)
                    .setPageNoSchema(new PageImpl<>(null, null, response.rows));
            tableResult = builder.build();
        }

        return new QueryResult(this.options.getService(), response.jobId, tableResult, true, job);
    }

    /**
     * The request is built once, outside the retried lambda, so each retry resends the same random
     * requestId instead of generating a new one.
     */
    private ExecuteQueryResponse executeQueryWithRetry(final String projectId, final QueryJobConfiguration config) {
        final QueryRequest queryRequestSpi = toQueryRequestSpi(config);
        try {
            ExecuteQueryResponse response = BigQueryRetryHelper.runWithRetries(
                    () -> executeQueryNoRetry(projectId, queryRequestSpi),
                    options.getRetrySettings(), BIGQUERY_EXCEPTION_HANDLER, options.getClock(),
                    DEFAULT_RETRY_CONFIG, false, null);
            return response;
        } catch (BigQueryRetryHelperException e) {
            throw wrapException(e);
        }
    }

    /**
     * One attempt; I/O failures are wrapped in BigQueryException so that the retry helper's
     * exception handler and rate-limit config can decide whether to try again.
     */
    private ExecuteQueryResponse executeQueryNoRetry(String projectId, QueryRequest content) {
        try {
            return new ExecuteQueryResponse(bigQuerySpi.jobs().query(projectId, content).execute());
        } catch (IOException e) {
            throw new BigQueryException(e);
        }
    }

    /**
     * Reads MAX_RESULTS, PAGE_TOKEN, START_INDEX and TIMEOUT from the map; an absent key yields
     * null and leaves that parameter unset. START_INDEX is held as a Long and converted to the
     * BigInteger the stub expects.
     */
    private GetQueryResultsResponse getQueryResultsNoRetry(
            String projectId,
            String jobId,
            String location,
            Map<Option, Object> options) {
        try {
            return bigQuerySpi.jobs()
                    .getQueryResults(projectId, jobId)
                    .setPrettyPrint(false)
                    .setLocation(location)
                    .setMaxResults((Long) options.get(Option.MAX_RESULTS))
                    .setPageToken((String) options.get(Option.PAGE_TOKEN))
                    .setStartIndex(
                            options.get(Option.START_INDEX) != null
                                    ? BigInteger.valueOf((Long) options.get(Option.START_INDEX))
                                    : null)
                    .setTimeoutMs((Long) options.get(Option.TIMEOUT))
                    .execute();
        } catch (IOException e) {
            throw new BigQueryException(e);
        }
    }

    /**
     * Example: a JobId with only its job name set gets the project from options.getProjectId() and
     * the location from options.getLocation(); fields already set are kept.
     */
    private JobId resolveJobId(JobId jobId) {
        jobId = jobId.getProject() != null
            ? jobId : jobId.toBuilder().setProject(options.getProjectId()).build();
        jobId = jobId.getLocation() != null
            ? jobId : jobId.toBuilder().setLocation(options.getLocation()).build();
        return jobId;
    }

    /**
     * Each call makes one retried request and wraps the reply in a Page whose fetcher requests the
     * next page when advanced.
     */
    private Page<ProjectList.Projects> listProjects(final Map<Option, Object> optionsMap) {
        try {
            ProjectList result = RetryHelper.runWithRetries(
                    () -> listProjectsRpcNoRetry(optionsMap),
                    options.getRetrySettings(),
                    BIGQUERY_EXCEPTION_HANDLER,
                    options.getClock());
            String cursor = result.getNextPageToken();
            // When a next-page token exists, the following request carries only that token; when
            // the token is empty, the original options are passed on, although no further page
            // will be requested.
            Map<Option, Object> pageOptionMap =
                    Strings.isNullOrEmpty(cursor) ? optionsMap : ImmutableMap.<Option, Object>of();
            List<ProjectList.Projects> projects = result.getProjects();
            // A reply with no projects has a null list, which becomes an empty page.
            if (projects == null) {
                projects = Collections.emptyList();
            }
            return new PageImpl<>(
                    new ProjectDataPageFetcher(cursor, pageOptionMap), cursor, projects);
        } catch (RetryHelperException e) {
            throw wrapException(e);
        }
    }

    /**
     * One attempt reading only MAX_RESULTS and PAGE_TOKEN from the map; I/O failures become
     * BigQueryException for the retry handler.
     */
    private ProjectList listProjectsRpcNoRetry(final Map<Option, Object> options) {
        try {
            return bigQuerySpi
                    .projects()
                    .list()
                    .setPrettyPrint(false)
                    .setMaxResults((Long) options.get(Option.MAX_RESULTS))
                    .setPageToken((String) options.get(Option.PAGE_TOKEN))
                    .execute();
        } catch (IOException e) {
            throw new BigQueryException(e);
        }
    }

    /**
     * Copies the options that jobs().query() supports. Query text, createSession, labels and a
     * fresh random requestId are always set, while query cache and standard SQL are forced on
     * whatever the configuration says.
     */
    private static QueryRequest toQueryRequestSpi(QueryJobConfiguration jobConf) {
        QueryRequest request = new QueryRequest();
        // Each connection property is copied key and value into a new REST ConnectionProperty.
        if (jobConf.getConnectionProperties() != null) {
            request.setConnectionProperties(
                    jobConf.getConnectionProperties().stream()
                            .map(
                                    property -> {
                                        com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.ConnectionProperty properties =
                                                new com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model
                                                        .ConnectionProperty();
                                        properties.setKey(property.getKey());
                                        properties.setValue(property.getValue());
                                        return properties;
                                    })
                            .collect(Collectors.toList()));
        }
        if (jobConf.getDefaultDataset() != null) {
            request.setDefaultDataset((datasetReference(jobConf.getDefaultDataset())));
        }
        if (jobConf.getMaxResults() != null) {
            request.setMaxResults(jobConf.getMaxResults());
        }
        request.setCreateSession(jobConf.createSession());
        request.setQuery(jobConf.getQuery());
        request.setRequestId(UUID.randomUUID().toString());
        // Positional parameters become a lazily transformed Guava view, so each QueryParameter,
        // with its value and type, is built when the list is read.
        if (jobConf.getPositionalParameters() != null) {
            request.setQueryParameters(
                    Lists.transform(
                            jobConf.getPositionalParameters(),
                            value -> {
                                QueryParameter queryParam = new QueryParameter();
                                queryParam.setParameterValue(toValueSpi(value));
                                queryParam.setParameterType(toTypeSpi(value));
                                return queryParam;
                            }));
        }
        request.setLabels(jobConf.getLabels());
        request.setUseQueryCache(true);
        request.setUseLegacySql(false);
        return request;
    }

    /**
     * Converts REST field schemas into client Fields, recursing into nested fields so that RECORD
     * columns keep their sub-schema; the mode goes through Mode.valueOf, which throws for a name
     * that is not an enum constant.
     */
    private static FieldList fieldList(List<TableFieldSchema> fields) {
        return FieldList.of(
                Lists.transform(
                        fields,
                        fieldSchema -> {
                            FieldList subFields =
                                    fieldSchema.getFields() != null ? fieldList(fieldSchema.getFields()) : null;
                            Field.Builder fieldBuilder =
                                    Field.newBuilder(
                                            fieldSchema.getName(),
                                            LegacySQLTypeName.valueOf(fieldSchema.getType()),
                                            subFields);
                            // Mode, description, max length, scale and precision are copied only
                            // when the REST schema sets them, leaving builder defaults otherwise.
                            if (fieldSchema.getMode() != null) {
                                fieldBuilder.setMode(Mode.valueOf(fieldSchema.getMode()));
                            }
                            if (fieldSchema.getDescription() != null) {
                                fieldBuilder.setDescription(fieldSchema.getDescription());
                            }
                            if (fieldSchema.getMaxLength() != null) {
                                fieldBuilder.setMaxLength(fieldSchema.getMaxLength());
                            }
                            if (fieldSchema.getScale() != null) {
                                fieldBuilder.setScale(fieldSchema.getScale());
                            }
                            if (fieldSchema.getPrecision() != null) {
                                fieldBuilder.setPrecision(fieldSchema.getPrecision());
                            }
                            return fieldBuilder.build();
                        }));
    }

    /**
     * A null row list yields an empty list. ImmutableList.copyOf forces the lazy transform, so
     * every row is converted, and any format error is thrown, during this call rather than later.
     */
    private static List<FieldValueList> transformTableData(
            Iterable<TableRow> tableRows, final com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema schema) {
        return ImmutableList.copyOf(
                Iterables.transform(
                        tableRows != null ? tableRows : ImmutableList.<TableRow>of(),
                        new Function<TableRow, FieldValueList>() {
                            // The field list is read once per call and shared by every row; it
                            // stays null when no schema was given.
                            final FieldList fields = schema != null ? schema.getFields() : null;

                            @Override
                            public FieldValueList apply(TableRow row) {
                                return fieldValueList(row.getF(), fields);
                            }
                        }));
    }

    /**
     * With a schema, the row and the field list must be the same length; for example, fields (a,
     * b) with a 3-cell row throw IllegalArgumentException. Otherwise cells are paired with fields
     * in order.
     */
    private static FieldValueList fieldValueList(List<?> row, FieldList schema) {
        List<FieldValue> values = new ArrayList<>(row.size());
        if (schema != null) {
            if (schema.size() != row.size()) {
                throw new IllegalArgumentException("Row size and fields schema sizes should match");
            }
            Iterator<com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field> schemaIter = schema.iterator();
            Iterator<?> rowIter = row.iterator();
            while (rowIter.hasNext() && schemaIter.hasNext()) {
                values.add(fieldValue(rowIter.next(), schemaIter.next()));
            }
        } else {
            // Without a schema, each cell is converted on its shape alone.
            for (Object cell : row) {
                values.add(fieldValue(cell, null));
            }
        }
        return FieldValueList.of(values, schema);
    }

    /**
     * Maps the REST row format to FieldValues: the JSON null marker gives a null primitive, a
     * string gives a primitive, a list gives a repeated value, a map with "f" gives a record, and
     * a map with "v" is unwrapped. For example, {"v":[{"v":"1"},{"v":"2"}]} unwraps to a list and
     * becomes REPEATED holding primitives "1" and "2".
     */
    private static FieldValue fieldValue(Object cell, com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field recordSchema) {
        // There could be "no data" values (f/v pairs). We want to flag them null.
        if (Data.isNull(cell)) {
            return FieldValue.of(Attribute.PRIMITIVE, null);
        }

        if (cell instanceof String) {
            return FieldValue.of(Attribute.PRIMITIVE, cell);
        }

        // Elements of a repeated value are converted without a field schema, so records nested
        // inside an array get a null sub-schema.
        if (cell instanceof List) {
            return FieldValue.of(Attribute.REPEATED, fieldValueList((List<?>) cell, null));
        }

        if (cell instanceof Map<?, ?>) {
            Map<?, ?> cellMap = (Map<?, ?>) cell;
            if (cellMap.containsKey("f")) {
                FieldList subFieldsSchema = recordSchema != null ? recordSchema.getSubFields() : null;
                // The record's sub-fields come from its field's sub-schema, which keeps nested
                // rows aligned with named columns.
                return FieldValue.of(Attribute.RECORD, fieldValueList((List<?>) cellMap.get("f"), subFieldsSchema));
            }
            if (cellMap.containsKey("v")) {
                return fieldValue(cellMap.get("v"), recordSchema);
            }
        }

        // Any other shape, such as a bare number, a boolean, or a map holding neither key, is
        // rejected.
        throw new IllegalArgumentException("Unexpected table cell format");
    }

    /**
     * Builds the REST type recursively. An array records only its element type's name, one level
     * deep, and each struct member is converted by name; for example, an INT64 array gives type
     * ARRAY with arrayType INT64.
     */
    private static QueryParameterType toTypeSpi(QueryParameterValue value) {
        QueryParameterType result = new QueryParameterType();
        result.setType(value.getType().toString());
        if (value.getArrayType() != null) {
            QueryParameterType arrayType = new QueryParameterType();
            arrayType.setType(value.getArrayType().toString());
            result.setArrayType(arrayType);
        }
        if (value.getStructTypes() != null) {
            List<QueryParameterType.StructTypes> structTypes = new ArrayList<>();
            for (Map.Entry<String, QueryParameterValue> entry : value.getStructTypes().entrySet()) {
                QueryParameterType.StructTypes structType = new QueryParameterType.StructTypes();
                structType.setName(entry.getKey());
                structType.setType(toTypeSpi(entry.getValue()));
                structTypes.add(structType);
            }
            result.setStructTypes(structTypes);
        }
        return result;
    }

    /**
     * Mirrors toTypeSpi for values: the scalar value is copied, array elements are converted
     * through a lazy view, and struct members are converted into a new map keyed by field name.
     */
    private static com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.QueryParameterValue toValueSpi(QueryParameterValue value) {
        com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.QueryParameterValue result =
                new com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.QueryParameterValue();
        result.setValue(value.getValue());
        if (value.getArrayValues() != null) {
            result.setArrayValues(
                    Lists.transform(
                            value.getArrayValues(),
                            BigQueryRpcClient::toValueSpi));
        }
        if (value.getStructValues() != null) {
            Map<String, com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.QueryParameterValue> structValues =
                    new HashMap<>();
            for (Map.Entry<String, QueryParameterValue> structValue : value.getStructValues().entrySet()) {
                structValues.put(structValue.getKey(), toValueSpi(structValue.getValue()));
            }
            result.setStructValues(structValues);
        }
        return result;
    }

    /**
     * Carries only the project and dataset, which is all the query request's default dataset
     * needs.
     */
    private static com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.DatasetReference datasetReference(DatasetId datasetId) {
        return new com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.DatasetReference()
                .setProjectId(datasetId.getProject())
                .setDatasetId(datasetId.getDataset());
    }

    /**
     * When the retry helper's cause is already a service exception such as BigQueryException, it
     * is returned itself so callers keep its code and errors; any other cause is wrapped with code
     * 0 and the helper's message.
     */
    private static RuntimeException wrapException(RuntimeException e) {
        if (e.getCause() instanceof BaseServiceException) {
            return (RuntimeException) e.getCause();
        }
        return new BigQueryException(0, e.getMessage(), e.getCause());
    }

    /**
     * Builds the REST stub from the options' HTTP transport factory and request initializer, with
     * JSON handled by Jackson, the root URL taken from the host and the application name taken
     * from the options.
     */
    private static Bigquery buildQuerySpi(BigQueryOptions options) {
        HttpTransportOptions transportOptions = (HttpTransportOptions) options.getTransportOptions();
        HttpTransport transport = transportOptions.getHttpTransportFactory().create();
        HttpRequestInitializer initializer = transportOptions.getHttpRequestInitializer(options);
        return
            new Bigquery.Builder(transport, new JacksonFactory(), initializer)
                .setRootUrl(options.getHost())
                .setApplicationName(options.getApplicationName())
                .build();
    }

    /**
     * Inner, not static, so getNextPage can call the enclosing client's listProjects with its stub
     * and options.
     */
    private class ProjectDataPageFetcher implements PageImpl.NextPageFetcher<ProjectList.Projects> {
        private final Map<Option, Object> requestOptions;

        /**
         * A null map is treated as empty; nextRequestOptions then adds PAGE_TOKEN set to the
         * cursor.
         */
        public ProjectDataPageFetcher(String cursor, Map<Option, Object> optionMap) {
            this.requestOptions = PageImpl.nextRequestOptions(
                    Option.PAGE_TOKEN,
                    cursor,
                    optionMap == null ? ImmutableMap.<Option, Object>of() : optionMap);
        }

        @Override
        public Page<ProjectList.Projects> getNextPage() {
            return listProjects(requestOptions);
        }
    }

    /**
     * Reads the next page of rows from a query's destination table with tabledata().list,
     * converting each row with the query's schema and chaining a new fetcher for the page after.
     */
    private class TableDataPageFetcher implements PageImpl.NextPageFetcher<FieldValueList> {
        private final Map<Option, Object> requestOptions;
        private final TableId table;
        private final Schema schema;

        public TableDataPageFetcher(
                TableId table,
                Schema schema,
                String cursor,
                Map<Option, Object> optionMap) {
            // Adds PAGE_TOKEN set to the cursor to the given map, so the next request resumes
            // where the last page ended.
            this.requestOptions =
                    PageImpl.nextRequestOptions(Option.PAGE_TOKEN, cursor, optionMap);
            this.table = table;
            this.schema = schema;
        }

        public Page<FieldValueList> getNextPage() {
            return listTableDataWithRetry(table, schema, requestOptions);
        }

        /**
         * One retried request per page. A table id without a project takes the default project
         * from options. The next fetcher gets START_INDEX 0 while a token remains, and the current
         * options once the token is empty.
         */
        private Page<FieldValueList> listTableDataWithRetry(
                TableId tableId, Schema schema, Map<Option, Object> optionsMap) {
            try {
                TableId completeTableId =
                        TableId.of(
                                Strings.isNullOrEmpty(tableId.getProject())
                                        ? options.getProjectId()
                                        : tableId.getProject(),
                                tableId.getDataset(),
                                tableId.getTable());
                com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.TableDataList result =
                        RetryHelper.runWithRetries(
                                () -> listTableDataRpcNoRetry(completeTableId.getProject(), completeTableId.getDataset(),
                                        completeTableId.getTable(), optionsMap),
                                options.getRetrySettings(),
                                BIGQUERY_EXCEPTION_HANDLER,
                                options.getClock());
                // An empty or null token means this is the last page, so the options are passed on
                // unchanged and no further page is requested.
                String cursor = result.getPageToken();
                Map<Option, Object> pageOptionMap =
                        Strings.isNullOrEmpty(cursor)
                                ? optionsMap
                                : ImmutableMap.<Option, Object>of(Option.START_INDEX, 0L);
                // Rows are converted eagerly with the query schema, so a row shape that does not
                // match the schema fails here.
                return new PageImpl<>(
                        new TableDataPageFetcher(tableId, schema, cursor, pageOptionMap),
                        cursor,
                        transformTableData(result.getRows(), schema));
            } catch (RetryHelperException e) {
                throw wrapException(e);
            }
        }

        /**
         * One attempt reading MAX_RESULTS, PAGE_TOKEN and START_INDEX; START_INDEX is converted
         * from Long to BigInteger, and an absent key leaves that parameter unset.
         */
        private com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.TableDataList listTableDataRpcNoRetry(
                String projectId, String datasetId, String tableId, Map<Option, Object> options) {
            try {
                return bigQuerySpi
                        .tabledata()
                        .list(projectId, datasetId, tableId)
                        .setPrettyPrint(false)
                        .setMaxResults((Long) options.get(Option.MAX_RESULTS))
                        .setPageToken((String) options.get(Option.PAGE_TOKEN))
                        .setStartIndex(
                                options.get(Option.START_INDEX) != null
                                        ? BigInteger.valueOf((Long) options.get(Option.START_INDEX))
                                        : null)
                        .execute();
            } catch (IOException ex) {
                throw new BigQueryException(ex);
            }
        }
    }

    /**
     * Gives the query and getQueryResults replies, which share these fields, one normalised form;
     * both public constructors hand the same eight values to the private one.
     */
    private static class ExecuteQueryResponse {
        public final boolean completed;
        public final com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema schema;
        public final long totalRows;
        public final String pageToken;
        public final JobId jobId;
        /**
         * Null when the reply had no errors; isComplete and processCompleteResponse depend on that
         * null.
         */
        public final List<BigQueryError> errors;
        /**
         * Never null, because transformTableData turns a missing row list into an empty list.
         */
        public final List<FieldValueList> rows;

        public ExecuteQueryResponse(QueryResponse response) {
            this(response.getJobComplete(),
                    response.getSchema(),
                    response.getNumDmlAffectedRows(),
                    response.getTotalRows(),
                    response.getPageToken(),
                    response.getJobReference(),
                    response.getRows(),
                    response.getErrors());
        }

        public ExecuteQueryResponse(GetQueryResultsResponse response) {
            this(response.getJobComplete(),
                    response.getSchema(),
                    response.getNumDmlAffectedRows(),
                    response.getTotalRows(),
                    response.getPageToken(),
                    response.getJobReference(),
                    response.getRows(),
                    response.getErrors());
        }

        private ExecuteQueryResponse(Boolean completed,
                                     TableSchema schema,
                                     Long numDmlAffectedRows,
                                     BigInteger totalRows,
                                     String pageToken,
                                     com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.JobReference jobReference,
                                     List<TableRow> rows,
                                     List<ErrorProto> errors) {
            // A missing completion flag counts as not complete.
            this.completed = completed != null && completed;
            this.schema = schemaFromSpi(schema);
            this.totalRows = getTotalRows(numDmlAffectedRows, totalRows);
            this.pageToken = pageToken;
            this.jobId = jobId(jobReference);
            this.errors = getBigQueryErrors(errors);
            // Runs after schema is assigned, because rows are converted against this.schema.
            this.rows = transformTableData(rows, this.schema);
        }

        public boolean isComplete() {
            // a response carrying errors counts as complete even if the job is not flagged as completed
            return errors != null || completed;
        }

        /**
         * Null stays null, so a reply without errors can be told apart from one with an error
         * list.
         */
        private List<BigQueryError> getBigQueryErrors(List<ErrorProto> errors) {
            if (errors == null) {
                return null;
            }
            ImmutableList.Builder<BigQueryError> errorsBuilder = ImmutableList.builder();
            for (ErrorProto error : errors) {
                errorsBuilder.add(bigQueryError(error));
            }
            return errorsBuilder.build();
        }

        /**
         * The DML-affected count wins over totalRows. For example, an UPDATE reporting 7 affected
         * rows gives 7, a SELECT with totalRows 120 and no DML count gives 120, and both missing
         * gives 0.
         */
        private long getTotalRows(Long numDmlAffectedRows, BigInteger totalRows) {
            long numRows;
            if (numDmlAffectedRows == null && totalRows == null) {
                numRows = 0;
            } else if (numDmlAffectedRows != null) {
                numRows = numDmlAffectedRows;
            } else {
                numRows = totalRows.longValue();
            }
            return numRows;
        }

        private static BigQueryError bigQueryError(ErrorProto errorProto) {
            return new BigQueryError(
                    errorProto.getReason(),
                    errorProto.getLocation(),
                    errorProto.getMessage(),
                    errorProto.getDebugInfo());
        }

        /**
         * A missing schema stays null; a schema without fields becomes an empty Schema.
         */
        private static com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema schemaFromSpi(TableSchema tableSchema) {
            if (tableSchema == null) {
                return null;
            }
            List<TableFieldSchema> fields = tableSchema.getFields();
            if (fields == null) {
                fields = Collections.emptyList();
            }
            return com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema.of(fieldList(fields));
        }

        /**
         * Copies project, job name and location, so the location travels with the job id into
         * later polling and table lookups.
         */
        private static JobId jobId(
                com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.JobReference jobRef) {
            return JobId.newBuilder()
                    .setProject(jobRef.getProjectId())
                    .setJob(jobRef.getJobId())
                    .setLocation(jobRef.getLocation())
                    .build();
        }
    }
}
