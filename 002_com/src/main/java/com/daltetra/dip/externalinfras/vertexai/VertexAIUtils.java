/*
 * Wraps Google Cloud clients for Vertex AI, Compute Engine, Resource Manager and Cloud Monitoring
 * so the deployer can upload, label, deploy, query and tear down Vertex AI models and endpoints,
 * and can list projects, regions, machine types and endpoint health. Instances made by from bind
 * one region, project, credentials provider and proxy. Each public instance method opens a fresh
 * service client in try-with-resources and hands it to private helpers, so one operation shares
 * one channel that is closed on exit. Each request these helpers issue, except predict, first
 * passes checkRate, and model upload and deploy operations are polled for up to an hour. Static
 * helpers resolve credentials, parse resource names and run project and endpoint listings as
 * background futures.
 */
package com.daltetra.dip.externalinfras.vertexai;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials;
import com.daltetra.dip.connections.GoogleCredentialsBuilder;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.InfoMessage.Severity;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.externalinfras.ExternalInfraEndpoint;
import com.daltetra.dip.externalinfras.ExternalInfraRegionDTO;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.vertexai.datamodel.GCPProject;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAICreateEndpointRequest;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAICreateModelRequest;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIDeployedModelConfig;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIEndpoint;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModel;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModelConfig;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModelInternalConfig;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration.ConsolidatedEndpointInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.util.RateLimiterRegistry;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.core.CredentialsProvider;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.core.FixedCredentialsProvider;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.httpjson.InstantiatingHttpJsonChannelProvider;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.longrunning.OperationTimedPollAlgorithm;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.retrying.RetrySettings;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.AccessToken;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.cloud.MetadataConfig;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.AcceleratorType;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.CreateEndpointRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.DedicatedResources;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.DeployModelRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.DeployModelResponse;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.DeployedModel;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Endpoint;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.EndpointName;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.EndpointServiceClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.EndpointServiceSettings;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.EnvVar;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.ListEndpointsRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.ListModelsRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.LocationName;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.MachineSpec;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Model;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.ModelContainerSpec;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.ModelName;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.ModelServiceClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.ModelServiceSettings;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Port;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.PredictRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.PredictResponse;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.PredictionServiceClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.PredictionServiceSettings;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.UpdateEndpointRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.UpdateModelRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.UploadModelRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.UploadModelResponse;
import com.daltetra.dss.shadelibgcp.com.google.cloud.compute.v1.MachineType;
import com.daltetra.dss.shadelibgcp.com.google.cloud.compute.v1.MachineTypesClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.compute.v1.MachineTypesSettings;
import com.daltetra.dss.shadelibgcp.com.google.cloud.compute.v1.Region;
import com.daltetra.dss.shadelibgcp.com.google.cloud.compute.v1.RegionsClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.compute.v1.RegionsSettings;
import com.daltetra.dss.shadelibgcp.com.google.cloud.monitoring.v3.MetricServiceClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.monitoring.v3.MetricServiceSettings;
import com.daltetra.dss.shadelibgcp.com.google.cloud.resourcemanager.v3.Project;
import com.daltetra.dss.shadelibgcp.com.google.cloud.resourcemanager.v3.ProjectName;
import com.daltetra.dss.shadelibgcp.com.google.cloud.resourcemanager.v3.ProjectsClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.resourcemanager.v3.ProjectsSettings;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.FieldMask;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.InvalidProtocolBufferException;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.ListValue;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.Value;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.util.JsonFormat;
import com.daltetra.dss.shadelibgcp.org.threeten.bp.Duration;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import static com.daltetra.dip.transactions.TransactionContext.assertNoAttachedTransaction;

/**
 * Instance methods work inside the single project and region fixed at construction; static methods
 * take project, region or connection as arguments and need no instance.
 */
public class VertexAIUtils {

    /**
     * Key under which the shared rate limiter is looked up, and the name shown in the wait log
     * line.
     */
    private static final String VERTEX_AI_RATE_LIMITER_NAME = "vertexAIUtils";
    /**
     * Application parameter that can override the gRPC host format used for the regional Vertex AI
     * clients.
     */
    private static final String VERTEX_AI_ENDPOINT_FORMAT_CONFIG_KEY = "dku.deployer.deployment.vertex_ai.utils.endpointFormat";
    /**
     * The single %s receives the region, so each region's clients reach a regional host on port
     * 443.
     */
    private static final String DEFAULT_VERTEX_AI_ENDPOINT_FORMAT = "%s-aiplatform.googleapis.com:443";
    /**
     * Rate passed to the limiter registry as the default when the named limiter is fetched.
     */
    private static final double DEFAULT_VERTEX_AI_RATE_LIMIT = 5d;
    /**
     * Total timeout, in seconds, for polling model upload and deploy operations; it replaces the
     * 300 second total of the default retry settings.
     */
    private static final int TIMEOUT_SECONDS = 3600; // one hour
    /**
     * Scope requested when connection credentials report that they need explicit scoping.
     */
    public static final String AUTH_API_SCOPE_URL = "https://www.googleapis.com/auth/cloud-platform";

    /**
     * GCP region such as us-central1; checked non-empty in the constructor and used in every
     * LocationName, EndpointName and regional host.
     */
    private final @NonNull String location;
    /**
     * GCP project id; checked non-empty in the constructor and used as the parent of every listed
     * or created resource.
     */
    private final @NonNull String project;
    /**
     * Fixed provider built once from the credentials given to from, then shared by every client
     * this instance opens.
     */
    private final @NonNull CredentialsProvider credentialsProvider;

    /**
     * Proxy derived from the connection, applied to the channel builder of every client this
     * instance creates.
     */
    private final @NonNull ProxySettings proxySettings;

    /**
     * Host and port for the Endpoint, Model and Prediction clients, formatted from the configured
     * format and the region.
     */
    private final @NonNull String aiPlatformEndpoint;

    /**
     * Base polling settings for long-running operations: the delay starts at 5 s and grows by 1.5
     * each poll up to 45 s (5, 7.5, 11.25, 16.9, 25.3, 38, then 45 s), with a 300 s total; the
     * zero RPC timeouts with multiplier 1.0 leave per-poll RPCs without a timeout of their own.
     */
    private final RetrySettings defaultOperationRetrySettings = RetrySettings.newBuilder()
            .setInitialRetryDelay(Duration.ofMillis(5000L))
            .setRetryDelayMultiplier(1.5D)
            .setMaxRetryDelay(Duration.ofMillis(45000L))
            .setInitialRpcTimeout(Duration.ZERO)
            .setRpcTimeoutMultiplier(1.0)
            .setMaxRpcTimeout(Duration.ZERO)
            .setTotalTimeout(Duration.ofMillis(300000L)).build();

    /**
     * Lazily built region list shared by all callers; volatile so a thread that reads a non-null
     * value sees the fully built list.
     */
    private static volatile List<ExternalInfraRegionDTO> vertexAIRegions;

    /**
     * Only way to build an instance; the connection may be null, in which case the proxy is
     * derived from a null connection.
     */
    public static VertexAIUtils from(String gcpRegion, String gcpProjectId, GoogleCredentials credentials, @Nullable VertexAIModelDeploymentConnection connection) {
        return new VertexAIUtils(gcpRegion, gcpProjectId, credentials, connection);
    }
    
    /**
     * Resolves Google credentials either from the given connection or, when the connection is
     * null, from the environment's Application Default Credentials; the result can be null, which
     * is logged as a warning rather than thrown.
     */
    public static GoogleCredentials getGoogleCredentials_NT(final @NonNull AuthCtx authCtx, final @Nullable VertexAIModelDeploymentConnection connection)
            throws DKUSecurityException, IOException, URISyntaxException {
    	assertNoAttachedTransaction();
        GoogleCredentials c = null;
        logger.info("Trying to get Google cloud credentials");
        if (Objects.nonNull(connection)) {
        	logger.infoV("Retrieving credentials from connection %s", connection.name);
            ConnectionWithBasicCredential.CredentialResolutionContext ctx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
            // The connection's stored credentials are resolved with the caller's auth context and
            // converted to GoogleCredentials.
            var creds = connection.getFullyResolvedCredentials_fsLike(ctx, ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials.class);
            c = creds.toGoogleCredentials(ctx, connection);
        	// Some credential types, such as service-account keys, carry no scope until one is
        	// added; without the cloud-platform scope the calls below would be refused.
        	if (c.createScopedRequired()) {
        	    c = c.createScoped(AUTH_API_SCOPE_URL);
        	}
        } else {
        	logger.info("No connection specified, retrieving the Application Default Credentials from the environment");
        	// The environment path uses the application-wide proxy for the HTTP transport, not a
        	// connection proxy, and passes a new empty connection object to the builder.
        	ProxySettings proxySettings = ApplicationConfigurator.getProxySettings();
        	ConnectionWithBasicCredential.CredentialResolutionContext ctx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
        	c = new GoogleCredentialsBuilder().buildNewGoogleCredentials(
        			ProxyUtils.getNetHttpTransport(proxySettings), null, null, true, ctx, new VertexAIModelDeploymentConnection()
        	);
        }
        if (c != null) {
        	logger.infoV("Got credentials of type %s", c.getClass().getSimpleName());
        } else {
        	logger.warn("No Google credentials were found. The following actions on GCP will probably fail. Check your infrastructure settings");
        }
        return c;
    }
    
