/*
 * Talks to the Salesforce Data 360 REST API through one pooled Apache HTTP client. Its requests
 * carry a bearer token from the given provider and an Accept: application/json header.
 * getDataSpace reads a single data space. queryAllSqlRows submits SQL, polls the query status with
 * back-off until it completes, then pages through the remaining rows and turns positional rows
 * into field-name maps with toNamedRows. Every request goes through handleJsonResp and
 * fetchResponseBody, which throw SalesforceData360RequestException on non-2xx replies and log
 * bodies truncated by summarizeForLogs. The client and its pool stay open until close is called.
 */
package com.daltetra.dip.mira.infras.salesforce;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.util.BearerTokenProvider;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpUriRequest;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.google.api.client.util.BackOff;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SalesforceData360Client implements AutoCloseable {

    /**
     * These are floors for the configured timeouts, not defaults: the constructor uses the larger
     * of each given timeout and these values.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 10_000;
    private static final int STATUS_POLL_INITIAL_WAIT_MILLIS = 1_000;
    private static final int STATUS_POLL_MAX_WAIT_MILLIS = 5_000;
    private static final int STATUS_POLL_TIMEOUT_MILLIS = 2 * 60 * 1_000;
    private static final double STATUS_POLL_BACKOFF_MULTIPLIER = 2.0d;
    /**
     * Built once and shared. queryAllSqlRows calls build() to get a fresh BackOff for each query,
     * and treats a non-positive next delay as hitting the two-minute timeout.
     */
    private static final BackOffStrategy STATUS_POLL_BACKOFF_STRATEGY = BackOffStrategy.expBackOff(
            STATUS_POLL_INITIAL_WAIT_MILLIS,
            STATUS_POLL_MAX_WAIT_MILLIS,
            STATUS_POLL_BACKOFF_MULTIPLIER,
            STATUS_POLL_TIMEOUT_MILLIS);
    /**
     * Number of polls in a row that may report UNSPECIFIED before queryAllSqlRows gives up. Any
     * other status resets the count, and the status from the submit reply is not counted.
     */
    private static final int MAX_CONSECUTIVE_UNSPECIFIED_POLLS = 3;

    /**
     * Page size that getRows sends as rowLimit.
     */
    private static final int DEFAULT_ROW_LIMIT = 2_000;
    /**
     * Cut-off for bodies in logs and in SalesforceData360RequestException messages; see
     * summarizeForLogs.
     */
    private static final int MAX_LOGGED_RESPONSE_BODY_CHARS = 4_000;

    private static final String DEFAULT_API_VERSION = "66.0";
    private static final String DEFAULT_DATA_SPACE = "default";
    private static final String DEFAULT_WORKLOAD_NAME = "dss-workload";
    /**
     * Both paths embed the API version when the class loads, for example
     * "/services/data/v66.0/ssot/query-sql". Status and row requests append the query id to the
     * query path.
     */
    private static final String DATA_SPACES_CONNECT_PATH = "/services/data/v" + DEFAULT_API_VERSION + "/ssot/data-spaces";
    private static final String QUERY_CONNECT_PATH = "/services/data/v" + DEFAULT_API_VERSION + "/ssot/query-sql";

    /**
     * toString gives the spelling the API uses; for example, PROCESSING prints "Processing".
     */
    public enum DataSpaceStatus {
        ACTIVE("Active"),
        ERROR("Error"),
        PROCESSING("Processing");

        private final String apiValue;

        DataSpaceStatus(String apiValue) {
            this.apiValue = apiValue;
        }

        @Override
        public String toString() {
            return apiValue;
        }
    }

    /**
     * isQueryComplete treats FINISHED as done, RESULTS_PRODUCED as done only at progress 1.0 or
     * more, and RUNNING and UNSPECIFIED as still working.
     */
    public enum QueryCompletionStatus {
        FINISHED("Finished"),
        RESULTS_PRODUCED("ResultsProduced"),
        RUNNING("Running"),
        UNSPECIFIED("Unspecified");

        private final String apiValue;

        QueryCompletionStatus(String apiValue) {
            this.apiValue = apiValue;
        }

        @Override
        public String toString() {
            return apiValue;
        }
    }

    public static class DataSpaceResponse {
        public String description;
        public String id;
        public String label;
        public String name;
        public String prefix;
        public DataSpaceStatus status;
    }

    public static class QueryResponseMetadataField {
        public String name;
    }

    /**
     * Reply to the SQL submit: the first page of positional rows, the column names used for every
     * later page too, and the initial query status.
     */
    public static class SubmitQueryResponse {
        public JsonArray data;
        public List<QueryResponseMetadataField> metadata;
        public QueryResponseStatus status;
    }

    /**
     * Reply to a status poll; its rowCount, when present, sets how many rows queryAllSqlRows
     * expects.
     */
    public static class QueryStatusResponse {
        public QueryCompletionStatus completionStatus;
        public String expirationTime;
        public String queryId;
        public Double progress;
        public Integer rowCount;
    }

    public static class QueryResponseStatus {
        public QueryCompletionStatus completionStatus;
        public Double progress;
        public String queryId;
        public Integer rowCount;
    }

    /**
     * One page from the rows endpoint. Its metadata is not used; the submit reply's metadata names
     * the columns of every page.
     */
    public static class QueryRowsResponse {
        public JsonArray data;
        public List<QueryResponseMetadataField> metadata;
    }

    /**
     * Thrown by fetchResponseBody for any non-2xx HTTP status; responseBody holds the truncated
     * body, not the full one.
     */
    public static class SalesforceData360RequestException extends IOException {
        private final int status;
        private final String responseBody;

        SalesforceData360RequestException(int status, String responseBody, String message) {
            super(message);
            this.status = status;
            this.responseBody = responseBody;
        }

        public int getStatus() {
            return status;
        }

        public String getResponseBody() {
            return responseBody;
        }
    }

    private final CloseableHttpClient httpClient;
    private final PoolingHttpClientConnectionManager cm;
    private final String baseUrl;

    public SalesforceData360Client(String baseUrl,
                                   ProxySettings proxySettings,
                                   String accessToken,
                                   boolean trustAllSSLCertificates,
                                   int connectTimeout,
                                   int socketTimeout) {
        // A blank token fails here, before any pool is built.
        this(baseUrl, proxySettings, checkedFixedToken(accessToken), trustAllSSLCertificates, connectTimeout, socketTimeout);
    }

    public SalesforceData360Client(String baseUrl,
                                   ProxySettings proxySettings,
                                   BearerTokenProvider tokenProvider,
                                   boolean trustAllSSLCertificates,
                                   int connectTimeout,
                                   int socketTimeout) {
        // The connect timeout doubles as the wait for a pooled connection.
        this(baseUrl, proxySettings, tokenProvider, trustAllSSLCertificates, connectTimeout, socketTimeout, connectTimeout);
    }

    public SalesforceData360Client(String baseUrl,
                                   ProxySettings proxySettings,
                                   BearerTokenProvider tokenProvider,
                                   boolean trustAllSSLCertificates,
                                   int connectTimeout,
                                   int socketTimeout,
                                   int connectionRequestTimeout) {
        // A blank base URL fails before any resource is created, so nothing needs closing.
        if (StringUtils.isBlank(baseUrl)) {
            throw ErrorContext.iae("Missing Salesforce Data 360 base URL");
        }

        HttpClientBuilder builder = HttpClientBuilder.create();
        ProxyUtils.applyProxySettings(proxySettings, builder);

        if (trustAllSSLCertificates) {
            cm = HTTPClientUtils.buildPoolingHttpClientConnectionManager(null, true);
        } else {
            cm = new PoolingHttpClientConnectionManager();
        }
        // The pool allows 10 connections in total and 10 per route. cm is also kept in a field so
        // close can shut it down after the client.
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);
        builder.setConnectionManager(cm);
        // Timeouts below 10 s are raised to 10 s: 3000 becomes 10000, 30000 stays 30000. The
        // wait for a pooled connection is the given one, by default the connect timeout.
        builder.setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(Math.max(connectTimeout, DEFAULT_CONNECT_TIMEOUT_MILLIS))
                .setConnectionRequestTimeout(Math.max(connectionRequestTimeout, DEFAULT_CONNECT_TIMEOUT_MILLIS))
                .setSocketTimeout(Math.max(socketTimeout, DEFAULT_READ_TIMEOUT_MILLIS))
                .build());

        // Places the token provider's interceptor at the head of the request interceptor chain.
        builder.addInterceptorFirst(tokenProvider.asRequestInterceptor());
        builder.setDefaultHeaders(List.of(
                new BasicHeader("Accept", "application/json")));

        httpClient = builder.build();
        this.baseUrl = normalizeBaseUrl(baseUrl);
    }

    private static BearerTokenProvider checkedFixedToken(String accessToken) {
        if (StringUtils.isBlank(accessToken)) {
            throw ErrorContext.iae("Missing Salesforce access token");
        }
        return BearerTokenProvider.fixed(accessToken);
    }

    /**
     * Trims whitespace and strips every trailing slash so paths join with a single slash; for
     * example, "base//" becomes "base". Blank input comes back unchanged.
     */
    private static String normalizeBaseUrl(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        return StringUtils.stripEnd(value.trim(), "/");
    }

    @Override
    public void close() {
        try {
            logger.infoV("Closing Salesforce Data 360 client and connection pool manager.");
            httpClient.close();
            cm.close();
        } catch (Exception e) {
            logger.warn("Failed to close Salesforce Data 360 client", e);
        }
    }

    /**
     * Fetches one data space by id or name from the data-spaces path; a blank identifier is
     * rejected before any request is sent.
     */
    public DataSpaceResponse getDataSpace(String idOrName) throws IOException, URISyntaxException {
        if (StringUtils.isBlank(idOrName)) {
            throw ErrorContext.iae("Missing Salesforce Data 360 data space identifier");
        }
        return handleJsonResp(new HttpGet(
                buildApiUri(DATA_SPACES_CONNECT_PATH + "/" + idOrName, Map.of())), DataSpaceResponse.class);
    }

    public List<Map<String, com.google.gson.JsonElement>> queryAllSqlRows(String sql)
            throws IOException, URISyntaxException, InterruptedException {
        if (StringUtils.isBlank(sql)) {
            throw ErrorContext.iae("Missing Salesforce Data 360 SQL query");
        }

        // The submit reply may already carry a finished status and the first page of rows.
        SubmitQueryResponse submitQueryResponse = submitQuery(sql);
        List<QueryResponseMetadataField> metadata = submitQueryResponse.metadata;
        // A missing status block is treated like a missing queryId, so the dereferences below run
        // only with a non-null status.
        String queryId = submitQueryResponse.status == null ? null : submitQueryResponse.status.queryId;
        if (StringUtils.isBlank(queryId)) {
            throw ErrorContext.ioe("Malformed Salesforce Data 360 response: missing queryId");
        }

        QueryCompletionStatus status = submitQueryResponse.status.completionStatus;
        Double progress = submitQueryResponse.status.progress;
        // Starts empty so that, when the submit reply is already complete and no poll runs, its
        // null rowCount makes the expected count fall back to the submit status.
        QueryStatusResponse getQueryStatusResponse = new QueryStatusResponse();
        BackOff backOff = STATUS_POLL_BACKOFF_STRATEGY.build();
        int consecutiveUnspecifiedPollsCount = 0;
        while (!isQueryComplete(status, progress, queryId)) {
            if (consecutiveUnspecifiedPollsCount >= MAX_CONSECUTIVE_UNSPECIFIED_POLLS) {
                throw ErrorContext.ioef("Salesforce Data 360 query %s remained in %s completionStatus for %d consecutive polls",
                        queryId,
                        status,
                        consecutiveUnspecifiedPollsCount);
            }
            // Each wait comes from the per-query BackOff; a non-positive value means the poll
            // budget is spent.
            long millis = backOff.nextBackOffMillis();
            if (millis <= 0) {
                throw ErrorContext.ioef("Timed out while waiting for Salesforce Data 360 query %s to complete after %d ms",
                        queryId,
                        STATUS_POLL_TIMEOUT_MILLIS);
            }

            // The sleep comes before each poll, so the first status request waits one back-off
            // interval. An interrupt ends the query with InterruptedException.
            Thread.sleep(millis);
            getQueryStatusResponse = getQueryStatus(queryId);
            status = getQueryStatusResponse.completionStatus;
            progress = getQueryStatusResponse.progress;
            consecutiveUnspecifiedPollsCount = status == QueryCompletionStatus.UNSPECIFIED ? consecutiveUnspecifiedPollsCount + 1 : 0;
        }

        List<Map<String, com.google.gson.JsonElement>> rows = new ArrayList<>(toNamedRows(submitQueryResponse.data, metadata));
        // The latest poll's rowCount wins; otherwise the submit status's rowCount is used. Both
        // may be null.
        Integer expectedRowCount = getQueryStatusResponse.rowCount != null
                ? getQueryStatusResponse.rowCount
                : submitQueryResponse.status == null ? null : submitQueryResponse.status.rowCount;
        // Pages by an offset equal to the number of rows held so far. For example, with 2000 rows
        // from the submit and 4500 expected, pages start at 2000 and then 4000, and the 500-row
        // page ends the loop. With no expected count, paging runs until a page comes back empty.
        while (expectedRowCount == null || rows.size() < expectedRowCount) {
            QueryRowsResponse rowsResponseBatch = getRows(queryId, rows.size());
            List<Map<String, com.google.gson.JsonElement>> batchRows = toNamedRows(rowsResponseBatch.data, metadata);
            // An empty page stops paging even if the expected count is not reached; the check
            // below then reports the shortfall.
            if (batchRows.isEmpty()) {
                break;
            }
            rows.addAll(batchRows);
        }
        if (expectedRowCount != null && rows.size() < expectedRowCount) {
            throw ErrorContext.ioef("Incomplete Salesforce Data 360 query result (%s): expected %d rows but got %d",
                    queryId,
                    expectedRowCount,
                    rows.size());
        }
        return rows;
    }

    /**
     * Maps each positional row to a LinkedHashMap keyed by the metadata field names in order. For
     * example, metadata [id, name] and row [7, "a"] give {id=7, name="a"}.
     */
    static List<Map<String, com.google.gson.JsonElement>> toNamedRows(JsonArray data,
                                                                      List<QueryResponseMetadataField> metadata) throws IOException {
        List<Map<String, com.google.gson.JsonElement>> rows = new ArrayList<>();
        // Null or empty data returns an empty list before metadata is checked, so a page with no
        // rows needs no metadata.
        if (data == null || data.isEmpty()) {
            return rows;
        }
        if (metadata == null) {
            throw ErrorContext.ioe("Malformed Salesforce Data 360 response: missing metadata");
        }
        // Field names must be non-blank and unique; otherwise a later value would overwrite an
        // earlier one in the map.
        List<String> fieldNames = new ArrayList<>(metadata.size());
        for (int idx = 0; idx < metadata.size(); idx++) {
            QueryResponseMetadataField fieldMetadata = metadata.get(idx);
            String fieldName = fieldMetadata == null ? null : fieldMetadata.name;
            if (StringUtils.isBlank(fieldName)) {
                throw ErrorContext.ioef("Malformed Salesforce Data 360 response: metadata entry %d is missing field name", idx);
            }
            if (fieldNames.contains(fieldName)) {
                throw ErrorContext.ioef("Malformed Salesforce Data 360 response: duplicate metadata field name %s in positional metadata", fieldName);
            }
            fieldNames.add(fieldName);
        }

        if (fieldNames.isEmpty()) {
            throw ErrorContext.ioe("Malformed Salesforce Data 360 response: positional rows require non-empty metadata with field names");
        }

        for (int rowIdx = 0; rowIdx < data.size(); rowIdx++) {
            com.google.gson.JsonElement row = data.get(rowIdx);
            if (row == null || row.isJsonNull()) {
                throw ErrorContext.ioef("Malformed Salesforce Data 360 response: row %d is null", rowIdx);
            }
            if (!row.isJsonArray()) {
                throw ErrorContext.ioef("Malformed Salesforce Data 360 response: row %d must be a positional array", rowIdx);
            }
            JsonArray rowArray = row.getAsJsonArray();
            // Each row must have exactly one value per field; a row of 3 values against 2 fields
            // fails rather than being cut short.
            if (rowArray.size() != fieldNames.size()) {
                throw ErrorContext.ioef(
                        "Malformed Salesforce Data 360 response: positional row %d has %d values but metadata defines %d fields",
                        rowIdx,
                        rowArray.size(),
                        fieldNames.size());
            }
            Map<String, com.google.gson.JsonElement> namedRow = new LinkedHashMap<>();
            for (int idx = 0; idx < rowArray.size(); idx++) {
                namedRow.put(fieldNames.get(idx), rowArray.get(idx));
            }
            rows.add(namedRow);
        }
        return rows;
    }

    private SubmitQueryResponse submitQuery(String sql) throws IOException, URISyntaxException {
        JsonObject body = new JsonObject();
        // The request body is a JSON object with the single property sql.
        body.addProperty("sql", sql);

        // Every query call targets data space "default" with workload name "dss-workload". Map.of
        // leaves the order of the parameters in the URI unspecified.
        URI uri = buildApiUri(QUERY_CONNECT_PATH,
                Map.of(
                        "dataspace", DEFAULT_DATA_SPACE,
                        "workloadName", DEFAULT_WORKLOAD_NAME));
        HttpPost request = new HttpPost(uri);
        request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));

        // The SQL is whitespace-collapsed and truncated before it reaches the trace log.
        logger.trace(() -> "Submitting Salesforce Data 360 SQL: " + summarizeForLogs(StringUtils.normalizeSpace(sql)));
        return handleJsonResp(request, SubmitQueryResponse.class);
    }

    private QueryStatusResponse getQueryStatus(String queryId) throws IOException, URISyntaxException {
        URI uri = buildApiUri(QUERY_CONNECT_PATH + "/" + queryId,
                Map.of(
                        "dataspace", DEFAULT_DATA_SPACE,
                        "workloadName", DEFAULT_WORKLOAD_NAME));
        return handleJsonResp(new HttpGet(uri), QueryStatusResponse.class);
    }

    private QueryRowsResponse getRows(String queryId, int offset) throws IOException, URISyntaxException {
        // offset skips rows already fetched, and rowLimit caps the page at DEFAULT_ROW_LIMIT.
        URI uri = buildApiUri(QUERY_CONNECT_PATH + "/" + queryId + "/rows",
                Map.of(
                        "dataspace", DEFAULT_DATA_SPACE,
                        "workloadName", DEFAULT_WORKLOAD_NAME,
                        "offset", String.valueOf(offset),
                        "rowLimit", String.valueOf(DEFAULT_ROW_LIMIT)));
        return handleJsonResp(new HttpGet(uri), QueryRowsResponse.class);
    }

    private URI buildApiUri(String path, Map<String, String> queryParams) throws URISyntaxException {
        // baseUrl has no trailing slash and each path starts with one, so they join without a
        // double slash. URIBuilder encodes the parameter values.
        URIBuilder builder = new URIBuilder(baseUrl + path);
        for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
            builder.addParameter(queryParam.getKey(), queryParam.getValue());
        }
        return builder.build();
    }

    /**
     * Fetches the body, then parses it into responseClass. A parse failure is logged with the
     * truncated body and the request URI, then rethrown unchanged.
     */
    private <T> T handleJsonResp(HttpUriRequest request, Class<T> responseClass) throws IOException {
        String responseBody = fetchResponseBody(request);
        try {
            return JSON.parse(responseBody, responseClass);
        } catch (Exception e) {
            logger.error("Error while parsing the response '" + summarizeForLogs(responseBody) + "' when querying " + request.getURI(), e);
            throw e;
        }
    }

    private String fetchResponseBody(HttpUriRequest request) throws IOException {
        // try-with-resources closes the response, which releases its pooled connection even when
        // the status check throws.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // The whole body is read as UTF-8 before the status is checked, so error replies are
            // logged and reported with their content. A missing entity reads as an empty string.
            String body = response.getEntity() == null ? "" : IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            // Every log line and exception message from here on uses this sanitized URI, not the
            // raw one.
            String sanitizedUri = UrlRedactionUtils.sanitizeUrlCredentialsAndParams(request.getURI().toString(), Map.of());
            String summarizedResponseBody = summarizeForLogs(body);
            logger.debugV("Queried %s %s. Got reply: %s", request.getMethod(), sanitizedUri, summarizedResponseBody);
            // Any status outside 200 to 299 fails; for example, 204 passes with its body, while
            // 302 and 404 throw.
            if (status < 200 || status >= 300) {
                logger.errorV("Received error when querying %s httpcode %d", sanitizedUri, status);
                logger.error("Body " + summarizedResponseBody);
                throw new SalesforceData360RequestException(status, summarizedResponseBody,
                        "Salesforce Data 360 request failed with HTTP %d for %s: %s".formatted(status, sanitizedUri, summarizedResponseBody));
            }
            return body;
        }
    }

    private String summarizeForLogs(String body) {
        // Returns null for null input and leaves bodies of up to 4000 characters unchanged. A
        // 4500-character body becomes its first 4000 characters plus "... [truncated]".
        if (body == null) {
            return null;
        }
        if (body.length() <= MAX_LOGGED_RESPONSE_BODY_CHARS) {
            return body;
        }
        return body.substring(0, MAX_LOGGED_RESPONSE_BODY_CHARS) + "... [truncated]";
    }

    /**
     * Completion test for the poll loop. A null status fails at once, and RESULTS_PRODUCED counts
     * as complete only when progress is present and at least 1.0; for example, 0.5 keeps polling.
     */
    private boolean isQueryComplete(QueryCompletionStatus status, Double progress, String queryId) throws IOException {
        if (status == null) {
            throw ErrorContext.ioef("Malformed Salesforce Data 360 response for query %s: missing or unsupported completionStatus", queryId);
        }
        return switch (status) {
            case FINISHED -> true;
            case RESULTS_PRODUCED -> {
                if (progress == null) {
                    throw ErrorContext.ioef("Malformed Salesforce Data 360 response for query %s: missing progress for completionStatus %s", queryId, status);
                }
                yield progress >= 1.0d;
            }
            case RUNNING, UNSPECIFIED -> false;
        };
    }

    /**
     * Shared by all instances under the dku.mira.salesforce category; as a static field it is
     * initialized before any constructor or method can log.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.salesforce");
}
