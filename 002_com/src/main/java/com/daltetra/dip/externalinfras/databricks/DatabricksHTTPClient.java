/*
 * Wraps a pooled HTTP client that calls a Databricks workspace REST API for serving endpoints,
 * vector-search indexes (called AI Search here), MLflow experiments, runs, logged models and model
 * versions, workspace objects, apps, supervisor agents and knowledge assistants. Most public
 * methods append a path constant to host, send one request or a bounded loop of page requests
 * through the shared httpClient, and pass the response to handleJSONResp. handleJSONResp reads the
 * body and turns the HTTP status into a parsed value, a null or an IOException. Authentication,
 * rate limiting, request marking and timeouts are set once in the constructor, so no request
 * method adds headers or timeouts itself. The instance owns its client and connection pool until
 * close is called.
 */
package com.daltetra.dip.externalinfras.databricks;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksApp;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksAppDeployment;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksExperiment;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksKnowledgeAssistant;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksLoggedModel;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServedEntity;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpoint;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetails;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksSupervisorAgent;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksWorkspaceDirectoryObject;
import com.daltetra.dip.externalinfras.databricks.http.get.DatabricksExperimentMetadataResponse;
import com.daltetra.dip.externalinfras.databricks.http.get.DatabricksListWorkspaceDirectoryResponse;
import com.daltetra.dip.externalinfras.databricks.http.patch.DatabricksUpdateServingEndpointTagsRequest;
import com.daltetra.dip.externalinfras.databricks.http.post.DatabricksCreateServingEndpointRequest;
import com.daltetra.dip.externalinfras.databricks.http.post.DatabricksInvokeServingEndpointRequest;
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
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPatch;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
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

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Implements AutoCloseable so it can sit in a try-with-resources block; every request method uses
 * the same httpClient and pool, so none of them may be called after close.
 */
public class DatabricksHTTPClient implements AutoCloseable {

    /**
     * handleJSONResp logs each request URI together with the full response body at debug level
     * through this logger, and logs errors here before throwing.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.databricks.client");

    /* Base Path */
    static final String DATABRICKS_API_BASE_2_0 = "/api/2.0";

    /* Serving Endpoints */
    static final String SERVING_ENDPOINTS = DATABRICKS_API_BASE_2_0 + "/serving-endpoints";
    /**
     * The %s is filled by String.format with the endpoint name inserted into the path as it is, so
     * "my-ep" gives /api/2.0/serving-endpoints/my-ep/config.
     */
    static final String SERVING_ENDPOINTS_CONFIG = SERVING_ENDPOINTS + "/%s/config";
    static final String SERVING_ENDPOINTS_TAGS = SERVING_ENDPOINTS + "/%s/tags";
    /**
     * Used by listExperiments, which pages through it with a page_token query parameter.
     */
    static final String LIST_EXPERIMENTS = DATABRICKS_API_BASE_2_0 + "/mlflow/experiments/list";
    static final String GET_EXPERIMENT_BY_NAME = DATABRICKS_API_BASE_2_0 + "/mlflow/experiments/get-by-name";
    static final String DELETE_EXPERIMENT_RUN = DATABRICKS_API_BASE_2_0 + "/mlflow/runs/delete";
    static final String GET_ENDPOINT_METRICS = SERVING_ENDPOINTS + "/%s/metrics";
    /**
     * Called with DELETE and name and version as query parameters, unlike the Unity Catalog
     * variant, which carries them in the path.
     */
    static final String REGISTRY_MODEL_VERSION_DELETE = DATABRICKS_API_BASE_2_0 + "/mlflow/model-versions/delete";
    static final String LIST_WORKSPACE_OBJECTS = DATABRICKS_API_BASE_2_0 + "/workspace/list";
    static final String GET_WORKSPACE_OBJECT = DATABRICKS_API_BASE_2_0 + "/workspace/get-status";
    static final String AI_SEARCH_ENDPOINTS = DATABRICKS_API_BASE_2_0 + "/vector-search/endpoints";
    static final String AI_SEARCH_INDEXES = DATABRICKS_API_BASE_2_0 + "/vector-search/indexes";
    static final String APPS = DATABRICKS_API_BASE_2_0 + "/apps";
    /**
     * APP_DEPLOYMENTS takes only the app name; APP_DEPLOYMENT on the next line takes the app name
     * first and then the deployment id, in that order of format arguments.
     */
    static final String APP_DEPLOYMENTS = APPS + "/%s/deployments";
    static final String APP_DEPLOYMENT = APPS + "/%s/deployments/%s";
    /* Logged Models */
    static final String SEARCH_LOGGED_MODELS = DATABRICKS_API_BASE_2_0 + "/mlflow/logged-models/search";
    /* IAM v2 */
    static final String IAM_V2_BASE = "/api/2.0/identity";
    /**
     * The principal id is formatted straight into the last path segment; an optional view query
     * parameter is added later by getWorkspaceAccessDetailsForPrincipal.
     */
    static final String WORKSPACE_ACCESS_DETAILS = IAM_V2_BASE + "/workspaceAccessDetails/%s";

    /* Base path */
    static final String DATABRICKS_API_BASE_2_1 = "/api/2.1";
    /* ML Models */
    static final String UNITY_CATALOG_MODELS = DATABRICKS_API_BASE_2_1 + "/unity-catalog/models/%s/versions/%s";
    /* Serving Endpoints */
    static final String INVOKE_ENDPOINT = "/serving-endpoints/%s/invocations";
    /**
     * Like INVOKE_ENDPOINT, this path has no /api version prefix, so it resolves directly under
     * the host root instead of under DATABRICKS_API_BASE_2_0.
     */
    static final String RESPONSES_ENDPOINT = "/serving-endpoints/responses";

    /* Supervisor Agents */
    static final String SUPERVISOR_AGENTS = DATABRICKS_API_BASE_2_1 + "/supervisor-agents";

    /* Knowledge Assistants */
    static final String KNOWLEDGE_ASSISTANTS = DATABRICKS_API_BASE_2_1 + "/knowledge-assistants";

