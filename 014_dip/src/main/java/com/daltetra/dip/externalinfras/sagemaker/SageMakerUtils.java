/*
 * Wraps the AWS SDK SageMaker admin and runtime clients with login, rate limiting, pagination,
 * existence checks and endpoint health mapping. Callers first get a client from one of the login
 * methods, which resolve a connection's proxy and credentials through the AWS client broker. They
 * then pass that client to the list, describe, create, update, delete and tag helpers, most of
 * which take a permit from one named rate limiter before each remote call. The existence-checked
 * variants first list or search by name and only then describe or delete, so a missing resource
 * gives an empty Optional or a log line instead of an exception. Endpoint listing can also run as
 * a background future, and an endpoint snapshot can be compared with a later one to report drift.
 */
package com.daltetra.dip.externalinfras.sagemaker;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionWithAWSAuthCredentials;
import com.daltetra.dip.connections.SageMakerConnection;
import com.daltetra.dip.connections.aws.ShadedS3ConnectionAWSSessionCredentialsProviderV2;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfraEndpoint;
import com.daltetra.dip.externalinfras.ExternalInfraRegionDTO;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.RateLimiterRegistry;
import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.SdkClientException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.SdkException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.AddTagsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.AddTagsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CreateEndpointConfigRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CreateEndpointConfigResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CreateEndpointRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CreateEndpointResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CreateModelRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CreateModelResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DataCaptureConfig;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DeleteEndpointConfigRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DeleteModelRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeEndpointConfigRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeEndpointConfigResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeEndpointRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeEndpointResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeModelRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeModelResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.EndpointConfigSortKey;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.EndpointConfigSummary;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.EndpointSortKey;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.EndpointStatus;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.EndpointSummary;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.Filter;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ListEndpointConfigsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ListEndpointConfigsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ListEndpointsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ListEndpointsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ListModelsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ListModelsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ListTagsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ListTagsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ModelSortKey;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ModelSummary;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.Operator;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.OrderKey;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ProductionVariant;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ProductionVariantInstanceType;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ResourceType;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.SageMakerException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.SearchRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.SearchResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.Tag;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.UpdateEndpointRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.UpdateEndpointResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointResponse;
import com.google.api.client.util.BackOff;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Utils for interacting with AWS SageMaker
 * Calls to the SageMaker admin APIs are rate-limited.
 */
public class SageMakerUtils {

    /**
     * Name used to look the limiter up in the registry. It is also printed in the wait log line,
     * so every rate-limited call in this class logs under this one label.
     */
    public static final String SAGEMAKER_RATE_LIMITER_NAME = "sageMakerUtils";
    /**
     * Rate passed to the registry together with the name. At 5.0 permits per second, a burst of
     * ten admin calls is spread over roughly two seconds, one permit about every 0.2 seconds.
     */
    public static final double DEFAULT_SAGEMAKER_RATE_LIMIT = 5.0;  // in requests per second
    /**
     * Page size for the list calls. The pagination loops request pages of up to this many items
     * until no next token is returned, and listTags_NT uses it as the cap for its single call.
     */
    public static final int DEFAULT_SAGEMAKER_LISTS_MAX_RESULTS = 100; // Maximum number of results to return in a single call

    /**
     * Default first wait, in seconds, between endpoint status polls. It is overridden by the
     * parameter named in the matching config key below.
     */
    private static final int DEFAULT_ENDPOINT_READINESS_MIN_WAIT_S = 30;
    /**
     * Default upper bound, in seconds, on a single wait between endpoint status polls.
     */
    private static final int DEFAULT_ENDPOINT_READINESS_MAX_WAIT_S = 60;
    /**
     * Default overall limit, in seconds, handed to the back-off strategy for endpoint readiness
     * polling.
     */
    private static final int DEFAULT_ENDPOINT_READINESS_TIMEOUT_S = 1800;
    private static final String DEFAULT_ENDPOINT_READINESS_MIN_WAIT_CONFIG_KEY = "dku.deployer.deployment.sagemaker.utils.endpointReadinessMinWaitS";
    private static final String DEFAULT_ENDPOINT_READINESS_MAX_WAIT_CONFIG_KEY = "dku.deployer.deployment.sagemaker.utils.endpointReadinessMaxWaitS";
    private static final String DEFAULT_ENDPOINT_READINESS_TIMEOUT_CONFIG_KEY = "dku.deployer.deployment.sagemaker.utils.endpointReadinessTimeoutS";
    /**
     * Built once in the static block below and shared as a template. Each polling run builds its
     * own BackOff from it, so runs do not consume each other's waits.
     */
    private static final BackOffStrategy ENDPOINT_READINESS_BACKOFF_STRATEGY;
    static {
        // The three parameters are read once, when the class is initialised. Because the result is
        // stored in a static final field, later changes to these parameters are not seen by this
        // class.
        int endpointReadinessBackOffMinWaitS = DKUApp.getParams().getIntParam(DEFAULT_ENDPOINT_READINESS_MIN_WAIT_CONFIG_KEY, DEFAULT_ENDPOINT_READINESS_MIN_WAIT_S);
        int endpointReadinessBackOffMaxWaitS = DKUApp.getParams().getIntParam(DEFAULT_ENDPOINT_READINESS_MAX_WAIT_CONFIG_KEY, DEFAULT_ENDPOINT_READINESS_MAX_WAIT_S);
        int endpointReadinessBackOffTimeoutS = DKUApp.getParams().getIntParam(DEFAULT_ENDPOINT_READINESS_TIMEOUT_CONFIG_KEY, DEFAULT_ENDPOINT_READINESS_TIMEOUT_S);
        // Seconds are multiplied by 1000 because the strategy takes milliseconds. With the
        // defaults the arguments are 30000, 60000 and 1800000, the last being thirty minutes. The
        // int multiplication would overflow only for configured values above about 2.1 million
        // seconds.
        ENDPOINT_READINESS_BACKOFF_STRATEGY = BackOffStrategy.expBackOff(endpointReadinessBackOffMinWaitS * 1000, endpointReadinessBackOffMaxWaitS * 1000, 1.015, endpointReadinessBackOffTimeoutS * 1000);
    }

    static private final DKULogger logger = DKULogger.getLogger("dku.externalinfras.sagemaker.utils");

    /**
     * Private constructor, since every member used from outside is static.
     */
    private SageMakerUtils() {
    }

    /**
     * Maps the SDK's instance type enum to strings. knownValues() leaves out the SDK's catch-all
     * for values it does not recognise, so only named instance types are offered.
     */
    public static List<String> getInstanceTypes() {
        return ProductionVariantInstanceType.knownValues().stream().map(ProductionVariantInstanceType::toString).toList();
    }

    /**
     * Returns the region that the SDK's default region provider chain resolves. When the chain
     * fails with SdkClientException, for example because no region is configured, it logs a
     * warning and returns null. getSageMakerRegions_NT then flags no region as the default.
     */
    public static String getDefaultConfiguredRegion_NT() {
        TransactionContext.assertNoAttachedTransaction();

        try {
            DefaultAwsRegionProviderChain providerChain = new DefaultAwsRegionProviderChain();
            return providerChain.getRegion().id();
        } catch (SdkClientException e) {
            logger.warn("Could not retrieve default AWS region", e);
            return null;
        }
    }

