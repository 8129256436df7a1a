/*
 * Adapts API-service test queries for endpoints deployed on SageMaker and sends them through the
 * SageMaker runtime. updateQueryToSageMakerExpectedFormat rewrites prediction-type queries into an
 * items array with an optional top-level explanations member and returns Python function queries
 * as they are. runQueries_NT logs in once, sends each query's q object as its JSON request body,
 * and returns one ResponseOrError per query. A failing query therefore records its error instead
 * of stopping the others.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.SdkBytes;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointResponse;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class SageMakerLambdaAPIClient implements BaseLambdaAPIClient {
    private static final String ACCEPT = "application/json";
    private static final String CONTENT_TYPE = "application/json";
    private static final String EXPLANATIONS_PROPERTY = "explanations";
    private static final String DKU_MISC_INFERENCE_TYPE = "dku_misc_";

    /**
     * The five prediction-like types share one rewrite, and PY_FUNCTION queries pass through
     * untouched. Any other type, such as DATASETS_LOOKUP, throws IllegalArgumentException.
     */
    public static ApiEndpointQuery updateQueryToSageMakerExpectedFormat(ApiEndpointQuery query, LambdaEndpointConfig.EndpointType endpointType) throws IllegalArgumentException {
        switch (endpointType) {
            case STD_PREDICTION:
            case STD_MULTITARGET_PREDICTION:
            case STD_CAUSAL_PREDICTION:
            case STD_CLUSTERING:
            case CUSTOM_PREDICTION:
                return createSageMakerPredictionQuery(query);

            case PY_FUNCTION:
                return query;
            default:
                throw new IllegalArgumentException("Unsupported endpoint type " + endpointType);
        }
    }

    private static ApiEndpointQuery createSageMakerPredictionQuery(ApiEndpointQuery query) {
        // Works on a deep copy so that removing explanations leaves the caller's query unchanged.
        // For example, {"features":{"a":1},"explanations":{"enabled":true}} becomes
        // {"items":[{"features":{"a":1}}],"explanations":{"enabled":true}}.
        ApiEndpointQuery tqCopy = JSON.deepCopy(query);
        SageMakerPredictionQuery sageMakerPredictionQuery = new SageMakerPredictionQuery();
        if (query.q.has(EXPLANATIONS_PROPERTY)) {
            sageMakerPredictionQuery.explanations = tqCopy.q.get(EXPLANATIONS_PROPERTY);
            tqCopy.q.remove(EXPLANATIONS_PROPERTY);
        }
        sageMakerPredictionQuery.items.add(tqCopy.q);
        JsonObject updatedQuery = JSON.toJsonObject(sageMakerPredictionQuery);
        return new ApiEndpointQuery(query.name, updatedQuery);
    }

    /**
     * Serialized by field name, so items and explanations become the top-level JSON keys.
     * explanations stays null when the query had none.
     */
    private static class SageMakerPredictionQuery {
        List<JsonElement> items = new ArrayList<>();
        JsonElement explanations;
    }

    public static ApiEndpointResponses runQueries_NT(AuthCtx authCtx, AbstractFullyManagedAPIDeploymentInfra infra, String sageMakerRegion,
                                                     String sageMakerEndpointName, APIServiceDeploymentHeavyStatus.EndpointSummary endpoint, Collection<ApiEndpointQuery> queries, boolean forTest) throws IOException, DKUSecurityException {

        ApiEndpointResponses apiEndpointResponses = new ApiEndpointResponses();

        // Login happens once, before the loop. A failure here is thrown out of the method rather
        // than being recorded for each query.
        SageMakerRuntimeClient sageMakerRuntime = SageMakerUtils.loginSageMakerRuntime_NT(authCtx, infra.authConnection, sageMakerRegion, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        for (ApiEndpointQuery tq : queries) {
            ResponseOrError roe = new ResponseOrError();
            JsonObject sageMakerQuery = tq.q;
            roe.query = tq;
            try {
                String sageMakerQueryJSON = JSON.json(sageMakerQuery);
                logger.debug("Submit query with name `" + tq.name + "` and body `" + sageMakerQueryJSON + "` to SageMaker endpoint " + sageMakerEndpointName);

                SdkBytes body = SdkBytes.fromUtf8String(sageMakerQueryJSON);

                InvokeEndpointRequest invokeEndpointRequest = InvokeEndpointRequest.builder()
                        .accept(ACCEPT)
                        .contentType(CONTENT_TYPE)
                        .endpointName(sageMakerEndpointName)
                        .inferenceId(DKU_MISC_INFERENCE_TYPE + tq.name)
                        .body(body)
                        .build();
                InvokeEndpointResponse invokeEndpointResult = SageMakerUtils.invokeEndpoint_NT(sageMakerRuntime, invokeEndpointRequest);

                String response = invokeEndpointResult.body().asUtf8String();
                // The body must parse as a JSON object. Anything else throws and is captured by
                // the catch below.
                roe.response = JSON.parse(response, JsonObject.class);
            } catch (Exception e) {
                logger.warn("Query " + JSON.log(sageMakerQuery) + " sent to SageMaker endpoint " + sageMakerEndpointName + " failed.", e);
                // Each hide setting is negated, so an included part is one that the configuration
                // does not hide.
                roe.error = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks(), !DKUApp.hideErrorStacks(), !ApplicationConfigurator.hideLogTails());
            }

            // Added on both success and failure, so responses follow the order the collection
            // yields the queries.
            apiEndpointResponses.responses.add(roe);
        }
        return apiEndpointResponses;
    }

    private static final Logger logger = Logger.getLogger("dku.lambda.test.sagemaker");
}