	/**
	 * Wraps credentials so every client built from the provider reuses the same credential object
	 * and its cached token.
	 */
	public static FixedCredentialsProvider createFixedCredentialsProvider(GoogleCredentials credentials) {
		return FixedCredentialsProvider.create(credentials);
	}

    /**
     * Same as the three-argument overload with no timeout, so the library's default retry settings
     * for listTimeSeries stay in place.
     */
    public static MetricServiceClient createMetricServiceClient_NT(final @NonNull AuthCtx authCtx, final @NonNull VertexAIModelDeploymentConnection connection) throws IOException, DKUSecurityException, URISyntaxException {
        return createMetricServiceClient_NT(authCtx, connection, null);
    }

    /**
     * Builds a Cloud Monitoring client with credentials resolved from the connection and the
     * connection's proxy on the gRPC channel; the caller owns the returned client and must close
     * it.
     */
    public static MetricServiceClient createMetricServiceClient_NT(final @NonNull AuthCtx authCtx, final @NonNull VertexAIModelDeploymentConnection connection, final @Nullable Integer timeoutSeconds) throws IOException, DKUSecurityException, URISyntaxException {
        CredentialsProvider credentials = createFixedCredentialsProvider(getGoogleCredentials_NT(authCtx, connection));
        InstantiatingGrpcChannelProvider.Builder channelProviderBuilder = ProjectsSettings.defaultGrpcTransportProviderBuilder();
        ProxyUtils.applyProxySettings(ExternalInfrasUtils.getProxy(connection), channelProviderBuilder);
        MetricServiceSettings.Builder builder = MetricServiceSettings.newBuilder()
                .setCredentialsProvider(credentials)
                .setTransportChannelProvider(channelProviderBuilder.build());
        // Only listTimeSeries gets the custom timeout: initial, maximum and total RPC timeouts all
        // become the same value, e.g. 30 gives one 30 second window for the whole call including
        // retries.
        if (timeoutSeconds != null) {
            final java.time.Duration timeout = java.time.Duration.ofSeconds(timeoutSeconds);
            builder.listTimeSeriesSettings()
                    .setRetrySettings(builder.listTimeSeriesSettings().getRetrySettings().toBuilder()
                            .setInitialRpcTimeoutDuration(timeout)
                            .setMaxRpcTimeoutDuration(timeout)
                            .setTotalTimeoutDuration(timeout)
                            .build());
        }
        MetricServiceSettings settings = builder.build();
        return MetricServiceClient.create(settings);
    }

    /**
     * Adds to the environment variables used when pushing a temporary gcloud configuration
     * directory and an access token obtained from the Google credentials.
     *
     * @param contextDir directory in which the gcloud configuration directory is created
     * @param credentials Google credentials
     * @param additionalEnv the additional environment variables to modify
     */
	public static void prepareEnvForPush_NT(File contextDir, GoogleCredentials credentials, Map<String, String> additionalEnv) throws IOException,
			UserAuthenticationException {
	    // With null credentials nothing is created and no variables are added, so deployment
	    // scripts fall back to whatever gcloud configuration their environment already has.
	    assertNoAttachedTransaction();
        if (credentials != null) {
    	    // A .gcloud folder inside the context directory gives the scripts a private gcloud
    	    // config, kept apart from any user-level configuration.
    	    File gCloudSDKConfigDirectory = new File(contextDir, ".gcloud");
        	logger.infoV("Creating a temporary gcloud configuration directory %s and setting the CLOUDSDK_CONFIG environment variable accordingly. "
        			+ "This will be used by the deployment scripts", gCloudSDKConfigDirectory.getAbsolutePath());
        	DKUFileUtils.mkdirs(gCloudSDKConfigDirectory);
            additionalEnv.put("CLOUDSDK_CONFIG", gCloudSDKConfigDirectory.getAbsolutePath());

            AccessToken accessToken;
            // Credentials fresh from resolution may hold no token yet; refreshing fetches one, and
            // a null result stops the push with an authentication error instead of exporting an
            // empty token.
            if (credentials.getAccessToken() == null) {
                logger.debug("No access token available in the retrieved Google credentials, will try to refresh it");
                accessToken = credentials.refreshAccessToken();
                if (accessToken == null) {
                    logger.error("Failed to refresh the access token from the retrieved Google credentials");
                    throw new UserAuthenticationException("Failed to obtain an access token to authenticate on GCP");
                }
            } else {
                accessToken = credentials.getAccessToken();
            }
            logger.info("Got an access token for GCP from the Google credentials. It will be available in deployment scripts though the environment variable CLOUDSDK_AUTH_ACCESS_TOKEN");
            // The token is exported as a raw value and expires with the token itself; scripts that
            // run longer than its lifetime get no renewal from this method.
            additionalEnv.put("CLOUDSDK_AUTH_ACCESS_TOKEN", accessToken.getTokenValue());
        }
	}

    /**
     * Parses a full resource name of the form projects/P/locations/L/endpoints/E and returns only
     * E; a name of another shape makes the parser throw.
     */
    public static String extractEndpointId(final @NonNull String fullName) {
        EndpointName name = EndpointName.parse(fullName);
        return name.getEndpoint();
    }

    /**
     * Same as extractEndpointId for projects/P/locations/L/models/M, returning M.
     */
    public static String extractModelId(final @NonNull String fullName) {
        ModelName name = ModelName.parse(fullName);
        return name.getModel();
    }

    /**
     * Fails early through ErrorContext when region or project is empty, so no client is ever built
     * with a blank parent.
     */
    private VertexAIUtils(@NonNull String location, @NonNull String project, GoogleCredentials credentials, final @Nullable VertexAIModelDeploymentConnection connection) {
        ErrorContext.checkNotEmpty(location, "GCP region");
        ErrorContext.checkNotEmpty(project, "GCP project");
        this.location = location;
        this.project = project;
        this.credentialsProvider = createFixedCredentialsProvider(credentials);
        this.proxySettings = ExternalInfrasUtils.getProxy(connection);

        Params params = DKUApp.getParams();
        // The format falls back to the default when the parameter is unset; with region
        // europe-west4 the region is substituted into the %s of the format.
        String endpointFormat = params.getParam(VERTEX_AI_ENDPOINT_FORMAT_CONFIG_KEY, DEFAULT_VERTEX_AI_ENDPOINT_FORMAT);
        this.aiPlatformEndpoint = String.format(endpointFormat, location);
    }

    /**
     *
     * @param name1 first endpoint's full name
     * @param name2 second endpoint's full name
     * @param ignoreProject whether to ignore endpoints' project or not
     * @return true if endpoints identified by full names are considered equal
     */
    public static boolean areEndpointFullNamesEqual(@NonNull String name1, @NonNull String name2, boolean ignoreProject) {
        // Both names are parsed before any comparison, so names that differ only in textual form
        // but resolve to the same parts compare equal.
        @Nullable final EndpointName endpointName1 = EndpointName.parse(name1);
        @Nullable final EndpointName endpointName2 = EndpointName.parse(name2);

        // If either parse gave null, the two are equal only when both did.
        if (endpointName1 == null || endpointName2 == null)
            return endpointName1 == endpointName2;

        // With ignoreProject true, projects/a/locations/us-central1/endpoints/7 and
        // projects/b/locations/us-central1/endpoints/7 are equal; with false they are not.
        if (!ignoreProject && !Objects.equals(endpointName1.getProject(), endpointName2.getProject()))
            return false;

        if (!Objects.equals(endpointName1.getLocation(), endpointName2.getLocation()))
            return false;

        return Objects.equals(endpointName1.getEndpoint(), endpointName2.getEndpoint());
    }

    /**
     * Model counterpart of areEndpointFullNamesEqual: same null handling and optional project
     * check, then location and model id must match.
     */
    public static boolean areModelFullNamesEqual(@NonNull String name1, @NonNull String name2, boolean ignoreProject) {
        @Nullable final ModelName modelName1 = ModelName.parse(name1);
        @Nullable final ModelName modelName2 = ModelName.parse(name2);

        if (modelName1 == null || modelName2 == null)
            return modelName1 == modelName2;

        if (!ignoreProject && !Objects.equals(modelName1.getProject(), modelName2.getProject()))
            return false;

        if (!Objects.equals(modelName1.getLocation(), modelName2.getLocation()))
            return false;

        return Objects.equals(modelName1.getModel(), modelName2.getModel());
    }

