/*
 * Client for the n8n REST API v1 that sends an API key header with every request and decodes JSON
 * replies into list-response types. One pooled Apache HttpClient serves all calls, and callers
 * must release it through close. listWorkflows and listExecutions follow nextCursor across pages
 * of 100, up to 100 pages, and collect everything into one list. listExecutionsPage returns a
 * single page so that the caller drives the cursor. Every response passes through handleJSONResp,
 * which throws an IOException for any status other than 200 or 201.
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

public class N8NHTTPClient implements AutoCloseable {
    /**
     * These paths are appended to host by plain string concatenation when each URI is built.
     */
    final static String N8N_API_BASE_V1 = "/api/v1";
    final static String LIST_WORKFLOWS = N8N_API_BASE_V1 + "/workflows";
    final static String LIST_EXECUTIONS = N8N_API_BASE_V1 + "/executions";

    final String host;
    final CloseableHttpClient httpClient;
    private final PoolingHttpClientConnectionManager cm;

    /**
     * Timeouts are in milliseconds; this overload reuses the connect timeout as the timeout for
     * waiting on a pooled connection.
     */
    public N8NHTTPClient(String host, ProxySettings proxySettings, String credentials, int connectTimeout, int socketTimeout) {
        this(host, proxySettings, credentials, connectTimeout, socketTimeout, connectTimeout);
    }

    public N8NHTTPClient(String host, ProxySettings proxySettings, String credentials, int connectTimeout, int socketTimeout, int connectionRequestTimeout) {
        this.host = host;
        HttpClientBuilder builder = HttpClientBuilder.create();
        builder.addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        ProxyUtils.applyProxySettings(proxySettings, builder);
        // The pool allows 10 connections in total and 10 per route, so with one host up to 10
        // requests can run at the same time on this client.
        cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);
        RequestConfig rc = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
        builder.setDefaultRequestConfig(rc);
        // The API key is set once as a default header, so every request made through httpClient
        // carries it.
        builder.setDefaultHeaders(Lists.newArrayList(new BasicHeader("X-N8N-API-KEY", credentials)));
        builder.setConnectionManager(cm);
        httpClient = builder.build();
    }

    @Override
    public void close() {
        try {
            logger.infoV("Closing Databricks HttpClient and connection pool manager.");
            httpClient.close();
            cm.close();
        } catch (Exception e) {
            logger.error("Unable to close Databricks HttpClient: " + ExceptionUtils.getMessageWithCauses(e), e);
        }
    }

    /**
     * Collects every workflow across cursor pages, capped at 100 pages of 100 items, which is up
     * to 10000 workflows; past the cap, the partial list is returned with a warning.
     */
    public List<N8NWorkflow> listWorkflows() throws Exception {
        List<N8NWorkflow> ret = new ArrayList<>();
        String nextCursor = null;
        int currentPage = 0;
        final int MAX_PAGES = 100;
        do {
            // The counter is 1 for the first request, and the loop condition stops once it reaches
            // MAX_PAGES.
            currentPage++;
            URIBuilder uriBuilder = new URIBuilder(new URI(host + LIST_WORKFLOWS))
                    .addParameter("limit", "100");
            if (StringUtils.isNotBlank(nextCursor)) {
                logger.traceV("Requesting next workflow page with cursor %s. Current page is %d (starting from 1)", nextCursor, currentPage);
                uriBuilder.addParameter("cursor", nextCursor);
            }
            URI uri = uriBuilder.build();
            try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(uri))) {
                N8NWorkflow.ListResponse workflows = handleJSONResp(uri.toString(), resp, new TypeToken<N8NWorkflow.ListResponse>() {
                });
                // A null parse result ends paging without an error and keeps what was collected so
                // far.
                if (workflows == null) {
                    break;
                }
                if (workflows.data != null) {
                    ret.addAll(workflows.data);
                }
                nextCursor = workflows.nextCursor;
            }
        } while (StringUtils.isNotBlank(nextCursor) && currentPage < MAX_PAGES);
        // Warns only when the loop stopped at the cap while a cursor was still pending.
        if (currentPage >= MAX_PAGES && StringUtils.isNotBlank(nextCursor)) {
            logger.warnV("Hit max page limit %d when listing workflows", MAX_PAGES);
        }
        return ret;
    }

    /**
     * Fetches all pages and filters client-side, dropping executions whose id is at or below
     * sinceExecutionId. The server is not told about the since id.
     */
    public List<N8NExecution> listExecutions(@NonNull String workflowId, @Nullable String sinceExecutionId, boolean includeData) throws Exception {
        if (StringUtils.isBlank(workflowId)) {
            throw new IllegalArgumentException("workflowId must not be blank");
        }
        List<N8NExecution> ret = new ArrayList<>();
        String nextCursor = null;
        int currentPage = 0;
        final int MAX_PAGES = 100;
        // Compares ids numerically when sinceExecutionId parses as a long, and as strings
        // otherwise. For example, with since "9", id "10" is kept numerically but would be skipped
        // as a string, because "10" sorts before "9".
        @Nullable Long sinceIdLong = parseLongOrNull(sinceExecutionId);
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
            try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(uri))) {
                N8NExecution.ListResponse executions = handleJSONResp(uri.toString(), resp, new TypeToken<N8NExecution.ListResponse>() {
                });
                if (executions == null) {
                    break;
                }
                if (executions.data != null) {
                    for (N8NExecution execution : executions.data) {
                        if (sinceExecutionId != null) {
                            if (useNumericSince) {
                                // In numeric mode, an execution whose id is null or not a number
                                // is always kept.
                                Long execIdLong = parseLongOrNull(execution.id);
                                if (execIdLong != null && execIdLong <= sinceIdLong) {
                                    continue;
                                }
                            } else if (execution.id != null && execution.id.compareTo(sinceExecutionId) <= 0) {
                                // Fallback: lexicographic comparison if not all IDs are numeric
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

    /**
     * Convenience overload with no since filter and no execution data.
     */
    public List<N8NExecution> listExecutions(@NonNull String workflowId) throws Exception {
        return listExecutions(workflowId, null, false);
    }

    /**
     * Single request with no filtering and no page cap. The response's nextCursor is left for the
     * caller to pass back in.
     */
    public N8NExecution.ListResponse listExecutionsPage(@NonNull String workflowId, @Nullable String cursor, boolean includeData, int limit) throws Exception {
        if (StringUtils.isBlank(workflowId)) {
            throw new IllegalArgumentException("workflowId must not be blank");
        }
        URIBuilder uriBuilder = new URIBuilder(new URI(host + LIST_EXECUTIONS))
                .addParameter("limit", String.valueOf(limit))
                .addParameter("includeData", includeData ? "true" : "false")
                .addParameter("workflowId", workflowId);
        if (StringUtils.isNotBlank(cursor)) {
            logger.traceV("Requesting execution page with cursor %s", cursor);
            uriBuilder.addParameter("cursor", cursor);
        }
        URI uri = uriBuilder.build();
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(uri))) {
            return handleJSONResp(uri.toString(), resp, new TypeToken<N8NExecution.ListResponse>() {
            });
        }
    }

    /**
     * Returns null instead of throwing when the input is blank or not a valid long.
     */
    private static @Nullable Long parseLongOrNull(@Nullable String value) {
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
        return handleJSONResp(requestURI, resp, typeToken, false);
    }

    /**
     * The whole body is read into memory as UTF-8 before the status is checked, so error bodies
     * can be logged and put into the exception. A 404 returns null only when handleNotFound is
     * set; every caller in this class uses the three-argument form, so a 404 throws.
     */
    private <T> @Nullable T handleJSONResp(String requestURI, HttpResponse resp, @NonNull TypeToken<T> typeToken, boolean handleNotFound) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        String ret = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        logger.debugV("Queried %s. Got reply: %s", requestURI, ret);
        if (code != 200 && code != 201) {
            if (handleNotFound && code == 404) {
                logger.warn("Received Not Found response message when querying " + requestURI + ", httpcode: " + code);
                return null;
            }
            logger.error("Received error when querying " + requestURI + " httpcode " + code);
            logger.error("Body " + ret);
            throw new IOException(String.format("Method '%s' failed with code '%s' and content %s", requestURI, code, ret));
        }
        // Parse failures are logged together with the raw body and then rethrown unchanged.
        try {
            return JSON.parse(ret, typeToken);
        } catch (Exception e) {
            logger.error("Error while parsing the response '" + ret + "' when querying " + requestURI, e);
            throw e;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.databricks.client");
}
