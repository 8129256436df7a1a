/*
 * Talks to an MLflow trace HTTP API. It builds one pooled Apache HttpClient that sends a bearer
 * Authorization header by default, then uses it to POST trace searches and GET single traces.
 * searchTracesV3 calls searchTracesV3Page in a loop, carrying each page token forward. Both fetch
 * paths pass the response to handleJSONResp, which rejects status codes other than 200 and 201 and
 * parses the body into the type given by a Gson TypeToken. The client owns the connection pool, so
 * callers close it once requests are done.
 */
package com.daltetra.dip.mira.mlflow.tracing;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.Header;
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
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public class MLflowTracesClient implements AutoCloseable {

    static final String API_BASE_2_0 = "/api/2.0";
    /**
     * Default base path used by the five-argument constructor; a search then goes to host + this
     * base + "/search".
     */
    static final String DEFAULT_TRACE_API_BASE = "/api/3.0/mlflow/traces";

    /**
     * Caps how many pages searchTracesV3 fetches, so a server that keeps returning tokens yields
     * at most 10 pages of traces.
     */
    private static final int MAX_PAGES = 10;

    /**
     * Joined to the base path by plain string concatenation, so it is expected to carry no
     * trailing slash.
     */
    final String host;
    // Trace API base path, appended to the host.
    final String traceApiBase;
    final CloseableHttpClient httpClient;
    /**
     * Kept as a field so close() can shut the pool down after the client.
     */
    private final PoolingHttpClientConnectionManager cm;

    /**
     * Test entry point, prints the fetched traces
     * Usage: MLflowTracesClient <host> <token> <experimentId> [maxResults]
     */
    public static void main(String[] args) throws Exception {
        // With fewer than three arguments, prints usage and exits with status 1.
        if (args.length < 3) {
            System.err.println(
                    "Usage: MLflowTracesClient <host> <token> <experimentId> [maxResults]");
            System.err.println(
                    "Example: MLflowTracesClient https://my-workspace.cloud.databricks.com dapi... 12345 50");
            System.exit(1);
        }

        String host = args[0];
        String token = args[1];
        String experimentId = args[2];
        // Stays null unless a fourth argument is given; a non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        Integer maxResults = null;

        if (args.length >= 4) {
            maxResults = Integer.valueOf(args[3]);
        }

        var request = new SearchTracesV3Request();
        var location = new TraceLocation();

        location.type = "MLFLOW_EXPERIMENT";
        location.mlflowExperiment = new MlflowExperimentLocation();
        location.mlflowExperiment.experimentId = experimentId;

        request.locations.add(location);
        request.maxResults = maxResults;

        // No proxy, and 60000 ms for both timeouts; try-with-resources closes the client and pool
        // after printing.
        try (MLflowTracesClient client = new MLflowTracesClient(host, null, token, 60000, 60000)) {
            List<TraceInfoV3> traces = client.searchTracesV3(request);
            System.out.println("Fetched traces: " + traces.size());
            System.out.println(JSON.prettyLog(traces));
        }
    }

    public MLflowTracesClient(
            String host,
            ProxySettings proxySettings,
            String credentials,
            int connectTimeout,
            int socketTimeout) {
        this(host, DEFAULT_TRACE_API_BASE, proxySettings, credentials, connectTimeout, socketTimeout);
    }

    public MLflowTracesClient(
            String host,
            String traceApiBase,
            ProxySettings proxySettings,
            String credentials,
            int connectTimeout,
            int socketTimeout) {
        this.host = host;
        this.traceApiBase = traceApiBase;
        HttpClientBuilder builder = HttpClientBuilder.create();
        // Added first so it runs before any other request interceptor.
        builder.addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        ProxyUtils.applyProxySettings(proxySettings, builder);
        // 10 total and 10 per route, so requests to the single host can use the whole pool.
        this.cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);
        // The connect timeout also bounds how long a request waits to lease a connection from the
        // pool.
        RequestConfig rc = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
        builder.setDefaultRequestConfig(rc);

        Header header = new BasicHeader("Authorization", String.format("Bearer %s", credentials));
        List<Header> headers = Lists.newArrayList(header);

        builder.setDefaultHeaders(headers);
        builder.setConnectionManager(cm);
        this.httpClient = builder.build();
    }

    @Override
    public void close() {
        // Failures while closing are logged, not thrown, so close() does not propagate exceptions.
        try {
            logger.infoV("Closing MLflow Traces HttpClient and connection pool manager.");
            httpClient.close();
            cm.close();
        } catch (Exception e) {
            logger.error("Unable to close MLflow Traces HttpClient: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public @NonNull List<TraceInfoV3> searchTracesV3(@NonNull SearchTracesV3Request request)
            throws IOException, URISyntaxException {
        List<TraceInfoV3> ret = new ArrayList<>();
        // Starting from the caller's pageToken lets a search resume partway through a result set.
        String nextToken = request.pageToken;
        int currentPage = 0;

        // do-while guarantees at least one page is fetched, even when the starting token is blank.
        do {
            currentPage++;
            var pageRequest = SearchTracesV3Request.copyWithPageToken(request, nextToken);
            SearchTracesV3Response parsedResp = this.searchTracesV3Page(pageRequest);

            // A page whose traces list is null adds nothing but still supplies its next token.
            if (parsedResp.traces != null) {
                ret.addAll(parsedResp.traces);
            }

            // Loop ends on a null or blank token or after MAX_PAGES; if every page returns a
            // token, pages 1 to 10 are fetched and currentPage reaching 10 stops it.
            nextToken = parsedResp.nextPageToken;
        } while (StringUtils.isNotBlank(nextToken) && currentPage < MAX_PAGES);

        // Warns only when the cap, not an exhausted token, ended the loop, meaning the returned
        // list is partial.
        if ((currentPage >= MAX_PAGES) && StringUtils.isNotBlank(nextToken)) {
            logger.warnV("Hit max page limit %d when searching traces", MAX_PAGES);
        }

        return ret;
    }

    public @NonNull SearchTracesV3Response searchTracesV3Page(@NonNull SearchTracesV3Request request)
            throws IOException, URISyntaxException {
        // Built from raw strings, so characters illegal in a URI raise URISyntaxException before
        // any request is sent.
        URI searchURI = new URI(host + traceApiBase + "/search");
        HttpPost httpRequest = new HttpPost(searchURI);
        HttpEntity httpEntity = JSON.toHttpEntity(request);

        httpRequest.setEntity(httpEntity);

        // Closing the response after handleJSONResp has read the body releases the connection back
        // to the pool.
        try (CloseableHttpResponse resp = httpClient.execute(httpRequest)) {
            return handleJSONResp(searchURI.toString(), resp, new TypeToken<SearchTracesV3Response>() {
            });
        }
    }

    public @NonNull Trace getTrace(@NonNull String traceId, boolean allowPartial) throws IOException, URISyntaxException {
        // The trace id is appended to the path as given, without encoding.
        URIBuilder uriBuilder = new URIBuilder(new URI(host + traceApiBase + "/" + traceId));
        // The parameter is only added when true; false sends none.
        if (allowPartial) {
            uriBuilder.addParameter("allow_partial", "true");
        }
        URI uri = uriBuilder.build();
        logger.info("Execute " + uri);
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(uri))) {
            GetTraceResponse parsedResp =
                    handleJSONResp(uri.toString(), resp, new TypeToken<GetTraceResponse>() {
                    });
            return parsedResp.trace;
        }
    }

    private <T> T handleJSONResp(
            String requestURI,
            HttpResponse resp,
            @NonNull TypeToken<T> typeToken)
            throws IOException {
        // The body is read in full before the status check, so error logs and the exception carry
        // the server's reply.
        int code = resp.getStatusLine().getStatusCode();
        String ret = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        logger.debugV("Queried %s. Got reply: %s", requestURI, ret);

        // Only 200 and 201 count as success; a 204 or 404, for example, throws IOException with
        // the URI, code and body.
        if (code != 200 && code != 201) {
            logger.error("Received error when querying " + requestURI + " httpcode " + code);
            logger.error("Body " + ret);
            throw new IOException(String.format("Method '%s' failed with code '%s' and content %s", requestURI, code, ret));
        }

        // Parse failures are logged with the raw body and rethrown unchanged.
        try {
            return JSON.parse(ret, typeToken);
        } catch (Exception e) {
            logger.error("Error while parsing the response '" + ret + "' when querying " + requestURI, e);
            throw e;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.mlflow.tracing.client");
}
