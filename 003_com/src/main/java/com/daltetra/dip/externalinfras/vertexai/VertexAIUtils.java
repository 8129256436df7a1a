/*
 * Manages Vertex AI models and endpoints, looks up Compute Engine regions and machine types, and
 * reads Resource Manager projects. Each instance is bound to one project and one region. Static
 * helpers resolve Google credentials, either from a connection or from the environment. `from()`
 * builds an instance that wraps those credentials in a fixed provider. The instance then creates a
 * fresh client for each operation, applies the connection's proxy and closes the client when the
 * operation ends. Most remote calls first block on one named rate limiter through `checkRate`.
 * Listing and lookup work can also run in background `FutureThread` subclasses, which store their
 * result for `getResult`.
 */
package com.daltetra.dip.externalinfras.vertexai;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials;
import com.daltetra.dip.connections.GoogleCredentialsBuilder;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.coremodel.InfoMessage;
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
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.util.RateLimiterRegistry;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.google.api.gax.core.CredentialsProvider;
import com.daltetra.dss.shadelib.com.google.api.gax.core.FixedCredentialsProvider;
import com.daltetra.dss.shadelib.com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.daltetra.dss.shadelib.com.google.api.gax.httpjson.InstantiatingHttpJsonChannelProvider;
import com.daltetra.dss.shadelib.com.google.api.gax.longrunning.OperationTimedPollAlgorithm;
import com.daltetra.dss.shadelib.com.google.api.gax.retrying.RetrySettings;
import com.daltetra.dss.shadelib.com.google.auth.oauth2.AccessToken;
import com.daltetra.dss.shadelib.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelib.com.google.cloud.MetadataConfig;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.AcceleratorType;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.CreateEndpointRequest;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.DedicatedResources;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.DeployModelRequest;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.DeployModelResponse;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.DeployedModel;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.Endpoint;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.EndpointName;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.EndpointServiceClient;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.EndpointServiceSettings;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.EnvVar;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.ListEndpointsRequest;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.ListModelsRequest;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.LocationName;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.MachineSpec;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.Model;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.ModelContainerSpec;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.ModelName;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.ModelServiceClient;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.ModelServiceSettings;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.Port;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.PredictRequest;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.PredictResponse;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.PredictionServiceClient;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.PredictionServiceSettings;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.UpdateEndpointRequest;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.UpdateModelRequest;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.UploadModelRequest;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.UploadModelResponse;
import com.daltetra.dss.shadelib.com.google.cloud.compute.v1.MachineType;
import com.daltetra.dss.shadelib.com.google.cloud.compute.v1.MachineTypesClient;
import com.daltetra.dss.shadelib.com.google.cloud.compute.v1.MachineTypesSettings;
import com.daltetra.dss.shadelib.com.google.cloud.compute.v1.Region;
import com.daltetra.dss.shadelib.com.google.cloud.compute.v1.RegionsClient;
import com.daltetra.dss.shadelib.com.google.cloud.compute.v1.RegionsSettings;
import com.daltetra.dss.shadelib.com.google.cloud.resourcemanager.v3.Project;
import com.daltetra.dss.shadelib.com.google.cloud.resourcemanager.v3.ProjectName;
import com.daltetra.dss.shadelib.com.google.cloud.resourcemanager.v3.ProjectsClient;
import com.daltetra.dss.shadelib.com.google.cloud.resourcemanager.v3.ProjectsSettings;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;
import com.daltetra.dss.shadelib.com.google.protobuf.FieldMask;
import com.daltetra.dss.shadelib.com.google.protobuf.InvalidProtocolBufferException;
import com.daltetra.dss.shadelib.com.google.protobuf.ListValue;
import com.daltetra.dss.shadelib.com.google.protobuf.Value;
import com.daltetra.dss.shadelib.com.google.protobuf.util.JsonFormat;
import com.daltetra.dss.shadelib.org.threeten.bp.Duration;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Instances are immutable once built. Every client they create targets the same project, location,
 * credentials provider, proxy and Vertex AI host.
 */
public class VertexAIUtils {

    /**
     * Name under which the shared limiter is fetched from `RateLimiterRegistry` on every call, and
     * which is echoed in the wait log line.
     */
    private static final String VERTEX_AI_RATE_LIMITER_NAME = "vertexAIUtils";
    /**
     * `Params` key whose value replaces the default host format. Any replacement must keep exactly
     * one `%s`, because the constructor formats it with the region alone.
     */
    private static final String VERTEX_AI_ENDPOINT_FORMAT_CONFIG_KEY = "dku.deployer.deployment.vertex_ai.utils.endpointFormat";
    /**
     * The region fills the `%s`. For region "europe-west4" the host becomes
     * "europe-west4-aiplatform" on the same domain, with port 443 kept.
     */
    private static final String DEFAULT_VERTEX_AI_ENDPOINT_FORMAT = "%s-aiplatform.googleapis.com:443";
    /**
     * Default rate handed to `RateLimiterRegistry` along with the limiter name whenever the
     * limiter is fetched.
     */
    private static final double DEFAULT_VERTEX_AI_RATE_LIMIT = 5;
    /**
     * Total polling time, in seconds, that `createExtendedTimeoutAlgorithm` grants to model upload
     * and model deployment operations.
     */
    private static final int TIMEOUT_SECONDS = 3600;

    /**
     * Scope attached to connection credentials that report `createScopedRequired`. Credentials
     * that do not need a scope are used as returned.
     */
    public static final String AUTH_API_SCOPE_URL = "https://www.googleapis.com/auth/cloud-platform";

    @Nonnull
    private final String location;
    @Nonnull
    private final String project;
    @Nonnull
    private final CredentialsProvider credentialsProvider;
    @Nonnull
    private final ProxySettings proxySettings;
    /**
     * Host and port computed once in the constructor. The endpoint, model and prediction clients
     * use it. The region and machine-type clients do not set an endpoint, so they use their
     * library default.
     */
    @Nonnull
    private final String aiPlatformEndpoint;

    /**
     * Polling base for long-running operations. The wait starts at 5 s, grows by 1.5 each time and
     * is capped at 45 s, giving 5, 7.5, 11.25, 16.9, 25.3, 38, then 45 s. Total time is 150 * 2000
     * ms = 300 s. It is only read through `createExtendedTimeoutAlgorithm`, which keeps these
     * delays and replaces the total.
     */
    private final RetrySettings defaultOperationRetrySettings = RetrySettings.newBuilder()
            .setInitialRetryDelay(Duration.ofMillis(5000))
            .setRetryDelayMultiplier(1.5d)
            .setMaxRetryDelay(Duration.ofMillis(45000))
            .setInitialRpcTimeout(Duration.ZERO)
            .setRpcTimeoutMultiplier(1.0d)
            .setMaxRpcTimeout(Duration.ZERO)
            .setTotalTimeout(Duration.ofMillis(150 * 2000))
            .build();
    /**
     * Cache filled by the first call to `getVertexAIRegions_NT` and returned unchanged afterwards.
     * Being volatile, the list reference a thread assigns after building the list is visible to
     * other threads.
     */
    private static volatile List<ExternalInfraRegionDTO> vertexAIRegions;

    /**
     * The connection only supplies proxy settings here. The credentials must already be resolved,
     * typically through `getGoogleCredentials_NT` with the same connection, as
     * `EndpointListingFutureThread` does.
     */
    public static VertexAIUtils from(String gcpRegion, String gcpProjectId, GoogleCredentials credentials, @Nullable VertexAIModelDeploymentConnection connection) {
        return new VertexAIUtils(gcpRegion, gcpProjectId, credentials, connection);
    }