    /**
     * Checks the region against the region list in the SDK's bundled SageMaker service metadata,
     * without any network call. A region missing from that metadata gives false. This is the test
     * behind checkAndLoginSageMaker_NT and behind the region list.
     */
    public static boolean isSageMakerSupported(String region) {
        return SageMakerClient.serviceMetadata()
                .regions()
                .contains(Region.of(region));
    }

    /**
     * Checks the rate context and writes to the log on any wait
     *
     * @param action Action string to specify in the rate limit log handler.
     */
    public static void checkRate(String action) {
        // Guava's acquire() blocks until a permit is free and returns the seconds it slept, or 0.0
        // when there was no wait. Only real waits are logged, with the action label so throttled
        // calls can be told apart.
        double waited = getSageMakerRateLimiter().acquire();
        if (waited > 0) {
            logger.infoV("Waited %.3f seconds for %s (rate-limited by %s)", waited, action, SAGEMAKER_RATE_LIMITER_NAME);
        }
    }

    /**
     * @return The connection rate limiter
     */
    private static RateLimiter getSageMakerRateLimiter() {
        // Looks the limiter up by name on every call and passes the default rate along with it. No
        // limiter reference is kept in this class.
        return RateLimiterRegistry.forName(SAGEMAKER_RATE_LIMITER_NAME, DEFAULT_SAGEMAKER_RATE_LIMIT);
    }

    /**
     * Generic over the builder type, so the same code serves both the admin client builder and the
     * runtime client builder. A null connection leaves the builder untouched, as does one in
     * ENVIRONMENT mode. Any other mode installs a provider built from the auth context and the
     * connection.
     */
    public static <B extends AwsClientBuilder<B, C>, C> void addCredentialsFromConnection(AwsClientBuilder<B, C> builder,
                                                                                          AuthCtx authCtx,
                                                                                          SageMakerConnection connection) {
        if (Objects.nonNull(connection) && !ConnectionWithAWSAuthCredentials.AWSCredentialMode.ENVIRONMENT.equals(connection.params.credentialsMode)) {
            // Unless credentials come from the environment, take them from the connection
            builder.credentialsProvider(new ShadedS3ConnectionAWSSessionCredentialsProviderV2(authCtx, connection));
        }
    }

    /** Logs into SageMaker runtime within a specific region. For the SageMaker admin APIs, use {@link #loginSageMaker_NT} instead. */
    public static SageMakerRuntimeClient loginSageMakerRuntime_NT(AuthCtx authCtx, String connectionName, String region, int connectTimeout, int socketTimeout) throws IOException, DKUSecurityException {
        // Resolves and checks the named connection and derives its proxy settings. It then asks
        // the broker for an HTTP client builder with the given timeouts and builds a runtime
        // client for the region. The returned client is not closed here; it belongs to the caller.
        TransactionContext.assertNoAttachedTransaction();

        logger.debugV("Trying to login into aws with region %s ...", region);

        // The cast assumes the named connection is a SageMaker connection. A connection of any
        // other type fails here with ClassCastException, before any client is built.
        SageMakerConnection connection = (SageMakerConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, connectionName);
        ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);

        AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);

        final SdkHttpClient.Builder<?> httpClientBuilder = awsClientBrokerService.getHttpClientBuilder(proxySettings, connectTimeout, socketTimeout, false);
        var clientBuilder = awsClientBrokerService.createSageMakerRuntimeClientBuilder(httpClientBuilder, null, Region.of(region));

        // Credentials are applied after the broker has created the client builder, so a provider
        // taken from the connection replaces whatever provider that builder carried.
        addCredentialsFromConnection(clientBuilder, authCtx, connection);

        return clientBuilder.build();
    }

    /** Logs into SageMaker within a specific region. Cannot be used with SageMaker runtime, use {@link #loginSageMakerRuntime_NT} instead. */
    public static SageMakerClient loginSageMaker_NT(AuthCtx authCtx, String connectionName, String region, int connectTimeout, int socketTimeout) throws DKUSecurityException, IOException {
        // Resolves and checks the named connection, then delegates to the overload that takes a
        // connection object, so both admin login paths share one body.
        return loginSageMaker_NT(authCtx, (SageMakerConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, connectionName), region, connectTimeout, socketTimeout);
    }

    /** Logs into SageMaker within a specific region.  Cannot be used with SageMaker runtime, use {@link #loginSageMakerRuntime_NT} instead. */
    public static SageMakerClient loginSageMaker_NT(AuthCtx authCtx, @Nullable SageMakerConnection connection, String region, int connectTimeout, int socketTimeout) {
        // Accepts a null connection. Null is passed on to getProxy and to
        // addCredentialsFromConnection, and the latter then sets no credentials provider. As with
        // the runtime login, the caller owns the built client; the callers in this class close it
        // with try-with-resources.
        TransactionContext.assertNoAttachedTransaction();

        logger.debugV("Trying to login into aws on region %s ...", region);

        ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);

        AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);

        final SdkHttpClient.Builder<?> httpClientBuilder = awsClientBrokerService.getHttpClientBuilder(proxySettings, connectTimeout, socketTimeout, false);
        // Region.of accepts any region string and does not check that SageMaker runs there. That
        // check is what checkAndLoginSageMaker_NT adds before delegating here.
        var clientBuilder = awsClientBrokerService.createSageMakerClientBuilder(httpClientBuilder, null, Region.of(region));

        addCredentialsFromConnection(clientBuilder, authCtx, connection);

        // Get Service Client
        return clientBuilder.build();
    }

    /**
     * Checks that the region supports SageMaker, then logs into it
     *
     * @param authCtx           The auth context
     * @param connectionName    The connection that holds the info
     * @param region            SageMaker region
     * @param connectTimeout    Connection timeout
     * @param socketTimeout     Socket timeout
     * @return The client
     * @throws CodedException   Validation Error.
     */
    public static SageMakerClient checkAndLoginSageMaker_NT(AuthCtx authCtx, String connectionName, String region, int connectTimeout, int socketTimeout) throws CodedException, DKUSecurityException, IOException {
        // The region check runs before the connection lookup and before any client is created. A
        // region absent from the SDK's SageMaker metadata fails at once with
        // ERR_REGION_NO_SAGEMAKER and never reaches the login.
        TransactionContext.assertNoAttachedTransaction();

        logger.debugV(String.format("Trying to login into aws using %s region.", region));
        if (!isSageMakerSupported(region)) {
            throw new CodedException(SageMakerCodes.ERR_REGION_NO_SAGEMAKER, String.format("The region %s does not support the use of SageMaker services.", region));
        }

        return loginSageMaker_NT(authCtx, connectionName, region, connectTimeout, socketTimeout);
    }

    /**
     * Retrieve a <b>complete</b> list of Models from AWS SageMaker
     * Results are fetched by pages of 100, this method handles pagination and loops subsequent calls until it has retrieved them all.
     *
     * @param sageMakerClient           The client
     * @param modelName                 The name of a model to filter for (not exact match)
     * @param sortAscending             True if ascending sort
     * @return                          The list of models
     */
    public static List<ModelSummary> retrieveModelsList_NT(SageMakerClient sageMakerClient,
                                                                  String modelName,
                                                                  boolean sortAscending) {
        // Pages through listModels by reusing one request builder. The first request has no token,
        // each later one carries the previous response's nextToken, and the loop ends when that
        // token is blank. For example, 250 matching models give three calls returning 100, 100 and
        // 50, each preceded by a rate-limit permit.
        TransactionContext.assertNoAttachedTransaction();

        logger.debugV("Retrieving SageMaker model list filtered by name " + modelName);
        List<ModelSummary> ret = new ArrayList<>();

        ListModelsRequest.Builder listModelsRequestBuilder = ListModelsRequest.builder()
                .maxResults(DEFAULT_SAGEMAKER_LISTS_MAX_RESULTS);

        // A null or blank name applies no filter. nameContains is a substring match, so the
        // results can include models whose names only contain the text.
        if (StringUtils.isNotBlank(modelName)) {
            listModelsRequestBuilder.nameContains(modelName);
        }

        // When sortAscending is false, no sort keys are set and the order is whatever the service
        // returns by default.
        if (sortAscending) {
            listModelsRequestBuilder.sortBy(ModelSortKey.NAME)
                    .sortOrder(OrderKey.ASCENDING);
        }
        ListModelsResponse listModelsResponse = null;

        do {
            checkRate("Retrieve SageMaker models list");
            // On the first pass the response is still null, so no token is set. From then on the
            // builder carries the latest token, which overwrites the previous one.
            if (listModelsResponse != null) {
                listModelsRequestBuilder.nextToken(listModelsResponse.nextToken());
            }
            listModelsResponse = sageMakerClient.listModels(listModelsRequestBuilder.build());

            ret.addAll(listModelsResponse.models());
        } while (StringUtils.isNotBlank(listModelsResponse.nextToken()));

        return ret;
    }

    /**
     * Check if a given model exists on AWS SageMaker
     *
     * @param sageMakerClient    The client
     * @param modelName          The name of a model to check the existence of
     * @return                   Whether or not the model exists (an exact name match on SageMaker side)
     */
    public static boolean checkSageMakerModelExists_NT(SageMakerClient sageMakerClient, String modelName) {
        // Lists the models whose name contains modelName, then keeps only exact matches. For
        // 'churn', the list may hold 'churn' and 'churn-v2', and only the first makes this true.
        // Every page is fetched, which costs one rate-limited call per page of 100.
        List<ModelSummary> listModelsResult = retrieveModelsList_NT(sageMakerClient, modelName, false);
        return listModelsResult.stream()
                .anyMatch(model -> modelName.equals(model.modelName()));
    }

    /**
     * Works in two steps: an existence check by listing, then describeModel only when the model
     * was found. A missing model therefore gives an empty Optional instead of a SageMaker
     * exception. The describe call itself takes no rate-limit permit.
     */
    public static Optional<DescribeModelResponse> retrieveCheckSageMakerModel_NT(SageMakerClient sageMakerClient, String modelName) {
        logger.debugV("Checking SageMaker model %s exists.", modelName);

        boolean modelExists = checkSageMakerModelExists_NT(sageMakerClient, modelName);
        if (modelExists) {
            logger.debugV("Retrieving SageMaker model description for %s.", modelName);
            return Optional.of(sageMakerClient.describeModel(DescribeModelRequest.builder().modelName(modelName).build()));
        } else {
            logger.debugV("SageMaker model with name %s does not exist.", modelName);
            return Optional.empty();
        }
    }

    /**
     * Deletes only after the exact-name check succeeds. A missing model is just logged, so
     * repeated calls for the same name are harmless. A failing delete is logged with its exception
     * and rethrown unchanged.
     */
    public static void deleteCheckSageMakerModel_NT(SageMakerClient sageMaker, String modelName) {
        boolean modelExists = checkSageMakerModelExists_NT(sageMaker, modelName);
        if (modelExists) {
            try {
                checkRate("Delete SageMaker Model");
                logger.info("Deleting SageMaker model with name " + modelName);
                sageMaker.deleteModel(DeleteModelRequest.builder()
                        .modelName(modelName)
                        .build());
                logger.info(String.format("SageMaker model with name %s deleted.", modelName));
            } catch (SdkException e) {
                logger.errorV(e, "Error while deleting SageMaker model %s.", modelName);
                throw e;
            }
        } else {
            logger.info(String.format("SageMaker model with name %s does not exist.", modelName));
        }
    }

    /**
     * Updates only the given tags. The other tags are left untouched.
     *
     * @param sageMaker         The client
     * @param resourceArn       ARN of the resource to update tag values for
     * @param tags              List of tags to update with new values
     * @return                  The result of the call to SageMaker
     */
    public static AddTagsResponse updateTags_NT(SageMakerClient sageMaker, String resourceArn, Collection<Tag> tags) {
        // The rate permit is taken before the try, so only an SdkException from the addTags call
        // is logged and rethrown. The error log carries the ARN but not the exception itself.
        TransactionContext.assertNoAttachedTransaction();

        checkRate("Update SageMaker Tags");
        logger.debugV("Updating tags for %s.", resourceArn);
        try {
            return sageMaker.addTags(AddTagsRequest.builder()
                    .resourceArn(resourceArn)
                    .tags(tags)
                    .build());
        } catch (SdkException e) {
            logger.errorV("Error while updating SageMaker tags for resource %s.", resourceArn);
            throw e;
        }
    }

    /**
     * Retrieves the associated tags for a resource, in a single call of up to 100 tags
     *
     * @param sageMaker         The client
     * @param resourceArn       ARN of the resource to retrieve the associated tags from
     * @return                  List of tags
     */
    public static List<Tag> listTags_NT(SageMakerClient sageMaker, String resourceArn) {
        // A single listTags call with a cap of 100. A null tag list in the response is replaced by
        // a new empty list, so callers can iterate without a null check. SDK errors are logged
        // with the ARN and rethrown.
        TransactionContext.assertNoAttachedTransaction();

        checkRate("List SageMaker Tags");
        logger.debugV("Retrieving tags for %s.", resourceArn);
        try {
            ListTagsResponse listTagsResult = sageMaker.listTags(ListTagsRequest.builder()
                    .resourceArn(resourceArn)
                    .maxResults(DEFAULT_SAGEMAKER_LISTS_MAX_RESULTS)
                    .build());
            return listTagsResult.tags() != null ? listTagsResult.tags() : new ArrayList<>();
        } catch (SdkException e) {
            logger.errorV("Error while retrieving SageMaker tags for resource %s.", resourceArn);
            throw e;
        }
    }

    /**
     * Retrieves the description of an AWS SageMaker endpoint configuration from its name
     *
     * @param sageMaker                   The client
     * @param endpointConfigName          The name of the endpoint configuration to retrieve
     * @return                            The description of the endpoint configuration
     */
    public static DescribeEndpointConfigResponse retrieveEndpointConfigDescription_NT(SageMakerClient sageMaker, String endpointConfigName) {
        // Describes the configuration by exact name, with no existence check, so a missing
        // configuration surfaces as the SDK's exception. retrieveCheckEndpointConfig_NT puts a
        // listing-based check in front of it.
        TransactionContext.assertNoAttachedTransaction();

        checkRate("Retrieve endpoint configuration description");
        logger.debugV("Retrieving endpoint configuration description for %s.", endpointConfigName);
        return sageMaker.describeEndpointConfig(DescribeEndpointConfigRequest.builder()
                .endpointConfigName(endpointConfigName)
                .build());
    }

    /**
     * Retrieve a <b>complete</b> list of Endpoint Configurations from AWS SageMaker
     * Results are fetched by pages of 100, this method handles pagination and loops subsequent calls until it has retrieved them all.
     *
     * @param sageMakerClient      The client
     * @param endpointConfigName   The name of an endpoint config to filter for (not exact match)
     * @param sortAscending        True if ascending sort
     * @return                     The list of endpoints configs
     */
    public static List<EndpointConfigSummary> retrieveEndpointConfigsList_NT(SageMakerClient sageMakerClient,
                                                                                    String endpointConfigName,
                                                                                    boolean sortAscending) {
        // Same pagination as retrieveModelsList_NT, applied to endpoint configurations. A blank
        // name gives the unfiltered list, a non-blank one a substring match. For example, 101
        // configurations give two calls returning 100 and then 1.
        TransactionContext.assertNoAttachedTransaction();

        logger.debugV("Retrieving SageMaker Endpoint Configs list filtered by name " + endpointConfigName);
        List<EndpointConfigSummary> ret = new ArrayList<>();

        ListEndpointConfigsRequest.Builder listEndpointConfigsRequest = ListEndpointConfigsRequest.builder();
        listEndpointConfigsRequest.maxResults(DEFAULT_SAGEMAKER_LISTS_MAX_RESULTS);

        if (StringUtils.isNotBlank(endpointConfigName)) {
            listEndpointConfigsRequest.nameContains(endpointConfigName);
        }
        if (sortAscending) {
            listEndpointConfigsRequest.sortBy(EndpointConfigSortKey.NAME)
                    .sortOrder(OrderKey.ASCENDING);
        }

        ListEndpointConfigsResponse listEndpointConfigsResponse = null;
        do {
            checkRate("Retrieve SageMaker Endpoint Configs list");
            if (listEndpointConfigsResponse != null) {
                listEndpointConfigsRequest.nextToken(listEndpointConfigsResponse.nextToken());
            }
            listEndpointConfigsResponse = sageMakerClient.listEndpointConfigs(listEndpointConfigsRequest.build());

            ret.addAll(listEndpointConfigsResponse.endpointConfigs());
        } while (StringUtils.isNotBlank(listEndpointConfigsResponse.nextToken()));

        return ret;
    }

    /**
     * Retrieve a <b>complete</b> list of Endpoints from AWS SageMaker
     * Results are fetched by pages of 100, this method handles pagination and loops subsequent calls until it has retrieved them all.
     * This is a long call, see {@link #startListEndpoints_NT} to call it asynchronously
     *
     * @param sageMaker       The client
     * @param endpointName    Optional: only retrieves endpoints containing this string. Not  exact match.
     * @param sortAscending   True if ascending sort
     * @return                The list of endpoints
     */
    public static List<EndpointSummary> retrieveEndpointList_NT(SageMakerClient sageMaker,
                                                                       @Nullable String endpointName,
                                                                       boolean sortAscending) {
        // Unlike the other list loops, each page runs inside its own progress state. The state is
        // pushed through try-with-resources, so it is popped even when a call throws. The page
        // counter starts at 1; for example, 230 endpoints give states for pages 1, 2 and 3 and a
        // final log of 230 endpoints.
        TransactionContext.assertNoAttachedTransaction();

        logger.debugV("Retrieving SageMaker Endpoint list");
        List<EndpointSummary> ret = new ArrayList<>();

        ListEndpointsRequest.Builder listEndpointsRequest = ListEndpointsRequest.builder();
        listEndpointsRequest.maxResults(DEFAULT_SAGEMAKER_LISTS_MAX_RESULTS);

        // isNotBlank is null-safe, so the nullable endpointName can be passed straight in; null
        // means no name filter.
        if (StringUtils.isNotBlank(endpointName)) {
            listEndpointsRequest.nameContains(endpointName);
        }

        if (sortAscending) {
            listEndpointsRequest.sortBy(EndpointSortKey.NAME)
                    .sortOrder(OrderKey.ASCENDING);
        }

        ListEndpointsResponse listEndpointsResponse = null;
        int currentPage = 0;
        do {
            currentPage++;
            String futureStateName = "Listing endpoints, retrieving result page " + currentPage + " (page size: " + DEFAULT_SAGEMAKER_LISTS_MAX_RESULTS + ")...";
            logger.infoV(futureStateName);
            try (var f = FutureProgress.pushAutoCloseableState(futureStateName)) {
                if (listEndpointsResponse != null) {
                    // The token from the previous page is applied before the rate permit is taken.
                    // On the first pass the response is null and no token is set.
                    listEndpointsRequest.nextToken(listEndpointsResponse.nextToken());
                }
                checkRate("Retrieve SageMaker Endpoint list");
                listEndpointsResponse = sageMaker.listEndpoints(listEndpointsRequest.build());

                ret.addAll(listEndpointsResponse.endpoints());
            }
        } while (StringUtils.isNotBlank(listEndpointsResponse.nextToken()));
        logger.infoV("Retrieved %d endpoints", ret.size());

        return ret;
    }

    public static List<ExternalInfraEndpoint> listSageMakerEndpoints_NT(SageMakerClient sageMaker,
                                                                             @Nullable String endpointName,
                                                                             boolean sortAscending,
                                                                             String region) {
        // Maps each summary to an ExternalInfraEndpoint built from a null first field, the name,
        // the ARN, the health and messages derived from the status string, and a console link. No
        // failure message is given, so a FAILED endpoint gets an empty error text.
        // getEndpointHealth runs twice per endpoint, once for each half of the pair. The list
        // returned by toList() is unmodifiable.
        return SageMakerUtils.retrieveEndpointList_NT(sageMaker, endpointName, sortAscending)
                .stream()
                .map(es ->
                        new ExternalInfraEndpoint(
                            null,
                            es.endpointName(),
                            es.endpointArn(),
                            SageMakerUtils.getEndpointHealth(es.endpointStatusAsString(), null).first,
                            SageMakerUtils.getEndpointHealth(es.endpointStatusAsString(), null).second,
                            SageMakerUtils.getEndpointResourceLink(region, es.endpointName())
                        )
                ).toList();
    }

    /**
     * Turns the describe call into a status string. A SageMakerException whose message contains
     * 'could not find endpoint', in any letter case, gives NOT_FOUND; any other SageMakerException
     * gives UNKNOWN. Both cases are logged as warnings. Exceptions of other types still propagate.
     */
    private static String getEndpointStatus_NT(SageMakerClient sageMaker, @NonNull String endpointName) {
        try {
            return retrieveEndpointDescription_NT(sageMaker, endpointName).endpointStatusAsString();
        } catch (SageMakerException e) {
            // a missing endpoint is reported as NOT_FOUND rather than failing
            if (e.awsErrorDetails().errorMessage().toLowerCase().contains("could not find endpoint")) {
                logger.warnV(e, "SageMaker endpoint not found: '%s'", endpointName);
                return "NOT_FOUND";
            } else {
                logger.warnV(e, "Received unexpected SageMaker exception when describing endpoint '%s'", endpointName);
                return "UNKNOWN";
            }
        }
    }

    /**
     * Polls the endpoint while its status is CREATING or UPDATING. Between polls it sleeps for the
     * intervals given by a fresh BackOff built from the shared strategy. When the BackOff returns
     * zero or less, the loop stops and the last status is returned, which can still be CREATING or
     * UPDATING, so callers must check the value. NOT_FOUND and UNKNOWN end the loop at once.
     */
    public static String awaitEndpointCreationResult_NT(SageMakerClient sageMakerClient, @NonNull String endpointName) throws IOException, InterruptedException {
        BackOff backOffStrategy = ENDPOINT_READINESS_BACKOFF_STRATEGY.build();

        String endpointStatus = getEndpointStatus_NT(sageMakerClient, endpointName);
        // The enum's toString gives the service's status strings, the same form as the string that
        // getEndpointStatus_NT returns, so plain string equality works. The list is rebuilt on
        // each check.
        while (List.of(EndpointStatus.CREATING.toString(), EndpointStatus.UPDATING.toString()).contains(endpointStatus)) {
            long interval = backOffStrategy.nextBackOffMillis();
            if (interval <= 0) {
                break;
            }
            //noinspection BusyWait
            Thread.sleep(interval);
            endpointStatus = getEndpointStatus_NT(sageMakerClient, endpointName);
        }
        return endpointStatus;
    }

    /**
     * Checks that an endpoint configuration exists given its name.
     *
     * @param sageMakerClient    The client
     * @param endpointConfigName Name of the endpoint configuration to check
     * @return                   True if the endpoint configuration exists, false otherwise
     */
    public static boolean checkSageMakerEndpointConfigExists_NT(SageMakerClient sageMakerClient, String endpointConfigName) {
        // The listing matches on a substring, and the exact equals then keeps only the requested
        // configuration. A name that is only a prefix of an existing configuration's name
        // therefore gives false.
        List<EndpointConfigSummary> endpointConfigs = retrieveEndpointConfigsList_NT(sageMakerClient, endpointConfigName, false);
        return endpointConfigs.stream()
                .anyMatch(endpointConfig -> endpointConfigName.equals(endpointConfig.endpointConfigName()));
    }

    /**
     * A listing-based existence check, then a rate-limited describe only when the configuration
     * exists. This spends one call per listing page plus one describe, and gives an empty Optional
     * rather than an exception for a missing configuration.
     */
    public static Optional<DescribeEndpointConfigResponse> retrieveCheckEndpointConfig_NT(SageMakerClient sageMakerClient, String endpointConfigName) {
        logger.debugV("Checking SageMaker Endpoint Config with name %s exists.", endpointConfigName);

        boolean endpointConfigExists = checkSageMakerEndpointConfigExists_NT(sageMakerClient, endpointConfigName);

        if (endpointConfigExists) {
            return Optional.of(retrieveEndpointConfigDescription_NT(sageMakerClient, endpointConfigName));
        } else {
            logger.debugV(String.format("SageMaker Endpoint Config with name %s does not exist.", endpointConfigName));
            return Optional.empty();
        }
    }

    /**
     * The 'Deleting' line is logged before the existence check, so it appears even when the
     * configuration turns out to be missing and nothing is deleted. Delete failures are logged
     * with the exception and rethrown.
     */
    public static void deleteCheckEndpointConfig_NT(SageMakerClient sageMakerClient, String endpointConfigName) {
        logger.infoV("Deleting SageMaker Endpoint Config with name %s.", endpointConfigName);

        boolean endpointConfigExists = checkSageMakerEndpointConfigExists_NT(sageMakerClient, endpointConfigName);

        if (endpointConfigExists) {
            try {
                checkRate("Delete SageMaker Endpoint Config");
                sageMakerClient.deleteEndpointConfig(DeleteEndpointConfigRequest.builder()
                        .endpointConfigName(endpointConfigName)
                        .build());
                logger.infoV("SageMaker Endpoint Config with name %s deleted.", endpointConfigName);
            } catch (SdkException e) {
                logger.errorV(e, "Error while deleting SageMaker Endpoint Config %s.", endpointConfigName);
                throw e;
            }
        } else {
            logger.infoV("SageMaker Endpoint Config with name %s does not exist.", endpointConfigName);
        }
    }

    /**
     * Describes the endpoint by exact name after taking a permit, with no existence check, so a
     * missing endpoint surfaces as a SageMakerException. getEndpointStatus_NT and
     * getConsolidatedEndpointInfo_NT rely on that exception.
     */
    public static DescribeEndpointResponse retrieveEndpointDescription_NT(SageMakerClient sageMakerClient, String endpointName) {
        TransactionContext.assertNoAttachedTransaction();
        logger.debugV("Retrieving endpoint description for %s.", endpointName);

        checkRate("Retrieve endpoint description ");
        DescribeEndpointRequest describeEndpointRequest = DescribeEndpointRequest.builder()
                .endpointName(endpointName)
                .build();

        return sageMakerClient.describeEndpoint(describeEndpointRequest);
    }

    /**
     * Uses the search-based existence check rather than a listing, then describes the endpoint. A
     * found endpoint therefore costs two rate-limited calls, and a missing one costs one call and
     * gives an empty Optional.
     */
    public static Optional<DescribeEndpointResponse> retrieveCheckEndpointDescription_NT(SageMakerClient sageMakerClient, String endpointName) {
        Optional<DescribeEndpointResponse> result;
        if (checkSageMakerEndpointExists_NT(sageMakerClient, endpointName)) {
            DescribeEndpointResponse describeEndpointResult = retrieveEndpointDescription_NT(sageMakerClient, endpointName);
            result = Optional.of(describeEndpointResult);

        } else {
            logger.debugV(String.format("SageMaker Endpoint with name %s does not exist.", endpointName));
            result = Optional.empty();
        }
        return result;
    }

    /**
     * Checks if an endpoint exists in SageMaker given its name.
     *
     * @param sageMakerClient The client
     * @param endpointName    Name of the endpoint to check
     * @return                True if the endpoint exists, false otherwise
     */
    public static boolean checkSageMakerEndpointExists_NT(SageMakerClient sageMakerClient, String endpointName) {
        // Queries the Search API for ENDPOINT resources with an EndpointName EQUALS filter. Unlike
        // the list-based checks, this needs no exact match on the client side; any result at all
        // means the endpoint exists. One call is made and no next token is followed, since only
        // emptiness is tested.
        TransactionContext.assertNoAttachedTransaction();

        checkRate("Search SageMaker endpoint");
        logger.debug("Check SageMaker endpoint with name " + endpointName + " exists.");
        Filter filter = Filter.builder()
                .name("EndpointName")
                .operator(Operator.EQUALS)
                .value(endpointName)
                .build();
        SearchRequest searchRequest = SearchRequest.builder()
                .resource(ResourceType.ENDPOINT)
                .searchExpression(s -> s.filters(filter))
                .build();

        SearchResponse searchResponse = sageMakerClient.search(searchRequest);
        return !searchResponse.results().isEmpty();
    }

    /**
     * Checks existence by search, then deletes with a request built in a lambda. Unlike the model
     * and configuration deletes, errors here are not caught or logged; they propagate as thrown. A
     * missing endpoint is only logged.
     */
    public static void deleteCheckEndpoint_NT(SageMakerClient sageMakerClient, String endpointName) {
        boolean endpointExists = checkSageMakerEndpointExists_NT(sageMakerClient, endpointName);
        if (endpointExists) {
            checkRate("Delete SageMaker endpoint");
            logger.info("Deleting SageMaker endpoint with name " + endpointName);
            sageMakerClient.deleteEndpoint(r -> r.endpointName(endpointName));
            logger.info(String.format("SageMaker endpoint with name %s deleted.", endpointName));
        } else {
            logger.info(String.format("SageMaker endpoint with name %s does not exist.", endpointName));
        }
    }

    /**
     * The create and update helpers share one shape: assert, take a permit, call, log. An
     * SdkException is logged and rethrown without wrapping, so callers see the SDK type. A failed
     * assertion is not an SdkException and passes through the catch. Here the failure log carries
     * the whole request's string form.
     */
    public static CreateModelResponse createModel_NT(SageMakerClient sageMakerClient, CreateModelRequest createModelRequest) {
        try {
            TransactionContext.assertNoAttachedTransaction();

            checkRate("Create SageMaker Model");
            logger.debugV("Creating SageMaker model with name %s.", createModelRequest.modelName());
            CreateModelResponse createModelResponse = sageMakerClient.createModel(createModelRequest);
            logger.debugV("SageMaker model %s successfully created.", createModelRequest.modelName());
            return createModelResponse;
        } catch (SdkException e) {
            logger.errorV("Error while creating SageMaker Model with config %s.", createModelRequest.toString());
            throw e;
        }
    }

    /**
     * Same shape as createModel_NT. On failure it logs the whole request's string form, not just
     * the configuration name.
     */
    public static CreateEndpointConfigResponse createEndpointConfig_NT(SageMakerClient sageMakerClient, CreateEndpointConfigRequest createEndpointConfigRequest) {
        try {
            TransactionContext.assertNoAttachedTransaction();

            checkRate("Create SageMaker Endpoint Config");
            logger.debugV("Creating SageMaker Endpoint Configuration with name %s.", createEndpointConfigRequest.endpointConfigName());
            CreateEndpointConfigResponse endpointConfigResponse = sageMakerClient.createEndpointConfig(createEndpointConfigRequest);
            logger.debugV("SageMaker Endpoint Configuration %s successfully created.", createEndpointConfigRequest.endpointConfigName());
            return endpointConfigResponse;
        } catch (SdkException e) {
            logger.errorV("Error while creating SageMaker Endpoint Configuration with config %s.", createEndpointConfigRequest.toString());
            throw e;
        }
    }

    /**
     * Same shape. Only the endpoint name is logged on failure, and the update request is sent as
     * the caller built it.
     */
    public static UpdateEndpointResponse updateEndpoint_NT(SageMakerClient sageMakerClient, UpdateEndpointRequest updateEndpointRequest) {
        try {
            TransactionContext.assertNoAttachedTransaction();

            checkRate("Update SageMaker Endpoint");
            logger.debugV("Update SageMaker Endpoint with name %s.", updateEndpointRequest.endpointName());
            UpdateEndpointResponse updateEndpointResponse = sageMakerClient.updateEndpoint(updateEndpointRequest);
            logger.debugV("SageMaker Endpoint %s successfully updated.", updateEndpointRequest.endpointName());
            return updateEndpointResponse;
        } catch (SdkException e) {
            logger.errorV("Error while updating SageMaker endpoint %s.", updateEndpointRequest.endpointName());
            throw e;
        }
    }

    /**
     * Same shape. Creation only starts the endpoint; awaitEndpointCreationResult_NT is the helper
     * that polls until it leaves CREATING.
     */
    public static CreateEndpointResponse createEndpoint_NT(SageMakerClient sageMakerClient, CreateEndpointRequest createEndpointRequest) {
        try {
            TransactionContext.assertNoAttachedTransaction();

            checkRate("Create SageMaker Endpoint");
            logger.debugV("Creating SageMaker Endpoint with name %s.", createEndpointRequest.endpointName());
            CreateEndpointResponse createEndpointResult = sageMakerClient.createEndpoint(createEndpointRequest);
            logger.debugV("Endpoint %s successfully created.", createEndpointRequest.endpointName());
            return createEndpointResult;
        } catch (SdkException e) {
            logger.errorV("Error while creating SageMaker endpoint %s.", createEndpointRequest.endpointName());
            throw e;
        }
    }

    /**
     * Runtime invocations take no rate-limit permit, so their throughput is not limited by the
     * admin limiter. Only the endpoint name is logged on failure, and the exception is rethrown.
     */
    public static InvokeEndpointResponse invokeEndpoint_NT(SageMakerRuntimeClient sageMakerRuntime, InvokeEndpointRequest invokeEndpointRequest) {
        try {
            TransactionContext.assertNoAttachedTransaction();

            logger.debugV("Invoke SageMaker Endpoint with name %s.", invokeEndpointRequest.endpointName());
            return sageMakerRuntime.invokeEndpoint(invokeEndpointRequest);
        } catch (SdkException e) {
            logger.errorV("Error while invoking SageMaker endpoint %s.", invokeEndpointRequest.endpointName());
            throw e;
        }
    }

    // Future listing the SageMaker endpoints of a region
    public static class EndpointListingFutureThread extends FutureThread<List<ExternalInfraEndpoint>> {
        private final String projectKey;
        private final String connection;
        private final String region;
        /**
         * Set by execute() and null until execute() completes. It stays null if login or listing
         * throws, and getResult() returns it as it is.
         */
        private List<ExternalInfraEndpoint> result;
        private final FuturePayload futurePayload;
        private final int connectTimeout;
        private final int socketTimeout;

        public EndpointListingFutureThread(DSSAuthCtx user, String projectKey, String connection, String region, int connectTimeout, int socketTimeout) {
            super(user);
            this.projectKey = projectKey;
            this.connection = connection;
            this.region = region;
            // The payload is built once here. buildFuturePayload reads only projectKey, connection
            // and region, which are all assigned above this line, so setting the timeouts
            // afterwards does not affect it.
            this.futurePayload = buildFuturePayload();
            this.connectTimeout = connectTimeout;
            this.socketTimeout = socketTimeout;
        }

        public FuturePayload buildFuturePayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "list_endpoints";
            // The target id joins region and connection, for example 'eu-west-1_prod'. A null
            // connection becomes the text 'null' in both the id and the display name.
            String id = region + "_" + connection;
            fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, id, id, "BUNDLE"));
            fp.displayName = "List endpoints in " + region + " authentication with optional connection " + connection;
            return fp;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0.0;
        }

        @Override
        public List<ExternalInfraEndpoint> getResult() {
            return result;
        }

        /**
         * Runs in two phases, each shown as progress. The login includes the region check and can
         * throw CodedException. The listing then uses an ascending name sort and no name filter.
         * The client is closed by try-with-resources once listing ends or fails.
         */
        public void execute() throws Exception {
            SageMakerClient sageMakerClient;
            try (var f = FutureProgress.pushAutoCloseableState(
                    "Login on SageMaker..."
            )) {
                // owner comes from the parent future class and is used as the auth context for the
                // connection lookup and the credentials.
                sageMakerClient = SageMakerUtils.checkAndLoginSageMaker_NT(owner, connection, region, connectTimeout, socketTimeout);
            }
            try (sageMakerClient) {
            result = SageMakerUtils.listSageMakerEndpoints_NT(
                    sageMakerClient,
                    null,
                    true,
                    region
            );
            }
        }
    }

    /**
     * Wraps the listing in a future thread and hands it to the FutureService. The anonymous
     * TypeToken subclass keeps the full generic response type, which a plain class literal would
     * erase.
     */
    public static FutureResponse<List<ExternalInfraEndpoint>> startListEndpoints_NT(DSSAuthCtx user, String projectKey, String connection, String region, int connectTimeout, int socketTimeout) throws Exception {
        FutureService futureService = SpringUtils.getBean(FutureService.class);
        EndpointListingFutureThread elft = new EndpointListingFutureThread(user, projectKey, connection, region, connectTimeout, socketTimeout);
        return futureService.runFuture(elft, 0, new TypeToken<FutureResponse<List<ExternalInfraEndpoint>>>() {
        });
    }

    /**
     * Cache filled by the first call to getSageMakerRegions_NT. It is never reset, so the list and
     * its default flag reflect the state at that first call.
     */
    private static List<ExternalInfraRegionDTO> sageMakerRegions = null;
    public static List<ExternalInfraRegionDTO> getSageMakerRegions_NT() {
        // Computed once from the SDK's region list: filtered to regions with SageMaker metadata,
        // sorted by id, and each flagged when it equals the default configured region.
        // StringUtils.equals is null-safe, so a null default flags no region. The toList() result
        // is unmodifiable.
        if (null == sageMakerRegions) {
            String defaultConfiguredRegion = getDefaultConfiguredRegion_NT();

            List<ExternalInfraRegionDTO> regions = Region.regions().stream()
                    .filter((r) -> isSageMakerSupported(r.id()))
                    .sorted(Comparator.comparing(Region::id))
                    .map((r) -> new ExternalInfraRegionDTO(
                            r.id(),
                            r.metadata().description(),
                            StringUtils.equals(r.id(), defaultConfiguredRegion)
                    )).toList();
            sageMakerRegions = regions;
        }
        return sageMakerRegions;
    }

    /**
     * Plain holder that copies the variant name, model name and initial weight from an SDK
     * ProductionVariant. The no-arg constructor leaves all three null. The difference check below
     * compares variants only by model name and weight.
     */
    public static class DSSSageMakerProductionVariant {

        public String name;
        public String modelName;
        /**
         * Boxed, so a variant without an initial weight keeps null. Null weights still compare
         * equal to each other in the list comparison below.
         */
        public Float weight;

        public DSSSageMakerProductionVariant() {
        }

        public DSSSageMakerProductionVariant(ProductionVariant pv) {
            name = pv.variantName();
            modelName = pv.modelName();
            weight = pv.initialVariantWeight();
        }
    }


    /**
     * Snapshot of an endpoint and its configuration, used to detect drift. One instance is taken
     * when the model version is created and another later, and computeDifferences reports what
     * changed between them.
     */
    public static class DSSSageMakerConsolidatedEndpointInfo extends ProxyModelVersionConfiguration.ConsolidatedEndpointInfo {
        public String arn;
        public String configName;
        public String configArn;
        public String endpointName;
        public List<DSSSageMakerProductionVariant> variants = new ArrayList<>();
        /**
         * Defaults to an empty built config, so an instance made with the no-arg constructor has a
         * non-null value. The describing constructor replaces it with the response's value, which
         * may be null.
         */
        public @Nullable DataCaptureConfig dataCaptureConfig = DataCaptureConfig.builder().build();

        public DSSSageMakerConsolidatedEndpointInfo() {
        }

        public DSSSageMakerConsolidatedEndpointInfo(DescribeEndpointResponse describeEndpointResponse,
                                                    DescribeEndpointConfigResponse describeEndpointConfigResponse) {
            this.arn = describeEndpointResponse.endpointArn();
            this.endpointName = describeEndpointResponse.endpointName();
            this.configName = describeEndpointConfigResponse.endpointConfigName();
            this.configArn = describeEndpointConfigResponse.endpointConfigArn();
            // Each SDK variant is converted through the copying constructor. Collectors.toList
            // gives a list that later code can still modify.
            this.variants = describeEndpointConfigResponse.productionVariants()
                    .stream()
                    .map(DSSSageMakerProductionVariant::new)
                    .collect(Collectors.toList());
            this.dataCaptureConfig = describeEndpointConfigResponse.dataCaptureConfig();
            // Sets the inherited prediction logs URI from the data capture destination, and guards
            // against a null data capture config.
            this.predictionLogsUri = dataCaptureConfig == null ? null : dataCaptureConfig.destinationS3Uri();
        }

        @Override
        public InfoMessage.InfoMessages computeDifferences(final  ProxyModelVersionConfiguration.@NonNull ConsolidatedEndpointInfo other) {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            // Compares exact classes rather than using instanceof, so a subclass of
            // ErrorEndpointInfo fails this test and is reported as a type mismatch by the next
            // check.
            if (other.getClass() == ProxyModelVersionConfiguration.ErrorEndpointInfo.class) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Remote endpoint error", ((ProxyModelVersionConfiguration.ErrorEndpointInfo) other).errorMessage));
                return ret;
            }
            if (this.getClass() != other.getClass()) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Wrong type", "Type mismatch between configuration and remote endpoint"));
                return ret;
            }
            DSSSageMakerConsolidatedEndpointInfo sageMakerOther = (DSSSageMakerConsolidatedEndpointInfo) other;
            if (!StringUtils.equals(this.arn, sageMakerOther.arn)) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Arn differs", String.format("Arn at version creation: %s. Current Arn: %s.", this.arn, sageMakerOther.arn)));
            }
            // check config name (but not content)
            if (!StringUtils.equals(this.configName, sageMakerOther.configName)) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.WARNING, "Configuration name differs", String.format("Configuration name at version creation: %s. Current configuration name: %s.", this.configName, sageMakerOther.configName)));
            }
            // check config Arn
            if (!StringUtils.equals(this.configArn, sageMakerOther.configArn)) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Configuration Arn differs", String.format("Configuration Arn at version creation: %s. Current configuration Arn: %s.", this.configArn, sageMakerOther.configArn)));
            }

            // check models list (but not content)
            Sets.SetView<String> difference = Sets.symmetricDifference(
                    this.variants.stream()
                            .map(v -> v.modelName)
                            .collect(Collectors.toSet()),
                    sageMakerOther.variants.stream()
                            .map(v -> v.modelName)
                            .collect(Collectors.toSet())
            );
            if (!difference.isEmpty()) {
                String msg = String.format("Models at version creation: %s.%nCurrent models: %s",
                        this.variants.stream()
                                .map(v -> v.modelName)
                                .sorted()
                                .collect(Collectors.joining(", ")),
                        sageMakerOther.variants.stream()
                                .map(v -> v.modelName)
                                .sorted()
                                .collect(Collectors.joining(", ")));
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Deployed models differ", msg));
            } else {
                // models match, check weights are the same too
                List<Float> creationWeights = this.variants.stream()
                        .sorted(Comparator.comparing(v -> v.modelName))
                        .map(v -> v.weight)
                        .collect(Collectors.toList());
                List<Float> currentWeights = sageMakerOther.variants.stream()
                        .sorted(Comparator.comparing(v -> v.modelName))
                        .map(v -> v.weight)
                        .collect(Collectors.toList());
                if (!creationWeights.equals(currentWeights)) {
                    String msg = String.format("Models at version creation: %s.%nCurrent models: %s",
                            this.variants.stream()
                                    .map(v -> v.modelName + " -> " + v.weight)
                                    .sorted()
                                    .collect(Collectors.joining(", ")),
                            sageMakerOther.variants.stream()
                                    .map(v -> v.modelName + " -> " + v.weight)
                                    .sorted()
                                    .collect(Collectors.joining(", ")));
                    ret.addMessage(new InfoMessage(InfoMessage.Severity.WARNING, "Model weights differ", msg));
                }
            }

            // The INFO message is added only when no check above added anything, so a clean
            // comparison still returns one message.
            if (ret.messages.isEmpty()) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.INFO, "Information matches",
                        "The endpoint has the same configuration as when this DSS saved model version was created"));
            }
            return ret;
        }
    }

    /**
     * Logs in, describes the endpoint, then describes the configuration whose name the endpoint
     * description gives. Login sits outside the try, so its IOException or DKUSecurityException
     * propagates. A SageMakerException from either describe call becomes an ErrorEndpointInfo
     * carrying the message, which computeDifferences reports as a remote endpoint error. The
     * client is closed either way.
     */
    public static ProxyModelVersionConfiguration.ConsolidatedEndpointInfo getConsolidatedEndpointInfo_NT(AuthCtx authCtx, String connection, String region, String endpointName, int connectTimeout, int socketTimeout) throws IOException, DKUSecurityException {
        SageMakerClient asm = loginSageMaker_NT(authCtx, connection, region, connectTimeout, socketTimeout);
        try (asm) {
            DescribeEndpointResponse describeEndpointResult = retrieveEndpointDescription_NT(asm, endpointName);
            DescribeEndpointConfigResponse describeEndpointConfigResult = retrieveEndpointConfigDescription_NT(asm, describeEndpointResult.endpointConfigName());
            return new DSSSageMakerConsolidatedEndpointInfo(describeEndpointResult, describeEndpointConfigResult);
        } catch (SageMakerException e) {
            ProxyModelVersionConfiguration.ErrorEndpointInfo ret = new ProxyModelVersionConfiguration.ErrorEndpointInfo();
            ret.errorMessage = e.getMessage();
            return ret;
        }
    }

    /**
     * Get the health and its info messages for a SageMaker endpoint.
     *
     * @param endpointStatus the endpoint status.
     * @param failureMessage the endpoint failure reason, if any, otherwise null.
     * @return current health with information.
     */
    public static Pair<DeploymentHealth, InfoMessage.InfoMessages> getEndpointHealth(@Nullable String endpointStatus, @Nullable String failureMessage) {
        // Starts as UNKNOWN and is changed only by a recognised status, so a null status, or one
        // this chain does not list, stays UNKNOWN with a warning message.
        var endpointHealth = DeploymentHealth.UNKNOWN;
        InfoMessage.InfoMessages endpointHealthMessages = new InfoMessage.InfoMessages();

        // The comparisons are null-safe because the constant's string is the receiver of equals. A
        // blank failure message for FAILED becomes an empty error text.
        if (EndpointStatus.FAILED.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.UNHEALTHY;
            endpointHealthMessages
                    .withError(DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_FAILED_STATE, org.apache.commons.lang3.StringUtils.defaultIfBlank(failureMessage, ""));
        } else if (EndpointStatus.OUT_OF_SERVICE.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.UNHEALTHY;
            endpointHealthMessages.withError(
                    DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_OUT_OF_SERVICE_STATE, "SageMaker endpoint is not available to take incoming requests.");
        } else if (EndpointStatus.ROLLING_BACK.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.WARNING;
            endpointHealthMessages.withWarning(
                    DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_ROLLING_BACK_STATE, "The SageMaker endpoint is rolling back.");
        } else if (EndpointStatus.SYSTEM_UPDATING.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.WARNING;
            endpointHealthMessages.withWarning(
                    DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_SYSTEM_UPDATE_STATE, "The SageMaker endpoint is updating system.");
        } else if (EndpointStatus.DELETING.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.WARNING;
            endpointHealthMessages.withWarning(DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_DELETING_STATE, "");
        } else if (EndpointStatus.UPDATING.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.WARNING;
            endpointHealthMessages.withWarning(
                    DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_UPDATING_STATE, "Refresh to fetch the latest status.");
        } else if (EndpointStatus.CREATING.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.WARNING;
            endpointHealthMessages.withWarning(
                    DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_CREATING_STATE, "Refresh to fetch the latest status.");
        } else if (EndpointStatus.IN_SERVICE.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.HEALTHY;
            endpointHealthMessages.withSuccess(
                    DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_IN_SERVICE_STATE, "The SageMaker endpoint is available to process incoming requests.");
        } else {
            // Falls back to a formatted warning that carries the raw status. A null status is
            // printed as 'null'.
            endpointHealthMessages.withWarningV(
                    DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_UNKNOWN_STATE, "The SageMaker endpoint is in status %s.", endpointStatus);
        }
        return new Pair<>(endpointHealth, endpointHealthMessages);
    }

    /**
     * Get the AWS console link of a SageMaker endpoint.
     *
     * @param region       the region.
     * @param endpointName the endpoint name.
     * @return the url link.
     */
    private static String getEndpointResourceLink(final String region, final String endpointName) {
        // Formats the console address for the endpoint from the region and the name, both inserted
        // as they are, without URL encoding.
        return String.format(
            "https://%s.console.aws.amazon.com/sagemaker/home#/endpoints/%s",
            region,
            endpointName
        );
    }
}
