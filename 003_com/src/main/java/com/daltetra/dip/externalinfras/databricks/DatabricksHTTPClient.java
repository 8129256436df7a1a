/*
 * Wraps the Databricks REST API (serving endpoints, MLflow experiments and runs, model versions,
 * workspace objects) behind one pooled Apache HTTP client that carries a bearer token, proxy
 * settings, timeouts and request interceptors. Most public methods build a URI by appending a path
 * constant to host, send one request with an optional JSON body from JSON.toHttpEntity, and hand
 * the response to handleJSONResp. handleJSONResp reads the body, accepts 200 or 201, can turn a
 * 404 into null, and parses the body with a Gson TypeToken. The httpClient and the connection
 * manager cm are shared by every call and are released together by close().
 */
package com.daltetra.dip.externalinfras.databricks;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksExperiment;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServedEntity;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpoint;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetails;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksWorkspaceDirectoryObject;
import com.daltetra.dip.externalinfras.databricks.http.get.DatabricksExperimentMetadataResponse;
import com.daltetra.dip.externalinfras.databricks.http.get.DatabricksListWorkspaceDirectoryResponse;
import com.daltetra.dip.externalinfras.databricks.http.patch.DatabricksUpdateServingEndpointTagsRequest;
import com.daltetra.dip.externalinfras.databricks.http.post.DatabricksCreateServingEndpointRequest;
import com.daltetra.dip.externalinfras.databricks.http.post.DatabricksInvokeServingEndpointRequest;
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
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPatch;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class DatabricksHTTPClient implements AutoCloseable {

    /**
     * Each constant is a path appended verbatim to host; the %s forms are filled with
     * String.format without escaping, so a name with spaces makes new URI throw
     * URISyntaxException.
     */
    final static String DATABRICKS_API_BASE_2_0 = "/api/2.0";
    final static String SERVING_ENDPOINTS = DATABRICKS_API_BASE_2_0 + "/serving-endpoints";
    final static String SERVING_ENDPOINTS_CONFIG = DATABRICKS_API_BASE_2_0 + "/serving-endpoints/%s/config";
    final static String SERVING_ENDPOINTS_TAGS = DATABRICKS_API_BASE_2_0 + "/serving-endpoints/%s/tags";
    final static String LIST_EXPERIMENTS = DATABRICKS_API_BASE_2_0 + "/mlflow/experiments/list";
    final static String GET_EXPERIMENT_BY_NAME = DATABRICKS_API_BASE_2_0 + "/mlflow/experiments/get-by-name";
    final static String DELETE_EXPERIMENT_RUN = DATABRICKS_API_BASE_2_0 + "/mlflow/runs/delete";
    final static String GET_ENDPOINT_METRICS = DATABRICKS_API_BASE_2_0 + "/serving-endpoints/%s/metrics";
    final static String REGISTRY_MODEL_VERSION_DELETE = DATABRICKS_API_BASE_2_0 + "/mlflow/model-versions/delete";
    final static String LIST_WORKSPACE_OBJECTS = DATABRICKS_API_BASE_2_0 + "/workspace/list";
    final static String GET_WORKSPACE_OBJECT = DATABRICKS_API_BASE_2_0 + "/workspace/get-status";
    final static String DATABRICKS_API_BASE_2_1 = "/api/2.1";
    final static String UNITY_CATALOG_MODELS = DATABRICKS_API_BASE_2_1 + "/unity-catalog/models/%s/versions/%s";
    /**
     * This path has no /api/2.0 prefix, so an endpoint named e1 is invoked at host +
     * "/serving-endpoints/e1/invocations".
     */
    final static String INVOKE_ENDPOINT = "/serving-endpoints/%s/invocations";

    /**
     * Prepended as-is to every path: host H gives H/api/2.0/serving-endpoints, so H must hold the
     * scheme and authority for the joined string to parse as a URI.
     */
    final String host;
    final CloseableHttpClient httpClient;

    /**
     * The credentials string becomes a bearer token on every request; both timeouts go into
     * Apache's RequestConfig, which takes milliseconds.
     */
    public DatabricksHTTPClient(String host,
                                ProxySettings proxySettings,
                                String credentials,
                                int connectTimeout,
                                int socketTimeout) {
        this.host = host;

        HttpClientBuilder builder = HttpClientBuilder.create();
        builder.addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        ProxyUtils.applyProxySettings(proxySettings, builder);
        // All requests target the same host, so up to 10 can run at once; an eleventh waits for a
        // pooled connection up to the connection-request timeout.
        cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);
        // connectTimeout is reused as the connection-request timeout, which bounds the wait for a
        // free pooled connection as well as the TCP connect.
        RequestConfig rc = RequestConfig.custom()
            .setConnectTimeout(connectTimeout)
            .setConnectionRequestTimeout(connectTimeout)
            .setSocketTimeout(socketTimeout).build();
        builder.setDefaultRequestConfig(rc);
        builder.addInterceptorFirst(DatabricksUtils.getRateLimitingHttpInterceptor());
        // Set as a default header, so each request built below gets the Authorization header
        // without adding it itself.
        Header header = new BasicHeader("Authorization", String.format("Bearer %s", credentials));
        List<Header> headers = Lists.newArrayList(header);
        builder.setDefaultHeaders(headers);

        // The manager is kept in cm and also handed to the builder, which lets close() shut down
        // the pool explicitly after the client.
        builder.setConnectionManager(cm);

        httpClient = builder.build();
    }

    /**
     * Failures are logged and not rethrown; if httpClient.close() throws, cm.close() is skipped
     * because both share one try block.
     */
    @Override
    public void close() {
        try {
            logger.infoV("Closing Databricks HttpClient and connection pool manager.");
            httpClient.close();
            cm.close();
        } catch (Exception e) {
            logger.error("Unable to close Databricks HttpClient: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Returns null when the server answers 404, because handleNotFound is true; URIBuilder encodes
     * objectPath as the path query parameter.
     */
    @Nullable
    public DatabricksWorkspaceDirectoryObject getWorkspaceObject(@Nonnull String objectPath) throws IOException, URISyntaxException {
        URI uri = new URIBuilder(new URI(host + GET_WORKSPACE_OBJECT))
            .setParameter("path", objectPath)
            .build();
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(uri))) {
            return handleJSONResp(uri.toString(), resp, new TypeToken<DatabricksWorkspaceDirectoryObject>() {}, true);
        }
    }

    /**
     * A missing directory is not tolerated here: a 404 ends in an IOException. The sort relies on
     * the natural ordering of DatabricksWorkspaceDirectoryObject, and a stream sort throws
     * ClassCastException if that type is not Comparable.
     */
    @Nonnull
    public List<DatabricksWorkspaceDirectoryObject> listWorkspaceObjects(@Nonnull String targetDirectoryPath) throws IOException, URISyntaxException {
        URI uri = new URIBuilder(new URI(host + LIST_WORKSPACE_OBJECTS))
            .setParameter("path", targetDirectoryPath)
            .build();
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(uri))) {
            List<DatabricksWorkspaceDirectoryObject> objects = handleJSONResp(uri.toString(), resp, new TypeToken<DatabricksListWorkspaceDirectoryResponse>() {}).objects;
            return objects.stream().sorted().collect(Collectors.toList());
        }
    }

    /**
     * Any status other than 200 or 201 throws IOException; a response without an endpoints field
     * yields the empty list from the wrapper class.
     */
    @Nonnull
    public List<DatabricksServingEndpoint> listServingEndpoints() throws IOException, URISyntaxException {
        URI servingEndpointsList = new URI(host + SERVING_ENDPOINTS);
        try(CloseableHttpResponse resp = httpClient.execute(new HttpGet(servingEndpointsList))) {
            return handleJSONResp(servingEndpointsList.toString(), resp, new TypeToken<DatabricksServingEndpointList>() {}).endpoints;
        }
    }

    /**
     * POSTs the name, served entity and tags as one JSON body and parses the reply into endpoint
     * details; any status but 200 or 201 throws IOException carrying the response body.
     */
    @Nonnull
    public DatabricksServingEndpointDetails createServingEndpoint(String name, DatabricksServedEntity servedEntity, List<SimpleKeyValue> tags) throws IOException, URISyntaxException {
        URI servingEndpointsCreate = new URI(host + SERVING_ENDPOINTS);
        HttpPost req = new HttpPost(servingEndpointsCreate);

        DatabricksCreateServingEndpointRequest body = new DatabricksCreateServingEndpointRequest(name, servedEntity, tags);
        HttpEntity httpEntity = JSON.toHttpEntity(body);
        req.setEntity(httpEntity);
        try(CloseableHttpResponse resp = httpClient.execute(req)) {
            return handleJSONResp(servingEndpointsCreate.toString(), resp, new TypeToken<DatabricksServingEndpointDetails>() {});
        }
    }

    /**
     * PUTs only the config wrapper around servedEntity to the endpoint's config path; the endpoint
     * name is formatted into the path unescaped.
     */
    @Nonnull
    public DatabricksServingEndpointDetails updateServingEndpointConfig(String endpointName, DatabricksServedEntity servedEntity) throws IOException, URISyntaxException {
        URI servingEndpointsUpdate = new URI(host + String.format(SERVING_ENDPOINTS_CONFIG, endpointName));
        HttpPut req = new HttpPut(servingEndpointsUpdate);

        DatabricksCreateServingEndpointRequest.Config body
            = new DatabricksCreateServingEndpointRequest.Config(servedEntity);
        HttpEntity httpEntity = JSON.toHttpEntity(body);
        req.setEntity(httpEntity);
        try(CloseableHttpResponse resp = httpClient.execute(req)) {
            return handleJSONResp(servingEndpointsUpdate.toString(), resp, new TypeToken<DatabricksServingEndpointDetails>() {});
        }
    }

    /**
     * PATCHes the tags request to the endpoint's tags path and returns the parsed reply as a raw
     * JsonElement without mapping it to a type.
     */
    @Nonnull
    public JsonElement updateServingEndpointTags(String endpointName, DatabricksUpdateServingEndpointTagsRequest tagsRequest) throws IOException, URISyntaxException {
        URI servingEndpointsUpdate = new URI(host + String.format(SERVING_ENDPOINTS_TAGS, endpointName));
        HttpPatch req = new HttpPatch(servingEndpointsUpdate);

        HttpEntity httpEntity = JSON.toHttpEntity(tagsRequest);
        req.setEntity(httpEntity);
        try(CloseableHttpResponse resp = httpClient.execute(req)) {
            return handleJSONResp(servingEndpointsUpdate.toString(), resp, new TypeToken<JsonElement>() {});
        }
    }

    /**
     * The name is added as a path segment, so URIBuilder encodes it: the base yields segments api,
     * 2.0, serving-endpoints, and name x becomes .../serving-endpoints/x. A 404 makes
     * handleJSONResp return null, so deleting a missing endpoint completes without error.
     */
    public void deleteServingEndpoint(@Nonnull String name) throws IOException, URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(host + SERVING_ENDPOINTS);
        List<String> pathSegments = uriBuilder.getPathSegments();
        pathSegments.add(name);
        URI servingEndpointDelete = uriBuilder.setPathSegments(pathSegments).build();
        HttpDelete req = new HttpDelete(servingEndpointDelete);
        try(CloseableHttpResponse resp = httpClient.execute(req)) {
            handleJSONResp(servingEndpointDelete.toString(), resp, new TypeToken<Object>() {}, true);
        }
    }

    /**
     * Sends the request object as the JSON body to the invocations path and parses the reply as a
     * JsonObject; statuses other than 200 or 201 throw IOException.
     */
    @Nonnull
    public JsonObject invokeServingEndpoint(String name, DatabricksInvokeServingEndpointRequest request) throws URISyntaxException, IOException {
        URI invokeServingEndpoint = new URI(host + String.format(INVOKE_ENDPOINT, name));
        HttpPost req = new HttpPost(invokeServingEndpoint);
        HttpEntity httpEntity = JSON.toHttpEntity(request);
        req.setEntity(httpEntity);
        try (CloseableHttpResponse resp = httpClient.execute(req)) {
            return handleJSONResp(invokeServingEndpoint.toString(), resp, new TypeToken<JsonObject>() {});
        }
    }

    /**
     * Bypasses handleJSONResp: the status code is not checked and the body is returned as UTF-8
     * text whatever the response code.
     */
    public String getEndpointMonitoringMetrics(String endpointName) throws URISyntaxException, IOException {
        URI endpointMetrics = new URI(host + String.format(GET_ENDPOINT_METRICS, endpointName)) ;
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(endpointMetrics))) {
            return IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Gson instantiates this through its implicit no-arg constructor, so endpoints keeps its
     * empty-list initializer when the JSON omits the field.
     */
    private static class DatabricksServingEndpointList {
        @Nonnull
        public List<DatabricksServingEndpoint> endpoints = new ArrayList<>();
    }

    /**
     * experimentName goes in as the encoded experiment_name query parameter; a 404 returns null
     * rather than throwing.
     */
    @Nullable
    public DatabricksExperimentMetadataResponse getExperimentByName(String experimentName) throws URISyntaxException, IOException {
        URI getExperimentByName = new URIBuilder(new URI(host + GET_EXPERIMENT_BY_NAME))
                .setParameter("experiment_name", experimentName).build();
        try(CloseableHttpResponse resp = httpClient.execute(new HttpGet(getExperimentByName))) {
            return handleJSONResp(getExperimentByName.toString(), resp, new TypeToken<DatabricksExperimentMetadataResponse>() {}, true);
        }
    }

    /**
     * Sends a POST whose body is {"run_id": runId}; a 404 is tolerated and the method returns
     * normally.
     */
    public void deleteExperimentRun(String runId) throws URISyntaxException, IOException {
        URI getExperimentByName = new URI(host + DELETE_EXPERIMENT_RUN);
        HttpPost request = new HttpPost(getExperimentByName);

        JsonObject body = new JsonObject();
        body.addProperty("run_id", runId);
        HttpEntity httpEntity = JSON.toHttpEntity(body);
        request.setEntity(httpEntity);
        try(CloseableHttpResponse resp = httpClient.execute(request)) {
            handleJSONResp(getExperimentByName.toString(), resp, new TypeToken<Object>() {}, true);
        }
    }

    /**
     * Follows next_page_token for at most MAX_PAGES requests, concatenating each page in order.
     * The first request has no token; if the reply holds token T, the second adds page_token=T,
     * and so on until a reply has a blank token or ten pages are done.
     */
    @Nonnull
    public List<DatabricksExperiment> listExperiments() throws IOException, URISyntaxException {
        List<DatabricksExperiment> ret = new ArrayList<>();
        String nextToken = null;
        int currentPage = 0;
        final int MAX_PAGES = 10;
        do {
            currentPage++;
            // Rebuilt each pass so the URI carries only the current page_token; adding a parameter
            // to a reused builder would keep the earlier tokens too.
            URIBuilder uriBuilder = new URIBuilder(new URI(host + LIST_EXPERIMENTS));
            if (StringUtils.isNotBlank(nextToken)) {
                logger.traceV("Requesting next experiment page with token %s. Current page is %d (starting from 1)", nextToken, currentPage);
                uriBuilder.addParameter("page_token", nextToken);
            }

            URI experimentsListURI = uriBuilder.build();
            try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(experimentsListURI))) {
                DatabricksExperimentList parsedResp = handleJSONResp(experimentsListURI.toString(), resp, new TypeToken<DatabricksExperimentList>() {});
                ret.addAll(parsedResp.experiments);
                nextToken = parsedResp.nextPageToken;
            }
        } while (StringUtils.isNotBlank(nextToken) && (currentPage < MAX_PAGES));

        // Both conditions are needed: reaching page 10 is normal if the tenth reply had no token,
        // so the warning fires only when results were cut short.
        if (currentPage >= MAX_PAGES && StringUtils.isNotBlank(nextToken)) {
            logger.warnV("Hit max page limit %d when listing experiments", MAX_PAGES);
        }

        return ret;
    }

    /**
     * Gson fills this through the implicit no-arg constructor, so experiments stays an empty list
     * when a page omits it; a missing token leaves nextPageToken null, which ends the loop.
     */
    private static class DatabricksExperimentList {
        @Nonnull
        public List<DatabricksExperiment> experiments = new ArrayList<>();;
        @SerializedName("next_page_token")
        public String nextPageToken;
    }

    /**
     * Uses the same encoded path-segment build as deleteServingEndpoint and returns null on 404.
     */
    @Nullable
    public DatabricksServingEndpointDetails getServingEndpointDetails(String name) throws IOException, URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(host + SERVING_ENDPOINTS);
        List<String> pathSegments = uriBuilder.getPathSegments();
        pathSegments.add(name);
        URI servingEndpointDetails = uriBuilder.setPathSegments(pathSegments).build();
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(servingEndpointDetails))) {
            return handleJSONResp(servingEndpointDetails.toString(), resp, new TypeToken<DatabricksServingEndpointDetails>() {}, true);
        }
    }

    /**
     * Name and version are formatted into the 2.1 path without encoding; a 404 is ignored, so a
     * missing version leaves nothing to fail.
     */
    public void deleteModelVersionInUnityCatalog(String name, String version) throws IOException, URISyntaxException {
        URI modelVersionDelete = new URI(host + String.format(UNITY_CATALOG_MODELS, name, version));
        HttpDelete req = new HttpDelete(modelVersionDelete);
        try (CloseableHttpResponse resp = httpClient.execute(req)) {
            handleJSONResp(modelVersionDelete.toString(), resp, new TypeToken<Object>() {}, true);
        }
    }

    /**
     * Issues a DELETE with name and version as encoded query parameters rather than a body; a 404
     * is ignored.
     */
    public void deleteModelVersionInRegistry(String name, String version) throws IOException, URISyntaxException {
        URI modelVersionDelete = new URIBuilder(new URI(host + REGISTRY_MODEL_VERSION_DELETE))
            .setParameter("name", name)
            .setParameter("version", version)
            .build();
        HttpDelete req = new HttpDelete(modelVersionDelete);
        try (CloseableHttpResponse resp = httpClient.execute(req)) {
            handleJSONResp(modelVersionDelete.toString(), resp, new TypeToken<Object>() {}, true);
        }
    }

    /**
     * Passes handleNotFound as false, so a 404 is treated like any other error and throws.
     */
    private <T> T handleJSONResp(String requestURI, HttpResponse resp, @Nonnull TypeToken<T> typeToken) throws IOException {
        return handleJSONResp(requestURI, resp, typeToken, false);
    }

    /**
     * The body is read fully before the status check so it can be logged and put in the error
     * message. Only 200 and 201 count as success, so a 204 takes the error path. For example, a
     * 404 with handleNotFound false throws IOException "Method '<uri>' failed with code '404' and
     * content <body>". A parse failure is logged together with the raw body and then rethrown
     * unchanged.
     */
    @Nullable
    private <T> T handleJSONResp(String requestURI, HttpResponse resp, @Nonnull TypeToken<T> typeToken, boolean handleNotFound) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        String ret =  IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        logger.debugV("Queried %s. Got reply: %s", requestURI, ret);
        if(!(code == 200 || code == 201)) {
            if (handleNotFound && code == 404) {
                logger.warn("Received Not Found response message when querying " + requestURI + ", httpcode: " + code);
                return null;
            }
            logger.error("Received error when querying " + requestURI + " httpcode " + code);
            logger.error("Body " + ret);
            throw new IOException(String.format("Method '%s' failed with code '%s' and content %s", requestURI, code, ret));
        } else {
            try {
                return JSON.parse(ret, typeToken);
            } catch (Exception e) {
                logger.error("Error while parsing the response '" + ret + "' when querying " + requestURI, e);
                throw e;
            }
        }
    }

    /**
     * Assigned once in the constructor and closed in close() after the client.
     */
    private final PoolingHttpClientConnectionManager cm;

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.databricks.client");

}
