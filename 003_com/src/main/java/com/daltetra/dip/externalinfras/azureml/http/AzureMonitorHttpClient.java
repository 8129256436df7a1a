/*
 * Fetches metrics for Azure ML online endpoints from the Azure Monitor batch metrics API over a
 * pooled Apache HTTP client. The constructor builds one client with proxy settings, a
 * ten-connection pool and timeouts. getEndpointMetrics_NT builds the query URL, posts the resource
 * ids as JSON and passes the request to execRequest_NT, which attaches a bearer token from
 * getTokenFromCredential, runs the request and parses the JSON reply. Results are keyed by the
 * last segment of each returned resource id. close shuts the client and then its pool, so the
 * instance should not be used afterwards.
 */
package com.daltetra.dip.externalinfras.azureml.http;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMonitor;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.AccessToken;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenRequestContext;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class AzureMonitorHttpClient implements AutoCloseable {
    /**
     * Scope sent with every token request in getTokenFromCredential.
     */
    private static final String AZUREMONITOR_TOKEN_REQUEST_SCOPE =  "https://management.azure.com/.default";

    /**
     * App parameter read on each token request; its value in seconds bounds both each token
     * attempt and the total wait, and falls back to the default below when unset.
     */
    public static final String AZUREMONITOR_MAX_TOKEN_REQUEST_WAIT_SECONDS = "dku.deployer.deployment.azuremonitor.max_token_wait_second";
    public static final long AZUREMONITOR_MAX_TOKEN_REQUEST_WAIT_SECONDS_DEFAULT = 15;

    final CloseableHttpClient httpClient;
    public final TokenCredential credential;

    /**
     * Kept as a field so close can shut the pool after the client.
     */
    private final PoolingHttpClientConnectionManager cm;
    /**
     * connectTimeout and socketTimeout are in milliseconds, as RequestConfig expects; waiting for
     * a free pooled connection is capped at 10000 ms. With 10 total and 10 per route, requests to
     * one regional metrics host can use the whole pool.
     */
    public AzureMonitorHttpClient(ProxySettings proxySettings, TokenCredential credential, int connectTimeout, int socketTimeout) {
        this.credential = credential;
        HttpClientBuilder builder = HttpClientBuilder.create();
        ProxyUtils.applyProxySettings(proxySettings, builder);

        cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);

        RequestConfig rc = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(10000)
                .setSocketTimeout(socketTimeout)
                .build();
        builder.setDefaultRequestConfig(rc);
        builder.setConnectionManager(cm);

        httpClient = builder.build();
    }

    /**
     * Request body for the batch call; its single field carries the full resource ids to query.
     */
    private static class ResourceIdList {
        public List<String> resourceids;

        public ResourceIdList(List<String> resourceids) {
            this.resourceids = resourceids;
        }
    }

    /**
     * Returns one Metric per resource, keyed by endpoint id. Resources whose result is not exactly
     * one successful metric, or whose id does not split into 11 segments, are logged and skipped,
     * so the map can be smaller than the input list or empty. Any exception is logged and rethrown
     * unchanged.
     */
    public Map<String, AzureMonitor.Metric> getEndpointMetrics_NT(String location, String subscriptionId, List<String> endpointFullResourceIds, Instant start, Instant end, String interval, String metricName, String aggregation, @Nullable String filter) throws IOException, URISyntaxException {

        try {
            AzureMLUtils.checkRate("Get Azure Monitor Metrics");
            logger.debugV("Fetching metric '%s' from Azure Monitor for location '%s', subscription '%s', resources ['%s'], from '%s' to '%s', interval '%s', aggregated by '%s', and filtered by '%s'",
                    metricName, location, subscriptionId, endpointFullResourceIds,start,end,interval, aggregation, filter);
            // The location becomes part of the host name; Instant.toString writes start and end as
            // ISO-8601 UTC text.
            URIBuilder builder = new URIBuilder("https://" + location + ".metrics.monitor.azure.com/subscriptions/" + subscriptionId + "/metrics:getBatch")
                .setParameter("interval", interval)
                .setParameter("metricnamespace", "microsoft.machinelearningservices/workspaces/onlineendpoints")
                .setParameter("metricnames", metricName)
                .setParameter("aggregation", aggregation)
                .setParameter("api-version", "2023-05-01-preview")
                .setParameter("starttime", start.toString())
                .setParameter("endtime", end.toString());
            // Null or empty filter leaves the parameter out of the query.
            if (StringUtils.isNotEmpty(filter)) {
                builder.setParameter("filter", filter);
            }
            HttpPost req = new HttpPost(builder.build());
            req.setEntity(JSON.toHttpEntity(new ResourceIdList(endpointFullResourceIds)));
            // The anonymous TypeToken subclass keeps the generic result type available for parsing
            // at runtime.
            AzureMonitor.MetricResultsResponse response = execRequest_NT(req, new TypeToken<AzureMonitor.MetricResultsResponse>() {
            });
            // currently we can request several endpoints, so values is a list of Values. All we need is inside the first element, as we only requested for one metric
            Map<String, AzureMonitor.Metric> metricsByResourceId = new HashMap<>();

            for (AzureMonitor.Values resourceValues : response.values) {
                // A result is accepted only when exactly one metric came back and its errorCode is
                // "Success".
                if (resourceValues.value.size() != 1 || !resourceValues.value.get(0).errorCode.equals("Success")) {
                    logger.error("Error while querying Azure Monitor, query was not successful for resource: " + resourceValues.resourceid);
                    continue;
                }
                AzureMonitor.Metric metric = resourceValues.value.get(0);
                // the endpoint id is the last segment of the full resource id
                String[] endpointSplit = resourceValues.resourceid.split("/");
                // Example:
                // "/subscriptions/S/resourceGroups/G/providers/P/workspaces/W/onlineEndpoints/E"
                // splits on "/" into 11 pieces, the first one empty, and index 10 is "E".
                if (endpointSplit.length != 11) {
                    logger.error("Error while querying Azure Monitor, incorrect returned resource id:" + resourceValues.resourceid);
                    continue;
                }
                String endpointId = endpointSplit[10];
                metricsByResourceId.put(endpointId, metric);
            }
            return metricsByResourceId;
        } catch (Exception e) {
            logger.errorV(e, "Error while retrieving Endpoints metrics from Azure Monitor");
            throw e;
        }
    }

    /**
     * Must be called with no transaction attached. A reply rejected by handleJSONResp surfaces as
     * an IOException carrying the response text.
     */
    private <T> T execRequest_NT(HttpRequestBase requestBase, TypeToken<T> typeToken) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        HttpResponse resp = null;
        try {
            // A new token is requested for every call; nothing is cached here.
            requestBase.setHeader("Authorization", String.format("Bearer %s", getTokenFromCredential()));
            resp = httpClient.execute(requestBase);
            return HTTPClientUtils.handleJSONResp(resp, typeToken, (response) -> new IOException(response.toString()));
        } finally {
            // Draining the entity and releasing the connection return it to the pool; without this
            // the ten connections would be used up and later requests would wait 10 s for a
            // connection and then fail.
            if (Objects.nonNull(resp)) {
                EntityUtils.consume(resp.getEntity());
            }
            requestBase.releaseConnection();
        }
    }

    /**
     * Each attempt times out after maxDuration and is retried up to 5 times, but block also caps
     * the total wait at maxDuration, so with the default of 15 retries only happen within those 15
     * seconds overall. Reading the parameter on each call lets a changed value apply without
     * building a new client.
     */
    private String getTokenFromCredential() {
        TokenRequestContext tokenRequestContext = new TokenRequestContext();
        tokenRequestContext.addScopes(new String[] {AZUREMONITOR_TOKEN_REQUEST_SCOPE});
        long maxDuration = DKUApp.getParams().getLongParam(AZUREMONITOR_MAX_TOKEN_REQUEST_WAIT_SECONDS, AZUREMONITOR_MAX_TOKEN_REQUEST_WAIT_SECONDS_DEFAULT);
        return credential.getToken(tokenRequestContext)
                .timeout(Duration.ofSeconds(maxDuration))
                .retry(5)
                .block(Duration.ofSeconds(maxDuration))
                .getToken();
    }
    /**
     * Closes the client before the pool; any failure is logged rather than rethrown.
     */
    @Override
    public void close() {
        try {
            logger.infoV("Closing Azure Monitor HttpClient and connection pool manager.");
            httpClient.close();
            cm.close();
        } catch (Exception e) {
            logger.error("Unable to close Azure Monitor HttpClient: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Static, so it is set at class load and shared by all instances despite being declared last.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.externalinfras.azureml.utils");
}