    /**
     * With a connection, the fully resolved connection credentials are converted and scoped when
     * they need a scope. Without one, Application Default Credentials are built using the global
     * proxy's HTTP transport. A null result is only logged as a warning, so callers must cope with
     * it.
     */
    public static GoogleCredentials getGoogleCredentials_NT(@Nonnull AuthCtx authCtx, @Nullable VertexAIModelDeploymentConnection connection) throws DKUSecurityException, IOException, URISyntaxException {
        // Credential resolution may do network I/O, so it must not run inside an attached
        // transaction. The assertion fails fast instead.
        TransactionContext.assertNoAttachedTransaction();
        logger.info("Trying to get Google cloud credentials");
        GoogleCredentials credentials;

        if (Objects.nonNull(connection)) {
            logger.infoV("Retrieving credentials from connection %s", connection.name);
            ConnectionWithBasicCredential.CredentialResolutionContext ctx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
            // The connection's secrets are resolved in the caller's auth context into a
            // serializable form, then turned into `GoogleCredentials` bound to this connection.
            ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials creds = connection.getFullyResolvedCredentials_fsLike(ctx, ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials.class);
            credentials = creds.toGoogleCredentials(ctx, connection);
            if (credentials.createScopedRequired()) {
                credentials = credentials.createScoped(AUTH_API_SCOPE_URL);
            }
        } else {
            logger.info("No connection specified, retrieving the Application Default Credentials from the environment");
            // No connection exists on this path, so the application-wide proxy settings supply the
            // transport rather than `ExternalInfrasUtils.getProxy`.
            ProxySettings proxySettings = ApplicationConfigurator.getProxySettings();
            credentials = new GoogleCredentialsBuilder()
                    .buildNewGoogleCredentials(ProxyUtils.getNetHttpTransport(proxySettings), null, null, true);
        }

        if (credentials != null) {
            logger.infoV("Got credentials of type %s", credentials.getClass().getSimpleName());
        } else {
            logger.warn("No Google credentials were found. The following actions on GCP will probably fail. Check your infrastructure settings");
        }

        return credentials;
    }

    public static FixedCredentialsProvider createFixedCredentialsProvider(GoogleCredentials credentials) {
        return FixedCredentialsProvider.create(credentials);
    }

    /**
     * Prepares environment variables for deployment scripts by writing into `additionalEnv`.
     * Nothing is added when `credentials` is null. Otherwise it adds a gcloud configuration
     * directory inside `contextDir` and an access token, and throws `UserAuthenticationException`
     * when no token can be obtained.
     */
    public static void prepareEnvForPush_NT(File contextDir, GoogleCredentials credentials, Map<String, String> additionalEnv) throws IOException, UserAuthenticationException {
        TransactionContext.assertNoAttachedTransaction();

        if (credentials != null) {
            // Setting `CLOUDSDK_CONFIG` to this directory makes gcloud in the scripts read and
            // write its configuration here, inside the build context.
            File gCloudSDKConfigDirectory = new File(contextDir, ".gcloud");
            logger.infoV("Creating a temporary gcloud configuration directory %s and setting the CLOUDSDK_CONFIG environment variable accordingly. This will be used by the deployment scripts", gCloudSDKConfigDirectory.getAbsolutePath());
            DKUFileUtils.mkdirs(gCloudSDKConfigDirectory);
            additionalEnv.put("CLOUDSDK_CONFIG", gCloudSDKConfigDirectory.getAbsolutePath());

            AccessToken accessToken;
            // A refresh happens only when no token is cached. An already cached token is passed on
            // without any expiry check in this code.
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
            // gcloud reads `CLOUDSDK_AUTH_ACCESS_TOKEN` as the token to authenticate with, so
            // scripts need no key file.
            additionalEnv.put("CLOUDSDK_AUTH_ACCESS_TOKEN", accessToken.getTokenValue());
        }
    }

    /**
     * Parses a full resource name and keeps the last part. For example,
     * "projects/p/locations/us-central1/endpoints/123" gives "123".
     */
    public static String extractEndpointId(@Nonnull String fullName) {
        EndpointName name = EndpointName.parse(fullName);
        return name.getEndpoint();
    }

    /**
     * Works the same way for models. For example, "projects/p/locations/us-central1/models/456"
     * gives "456".
     */
    public static String extractModelId(@Nonnull String fullName) {
        ModelName name = ModelName.parse(fullName);
        return name.getModel();
    }

    /**
     * Private so that instances are built through `from()`. Empty region or project is rejected by
     * `ErrorContext` before any field is set.
     */
    private VertexAIUtils(@Nonnull String location, @Nonnull String project, GoogleCredentials credentials, @Nullable VertexAIModelDeploymentConnection connection) {
        ErrorContext.checkNotEmpty(location, "GCP region");
        ErrorContext.checkNotEmpty(project, "GCP project");
        this.location = location;
        this.project = project;
        this.credentialsProvider = createFixedCredentialsProvider(credentials);
        this.proxySettings = ExternalInfrasUtils.getProxy(connection);

        // The format comes from the runtime `Params` on each construction, so a changed
        // configuration value affects instances created afterwards.
        Params p = DKUApp.getParams();
        String endpointFormat = p.getParam(VERTEX_AI_ENDPOINT_FORMAT_CONFIG_KEY, DEFAULT_VERTEX_AI_ENDPOINT_FORMAT);
        this.aiPlatformEndpoint = String.format(endpointFormat, location);
    }

    /**
     * Compares parsed names rather than raw strings: project (unless ignored), then location, then
     * endpoint id. For example, ".../projects/a/locations/r/endpoints/7" and
     * ".../projects/b/locations/r/endpoints/7" are equal only when `ignoreProject` is true.
     */
    public static boolean areEndpointFullNamesEqual(@Nonnull String name1, @Nonnull String name2, boolean ignoreProject) {
        EndpointName endpointName1 = EndpointName.parse(name1);
        EndpointName endpointName2 = EndpointName.parse(name2);
        // If either name fails to parse to an object, the two count as equal only when both are
        // null.
        if (endpointName1 == null || endpointName2 == null) {
            return endpointName1 == endpointName2;
        }
        if (!ignoreProject) {
            if (!Objects.equals(endpointName1.getProject(), endpointName2.getProject())) {
                return false;
            }
        }
        if (!Objects.equals(endpointName1.getLocation(), endpointName2.getLocation())) {
            return false;
        }
        return Objects.equals(endpointName1.getEndpoint(), endpointName2.getEndpoint());
    }

    /**
     * Applies the same project, location and id rules as `areEndpointFullNamesEqual`, using model
     * resource names.
     */
    public static boolean areModelFullNamesEqual(@Nonnull String name1, @Nonnull String name2, boolean ignoreProject) {
        ModelName modelName1 = ModelName.parse(name1);
        ModelName modelName2 = ModelName.parse(name2);
        if (modelName1 == null || modelName2 == null) {
            return modelName1 == modelName2;
        }
        if (!ignoreProject) {
            if (!Objects.equals(modelName1.getProject(), modelName2.getProject())) {
                return false;
            }
        }
        if (!Objects.equals(modelName1.getLocation(), modelName2.getLocation())) {
            return false;
        }
        return Objects.equals(modelName1.getModel(), modelName2.getModel());
    }

    @Nullable
    public static String getDefaultConfiguredRegion_NT() {
        TransactionContext.assertNoAttachedTransaction();
        String zone = MetadataConfig.getZone();
        if (zone == null) {
            return null;
        }
        // `getRegionOfZone` strips the zone suffix, so "us-central1-a" becomes "us-central1".
        return getRegionOfZone(zone);
    }