    /**
     * Reads the zone from the GCE metadata configuration and turns it into a region; null when no
     * zone is reported, e.g. when not running on a GCP instance.
     */
    public static @Nullable String getDefaultConfiguredRegion_NT() {
        assertNoAttachedTransaction();
        String zone = MetadataConfig.getZone();
        if (zone == null) {
            return null;
        }
        return getRegionOfZone(zone);
    }

    /**
     * Project id from the GCE metadata configuration, or null when none is reported; used to flag
     * the default project in listings.
     */
    public static @Nullable String getDefaultConfiguredProject_NT() {
        assertNoAttachedTransaction();
        return MetadataConfig.getProjectId();
    }

    /**
     * Pure lookup in an already fetched endpoint: blank id or null endpoint give empty, otherwise
     * the first deployed model whose id equals the given one.
     */
    public static Optional<DeployedModel> getDeployedModel(@Nullable String deployedModelId, @Nullable Endpoint endpoint) {
        if (StringUtils.isBlank(deployedModelId) || endpoint == null)
            return Optional.empty();
        return endpoint.getDeployedModelsList().stream()
                .filter(deployedModel -> deployedModel.getId().equals(deployedModelId))
                .findFirst();
    }

    /**
     * Blank ids return empty without opening a client; otherwise the endpoint is found by a
     * filtered list request in this instance's project and region.
     */
    public Optional<Endpoint> getEndpoint_NT(@Nullable String endpointId) throws IOException {
    	assertNoAttachedTransaction();
        if (StringUtils.isBlank(endpointId)) {
            return Optional.empty();
        }
        try (EndpointServiceClient serviceClient = getEndpointServiceClient()) {
            return getEndpoint_NT(endpointId, serviceClient);
        }
    }

    /**
     * Blank ids return empty without a network call; otherwise the first model matching a model=
     * filter in this project and region is returned.
     */
    public Optional<Model> getModel_NT(@Nullable String modelId) throws IOException {
        if (StringUtils.isBlank(modelId)) {
            return Optional.empty();
        }
        try (ModelServiceClient serviceClient = getModelServiceClient()) {
            return getModel_NT(modelId, serviceClient);
        }
    }

    /**
     * Uploads a model and waits for the long-running upload to finish, then fetches the stored
     * model by the resource name in the response so the caller gets the full Model, not only the
     * name.
     */
    public Model createModel_NT(final @NonNull VertexAICreateModelRequest requestedModel) throws IOException, ExecutionException, InterruptedException {
    	assertNoAttachedTransaction();
        try (ModelServiceClient modelServiceClient = getModelServiceClient()) {
            checkRate("Create Vertex AI model");
            UploadModelRequest request = getUploadModelRequest(requestedModel);
            // get() blocks until the operation finishes; the model client's upload polling was
            // given the one hour total, so a slow upload can hold this thread that long.
            final UploadModelResponse response = modelServiceClient.uploadModelAsync(request).get();

            checkRate("Fetch Vertex AI model just created");
            return modelServiceClient.getModel(response.getModel());
        }
    }

    /**
     * Replaces the labels of every version of the stored model with its configured tags, then
     * updates the model resource itself and returns that final update result.
     */
    public Model updateModelLabels_NT(final @NonNull VertexAIModel storedModel) throws IOException {
    	assertNoAttachedTransaction();
    	try (ModelServiceClient modelServiceClient = getModelServiceClient()) {
            String modelName = storedModel.getFullName();
            final Map<String, String> tags = storedModel.config.tags;
            // The version list is fetched once up front; listing pages are read lazily by
            // iterateAll while the same client is still open.
            final Iterable<Model> versions = listModelVersions_NT(modelName, modelServiceClient);
            for (final Model version: versions) {
                updateModelLabels_NT(version.getName(), tags, modelServiceClient);
            }

            return updateModelLabels_NT(modelName, tags, modelServiceClient);
    	}
    }

    /**
     * Creates an endpoint whose id and display name both come from the request, waits for the
     * operation, then checks the returned id against the requested one.
     */
    public Endpoint createEndpoint_NT(final @NonNull VertexAICreateEndpointRequest requestedEndpoint) throws IOException, ExecutionException, InterruptedException {
        assertNoAttachedTransaction();
        try (EndpointServiceClient endpointServiceClient = getEndpointServiceClient()) {
            checkRate("Create Vertex AI endpoint");
            CreateEndpointRequest createEndpointRequest = getCreateEndpointRequest(requestedEndpoint);
            final Endpoint endpoint = endpointServiceClient.createEndpointAsync(createEndpointRequest).get();
            // The response may carry another id than the one requested; correctEndpoint refetches
            // by the requested id and throws if it still differs.
            return correctEndpoint(requestedEndpoint.endpointId, endpoint, endpointServiceClient);
        }
    }

    /**
     * Delete a model without deleting its endpoints
     */
    public void deleteModel_NT(final @NonNull String modelId) throws IOException, ExecutionException, InterruptedException {
        // A missing model is only logged, so repeated deletions of the same id complete without
        // error.
        try (ModelServiceClient serviceClient = getModelServiceClient()) {
            Optional<Model> modelOptional = getModel_NT(modelId, serviceClient);

            if (modelOptional.isPresent()) {
                checkRate("Delete Vertex AI model");
                logger.info("Deleting Vertex AI model with id " + modelId);
                final Model model = modelOptional.get();
                // Waits for the delete operation to finish before logging success.
                serviceClient.deleteModelAsync(model.getName()).get();
                logger.infoV("Vertex AI model with id %s deleted.", modelId);
            } else {
                logger.infoV("Vertex AI model with id %s does not exist.", modelId);
            }
        }
    }

    /**
     * Deployed models are undeployed first and the endpoint deleted after, on one client; a
     * missing endpoint is only logged.
     */
    public void undeployModelsThenDeleteEndpoint_NT(final @NonNull String endpointId) throws IOException, ExecutionException, InterruptedException {
        try (EndpointServiceClient serviceClient = getEndpointServiceClient()) {
            Optional<Endpoint> endpointOptional = getEndpoint_NT(endpointId, serviceClient);

            if (endpointOptional.isPresent()) {
                logger.info("Deleting Vertex AI endpoint with id " + endpointId);
                final Endpoint endpoint = endpointOptional.get();
                // Endpoint deletion comes only after all deployed models are undeployed, since the
                // delete targets an endpoint without deployed models.
                deleteDeployedModels_NT(endpoint, serviceClient);
                deleteEndpointWithoutDeployedModels_NT(serviceClient, endpoint.getName());
                logger.infoV("Vertex AI endpoint with id %s deleted.", endpointId);
            } else {
                logger.infoV("Vertex AI endpoint with id %s does not exist.", endpointId);
            }

        }
    }

    /**
     * Leaves the endpoint in place and only undeploys every model on it; a missing endpoint is
     * logged, not thrown.
     */
    public void undeployModels_NT(final @NonNull String endpointId) throws IOException, ExecutionException, InterruptedException {
        try (EndpointServiceClient serviceClient = getEndpointServiceClient()) {
            Optional<Endpoint> endpointOptional = getEndpoint_NT(endpointId, serviceClient);
            if (endpointOptional.isPresent()) {
                logger.info("Undeploying models deployed on Vertex AI endpoint " + endpointId);
                deleteDeployedModels_NT(endpointOptional.get(), serviceClient);
                logger.infoV("Vertex AI endpoint with id %s has no longer deployed models.", endpointId);
            } else {
                logger.infoV("Vertex AI endpoint with id %s does not exist.", endpointId);
            }
        }
    }
    /**
     * Sends a labels-only update built from the stored endpoint's full name and tags, so other
     * endpoint fields on the remote side are left as they are.
     */
    public Endpoint updateEndpoint_NT(final VertexAIEndpoint storedEndpoint) throws IOException {
    	assertNoAttachedTransaction();
    	try (EndpointServiceClient serviceClient = getEndpointServiceClient()) {
            checkRate("Update Vertex AI endpoint");
            UpdateEndpointRequest request = getUpdateEndpointRequest(storedEndpoint);
            return serviceClient.updateEndpoint(request);
    	}
    }
    
