/*
 * Wraps the shaded AWS SDK SageMaker and SageMaker runtime clients: it builds clients with proxy,
 * timeout, retry and credential settings, then lists, checks, describes, creates, updates, deletes
 * and invokes models, endpoint configs, endpoints and tags. Most remote calls pass through
 * checkRate first, so they share one limiter looked up by a fixed name, and the list calls page
 * through results 100 at a time. Check-then-act helpers look a resource up by exact name before
 * describing or deleting it, so a missing resource becomes an empty Optional or a logged no-op. A
 * background future lists endpoints with health and console links, and endpoint snapshots are
 * compared field by field to report drift as info messages.
 */
package com.daltetra.dip.externalinfras.sagemaker;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.connections.ConnectionWithAWSAuthCredentials;
import com.daltetra.dip.connections.SageMakerConnection;
import com.daltetra.dip.connections.aws.S3ConnectionShadedAWSSessionCredentialsProvider;
import com.daltetra.dip.coremodel.InfoMessage;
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
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.RateLimiterRegistry;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.amazonaws.ClientConfiguration;
import com.daltetra.dss.shadelib.com.amazonaws.Protocol;
import com.daltetra.dss.shadelib.com.amazonaws.SdkBaseException;
import com.daltetra.dss.shadelib.com.amazonaws.SdkClientException;
import com.daltetra.dss.shadelib.com.amazonaws.client.builder.AwsSyncClientBuilder;
import com.daltetra.dss.shadelib.com.amazonaws.regions.DefaultAwsRegionProviderChain;
import com.daltetra.dss.shadelib.com.amazonaws.regions.Region;
import com.daltetra.dss.shadelib.com.amazonaws.regions.Regions;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.AmazonSageMaker;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.AmazonSageMakerClientBuilder;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.AddTagsRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.AddTagsResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.AmazonSageMakerException;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CreateEndpointConfigRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CreateEndpointConfigResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CreateEndpointRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CreateEndpointResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CreateModelRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CreateModelResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DataCaptureConfig;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DeleteEndpointConfigRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DeleteEndpointRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DeleteModelRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DescribeEndpointConfigRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DescribeEndpointConfigResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DescribeEndpointRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DescribeEndpointResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DescribeModelRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DescribeModelResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.EndpointConfigSortKey;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.EndpointConfigSummary;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.EndpointSortKey;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.EndpointStatus;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.EndpointSummary;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.Filter;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ListEndpointConfigsRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ListEndpointConfigsResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ListEndpointsRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ListEndpointsResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ListModelsRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ListModelsResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ListTagsRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ListTagsResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ModelSortKey;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ModelSummary;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.Operator;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.OrderKey;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ProductionVariant;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ProductionVariantInstanceType;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ResourceType;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.SearchExpression;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.SearchRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.SearchResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.Tag;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.UpdateEndpointRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.UpdateEndpointResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemakerruntime.AmazonSageMakerRuntime;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemakerruntime.AmazonSageMakerRuntimeClientBuilder;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemakerruntime.model.InvokeEndpointRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemakerruntime.model.InvokeEndpointResult;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Static-only holder: the private constructor below prevents instances, and all state lives in the
 * static limiter lookup, the logger and the cached region list.
 */
public class SageMakerUtils {
	/**
	 * Key under which the shared limiter is registered; every checkRate call uses this one name,
	 * so all callers draw from the same limiter.
	 */
	public static final String SAGEMAKER_RATE_LIMITER_NAME = "sageMakerUtils";
	/**
	 * Rate handed to the registry the first time the limiter is looked up.
	 */
	public static final double DEFAULT_SAGEMAKER_RATE_LIMIT = 5d;
	/**
	 * Used both as the page size sent on list requests and as the "page was full" test that
	 * decides whether to fetch another page.
	 */
	public static final int DEFAULT_SAGEMAKER_LISTS_MAX_RESULTS = 100;
	private SageMakerUtils() {
	    
    }
	
	
	/**
	 * Returns the string form of every ProductionVariantInstanceType constant known to the bundled
	 * SDK, in enum order, with no check that a region offers them.
	 */
	public static List<String> getInstanceTypes(){
		return Arrays.stream(ProductionVariantInstanceType.values()).map(ProductionVariantInstanceType::toString).collect(Collectors.toList());
	}

    /**
     * Asks the SDK default region provider chain for the configured region; when no provider can
     * supply one the chain throws SdkClientException, which is logged and turned into a null
     * return, so callers must accept null.
     */
    public static String getDefaultConfiguredRegion_NT() {
        TransactionContext.assertNoAttachedTransaction();
        try {
            DefaultAwsRegionProviderChain providerChain = new DefaultAwsRegionProviderChain();
            return providerChain.getRegion();
        } catch (SdkClientException e) {
            logger.warn("Could not retrieve default AWS region", e);
            return null;
        }
    }
	
	/**
	 * Returns true only when the name parses to a known Regions constant and that region lists the
	 * SageMaker API; an unknown or null name makes Regions.fromName throw, which is caught and
	 * reported as unsupported.
	 */
	public static boolean checkSageMakerSupported(String region) {
	    try {
            return Region.getRegion(Regions.fromName(region)).isServiceSupported("api.sagemaker");
        } catch(Exception e) {
            logger.infoV("Region %s not supported for sagemaker", region, e);
            return false;
        }
	}


    /**
     * Blocks on the shared limiter before a SageMaker call; Guava's acquire returns the seconds
     * spent waiting, so a log line is written only when the call was actually held back, naming
     * the action for tracing.
     */
    public static void checkRate(String action) {
        double waited = getSageMakerRateLimiter().acquire();
        if (waited > 0) {
            logger.infoV("Waited %.3f seconds for %s (rate-limited by %s)", waited, action, SAGEMAKER_RATE_LIMITER_NAME);
        }
    }