    @Nullable
    public static String getDefaultConfiguredProject_NT() {
        TransactionContext.assertNoAttachedTransaction();
        return MetadataConfig.getProjectId();
    }

    /**
     * Searches the deployed models embedded in the given `Endpoint` with no remote call. A blank
     * id or a null endpoint yields empty, as does an id absent from the list.
     */
    public static Optional<DeployedModel> getDeployedModel(@Nullable String deployedModelId, @Nullable Endpoint endpoint) {
        if (StringUtils.isBlank(deployedModelId) || endpoint == null) {
            return Optional.empty();
        }
        return endpoint.getDeployedModelsList().stream()
                .filter(deployedModel -> deployedModel.getId().equals(deployedModelId)).findFirst();
    }

    /**
     * Opens an endpoint client for a single lookup and closes it before returning. A blank id
     * returns empty without creating a client.
     */
    public Optional<Endpoint> getEndpoint_NT(@Nullable String endpointId) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        if (StringUtils.isBlank(endpointId)) {
            return Optional.empty();
        }
        try (EndpointServiceClient serviceClient = getEndpointServiceClient()) {
            return getEndpoint_NT(endpointId, serviceClient);
        }
    }

    /**
     * The transaction assertion and the rate check happen in the private overload this delegates
     * to. A blank id returns before any client is opened.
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
     * Takes two rate-checked remote steps. The upload waits on its long-running operation with the
     * one-hour polling budget. Then the model is read back by the name the upload returned, so
     * callers get a full `Model` rather than the upload response.
     */
    public Model createModel_NT(@Nonnull VertexAICreateModelRequest requestedModel) throws IOException, ExecutionException, InterruptedException {
        TransactionContext.assertNoAttachedTransaction();
        try (ModelServiceClient modelServiceClient = getModelServiceClient()) {
            checkRate("Create Vertex AI model");
            UploadModelRequest request = getUploadModelRequest(requestedModel);
            UploadModelResponse response = modelServiceClient.uploadModelAsync(request).get();

            checkRate("Fetch Vertex AI model just created");
            Model model = modelServiceClient.getModel(response.getModel());

            return model;
        }
    }

    /**
     * Applies the stored tags to every version of the model, then to the model name itself. Each
     * update sends only the labels field, so every call replaces that field with `tags`. The value
     * returned comes from the final update on `modelName`.
     */
    public Model updateModelLabels_NT(@Nonnull VertexAIModel storedModel) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        try (ModelServiceClient modelServiceClient = getModelServiceClient()) {
            String modelName = storedModel.getFullName();
            Map<String, String> tags = storedModel.config.tags;

            // The version listing is consumed inside the try block, because paged iteration
            // fetches later pages through the still-open client.
            Iterable<Model> versions = listModelVersions_NT(modelName, modelServiceClient);
            for (Model version : versions) {
                updateModelLabels_NT(version.getName(), tags, modelServiceClient);
            }

            return updateModelLabels_NT(modelName, tags, modelServiceClient);
        }
    }

    /**
     * Creation waits on the long-running operation. `correctEndpoint` then makes sure the returned
     * endpoint carries the requested id before it is handed back.
     */
    public Endpoint createEndpoint_NT(@Nonnull VertexAICreateEndpointRequest requestedEndpoint) throws IOException, ExecutionException, InterruptedException {
        TransactionContext.assertNoAttachedTransaction();
        try (EndpointServiceClient endpointServiceClient = getEndpointServiceClient()) {
            checkRate("Create Vertex AI endpoint");
            CreateEndpointRequest createEndpointRequest = getCreateEndpointRequest(requestedEndpoint);
            Endpoint endpoint = endpointServiceClient.createEndpointAsync(createEndpointRequest).get();
            // The requested id is also used as the display name in `getCreateEndpointRequest`, so
            // both show the same value after creation.
            return correctEndpoint(requestedEndpoint.endpointId, endpoint, endpointServiceClient);
        }
    }

    /**
     * Looks the model up by id first. A missing model is only logged, so deleting twice does not
     * fail. Deletion uses the full resource name from the lookup and waits for the operation.
     */
    public void deleteModel_NT(@Nonnull String modelId) throws IOException, ExecutionException, InterruptedException {
        try (ModelServiceClient serviceClient = getModelServiceClient()) {
            Optional<Model> modelOptional = getModel_NT(modelId, serviceClient);
            if (modelOptional.isPresent()) {
                checkRate("Delete Vertex AI model");
                logger.info("Deleting Vertex AI model with id "+modelId);
                Model model = modelOptional.get();
                serviceClient.deleteModelAsync(model.getName()).get();
                logger.infoV("Vertex AI model with id %s deleted.", modelId);
            } else {
                logger.infoV("Vertex AI model with id %s does not exist.", modelId);
            }
        }
    }


    /**
     * Deployed models are undeployed one by one before the delete request. An exception in any
     * step propagates and leaves the endpoint, with whatever models remain, in place.
     */
    public void undeployModelsThenDeleteEndpoint_NT(@Nonnull String endpointId) throws IOException, ExecutionException, InterruptedException {
        try (EndpointServiceClient serviceClient = getEndpointServiceClient()) {
            Optional<Endpoint> endpointOptional = getEndpoint_NT(endpointId, serviceClient);
            if (endpointOptional.isPresent()) {
                logger.info("Deleting Vertex AI endpoint with id " + endpointId);
                Endpoint endpoint = endpointOptional.get();
                deleteDeployedModels_NT(endpoint, serviceClient);
                deleteEndpointWithoutDeployedModels_NT(serviceClient, endpoint.getName());
                logger.infoV("Vertex AI endpoint with id %s deleted.", endpointId);
            } else {
                logger.infoV("Vertex AI endpoint with id %s does not exist.", endpointId);
            }
        }
    }

    /**
     * Undeploys every model like `undeployModelsThenDeleteEndpoint_NT` but keeps the endpoint
     * itself. A missing endpoint is only logged.
     */
    public void undeployModels_NT(@Nonnull String endpointId) throws IOException, ExecutionException, InterruptedException {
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
     * Sends a labels-only update built from the stored tags. This is a direct call with no
     * long-running operation to wait on, and it returns the endpoint as updated.
     */
    public Endpoint updateEndpoint_NT(VertexAIEndpoint storedEndpoint) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        try (EndpointServiceClient serviceClient = getEndpointServiceClient()) {
            checkRate("Update Vertex AI endpoint");
            UpdateEndpointRequest request = getUpdateEndpointRequest(storedEndpoint);
            return serviceClient.updateEndpoint(request);
        }
    }

    /**
     * Undeploys all DeployedModels of an Endpoint, then deploys the given Model on it.
     *
     * The calls to Vertex AI are simply chained: nothing is rolled back if the deployment fails after the
     * previous models were undeployed.
     */
    public DeployedModel replaceDeployedModels_NT(Model model, Endpoint endpoint, VertexAIDeployedModelConfig config) throws IOException, ExecutionException, InterruptedException {
        TransactionContext.assertNoAttachedTransaction();
        try (EndpointServiceClient serviceClient = getEndpointServiceClient()) {
            // The models undeployed are those listed in the `Endpoint` object passed in, not a
            // fresh read. Models added remotely after that object was fetched stay deployed.
            deleteDeployedModels_NT(endpoint, serviceClient);
            DeployModelResponse response = deployModelToEndpoint_NT(model.getName(), endpoint.getName(), config, serviceClient);
            return response.getDeployedModel();
        }
    }

    /**
     * Builds the full endpoint name from this instance's project and location and sends a single
     * predict call. Unlike most calls here, it does not pass through `checkRate`.
     */
    public PredictResponse predict_NT(String endpointId, JsonArray query) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        try (PredictionServiceClient serviceClient = getPredictionServiceClient()) {
            EndpointName endpointName = computeEndpointName(endpointId);
            PredictRequest request = getPredictRequest(endpointName, query);
            return serviceClient.predict(request);
        }
    }

    /**
     * Reads the region to get its zones, then collects the machine type names available in each
     * zone. The result is the union across all zones.
     */
    public Set<String> getMachineTypes_NT() throws IOException {
        Region region = getRegion_NT();
        List<String> zoneNames = region.getZonesList();
        return getMachineTypes_NT(zoneNames);
    }

    /**
     * `UNRECOGNIZED` is the protobuf placeholder for enum values unknown to this client. Dropping
     * it keeps only named constants in the list.
     */
    public static List<AcceleratorType> getAcceleratorTypes() {
        return Arrays.stream(AcceleratorType.values())
                .filter(e -> !e.equals(AcceleratorType.UNRECOGNIZED))
                .collect(Collectors.toList());
    }

    /**
     * The greedy group runs up to the last digit that is followed by a dash and a final word. For
     * example, "europe-west4-b" gives "europe-west4". A region such as "us-central1" throws, since
     * no digit precedes its last dash.
     */
    public static String getRegionOfZone(@Nonnull String zone) {
        Pattern regionPattern = Pattern.compile("^(.+\\d)-\\w+$");
        Matcher regionMatcher = regionPattern.matcher(zone);
        if (regionMatcher.matches()) {
            return regionMatcher.group(1);
        } else {
            throw new IllegalArgumentException("Unable to find region for zone "+zone);
        }
    }

    /**
     * Reads the Compute Engine region whose name equals this instance's location.
     */
    private Region getRegion_NT() throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        try (RegionsClient regionsClient = getRegionsClient()) {
            checkRate("Get Vertex AI region");
            return regionsClient.get(project, location);
        }
    }

    @Nonnull
    private Set<String> getMachineTypes_NT(List<String> zoneNames) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        Set<String> machineTypes = new HashSet<>();
        try (MachineTypesClient machineTypesClient = getMachineTypesClient()) {
            for (String zoneName : zoneNames) {
                checkRate("Get Vertex AI machine types");
                // Zones arrive as resource paths or links, and only the last segment names the
                // zone; ".../zones/us-central1-a" becomes "us-central1-a". The length check covers
                // a string of only slashes, which `split` turns into an empty array.
                String[] zoneElements = zoneName.split("/");
                if (zoneElements.length > 0) {
                    String zone = zoneElements[zoneElements.length - 1];
                    // Every page of types in the zone is iterated. The `HashSet` collapses names
                    // offered in several zones, so the result has no duplicates and no order.
                    Iterable<MachineType> types = machineTypesClient.list(project, zone).iterateAll();
                    for (MachineType machineType : types) {
                        machineTypes.add(machineType.getName());
                    }
                }
            }
        }
        return machineTypes;
    }

    private EndpointName computeEndpointName(@Nonnull String endpointId) {
        return computeEndpointName(project, location, endpointId);
    }

    /**
     * Produces "projects/{project}/locations/{region}/endpoints/{id}" without any remote check
     * that the endpoint exists.
     */
    public static EndpointName computeEndpointName(@Nonnull String gcpProjectId, @Nonnull String gcpRegion, @Nonnull String endpointId) {
        return EndpointName.of(gcpProjectId, gcpRegion, endpointId);
    }


    public static ModelName computeModelName(@Nonnull String gcpProjectId, @Nonnull String gcpRegion, @Nonnull String modelId) {
        return ModelName.of(gcpProjectId, gcpRegion, modelId);
    }

    /**
     * Parent path "projects/{project}/locations/{location}", used for listing models and
     * endpoints, creating endpoints and uploading models.
     */
    private LocationName computeLocationName() {
        return LocationName.of(project, location);
    }

    /**
     * Blocks until the long-running deletion finishes. A remote failure surfaces as
     * `ExecutionException`.
     */
    private void deleteEndpointWithoutDeployedModels_NT(EndpointServiceClient serviceClient, String endpointName) throws InterruptedException, ExecutionException {
        TransactionContext.assertNoAttachedTransaction();
        checkRate("Delete Vertex AI endpoint");
        serviceClient.deleteEndpointAsync(endpointName).get();
    }

    /**
     * Blocks until deployment finishes. The endpoint client grants this operation the one-hour
     * polling budget.
     */
    private DeployModelResponse deployModelToEndpoint_NT(String modelName, String endpointName, VertexAIDeployedModelConfig config, EndpointServiceClient endpointServiceClient) throws InterruptedException, ExecutionException {
        TransactionContext.assertNoAttachedTransaction();
        checkRate("Deploy Vertex AI model on endpoint");
        DeployModelRequest deployModelRequest = getDeployModelRequest(modelName, endpointName, config);
        return endpointServiceClient.deployModelAsync(deployModelRequest).get();
    }

    /**
     * Re-fetches the endpoint when the id of the endpoint returned by Vertex AI after creation differs from
     * expectedEndpointId, and fails if the re-fetched endpoint still has a different id.
     */
    private Endpoint correctEndpoint(@Nonnull String expectedEndpointId, @Nonnull Endpoint initialEndpoint, @Nonnull EndpointServiceClient serviceClient) {
        String initialEndpointId = extractEndpointId(initialEndpoint.getName());
        // In the usual case the ids already match and the endpoint is returned without an extra
        // remote call.
        if (expectedEndpointId.equals(initialEndpointId)) {
            return initialEndpoint;
        }
        checkRate("Fetch corrected Vertex AI endpoint");
        logger.infoV("Request sent to create a new Vertex AI endpoint with id %s. The new Vertex AI endpoint has been created successfully with id %s. Since there is a bug in Vertex AI where those two ids are not the same, we re-fetch the endpoint.", expectedEndpointId, initialEndpointId);
        // Re-read by the full name built from the requested id, so the id checked below comes
        // from a fresh read of the requested resource.
        Endpoint correctedEndpoint = serviceClient.getEndpoint(computeEndpointName(expectedEndpointId).toString());
        String correctedEndpointId = extractEndpointId(correctedEndpoint.getName());

        // A mismatch that survives the re-read is treated as an internal error, so callers never
        // receive an endpoint with an unexpected id.
        if (!expectedEndpointId.equals(correctedEndpointId)) {
            String errorMessage = String.format("The endpoint id returned by Vertex AI '%s' is not the one asked by DSS '%s'. This should never happen, contact Daltetra support.", correctedEndpointId, expectedEndpointId);
            logger.error(errorMessage);
            throw new DSSInternalErrorException(errorMessage);
        }

        logger.infoV("Vertex endpoint id successfully corrected to %s.", expectedEndpointId);
        return correctedEndpoint;
    }

    /**
     * Copies results into a list while the client is open, because paged iteration fetches further
     * pages through the client. A null or blank id lists every endpoint in the location.
     */
    public Iterable<Endpoint> listEndpoints_NT(@Nullable String endpointId) throws IOException {
        try (EndpointServiceClient endpointServiceClient = getEndpointServiceClient()) {
            List<Endpoint> endpoints = new ArrayList<>();
            for (Endpoint endpoint : listEndpoints_NT(endpointId, endpointServiceClient)) {
                endpoints.add(endpoint);
            }
            return endpoints;
        }
    }

    /**
     * With an id, the filter reads "endpoint=123". The rate check is taken once before the first
     * page. Later page fetches made while iterating are not rate-checked.
     */
    private Iterable<Endpoint> listEndpoints_NT(@Nullable String endpointId, EndpointServiceClient serviceClient) {
        TransactionContext.assertNoAttachedTransaction();
        ListEndpointsRequest.Builder requestBuilder = ListEndpointsRequest.newBuilder()
                .setParent(computeLocationName().toString());
        if (StringUtils.isNotBlank(endpointId)) {
            requestBuilder.setFilter("endpoint=" + endpointId);
        }
        checkRate("List endpoints");
        return serviceClient.listEndpoints(requestBuilder.build()).iterateAll();
    }

    /**
     * Only the first listed match is used. The endpoint id filter is relied on to return the
     * requested endpoint or nothing.
     */
    private Optional<Endpoint> getEndpoint_NT(@Nonnull String endpointId, EndpointServiceClient serviceClient) {
        Iterator<Endpoint> iterator = listEndpoints_NT(endpointId, serviceClient).iterator();
        if  (iterator.hasNext()) {
            return Optional.of(iterator.next());
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns a lazy iterable, so the caller must finish iterating before closing
     * `modelServiceClient`.
     */
    private Iterable<Model> listModelVersions_NT(@Nonnull String modelName, ModelServiceClient modelServiceClient) {
        TransactionContext.assertNoAttachedTransaction();
        checkRate("List Vertex AI model versions");
        return modelServiceClient.listModelVersions(modelName).iterateAll();
    }

    /**
     * One rate-checked call per name. `updateModelLabels_NT(VertexAIModel)` calls it for each
     * version and then for the parent model.
     */
    private Model updateModelLabels_NT(@Nonnull String modelName, Map<String, String> tags, ModelServiceClient modelServiceClient) {
        TransactionContext.assertNoAttachedTransaction();
        checkRate("Update Vertex AI model or version");
        UpdateModelRequest request = getUpdateModelLabelsRequest(modelName, tags);
        return modelServiceClient.updateModel(request);
    }

    /**
     * Searches the location with the filter "model=<id>" and takes the first match. An id matching
     * nothing gives empty rather than an error.
     */
    private Optional<Model> getModel_NT(@Nonnull String modelId, ModelServiceClient serviceClient) {
        TransactionContext.assertNoAttachedTransaction();
        checkRate("Search Vertex AI model");
        ListModelsRequest request = ListModelsRequest.newBuilder()
                .setParent(computeLocationName().toString())
                .setFilter("model=" + modelId)
                .build();
        ModelServiceClient.ListModelsPagedResponse response = serviceClient.listModels(request);
        Iterator<Model> iterator = response.iterateAll().iterator();
        if (iterator.hasNext()) {
            return Optional.of(iterator.next());
        } else {
            return Optional.empty();
        }
    }

    /**
     * Undeploys each listed model, one at a time, waiting for each. Before each call, the removed
     * model's share is moved onto a remaining one. For example, {a:70, b:30} becomes {b:100} when
     * a is undeployed, then {} when b is undeployed.
     */
    private void deleteDeployedModels_NT(Endpoint endpoint, EndpointServiceClient serviceClient) throws InterruptedException, ExecutionException {
        TransactionContext.assertNoAttachedTransaction();
        Map<String, Integer> trafficSplit = endpoint.getTrafficSplitMap();
        for (DeployedModel deployedModel : endpoint.getDeployedModelsList()) {
            checkRate("Delete Vertex AI deployed model associated to endpoint");
            // The map from the previous iteration is fed back in, so each undeploy request carries
            // a split without every model removed so far.
            trafficSplit = redispatchTrafficSplit(trafficSplit, deployedModel.getId());
            serviceClient.undeployModelAsync(endpoint.getName(), deployedModel.getId(), trafficSplit).get();
        }
    }

    /**
     * Works on a copy, so the endpoint's own map is never modified. If the id is absent, or no
     * entry remains, the copy is returned as is. Otherwise, with {x:50, y:30, z:20} minus x, the
     * first key in `HashMap` iteration order receives the 50 points.
     */
    private Map<String, Integer> redispatchTrafficSplit(Map<String, Integer> trafficSplit, String deletedEndpointId) {
        HashMap<String, Integer> newTrafficSplit = new HashMap<>(trafficSplit);
        Integer deletedTraffic = newTrafficSplit.remove(deletedEndpointId);
        if (deletedTraffic == null || newTrafficSplit.size() == 0) {
            return newTrafficSplit;
        }
        String receivingEndpointId = new ArrayList<>(newTrafficSplit.keySet()).get(0);
        Integer receivingEndpointTraffic = newTrafficSplit.get(receivingEndpointId);
        newTrafficSplit.put(receivingEndpointId, receivingEndpointTraffic+deletedTraffic);
        return newTrafficSplit;
    }

    /**
     * `acquire` blocks until a permit is available and returns the seconds spent waiting. Only a
     * non-zero wait is logged, together with the action label given by the caller.
     */
    private static void checkRate(String action) {
        double waited = getVertexAIRateLimiter().acquire();
        if (waited > 0)
            logger.infoV("Waited %.3f seconds for %s (rate-limited by %s)", waited, action, VERTEX_AI_RATE_LIMITER_NAME);
    }

    /**
     * Looked up by name on every call, so all instances and static methods of this class draw
     * permits from the limiter registered under that name.
     */
    private static RateLimiter getVertexAIRateLimiter() {
        return RateLimiterRegistry.forName(VERTEX_AI_RATE_LIMITER_NAME, DEFAULT_VERTEX_AI_RATE_LIMIT);
    }

    /**
     * Builds a new client on every call, and callers close it with try-with-resources. Only model
     * deployment gets the extended polling. Undeploy, delete and create keep the library's default
     * polling settings.
     */
    private EndpointServiceClient getEndpointServiceClient() throws IOException {
        EndpointServiceSettings.Builder settingsBuilder = EndpointServiceSettings.newBuilder();

        settingsBuilder.deployModelOperationSettings().setPollingAlgorithm(createExtendedTimeoutAlgorithm());

        InstantiatingGrpcChannelProvider.Builder channelProviderBuilder = EndpointServiceSettings.defaultGrpcTransportProviderBuilder();
        ProxyUtils.applyProxySettings(proxySettings, channelProviderBuilder);
        EndpointServiceSettings settings = settingsBuilder
                .setCredentialsProvider(credentialsProvider)
                .setEndpoint(aiPlatformEndpoint)
                .setTransportChannelProvider(channelProviderBuilder.build())
                .build();
        return EndpointServiceClient.create(settings);
    }

    /**
     * Only model upload gets the extended polling here. Deletion and other model operations use
     * the library defaults.
     */
    private ModelServiceClient getModelServiceClient() throws IOException {
        ModelServiceSettings.Builder settingsBuilder = ModelServiceSettings.newBuilder();

        settingsBuilder.uploadModelOperationSettings().setPollingAlgorithm(createExtendedTimeoutAlgorithm());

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
     * Prediction uses the same regional host, proxy and credentials, but configures no
     * long-running operation settings.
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
     * Compute Engine clients use the HTTP/JSON transport and leave the endpoint at its library
     * default, since the regional Vertex AI host does not serve them.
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
     * Display name and endpoint id are both set from the requested id, with all tags as labels. A
     * network is attached only when a non-blank full network name is configured.
     */
    private CreateEndpointRequest getCreateEndpointRequest(@Nonnull VertexAICreateEndpointRequest requestedEndpoint) {
        Endpoint.Builder endpointBuilder = Endpoint.newBuilder()
                .setDisplayName(requestedEndpoint.endpointId)
                .putAllLabels(requestedEndpoint.config.tags);
        String networkFullName = requestedEndpoint.config.networkFullName;
        if (StringUtils.isNotBlank(networkFullName)) {
            endpointBuilder.setNetwork(networkFullName);
        }
        return CreateEndpointRequest.newBuilder()
                .setParent(computeLocationName().toString())
                .setEndpoint(endpointBuilder.build())
                .setEndpointId(requestedEndpoint.endpointId)
                .build();
    }

    /**
     * Only the resource name and labels are filled, and the field mask names "labels". The update
     * therefore writes no other endpoint field.
     */
    private static UpdateEndpointRequest getUpdateEndpointRequest(VertexAIEndpoint storedEndpoint) {
        Endpoint endpoint = Endpoint.newBuilder()
                .setName(storedEndpoint.getFullName())
                .putAllLabels(storedEndpoint.config.tags)
                .build();
        FieldMask updateMask = FieldMask.newBuilder()
                .addPaths("labels")
                .build();
        return UpdateEndpointRequest.newBuilder()
                .setUpdateMask(updateMask)
                .setEndpoint(endpoint)
                .build();
    }

    /**
     * Applies the same labels-only masking as `getUpdateEndpointRequest`. It is used for the
     * parent model and for each of its versions.
     */
    private UpdateModelRequest getUpdateModelLabelsRequest(@Nonnull String modelName, Map<String, String> tags) {
        Model model = Model.newBuilder()
                .setName(modelName)
                .putAllLabels(tags)
                .build();
        FieldMask updateMask = FieldMask.newBuilder()
                .addPaths("labels")
                .build();
        return UpdateModelRequest.newBuilder()
                .setUpdateMask(updateMask)
                .setModel(model)
                .build();
    }

    /**
     * Serializes the Gson array and parses it as a protobuf `ListValue`, so each top-level element
     * becomes one instance. For example, [[1,2],[3,4]] gives two instances. Input that does not
     * parse throws `InvalidProtocolBufferException`.
     */
    private PredictRequest getPredictRequest(EndpointName endpointName, JsonArray query) throws InvalidProtocolBufferException {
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
     * Maps the machine configuration onto dedicated resources: machine type, accelerator type and
     * count, and min and max replicas. No traffic split is set in the request.
     */
    private DeployModelRequest getDeployModelRequest(String modelName, String endpointName, VertexAIDeployedModelConfig config) {
        MachineSpec machineSpec = MachineSpec.newBuilder()
                .setMachineType(config.machineConfig.machineType)
                .setAcceleratorType(config.machineConfig.getAcceleratorType())
                .setAcceleratorCount(config.machineConfig.acceleratorCount)
                .build();
        DedicatedResources dedicatedResources = DedicatedResources.newBuilder()
                .setMachineSpec(machineSpec)
                .setMinReplicaCount(config.machineConfig.minReplicaCount)
                .setMaxReplicaCount(config.machineConfig.maxReplicaCount)
                .build();
        DeployedModel deployedModel = DeployedModel.newBuilder()
                .setDedicatedResources(dedicatedResources)
                .setModel(modelName)
                .build();
        return DeployModelRequest.newBuilder()
                .setEndpoint(endpointName)
                .setDeployedModel(deployedModel)
                .build();
    }

    /**
     * Turns each configured key/value pair into an `EnvVar`. It then requires an image URI,
     * throwing before any request is built when it is blank. The container port, health route and
     * predict route come from the internal configuration, not the user configuration.
     */
    private UploadModelRequest getUploadModelRequest(@Nonnull VertexAICreateModelRequest requestedModel) {
        VertexAIModelConfig config = requestedModel.config;
        VertexAIModelInternalConfig internalConfig = requestedModel.internalConfig;
        List<EnvVar> envVars = config.environmentVariables.stream()
                .map(s -> EnvVar.newBuilder()
                        .setName(s.key)
                        .setValue(s.value)
                        .build())
                .collect(Collectors.toList());

        if (StringUtils.isBlank(config.imageUri)) {
            throw new DSSInternalErrorException("Container image URI should not be null. Please report this issue to Daltetra's support.");
        }


        ModelContainerSpec containerSpec = ModelContainerSpec.newBuilder()
                .setImageUri(config.imageUri)
                .addPorts(Port.newBuilder().setContainerPort(internalConfig.port).build())
                .setHealthRoute(internalConfig.healthRoute)
                .setPredictRoute(internalConfig.predictRoute)
                .addAllEnv(envVars)
                .build();
        Model model = Model.newBuilder()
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
     * Snapshot of one deployed model, used to compare configuration with what an endpoint serves
     * now. `resourceName` and `modelId` both hold the model resource name. `versionId` and
     * `modelVersionId` both hold the model version id.
     */
    public static class DSSVertexAIModelInfo {
        public String id;
        public String resourceName;
        public String displayName;
        public String versionId;
        public String modelId;
        public String modelVersionId;

        public DSSVertexAIModelInfo() {}

        /**
         * Protobuf string getters return empty strings rather than null, so all six fields set
         * here are non-null.
         */
        public DSSVertexAIModelInfo(DeployedModel dm) {
            this.id = dm.getId();
            this.resourceName = dm.getModel();
            this.displayName = dm.getDisplayName();
            this.versionId = dm.getModelVersionId();
            this.modelId = dm.getModel();
            this.modelVersionId = dm.getModelVersionId();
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
     * Endpoint state recorded for a saved model version, compared later with a fresh read of the
     * same endpoint.
     */
    public static class DSSVertexAIConsolidatedEndpointInfo extends ProxyModelVersionConfiguration.ConsolidatedEndpointInfo {
        public String name;
        public String displayName;
        public String description;
        public Map<String, Integer> trafficSplit;
        public List<DSSVertexAIModelInfo> models = new ArrayList<>();

        public DSSVertexAIConsolidatedEndpointInfo() {
        }

        /**
         * The models list starts empty. `getConsolidatedEndpointInfo_NT` adds one entry per
         * deployed model.
         */
        public DSSVertexAIConsolidatedEndpointInfo(Endpoint endpoint) {
            this.name = endpoint.getName();
            this.description = endpoint.getDescription();
            this.displayName = endpoint.getDisplayName();
            this.trafficSplit = endpoint.getTrafficSplitMap();
        }

        @Override
        public InfoMessage.InfoMessages computeDifferences(@Nonnull final ProxyModelVersionConfiguration.ConsolidatedEndpointInfo other) {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            if (getClass() != other.getClass()) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Wrong type", "Type mismatch between configuration and remote endpoint"));
                return ret;
            }
            DSSVertexAIConsolidatedEndpointInfo vertexAIOther = (DSSVertexAIConsolidatedEndpointInfo) other;

            if (!StringUtils.equals(this.name, vertexAIOther.name)) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Name differs", String.format("Name at version creation: %s. Current name: %s.", this.name, vertexAIOther.name)));
            }
            if (!StringUtils.equals(this.displayName, vertexAIOther.displayName)) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.WARNING, "Display name differs", String.format("Display name at version creation: %s. Current display name: %s.", this.displayName, vertexAIOther.displayName)));
            }
            // Returns early when nothing is deployed remotely, so the traffic split is not
            // compared in that case.
            if (vertexAIOther.models.isEmpty()) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Model differs", "There is no model currently deployed on endpoint"));
                return ret;
            } else {
                // Both lists are sorted by model id before comparison, so order does not matter.
                // Counts must match, and each pair must match on every field.
                if (!Objects.equals(models.stream()
                        .sorted(Comparator.comparing(m -> m.modelId))
                        .collect(Collectors.toList()), vertexAIOther.models.stream()
                        .sorted(Comparator.comparing(m -> m.modelId))
                        .collect(Collectors.toList()))) {
                    ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Model differs", "Model(s) at version creation time differ from some currently deployed on endpoint"));
                }
            }
            // Map equality ignores entry order. The message lists each side as "id -> percent"
            // pairs joined by commas.
            if (!Objects.equals(this.trafficSplit, vertexAIOther.trafficSplit)) {
                String msg = String.format("Traffic split at version creation: %s.%nCurrent traffic split: %s.", this.trafficSplit.entrySet().stream().map(s -> s.getKey() + " -> " + s.getValue()).collect(Collectors.joining(", ")), vertexAIOther.trafficSplit.entrySet().stream().map(s -> s.getKey() + " -> " + s.getValue()).collect(Collectors.joining(", ")));
                ret.addMessage(new InfoMessage(InfoMessage.Severity.WARNING, "Traffic split differs", msg));
            }
            // Reports an INFO message only when no earlier check added a message, so callers
            // always get at least one message.
            if (ret.messages.isEmpty()) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.INFO, "Information matches", "The endpoint has the same configuration as when this DSS saved model version was created"));
            }
            return ret;
        }
    }

    @Nullable
    public ProxyModelVersionConfiguration.ConsolidatedEndpointInfo getConsolidatedEndpointInfo_NT(String endpointId) throws IOException {
        Optional<Endpoint> endpointOpt = getEndpoint_NT(endpointId);
        if (endpointOpt.isEmpty()) {
            logger.infoV("Endpoint %s not found in project %s, location %s", endpointId, project, location);
            return null;
        }
        Endpoint endpoint = endpointOpt.get();
        DSSVertexAIConsolidatedEndpointInfo ret = new DSSVertexAIConsolidatedEndpointInfo(endpoint);
        for (DeployedModel dm : endpoint.getDeployedModelsList()) {
            ret.models.add(new DSSVertexAIModelInfo(dm));
        }
        return ret;
    }

    /**
     * Polling algorithm for long-running operations whose total timeout is extended to TIMEOUT_SECONDS (1 hour).
     */
    private OperationTimedPollAlgorithm createExtendedTimeoutAlgorithm() {
        // Copies the default settings, so the 5 s to 45 s poll delays stay the same and only the
        // total budget grows to 3600 s.
        RetrySettings extendedTimeoutOperationRetrySettings = defaultOperationRetrySettings.toBuilder()
                .setTotalTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                .build();
        return OperationTimedPollAlgorithm.create(extendedTimeoutOperationRetrySettings);
    }

    /**
     * Lists every endpoint in this instance's location, inside the client's lifetime. Each
     * endpoint gets its id, a console link and a health verdict. The list is sorted by name
     * ignoring case.
     */
    public List<ExternalInfraEndpoint> retrieveEndpoints_NT() throws IOException {
        try (EndpointServiceClient esc = getEndpointServiceClient()) {
            List<ExternalInfraEndpoint> result = new ArrayList<>();
            for (Endpoint endpoint : this.listEndpoints_NT(null, esc)) {
                String fullName = endpoint.getName();
                String id = extractEndpointId(fullName);
                String resourceLink = getEndpointResourceLink(project, location, id);
                Pair<DeploymentHealth, InfoMessage.InfoMessages> healthPair = getExternalEndpointHealth(endpoint);

                result.add(new ExternalInfraEndpoint(id, endpoint.getDisplayName(), fullName, healthPair.first, healthPair.second, resourceLink));
            }

            result.sort(Comparator.comparing(o -> o.name.toLowerCase()));
            return result;
        }
    }

    /**
     * Reports an endpoint with no deployed models as UNHEALTHY, and also one whose traffic
     * percentages add up to zero. For example, a split {a:0, b:0} is unhealthy even though models
     * are deployed. Otherwise it reports HEALTHY with no messages.
     */
    private static Pair<DeploymentHealth, InfoMessage.InfoMessages> getExternalEndpointHealth(@Nonnull Endpoint endpoint) {
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        String fullName = endpoint.getName();
        int totalTraffic = endpoint.getTrafficSplitMap().values().stream().mapToInt(Integer::intValue).sum();
        DeploymentHealth health;
        if (endpoint.getDeployedModelsList().isEmpty()) {
            infoMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_ENDPOINT_HAS_NO_MODEL_DEPLOYED, "Endpoint %s has no model deployed", fullName);
            health = DeploymentHealth.UNHEALTHY;
        } else if (totalTraffic == 0) {
            infoMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_ENDPOINT_HAS_NO_TRAFFIC, "Endpoint %s has no traffic available", fullName);
            health = DeploymentHealth.UNHEALTHY;
        } else {
            health = DeploymentHealth.HEALTHY;
        }

        return new Pair<>(health, infoMessages);
    }

    /**
     * Reads one project through a new projects client, with credentials and proxy taken from the
     * connection when given. The project is flagged as default when its id equals the metadata
     * project id.
     */
    public static GCPProject getProject_NT(@Nonnull String projectId, @Nonnull AuthCtx authCtx, @Nullable VertexAIModelDeploymentConnection connection) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        String defaultProjectId = getDefaultConfiguredProject_NT();

        ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);
        ProjectsSettings projectsSettings = getProjectsSettings(authCtx, connection, proxySettings);

        try (ProjectsClient projectsClient = ProjectsClient.create(projectsSettings)) {
            checkRate("Get project");
            Project project = projectsClient.getProject(ProjectName.of(projectId));

            // Uses the same display-name rules as project listing, so a fetched project and a
            // listed one show the same label.
            String dssDisplayName = getDSSDisplayName(project);

            return new GCPProject(dssDisplayName, projectId, project.getName(), projectId.equals(defaultProjectId));
        }
    }

    /**
     * Lists every project returned by the search, building a new client with the resolved
     * credentials. The list is sorted case-insensitively by display name.
     */
    public static List<GCPProject> retrieveProjects_NT(AuthCtx authCtx, @Nullable VertexAIModelDeploymentConnection connection) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        String defaultProjectId = getDefaultConfiguredProject_NT();

        ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);
        ProjectsSettings projectsSettings = getProjectsSettings(authCtx, connection, proxySettings);

        List<GCPProject> projects = new ArrayList<>();
        try (ProjectsClient projectsClient = ProjectsClient.create(projectsSettings)) {
            // Taken once before paging starts. Pages fetched while iterating are not rate-checked.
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
     * An empty display name falls back to the id. A name different from the id gets the id
     * appended in parentheses. For example, "Sales" with id "sales-42" gives "Sales (sales-42)",
     * and "sales-42" with id "sales-42" stays "sales-42".
     */
    public static String getDSSDisplayName(Project project) {
        String displayName = project.getDisplayName();
        String projectId = project.getProjectId();
        if (displayName.isEmpty()) {
            displayName = projectId;
        }
        if (!displayName.equals(projectId)){
            displayName = displayName + " (" + projectId + ")";
        }
        return displayName;
    }

    /**
     * Builds the region list from a fixed table on first use and caches it. The default flag is
     * computed only at that first build, from the metadata zone.
     */
    public static List<ExternalInfraRegionDTO> getVertexAIRegions_NT() {
        if (null == vertexAIRegions) {
            // Entries are separated by ";" and each holds a display name and a region id separated
            // by ",". For example, "Iowa,us-central1" splits into "Iowa" and "us-central1".
            String gcpLocations =
                  "Montréal,northamerica-northeast1;"
                    + "Toronto,northamerica-northeast2;"
                    + "São Paulo,southamerica-east1;"
                    + "Iowa,us-central1;"
                    + "South Carolina,us-east1;"
                    + "N. Virginia,us-east4;"
                    + "Dallas,us-south1;"
                    + "Oregon,us-west1;"
                    + "Los Angeles,us-west2;"
                    + "Salt Lake City,us-west3;"
                    + "Las Vegas,us-west4;"
                    + "Warsaw,europe-central2;"
                    + "Belgium,europe-west1;"
                    + "London,europe-west2;"
                    + "Frankfurt,europe-west3;"
                    + "Netherlands,europe-west4;"
                    + "Zurich,europe-west6;"
                    + "Paris,europe-west9;"
                    + "Taiwan,asia-east1;"
                    + "Hong Kong,asia-east2;"
                    + "Tokyo,asia-northeast1;"
                    + "Mumbai,asia-south1;"
                    + "Singapore,asia-southeast1;"
                    + "Jakarta,asia-southeast2;"
                    + "Seoul,asia-northeast3;"
                    + "Sydney,australia-southeast1;"
                    + "Tel Aviv,me-west1";
            List<ExternalInfraRegionDTO> regions = new ArrayList<>();
            String defaultLocation = getDefaultConfiguredRegion_NT();
            for (String location : gcpLocations.split(";")){
                // Splitting on the first comma only works because no display name in the table
                // contains a comma.
                String[] elem = location.split(",");
                // The default location is a region id, compare it with the id part
                regions.add(new ExternalInfraRegionDTO(elem[1], elem[0], elem[1].equals(defaultLocation)));
            }
            // The list is sorted by the DTO's name field, whatever the table order.
            regions.sort(Comparator.comparing(o -> o.name));
            vertexAIRegions = regions;
        }
        return vertexAIRegions;
    }

    /**
     * Resolves and checks the named connection on the caller's thread, then runs the project
     * listing as a background future. The anonymous `TypeToken` subclass keeps the generic result
     * type for later deserialization.
     */
    public static FutureResponse<List<GCPProject>> startListProjects_NT(DSSAuthCtx user, String connectionName) throws Exception {
        FutureService futureService = SpringUtils.getBean(FutureService.class);
        VertexAIModelDeploymentConnection connection = (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(user, connectionName);
        ProjectListingFutureThread plft = new ProjectListingFutureThread(user, connection);
        return futureService.runFuture(plft, 0, new TypeToken<FutureResponse<List<GCPProject>>>(){});
    }

    /**
     * Background task whose `execute` fills `result`. `getResult` returns null until then.
     */
    public static class ProjectListingFutureThread extends FutureThread<List<GCPProject>> {
        private List<GCPProject> result;
        /**
         * Built by a field initializer, which runs before the constructor body.
         * `buildFuturePayload` reads no instance field, so that ordering is harmless.
         */
        private final FuturePayload futurePayload = buildFuturePayload();
        @Nullable
        private final VertexAIModelDeploymentConnection connection;

        public ProjectListingFutureThread(DSSAuthCtx user, @Nullable VertexAIModelDeploymentConnection connection) {
            super(user);
            this.connection = connection;
        }

        /**
         * The same id serves as the action name and as the target identifiers, so every project
         * listing future carries an identical payload.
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
            return 0;
        }

        @Override
        public List<GCPProject> getResult() {
            return result;
        }

        @Override
        public void execute() throws IOException {
            // `owner` is the user passed to the constructor through `super(user)`. Listing
            // therefore runs with that user's auth context.
            result = retrieveProjects_NT(owner, this.connection);
        }
    }

    /**
     * Works like `startListProjects_NT`: the connection is resolved on the caller's thread, and
     * the lookup of one project id runs in the background.
     */
    public static FutureResponse<GCPProject> startGetProject_NT(DSSAuthCtx user, String projectId, String connectionName) throws Exception {
        FutureService futureService = SpringUtils.getBean(FutureService.class);
        VertexAIModelDeploymentConnection connection = (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(user, connectionName);
        ProjectGettingFutureThread pgft = new ProjectGettingFutureThread(user, projectId, connection);
        return futureService.runFuture(pgft, 0, new TypeToken<FutureResponse<GCPProject>>(){});
    }

    /**
     * Background lookup of a single project. `result` stays null until `execute` completes.
     */
    public static class ProjectGettingFutureThread extends FutureThread<GCPProject> {
        private final String projectId;
        private GCPProject result;
        private final FuturePayload futurePayload;
        @Nullable
        private final VertexAIModelDeploymentConnection connection;

        public ProjectGettingFutureThread(DSSAuthCtx user, String projectId, @Nullable VertexAIModelDeploymentConnection connection) {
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

        @Override
        public void execute() throws Exception {
            result = getProject_NT(projectId, owner, connection);
        }
    }

    /**
     * Unlike the two project starters, this passes only the connection name. The connection is
     * resolved and checked inside `execute`, on the background thread.
     */
    public static FutureResponse<List<ExternalInfraEndpoint>> startListEndpoints_NT(DSSAuthCtx user, String project, String region, String connectionName) throws Exception {
        FutureService futureService = SpringUtils.getBean(FutureService.class);
        EndpointListingFutureThread plft = new EndpointListingFutureThread(user, project, region, connectionName);
        return futureService.runFuture(plft, 0, new TypeToken<FutureResponse<List<ExternalInfraEndpoint>>>(){});
    }

    /**
     * Keeps project, region and connection name until `execute` runs, then builds a fresh
     * `VertexAIUtils` bound to them.
     */
    public static class EndpointListingFutureThread extends FutureThread<List<ExternalInfraEndpoint>> {
        private List<ExternalInfraEndpoint> result;
        private final String project;
        private final String region;
        private final String connectionName;
        private final FuturePayload futurePayload;

        public EndpointListingFutureThread(DSSAuthCtx user,  String project, String region, String connectionName) {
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

        @Override
        public void execute() throws Exception {
            // Resolves the connection as the owning user, gets credentials for it, then lists
            // endpoints through an instance bound to the requested project and region.
            VertexAIModelDeploymentConnection connection = (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(owner, connectionName);
            GoogleCredentials credentials = getGoogleCredentials_NT(owner, connection);
            result = VertexAIUtils.from(region,
                    project,
                    credentials,
                    connection).retrieveEndpoints_NT();
        }
    }

    /**
     * Checked credential failures are rethrown as `RuntimeException`, so callers see them
     * unchecked even though `IOException` is declared. The settings use gRPC with the given proxy
     * and the library's default endpoint.
     */
    private static ProjectsSettings getProjectsSettings(@Nonnull AuthCtx authCtx, @Nullable VertexAIModelDeploymentConnection connection, @Nonnull ProxySettings proxySettings) throws IOException {
        GoogleCredentials credentials;
        try {
            credentials = getGoogleCredentials_NT(authCtx, connection);
        } catch (DKUSecurityException | URISyntaxException | IOException e) {
            throw new RuntimeException(e);
        }

        FixedCredentialsProvider credProvider = createFixedCredentialsProvider(credentials);
        InstantiatingGrpcChannelProvider.Builder channelProviderBuilder = ProjectsSettings.defaultGrpcTransportProviderBuilder();
        ProxyUtils.applyProxySettings(proxySettings, channelProviderBuilder);
        return ProjectsSettings.newBuilder()
                .setCredentialsProvider(credProvider)
                .setTransportChannelProvider(channelProviderBuilder.build())
                .build();
    }

    /**
     * Builds a console page address with location and endpoint id in the path and the project as a
     * query parameter. No remote call checks that the page exists.
     */
    private String getEndpointResourceLink(String project, String location, String endpointId) {
        return String.format("https://console.cloud.google.com/vertex-ai/locations/%s/endpoints/%s?project=%s", location, endpointId, project);
    }

    /**
     * Static and final, so it is set when the class loads, before any static method runs.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.externalinfras.vertex_ai.utils");
}