    /**
     * Each request URI is built by plain string concatenation of this value and an API path. It
     * therefore needs the scheme and authority, and a trailing slash would put a doubled slash
     * before the path.
     */
    final String host;
    /**
     * One client is shared by all requests; its interceptors and default RequestConfig apply to
     * every call made below.
     */
    final CloseableHttpClient httpClient;
    /**
     * Kept as a field so that close can shut the pool down after the client.
     */
    private final PoolingHttpClientConnectionManager cm;

    /**
     * Convenience form that wraps a fixed credential string as the bearer token provider; every
     * request then carries the same token.
     */
    public DatabricksHTTPClient(String host,
                                ProxySettings proxySettings,
                                String credentials,
                                int connectTimeout,
                                int socketTimeout) {
        this(host, proxySettings, BearerTokenProvider.fixed(credentials), connectTimeout, socketTimeout);
    }

    /**
     * Delegates with connectTimeout reused as the connection request timeout, the wait for a free
     * connection from the pool.
     */
    public DatabricksHTTPClient(String host,
                                ProxySettings proxySettings,
                                BearerTokenProvider tokenProvider,
                                int connectTimeout,
                                int socketTimeout) {
        this(host, proxySettings, tokenProvider, connectTimeout, socketTimeout, connectTimeout);
    }

    /**
     * The three timeouts go into the default RequestConfig in milliseconds: connect, wait for a
     * pooled connection, and socket read inactivity.
     */
    public DatabricksHTTPClient(String host,
                                ProxySettings proxySettings,
                                BearerTokenProvider tokenProvider,
                                int connectTimeout,
                                int socketTimeout,
                                int connectionRequestTimeout) {
        this.host = host;
        HttpClientBuilder builder = HttpClientBuilder.create();
        // Added first, but each later addInterceptorFirst call is put ahead of it, so this marker
        // runs last among the three request interceptors.
        builder.addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);

        /* Proxy */
        ProxyUtils.applyProxySettings(proxySettings, builder);

