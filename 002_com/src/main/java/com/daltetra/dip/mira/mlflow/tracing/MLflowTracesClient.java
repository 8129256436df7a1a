/*
 * Reads MLflow traces over its REST API through a pooled HTTP client that adds a bearer token to
 * every request. Constructors chain to the last one, filling in the default trace API base, a
 * fixed token provider or a connection-request timeout equal to the connect timeout.
 * searchTracesV3 pages through searchTracesV3Page up to a page limit, and getTrace, getTraceInfoV3
 * and getTraceArtifact each fetch one trace. Every HTTP reply goes through handleJSONResp, which
 * accepts only status 200 or 201 and parses the JSON body. main is a command-line driver that
 * prints every trace of one experiment.
 */
package com.daltetra.dip.mira.mlflow.tracing;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.BearerTokenProvider;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Directly uses MlFlow's REST API to fetch MLFlow traces
 */
public class MLflowTracesClient implements AutoCloseable {
    static final String API_BASE_2_0 = "/api/2.0";
    /**
     * Prefix appended to host for the search, trace and trace-info calls unless a constructor is
     * given another base; getTraceArtifact does not use it.
     */
    static final String DEFAULT_TRACE_API_BASE = "/api/3.0/mlflow/traces";
    /**
     * Cap on the pages fetched by searchTracesV3; main pages on its own and does not apply it.
     */
    private static final int MAX_PAGES = 10;

    /**
     * Arguments are host, token, experiment ID and an optional page size that defaults to 100;
     * with fewer than three arguments it prints usage and exits with status 1. A non-numeric
     * fourth argument makes Integer.valueOf throw NumberFormatException.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: MLflowTracesClient <host> <token> <experimentId> [maxResults]");
            System.err.println("Example: MLflowTracesClient https://my-workspace.cloud.databricks.com dapi... 12345 50");
            System.exit(1);
        }

        String host = args[0];
        String token = args[1];
        String experimentId = args[2];
        Integer maxResults = null;
        if (args.length >= 4) {
            maxResults = Integer.valueOf(args[3]);
        }

        // Builds a search over one MLflow experiment, ordered newest first by timestamp.
        SearchTracesV3Request request = new SearchTracesV3Request();
        TraceLocation location = new TraceLocation();
        location.type = "MLFLOW_EXPERIMENT";
        location.mlflowExperiment = new MlflowExperimentLocation();
        location.mlflowExperiment.experimentId = experimentId;
        request.locations.add(location);
        request.orderBy.add("timestamp_ms DESC");
        request.maxResults = maxResults == null ? 100 : maxResults;

        // No proxy, and 60-second connect and socket timeouts; try-with-resources closes the
        // client and its pool at the end.
        try (MLflowTracesClient client = new MLflowTracesClient(host, null, token, 60000, 60000)) {
            String nextPageToken = null;
            int pageNumber = 0;
            int traceCount = 0;

            // Repeats until the server returns a blank page token, with no page cap, each time
            // copying the base request with the latest token.
            do {
                pageNumber++;
                // Search traces
                final SearchTracesV3Response searchResponse = client.searchTracesV3Page(SearchTracesV3Request.copyWithPageToken(request, nextPageToken));
                System.out.println("SearchTracesV3 response, page " + pageNumber + ":");
                System.out.println(JSON.prettyLog(searchResponse));

                // Get trace info and artifact for each result
                for (TraceInfoV3 trace : searchResponse.traces) {
                    if (StringUtils.isBlank(trace.traceId)) {
                        System.out.println("Skipping SearchTracesV3 result without a trace_id.");
                        continue;
                    }

                    traceCount++;
                    // Get trace info
                    final Trace traceInfo = client.getTraceInfoV3(trace.traceId);
                    System.out.println("GetTraceInfoV3 response for trace " + trace.traceId + ":");
                    System.out.println(JSON.prettyLog(traceInfo));

                    // Artifact failures are printed and the loop continues, whereas an exception
                    // from getTraceInfoV3 ends the run.
                    try {
                        final TraceArtifact traceArtifact = client.getTraceArtifact(trace.traceId);
                        System.out.println("get-trace-artifact response for trace " + trace.traceId + ":");
                        System.out.println(JSON.prettyLog(traceArtifact));
                    } catch (Exception e) {
                        System.out.println("get-trace-artifact failed for trace " + trace.traceId + ": " + ExceptionUtils.getMessageWithCauses(e));
                    }
                }

                nextPageToken = searchResponse.nextPageToken;
            } while (StringUtils.isNotBlank(nextPageToken));

            System.out.println("Fetched " + traceCount + " trace(s).");
        }
    }

    /**
     * credentials is used as a fixed bearer token through BearerTokenProvider.fixed.
     */
    public MLflowTracesClient(String host, ProxySettings proxySettings, String credentials,
                              int connectTimeout, int socketTimeout) {
        this(host, DEFAULT_TRACE_API_BASE, proxySettings, credentials, connectTimeout, socketTimeout);
    }