    /**
     * Looks the limiter up by name on each call instead of keeping a field, so every caller in the
     * process resolves to the limiter the registry holds for that name.
     */
    private static RateLimiter getSageMakerRateLimiter() {
        return RateLimiterRegistry.forName(SAGEMAKER_RATE_LIMITER_NAME, DEFAULT_SAGEMAKER_RATE_LIMIT);
    }

    
    /**
     * Reads the retry budget from application parameters, defaulting to 100 when the parameter is
     * unset.
     */
    private static int getMaxConsecutiveRetriesBeforeThrottling() {
        return DKUApp.getParams().getIntParam("dku.deployer.deployment.sagemaker.utils.maxConsecutiveRetriesBeforeThrottling", 100);
    }
    
    /**
     * Builds the SDK client configuration used by every client built below; the timeouts are
     * passed straight to the SDK, which reads them as milliseconds.
     */
    public static ClientConfiguration getClientConfiguration(@Nonnull ProxySettings proxySettings, final int connectTimeout, final int socketTimeout) {
        // Throttled retries make the SDK slow down retries once the consecutive-retry budget read
        // above is used up.
        ClientConfiguration clientConfiguration = new ClientConfiguration()
                .withThrottledRetries(true).withMaxConsecutiveRetriesBeforeThrottling(getMaxConsecutiveRetriesBeforeThrottling());
        clientConfiguration.setConnectionTimeout(connectTimeout);
        clientConfiguration.setSocketTimeout(socketTimeout);
        // A proxy is always reached over plain HTTP; username and password are set only when the
        // proxy settings report authentication, otherwise the proxy is used anonymously.
        if (proxySettings.hasProxy()) {
            clientConfiguration.setProxyProtocol(Protocol.HTTP);
            clientConfiguration.setProxyHost(proxySettings.host);
            clientConfiguration.setProxyPort(proxySettings.port);
            if (proxySettings.hasAuthentication()) {
                clientConfiguration.setProxyUsername(proxySettings.username);
                clientConfiguration.setProxyPassword(proxySettings.password);
            }
        }
        return clientConfiguration;
    }

    /**
     * Attaches a session credentials provider built from the connection, unless the connection is
     * null or set to ENVIRONMENT mode; in those cases the builder is left untouched and the SDK
     * falls back to its default credential chain.
     */
    public static <T extends  AwsSyncClientBuilder<?,?>,U> void addCredentialsFromConnection(AwsSyncClientBuilder<T,U> builder, AuthCtx authCtx, SageMakerConnection connection ){
        if(Objects.nonNull(connection) && ! ConnectionWithAWSAuthCredentials.AWSCredentialMode.ENVIRONMENT.equals(connection.params.credentialsMode) ){
            builder.withCredentials(new S3ConnectionShadedAWSSessionCredentialsProvider(authCtx, connection));
        }
    }
    