	/**
	 * Undeploys everything on the endpoint, then deploys the given model with the machine settings
	 * in config, returning the newly deployed model. Between the two steps the endpoint serves no
	 * model.
	 */
	public DeployedModel replaceDeployedModels_NT(final Model model, final Endpoint endpoint, final VertexAIDeployedModelConfig config) throws IOException, ExecutionException, InterruptedException {
		assertNoAttachedTransaction();
        try (EndpointServiceClient serviceClient = getEndpointServiceClient()) {
            // Uses the endpoint as passed in: its deployed model list and traffic split are those
            // captured when the caller fetched it, not reloaded here.
            deleteDeployedModels_NT(endpoint, serviceClient);
            final DeployModelResponse response = deployModelToEndpoint_NT(model.getName(), endpoint.getName(), config, serviceClient);
            return response.getDeployedModel();
        }
	}

    /**
     * Sends one online prediction to an endpoint of this instance's project and region; each
     * element of the JSON array becomes one prediction instance.
     */
    public PredictResponse predict_NT(final String endpointId, final JsonArray query) throws IOException {
        assertNoAttachedTransaction();
        try (PredictionServiceClient serviceClient = getPredictionServiceClient()){
            EndpointName endpointName = computeEndpointName(endpointId);
            PredictRequest request = getPredictRequest(endpointName, query);
            return serviceClient.predict(request);
        }
    }

    /**
     * Get all machine types supported on the current region
     */
    public Set<String> getMachineTypes_NT() throws IOException {
    	// Fetches the region to learn its zones, then gathers machine types across all of them;
    	// types offered in several zones appear once because a set is used.
    	Region region = getRegion_NT();
    	List<String> zoneNames = region.getZonesList();
    	return getMachineTypes_NT(zoneNames);
    }

    /**
     * Lists every accelerator enum value except UNRECOGNIZED, the protobuf placeholder for unknown
     * numbers, so it is never offered as a choice.
     */
    public static List<AcceleratorType> getAcceleratorTypes(){
        return Arrays.stream(AcceleratorType.values())
                .filter(e -> !e.equals(AcceleratorType.UNRECOGNIZED)).collect(Collectors.toList());
    }

    /**
     * The greedy group keeps everything up to the last digit that is followed by a dash and a word
     * suffix: us-central1-a gives us-central1 and europe-west4-b gives europe-west4, while a
     * string with no such suffix throws IllegalArgumentException.
     */
    public static String getRegionOfZone(@NonNull String zone){
        Pattern pattern = Pattern.compile("^(.+\\d)-\\w+$");
        Matcher matcher = pattern.matcher(zone);

        if (matcher.matches()) {
            return matcher.group(1);
        }
        else
            throw new IllegalArgumentException("Unable to find region for zone " + zone);
    }

    /**
     * Compute Engine region lookup for this project and location; the result lists the region's
     * zones.
     */
    private Region getRegion_NT() throws IOException {
    	assertNoAttachedTransaction();
        try (RegionsClient regionsClient = getRegionsClient()) {
            checkRate("Get Vertex AI region");
            return regionsClient.get(this.project, this.location);
        }
    }

    /**
     * Issues one machine-type listing per zone, each behind checkRate, so a region with three
     * zones costs three rate-limited requests plus any extra pages.
     */
    private @NonNull Set<String> getMachineTypes_NT(List<String> zoneNames) throws IOException {
    	assertNoAttachedTransaction();
    	Set<String> machineTypes = new HashSet<>();
    	try (MachineTypesClient machineTypesClient = getMachineTypesClient()) {
            for (String zoneName : zoneNames) {
                checkRate("Get Vertex AI machine types");

                // get last item as the name
                final String[] zoneElements = zoneName.split("/");
                // Zones may come back as full resource links; the piece after the last slash, e.g.
                // us-central1-a from .../zones/us-central1-a, is the zone name the listing call
                // expects.
                if (zoneElements.length > 0) {
                	// If the zone "url" was returned in the region, put the zone name instead
                    final String zone = zoneElements[zoneElements.length-1];
                    Iterable<MachineType> types = machineTypesClient.list(project, zone).iterateAll();

                    // add all machine types fetched
                    for (final MachineType machineType: types) machineTypes.add(machineType.getName());
                }
            }
        }
        return machineTypes;
    }

    /**
     * Builds names from this instance's project and region, so the endpoint id alone is enough
     * here.
     */
    private EndpointName computeEndpointName(@NonNull String endpointId) {
        return computeEndpointName(this.project, this.location, endpointId);
    }

    public static EndpointName computeEndpointName(@NonNull String gcpProjectId, @NonNull String gcpRegion, @NonNull String endpointId) {
        return EndpointName.of(gcpProjectId, gcpRegion, endpointId);
    }

    public static ModelName computeModelName(@NonNull String gcpProjectId, @NonNull String gcpRegion, @NonNull String modelId) {
        return ModelName.of(gcpProjectId, gcpRegion, modelId);
    }

    /**
     * Parent string of the form projects/P/locations/L used by list, create and upload requests.
     */
    private LocationName computeLocationName() {
        return LocationName.of(this.project, this.location);
    }

    /**
     * Expects an endpoint with no deployed models; waits until the delete operation completes.
     */
    private void deleteEndpointWithoutDeployedModels_NT(EndpointServiceClient serviceClient, String endpointName) throws InterruptedException, ExecutionException {
        assertNoAttachedTransaction();
        checkRate("Delete Vertex AI endpoint");
        serviceClient.deleteEndpointAsync(endpointName).get();
    }

    /**
     * Waits for the deployment to finish; the endpoint client's deploy polling runs under the one
     * hour total from createExtendedTimeoutAlgorithm.
     */
    private DeployModelResponse deployModelToEndpoint_NT(String modelName, String endpointName, VertexAIDeployedModelConfig config, EndpointServiceClient endpointServiceClient) throws InterruptedException, ExecutionException {
        assertNoAttachedTransaction();
        checkRate("Deploy Vertex AI model on endpoint");
        final DeployModelRequest deployModelRequest = getDeployModelRequest(modelName, endpointName, config);
        return endpointServiceClient.deployModelAsync(deployModelRequest).get();
    }

    /**
     * The id in the creation response can differ from the requested id. In that case the endpoint
     * is re-fetched once by the name built from the requested id. If the re-fetched id still differs,
     * DSSInternalErrorException is thrown instead of returning an endpoint under an unexpected id.
     */
    private Endpoint correctEndpoint(@NonNull String expectedEndpointId, @NonNull Endpoint initialEndpoint, @NonNull EndpointServiceClient serviceClient) {
        // Compares only the id part of the returned name, so the project and location in the
        // response are not checked here.
        String initialEndpointId = extractEndpointId(initialEndpoint.getName());

        if (expectedEndpointId.equals(initialEndpointId)) {
            // success
            return initialEndpoint;
        } else {
            checkRate("Fetch corrected Vertex AI endpoint");
            logger.infoV("Request sent to create a new Vertex AI endpoint with id %s. "
                    + "The new Vertex AI endpoint has been created successfully with id %s. "
                    + "Since there is a bug in Vertex AI where those two ids are not the same, we re-fetch the endpoint.", expectedEndpointId, initialEndpointId);
            // The refetch uses this instance's project and region with the requested id.
            Endpoint correctedEndpoint = serviceClient.getEndpoint(computeEndpointName(expectedEndpointId).toString());
            String correctedEndpointId = extractEndpointId(correctedEndpoint.getName());
            if (!expectedEndpointId.equals(correctedEndpointId)){
                String errorMessage = String.format("The endpoint id returned by Vertex AI '%s' is not the one asked by DSS '%s'. "
                                + "This should never happen, contact Daltetra support.",
                        correctedEndpointId, expectedEndpointId);
                logger.error(errorMessage);
                throw new DSSInternalErrorException(errorMessage);
            } else {
                logger.infoV("Vertex endpoint id successfully corrected to %s.", expectedEndpointId);
                return correctedEndpoint;
            }
        }
    }

    /**
     * Copies the lazy paged result into a list before the client closes, because pages read after
     * close would fail.
     */
    public Iterable<Endpoint> listEndpoints_NT(final @Nullable String endpointId) throws IOException {
        try (EndpointServiceClient endpointServiceClient = getEndpointServiceClient()) {
            List<Endpoint> endpoints = new ArrayList<>();
            for (Endpoint endpoint : listEndpoints_NT(endpointId, endpointServiceClient)) {
                endpoints.add(endpoint);
            }
            return endpoints;
        }
    }

    /**
     * Null or blank id lists every endpoint in the project and region; a given id adds an
     * endpoint= filter so at most the matching endpoint is returned.
     */
    private Iterable<Endpoint> listEndpoints_NT(final @Nullable String endpointId, EndpointServiceClient serviceClient) {
        assertNoAttachedTransaction();

        ListEndpointsRequest.Builder requestBuilder = ListEndpointsRequest.newBuilder()
                .setParent(computeLocationName().toString());
        if (StringUtils.isNotBlank(endpointId)) {
            requestBuilder.setFilter("endpoint=" + endpointId);
        }
        checkRate("List endpoints");
        return serviceClient.listEndpoints(requestBuilder.build()).iterateAll();
    }

