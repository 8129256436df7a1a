/*
 * Static helpers that link the deployer to Databricks model serving, experiments, workspace
 * folders and model registries. Most operations take a connection name, resolve it for the
 * caller's auth context, build an HTTP client from it with the given connect and socket timeouts,
 * and make one or a few REST calls. Listing, downloading and registering registry models instead
 * run through a cached kernel runner, after a compute resource usage context is bound to the
 * current thread. Slow listings are wrapped in FutureThread subclasses and handed to
 * FutureService. Two poll loops use backoff strategies that are built once at class load from app
 * params.
 */
package com.daltetra.dip.externalinfras.databricks;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.externalinfras.ExternalInfraEndpoint;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksExperiment;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksRegisteredModel;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksRegisteredModelVersion;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServedEntity;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServedEntityHead;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpoint;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetailedConfig;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetails;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointState;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksWorkloadSize;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksWorkloadType;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksWorkspaceDirectoryObject;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksEndpoint;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksModelVersion;
import com.daltetra.dip.externalinfras.databricks.http.get.DatabricksExperimentMetadataResponse;
import com.daltetra.dip.externalinfras.databricks.http.patch.DatabricksUpdateServingEndpointTagsRequest;
import com.daltetra.dip.externalinfras.databricks.http.post.DatabricksInvokeServingEndpointRequest;
import com.daltetra.dip.externalml.mlflow.DatabricksUtilsKernelCachingService;
import com.daltetra.dip.externalml.mlflow.DatabricksUtilsKernelProtocol;
import com.daltetra.dip.externalml.mlflow.DatabricksUtilsRunner;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.RateLimiterRegistry;
import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;
import com.daltetra.dss.shadelib.org.apache.http.HttpRequest;
import com.daltetra.dss.shadelib.org.apache.http.HttpRequestInterceptor;
import com.daltetra.dss.shadelib.org.apache.http.protocol.HttpContext;
import com.google.api.client.util.BackOff;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Stateless apart from the static backoff strategies and the logger, so every method can be called
 * from any thread without setup; each call resolves its connection and client afresh.
 */
public class DatabricksUtils {
    /**
     * Fallback, in seconds, used when the registration timeout param is not set; the static block
     * below turns it into milliseconds.
     */
    private static final int DEFAULT_MODEL_REGISTRATION_TIMEOUT_S = 300;
    /**
     * Fallbacks, in seconds, for the endpoint readiness poll. They only apply when the matching
     * dku.deployer params are absent.
     */
    private static final int DEFAULT_ENDPOINT_READINESS_MIN_WAIT_S = 30;
    private static final int DEFAULT_ENDPOINT_READINESS_MAX_WAIT_S = 60;
    private static final int DEFAULT_ENDPOINT_READINESS_TIMEOUT_S = 1800; // 30 min
    private static final String DEFAULT_MODEL_REGISTRATION_TIMEOUT_CONFIG_KEY = "dku.deployer.deployment.databricks.utils.modelRegistrationTimeoutS";
    private static final String DEFAULT_ENDPOINT_READINESS_MIN_WAIT_CONFIG_KEY = "dku.deployer.deployment.databricks.utils.endpointReadinessMinWaitS";
    private static final String DEFAULT_ENDPOINT_READINESS_MAX_WAIT_CONFIG_KEY = "dku.deployer.deployment.databricks.utils.endpointReadinessMaxWaitS";
    private static final String DEFAULT_ENDPOINT_READINESS_TIMEOUT_CONFIG_KEY = "dku.deployer.deployment.databricks.utils.endpointReadinessTimeoutS";
    /**
     * Passed as the default rate when the named limiter is looked up, so ten acquisitions per
     * second is the pace unless the registry already holds a limiter under this name.
     */
    public static final double DEFAULT_RATE_LIMIT = 10; // requests per second
    public static final String RATE_LIMITER_NAME = "databricksHTTPClient";

    /**
     * Built once when the class loads, so changing the timeout param later has no effect until
     * restart; each poll loop calls build() to get its own fresh BackOff.
     */
    private static final BackOffStrategy MODEL_REGISTRATION_BACKOFF_STRATEGY;

    static {
        // The param is read in seconds and multiplied by 1000 in int arithmetic, so it has to stay
        // at or below 2147483 for the product to fit. With the default of 300 the registration
        // budget becomes 300000 ms.
        int registrationBackOffTimeoutS = DKUApp.getParams().getIntParam(DEFAULT_MODEL_REGISTRATION_TIMEOUT_CONFIG_KEY, DEFAULT_MODEL_REGISTRATION_TIMEOUT_S);
        MODEL_REGISTRATION_BACKOFF_STRATEGY =
                BackOffStrategy.expBackOff(2000, 15000, 1.015, registrationBackOffTimeoutS * 1000);
    }

    /**
     * Readiness strategy for endpoint config updates; like the registration one it is fixed at
     * class load.
     */
    private static final BackOffStrategy SERVING_ENDPOINT_READINESS_BACKOFF_STRATEGY;

    static {
        // All three values are read in seconds; with defaults, min 30 s becomes 30000 ms, max 60 s
        // becomes 60000 ms and the 1800 s budget becomes 1800000 ms.
        int endpointReadinessBackOffMinWaitS = DKUApp.getParams().getIntParam(DEFAULT_ENDPOINT_READINESS_MIN_WAIT_CONFIG_KEY, DEFAULT_ENDPOINT_READINESS_MIN_WAIT_S);
        int endpointReadinessBackOffMaxWaitS = DKUApp.getParams().getIntParam(DEFAULT_ENDPOINT_READINESS_MAX_WAIT_CONFIG_KEY, DEFAULT_ENDPOINT_READINESS_MAX_WAIT_S);
        int endpointReadinessBackOffTimeoutS = DKUApp.getParams().getIntParam(DEFAULT_ENDPOINT_READINESS_TIMEOUT_CONFIG_KEY, DEFAULT_ENDPOINT_READINESS_TIMEOUT_S);
        SERVING_ENDPOINT_READINESS_BACKOFF_STRATEGY =
                BackOffStrategy.expBackOff(endpointReadinessBackOffMinWaitS * 1000, endpointReadinessBackOffMaxWaitS * 1000, 1.015, endpointReadinessBackOffTimeoutS * 1000);
    }

    /**
     * Every message in this class, including the rate-limit waits and missing-endpoint debug
     * lines, goes through this one named logger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.databricks.utils");

    /**
     * Looks the limiter up by name on each call rather than caching it, so callers get whatever
     * the registry holds for RATE_LIMITER_NAME at that moment.
     */
    public static RateLimiter getDatabricksRateLimiter() {
        return RateLimiterRegistry.forName(RATE_LIMITER_NAME, DEFAULT_RATE_LIMIT);
    }