    public MLflowTracesClient(String host, String traceApiBase, ProxySettings proxySettings,
                              String credentials, int connectTimeout, int socketTimeout) {
        this(host, traceApiBase, proxySettings, BearerTokenProvider.fixed(credentials), connectTimeout, socketTimeout);
    }

    public MLflowTracesClient(String host, ProxySettings proxySettings,
                              BearerTokenProvider tokenProvider, int connectTimeout, int socketTimeout) {
        this(host, DEFAULT_TRACE_API_BASE, proxySettings, tokenProvider, connectTimeout, socketTimeout);
    }

    public MLflowTracesClient(String host, String traceApiBase, ProxySettings proxySettings,
                              BearerTokenProvider tokenProvider, int connectTimeout, int socketTimeout) {
        // The connect timeout is reused as the limit on waiting for a connection from the pool.
        this(host, traceApiBase, proxySettings, tokenProvider, connectTimeout, socketTimeout, connectTimeout);
    }

    public MLflowTracesClient(String host, ProxySettings proxySettings,
                              BearerTokenProvider tokenProvider, int connectTimeout, int socketTimeout, int connectionRequestTimeout) {
        this(host, DEFAULT_TRACE_API_BASE, proxySettings, tokenProvider, connectTimeout, socketTimeout,
                connectionRequestTimeout);
    }