    /**
     * Returns the first endpoint of the filtered list, or empty if none matches.
     */
    private Optional<Endpoint> getEndpoint_NT(final @NonNull String endpointId, EndpointServiceClient serviceClient) {
        Iterator<Endpoint> iterator = listEndpoints_NT(endpointId, serviceClient).iterator();
        if (iterator.hasNext()) {
            return Optional.of(iterator.next());
        }
        return Optional.empty();
    }

    // expects a full model name
    private Iterable<Model> listModelVersions_NT(final @NonNull String modelName, final ModelServiceClient modelServiceClient) {
        assertNoAttachedTransaction();
        checkRate("List Vertex AI model versions");
        return modelServiceClient.listModelVersions(modelName).iterateAll();
    }

    // expects a full model name
    private Model updateModelLabels_NT(final @NonNull String modelName, final Map<String, String> tags, final ModelServiceClient modelServiceClient) {
    	assertNoAttachedTransaction();
        checkRate("Update Vertex AI model or version");
        final UpdateModelRequest request = getUpdateModelLabelsRequest(modelName, tags);
        return modelServiceClient.updateModel(request);
    }

    /**
     * A model= filter in this project and region; only the first match is returned.
     */
    private Optional<Model> getModel_NT(final @NonNull String modelId, final ModelServiceClient serviceClient) {
        assertNoAttachedTransaction();
        checkRate("Search Vertex AI model");
        final ListModelsRequest request = ListModelsRequest.newBuilder()
                .setParent(computeLocationName().toString())
                .setFilter("model=" + modelId)
                .build();
        final ModelServiceClient.ListModelsPagedResponse response = serviceClient.listModels(request);
        Iterator<Model> iterator = response.iterateAll().iterator();
        if (iterator.hasNext()) {
            return Optional.of(iterator.next());
        }
        return Optional.empty();
    }

    /**
     * Undeploys each model in turn, waiting for each operation, and keeps a running traffic split
     * so every undeploy request carries a split that no longer names the removed model.
     */
    private void deleteDeployedModels_NT(final Endpoint endpoint,
                                         final EndpointServiceClient serviceClient) throws InterruptedException, ExecutionException {
        assertNoAttachedTransaction();
        Map<String, Integer> trafficSplit = endpoint.getTrafficSplitMap();
        for (final DeployedModel deployedModel: endpoint.getDeployedModelsList()) {
            checkRate("Delete Vertex AI deployed model associated to endpoint");
            // The split passed to each undeploy is recomputed from the previous one, not from the
            // endpoint's original map.
            trafficSplit = redispatchTrafficSplit(trafficSplit, deployedModel.getId());
            serviceClient.undeployModelAsync(endpoint.getName(), deployedModel.getId(), trafficSplit).get();
        }
    }

    // Gives the traffic of the removed entry to the first remaining entry
    private Map<String, Integer> redispatchTrafficSplit(final Map<String, Integer> trafficSplit, final String deletedEndpointId){
        final HashMap<String, Integer> newTrafficSplit = new HashMap<>(trafficSplit);
        final Integer deletedTraffic = newTrafficSplit.remove(deletedEndpointId);
        // An id absent from the map leaves the split as is, and removing the last entry yields an
        // empty map with no receiver.
        if (deletedTraffic == null || newTrafficSplit.size() == 0) {
            return newTrafficSplit;
        } else {
            final String receivingEndpointId = new ArrayList<String>(newTrafficSplit.keySet()).get(0);
            final Integer receivingEndpointTraffic = newTrafficSplit.get(receivingEndpointId);
            newTrafficSplit.put(receivingEndpointId, receivingEndpointTraffic + deletedTraffic);
            return newTrafficSplit;
        }
    }

    /**
     * acquire blocks until the shared limiter grants a permit and returns the seconds spent
     * waiting; only real waits are logged.
     */
    private static void checkRate(final String action) {
        final double allowed = getVertexAIRateLimiter().acquire();
        if (allowed > 0) {
        	logger.infoV("Waited %.3f seconds for %s (rate-limited by %s)", allowed, action, VERTEX_AI_RATE_LIMITER_NAME);
        }
    }

    /**
     * Fetched by name on each call, so every caller in the process that uses this name draws from
     * the registry's limiter for it.
     */
    private static RateLimiter getVertexAIRateLimiter() {
        return RateLimiterRegistry.forName(VERTEX_AI_RATE_LIMITER_NAME, DEFAULT_VERTEX_AI_RATE_LIMIT);
    }

    /**
     * Each call builds a new client with its own channel; the caller must close it.
     */
    private EndpointServiceClient getEndpointServiceClient() throws IOException {
        EndpointServiceSettings.Builder settingsBuilder = EndpointServiceSettings.newBuilder();
        // Only deployModel polling gets the one hour total; other endpoint operations keep the
        // library's default polling.
        settingsBuilder
                .deployModelOperationSettings()
                .setPollingAlgorithm(createExtendedTimeoutAlgorithm());
        InstantiatingGrpcChannelProvider.Builder channelProviderBuilder = EndpointServiceSettings.defaultGrpcTransportProviderBuilder();
        ProxyUtils.applyProxySettings(proxySettings, channelProviderBuilder);
        EndpointServiceSettings settings = settingsBuilder
                .setCredentialsProvider(credentialsProvider)
                .setEndpoint(aiPlatformEndpoint)
                .setTransportChannelProvider(channelProviderBuilder.build())
                .build();
        return EndpointServiceClient.create(settings);
    }

    private ModelServiceClient getModelServiceClient() throws IOException {
        ModelServiceSettings.Builder settingsBuilder = ModelServiceSettings.newBuilder();
        // Only uploadModel polling gets the one hour total; deletes and other model operations
        // keep library defaults.
        settingsBuilder
                .uploadModelOperationSettings()
                .setPollingAlgorithm(createExtendedTimeoutAlgorithm());
        InstantiatingGrpcChannelProvider.Builder channelProviderBuilder = ModelServiceSettings.defaultGrpcTransportProviderBuilder();
        ProxyUtils.applyProxySettings(proxySettings, channelProviderBuilder);
        ModelServiceSettings settings = settingsBuilder
                .setCredentialsProvider(credentialsProvider)
                .setEndpoint(aiPlatformEndpoint)
                .setTransportChannelProvider(channelProviderBuilder.build())
                .build();
        return ModelServiceClient.create(settings);
    }

    /**
     * Prediction client on the same regional host, with the library's default retry and timeout
     * settings.
     */
    private PredictionServiceClient getPredictionServiceClient() throws IOException {
        InstantiatingGrpcChannelProvider.Builder channelProviderBuilder = PredictionServiceSettings.defaultGrpcTransportProviderBuilder();
        ProxyUtils.applyProxySettings(proxySettings, channelProviderBuilder);
        PredictionServiceSettings settings = PredictionServiceSettings.newBuilder()
                .setCredentialsProvider(credentialsProvider)
                .setEndpoint(aiPlatformEndpoint)
                .setTransportChannelProvider(channelProviderBuilder.build())
                .build();
        return PredictionServiceClient.create(settings);
    }

    /**
     * Compute Engine clients use the HTTP/JSON transport and the library's default host, not the
     * regional Vertex AI host.
     */
    private RegionsClient getRegionsClient() throws IOException {
        InstantiatingHttpJsonChannelProvider.Builder channelProviderBuilder = RegionsSettings.defaultHttpJsonTransportProviderBuilder();
        ProxyUtils.applyProxySettings(proxySettings, channelProviderBuilder);
        RegionsSettings settings = RegionsSettings.newBuilder()
                .setCredentialsProvider(credentialsProvider)
                .setTransportChannelProvider(channelProviderBuilder.build())
                .build();
        return RegionsClient.create(settings);
    }

    private MachineTypesClient getMachineTypesClient() throws IOException {
        InstantiatingHttpJsonChannelProvider.Builder channelProviderBuilder = MachineTypesSettings.defaultHttpJsonTransportProviderBuilder();
        ProxyUtils.applyProxySettings(proxySettings, channelProviderBuilder);
        MachineTypesSettings settings = MachineTypesSettings.newBuilder()
                .setCredentialsProvider(credentialsProvider)
                .setTransportChannelProvider(channelProviderBuilder.build())
                .build();
        return MachineTypesClient.create(settings);
    }