        /* Connection Pool */
        this.cm = new PoolingHttpClientConnectionManager();
        // Every URI targets the same host, so the per-route limit of 10 is in effect the limit for
        // the whole client. An eleventh concurrent request waits up to connectionRequestTimeout
        // for a connection to be released.
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);

        /* Timeout */
        RequestConfig rc = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .setSocketTimeout(socketTimeout).build();
        // Requests built in this class set no RequestConfig of their own, so these timeouts apply
        // to all of them, the streaming call included.
        builder.setDefaultRequestConfig(rc);

        // Since addInterceptorFirst inserts at the front, the order of execution is the token
        // interceptor, then this rate limiter, then the perf marker added above.
        builder.addInterceptorFirst(DatabricksUtils.getRateLimitingHttpInterceptor());
        /* Authentication Token */
        builder.addInterceptorFirst(tokenProvider.asRequestInterceptor());

        // This is the same pool kept in cm, so closing cm releases the connections this client
        // uses.
        builder.setConnectionManager(cm);
        this.httpClient = builder.build();
    }

    /**
     * Closes the client before the pool; any failure is logged with its causes and not rethrown,
     * so close never throws to the caller.
     */
    @Override
    public void close() {
        try {
            logger.infoV("Closing Databricks HttpClient and connection pool manager.");
            this.httpClient.close();
            this.cm.close();
        } catch (Exception e) {
            logger.error("Unable to close Databricks HttpClient: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

///api/2.0/workspace/get-status?path={objectPath}
    public @Nullable DatabricksWorkspaceDirectoryObject getWorkspaceObject(@NonNull String objectPath) throws IOException, URISyntaxException {
        // setParameter encodes objectPath as a query value, so slashes and spaces in a workspace
        // path are escaped and not taken as URI structure.
        URI uri = new URIBuilder(new URI(this.host + GET_WORKSPACE_OBJECT))
                .setParameter("path", objectPath)
                .build();
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(uri))) {
            // The empty diamond on an anonymous TypeToken takes its type argument from the return
            // type, so the body is parsed as DatabricksWorkspaceDirectoryObject. With
            // handleNotFound true, a 404 yields null instead of an IOException.
            return handleJSONResp(uri.toString(), resp, new TypeToken<>() {}, true);
        }
    }

    ///api/2.0/workspace/list?path={targetDirectoryPath}
    public @NonNull List<DatabricksWorkspaceDirectoryObject> listWorkspaceObjects(@NonNull String targetDirectoryPath) throws IOException, URISyntaxException {
        URI uri = new URIBuilder(new URI(this.host + LIST_WORKSPACE_OBJECTS))
                .setParameter("path", targetDirectoryPath)
                .build();
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(uri))) {
            // The two-argument overload is used, so a 404 here throws an IOException and is not
            // returned as an empty list.
            List<DatabricksWorkspaceDirectoryObject> objects = handleJSONResp(uri.toString(), resp, new TypeToken<DatabricksListWorkspaceDirectoryResponse>() {}).objects;
            // Returns a new list in the natural order of the directory object type, not in the
            // order the server sent.
            return objects.stream().sorted().collect(Collectors.toList());
        }
    }

    ///api/2.0/identity/workspaceAccessDetails/{principalId}?view={view}
    public @Nullable JsonObject getWorkspaceAccessDetailsForPrincipal(@NonNull String principalId, @Nullable String view) throws IOException, URISyntaxException {
        // The principal id is formatted into the path without encoding; the builder then only adds
        // the query string.
        URIBuilder uriBuilder = new URIBuilder(new URI(this.host + String.format(WORKSPACE_ACCESS_DETAILS, principalId)));
        // The view parameter is sent only when it has text: null, "" and "  " all leave it out.
        if (StringUtils.isNotBlank(view)) {
            uriBuilder.addParameter("view", view);
        }
        URI uri = uriBuilder.build();
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(uri))) {
            // Returns the raw JSON object so callers read the fields they need. It is null on a
            // 404 or on an empty 2xx body.
            return handleJSONResp(uri.toString(), resp, new TypeToken<>() {}, true);
        }
    }

    ///api/2.0/vector-search/endpoints
    public @NonNull List<DatabricksAiSearchEndpoint> listAiSearchEndpoints() throws IOException, URISyntaxException {
        URI endpointsList = new URI(this.host + AI_SEARCH_ENDPOINTS);
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(endpointsList))) {
            // The diamond TypeToken resolves to DatabricksAiSearchEndpointList from the declared
            // local type.
            DatabricksAiSearchEndpointList parsed = handleJSONResp(endpointsList.toString(), resp, new TypeToken<>() {});
            // Sorted by name ignoring case, through DatabricksAiSearchEndpoint.compareTo.
            return parsed.endpoints.stream().sorted().collect(Collectors.toList());
        }
    }

    ///api/2.0/vector-search/indexes?endpoint_name={endpointName}
    public @NonNull List<DatabricksAiSearchIndex> listAiSearchIndexes(@NonNull String endpointName) throws IOException, URISyntaxException {
        URI indexesList = new URIBuilder(new URI(this.host + AI_SEARCH_INDEXES))
                .setParameter("endpoint_name", endpointName)
                .build();
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(indexesList))) {
            DatabricksAiSearchIndexList parsed = handleJSONResp(indexesList.toString(), resp, new TypeToken<>() {});
            // Each index is normalised before sorting, so callers can iterate the embedding column
            // lists of every spec without null checks.
            parsed.vectorIndexes.forEach(DatabricksHTTPClient::normalizeSchemaJsonPayloads);
            return parsed.vectorIndexes.stream().sorted().collect(Collectors.toList());
        }
    }

    ///api/2.0/vector-search/indexes/{indexName}
    public @NonNull DatabricksAiSearchIndexDetails getAiSearchIndex(@NonNull String indexName) throws IOException, URISyntaxException {
        // A 404 or an empty 2xx body from getAiSearchIndexOrNull becomes an IOException here that
        // names the missing index.
        DatabricksAiSearchIndexDetails details = getAiSearchIndexOrNull(indexName);
        if (details == null) {
            throw new IOException("Databricks AI Search index '" + indexName + "' was not found.");
        }
        return details;
    }

    ///api/2.0/vector-search/indexes/{indexName}
    public @Nullable DatabricksAiSearchIndexDetails getAiSearchIndexOrNull(@NonNull String indexName) throws IOException, URISyntaxException {
        // The index name is added as a separate path segment rather than by String.format, so
        // URIBuilder encodes it as one segment. For example, "cat.schema.idx" becomes
        // /api/2.0/vector-search/indexes/cat.schema.idx.
        URIBuilder uriBuilder = new URIBuilder(this.host + AI_SEARCH_INDEXES);
        // The existing segments (api, 2.0, vector-search, indexes) are copied into a new
        // ArrayList, so the extra segment goes into a list this method owns.
        List<String> pathSegments = new ArrayList<>(uriBuilder.getPathSegments());
        pathSegments.add(indexName);
        URI indexDetails = uriBuilder
                .setPathSegments(pathSegments)
                .build();
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(indexDetails))) {
            // Passes handleNotFound true, so an absent index gives null;
            // normalizeSchemaJsonPayloads accepts that null.
            DatabricksAiSearchIndexDetails parsed = handleJSONResp(indexDetails.toString(), resp, new TypeToken<>() {}, true);
            normalizeSchemaJsonPayloads(parsed);
            return parsed;
        }
    }

    ///api/2.0/vector-search/indexes
    public @NonNull DatabricksAiSearchIndexDetails createAiSearchIndex(@NonNull String endpointName,
                                                                       @NonNull String indexName,
                                                                       @NonNull String primaryKey,
                                                                       @NonNull DatabricksAiSearchDeltaSyncIndexSpec deltaSyncIndexSpec) throws IOException, URISyntaxException {
        URI uri = new URI(this.host + AI_SEARCH_INDEXES);
        HttpPost request = new HttpPost(uri);

        // The request body is built field by field. Its SerializedName annotations turn the Java
        // names into keys such as endpoint_name and primary_key.
        DatabricksAiSearchCreateIndexRequest body = new DatabricksAiSearchCreateIndexRequest();
        body.endpointName = endpointName;
        body.name = indexName;
        body.primaryKey = primaryKey;
        // The index type is always DELTA_SYNC, so this method only creates indexes that sync from
        // a source table described by deltaSyncIndexSpec.
        body.indexType = "DELTA_SYNC";
        body.deltaSyncIndexSpec = deltaSyncIndexSpec;
        request.setEntity(JSON.toHttpEntity(body));

        try (CloseableHttpResponse resp = httpClient.execute(request)) {
            // Any non-2xx status, a 404 included, throws an IOException that carries the response
            // body.
            DatabricksAiSearchIndexDetails parsed = handleJSONResp(uri.toString(), resp, new TypeToken<>() {});
            normalizeSchemaJsonPayloads(parsed);
            return parsed;
        }
    }

    ///api/2.0/vector-search/indexes/{indexName}
    public void deleteAiSearchIndex(@NonNull String indexName) throws IOException, URISyntaxException {
        // Builds the same encoded /indexes/{indexName} path as getAiSearchIndexOrNull.
        URIBuilder uriBuilder = new URIBuilder(this.host + AI_SEARCH_INDEXES);
        List<String> pathSegments = new ArrayList<>(uriBuilder.getPathSegments());
        pathSegments.add(indexName);
        URI uri = uriBuilder
                .setPathSegments(pathSegments)
                .build();
        try (CloseableHttpResponse resp = httpClient.execute(new HttpDelete(uri))) {
            // The parsed result is discarded. The call returns normally on a 2xx or a 404, so
            // deleting an index that is already gone does not fail, and throws on any other
            // status.
            handleJSONResp(uri.toString(), resp, new TypeToken<>() {}, true);
        }
    }

    ///api/2.0/vector-search/indexes/{indexName}/sync
    public void syncAiSearchIndex(@NonNull String indexName) throws IOException, URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(this.host + AI_SEARCH_INDEXES);
        List<String> pathSegments = new ArrayList<>(uriBuilder.getPathSegments());
        pathSegments.add(indexName);
        // "sync" is appended as a second segment after the index name, giving
        // /api/2.0/vector-search/indexes/{indexName}/sync.
        pathSegments.add("sync");
        URI uri = uriBuilder
                .setPathSegments(pathSegments)
                .build();
        // The POST is sent without a body; only the status matters, and a 404 is tolerated as in
        // deleteAiSearchIndex.
        try (CloseableHttpResponse resp = httpClient.execute(new HttpPost(uri))) {
            handleJSONResp(uri.toString(), resp, new TypeToken<>() {}, true);
        }
    }

    ////api/2.0/serving-endpoints
    public @NonNull List<DatabricksServingEndpoint> listServingEndpoints() throws IOException, URISyntaxException {
        URI servingEndpointsList = new URI(this.host + SERVING_ENDPOINTS);
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(servingEndpointsList))) {
            // Endpoints come back in server order, unlike the AI Search lists, which are sorted
            // here.
            return handleJSONResp(servingEndpointsList.toString(), resp, new TypeToken<DatabricksServingEndpointList>() {}).endpoints;
        }
    }

    ////api/2.0/serving-endpoints
    public @NonNull DatabricksServingEndpointDetails createServingEndpoint(String name, DatabricksServedEntity servedEntity, List<SimpleKeyValue> tags) throws IOException, URISyntaxException {
        URI servingEndpointsCreate = new URI(this.host + SERVING_ENDPOINTS);
        HttpPost req = new HttpPost(servingEndpointsCreate);

        // The request object is built from the name, the single served entity and the tags, and is
        // then serialised to a JSON entity.
        DatabricksCreateServingEndpointRequest body = new DatabricksCreateServingEndpointRequest(name, servedEntity, tags);
        HttpEntity httpEntity = JSON.toHttpEntity(body);
        req.setEntity(httpEntity);

        try (CloseableHttpResponse resp = httpClient.execute(req)) {
            return handleJSONResp(servingEndpointsCreate.toString(), resp, new TypeToken<>() {});
        }
    }

    ////api/2.0/serving-endpoints/{name}/config
    public @NonNull DatabricksServingEndpointDetails updateServingEndpointConfig(String endpointName, DatabricksServedEntity servedEntity) throws IOException, URISyntaxException {
        // The endpoint name is formatted into the config path. The PUT body holds only the Config
        // part of a create request, built from the one served entity.
        URI servingEndpointsUpdate = new URI(this.host + String.format(SERVING_ENDPOINTS_CONFIG, endpointName));
        HttpPut req = new HttpPut(servingEndpointsUpdate);

        // Reusing the nested Config type keeps the served entity layout of an update the same as
        // that of a create.
        DatabricksCreateServingEndpointRequest.Config body = new DatabricksCreateServingEndpointRequest.Config(servedEntity);
        HttpEntity httpEntity = JSON.toHttpEntity(body);
        req.setEntity(httpEntity);

        try (CloseableHttpResponse resp = httpClient.execute(req)) {
            return handleJSONResp(servingEndpointsUpdate.toString(), resp, new TypeToken<>() {});
        }
    }

    ////api/2.0/serving-endpoints/{name}/tags
    public @NonNull JsonElement updateServingEndpointTags(String endpointName, DatabricksUpdateServingEndpointTagsRequest tagsRequest) throws IOException, URISyntaxException {
        // The endpoint name is formatted into the tags path; the tags request is serialised as it
        // is and sent with PATCH.
        URI servingEndpointsUpdate = new URI(this.host + String.format(SERVING_ENDPOINTS_TAGS, endpointName));
        HttpPatch req = new HttpPatch(servingEndpointsUpdate);

        HttpEntity httpEntity = JSON.toHttpEntity(tagsRequest);
        req.setEntity(httpEntity);

        try (CloseableHttpResponse resp = httpClient.execute(req)) {
            // Returns the raw JSON reply as a JsonElement; a 404 here throws.
            return handleJSONResp(servingEndpointsUpdate.toString(), resp, new TypeToken<>() {});
        }
    }

    ////api/2.0/serving-endpoints/{name}
    public void deleteServingEndpoint(@NonNull String name) throws IOException, URISyntaxException {
        // The name is appended as an encoded path segment after /api/2.0/serving-endpoints.
        URIBuilder uriBuilder = new URIBuilder(this.host + SERVING_ENDPOINTS);
        List<String> pathSegments = uriBuilder.getPathSegments();
        pathSegments.add(name);
        URI servingEndpointDelete = uriBuilder.setPathSegments(pathSegments).build();
        HttpDelete req = new HttpDelete(servingEndpointDelete);
        try (CloseableHttpResponse resp = httpClient.execute(req)) {
            // A 404 is tolerated, so deleting an endpoint that does not exist returns normally.
            handleJSONResp(servingEndpointDelete.toString(), resp, new TypeToken<>() {}, true);
        }
    }

    ////serving-endpoints/{name}/invocations
    public @NonNull JsonObject invokeServingEndpoint(String name, DatabricksInvokeServingEndpointRequest request) throws URISyntaxException, IOException {
        // The name is formatted into the invocations path under the host root, without an /api
        // prefix.
        URI invokeServingEndpoint = new URI(this.host + String.format(INVOKE_ENDPOINT, name));
        HttpPost req = new HttpPost(invokeServingEndpoint);

        HttpEntity httpEntity = JSON.toHttpEntity(request);
        req.setEntity(httpEntity);

        try (CloseableHttpResponse resp = httpClient.execute(req)) {
            // The reply is parsed as a JsonObject; a non-2xx status throws with the response body
            // in the message.
            return handleJSONResp(invokeServingEndpoint.toString(), resp, new TypeToken<>() {});
        }
    }

    ////serving-endpoints/responses
    public CloseableHttpResponse streamResponses(JsonObject requestBody) throws URISyntaxException, IOException {
        // The response is returned open and is not passed to handleJSONResp, so the caller must
        // check the status, read the event stream and close the response. The pooled connection
        // stays leased until that happens.
        URI responsesEndpoint = new URI(this.host + RESPONSES_ENDPOINT);
        HttpPost req = new HttpPost(responsesEndpoint);
        // Asks the server for a server-sent events stream instead of a single JSON body.
        req.setHeader("Accept", "text/event-stream");
        req.setEntity(JSON.toHttpEntity(requestBody));
        return httpClient.execute(req);
    }

    ///api/2.0/serving-endpoints/{name}/metrics
    public String getEndpointMonitoringMetrics(String endpointName) throws URISyntaxException, IOException {
        URI endpointMetrics = new URI(this.host + String.format(GET_ENDPOINT_METRICS, endpointName));
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(endpointMetrics))) {
            // Reads the whole body as UTF-8 text and returns it as is, whatever the status code,
            // because it is not routed through handleJSONResp.
            return IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Wrapper matching the list response, whose endpoints array becomes this field; the list
     * starts empty when the object is created.
     */
    private static class DatabricksServingEndpointList {
        public @NonNull List<DatabricksServingEndpoint> endpoints = new ArrayList<>();
    }

    private static class DatabricksAiSearchEndpointList {
        public @NonNull List<DatabricksAiSearchEndpoint> endpoints = new ArrayList<>();
    }

    /**
     * SerializedName maps the response key vector_indexes onto vectorIndexes.
     */
    private static class DatabricksAiSearchIndexList {
        @SerializedName("vector_indexes")
        public @NonNull List<DatabricksAiSearchIndex> vectorIndexes = new ArrayList<>();
    }

    /**
     * Summary of a vector-search endpoint; type and status may be absent from the reply, while
     * name is needed for sorting.
     */
    public static class DatabricksAiSearchEndpoint implements Comparable<DatabricksAiSearchEndpoint> {
        public @NonNull String name;
        @SerializedName("endpoint_type")
        public @Nullable String endpointType;
        @SerializedName("endpoint_status")
        public @Nullable DatabricksAiSearchEndpointStatus endpointStatus;

        @Override
        public int compareTo(DatabricksAiSearchEndpoint other) {
            // Case-insensitive order, so "alpha" sorts before "Beta". Names equal apart from case
            // compare as 0, and the stable stream sort then keeps their server order.
            return this.name.compareToIgnoreCase(other.name);
        }
    }

    public static class DatabricksAiSearchEndpointStatus {
        public @Nullable String state;
    }

    /**
     * Index summary shared by list replies and, through the subclass, by detail replies;
     * deltaSyncIndexSpec may be null for indexes without one.
     */
    public static class DatabricksAiSearchIndex implements Comparable<DatabricksAiSearchIndex> {
        public @NonNull String name;
        @SerializedName("index_type")
        public @Nullable String indexType;
        @SerializedName("index_subtype")
        public @Nullable String indexSubtype;
        @SerializedName("primary_key")
        public @Nullable String primaryKey;
        @SerializedName("delta_sync_index_spec")
        public @Nullable DatabricksAiSearchDeltaSyncIndexSpec deltaSyncIndexSpec;

        @Override
        public int compareTo(DatabricksAiSearchIndex other) {
            // Same case-insensitive name order as DatabricksAiSearchEndpoint, used by
            // listAiSearchIndexes.
            return this.name.compareToIgnoreCase(other.name);
        }
    }

    /**
     * Adds the status block that the detail, create and get calls return. Extending the summary
     * type lets normalizeSchemaJsonPayloads handle both.
     */
    public static class DatabricksAiSearchIndexDetails extends DatabricksAiSearchIndex {
        public @Nullable DatabricksAiSearchIndexStatus status;
    }

    public static class DatabricksAiSearchIndexStatus {
        /**
         * A Boolean and not a boolean, so a reply without ready stays null and is not read as
         * false.
         */
        public @Nullable Boolean ready;
        @SerializedName("detailed_state")
        public @Nullable String detailedState;
        public @Nullable String message;
    }

    /**
     * Body of the create call only; createAiSearchIndex fills every field before it is serialised.
     */
    private static class DatabricksAiSearchCreateIndexRequest {
        @SerializedName("endpoint_name")
        public String endpointName;
        public String name;
        @SerializedName("primary_key")
        public String primaryKey;
        @SerializedName("index_type")
        public String indexType;
        @SerializedName("delta_sync_index_spec")
        public DatabricksAiSearchDeltaSyncIndexSpec deltaSyncIndexSpec;
    }

    /**
     * Used both as input to createAiSearchIndex and as parsed output. The two embedding lists
     * start empty and are reset to empty by normalizeSchemaJsonPayloads if parsing leaves them
     * null.
     */
    public static class DatabricksAiSearchDeltaSyncIndexSpec {
        @SerializedName("source_table")
        public @Nullable String sourceTable;
        @SerializedName("pipeline_type")
        public @Nullable String pipelineType;
        @SerializedName("columns_to_sync")
        public @Nullable List<String> columnsToSync;
        @SerializedName("embedding_source_columns")
        public @NonNull List<DatabricksAiSearchEmbeddingSourceColumn> embeddingSourceColumns = new ArrayList<>();
        @SerializedName("embedding_vector_columns")
        public @NonNull List<DatabricksAiSearchEmbeddingVectorColumn> embeddingVectorColumns = new ArrayList<>();
    }

    /**
     * Names a source text column and the serving endpoint that computes its embeddings.
     */
    public static class DatabricksAiSearchEmbeddingSourceColumn {
        public @Nullable String name;
        @SerializedName("embedding_model_endpoint_name")
        public @Nullable String embeddingModelEndpointName;
    }

    /**
     * Names a column that already holds embedding vectors.
     */
    public static class DatabricksAiSearchEmbeddingVectorColumn {
        public @Nullable String name;
    }

    ///api/2.1/supervisor-agents
    public @NonNull List<DatabricksSupervisorAgent> listSupervisorAgents() throws IOException, URISyntaxException {
        // Pages are gathered in order into this list, so the result keeps server order across
        // pages.
        List<DatabricksSupervisorAgent> ret = new ArrayList<>();
        String nextToken = null;

        int currentPage = 0;
        // Caps the loop at 10 requests; with page_size 100 that is up to 1000 agents if the server
        // fills every page.
        final int MAX_PAGES = 10;

        // A do-while, so the first request is always sent, without a page_token.
        do {
            currentPage++;
            // The builder is rebuilt on every pass, so only the current token is sent and tokens
            // never pile up as repeated parameters.
            final URIBuilder uriBuilder = new URIBuilder(new URI(this.host + SUPERVISOR_AGENTS)).addParameter("page_size", "100");
            if (StringUtils.isNotBlank(nextToken)) {
                logger.traceV("Requesting next supervisor agents page with token %s. Current page is %d (starting from 1)", nextToken, currentPage);
                uriBuilder.addParameter("page_token", nextToken);
            }
            final URI supervisorAgentsListURI = uriBuilder.build();
            try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(supervisorAgentsListURI))) {
                DatabricksSupervisorAgentList parsedResp = handleJSONResp(supervisorAgentsListURI.toString(), resp, new TypeToken<>() {});
                ret.addAll(parsedResp.supervisorAgents);
                // A null or blank token ends the loop on the next check.
                nextToken = parsedResp.nextPageToken;
            }
        } while (StringUtils.isNotBlank(nextToken) && currentPage < MAX_PAGES);

        // Warns only when the cap stopped the loop with a token still pending. For example, page
        // 10 returns token "t", 10 < 10 is false, the loop exits and this warning fires, leaving
        // the rest unfetched.
        if (currentPage >= MAX_PAGES && StringUtils.isNotBlank(nextToken)) {
            logger.warnV("Hit max page limit %d when listing supervisor agents", MAX_PAGES);
        }
        return ret;
    }

    /**
     * The key names supervisor_agents and next_page_token are mapped onto the Java fields by
     * SerializedName.
     */
    private static class DatabricksSupervisorAgentList {
        @SerializedName("supervisor_agents")
        public @NonNull List<DatabricksSupervisorAgent> supervisorAgents = new ArrayList<>();
        @SerializedName("next_page_token")
        public String nextPageToken;
    }

    ///api/2.1/knowledge-assistants
    public @NonNull List<DatabricksKnowledgeAssistant> listKnowledgeAssistants() throws IOException, URISyntaxException {
        // Same bounded paging as listSupervisorAgents: page_size 100, at most 10 requests, and a
        // warning when a token is left over.
        List<DatabricksKnowledgeAssistant> ret = new ArrayList<>();
        String nextToken = null;

        int currentPage = 0;
        final int MAX_PAGES = 10;

        do {
            currentPage++;
            final URIBuilder uriBuilder = new URIBuilder(new URI(this.host + KNOWLEDGE_ASSISTANTS)).addParameter("page_size", "100");
            if (StringUtils.isNotBlank(nextToken)) {
                logger.traceV("Requesting next knowledge assistants page with token %s. Current page is %d (starting from 1)", nextToken, currentPage);
                uriBuilder.addParameter("page_token", nextToken);
            }
            final URI knowledgeAssistantsListURI = uriBuilder.build();
            try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(knowledgeAssistantsListURI))) {
                DatabricksKnowledgeAssistantList parsedResp = handleJSONResp(knowledgeAssistantsListURI.toString(), resp, new TypeToken<>() {});
                ret.addAll(parsedResp.knowledgeAssistants);
                nextToken = parsedResp.nextPageToken;
            }
        } while (StringUtils.isNotBlank(nextToken) && currentPage < MAX_PAGES);

        if (currentPage >= MAX_PAGES && StringUtils.isNotBlank(nextToken)) {
            logger.warnV("Hit max page limit %d when listing knowledge assistants", MAX_PAGES);
        }
        return ret;
    }

    private static class DatabricksKnowledgeAssistantList {
        @SerializedName("knowledge_assistants")
        public @NonNull List<DatabricksKnowledgeAssistant> knowledgeAssistants = new ArrayList<>();
        @SerializedName("next_page_token")
        public String nextPageToken;
    }

    ///api/2.0/apps
    public @NonNull List<DatabricksApp> listApps() throws IOException, URISyntaxException {
        // Same paging loop, but no page_size is sent, so each page has the server's default size.
        List<DatabricksApp> ret = new ArrayList<>();
        String nextToken = null;

        int currentPage = 0;
        final int MAX_PAGES = 10;

        do {
            currentPage++;
            final URIBuilder uriBuilder = new URIBuilder(new URI(this.host + APPS));
            if (StringUtils.isNotBlank(nextToken)) {
                logger.traceV("Requesting next apps page with token %s. Current page is %d (starting from 1)", nextToken, currentPage);
                uriBuilder.addParameter("page_token", nextToken);
            }
            final URI appsListURI = uriBuilder.build();
            try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(appsListURI))) {
                DatabricksAppList parsedResp = handleJSONResp(appsListURI.toString(), resp, new TypeToken<>() {});
                ret.addAll(parsedResp.apps);
                nextToken = parsedResp.nextPageToken;
            }
        } while (StringUtils.isNotBlank(nextToken) && currentPage < MAX_PAGES);

        if (currentPage >= MAX_PAGES && StringUtils.isNotBlank(nextToken)) {
            logger.warnV("Hit max page limit %d when listing apps", MAX_PAGES);
        }
        return ret;
    }

    /**
     * The app name is appended as an encoded path segment; a missing app gives null instead of an
     * exception.
     */
    public @Nullable DatabricksApp getApp(@NonNull String appName) throws IOException, URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(this.host + APPS);
        List<String> pathSegments = uriBuilder.getPathSegments();
        pathSegments.add(appName);
        URI appGet = uriBuilder.setPathSegments(pathSegments).build();
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(appGet))) {
            return handleJSONResp(appGet.toString(), resp, new TypeToken<>() {}, true);
        }
    }

    ////api/2.0/apps/{app_name}/deployments
    public @NonNull List<DatabricksAppDeployment> listAppDeployments(@NonNull String appName) throws IOException, URISyntaxException {
        // Pages through the deployments of one app, whose name is formatted into the path; at most
        // 10 pages are fetched.
        List<DatabricksAppDeployment> ret = new ArrayList<>();
        String nextToken = null;

        int currentPage = 0;
        final int MAX_PAGES = 10;

        do {
            currentPage++;
            final URIBuilder uriBuilder = new URIBuilder(new URI(this.host + String.format(APP_DEPLOYMENTS, appName)));
            if (StringUtils.isNotBlank(nextToken)) {
                logger.traceV("Requesting next app deployments page with token %s. Current page is %d (starting from 1)", nextToken, currentPage);
                uriBuilder.addParameter("page_token", nextToken);
            }
            final URI deploymentsListURI = uriBuilder.build();
            try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(deploymentsListURI))) {
                DatabricksAppDeploymentList parsedResp = handleJSONResp(deploymentsListURI.toString(), resp, new TypeToken<>() {});
                ret.addAll(parsedResp.appDeployments);
                nextToken = parsedResp.nextPageToken;
            }
        } while (StringUtils.isNotBlank(nextToken) && currentPage < MAX_PAGES);

        if (currentPage >= MAX_PAGES && StringUtils.isNotBlank(nextToken)) {
            logger.warnV("Hit max page limit %d when listing app deployments", MAX_PAGES);
        }
        return ret;
    }

    ///api/2.0/apps/{app_name}/deployments/{deployment_id}
    public @Nullable DatabricksAppDeployment getAppDeployment(@NonNull String appName, @NonNull String deploymentId) throws IOException, URISyntaxException {
        // Both names are formatted into the path in the order app name, then deployment id; a 404
        // gives null.
        URI appDeploymentGet = new URI(this.host + String.format(APP_DEPLOYMENT, appName, deploymentId));
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(appDeploymentGet))) {
            return handleJSONResp(appDeploymentGet.toString(), resp, new TypeToken<>() {}, true);
        }
    }

    /**
     * Wrapper for the apps list reply together with its continuation token.
     */
    private static class DatabricksAppList {
        public @NonNull List<DatabricksApp> apps = new ArrayList<>();
        @SerializedName("next_page_token")
        public String nextPageToken;
    }

    private static class DatabricksAppDeploymentList {
        @SerializedName("app_deployments")
        public @NonNull List<DatabricksAppDeployment> appDeployments = new ArrayList<>();
        @SerializedName("next_page_token")
        public String nextPageToken;
    }

    ///api/2.0/mlflow/logged-models/search
    public @NonNull List<DatabricksLoggedModel> listLoggedModels(@NonNull String experimentId) throws IOException, URISyntaxException {
        // Paging uses POST bodies instead of query parameters; with 10 pages of max_results 50, at
        // most 500 models are collected.
        List<DatabricksLoggedModel> ret = new ArrayList<>();
        String nextToken = null;

        int currentPage = 0;
        int maxPages = 10;

        do {
            currentPage++;
            URI searchLoggedModelsURI = new URI(this.host + SEARCH_LOGGED_MODELS);
            HttpPost request = new HttpPost(searchLoggedModelsURI);
            // A new body is built each time, carrying the token from the previous reply; it is
            // null on the first pass.
            DatabricksSearchLoggedModelsRequest body = new DatabricksSearchLoggedModelsRequest(experimentId, nextToken);
            request.setEntity(JSON.toHttpEntity(body));
            try (CloseableHttpResponse resp = httpClient.execute(request)) {
                DatabricksLoggedModelList parsedResp = handleJSONResp(searchLoggedModelsURI.toString(), resp, new TypeToken<>() {});
                ret.addAll(parsedResp.models);
                nextToken = parsedResp.nextPageToken;
            }
        } while (StringUtils.isNotBlank(nextToken) && currentPage < maxPages);

        if (currentPage >= maxPages && StringUtils.isNotBlank(nextToken)) {
            logger.warnV("Hit max page limit %d when listing logged models for experiment '%s'", maxPages, experimentId);
        }
        return ret;
    }

    /**
     * Serialised as experiment_ids, max_results and page_token; it searches one experiment at a
     * time.
     */
    private static class DatabricksSearchLoggedModelsRequest {
        @SerializedName("experiment_ids")
        public List<String> experimentIds;
        @SerializedName("max_results")
        public int maxResults = 50;
        @SerializedName("page_token")
        public String pageToken;

        DatabricksSearchLoggedModelsRequest(String experimentId, String pageToken) {
            // List.of rejects null elements, so a null experimentId throws NullPointerException
            // before any request is sent.
            this.experimentIds = List.of(experimentId);
            this.pageToken = pageToken;
        }
    }

    private static class DatabricksLoggedModelList {
        public @NonNull List<DatabricksLoggedModel> models = new ArrayList<>();
        @SerializedName("next_page_token")
        public String nextPageToken;
    }

    ///api/2.0/mlflow/experiments/get-by-name?experiment_name={experimentName}
    public @Nullable DatabricksExperimentMetadataResponse getExperimentByName(final String experimentName) throws URISyntaxException, IOException {
        // The experiment name is sent as an encoded query value; a 404 gives null so callers can
        // treat the experiment as absent.
        URI getExperimentByName = new URIBuilder(new URI(this.host + GET_EXPERIMENT_BY_NAME))
                .setParameter("experiment_name", experimentName)
                .build();
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(getExperimentByName))) {
            return handleJSONResp(getExperimentByName.toString(), resp, new TypeToken<>() {}, true);
        }
    }

    ///api/2.0/mlflow/runs/delete
    public void deleteExperimentRun(final String runId) throws URISyntaxException, IOException {
        URI getExperimentByName = new URI(this.host + DELETE_EXPERIMENT_RUN);
        HttpPost request = new HttpPost(getExperimentByName);
        // The body is the single JSON field {"run_id": runId}.
        JsonObject body = new JsonObject();
        body.addProperty("run_id", runId);
        HttpEntity httpEntity = JSON.toHttpEntity(body);
        request.setEntity(httpEntity);
        try (CloseableHttpResponse resp = httpClient.execute(request)) {
            // Tolerates a 404, so deleting a run that is already gone returns normally.
            handleJSONResp(getExperimentByName.toString(), resp, new TypeToken<>() {}, true);
        }
    }

    ///api/2.0/mlflow/experiments/list
    public @NonNull List<DatabricksExperiment> listExperiments() throws IOException, URISyntaxException {
        // Same bounded paging as the other list methods, with the token passed as a page_token
        // query parameter.
        List<DatabricksExperiment> ret = new ArrayList<>();
        String nextToken = null;

        int currentPage = 0;
        final int MAX_PAGES = 10;

        do {
            currentPage++;
            final URIBuilder uriBuilder = new URIBuilder(new URI(this.host + LIST_EXPERIMENTS));
            if (StringUtils.isNotBlank(nextToken)) {
                logger.traceV("Requesting next experiment page with token %s. Current page is %d (starting from 1)", nextToken, currentPage);
                uriBuilder.addParameter("page_token", nextToken);
            }
            final URI experimentsListURI = uriBuilder.build();
            try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(experimentsListURI))) {
                DatabricksExperimentList parsedResp = handleJSONResp(experimentsListURI.toString(), resp, new TypeToken<>() {});
                ret.addAll(parsedResp.experiments);
                nextToken = parsedResp.nextPageToken;
            }
        } while (StringUtils.isNotBlank(nextToken) && currentPage < MAX_PAGES);

        if (currentPage >= MAX_PAGES && StringUtils.isNotBlank(nextToken)) {
            logger.warnV("Hit max page limit %d when listing experiments", MAX_PAGES);
        }
        return ret;
    }

    private static class DatabricksExperimentList {
        public @NonNull List<DatabricksExperiment> experiments = new ArrayList<>();
        @SerializedName("next_page_token")
        public String nextPageToken;
    }

    ////api/2.0/serving-endpoints/{name}
    public @Nullable DatabricksServingEndpointDetails getServingEndpointDetails(String name) throws IOException, URISyntaxException {
        // The endpoint name is appended as an encoded path segment; a 404 gives null.
        URIBuilder uriBuilder = new URIBuilder(this.host + SERVING_ENDPOINTS);
        List<String> pathSegments = uriBuilder.getPathSegments();
        pathSegments.add(name);
        URI servingEndpointDetails = uriBuilder.setPathSegments(pathSegments).build();
        try (CloseableHttpResponse resp = httpClient.execute(new HttpGet(servingEndpointDetails))) {
            return handleJSONResp(servingEndpointDetails.toString(), resp, new TypeToken<>() {}, true);
        }
    }

    public void deleteModelVersionInUnityCatalog(String name, String version) throws IOException, URISyntaxException {
        // Name and version are formatted into the 2.1 Unity Catalog path without encoding; a 404
        // is tolerated.
        URI modelVersionDelete = new URI(this.host + String.format(UNITY_CATALOG_MODELS, name, version));
        HttpDelete req = new HttpDelete(modelVersionDelete);

        try (CloseableHttpResponse resp = httpClient.execute(req)) {
            handleJSONResp(modelVersionDelete.toString(), resp, new TypeToken<>() {}, true);
        }
    }

    public void deleteModelVersionInRegistry(String name, String version) throws IOException, URISyntaxException {
        // The registry variant sends name and version as encoded query parameters on a DELETE, and
        // a 404 is likewise tolerated.
        URI modelVersionDelete = new URIBuilder(new URI(this.host + REGISTRY_MODEL_VERSION_DELETE))
                .setParameter("name", name)
                .setParameter("version", version)
                .build();
        HttpDelete req = new HttpDelete(modelVersionDelete);

        try (CloseableHttpResponse resp = httpClient.execute(req)) {
            handleJSONResp(modelVersionDelete.toString(), resp, new TypeToken<>() {}, true);
        }
    }

    /**
     * Strict form: handleNotFound is false, so a 404 throws like any other non-2xx status.
     */
    private <T> T handleJSONResp(final String requestURI, HttpResponse resp, @NonNull TypeToken<T> typeToken) throws IOException {
        return handleJSONResp(requestURI, resp, typeToken, false);
    }

    /**
     * Shared response handler. The result is the parsed body on 2xx with content, null on a blank
     * 2xx body or on a 404 when handleNotFound is set, and an IOException otherwise.
     */
    private <T> @Nullable T handleJSONResp(final String requestURI, HttpResponse resp, @NonNull TypeToken<T> typeToken, boolean handleNotFound) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        // The body is read completely before the status is checked, so it can be logged and put
        // into the error message. Reading it also frees the pooled connection for reuse.
        String ret = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);

        logger.debugV("Queried %s. Got reply: %s", requestURI, ret);

        // Any 2xx counts as success; for example, a 204 with an empty body returns null even from
        // the strict overload.
        if (code >= 200 && code < 300) {
            if (StringUtils.isBlank(ret)) {
                return null;
            }
            try {
                // Parses into the type captured by the anonymous TypeToken; for void callers the
                // diamond infers Object and the value is ignored.
                return JSON.parse(ret, typeToken);
            } catch (Exception e) {
                // The failing body and URI are logged and the same exception is rethrown, so
                // callers see the parser's own error.
                logger.error("Error while parsing the response '" + ret + "' when querying " + requestURI, e);
                throw e;
            }
        } else {
            // The 404 path is used only when the caller opted in; other 4xx and 5xx codes always
            // fall through to the exception.
            if (handleNotFound && code == 404) {
                logger.warn("Received Not Found response message when querying " + requestURI + ", httpcode: " + code);
                return null;
            }
            logger.error("Received error when querying " + requestURI + " httpcode " + code);
            logger.error("Body " + ret);
            // The message holds the request URI, the numeric code and the raw body, for example
            // "Method '...' failed with code '403' and content {...}".
            throw new IOException(String.format("Method '%s' failed with code '%s' and content %s", requestURI, code, ret));
        }
    }

    /**
     * Ensures the embedding column lists of a deserialized index are never null.
     */
    private static void normalizeSchemaJsonPayloads(@Nullable DatabricksAiSearchIndex details) {
        // A null index, as getAiSearchIndexOrNull passes on a 404 or blank body, is left as it is.
        if (details == null) {
            return;
        }

        // Indexes without a delta-sync spec are left unchanged, and columnsToSync may still be
        // null; only the two embedding lists are replaced.
        if (details.deltaSyncIndexSpec != null) {
            if (details.deltaSyncIndexSpec.embeddingSourceColumns == null) {
                details.deltaSyncIndexSpec.embeddingSourceColumns = new ArrayList<>();
            }
            if (details.deltaSyncIndexSpec.embeddingVectorColumns == null) {
                details.deltaSyncIndexSpec.embeddingVectorColumns = new ArrayList<>();
            }
        }
    }
}