    /**
     * Blocks the calling thread until a permit is available. Guava's acquire returns the seconds
     * spent sleeping, and only a positive wait is logged, so unthrottled calls stay silent.
     */
    public static void checkRate(String action) {
        double waited = getDatabricksRateLimiter().acquire();
        if (waited > 0) {
            logger.infoV("Waited %.3f seconds for %s (rate-limited by %s)", waited, action, RATE_LIMITER_NAME);
        }
    }

    /**
     * Returns an Apache HTTP interceptor; whatever client installs it will pay one rate-limiter
     * permit per outgoing request before the request is sent.
     */
    public static HttpRequestInterceptor getRateLimitingHttpInterceptor() {
        return (HttpRequest request, HttpContext httpContext) -> {
            // The request URI serves as the action label, so a throttled call logs which
            // Databricks path it was waiting to hit.
            checkRate(request.getRequestLine().getUri());
        };
    }

    /**
     * Fetches a single workspace object by path. A blank connection name fails the precondition
     * with IllegalArgumentException before any lookup; the result may be null, which
     * listExperimentLocationSuggestions relies on to detect a missing folder.
     */
    private static DatabricksWorkspaceDirectoryObject getWorkspaceObject(
            final @NonNull AuthCtx user,
            final @NonNull String connectionName,
            final int connectTimeout,
            final int socketTimeout,
            final @NonNull String objectPath) throws DKUSecurityException, IOException, URISyntaxException {
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionName), "The connection name cannot be null.");
        DatabricksModelDeploymentConnection connection = retrieveMandatoryDatabricksConnection(user, connectionName);
        DatabricksHTTPClient client = connection.getClient(user, connectTimeout, socketTimeout);
        return client.getWorkspaceObject(objectPath);
    }

    /**
     * Lists every child of a workspace folder without filtering; the overload below narrows by
     * type.
     */
    private static List<DatabricksWorkspaceDirectoryObject> listWorkspaceObjects(
            final @NonNull AuthCtx user,
            final @NonNull String connectionName,
            final int connectTimeout,
            final int socketTimeout,
            final @NonNull String parentDirectoryPath) throws DKUSecurityException, IOException, URISyntaxException {
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionName), "The connection name cannot be null.");
        DatabricksModelDeploymentConnection connection = retrieveMandatoryDatabricksConnection(user, connectionName);
        DatabricksHTTPClient client = connection.getClient(user, connectTimeout, socketTimeout);
        return client.listWorkspaceObjects(parentDirectoryPath);
    }

    /**
     * Filters by reference comparison on the enum type, so only objects whose objectType is
     * exactly the requested constant are kept; children with a null type are dropped.
     */
    private static List<DatabricksWorkspaceDirectoryObject> listWorkspaceObjects(
            final @NonNull AuthCtx user,
            final @NonNull String connectionName,
            final int connectTimeout,
            final int socketTimeout,
            final @NonNull String parentDirectoryPath,
            final DatabricksWorkspaceDirectoryObject.Type type) throws DKUSecurityException, IOException, URISyntaxException {
        return listWorkspaceObjects(user, connectionName, connectTimeout, socketTimeout, parentDirectoryPath)
                .stream()
                .filter(o -> o.objectType == type)
                .collect(Collectors.toList());
    }

    /**
     * Returns only the subfolders of the given path, for example the per-user folders under
     * /Users.
     */
    public static List<DatabricksWorkspaceDirectoryObject> listWorkspaceDirectories(
            final @NonNull AuthCtx user,
            final @NonNull String connectionName,
            final int connectTimeout,
            final int socketTimeout,
            final @NonNull String parentDirectoryPath) throws DKUSecurityException, IOException, URISyntaxException {
        return listWorkspaceObjects(user, connectionName, connectTimeout, socketTimeout, parentDirectoryPath, DatabricksWorkspaceDirectoryObject.Type.DIRECTORY);
    }

    /**
     * Returns raw serving endpoints of every kind, unlike the two external listings below that
     * filter and convert them.
     */
    public static List<DatabricksServingEndpoint> listEndpoints(
            final @NonNull AuthCtx user,
            final @NonNull String connectionName,
            final int connectTimeout,
            final int socketTimeout) throws DKUSecurityException, IOException, URISyntaxException {
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionName), "The connection name cannot be null.");
        DatabricksModelDeploymentConnection connection = retrieveMandatoryDatabricksConnection(user, connectionName);
        DatabricksHTTPClient client = connection.getClient(user, connectTimeout, socketTimeout);
        return client.listServingEndpoints();
    }

    /**
     * Converts each classical-model endpoint into the deployer's ExternalInfraEndpoint. The id is
     * passed twice, as both identifier arguments, and the link is built from the connection's host
     * base URL.
     */
    public static List<ExternalInfraEndpoint> listExternalEndpoints(
            final @NonNull AuthCtx user,
            final @NonNull String connectionName,
            final int connectTimeout,
            final int socketTimeout) throws DKUSecurityException, IOException, URISyntaxException {
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionName), "The connection name cannot be null.");
        DatabricksModelDeploymentConnection connection = retrieveMandatoryDatabricksConnection(user, connectionName);
        DatabricksHTTPClient client = connection.getClient(user, connectTimeout, socketTimeout);
        return client.listServingEndpoints().stream()
                .filter((endpoint) -> { // keep only endpoints serving classical ML models
                    // Endpoints serving any other entity type, including agents, are skipped;
                    // listAgentExternalEndpoints covers those.
                    return endpoint.getServedModelType() == DatabricksServedEntityHead.DatabricksServedModelType.CLASSICAL_MODEL;
                })
                .map(databricksServingEndpoint -> new ExternalInfraEndpoint(
                        databricksServingEndpoint.id,
                        databricksServingEndpoint.name,
                        databricksServingEndpoint.id,
                        getEndpointHealth(databricksServingEndpoint.state).first,
                        getEndpointHealth(databricksServingEndpoint.state).second,
                        getEndpointResourceLink(databricksServingEndpoint.name, connection.params.getHostBaseURL())
                )

                ).collect(Collectors.toList());
    }

    /**
     * Same conversion as listExternalEndpoints but keeps endpoints whose task starts with
     * "agent/", so an endpoint appears in at most one of the two lists only when its served type
     * and task agree.
     */
    public static List<ExternalInfraEndpoint> listAgentExternalEndpoints(
            final @NonNull AuthCtx user,
            final @NonNull String connectionName,
            final int connectTimeout,
            final int socketTimeout) throws DKUSecurityException, IOException, URISyntaxException {
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionName), "The connection name cannot be null.");
        DatabricksModelDeploymentConnection connection = retrieveMandatoryDatabricksConnection(user, connectionName);
        DatabricksHTTPClient client = connection.getClient(user, connectTimeout, socketTimeout);
        return client.listServingEndpoints().stream()
                .filter(DatabricksUtils::isAgentEndpoint)
                .map(databricksServingEndpoint -> new ExternalInfraEndpoint(
                        databricksServingEndpoint.id,
                        databricksServingEndpoint.name,
                        databricksServingEndpoint.id,
                        getEndpointHealth(databricksServingEndpoint.state).first,
                        getEndpointHealth(databricksServingEndpoint.state).second,
                        getEndpointResourceLink(databricksServingEndpoint.name, connection.params.getHostBaseURL())
                )

                ).collect(Collectors.toList());
    }

    /**
     * Null-safe: a null endpoint or a null task yields false, since commons-lang startsWith
     * returns false for a null string.
     */
    private static boolean isAgentEndpoint(DatabricksServingEndpoint endpoint) {
        return endpoint != null && StringUtils.startsWith(endpoint.task, "agent/");
    }


    /**
     * Creates an endpoint serving exactly one entity, the given model name and version, with
     * workload type, size, scale-to-zero flag and environment variables all taken from the
     * endpoint's served-entity settings.
     */
    public static DatabricksServingEndpointDetails createEndpoint(
            final @NonNull AuthCtx user,
            final @NonNull DatabricksModelDeploymentConnection connection,
            final int connectionTimeout,
            final int socketTimeout,
            final @NonNull DatabricksModelVersion modelVersion,
            final @NonNull DatabricksEndpoint endpoint
    ) throws DKUSecurityException, IOException, URISyntaxException {
        DatabricksHTTPClient client = connection.getClient(user, connectionTimeout, socketTimeout);
        DatabricksServedEntity servedEntity = new DatabricksServedEntity(
                modelVersion.name,
                modelVersion.version,
                endpoint.config.servedEntitySettings.workloadType,
                endpoint.config.servedEntitySettings.workloadSize,
                endpoint.config.servedEntitySettings.isScaleToZeroEnabled,
                endpoint.config.environmentVars
        );
        // Tags go out as a list of key/value pairs from the config, in the same call as the
        // creation.
        return client.createServingEndpoint(endpoint.name, servedEntity, endpoint.config.getTagsList());
    }

    /**
     * Brings an existing endpoint in line with the new config in up to two calls: a tags patch
     * only when tags differ from the previous endpoint details, then a config update that replaces
     * the served entity.
     */
    public static DatabricksServingEndpointDetails updateEndpoint(
            final @NonNull AuthCtx user,
            final @NonNull DatabricksModelDeploymentConnection connection,
            final int connectionTimeout,
            final int socketTimeout,
            final @NonNull DatabricksModelVersion modelVersion,
            final @NonNull DatabricksEndpoint newEndpoint,
            final @NonNull DatabricksServingEndpointDetails previousEndpoint) throws DKUSecurityException, IOException, URISyntaxException {
        // The client is built from the connection object passed in, with no name lookup or check
        // here.
        DatabricksHTTPClient client = connection.getClient(user, connectionTimeout, socketTimeout);

        // Create request object for tags update
        DatabricksUpdateServingEndpointTagsRequest tagsRequest = createUpdateTagsRequest(newEndpoint, previousEndpoint);

        // Create request object for endpoint update (update model version, workload type/size, etc.)
        DatabricksServedEntity servedEntity = new DatabricksServedEntity(
                modelVersion.name,
                modelVersion.version,
                newEndpoint.config.servedEntitySettings.workloadType,
                newEndpoint.config.servedEntitySettings.workloadSize,
                newEndpoint.config.servedEntitySettings.isScaleToZeroEnabled,
                newEndpoint.config.environmentVars
        );

        // A null request means the tag diff is empty, so no tag call is made at all.
        if (tagsRequest != null) {
            // If this call throws, the config update below is never sent, leaving the endpoint
            // with its old model version and settings.
            client.updateServingEndpointTags(newEndpoint.name, tagsRequest);
        }
        // The config patch is sent last, after the tags update
        return client.updateServingEndpointConfig(newEndpoint.name, servedEntity);
    }

    /**
     * @param newEndpoint new endpoint config
     * @param oldEndpoint old endpoint config
     * @return null if tags have not changed between newEndpoint and oldEndpoint, DatabricksUpdateServingEndpointTagsRequest object otherwise
     */
    private static @Nullable DatabricksUpdateServingEndpointTagsRequest createUpdateTagsRequest(@NonNull DatabricksEndpoint newEndpoint, @NonNull DatabricksServingEndpointDetails oldEndpoint) {
        // Two views of the new tags are used: the list for additions and the key set of the tags
        // map for removals.
        List<SimpleKeyValue> newTags = newEndpoint.config.getTagsList();
        Set<String> newTagsKeys = newEndpoint.config.tags.keySet();
        List<SimpleKeyValue> oldTags = oldEndpoint.tags;

        // Additions are the new entries not equal to any old entry under SimpleKeyValue's equals
        // and hashCode; the HashSet also collapses duplicates, and ordering of the final list is
        // not preserved.
        Set<SimpleKeyValue> addTags = new HashSet<>(newTags);
        addTags.removeAll(oldTags);
        // Removals are old keys absent from the new key set. Example: old {a=1, b=2, c=3} and new
        // {a=1, b=5}: c is removed, while b stays out of removals because its key survives, and
        // reaches the request through additions only when the new entry does not equal the old
        // one.
        List<String> removeTags = oldTags.stream().map(kv -> kv.key).filter(k -> !newTagsKeys.contains(k)).collect(Collectors.toList());

        // Returning null here lets updateEndpoint skip the tags call entirely when nothing
        // changed.
        if (addTags.isEmpty() && removeTags.isEmpty()) {
            return null;
        }

        return new DatabricksUpdateServingEndpointTagsRequest(new ArrayList<>(addTags), removeTags);
    }

    /**
     * Deletes by name through a client built from the given connection; failures surface as the
     * declared exceptions.
     */
    public static void deleteEndpoint(
            final @NonNull AuthCtx user,
            final @NonNull DatabricksModelDeploymentConnection connection,
            final int connectionTimeout,
            final int socketTimeout,
            final @NonNull String endpointName) throws DKUSecurityException, IOException, URISyntaxException {
        DatabricksHTTPClient client = connection.getClient(user, connectionTimeout, socketTimeout);
        client.deleteServingEndpoint(endpointName);
    }

    /**
     * Resolves the connection by name (so a blank name throws IllegalArgumentException) and
     * returns the endpoint's JSON reply to the query as is; the endpoint name itself is not
     * checked here.
     */
    public static JsonObject queryEndpoint(
            final @NonNull AuthCtx user,
            final @NonNull String connectionName,
            final int connectionTimeout,
            final int socketTimeout,
            final String endpointName,
            final DatabricksInvokeServingEndpointRequest query) throws URISyntaxException, IOException, DKUSecurityException {
        final DatabricksModelDeploymentConnection connection = retrieveMandatoryDatabricksConnection(user, connectionName);
        DatabricksHTTPClient client = connection.getClient(user, connectionTimeout, socketTimeout);
        return client.invokeServingEndpoint(endpointName, query);

    }

    /**
     * May return null when the client finds no experiment of that name, so callers must handle an
     * absent result.
     */
    public static @Nullable DatabricksExperimentMetadataResponse getExperimentByName(
            final @NonNull AuthCtx user,
            final @NonNull DatabricksModelDeploymentConnection connection,
            final int connectionTimeout,
            final int socketTimeout,
            final String experimentName) throws UnauthorizedException, URISyntaxException, IOException {
        DatabricksHTTPClient client = connection.getClient(user, connectionTimeout, socketTimeout);
        return client.getExperimentByName(experimentName);
    }

    /**
     * Deletes one run by id through a client from the given connection object.
     */
    public static void deleteExperimentRun(
            final AuthCtx user,
            final @NonNull DatabricksModelDeploymentConnection connection,
            final int connectionTimeout,
            final int socketTimeout,
            final String runId) throws UnauthorizedException, URISyntaxException, IOException {
        DatabricksHTTPClient client = connection.getClient(user, connectionTimeout, socketTimeout);
        client.deleteExperimentRun(runId);
    }

    /**
     * Resolves the connection by name and returns the client's experiment list unchanged.
     */
    public static List<DatabricksExperiment> listExperiments(
            final @NonNull AuthCtx user,
            final @NonNull String connectionName,
            final int connectTimeout,
            final int socketTimeout) throws DKUSecurityException, IOException, URISyntaxException {
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionName), "The connection name cannot be null.");
        DatabricksModelDeploymentConnection connection = retrieveMandatoryDatabricksConnection(user, connectionName);
        DatabricksHTTPClient client = connection.getClient(user, connectTimeout, socketTimeout);
        return client.listExperiments();
    }

    /**
     * Builds candidate folders for experiments: every subfolder of /Users when /Users exists, plus
     * /Shared itself when it exists as a folder. Each step resolves the connection and builds a
     * client again, so a full call makes three lookups and three remote requests.
     */
    public static SortedSet<DatabricksWorkspaceDirectoryObject> listExperimentLocationSuggestions(
            final @NonNull AuthCtx user,
            final @NonNull String connectionName,
            final int connectTimeout,
            final int socketTimeout) throws DKUSecurityException, IOException, URISyntaxException {
        // Asserts that no transaction is attached to this thread before the remote calls start,
        // since the method blocks on HTTP.
        TransactionContext.assertNoAttachedTransaction();

        // A TreeSet without a comparator orders by the objects' natural ordering, so
        // DatabricksWorkspaceDirectoryObject must be Comparable or adding throws
        // ClassCastException; objects that compare equal are kept once.
        TreeSet<DatabricksWorkspaceDirectoryObject> suggestions = new TreeSet<>();

        final String USERS_DIRECTORY_PATH = "/Users";
        DatabricksWorkspaceDirectoryObject usersDirectory =
                getWorkspaceObject(user, connectionName, connectTimeout, socketTimeout, USERS_DIRECTORY_PATH);

        // Only the presence of /Users is checked, not its type; its subfolders are then listed
        // with the type filter.
        if (usersDirectory != null) {
            List<DatabricksWorkspaceDirectoryObject> userDirectories =
                    listWorkspaceDirectories(user, connectionName, connectTimeout, socketTimeout, USERS_DIRECTORY_PATH);
            suggestions.addAll(userDirectories);
        }

        final String SHARED_DIRECTORY_PATH = "/Shared";
        DatabricksWorkspaceDirectoryObject sharedDirectory =
                getWorkspaceObject(user, connectionName, connectTimeout, socketTimeout, SHARED_DIRECTORY_PATH);

        // Unlike /Users, /Shared is added only when it exists and is a folder; the folder itself
        // becomes the suggestion, not its children.
        if (sharedDirectory != null && sharedDirectory.objectType == DatabricksWorkspaceDirectoryObject.Type.DIRECTORY) {
            suggestions.add(sharedDirectory);
        }

        return suggestions;
    }

    /**
     * Lists every version of the model synchronously in the calling thread, through the same
     * future thread class used for async listing, then picks the requested one. The user must be a
     * DSSAuthCtx or the cast throws ClassCastException.
     */
    public static DatabricksRegisteredModelVersion getRegisteredModelVersion(
            final @NonNull AuthCtx user,
            final @NonNull DatabricksModelDeploymentConnection connection,
            final boolean useUnityCatalog,
            final String modelName, final String version,
            final List<File> extraLogFiles) throws Exception {
        ModelVersionListingFutureThread futureThread = new ModelVersionListingFutureThread((DSSAuthCtx) user, connection.name, modelName, useUnityCatalog, extraLogFiles);
        // execute() is called directly rather than through FutureService, so this blocks until the
        // kernel runner returns.
        futureThread.execute();
        // Version strings compare ignoring case and the first match wins; null is returned when no
        // version matches, and a null version argument throws NullPointerException.
        return futureThread.getResult().stream()
                .filter(mv -> version.equalsIgnoreCase(mv.version))
                .findFirst().orElse(null);
    }

    /**
     * Returns a version that has left PENDING_REGISTRATION, or the last pending one if the
     * registration budget ends first; throws IOException if the version never appears at all.
     */
    public static DatabricksRegisteredModelVersion getRegisteredModelVersionWhenReady(
            final @NonNull AuthCtx user,
            final @NonNull DatabricksModelDeploymentConnection connection,
            final boolean useUnityCatalog,
            final String modelName, final String version,
            final List<File> extraLogFiles) throws Exception {
        DatabricksRegisteredModelVersion modelVersion = getRegisteredModelVersion(user, connection, useUnityCatalog, modelName, version, extraLogFiles);
        // Polls until the version is listed and leaves PENDING_REGISTRATION or the backoff budget runs out. On
        // timeout the last fetched version is returned while still pending, so callers must check
        // its status themselves. Each poll lists every version of the model again.
        BackOff backOff = DatabricksUtils.MODEL_REGISTRATION_BACKOFF_STRATEGY.build();
        // When the first lookup already finds a non-pending version, the loop is skipped and no
        // backoff is consumed.
        while (modelVersion == null || DatabricksRegisteredModelVersion.Status.PENDING_REGISTRATION.equals(modelVersion.status)) {
            long millis = backOff.nextBackOffMillis();
            // Google's BackOff returns STOP (-1) once its budget is spent, which is how a
            // non-positive interval ends the wait here.
            if (millis <= 0) {
                break;
            }
            // An interrupt during the sleep escapes as InterruptedException through the declared
            // throws Exception.
            Thread.sleep(millis);
            modelVersion = getRegisteredModelVersion(user, connection, useUnityCatalog, modelName, version, extraLogFiles);
        }
        // Only a version still unlisted after the whole budget is an error; a still-pending one is
        // returned.
        if (modelVersion == null) {
            throw new IOException(String.format("Version '%s' of model '%s' was not found", version, modelName));
        }
        return modelVersion;
    }


    /**
     * Version deletion goes to one of two registries chosen by the flag: Unity Catalog when true,
     * the workspace model registry otherwise. Passing the wrong flag targets the other registry.
     */
    public static void deleteModelVersion(
            final @NonNull AuthCtx user,
            final @NonNull DatabricksModelDeploymentConnection connection,
            final int connectionTimeout,
            final int socketTimeout,
            final @NonNull String modelName,
            final @NonNull String modelVersion,
            final boolean isInUnityCatalog) throws UnauthorizedException, IOException, URISyntaxException {
        DatabricksHTTPClient client = connection.getClient(user, connectionTimeout, socketTimeout);
        if (isInUnityCatalog) {
            client.deleteModelVersionInUnityCatalog(modelName, modelVersion);
        } else {
            client.deleteModelVersionInRegistry(modelName, modelVersion);
        }
    }

    /**
     * Strict variant: a blank endpoint name fails the precondition, and a missing endpoint becomes
     * an IOException, so the result is never null.
     */
    public static @NonNull DatabricksServingEndpointDetails getEndpoint(
            final @NonNull AuthCtx user,
            final @NonNull String connectionName,
            final @NonNull String endpointName,
            final int connectTimeout,
            final int socketTimeout) throws DKUSecurityException, IOException, URISyntaxException {
        Preconditions.checkArgument(!StringUtils.isBlank(endpointName), "Endpoint name cannot be empty.");
        DatabricksServingEndpointDetails endpoint = getServingEndpointDetails(user, connectionName, endpointName, connectTimeout, socketTimeout);
        if (endpoint == null) {
            throw new IOException(String.format("Failed to GET '%s' endpoint from Databricks", endpointName));
        }
        return endpoint;
    }

    /**
     * Lenient variant: a null or empty name returns null without any remote call, but a
     * whitespace-only name passes isEmpty and is fetched as given.
     */
    public static @Nullable DatabricksServingEndpointDetails getEndpointOrNull(
            final @NonNull AuthCtx user,
            final @NonNull String connectionName,
            final @Nullable String endpointName,
            final int connectTimeout,
            final int socketTimeout) throws IOException, URISyntaxException, DKUSecurityException {
        if (StringUtils.isEmpty(endpointName)) {
            return null;
        }
        return getServingEndpointDetails(user, connectionName, endpointName, connectTimeout, socketTimeout);
    }

    // Poll until the endpoint has its configuration update ready
    public static @Nullable DatabricksServingEndpointDetails awaitEndpointCreationResult_NT(
            final @NonNull AuthCtx user,
            final @NonNull String connectionName,
            final @NonNull String endpointName,
            final int connectTimeout,
            final int socketTimeout) throws IOException, URISyntaxException, DKUSecurityException, InterruptedException {
        // A null first fetch means the endpoint does not exist, so null is returned at once
        // without building a backoff.
        @Nullable DatabricksServingEndpointDetails details = getServingEndpointDetails(user, connectionName, endpointName, connectTimeout, socketTimeout);
        if (details == null) {
            return null;
        }
        // Each wait gets its own BackOff from the shared readiness strategy, so concurrent waits
        // do not share a budget.
        BackOff backOffStrategy = SERVING_ENDPOINT_READINESS_BACKOFF_STRATEGY.build();
        // The loop also ends if a later fetch returns null, for example after the endpoint is
        // deleted mid-wait; null is then returned.
        while (
                details != null
                        && details.state.configUpdate == DatabricksServingEndpointState.ConfigUpdate.IN_PROGRESS
        ) {
            // Once the readiness budget is spent the loop stops and the last details are returned,
            // which may still show IN_PROGRESS; callers must check the state themselves.
            long interval = backOffStrategy.nextBackOffMillis();
            if (interval <= 0) {
                break;
            }
            Thread.sleep(interval);
            details = getServingEndpointDetails(user, connectionName, endpointName, connectTimeout, socketTimeout);
        }
        return details;
    }

    /**
     * Shared fetch used by getEndpoint, getEndpointOrNull and the readiness wait. A missing
     * endpoint is only logged at debug level and returned as null; lookup and HTTP failures still
     * throw.
     */
    private static @Nullable DatabricksServingEndpointDetails getServingEndpointDetails(
            final @NonNull AuthCtx user,
            final @NonNull String connectionName,
            final @NonNull String endpointName,
            final int connectTimeout,
            final int socketTimeout) throws IOException, DKUSecurityException, URISyntaxException {
        DatabricksModelDeploymentConnection connection = retrieveMandatoryDatabricksConnection(user, connectionName);
        DatabricksHTTPClient client = connection.getClient(user, connectTimeout, socketTimeout);
        DatabricksServingEndpointDetails endpoint = client.getServingEndpointDetails(endpointName);
        if (endpoint == null) {
            DatabricksUtils.logger.debugV("Failed to retrieve a Databricks endpoint '%s'", endpointName);
        }
        return endpoint;
    }

    /**
     * Starts endpoint listing as a future and returns its response handle right away; the endpoint
     * filtering and conversion of listExternalEndpoints run inside the thread.
     */
    public static FutureResponse<List<ExternalInfraEndpoint>> startListEndpoints_NT(
            final @NonNull DSSAuthCtx user,
            final @NonNull String connectionName,
            final int connectTimeout,
            final int socketTimeout) throws Exception {
        FutureService futureService = SpringUtils.getBean(FutureService.class);

        final DatabricksUtils.EndpointsListingFutureThread endpointsListingFutureThread = new DatabricksUtils.EndpointsListingFutureThread(
                user,
                connectionName,
                connectTimeout,
                socketTimeout);
        // The TypeToken is an anonymous subclass so that the full generic response type survives
        // erasure for Gson when the future's result is serialized.
        return futureService.runFuture(
                endpointsListingFutureThread,
                0,
                new TypeToken<FutureResponse<List<ExternalInfraEndpoint>>>() {

                });
    }

    /**
     * Async wrapper around listExperiments, run as the future's owner.
     */
    public static FutureResponse<List<DatabricksExperiment>> startListExperiments_NT(
            final @NonNull DSSAuthCtx user,
            final @NonNull String connectionName,
            final int connectTimeout,
            final int socketTimeout) throws Exception {
        FutureService futureService = SpringUtils.getBean(FutureService.class);

        final DatabricksUtils.ExperimentsListingFutureThread experimentsListingFutureThread = new DatabricksUtils.ExperimentsListingFutureThread(
                user,
                connectionName,
                connectTimeout,
                socketTimeout);
        return futureService.runFuture(
                experimentsListingFutureThread,
                0,
                new TypeToken<FutureResponse<List<DatabricksExperiment>>>() {

                }
        );
    }

    /**
     * Async wrapper around listExperimentLocationSuggestions; the transaction assertion there runs
     * in the future's thread, not the caller's.
     */
    public static FutureResponse<SortedSet<DatabricksWorkspaceDirectoryObject>> startListExperimentLocationSuggestions_NT(
            final @NonNull DSSAuthCtx user,
            final @NonNull String connectionName,
            final int connectTimeout,
            final int socketTimeout) throws Exception {
        FutureService futureService = SpringUtils.getBean(FutureService.class);

        final DatabricksUtils.ExperimentsLocationSuggestionsListingFutureThread thread = new DatabricksUtils.ExperimentsLocationSuggestionsListingFutureThread(
                user,
                connectionName,
                connectTimeout,
                socketTimeout);
        return futureService.runFuture(
                thread,
                0,
                new TypeToken<FutureResponse<SortedSet<DatabricksWorkspaceDirectoryObject>>>() {

                }
        );
    }

    /**
     * Starts version listing for one model as a future; the same thread class is run synchronously
     * by getRegisteredModelVersion.
     */
    public static FutureResponse<List<DatabricksRegisteredModelVersion>> startListRegisteredModelVersions_NT(
            final DSSAuthCtx user,
            final @NonNull String connectionName,
            final String modelName,
            final boolean useUnityCatalog,
            final List<File> extraLogFiles) throws Exception {
        FutureService futureService = SpringUtils.getBean(FutureService.class);

        final DatabricksUtils.ModelVersionListingFutureThread mvlft = new DatabricksUtils.ModelVersionListingFutureThread(
                user,
                connectionName,
                modelName,
                useUnityCatalog,
                extraLogFiles);
        return futureService.runFuture(
                mvlft,
                0,
                new TypeToken<FutureResponse<List<DatabricksRegisteredModelVersion>>>() {

                }
        );
    }

    /**
     * Async listing of registered models; the connection object, not its name, is handed to the
     * thread, so no lookup happens when it runs.
     */
    public static FutureResponse<List<DatabricksRegisteredModel>> startListRegisteredModels_NT(
            final DSSAuthCtx authCtx,
            final @NonNull DatabricksModelDeploymentConnection connection,
            final boolean useUnityCatalog,
            final List<File> extraLogFiles) throws Exception {
        FutureService futureService = SpringUtils.getBean(FutureService.class);

        final ModelListingFutureThread mlft = new ModelListingFutureThread(
                authCtx,
                connection,
                useUnityCatalog,
                extraLogFiles);
        return futureService.runFuture(
                mlft,
                0,
                new TypeToken<FutureResponse<List<DatabricksRegisteredModel>>>() {

                }
        );
    }

    /**
     * FutureThread form: execute() stores the listing in result, and getResult returns null until
     * execute has finished.
     */
    public static class EndpointsListingFutureThread extends FutureThread<List<ExternalInfraEndpoint>> {
        private final @NonNull DSSAuthCtx user;
        private final @NonNull String connectionName;
        private final int connectTimeout;
        private final int socketTimeout;
        private List<ExternalInfraEndpoint> result;

        public EndpointsListingFutureThread(
                @NonNull final DSSAuthCtx user,
                final @NonNull String connectionName,
                final int connectTimeout,
                final int socketTimeout) {
            super(user);
            this.user = user;
            this.connectionName = connectionName;
            this.connectTimeout = connectTimeout;
            this.socketTimeout = socketTimeout;
        }

        /**
         * One empty payload instance is shared by all getPayload calls, so this future carries no
         * action, target or display name.
         */
        private final FuturePayload futurePayload = new FuturePayload();

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public List<ExternalInfraEndpoint> getResult() {
            return result;
        }

        public void execute() throws Exception {
            // Runs the listing with the user captured at construction, keeping the same filtering
            // to classical-model endpoints.
            result = DatabricksUtils.listExternalEndpoints(user, connectionName, connectTimeout, socketTimeout);
        }
    }

    /**
     * SimpleFutureThread form: compute() returns the value and uses the inherited owner set by
     * super(user), so no separate user field or result field is kept here.
     */
    public static class ExperimentsListingFutureThread extends SimpleFutureThread<List<DatabricksExperiment>> {
        private final @NonNull String connectionName;
        private final int connectTimeout;
        private final int socketTimeout;

        public ExperimentsListingFutureThread(
                final @NonNull DSSAuthCtx user,
                final @NonNull String connectionName,
                final int connectTimeout,
                final int socketTimeout) {
            super(user);
            this.connectionName = connectionName;
            this.connectTimeout = connectTimeout;
            this.socketTimeout = socketTimeout;
        }

        /**
         * Builds a new payload on every call, naming the action and the connection as its single
         * target, with a display name that embeds the connection name.
         */
        @Override
        public FuturePayload getPayload() {
            FuturePayload futurePayload = new FuturePayload();
            futurePayload.action = "list_experiments";
            futurePayload.targets.add(new FuturePayload.FuturePayloadTarget(connectionName, "CONNECTION"));
            futurePayload.displayName = "Listing experiments on Databricks connection " + connectionName;
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public List<DatabricksExperiment> compute() throws Exception {
            return DatabricksUtils.listExperiments(owner, connectionName, connectTimeout, socketTimeout);
        }
    }

    /**
     * Same SimpleFutureThread shape as the experiments listing, returning the sorted folder
     * suggestions.
     */
    public static class ExperimentsLocationSuggestionsListingFutureThread extends SimpleFutureThread<SortedSet<DatabricksWorkspaceDirectoryObject>> {
        private final @NonNull String connectionName;
        private final int connectTimeout;
        private final int socketTimeout;

        public ExperimentsLocationSuggestionsListingFutureThread(
                final @NonNull DSSAuthCtx user,
                final @NonNull String connectionName,
                final int connectTimeout,
                final int socketTimeout) {
            super(user);
            this.connectionName = connectionName;
            this.connectTimeout = connectTimeout;
            this.socketTimeout = socketTimeout;
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload futurePayload = new FuturePayload();
            futurePayload.action = "list_experiment_location_suggestions";
            futurePayload.targets.add(new FuturePayload.FuturePayloadTarget(connectionName, "CONNECTION"));
            futurePayload.displayName = "Listing experiment location suggestions on Databricks connection " + connectionName;
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public SortedSet<DatabricksWorkspaceDirectoryObject> compute() throws Exception {
            return DatabricksUtils.listExperimentLocationSuggestions(owner, connectionName, connectTimeout, socketTimeout);
        }
    }

    /**
     * Lists versions through the kernel runner rather than REST. The connection is looked up by
     * name only inside execute, and its details must be readable by the user there.
     */
    public static class ModelVersionListingFutureThread extends FutureThread<List<DatabricksRegisteredModelVersion>> {
        private final @NonNull String connectionName;
        private final boolean useUnityCatalog;
        private final String modelName;
        private final DSSAuthCtx user;
        private final List<File> extraLogFiles;

        /**
         * Stays null until execute completes; getRegisteredModelVersion streams it straight away,
         * so a runner returning null would fail there.
         */
        private List<DatabricksRegisteredModelVersion> result;

        public ModelVersionListingFutureThread(
                final DSSAuthCtx user,
                final @NonNull String connectionName,
                final String modelName,
                final boolean useUnityCatalog,
                final List<File> extraLogFiles) {
            super(user);
            this.user = user;
            this.connectionName = connectionName;
            this.modelName = modelName;
            this.useUnityCatalog = useUnityCatalog;
            this.extraLogFiles = extraLogFiles;
        }

        private final FuturePayload futurePayload = new FuturePayload();

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public List<DatabricksRegisteredModelVersion> getResult() {
            return result;
        }

        public void execute() throws Exception {
            // The usage context is set on the current thread before the runner is fetched, so work
            // started by the runner call is accounted to this connection operation.
            ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forExternalDeploymentInfraOperation(user, connectionName);
            CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
            DatabricksUtilsKernelCachingService databricksUtilsKernelCachingService = SpringUtils.getBean(DatabricksUtilsKernelCachingService.class);
            // Beyond the lookup done by retrieveMandatoryDatabricksConnection, this also requires
            // the connection details to be readable by the user, throwing otherwise.
            DatabricksModelDeploymentConnection connection =
                    DatabricksUtils.retrieveMandatoryDatabricksConnectionAndCheckDetailsReadable(user, connectionName);

            // Connection location info is computed for the user and handed to the runner along
            // with the model name.
            CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo =
                    new CodeBasedRecipeDatasetInfoHelper().getConnectionInfo_NT(user, connection, null);


            // try-with-resources closes the cached runner after the single call, even when the
            // listing throws.
            try (DatabricksUtilsRunner databricksUtilsRunner = databricksUtilsKernelCachingService
                    .getCachedMLflowUtilsRunner(user, connection, extraLogFiles)) {
                result = databricksUtilsRunner.listRegisteredModelVersions(connectionInfo, modelName, useUnityCatalog);
            }
        }
    }

    /**
     * Lists registered models with the connection object it was given; unlike the version listing,
     * no name lookup or detail readability check happens in execute.
     */
    public static class ModelListingFutureThread extends FutureThread<List<DatabricksRegisteredModel>> {
        private final @NonNull DatabricksModelDeploymentConnection connection;
        private final boolean useUnityCatalog;
        private final DSSAuthCtx user;
        private final List<File> extraLogFiles;

        private List<DatabricksRegisteredModel> result;

        public ModelListingFutureThread(
                final DSSAuthCtx user,
                final @NonNull DatabricksModelDeploymentConnection connection,
                final boolean useUnityCatalog,
                final List<File> extraLogFiles) {
            super(user);
            this.user = user;
            this.connection = connection;
            this.useUnityCatalog = useUnityCatalog;
            this.extraLogFiles = extraLogFiles;
        }

        private final FuturePayload futurePayload = new FuturePayload();

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public List<DatabricksRegisteredModel> getResult() {
            return result;
        }

        public void execute() throws Exception {
            // Usage context is bound to the current thread first, keyed on the connection's name.
            ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forExternalDeploymentInfraOperation(user, connection.name);
            CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
            DatabricksUtilsKernelCachingService databricksUtilsKernelCachingService = SpringUtils.getBean(DatabricksUtilsKernelCachingService.class);

            CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo =
                    new CodeBasedRecipeDatasetInfoHelper().getConnectionInfo_NT(user, connection, null);
            // The runner is obtained from the cache for this user, connection and log files, and
            // closed when the listing returns or throws.
            try (DatabricksUtilsRunner mlflowUtilsRunner = databricksUtilsKernelCachingService
                    .getCachedMLflowUtilsRunner(user, connection, extraLogFiles)) {
                result = mlflowUtilsRunner.listRegisteredModels(connectionInfo, useUnityCatalog);
            }
        }
    }

    /**
     * Single entry point for name-based lookups: a blank name throws IllegalArgumentException, an
     * unknown one throws IllegalArgumentException with the name, and a connection of another type
     * fails the cast with ClassCastException.
     */
    public static DatabricksModelDeploymentConnection retrieveMandatoryDatabricksConnection(
            final AuthCtx user,
            final @NonNull String connectionName
    ) throws IOException, DKUSecurityException {
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionName), "The connection name cannot be empty.");

        DatabricksModelDeploymentConnection connection =
                (DatabricksModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(user, connectionName);
        if (connection == null) {
            throw new IllegalArgumentException(String.format("The connection %s is not found", connectionName));
        }
        return connection;
    }

    /**
     * Adds a readability check on the connection details for the user on top of the plain lookup.
     */
    public static @NonNull DatabricksModelDeploymentConnection retrieveMandatoryDatabricksConnectionAndCheckDetailsReadable(
            final AuthCtx user,
            final @NonNull String connectionName
    ) throws IOException, DKUSecurityException {
        DatabricksModelDeploymentConnection connection = retrieveMandatoryDatabricksConnection(user, connectionName);
        connection.checkDetailsReadableBy(user);
        return connection;
    }


    /**
     * Downloads one model version into an existing folder through the kernel runner and returns
     * the File the runner reports.
     */
    public static File downloadModelFromDatabricks(
            final @NonNull DSSAuthCtx authCtx,
            final @NonNull DatabricksModelDeploymentConnection connection,
            final boolean useUnityCatalog,
            final @NonNull String modelName,
            final @NonNull String modelVersion,
            final @NonNull File targetDirectory,
            final List<File> extraLogFiles) throws Exception {
        // Rejects a missing path and a path that is a plain file before any usage context or
        // runner work starts.
        if (!targetDirectory.exists() || !targetDirectory.isDirectory()) {
            throw new IOException(targetDirectory.getAbsolutePath() + " does not exist or is not a directory");
        }

        // The usage context is set on the calling thread, not a separate one, so it applies to
        // whatever this thread runs next.
        ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forExternalDeploymentInfraOperation(authCtx, connection.name);
        CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
        DatabricksUtilsKernelCachingService databricksUtilsKernelCachingService = SpringUtils.getBean(DatabricksUtilsKernelCachingService.class);

        CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo =
                new CodeBasedRecipeDatasetInfoHelper()
                        .getConnectionInfo_NT(authCtx, connection, null);

        // The runner is closed after the download, whether it returns or throws.
        try (DatabricksUtilsRunner mlflowUtilsRunner = databricksUtilsKernelCachingService
                .getCachedMLflowUtilsRunner(authCtx, connection, extraLogFiles)) {
            return mlflowUtilsRunner
                    .downloadModelFromDatabricks(connectionInfo, useUnityCatalog, modelName, modelVersion, targetDirectory);
        }
    }

    /**
     * Registers a local model folder under a model name and experiment via the kernel runner and
     * returns the runner's response as is. Columns may be null and are passed through unchanged.
     */
    public static DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse registerModelInDatabricks(
            final @NonNull DSSAuthCtx authCtx,
            final @NonNull File modelDirectory,
            final @NonNull DatabricksModelDeploymentConnection connection,
            final boolean useUnityCatalog,
            final @NonNull String modelName,
            final @NonNull String experimentName,
            final @Nullable List<SchemaColumn> columns,
            final @NonNull String targetName,
            final List<File> extraLogFiles
    ) throws Exception {

        // Connection info is resolved first because its params decide whether the user may use the
        // connection at all.
        CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo =
                new CodeBasedRecipeDatasetInfoHelper()
                        .getConnectionInfo_NT(authCtx, connection, null);

        // A null params object is treated as denied access, and the method throws
        // UnauthorizedException before binding any usage context or fetching a runner.
        if (null==connectionInfo.params) {
            throw new UnauthorizedException("Access to the configured connection is not authorized.", "denied");
        }

        ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forExternalDeploymentInfraOperation(authCtx, connection.name);
        CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
        DatabricksUtilsKernelCachingService databricksUtilsKernelCachingService = SpringUtils.getBean(DatabricksUtilsKernelCachingService.class);
        // The runner is taken from the cache and closed once registration returns or throws.
        try (DatabricksUtilsRunner mlflowUtilsRunner = databricksUtilsKernelCachingService
                .getCachedMLflowUtilsRunner(authCtx, connection, extraLogFiles)) {

            return mlflowUtilsRunner
                    .registerModelInDatabricks(modelDirectory, connectionInfo, useUnityCatalog, modelName, experimentName, columns, targetName);
        }
    }

    /**
     * Maps an endpoint state to a deployer health level plus messages. The checks run in order, so
     * the first match wins; the state must not be null, though null fields inside it simply fail
     * the equals checks.
     */
    public static Pair<DeploymentHealth, InfoMessage.InfoMessages> getEndpointHealth(final DatabricksServingEndpointState databricksServingEndpointState) {
        final InfoMessage.InfoMessages endpointHealthMessages = new InfoMessage.InfoMessages();
        DeploymentHealth deploymentHealth;

        // Not-ready wins over every config update state. Example: ready NOT_READY with
        // configUpdate IN_PROGRESS gives UNHEALTHY with an error reading "Config update state :
        // IN_PROGRESS".
        if (DatabricksServingEndpointState.Readiness.NOT_READY.equals(databricksServingEndpointState.ready)) {
            deploymentHealth = DeploymentHealth.UNHEALTHY;
            endpointHealthMessages.withErrorV(DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_NOT_READY_STATE,
                    "Config update state : %s", databricksServingEndpointState.configUpdate);
        } else if (DatabricksServingEndpointState.ConfigUpdate.UPDATE_FAILED.equals(databricksServingEndpointState.configUpdate)) {
            // Reached only when the endpoint is not NOT_READY: a failed update on a serving
            // endpoint is a warning rather than unhealthy.
            deploymentHealth = DeploymentHealth.WARNING;
            endpointHealthMessages.withWarning(DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_CONFIG_UPDATE_FAILURE, "");
        } else if (DatabricksServingEndpointState.ConfigUpdate.IN_PROGRESS.equals(databricksServingEndpointState.configUpdate)) {
            // An update in progress gives UNKNOWN with an info message, not a warning.
            deploymentHealth = DeploymentHealth.UNKNOWN;
            endpointHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_CONFIG_UPDATE_IN_PROGRESS, "");
        } else if (
                DatabricksServingEndpointState.ConfigUpdate.NOT_UPDATING.equals(databricksServingEndpointState.configUpdate)
                        && DatabricksServingEndpointState.Readiness.READY.equals(databricksServingEndpointState.ready)
        ) {
            // HEALTHY requires both NOT_UPDATING and READY; other combinations fall to the last
            // branch.
            deploymentHealth = DeploymentHealth.HEALTHY;
            endpointHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_HEALTHY_STATE, "");
        }else {
            // Catch-all, for example a null readiness with NOT_UPDATING, yields UNKNOWN with a
            // warning.
            deploymentHealth = DeploymentHealth.UNKNOWN;
            endpointHealthMessages.withWarning(DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_UNKNOWN_STATE, "");
        }
        return new Pair<>(deploymentHealth, endpointHealthMessages);
    }

    /**
     * Names come from each constant's toString, in declaration order.
     */
    public static List<String> getWorkloadTypes() {
        return Arrays.stream(DatabricksWorkloadType.values())
                .map(Enum::toString)
                .collect(Collectors.toList());
    }

    /**
     * Unlike the workload types, sizes are taken from each constant's value field rather than its
     * name.
     */
    public static List<String> getWorkloadSizeTypes() {
        return Arrays.stream(DatabricksWorkloadSize.values())
                .map(v -> v.value)
                .collect(Collectors.toList());
    }

    /**
     * Finds the served entity matching a model version by name and version with exact,
     * case-sensitive equals; the first match in list order wins, and a null argument gives an
     * empty Optional.
     */
    public static Optional<DatabricksServedEntity> getServedEntity(
            final @Nullable DatabricksModelVersion modelVersion,
            final @Nullable DatabricksServingEndpointDetailedConfig endpointConfig) {
        if (modelVersion == null || endpointConfig == null) {
            return Optional.empty();
        }
        // entityName and entityVersion are dereferenced, so each served entity in the config needs
        // both set; an entity with a null name throws NullPointerException.
        return endpointConfig.servedEntities.stream()
                .filter(entity -> entity.entityName.equals(modelVersion.name) && entity.entityVersion.equals(modelVersion.version))
                .findFirst();
    }

    /**
     * Plain string format: base "{base}" and name "my-ep" give "{base}/ml/endpoints/my-ep". A base
     * with a trailing slash produces a double slash, and nothing is escaped.
     */
    public static String getEndpointResourceLink(final String endpointName, final String databricksHostBaseUrl) {
        return String.format("%s/ml/endpoints/%s", databricksHostBaseUrl, endpointName);
    }
}