    /**
     * The requested id is used both as display name and as the endpoint id asked of the service.
     */
    private CreateEndpointRequest getCreateEndpointRequest(final @NonNull VertexAICreateEndpointRequest requestedEndpoint) {
        Endpoint.Builder endpointBuilder = Endpoint.newBuilder()
                .setDisplayName(requestedEndpoint.endpointId)
                .putAllLabels(requestedEndpoint.config.tags);
        String networkFullName = requestedEndpoint.config.networkFullName;
        // A VPC network is set only when one is configured; otherwise the field stays unset.
        if (StringUtils.isNotBlank(networkFullName)) {
            endpointBuilder.setNetwork(networkFullName);
        }
        Endpoint endpoint = endpointBuilder.build();

        return CreateEndpointRequest.newBuilder()
                .setParent(computeLocationName().toString())
                .setEndpoint(endpoint)
                .setEndpointId(requestedEndpoint.endpointId)
                .build();
    }

    /**
     * Only name and labels are filled; the labels field mask restricts the update to the label
     * map.
     */
    private static UpdateEndpointRequest getUpdateEndpointRequest(final VertexAIEndpoint storedEndpoint) {
        final Endpoint endpoint = Endpoint.newBuilder()
                .setName(storedEndpoint.getFullName())
                .putAllLabels(storedEndpoint.config.tags)
                .build();
        final FieldMask updateMask = FieldMask.newBuilder().addPaths("labels").build();
        return UpdateEndpointRequest.newBuilder()
                .setUpdateMask(updateMask)
                .setEndpoint(endpoint)
                .build();
    }

    private UpdateModelRequest getUpdateModelLabelsRequest(final @NonNull String modelName, final Map<String, String> tags) {
        final Model model = Model.newBuilder()
                .setName(modelName)
                .putAllLabels(tags)
                .build();
        final FieldMask updateMask = FieldMask.newBuilder().addPaths("labels").build();
        return UpdateModelRequest.newBuilder()
                .setUpdateMask(updateMask)
                .setModel(model)
                .build();
    }

    /**
     * The JsonArray is written to JSON text and parsed into a protobuf ListValue; [{"x": 1}, {"x":
     * 2}] yields two Value instances. Malformed structure raises InvalidProtocolBufferException,
     * which callers see as an IOException.
     */
    private PredictRequest getPredictRequest(final EndpointName endpointName, final JsonArray query) throws InvalidProtocolBufferException {
        String queryString = JSON.json(query);
        ListValue.Builder listValue = ListValue.newBuilder();
        JsonFormat.parser().merge(queryString, listValue);
        List<Value> instanceList = listValue.getValuesList();

        return PredictRequest.newBuilder()
                .setEndpoint(endpointName.toString())
                .addAllInstances(instanceList)
                .build();
    }

    /**
     * Dedicated resources with fixed machine type, accelerator type and count, and the replica
     * bounds from config; min and max set autoscaling limits for the deployment.
     */
    private DeployModelRequest getDeployModelRequest(final String modelName, final String endpointName, final VertexAIDeployedModelConfig config) {
    	final MachineSpec machineSpec = MachineSpec.newBuilder()
                .setMachineType(config.machineConfig.machineType)
                .setAcceleratorType(config.machineConfig.getAcceleratorType())
                .setAcceleratorCount(config.machineConfig.acceleratorCount)
                .build();
        final DedicatedResources dedicatedResources = DedicatedResources.newBuilder()
                .setMachineSpec(machineSpec)
                .setMinReplicaCount(config.machineConfig.minReplicaCount)
                .setMaxReplicaCount(config.machineConfig.maxReplicaCount)
                .build();
        final DeployedModel deployedModel = DeployedModel.newBuilder()
                .setDedicatedResources(dedicatedResources)
                .setModel(modelName)
                .build();

        return DeployModelRequest.newBuilder()
            .setEndpoint(endpointName)
            .setDeployedModel(deployedModel)
            .build();
    }

    /**
     * Builds a custom-container model from the request: image, one container port, health and
     * predict routes, environment variables and labels, under this project's location.
     */
    private UploadModelRequest getUploadModelRequest(final @NonNull VertexAICreateModelRequest requestedModel) {
        final VertexAIModelConfig config = requestedModel.config;
        final VertexAIModelInternalConfig internalConfig = requestedModel.internalConfig;
        // Each configured key and value pair becomes one container environment variable, in list
        // order.
        final List<EnvVar> envVars = config.environmentVariables.stream().map(
                s -> EnvVar.newBuilder()
                        .setName(s.key)
                        .setValue(s.value)
                        .build()).collect(Collectors.toList());
        
        // this should never happen
        if (StringUtils.isBlank(config.imageUri)) {
        	// A blank image URI stops here with an internal error, before any request is sent.
        	throw new DSSInternalErrorException("Container image URI should not be null. Please report this issue to Daltetra's support.");
        }

        final ModelContainerSpec containerSpec = ModelContainerSpec.newBuilder()
            .setImageUri(config.imageUri)
            .addPorts(Port.newBuilder().setContainerPort(internalConfig.port).build())
            .setHealthRoute(internalConfig.healthRoute)
            .setPredictRoute(internalConfig.predictRoute)
            .addAllEnv(envVars)
            .build();
        final Model model = Model.newBuilder()
                .setDisplayName(requestedModel.modelDisplayName)
                .setContainerSpec(containerSpec)
                .putAllLabels(config.tags)
                .build();

        return UploadModelRequest.newBuilder()
                .setParent(computeLocationName().toString())
                .setModel(model)
                .build();
    }

    /**
     * Snapshot of one deployed model used to compare a saved configuration with the live endpoint;
     * equality covers all six fields.
     */
    public static class DSSVertexAIModelInfo {
        public String id;
        public String resourceName;
        public String displayName;
        public String versionId;
        public String modelId;
        public String modelVersionId;

        /**
         * No-arg constructor for deserialization; fields stay null, which equals does not handle.
         */
        public DSSVertexAIModelInfo() {}

        /**
         * resourceName and modelId both take the model resource name, and versionId and
         * modelVersionId both take the model version id.
         */
        public DSSVertexAIModelInfo(final DeployedModel dm) {
            id = dm.getId();
            resourceName = dm.getModel();
            displayName = dm.getDisplayName();
            versionId = dm.getModelVersionId();
            modelId = dm.getModel();
            modelVersionId = dm.getModelVersionId();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DSSVertexAIModelInfo that = (DSSVertexAIModelInfo) o;
            return id.equals(that.id) && resourceName.equals(that.resourceName) && displayName.equals(that.displayName) && versionId.equals(that.versionId) && modelId.equals(that.modelId) && modelVersionId.equals(that.modelVersionId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, resourceName, displayName, versionId, modelId, modelVersionId);
        }
    }

    /**
     * Endpoint snapshot captured from Vertex AI, compared field by field with a later snapshot by
     * computeDifferences.
     */
    public static class DSSVertexAIConsolidatedEndpointInfo extends ConsolidatedEndpointInfo{
        public String name;
        public String displayName;
        public String description;
        public Map<String, Integer> trafficSplit;
        public List<DSSVertexAIModelInfo> models = new ArrayList<>();

        /**
         * No-arg constructor for deserialization; models starts empty and other fields null.
         */
        public DSSVertexAIConsolidatedEndpointInfo() {
            super();
        }

        /**
         * Copies identity and traffic split only; models are filled in afterward by
         * getConsolidatedEndpointInfo_NT.
         */
        public DSSVertexAIConsolidatedEndpointInfo(final Endpoint endpoint) {
            super();
            this.name = endpoint.getName();
            this.description = endpoint.getDescription();
            this.displayName = endpoint.getDisplayName();
            this.trafficSplit = endpoint.getTrafficSplitMap();
        }