    public MLflowTracesClient(String host, String traceApiBase, ProxySettings proxySettings,
                              BearerTokenProvider tokenProvider, int connectTimeout, int socketTimeout, int connectionRequestTimeout) {
        this.host = host;
        this.traceApiBase = traceApiBase;

        final HttpClientBuilder builder = HttpClientBuilder.create();

        builder.addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        ProxyUtils.applyProxySettings(proxySettings, builder);
        // Pool of 10 connections in total and 10 per route, so all 10 can go to a single host; an
        // eleventh concurrent request waits up to connectionRequestTimeout for a free connection.
        cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);
        RequestConfig rc = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .setSocketTimeout(socketTimeout).build();
        builder.setDefaultRequestConfig(rc);
        // Added with addInterceptorFirst, like the performance marker, so the token is applied to
        // every request this client sends.
        builder.addInterceptorFirst(tokenProvider.asRequestInterceptor());
        builder.setConnectionManager(cm);
        httpClient = builder.build();
    }

    @Override
    public void close() {
        // Closes the client and then the pool; any failure is logged rather than thrown.
        try {
            logger.infoV("Closing MLflow Traces HttpClient and connection pool manager.");

            httpClient.close();
            cm.close();
        } catch (Exception e) {
            logger.error("Unable to close MLflow Traces HttpClient: " + ExceptionUtils.getMessageWithCauses(e), e);
        }
    }


    /**
     * Collects traces across pages, starting from request.pageToken and following nextPageToken
     * until it is blank or MAX_PAGES pages have been fetched. Example: if the server always
     * returns a token, pages 1 through 10 are fetched, the loop stops with currentPage at 10, and
     * the warning is logged. If page 10 comes back without a token, no warning is logged. Pages
     * with null traces add nothing.
     */
    public @NonNull List<TraceInfoV3> searchTracesV3(@NonNull SearchTracesV3Request request) throws IOException, URISyntaxException {
        List<TraceInfoV3> ret = new ArrayList<>();
        String nextToken = request.pageToken;
        int currentPage  = 0;
        do {
            currentPage++;
            SearchTracesV3Request pageRequest = SearchTracesV3Request.copyWithPageToken(request, nextToken);
            SearchTracesV3Response parsedResp = searchTracesV3Page(pageRequest);
            if (parsedResp.traces != null) {
                ret.addAll(parsedResp.traces);
            }

            nextToken = parsedResp.nextPageToken;
        } while (StringUtils.isNotBlank(nextToken) && currentPage < MAX_PAGES);

        if (currentPage >= MAX_PAGES && StringUtils.isNotBlank(nextToken)) {
            logger.warnV("Hit max page limit %d when searching traces", MAX_PAGES);
        }

        return ret;
    }

    /**
     * POSTs the request as JSON to host + traceApiBase + "/search" and returns a single page. host
     * is concatenated as it is, so a trailing slash on it gives a double slash in the path.
     */
    public @NonNull SearchTracesV3Response searchTracesV3Page(@NonNull SearchTracesV3Request request) throws IOException, URISyntaxException {
        // This endpoint searches for traces matching specified criteria, with support for pagination and ordering of results.
        final URI searchURI = new URI(host + traceApiBase + "/search");
        final HttpPost httpRequest = new HttpPost(searchURI);
        final HttpEntity httpEntity = JSON.toHttpEntity(request);
        httpRequest.setEntity(httpEntity);

        // The body is read inside handleJSONResp before try-with-resources closes the response,
        // which returns the connection to the pool.
        try(CloseableHttpResponse resp = httpClient.execute(httpRequest)) {
            return handleJSONResp(searchURI.toString(), resp, new TypeToken<SearchTracesV3Response>() {});
        }
    }

    /**
     * @param allowPartial if true, the allow_partial parameter is added to the request
     */
    public com.daltetra.dip.mira.mlflow.tracing.@NonNull Trace getTrace(@NonNull String traceId, boolean allowPartial) throws IOException, URISyntaxException {
        // traceId is joined into the path without encoding, so characters illegal in a URI make
        // the URI constructor throw URISyntaxException; allow_partial is added only when
        // requested.
        final URIBuilder uriBuilder = new URIBuilder(new URI(host + traceApiBase + "/" + traceId));
        if (allowPartial) {
            uriBuilder.addParameter("allow_partial", "true");
        }

        final URI uri = uriBuilder.build();
        logger.info("Execute " + uri);
        try(CloseableHttpResponse resp = httpClient.execute(new HttpGet(uri))) {
            GetTraceResponse parsedResp = handleJSONResp(uri.toString(), resp, new TypeToken<GetTraceResponse>() {});
            return parsedResp.trace;
        }
    }

    /**
     * Same request as getTrace without allow_partial, returning the trace member of the reply.
     */
    public com.daltetra.dip.mira.mlflow.tracing.@NonNull Trace getTraceInfoV3(@NonNull String traceId) throws IOException, URISyntaxException {
        final URI uri = new URI(host + traceApiBase + "/" + traceId);
        logger.info("Execute " + uri);
        try(CloseableHttpResponse resp = httpClient.execute(new HttpGet(uri))) {
            GetTraceResponse parsedResp = handleJSONResp(uri.toString(), resp, new TypeToken<GetTraceResponse>() {});
            return parsedResp.trace;
        }
    }

    /**
     * Uses a fixed /api/3.0 artifact path, independent of traceApiBase, and passes the ID as the
     * request_id query parameter, which URIBuilder encodes.
     */
    public @NonNull TraceArtifact getTraceArtifact(@NonNull String traceId) throws IOException, URISyntaxException {
        final URI uri = new URIBuilder(new URI(host + "/api/3.0/mlflow/get-trace-artifact"))
                .addParameter("request_id", traceId).build();
        logger.info("Execute " + uri);

        try(CloseableHttpResponse resp = httpClient.execute(new HttpGet(uri))) {
            return handleJSONResp(uri.toString(), resp, new TypeToken<TraceArtifact>() {});
        }
    }

    /**
     * Reads the whole body as UTF-8 before checking the status, so an error can include it. Only
     * 200 and 201 count as success; anything else, such as 204 or 404, raises an IOException
     * carrying the URI, the code and the body.
     */
    private <T> T handleJSONResp(String requestURI, HttpResponse resp, @NonNull TypeToken<T> typeToken) throws IOException {
        final int code = resp.getStatusLine().getStatusCode();
        final String ret = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        logger.debugV("Queried %s. Got reply: %s", requestURI, ret);

        if (code != 200 && code != 201) {
            logger.error("Received error when querying " + requestURI + " httpcode " + code);
            logger.error("Body " + ret);
            throw new IOException(String.format("Method '%s' failed with code '%s' and content %s", requestURI, code, ret));
        }

        // Parse failures are logged together with the raw body and rethrown unchanged.
        try {
            return JSON.parse(ret, typeToken);
        } catch (Exception e) {
            logger.error("Error while parsing the response '" + ret  + "' when querying " + requestURI, e);
            throw e;
        }
    }

    /**
     * host and traceApiBase are joined directly into each request URL, with no separator added.
     */
    final String host;
    final String traceApiBase;
    final CloseableHttpClient httpClient;
    /**
     * Kept alongside the client so close can shut the pool down explicitly.
     */
    private final PoolingHttpClientConnectionManager cm;

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.mlflow.tracing.client");
}
