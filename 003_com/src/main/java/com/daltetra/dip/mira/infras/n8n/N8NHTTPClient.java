/*
 * Wraps an Apache HttpClient that sends the n8n API key header, applies proxy settings and
 * timeouts, and draws from a 10-connection pool, then issues GET requests against the workflows
 * and executions endpoints. listWorkflows and listExecutions follow nextCursor page by page, up to
 * 100 pages, and collect every result in memory, while listExecutionsPage fetches one page and
 * leaves pagination to its caller. Every response passes through handleJSONResp, which reads the
 * body, parses it on 200 or 201 and throws IOException on other codes. Callers must close the
 * client, which shuts both the HttpClient and its pool manager.
 */
package com.daltetra.dip.mira.infras.n8n;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Thin read-only HTTP wrapper around the n8n Public REST API v1.
 * <p>
 * Authentication is via the {@code X-N8N-API-KEY} header. Every endpoint used
 * here is read-only: {@code GET /api/v1/workflows} and {@code GET /api/v1/executions}.
 */
public class N8NHTTPClient implements AutoCloseable {
    /**
     * These paths are appended to host with no separator added, so each request URL is the host
     * string followed directly by the path.
     */
    final static String N8N_API_BASE_V1 = "/api/v1";
    final static String LIST_WORKFLOWS = N8N_API_BASE_V1 + "/workflows";
    final static String LIST_EXECUTIONS = N8N_API_BASE_V1 + "/executions";

    final String host;
    /**
     * Built on top of the pool cm; both are released together in close().
     */
    final CloseableHttpClient httpClient;
    private final PoolingHttpClientConnectionManager cm;

    /**
     * @param host           base url of the n8n server
     * @param proxySettings  proxy settings inherited from the connection
     * @param credentials    n8n API key
     * @param connectTimeout connection timeout in ms
     * @param socketTimeout  socket timeout in ms
     */
    public N8NHTTPClient(String host, ProxySettings proxySettings, String credentials, int connectTimeout, int socketTimeout) {
        this.host = host;

        HttpClientBuilder builder = HttpClientBuilder.create();

        // addInterceptorFirst puts this interceptor at the head of the request interceptor chain,
        // ahead of any added later.
        builder.addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        ProxyUtils.applyProxySettings(proxySettings, builder);

        cm = new PoolingHttpClientConnectionManager();
        // With a single target host, the per-route cap equals the total cap, so at most 10
        // requests run at once through this client.
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);

        // connectTimeout bounds both opening a socket and waiting to lease a pooled connection;
        // socketTimeout bounds the wait for data on an open connection. All values are in
        // milliseconds.
        RequestConfig rc = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
        builder.setDefaultRequestConfig(rc);
        // Set as a default header so every request carries the API key without per-request setup.
        builder.setDefaultHeaders(Lists.newArrayList(new BasicHeader("X-N8N-API-KEY", credentials)));