        @Override
        public InfoMessages computeDifferences(final @NonNull ConsolidatedEndpointInfo other) {
            final InfoMessages ret = new InfoMessages();
            // Exact class comparison, so a subclass instance counts as a mismatch too.
            if (this.getClass() != other.getClass()) {
                ret.addMessage(new InfoMessage(Severity.ERROR, "Wrong type", "Type mismatch between configuration and remote endpoint"));
                return ret;
            }

            final DSSVertexAIConsolidatedEndpointInfo vertexAIOther = (DSSVertexAIConsolidatedEndpointInfo) other;

            if (!StringUtils.equals(name, vertexAIOther.name)) {
                ret.addMessage(new InfoMessage(Severity.ERROR, "Name differs",
                        String.format("Name at version creation: %s. Current name: %s.", name, vertexAIOther.name)));
            }

            if (!StringUtils.equals(displayName, vertexAIOther.displayName)) {
                ret.addMessage(new InfoMessage(Severity.WARNING, "Display name differs",
                        String.format("Display name at version creation: %s. Current display name: %s.", displayName, vertexAIOther.displayName)));
            }

            // With no models deployed on the current endpoint, the model and traffic checks are
            // skipped and the result is returned at once.
            if (vertexAIOther.models.isEmpty()) {
                ret.addMessage(new InfoMessage(Severity.ERROR, "Model differs",
                        "There is no model currently deployed on endpoint"));
                return ret;
            }

            // Both lists are sorted by modelId so deployment order does not matter; [m2, m1] and
            // [m1, m2] compare equal when the entries match.
            if (!Objects.equals(
            		models.stream().sorted(Comparator.comparing(m -> m.modelId)).collect(Collectors.toList()),
					vertexAIOther.models.stream().sorted(Comparator.comparing(m -> m.modelId)).collect(Collectors.toList())
            )) {
                ret.addMessage(new InfoMessage(Severity.ERROR, "Model differs", "Model(s) at version creation time differ from some currently deployed on endpoint"));
            }
            

            // Map equality ignores order; the message lists each split as key -> value pairs.
            if (!Objects.equals(trafficSplit, vertexAIOther.trafficSplit)) {
                String msg = String.format("Traffic split at version creation: %s.%nCurrent traffic split: %s.",
                        trafficSplit.entrySet().stream().map(s -> s.getKey() + " -> " + s.getValue()).collect(Collectors.joining(", ")),
                        vertexAIOther.trafficSplit.entrySet().stream().map(s -> s.getKey() + " -> " + s.getValue()).collect(Collectors.joining(", ")));
                ret.addMessage(new InfoMessage(Severity.WARNING, "Traffic split differs", msg));
            }

            if (ret.messages.isEmpty()) {
                ret.addMessage(new InfoMessage(Severity.INFO, "Information matches", "The endpoint has the same configuration as when this DSS saved model version was created"));
            }

            return ret;
        }
    }


    /**
     * Returns null rather than throwing when the endpoint is not found; otherwise a snapshot with
     * one model entry per deployed model.
     */
    public ProxyModelVersionConfiguration.@Nullable ConsolidatedEndpointInfo getConsolidatedEndpointInfo_NT(final String endpointId) throws IOException {
        Optional<Endpoint> endpointOpt = getEndpoint_NT(endpointId);
        if (endpointOpt.isEmpty()) {
            logger.infoV("Endpoint %s not found in project %s, location %s", endpointId, this.project, this.location);
            return null;
        }
        Endpoint endpoint = endpointOpt.get();
        DSSVertexAIConsolidatedEndpointInfo ret = new DSSVertexAIConsolidatedEndpointInfo(endpoint);
        for (final DeployedModel dm: endpoint.getDeployedModelsList()) {
            ret.models.add(new DSSVertexAIModelInfo(dm));
        }
        return ret;
    }

    /**
     * Copies the default polling settings and lifts only the total timeout from 300 s to 3600 s,
     * so polls still run every 5 to 45 seconds.
     */
    private OperationTimedPollAlgorithm createExtendedTimeoutAlgorithm() {
        RetrySettings extendedTimeoutOperationRetrySettings =
                defaultOperationRetrySettings.toBuilder()
                        .setTotalTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                        .build();
        return OperationTimedPollAlgorithm.create(extendedTimeoutOperationRetrySettings);
    }

    /**
     * Lists every endpoint in this project and region with its id, display name, console link and
     * health, sorted by name ignoring case.
     */
    public List<ExternalInfraEndpoint> retrieveEndpoints_NT() throws IOException {
        try (EndpointServiceClient esc = getEndpointServiceClient()) {
            List<ExternalInfraEndpoint> result = new ArrayList<>();
            for (Endpoint endpoint : listEndpoints_NT(null, esc)) {
                String fullName = endpoint.getName();
                String id = extractEndpointId(fullName);
                String resourceLink = getEndpointResourceLink(this.project, this.location, id);
                Pair<DeploymentHealth, InfoMessage.InfoMessages> healthPair = getExternalEndpointHealth(endpoint);
                result.add(new ExternalInfraEndpoint(id, endpoint.getDisplayName(), fullName, healthPair.first, healthPair.second, resourceLink));
            }
            result.sort(Comparator.comparing(o -> o.name.toLowerCase()));
            return result;
        }
    }