    /**
     * Builds a runtime client for invoking endpoints; the connection is resolved and checked by
     * name first, so a lookup or permission failure surfaces as IOException or
     * DKUSecurityException before any client exists.
     */
    public static AmazonSageMakerRuntime loginSageMakerRuntime_NT(AuthCtx authCtx, String connectionName,
            String region, final int connectTimeout, final int socketTimeout) throws IOException, DKUSecurityException {
       TransactionContext.assertNoAttachedTransaction();
       logger.debugV("Trying to login into aws with region %s ...", region);
       // The cast assumes the named connection is a SageMaker connection; another connection type
       // fails here with ClassCastException.
       SageMakerConnection connection = (SageMakerConnection)ExternalInfrasUtils.getAndCheckConnection(authCtx, connectionName);
       // Proxy settings come from the connection, and the same proxy, timeout and credential rules
       // apply as for the control-plane client.
       final ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);
       final AmazonSageMakerRuntimeClientBuilder builder = AmazonSageMakerRuntimeClientBuilder.standard()
               .withRegion(region)
               .withClientConfiguration(getClientConfiguration(proxySettings, connectTimeout, socketTimeout));
       addCredentialsFromConnection(builder, authCtx, connection);
       return builder.build();
    }

    /**
     * Name-based overload: resolves and checks the connection, then delegates to the overload that
     * takes the connection object.
     */
    public static AmazonSageMaker loginSageMaker_NT(AuthCtx authCtx, String connectionName, String region, final int connectTimeout, final int socketTimeout)
            throws DKUSecurityException, IOException{
        return loginSageMaker_NT(authCtx, (SageMakerConnection)ExternalInfrasUtils.getAndCheckConnection(authCtx,connectionName), region , connectTimeout, socketTimeout);
    }

    /**
     * Builds the control-plane client; connection may be null, in which case no connection
     * credentials are attached and the SDK default chain supplies them.
     */
    public static AmazonSageMaker loginSageMaker_NT(AuthCtx authCtx, @Nullable SageMakerConnection connection,  String region,
            final int connectTimeout, final int socketTimeout) {
        TransactionContext.assertNoAttachedTransaction();
        logger.debugV("Trying to login into aws on region %s ...", region);
        final ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);

        final AmazonSageMakerClientBuilder builder = AmazonSageMakerClientBuilder.standard()
            .withRegion(region)
            .withClientConfiguration(getClientConfiguration(proxySettings, connectTimeout, socketTimeout));

        addCredentialsFromConnection(builder, authCtx, connection);

        return builder.build();
    }

    /**
     * Validates region support before touching the connection, so an unsupported region fails fast
     * with ERR_REGION_NO_SAGEMAKER and no connection lookup or client build happens.
     */
    public static AmazonSageMaker checkAndLoginSageMaker_NT(AuthCtx authCtx, String connectionName,
            String region, final int connectTimeout, final int socketTimeout) throws CodedException, DKUSecurityException, IOException {
        TransactionContext.assertNoAttachedTransaction();
        logger.debugV(String.format("Trying to login into aws using %s region.", region));
        if (! SageMakerUtils.checkSageMakerSupported(region)) {
            throw new CodedException(SageMakerCodes.ERR_REGION_NO_SAGEMAKER, String.format("The region %s does not support the use of SageMaker services.", region));
        }

        return SageMakerUtils.loginSageMaker_NT(authCtx, connectionName, region, connectTimeout, socketTimeout);
    }

    /**
     * Collects every model summary across pages; modelName, when not blank, is sent as a substring
     * filter, and sortAscending asks the service to sort by name ascending, otherwise the service
     * default order applies.
     */
    public static List<ModelSummary> retrieveModelsList_NT(AmazonSageMaker sageMaker, String modelName, boolean sortAscending){
        TransactionContext.assertNoAttachedTransaction();
        logger.debugV("Retrieving SageMaker model list filtered by name " + modelName);
        List<ModelSummary> ret = new ArrayList<>();
        ListModelsRequest listModelsRequest = new ListModelsRequest();
        listModelsRequest.withMaxResults(DEFAULT_SAGEMAKER_LISTS_MAX_RESULTS);
        if (StringUtils.isNotBlank(modelName)) listModelsRequest.withNameContains(modelName);
        if (sortAscending) listModelsRequest.withSortBy(ModelSortKey.Name).withSortOrder(OrderKey.Ascending);
        ListModelsResult listModelsResult = null;

        // First pass sends no token; later passes copy the previous page's token. Paging stops
        // when the token is blank or the page holds fewer than 100 models; for example 250 models
        // arrive as pages of 100, 100 and 50, taking three rate-limited calls.
        do{
            SageMakerUtils.checkRate("Retrieve SageMaker models list");
            if (listModelsResult != null) listModelsRequest.setNextToken(listModelsResult.getNextToken());
            listModelsResult = sageMaker.listModels(listModelsRequest);
            ret.addAll(listModelsResult.getModels());
        } while (StringUtils.isNotBlank(listModelsResult.getNextToken()) && DEFAULT_SAGEMAKER_LISTS_MAX_RESULTS == listModelsResult.getModels().size());

        return ret;
    }

    /**
     * The list filter matches substrings, so "churn" would also return "churn-v2"; the exact
     * equals test below keeps only a model whose name is exactly modelName.
     */
    public static boolean checkSageMakerModelExists_NT(AmazonSageMaker sageMaker, String modelName){
        List<ModelSummary> listModelsResult = retrieveModelsList_NT(sageMaker, modelName, false);
        return listModelsResult.stream().anyMatch(model -> modelName.equals(model.getModelName()));
    }

    /**
     * Two-step lookup: an exact-name existence check through the paged list, then a describe call
     * only when the model exists, so a missing model yields Optional.empty instead of a service
     * exception.
     */
    public static Optional<DescribeModelResult> retrieveCheckSageMakerModel_NT(AmazonSageMaker sageMaker, String modelName){

        logger.debugV("Checking SageMaker model %s exists.", modelName);
        boolean modelExists = checkSageMakerModelExists_NT(sageMaker, modelName);
        if(modelExists) {
            logger.debugV("Retrieving SageMaker model description for %s.", modelName);
            return Optional.of(sageMaker.describeModel(new DescribeModelRequest().withModelName(modelName)));
        } else {
            logger.debugV("SageMaker model with name %s does not exist.", modelName);
            return Optional.empty();
        }

    }

    /**
     * Deletes only after the exact-name check finds the model; a missing model is logged and the
     * method returns normally, so repeated deletes are harmless.
     */
    public static void deleteCheckSageMakerModel_NT(AmazonSageMaker sageMaker, String modelName) {
        boolean modelExists = checkSageMakerModelExists_NT(sageMaker, modelName);

        if (modelExists) {
            try {
                checkRate("Delete SageMaker Model");
                logger.info("Deleting SageMaker model with name " + modelName);
                sageMaker.deleteModel(new DeleteModelRequest().withModelName(modelName));
                logger.info(String.format("SageMaker model with name %s deleted.", modelName));
            } catch (SdkBaseException e) {
                logger.errorV(e, "Error while deleting SageMaker model %s.", modelName);
                throw e;
            }
        } else {
            logger.info(String.format("SageMaker model with name %s does not exist.", modelName));
        }

    }
    
    // Tags
    
    public static AddTagsResult updateTags_NT(AmazonSageMaker sageMaker, String resourceArn, Collection<Tag> tags) {
        // Adds the given tags to the resource identified by its ARN in one rate-limited call; SDK
        // failures are logged with the ARN and rethrown.
        TransactionContext.assertNoAttachedTransaction();
        SageMakerUtils.checkRate("Update SageMaker Tags");
        logger.debugV("Updating tags for %s.", resourceArn);
        try {
            return sageMaker.addTags(new AddTagsRequest().withResourceArn(resourceArn).withTags(tags));
        } catch (SdkBaseException e) {
            logger.errorV("Error while updating SageMaker tags for resource %s.", resourceArn);
            throw e;
        }
    }
    
    /**
     * Makes a single request for up to 100 tags, with no paging, and turns a null tag list into an
     * empty list so callers can iterate without a null check.
     */
    public static List<Tag> listTags_NT(AmazonSageMaker sageMaker, String resourceArn) {
        TransactionContext.assertNoAttachedTransaction();
        SageMakerUtils.checkRate("List SageMaker Tags");
        logger.debugV("Retrieving tags for %s.", resourceArn);
        try {
            ListTagsResult listTagsResult = sageMaker.listTags(new ListTagsRequest().withResourceArn(resourceArn).withMaxResults(DEFAULT_SAGEMAKER_LISTS_MAX_RESULTS));
            return (listTagsResult.getTags() != null) ? listTagsResult.getTags() : new ArrayList<>();
        } catch (SdkBaseException e) {
            logger.errorV("Error while retrieving SageMaker tags for resource %s.", resourceArn);
            throw e;
        }
    }

    // Endpoint configs

    public static DescribeEndpointConfigResult retrieveEndpointConfigDescription_NT(AmazonSageMaker sageMaker, String endpointConfigName) {
        // Describes one endpoint config by exact name after a rate check; unlike the retrieveCheck
        // variants there is no existence check, so a missing config surfaces as the service
        // exception.
        TransactionContext.assertNoAttachedTransaction();
        checkRate("Retrieve endpoint configuration description");
        logger.debugV("Retrieving endpoint configuration description for %s.", endpointConfigName);
        return sageMaker.describeEndpointConfig(new DescribeEndpointConfigRequest().withEndpointConfigName(endpointConfigName));
    }

    /**
     * Same paging scheme as the model list: substring name filter when not blank, optional
     * ascending sort by name, and a new page fetched only while the token is present and the
     * previous page was full at 100 entries.
     */
    public static List<EndpointConfigSummary> retrieveEndpointConfigsList_NT(AmazonSageMaker sageMaker, String endpointConfigName, boolean sortAscending){
        TransactionContext.assertNoAttachedTransaction();
        logger.debugV("Retrieving SageMaker Endpoint Configs list filtered by name " + endpointConfigName);
        List<EndpointConfigSummary> ret = new ArrayList<>();
        ListEndpointConfigsRequest listEndpointConfigsRequest = new ListEndpointConfigsRequest();
        listEndpointConfigsRequest.withMaxResults(DEFAULT_SAGEMAKER_LISTS_MAX_RESULTS);
        if (StringUtils.isNotBlank(endpointConfigName)) listEndpointConfigsRequest.withNameContains(endpointConfigName);
        if (sortAscending) listEndpointConfigsRequest.withSortBy(EndpointConfigSortKey.Name).withSortOrder(OrderKey.Ascending);
        ListEndpointConfigsResult listEndpointConfigsResult = null;

        do{
            SageMakerUtils.checkRate("Retrieve SageMaker Endpoint Configs list");
            if (listEndpointConfigsResult != null) listEndpointConfigsRequest.setNextToken(listEndpointConfigsResult.getNextToken());
            listEndpointConfigsResult = sageMaker.listEndpointConfigs(listEndpointConfigsRequest);
            ret.addAll(listEndpointConfigsResult.getEndpointConfigs());
        } while (StringUtils.isNotBlank(listEndpointConfigsResult.getNextToken()) && DEFAULT_SAGEMAKER_LISTS_MAX_RESULTS == listEndpointConfigsResult.getEndpointConfigs().size());

        return ret;
    }

    // Endpoints

    public static List<EndpointSummary> retrieveEndpointList_NT(AmazonSageMaker sageMaker, @Nullable String endpointName, boolean sortAscending) {
        // Same paging scheme as the other lists, with each page wrapped in its own progress state
        // so a running future reports which page is being fetched and the page size.
        TransactionContext.assertNoAttachedTransaction();
        logger.debugV("Retrieving SageMaker Endpoint list");
        List<EndpointSummary> ret = new ArrayList<>();
        ListEndpointsRequest listEndpointsRequest = new ListEndpointsRequest();
        listEndpointsRequest.withMaxResults(DEFAULT_SAGEMAKER_LISTS_MAX_RESULTS);
        if (StringUtils.isNotBlank(endpointName)) listEndpointsRequest.withNameContains(endpointName);
        if (sortAscending) listEndpointsRequest.withSortBy(EndpointSortKey.Name).withSortOrder(OrderKey.Ascending);
        ListEndpointsResult listEndpointsResult = null;

        int currentPage = 0;
        do{
            currentPage++;
            String futureStateName = "Listing endpoints, retrieving result page " + currentPage + " (page size: " + listEndpointsRequest.getMaxResults() + ")...";
            logger.infoV(futureStateName);
            // try-with-resources pops the progress state after each page, even when the SDK call
            // throws, so states never pile up across pages.
            try(FutureProgress.AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState(futureStateName)){
                if (listEndpointsResult != null) listEndpointsRequest.setNextToken(listEndpointsResult.getNextToken());
                checkRate("Retrieve SageMaker Endpoint list");
                listEndpointsResult = sageMaker.listEndpoints(listEndpointsRequest);
                ret.addAll(listEndpointsResult.getEndpoints());
            }
        } while (StringUtils.isNotBlank(listEndpointsResult.getNextToken()) && DEFAULT_SAGEMAKER_LISTS_MAX_RESULTS == listEndpointsResult.getEndpoints().size());

        // Logs the total across all pages, for example 230 when three pages return 100, 100 and
        // 30.
        logger.infoV("Retrieved %d endpoints", ret.size());
        return ret;
    }

    /**
     * Converts each endpoint summary into an ExternalInfraEndpoint with health, messages and a
     * console link; summaries carry no failure reason, so health is computed with a null message
     * and a Failed endpoint gets an empty error text.
     */
    public static List<ExternalInfraEndpoint> listSageMakerEndpoints_NT(AmazonSageMaker sageMaker, @Nullable String endpointName, boolean sortAscending, String region){
        return retrieveEndpointList_NT(sageMaker, endpointName, sortAscending).stream()
                .map(es -> new ExternalInfraEndpoint(null, es.getEndpointName(), es.getEndpointArn(),
                        getEndpointHealth(es.getEndpointStatus(), null).first,
                        getEndpointHealth(es.getEndpointStatus(), null).second,
                        getEndpointResourceLink(region, es.getEndpointName()))).collect(Collectors.toList());
    }

    /**
     * Exact-name check for endpoint configs, built on the substring-filtered paged list as for
     * models.
     */
    public static boolean checkSageMakerEndpointConfigExists_NT(AmazonSageMaker sageMaker, String endpointConfigName){
        List<EndpointConfigSummary> endpointConfigs = retrieveEndpointConfigsList_NT(sageMaker, endpointConfigName, false);
        return endpointConfigs.stream()
                .anyMatch(endpointConfig -> endpointConfigName.equals(endpointConfig.getEndpointConfigName()));
    }
    
    /**
     * Returns the config description only after the exact-name check finds it; a missing config
     * gives Optional.empty and a debug log rather than an exception.
     */
    public static Optional<DescribeEndpointConfigResult> retrieveCheckEndpointConfig_NT(AmazonSageMaker sageMaker, String endpointConfigName) {

        logger.debugV("Checking SageMaker Endpoint Config with name %s exists.", endpointConfigName);
        boolean endpointConfigExists = checkSageMakerEndpointConfigExists_NT(sageMaker, endpointConfigName);

        if (endpointConfigExists) {
            return Optional.of(retrieveEndpointConfigDescription_NT(sageMaker, endpointConfigName));
        } else {
            logger.debugV(String.format("SageMaker Endpoint Config with name %s does not exist.", endpointConfigName));
            return Optional.empty();
        }
    }

    /**
     * Idempotent delete: a missing config is logged and skipped, while an SDK failure during the
     * delete is logged with the name and rethrown.
     */
    public static void deleteCheckEndpointConfig_NT(AmazonSageMaker sageMaker, String endpointConfigName) {

        logger.infoV("Deleting SageMaker Endpoint Config with name %s.", endpointConfigName);
        boolean endpointConfigExists = checkSageMakerEndpointConfigExists_NT(sageMaker, endpointConfigName);

        if (endpointConfigExists) {
            try {
                checkRate("Delete SageMaker Endpoint Config");
                sageMaker.deleteEndpointConfig(new DeleteEndpointConfigRequest().withEndpointConfigName(endpointConfigName));
                logger.infoV("SageMaker Endpoint Config with name %s deleted.", endpointConfigName);
            } catch (SdkBaseException e){
                logger.errorV(e, "Error while deleting SageMaker Endpoint Config %s.", endpointConfigName);
                throw e;
            }
        } else {
            logger.infoV("SageMaker Endpoint Config with name %s does not exist.", endpointConfigName);
        }
    }

    /**
     * Describes an endpoint by name after a rate check, with no existence check, so a missing
     * endpoint surfaces as the service exception.
     */
    public static DescribeEndpointResult retrieveEndpointDescription_NT(AmazonSageMaker sageMaker, String endpointName) {
        TransactionContext.assertNoAttachedTransaction();
        logger.debugV("Retrieving endpoint description for %s.", endpointName);
        checkRate("Retrieve endpoint description ");
        return sageMaker.describeEndpoint(new DescribeEndpointRequest().withEndpointName(endpointName));
    }

    /**
     * Guards the describe with the search-based existence check, so callers get Optional.empty for
     * a missing endpoint and two rate-limited calls when it exists.
     */
    public static Optional<DescribeEndpointResult> retrieveCheckEndpointDescription_NT(AmazonSageMaker sageMaker, String endpointName) {
        final Optional<DescribeEndpointResult> result;
        if (checkSageMakerEndpointExists_NT(sageMaker, endpointName)) {
            DescribeEndpointResult describeEndpointResult = retrieveEndpointDescription_NT(sageMaker, endpointName);
            result = Optional.of(describeEndpointResult);
        } else {
            logger.debugV(String.format("SageMaker Endpoint with name %s does not exist.", endpointName));
            result = Optional.empty();
        }
        return result;
    }

    /**
     * Unlike the model and config checks, this uses the Search API with an Equals filter on
     * EndpointName, so the match is exact on the service side and one rate-limited call answers
     * the question without paging.
     */
    public static boolean checkSageMakerEndpointExists_NT(AmazonSageMaker sageMaker, String endpointName){
        TransactionContext.assertNoAttachedTransaction();
        checkRate("Search SageMaker endpoint");
        logger.debug("Check SageMaker endpoint with name " + endpointName + " exists.");

        final Filter filter = new Filter().withName("EndpointName").withOperator(Operator.Equals).withValue(endpointName);
        final SearchExpression searchExpression = new SearchExpression().withFilters(filter);
        final SearchRequest searchRequest = new SearchRequest().withResource(ResourceType.Endpoint).withSearchExpression(searchExpression);

        SearchResult searchResult = sageMaker.search(searchRequest);

        // Any result counts as existence; the returned records themselves are not inspected.
        return !searchResult.getResults().isEmpty();
    }

    /**
     * Deletes only when the search finds the endpoint and logs a no-op otherwise; SDK failures
     * from the delete are not caught here and reach the caller without an extra log line.
     */
    public static void deleteCheckEndpoint_NT(AmazonSageMaker sageMaker, String endpointName) {

        boolean endpointExists = checkSageMakerEndpointExists_NT(sageMaker, endpointName);

        if (endpointExists){
            checkRate("Delete SageMaker endpoint");
            logger.info("Deleting SageMaker endpoint with name " + endpointName);
            sageMaker.deleteEndpoint(new DeleteEndpointRequest().withEndpointName(endpointName));
            logger.info(String.format("SageMaker endpoint with name %s deleted.", endpointName));
        } else {
            logger.info(String.format("SageMaker endpoint with name %s does not exist.", endpointName));
        }
    }

    /**
     * Sends a fully built create-model request after a rate check; on SDK failure the whole
     * request's string form is logged before rethrowing, to show which configuration was refused.
     */
    public static CreateModelResult createModel_NT(AmazonSageMaker sageMaker, CreateModelRequest createModelRequest) {
        try {
            TransactionContext.assertNoAttachedTransaction();
            SageMakerUtils.checkRate("Create SageMaker Model");
            logger.debugV("Creating SageMaker model with name %s.", createModelRequest.getModelName());
            CreateModelResult modelResult = sageMaker.createModel(createModelRequest);
            logger.debugV("SageMaker model %s successfully created.", createModelRequest.getModelName());
            return modelResult;
        } catch (SdkBaseException e){
            logger.errorV("Error while creating SageMaker Model with config %s.", createModelRequest.toString());
            throw e;
        }
    }

    /**
     * Same pattern as createModel_NT for endpoint configs: rate check, create, log the full
     * request on failure, rethrow.
     */
    public static CreateEndpointConfigResult createEndpointConfig_NT(AmazonSageMaker sageMaker, CreateEndpointConfigRequest createEndpointConfigRequest) {
        try {
            TransactionContext.assertNoAttachedTransaction();
            SageMakerUtils.checkRate("Create SageMaker Endpoint Config");
            logger.debugV("Creating SageMaker Endpoint Configuration with name %s.", createEndpointConfigRequest.getEndpointConfigName());
            CreateEndpointConfigResult endpointConfigResult = sageMaker.createEndpointConfig(createEndpointConfigRequest);
            logger.debugV("SageMaker Endpoint Configuration %s successfully created.", createEndpointConfigRequest.getEndpointConfigName());
            return endpointConfigResult;
        } catch (SdkBaseException e) {
            logger.errorV("Error while creating SageMaker Endpoint Configuration with config %s.", createEndpointConfigRequest.toString());
            throw e;
        }
    }

    /**
     * Applies an update request to an existing endpoint after a rate check; failures are logged
     * with the endpoint name and rethrown.
     */
    public static UpdateEndpointResult updateEndpoint_NT(AmazonSageMaker sageMaker, UpdateEndpointRequest updateEndpointRequest) {
        try {
            TransactionContext.assertNoAttachedTransaction();
            SageMakerUtils.checkRate("Update SageMaker Endpoint");
            logger.debugV("Update SageMaker Endpoint with name %s.", updateEndpointRequest.getEndpointName());
            UpdateEndpointResult updateEndpointResult = sageMaker.updateEndpoint(updateEndpointRequest);
            logger.debugV("SageMaker Endpoint %s successfully updated.", updateEndpointRequest.getEndpointName());
            return updateEndpointResult;
        } catch (SdkBaseException e) {
            logger.errorV("Error while updating SageMaker endpoint %s.", updateEndpointRequest.getEndpointName());
            throw e;
        }
    }
    
    /**
     * Creates an endpoint from a prepared request after a rate check; failures are logged with the
     * endpoint name and rethrown.
     */
    public static CreateEndpointResult createEndpoint_NT(AmazonSageMaker sageMaker, CreateEndpointRequest createEndpointRequest) {
        try {
            TransactionContext.assertNoAttachedTransaction();
            SageMakerUtils.checkRate("Create SageMaker Endpoint");
            logger.debugV("Creating SageMaker Endpoint with name %s.", createEndpointRequest.getEndpointName());
            CreateEndpointResult createEndpointResult = sageMaker.createEndpoint(createEndpointRequest);
            logger.debugV("Endpoint %s successfully created.", createEndpointRequest.getEndpointName());
            return createEndpointResult;
        } catch (SdkBaseException e) {
            logger.errorV("Error while creating SageMaker endpoint %s.", createEndpointRequest.getEndpointName());
            throw e;
        }
    }

    /**
     * Invokes an endpoint through the runtime client; unlike the control-plane calls it skips
     * checkRate, so prediction traffic does not draw from the shared limiter.
     */
    public static InvokeEndpointResult invokeEndpoint_NT(AmazonSageMakerRuntime sageMakerRuntime, InvokeEndpointRequest invokeEndpointRequest) {
        try {
            TransactionContext.assertNoAttachedTransaction();
            logger.debugV("Invoke SageMaker Endpoint with name %s.", invokeEndpointRequest.getEndpointName());
            return sageMakerRuntime.invokeEndpoint(invokeEndpointRequest);
        } catch (SdkBaseException e) {
            logger.errorV("Error while invoking SageMaker endpoint %s.", invokeEndpointRequest.getEndpointName());
            throw e;
        }
    }

    /**
     * Declared after the methods that use it; it is only read inside method bodies, which run
     * after static initialization, so the order is harmless.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.externalinfras.sagemaker.utils");
    /**
     * Lazily filled cache of SageMaker-capable regions; once set by getSageMakerRegions_NT it is
     * reused for the life of the class.
     */
    private static List<ExternalInfraRegionDTO> sageMakerRegions;

    /**
     * Background task that logs in and lists every endpoint in one region, exposing the list as
     * its result once execute finishes.
     */
    public static class EndpointListingFutureThread extends FutureThread<List<ExternalInfraEndpoint>>{
        private final String projectKey;
        private final String connection;
        private final String region;
        /**
         * Stays null until execute completes the listing, so getResult returns null before then or
         * after a failure.
         */
        private List<ExternalInfraEndpoint> result;
        private final FuturePayload futurePayload;
        private final int connectTimeout;
        private final int socketTimeout;

        /**
         * The payload is built in the constructor from projectKey, connection and region, which
         * are assigned before it; the timeouts are only read later by execute.
         */
        public EndpointListingFutureThread(DSSAuthCtx user, String projectKey, String connection, String region,  final int connectTimeout, final int socketTimeout){
            super(user);
            this.projectKey = projectKey;
            this.connection = connection;
            this.region = region;
            this.futurePayload = buildFuturePayload();
            this.connectTimeout = connectTimeout;
            this.socketTimeout = socketTimeout;
        }

        /**
         * Describes the task for the future service: a list_endpoints action targeting the project
         * with an id of region and connection joined by an underscore, for example
         * "eu-west-1_conn"; a null connection is concatenated as the text "null".
         */
        public FuturePayload buildFuturePayload(){
            final FuturePayload fp = new FuturePayload();
            fp.action = "list_endpoints";
            final String id = region + "_" + connection;
            fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, id, id, "BUNDLE"));
            fp.displayName = "List endpoints in "+region+" authentication with optional connection " + connection;
            return fp;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        /**
         * Reports zero, as the task only reads endpoint data.
         */
        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public List<ExternalInfraEndpoint> getResult() {
            return result;
        }

        /**
         * Logs in under a progress state, then lists endpoints sorted by name without a name
         * filter; the finally block shuts the client down whether or not listing succeeds,
         * releasing its connection resources.
         */
        @Override
        public void execute() throws Exception {
            AmazonSageMaker amazonSageMaker;
            try(FutureProgress.AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Login on SageMaker...")){
                // Uses the inherited owner as auth context; an unsupported region or a bad
                // connection throws here, before any client exists to shut down.
                amazonSageMaker = checkAndLoginSageMaker_NT(owner, connection, region, connectTimeout, socketTimeout);
            }
            try {
                result = listSageMakerEndpoints_NT(amazonSageMaker, null, true, region);
            } finally {
                amazonSageMaker.shutdown();
            }
        }
    }

    /**
     * Starts the endpoint-listing task through the FutureService bean; the anonymous TypeToken
     * subclass keeps the generic result type available at runtime for Gson to serialize the
     * response.
     */
    public static FutureResponse<List<ExternalInfraEndpoint>> startListEndpoints_NT(DSSAuthCtx user, String projectKey, String connection, String region, final int connectTimeout, final int socketTimeout) throws Exception {
        FutureService futureService = SpringUtils.getBean(FutureService.class);
        EndpointListingFutureThread elft = new EndpointListingFutureThread(user, projectKey, connection, region, connectTimeout, socketTimeout);
        return futureService.runFuture(elft, 0L, new TypeToken<FutureResponse<List<ExternalInfraEndpoint>>>() {
        });
    }

    /**
     * Computes the region list on first call and returns the cached list afterwards; the default
     * region is looked up only during that first computation.
     */
    public static List<ExternalInfraRegionDTO> getSageMakerRegions_NT(){
        if (null == sageMakerRegions) {
            String defaultConfiguredRegion = getDefaultConfiguredRegion_NT();
            // Keeps every SDK region that lists the SageMaker API, sorted by region name, flagging
            // the one equal to the default; for example with default "us-east-1" only that entry
            // is marked, and with a null default none is, as StringUtils.equals handles null.
            List<ExternalInfraRegionDTO> regions = Arrays.stream(Regions.values()).filter(r -> Region.getRegion(r).isServiceSupported("api.sagemaker"))
                    .sorted(Comparator.<Regions,String>comparing(Regions::getName))
                    .map(r -> new ExternalInfraRegionDTO(r.getName(), r.getDescription(), StringUtils.equals(r.getName(), defaultConfiguredRegion)))
                    .collect(Collectors.toList());
            sageMakerRegions = regions;
        }
        return sageMakerRegions;
    }
    
    /**
     * Serializable copy of one production variant holding only the name, model name and initial
     * weight used for drift comparison.
     */
    public static class DSSSageMakerProductionVariant {
        public String name;
        public String modelName;
        public Float weight;
        
        /**
         * Leaves all fields null for callers that fill them afterwards.
         */
        public DSSSageMakerProductionVariant() {
            
        }
        
        public DSSSageMakerProductionVariant(ProductionVariant pv) {
            this.name = pv.getVariantName();
            this.modelName = pv.getModelName();
            this.weight = pv.getInitialVariantWeight();
        }
    }
    
    /**
     * Snapshot of an endpoint plus its config, used to compare the state recorded at model-version
     * creation with the endpoint's current state.
     */
    public static class DSSSageMakerConsolidatedEndpointInfo extends ProxyModelVersionConfiguration.ConsolidatedEndpointInfo {
        public String arn;
        public String configName;
        public String configArn;
        public String endpointName;
        public List<DSSSageMakerProductionVariant> variants =  new ArrayList<>();
        /**
         * Initialized to an empty config so a default-constructed instance has a non-null value to
         * read.
         */
        @Nonnull
        public DataCaptureConfig dataCaptureConfig = new DataCaptureConfig();
        
        public DSSSageMakerConsolidatedEndpointInfo() {
            
        }
        /**
         * Copies ids from the endpoint and config descriptions and converts each production
         * variant; predictionLogsUri is the data-capture S3 destination, or null when the config
         * has no capture settings.
         */
        public DSSSageMakerConsolidatedEndpointInfo(DescribeEndpointResult describeEndpointResult, DescribeEndpointConfigResult describeEndpointConfigResult) {
            this.arn = describeEndpointResult.getEndpointArn();
            this.endpointName = describeEndpointResult.getEndpointName();
            this.configName = describeEndpointConfigResult.getEndpointConfigName();
            this.configArn = describeEndpointConfigResult.getEndpointConfigArn();
            this.variants = describeEndpointConfigResult.getProductionVariants().stream().map(DSSSageMakerProductionVariant::new).collect(Collectors.toList());
            this.dataCaptureConfig = describeEndpointConfigResult.getDataCaptureConfig();
            this.predictionLogsUri = dataCaptureConfig != null ? dataCaptureConfig.getDestinationS3Uri() : null;
        }
        /**
         * Treats this as the snapshot taken at version creation and other as the current endpoint,
         * and returns at least one message: a remote error or type mismatch short-circuits with a
         * single error, otherwise each differing field adds a message and a full match adds one
         * INFO message.
         */
        @Override
        public InfoMessage.InfoMessages computeDifferences(@Nonnull ProxyModelVersionConfiguration.ConsolidatedEndpointInfo other) {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            // An error placeholder from a failed remote lookup is reported as-is, and no field
            // comparison is attempted.
            if (other.getClass() == ProxyModelVersionConfiguration.ErrorEndpointInfo.class) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Remote endpoint error", ((ProxyModelVersionConfiguration.ErrorEndpointInfo) other).errorMessage));
                return ret;
            }
            if (this.getClass() != other.getClass()) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Wrong type", "Type mismatch between configuration and remote endpoint"));
                return ret;
            }
            DSSSageMakerConsolidatedEndpointInfo sageMakerOther = (DSSSageMakerConsolidatedEndpointInfo) other;
            // An ARN or config ARN change is an ERROR, since it points at a different resource,
            // while a config name change is only a WARNING.
            if (!StringUtils.equals(this.arn, sageMakerOther.arn)) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Arn differs", String.format("Arn at version creation: %s. Current Arn: %s.", this.arn, sageMakerOther.arn)));
            }
            if (!StringUtils.equals(this.configName, sageMakerOther.configName)) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.WARNING, "Configuration name differs", String.format("Configuration name at version creation: %s. Current configuration name: %s.", this.configName, sageMakerOther.configName)));
            }
            if (!StringUtils.equals(this.configArn, sageMakerOther.configArn)) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Configuration Arn differs", String.format("Configuration Arn at version creation: %s. Current configuration Arn: %s.", this.configArn, sageMakerOther.configArn)));
            }

            // compare lists of models
            Sets.SetView<String> difference = Sets.symmetricDifference(this.variants.stream().map(v -> v.modelName).collect(Collectors.toSet()), sageMakerOther.variants.stream().map(v -> v.modelName).collect(Collectors.toSet()));
            // The symmetric difference above holds model names present on only one side; for
            // example snapshot {A, B} against current {B, C} gives {A, C}, which reports the
            // models as different. Duplicate model names collapse in these sets.
            if (!difference.isEmpty()) {
                String msg = String.format("Models at version creation: %s.%nCurrent models: %s",
                        this.variants.stream().map(v -> v.modelName).sorted().collect(Collectors.joining(", ")),
                        sageMakerOther.variants.stream().map(v -> v.modelName).sorted().collect(Collectors.joining(", "))
                );
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Deployed models differ", msg));
            } else { // common models: compare weights
                // Reached only when both sides use the same model names; weights are lined up by
                // sorting variants by model name, so snapshot A 0.5, B 0.5 against current A 0.7,
                // B 0.3 compares [0.5, 0.5] with [0.7, 0.3] and adds a weight warning.
                List<Float> creationWeights = this.variants.stream().sorted(Comparator.comparing(v -> v.modelName))
                        .map(v -> v.weight).collect(Collectors.toList());
                List<Float> currentWeights = sageMakerOther.variants.stream().sorted(Comparator.comparing(v -> v.modelName))
                        .map(v -> v.weight).collect(Collectors.toList());
                if (!creationWeights.equals(currentWeights)) {
                    String msg = String.format("Models at version creation: %s.%nCurrent models: %s",
                            this.variants.stream().map(v -> v.modelName + " -> " + v.weight).sorted().collect(Collectors.joining(", ")),
                            sageMakerOther.variants.stream().map(v -> v.modelName + " -> " + v.weight).sorted().collect(Collectors.joining(", "))
                    );
                    ret.addMessage(new InfoMessage(InfoMessage.Severity.WARNING, "Model weights differ", msg));
                }
            }
            // The INFO message is added only when no earlier check added anything, so an empty
            // list is never returned.
            if(ret.messages.isEmpty()) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.INFO, "Information matches", "The endpoint has the same configuration as when this DSS saved model version was created"));
            }
            return ret;
        }
    }

    /**
     * Builds a current snapshot for an endpoint: log in, describe the endpoint, then describe the
     * config it names. A SageMaker service exception becomes an ErrorEndpointInfo carrying its
     * message, which computeDifferences reports; other failures propagate. The client is shut down
     * in every case.
     */
    public static ProxyModelVersionConfiguration.ConsolidatedEndpointInfo getConsolidatedEndpointInfo_NT(AuthCtx authCtx, String connection, String region, String endpointName, final int connectTimeout, final int socketTimeout) throws IOException, DKUSecurityException {
        AmazonSageMaker asm = loginSageMaker_NT(authCtx, connection, region, connectTimeout, socketTimeout);
        try {
            DescribeEndpointResult describeEndpointResult = retrieveEndpointDescription_NT(asm, endpointName);
            DescribeEndpointConfigResult describeEndpointConfigResult = retrieveEndpointConfigDescription_NT(asm, describeEndpointResult.getEndpointConfigName());
            return new DSSSageMakerConsolidatedEndpointInfo(describeEndpointResult, describeEndpointConfigResult);
        } catch (AmazonSageMakerException e) {
            ProxyModelVersionConfiguration.ErrorEndpointInfo ret = new ProxyModelVersionConfiguration.ErrorEndpointInfo();
            ret.errorMessage = e.getMessage();
            return ret;
        } finally {
            asm.shutdown();
        }
    }

    /**
     * Convenience overload that passes the endpoint's status and failure reason to the
     * string-based mapping.
     */
    public static Pair<DeploymentHealth, InfoMessage.InfoMessages> getEndpointHealth(@Nonnull DescribeEndpointResult endpointResult){
        return getEndpointHealth(endpointResult.getEndpointStatus(), endpointResult.getFailureReason());
    }

    /**
     * Maps a SageMaker status string to a health level plus one message: Failed and OutOfService
     * are UNHEALTHY, RollingBack, SystemUpdating and Deleting are WARNING, Updating and Creating
     * are UNKNOWN with a refresh hint, InService is HEALTHY. Matching is exact against each enum's
     * string form.
     */
    public static Pair<DeploymentHealth, InfoMessage.InfoMessages> getEndpointHealth(@Nullable String endpointStatus, @Nullable String failureMessage) {
        final InfoMessage.InfoMessages endpointHealthMessages = new InfoMessage.InfoMessages();
        final DeploymentHealth endpointHealth;
        if (EndpointStatus.Failed.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.UNHEALTHY;
            // A blank or null failure reason becomes an empty string, so the error message is
            // still added with its code.
            endpointHealthMessages.withError(DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_FAILED_STATE, org.apache.commons.lang3.StringUtils.defaultIfBlank(failureMessage, ""));
        } else if (EndpointStatus.OutOfService.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.UNHEALTHY;
            endpointHealthMessages.withError(DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_OUT_OF_SERVICE_STATE, "SageMaker endpoint is not available to take incoming requests.");
        } else if (EndpointStatus.RollingBack.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.WARNING;
            endpointHealthMessages.withWarning(DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_ROLLING_BACK_STATE, "The SageMaker endpoint is rolling back.");
        } else if (EndpointStatus.SystemUpdating.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.WARNING;
            endpointHealthMessages.withWarning(DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_SYSTEM_UPDATE_STATE, "The SageMaker endpoint is updating system.");
        } else if (EndpointStatus.Deleting.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.WARNING;
            endpointHealthMessages.withWarning(DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_DELETING_STATE, "The SageMaker endpoint is in process of deletion.");
        } else if (EndpointStatus.Updating.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.UNKNOWN;
            endpointHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_UPDATING_STATE, "The SageMaker endpoint update is in process. Refresh to retrieve again the status.");
        } else if (EndpointStatus.Creating.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.UNKNOWN;
            endpointHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_CREATING_STATE, "The SageMaker endpoint is in process of creation. Refresh to retrieve again the status.");
        } else if (EndpointStatus.InService.toString().equals(endpointStatus)) {
            endpointHealth = DeploymentHealth.HEALTHY;
            endpointHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_IN_SERVICE_STATE, "The SageMaker endpoint is available to process incoming requests.");
        } else {
            endpointHealth = DeploymentHealth.UNKNOWN;
            endpointHealthMessages.withWarningV(DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_UNKNOWN_STATE, "The SageMaker endpoint is in status %s.", endpointStatus);
        }
        return new Pair<>(endpointHealth, endpointHealthMessages);
    }

    /**
     * Builds the AWS console page address for an endpoint from the region and endpoint name,
     * inserted as given.
     */
    private static String getEndpointResourceLink(String region, String endpointName) {
        return String.format("https://%s.console.aws.amazon.com/sagemaker/home#/endpoints/%s", region, endpointName);
    }
}