        builder.setConnectionManager(cm);
        this.httpClient = builder.build();
    }

    @Override
    public void close() {
        // Exceptions from closing are logged rather than rethrown, so closing at the end of a
        // try-with-resources block does not mask an earlier exception.
        try {
            logger.infoV("Closing Databricks HttpClient and connection pool manager.");
            this.httpClient.close();
            this.cm.close();
        } catch (Exception e) {
            logger.error("Unable to close Databricks HttpClient: " + ExceptionUtils.getMessageWithCauses(e), e);
        }
    }

    /**
     * List all workflows of the n8n instance, handling cursor-based pagination.
     */
    public List<N8NWorkflow> listWorkflows() throws Exception {
        List<N8NWorkflow> ret = new ArrayList<>();

        String nextCursor = null;
        int currentPage = 0;
        // Caps a listing at 100 pages of up to 100 workflows, so at most 10,000 workflows are
        // returned.
        final int MAX_PAGES = 100;

        do {
            currentPage++;
            URIBuilder uriBuilder = new URIBuilder(new URI(host + LIST_WORKFLOWS))
                    .addParameter("limit", "100");
            // The first request carries no cursor; each later one passes the nextCursor returned
            // by the previous page.
            if (StringUtils.isNotBlank(nextCursor)) {
                logger.traceV("Requesting next workflow page with cursor %s. Current page is %d (starting from 1)", nextCursor, currentPage);
                uriBuilder.addParameter("cursor", nextCursor);
            }
            URI uri = uriBuilder.build();

            // Closing the response after the body is read returns the connection to the pool.
            try (CloseableHttpResponse resp = this.httpClient.execute(new HttpGet(uri))) {
                N8NWorkflow.ListResponse workflows = handleJSONResp(uri.toString(), resp, new TypeToken<N8NWorkflow.ListResponse>() {
                });
                // A null parse result ends the listing but keeps the workflows already collected.
                if (workflows == null) {
                    break;
                }
                if (workflows.data != null) {
                    ret.addAll(workflows.data);
                }
                nextCursor = workflows.nextCursor;
            }
        } while (StringUtils.isNotBlank(nextCursor) && currentPage < MAX_PAGES);

        // The loop ends either on a blank cursor or at the page cap; the warning fires only when
        // the cap was hit with a cursor still pending, meaning results were cut short.
        if (currentPage >= MAX_PAGES && StringUtils.isNotBlank(nextCursor)) {
            logger.warnV("Hit max page limit %d when listing workflows", MAX_PAGES);
        }

        return ret;
    }

    /**
     * List executions of a workflow, handling cursor-based pagination.
     *
     * @param workflowId           filter executions on this workflow id
     * @param sinceExecutionId     executions whose id is not after this one are dropped
     * @param includeData          when true, executions come back with full node run data (large!)
     */
    public List<N8NExecution> listExecutions(@NonNull String workflowId, @Nullable String sinceExecutionId, boolean includeData) throws Exception {
        // Rejected up front so the request never runs without a workflow filter.
        if (StringUtils.isBlank(workflowId)) {
            throw new IllegalArgumentException("workflowId must not be blank");
        }
        List<N8NExecution> ret = new ArrayList<>();

        String nextCursor = null;
        int currentPage = 0;
        final int MAX_PAGES = 100;

        // When sinceExecutionId looks like an integer, compare executions numerically
        // so an id greater than the last fetched one is kept. Otherwise fall back to
        // lexicographic comparison for opaque ids.
        Long sinceIdLong = parseLongOrNull(sinceExecutionId);
        // Numeric mode example: with since "41", execution "42" is kept and "41" and "7" are
        // dropped, while an id such as "abc" parses to null and is kept. Otherwise ids are
        // compared as strings: with since "b7", "b8" is kept and "a9" is dropped.
        boolean useNumericSince = sinceExecutionId != null && sinceIdLong != null;

        do {
            currentPage++;
            URIBuilder uriBuilder = new URIBuilder(new URI(host + LIST_EXECUTIONS))
                    .addParameter("limit", "100")
                    .addParameter("includeData", includeData ? "true" : "false")
                    .addParameter("workflowId", workflowId);
            if (StringUtils.isNotBlank(nextCursor)) {
                logger.traceV("Requesting next execution page with cursor %s. Current page is %d (starting from 1)", nextCursor, currentPage);
                uriBuilder.addParameter("cursor", nextCursor);
            }
            URI uri = uriBuilder.build();

            try (CloseableHttpResponse resp = this.httpClient.execute(new HttpGet(uri))) {
                N8NExecution.ListResponse executions = handleJSONResp(uri.toString(), resp, new TypeToken<N8NExecution.ListResponse>() {
                });
                if (executions == null) {
                    break;
                }
                if (executions.data != null) {
                    for (N8NExecution execution : executions.data) {
                        // Incremental filtering is done on our side.
                        if (sinceExecutionId != null) {
                            if (useNumericSince) {
                                Long execIdLong = parseLongOrNull(execution.id);
                                if (execIdLong != null && execIdLong <= sinceIdLong) {
                                    continue;
                                }
                            } else if (execution.id != null && execution.id.compareTo(sinceExecutionId) <= 0) {
                                continue;
                            }
                        }
                        ret.add(execution);
                    }
                }
                nextCursor = executions.nextCursor;
            }
        } while (StringUtils.isNotBlank(nextCursor) && currentPage < MAX_PAGES);

        if (currentPage >= MAX_PAGES && StringUtils.isNotBlank(nextCursor)) {
            logger.warnV("Hit max page limit %d when listing executions", MAX_PAGES);
        }

        return ret;
    }

    /** Convenience overload: no incremental bound, metadata-only. */
    public List<N8NExecution> listExecutions(@NonNull String workflowId) throws Exception {
        // Passing a null bound keeps every execution, and includeData false requests executions
        // without their run data.
        return listExecutions(workflowId, null, false);
    }

    /**
     * List a single page of executions for a workflow, without automatically following
     * the {@code nextCursor}. Callers drive pagination themselves so they can stop
     * early (e.g. incremental fetch against a known last execution id).
     *
     * Executions are returned in the same order the n8n API produces them.
     */
    public N8NExecution.ListResponse listExecutionsPage(@NonNull String workflowId,
                                                        @Nullable String cursor,
                                                        boolean includeData,
                                                        int limit) throws Exception {
        // Same blank check as listExecutions, so no unfiltered executions request is ever sent.
        if (StringUtils.isBlank(workflowId)) {
            throw new IllegalArgumentException("workflowId must not be blank");
        }
        URIBuilder uriBuilder = new URIBuilder(new URI(host + LIST_EXECUTIONS))
                .addParameter("limit", String.valueOf(limit))
                .addParameter("includeData", includeData ? "true" : "false")
                .addParameter("workflowId", workflowId);
        // A null or blank cursor requests the first page; the caller passes the previous page's
        // nextCursor to get the next one.
        if (StringUtils.isNotBlank(cursor)) {
            logger.traceV("Requesting execution page with cursor %s", cursor);
            uriBuilder.addParameter("cursor", cursor);
        }
        URI uri = uriBuilder.build();

        try (CloseableHttpResponse resp = this.httpClient.execute(new HttpGet(uri))) {
            // Returns the parsed page as is, including its nextCursor; a non-200/201 status
            // surfaces as IOException.
            return handleJSONResp(uri.toString(), resp, new TypeToken<N8NExecution.ListResponse>() {
            });
        }
    }

    private static @Nullable Long parseLongOrNull(@Nullable String value) {
        // Returns null for null, blank, non-numeric or out-of-range input, e.g. "42" gives 42 and
        // "4x2" gives null.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private <T> T handleJSONResp(String requestURI, HttpResponse resp, @NonNull TypeToken<T> typeToken) throws IOException {
        // Passes false, so a 404 throws like any other error status instead of returning null.
        return handleJSONResp(requestURI, resp, typeToken, false);
    }

    private <T> @Nullable T handleJSONResp(String requestURI, HttpResponse resp, @NonNull TypeToken<T> typeToken, boolean handleNotFound) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        // The whole body is read before the status is checked so it can be logged and included in
        // the error message.
        String ret = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        logger.debugV("Queried %s. Got reply: %s", requestURI, ret);
        // Only 200 and 201 are parsed; a parse failure is logged with the raw body and rethrown.
        if (code == 200 || code == 201) {
            try {
                return JSON.parse(ret, typeToken);
            } catch (Exception e) {
                logger.error("Error while parsing the response '" + ret + "' when querying " + requestURI, e);
                throw e;
            }
        } else if (handleNotFound && code == 404) {
            logger.warn("Received Not Found response message when querying " + requestURI + ", httpcode: " + code);
            return null;
        } else {
            logger.error("Received error when querying " + requestURI + " httpcode " + code);
            logger.error("Body " + ret);
            // Any other status becomes an IOException whose message carries the URI, status code
            // and body.
            throw new IOException(String.format("Method '%s' failed with code '%s' and content %s", requestURI, code, ret));
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.databricks.client");

}