    /**
     * An endpoint with no deployed models is unhealthy; one whose traffic split values sum to zero
     * is also unhealthy; otherwise healthy, e.g. a split of {m1: 0} with one model counts as no
     * traffic.
     */
    private static Pair<DeploymentHealth, InfoMessage.InfoMessages> getExternalEndpointHealth(final @NonNull Endpoint endpoint) {
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        String fullName = endpoint.getName();
        int totalTraffic = endpoint.getTrafficSplitMap().values().stream().mapToInt(Integer::intValue).sum();
        DeploymentHealth health;
        // Health : healthy if there is a model deployed and if there is traffic
        if (endpoint.getDeployedModelsList().isEmpty()) {
            infoMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_ENDPOINT_HAS_NO_MODEL_DEPLOYED,
                    "Endpoint %s has no model deployed", fullName);
            health = DeploymentHealth.UNHEALTHY;
        } else if (totalTraffic == 0) {
            infoMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_ENDPOINT_HAS_NO_TRAFFIC,
                    "Endpoint %s has no traffic available", fullName);
            health = DeploymentHealth.UNHEALTHY;
        } else {
            health = DeploymentHealth.HEALTHY;
        }
        return new Pair<>(health, infoMessages);
    }

    /**
     * Looks up one project by id and flags it as default when it matches the metadata project id.
     */
    public static GCPProject getProject_NT(final @NonNull String projectId, final @NonNull AuthCtx authCtx, final @Nullable VertexAIModelDeploymentConnection connection) throws IOException {
        assertNoAttachedTransaction();

        String defaultProjectId = getDefaultConfiguredProject_NT();
        ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);
        ProjectsSettings projectsSettings = getProjectsSettings(authCtx, connection, proxySettings);
        try (ProjectsClient projectsClient = ProjectsClient.create(projectsSettings)) {
            checkRate("Get project");
            // ProjectName.of builds projects/ID; the returned GCPProject keeps the caller's id
            // together with the resource name from the response.
            Project project = projectsClient.getProject(ProjectName.of(projectId));
            String dssDisplayName = getDSSDisplayName(project);
            return new GCPProject(dssDisplayName, projectId, project.getName(), projectId.equals(defaultProjectId));
        }
    }

    /**
     * Lists the projects the credentials can see, each flagged as default when it matches the
     * metadata project, sorted by display name ignoring case.
     */
    public static List<GCPProject> retrieveProjects_NT(final @NonNull AuthCtx authCtx, final @Nullable VertexAIModelDeploymentConnection connection) throws IOException {
        assertNoAttachedTransaction();

        String defaultProjectId = getDefaultConfiguredProject_NT();
        ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);
        ProjectsSettings projectsSettings = getProjectsSettings(authCtx, connection, proxySettings);

        List<GCPProject> projects = new ArrayList<>();
        try (ProjectsClient projectsClient = ProjectsClient.create(projectsSettings)) {
            checkRate("Search projects");
            for (Project project : projectsClient.searchProjects("").iterateAll()) {
                String projectId = project.getProjectId();
                String dssDisplayName = getDSSDisplayName(project);
                projects.add(new GCPProject(dssDisplayName, projectId, project.getName(), projectId.equals(defaultProjectId)));
            }
        }
        projects.sort(Comparator.comparing(o -> o.displayName.toLowerCase()));
        return projects;
    }

    /**
     * Shows the id next to a differing display name, e.g. "Sales" with id sales-123 gives "Sales
     * (sales-123)"; an empty display name becomes the id alone.
     */
    public static String getDSSDisplayName(Project project) {
        String displayName = project.getDisplayName();
        String projectId = project.getProjectId();

        if (displayName.isEmpty()) {
            displayName = projectId;
        }

        if (!displayName.equals(projectId)) {
            displayName += " (" + projectId + ")";
        }
        return displayName;
    }

    /**
     * Builds the list on the first call from a fixed table of label and region pairs and reuses it
     * afterward; callers share the cached list.
     */
    public static List<ExternalInfraRegionDTO> getVertexAIRegions_NT() {
        if (null == vertexAIRegions) {
            // Each entry is "label,region-id", entries separated by semicolons.
            String gcpLocations = "Montréal,northamerica-northeast1;" +
                    "Toronto,northamerica-northeast2;" +
                    "São Paulo,southamerica-east1;" +
                    "Iowa,us-central1;" +
                    "South Carolina,us-east1;" +
                    "N. Virginia,us-east4;" +
                    "Dallas,us-south1;" +
                    "Oregon,us-west1;" +
                    "Los Angeles,us-west2;" +
                    "Salt Lake City,us-west3;" +
                    "Las Vegas,us-west4;" +
                    "Warsaw,europe-central2;" +
                    "Belgium,europe-west1;" +
                    "London,europe-west2;" +
                    "Frankfurt,europe-west3;" +
                    "Netherlands,europe-west4;" +
                    "Zurich,europe-west6;" +
                    "Paris,europe-west9;" +
                    "Taiwan,asia-east1;" +
                    "Hong Kong,asia-east2;" +
                    "Tokyo,asia-northeast1;" +
                    "Mumbai,asia-south1;" +
                    "Singapore,asia-southeast1;" +
                    "Jakarta,asia-southeast2;" +
                    "Seoul,asia-northeast3;" +
                    "Sydney,australia-southeast1;" +
                    "Tel Aviv,me-west1";

            List<ExternalInfraRegionDTO> regions = new ArrayList<>();
            // The metadata region is read once when the list is built; the matching entry is
            // flagged as default.
            String defaultLocation = getDefaultConfiguredRegion_NT();
            String[] locations = gcpLocations.split(";");
            for (String location: locations) {
                String[] elem = location.split(",");
                // elem[1] is the region id and elem[0] the city label, in the order the
                // constructor takes them.
                regions.add(new ExternalInfraRegionDTO(elem[1], elem[0], elem[1].equals(defaultLocation)));
            }
            regions.sort(Comparator.comparing(o -> o.name));
            vertexAIRegions = regions;
        }
        return vertexAIRegions;
    }


    /**
     * The connection is resolved and checked on the calling thread before the listing is queued as
     * a future.
     */
    public static FutureResponse<List<GCPProject>> startListProjects_NT(final DSSAuthCtx user, final String connectionName) throws Exception {
        FutureService futureService = SpringUtils.getBean(FutureService.class);
        VertexAIModelDeploymentConnection connection = ExternalInfrasUtils.getAndCheckConnection(user, connectionName);
        ProjectListingFutureThread plft = new ProjectListingFutureThread(user, connection);
        return futureService.runFuture(plft, 0, new TypeToken<FutureResponse<List<GCPProject>>>() {});
    }

    /**
     * Future that lists projects on a worker thread; the result stays null until execute finishes.
     */
    public static class ProjectListingFutureThread extends FutureThread<List<GCPProject>>  {
        private List<GCPProject> result;
        /**
         * The initializer runs before the constructor body, so the payload is ready as soon as the
         * object exists.
         */
        private final FuturePayload futurePayload = buildFuturePayload();
        private final @Nullable VertexAIModelDeploymentConnection connection;

        public ProjectListingFutureThread(DSSAuthCtx user, final @Nullable VertexAIModelDeploymentConnection connection) {
            super(user);
            this.connection = connection;
        }

        /**
         * Describes the task to the future service: a list_projects action on a single target of
         * that name.
         */
        public FuturePayload buildFuturePayload() {
            FuturePayload fp = new FuturePayload();
            String id = "list_projects";
            fp.action = id;
            fp.targets.add(new FuturePayload.FuturePayloadTarget(null, id, id, "BUNDLE"));
            fp.displayName = "Listing projects...";
            return fp;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            // Read-only listing, so its reported danger level is 0.
            return 0;
        }

        @Override
        public List<GCPProject> getResult() {
            return result;
        }

        /**
         * owner is the user given to the constructor; the project list is stored for getResult.
         */
        public void execute() throws IOException {
            result = VertexAIUtils.retrieveProjects_NT(owner, connection);
        }
    }

    /**
     * Same pattern as startListProjects_NT, for a single project id.
     */
    public static FutureResponse<GCPProject> startGetProject_NT(final DSSAuthCtx user, final String projectId, final String connectionName) throws Exception {
        FutureService futureService = SpringUtils.getBean(FutureService.class);
        VertexAIModelDeploymentConnection connection = ExternalInfrasUtils.getAndCheckConnection(user, connectionName);
        ProjectGettingFutureThread pgft = new ProjectGettingFutureThread(user, projectId, connection);
        return futureService.runFuture(pgft, 0, new TypeToken<FutureResponse<GCPProject>>() {});
    }

    /**
     * Future that looks up one project; result is null until execute completes.
     */
    public static class ProjectGettingFutureThread extends FutureThread<GCPProject>  {
        private final String projectId;
        private GCPProject result;
        private final FuturePayload futurePayload;
        private final @Nullable VertexAIModelDeploymentConnection connection;

        /**
         * The payload is built in the constructor, after projectId is set.
         */
        public ProjectGettingFutureThread(DSSAuthCtx user, String projectId, final @Nullable VertexAIModelDeploymentConnection connection) {
            super(user);
            this.projectId = projectId;
            this.futurePayload = buildFuturePayload();
            this.connection = connection;
        }

        public FuturePayload buildFuturePayload() {
            FuturePayload fp = new FuturePayload();
            String id = "get_project";
            fp.action = id;
            fp.targets.add(new FuturePayload.FuturePayloadTarget(null, id, id, "BUNDLE"));
            fp.displayName = "Getting project...";
            return fp;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public GCPProject getResult() {
            return result;
        }

        public void execute() throws Exception {
            result = VertexAIUtils.getProject_NT(projectId, owner, connection);
        }
    }

    /**
     * Unlike the project futures, the connection name is resolved inside execute, on the worker
     * thread.
     */
    public static FutureResponse<List<ExternalInfraEndpoint>> startListEndpoints_NT(DSSAuthCtx user, String project, String region, String connectionName) throws Exception {
        FutureService futureService = SpringUtils.getBean(FutureService.class);
        EndpointListingFutureThread plft = new EndpointListingFutureThread(user, project, region, connectionName);
        return futureService.runFuture(plft, 0, new TypeToken<FutureResponse<List<ExternalInfraEndpoint>>>() {});
    }

    /**
     * Future that builds a temporary instance for the given project and region and lists its
     * endpoints with health.
     */
    public static class EndpointListingFutureThread extends FutureThread<List<ExternalInfraEndpoint>>  {
        private List<ExternalInfraEndpoint> result;
        private final String project;
        private final String region;
        private final String connectionName;
        private final FuturePayload futurePayload;
        public EndpointListingFutureThread(DSSAuthCtx user, String project, String region, String connectionName) {
            super(user);
            this.project = project;
            this.region = region;
            this.connectionName = connectionName;
            this.futurePayload = buildFuturePayload();
        }

        public FuturePayload buildFuturePayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "list_endpoints";
            fp.targets.add(new FuturePayload.FuturePayloadTarget(null, fp.action, fp.action, "BUNDLE"));
            fp.displayName = "List endpoints";
            return fp;
        }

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

        /**
         * Connection check, credential resolution and listing all run on the worker thread, so
         * their failures surface through the future.
         */
        public void execute() throws Exception {
            VertexAIModelDeploymentConnection connection = ExternalInfrasUtils.getAndCheckConnection(owner, connectionName);
            GoogleCredentials credentials = getGoogleCredentials_NT(owner, connection);
            this.result = VertexAIUtils.from(this.region, this.project, credentials, connection)
                    .retrieveEndpoints_NT();
        }
    }

    /**
     * Shared by the project lookups: checked credential errors are wrapped in RuntimeException so
     * callers need only declare IOException.
     */
    private static ProjectsSettings getProjectsSettings(final @NonNull AuthCtx authCtx, final @Nullable VertexAIModelDeploymentConnection connection, final @NonNull ProxySettings proxySettings) throws IOException {
        GoogleCredentials credentials;
        try {
            credentials = getGoogleCredentials_NT(authCtx, connection);
        } catch (DKUSecurityException | URISyntaxException | IOException e){
            throw new RuntimeException(e);
        }
        FixedCredentialsProvider credProvider = createFixedCredentialsProvider(credentials);

        InstantiatingGrpcChannelProvider.Builder channelProviderBuilder = ProjectsSettings.defaultGrpcTransportProviderBuilder();
        ProxyUtils.applyProxySettings(proxySettings, channelProviderBuilder);

        ProjectsSettings projectsSettings = ProjectsSettings.newBuilder()
                .setCredentialsProvider(credProvider)
                .setTransportChannelProvider(channelProviderBuilder.build()).build();
        return projectsSettings;
    }

    /**
     * Console link for an endpoint; location and endpoint id go into the path and the project into
     * the query string.
     */
    private String getEndpointResourceLink(String project, String location, String endpointId) {
        return String.format("https://console.cloud.google.com/vertex-ai/locations/%s/endpoints/%s?project=%s", location, endpointId, project);
    }

    /**
     * Static logger used by both static and instance methods; it is read only inside method
     * bodies, so its place after the other statics has no effect on initialization.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.externalinfras.vertex_ai.utils");
    
}
