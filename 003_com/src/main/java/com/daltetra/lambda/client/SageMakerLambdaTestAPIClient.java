/*
 * Sends test queries to a SageMaker endpoint and gathers one result or one error per query. It can
 * also reshape a query for prediction-type endpoints by wrapping its body in an items list.
 * runQueries_NT logs in to the SageMaker runtime once and reuses that client for every query. It
 * sends each query's body exactly as given, so any reshaping has to be done on the queries before
 * they are passed in.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.apideployer.DeployerUtils;
import com.daltetra.dip.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.SdkBytes;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointResponse;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class SageMakerLambdaTestAPIClient implements BaseLambdaTestAPIClient {

    private static final String ACCEPT = "application/json";

    private static final String CONTENT_TYPE = "application/json";

    private static final String EXPLANATIONS_PROPERTY = "explanations";

    /**
     * Prefix joined with the query name to build each request's inference id, so a query named
     * "q1" is sent with the id "dku_misc_q1".
     */
    private static final String DKU_MISC_INFERENCE_TYPE = "dku_misc_";

    /**
     * Rewrites a test query into the body SageMaker expects for the given endpoint type. The five
     * prediction-like types get wrapped, PY_FUNCTION queries pass through unchanged, and any other
     * type throws.
     */
    public static TestQuery updateQueryToSageMakerExpectedFormat(TestQuery tq, LambdaEndpointConfig.EndpointType endpointType) throws IllegalArgumentException {
        switch (endpointType) {
            case STD_PREDICTION:
            case STD_MULTITARGET_PREDICTION:
            case STD_CAUSAL_PREDICTION:
            case STD_CLUSTERING:
            case CUSTOM_PREDICTION:
                return createSageMakerPredictionQuery(tq);
            case PY_FUNCTION:
                return tq;
            default:
                throw new IllegalArgumentException("Unsupported endpoint type " + endpointType);
        }
    }

    /**
     * Works on a deep copy so that removing explanations leaves the caller's query untouched. For
     * example, {"a":1,"explanations":{...}} becomes {"items":[{"a":1}],"explanations":{...}}. A
     * query without explanations is wrapped in items and the explanations field is left unset.
     */
    private static TestQuery createSageMakerPredictionQuery(TestQuery tq) {
        TestQuery tqCopy = JSON.deepCopy(tq);
        SageMakerPredictionQuery sageMakerPredictionQuery = new SageMakerPredictionQuery();
        if (tq.q.has(EXPLANATIONS_PROPERTY)) {
                sageMakerPredictionQuery.explanations = tqCopy.q.get(EXPLANATIONS_PROPERTY);
                tqCopy.q.remove(EXPLANATIONS_PROPERTY);
        }
        sageMakerPredictionQuery.items.add(tqCopy.q);
        JsonObject updatedQuery = JSON.toJsonObject(sageMakerPredictionQuery);
        return new TestQuery(tq.name, updatedQuery);
    }

    /**
     * Returns the responses in the iteration order of testQueries, with exactly one
     * ResponseOrError per query. Errors from login are thrown out of the method, while errors from
     * any single query are recorded on that query's entry and the loop moves on to the next query.
     */
    public static BaseLambdaTestAPIClient.TestResponses runQueries_NT(
            AuthCtx authCtx,
            AbstractFullyManagedAPIDeploymentInfra infra,
            String awsRegion,
            String sageMakerEndpointName,
            APIServiceDeploymentHeavyStatus.EndpointSummary endpoint,
            Collection<TestQuery> testQueries) throws IOException, DKUSecurityException {
        BaseLambdaTestAPIClient.TestResponses testResponses = new BaseLambdaTestAPIClient.TestResponses();
        // Login happens outside the loop and outside the try, so a failure here stops the whole
        // run before any query is sent.
        SageMakerRuntimeClient sageMakerRuntime = SageMakerUtils.loginSageMakerRuntime_NT(authCtx, infra.authConnection, awsRegion, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        for (TestQuery tq: testQueries) {
            BaseLambdaTestAPIClient.ResponseOrError roe = new BaseLambdaTestAPIClient.ResponseOrError();
            // The body is sent unchanged; runQueries_NT never calls
            // updateQueryToSageMakerExpectedFormat itself.
            JsonObject sageMakerQuery = tq.q;
            roe.query = tq;
            try {
                String sageMakerQueryJSON = JSON.json(sageMakerQuery);
                logger.debug("Submit query with name `" + tq.name + "` and body `" + sageMakerQueryJSON + "` to SageMaker endpoint " + sageMakerEndpointName);
                
                // Create the body using SdkBytes
                SdkBytes body = SdkBytes.fromUtf8String(sageMakerQueryJSON);
                
                // Build the InvokeEndpointRequest using the builder pattern for v2
                InvokeEndpointRequest invokeEndpointRequest = InvokeEndpointRequest.builder()
                        .accept(ACCEPT)
                        .contentType(CONTENT_TYPE)
                        .endpointName(sageMakerEndpointName)
                        .inferenceId(DKU_MISC_INFERENCE_TYPE + tq.name)
                        .body(body)
                        .build();

                // A failure to invoke the endpoint, to decode the body as UTF-8, or to parse the
                // JSON lands in the catch below and affects only this query.
                InvokeEndpointResponse invokeEndpointResult = SageMakerUtils.invokeEndpoint_NT(sageMakerRuntime, invokeEndpointRequest);
                String response = invokeEndpointResult.body().asUtf8String();
                
                // The response body is parsed as a JSON object, so a body of any other shape is
                // reported through the error path rather than as a response.
                roe.response = JSON.parse(response, JsonObject.class);
            } catch (Exception e) {
                logger.warn("Test query " + JSON.json(sageMakerQuery) + " sent to SageMaker endpoint "+ sageMakerEndpointName + " failed.", e);
                // Whether stacks and log tails are included in the serialized error depends on the
                // two configuration sources' hide settings.
                roe.error = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks(), !DKUApp.hideErrorStacks(), !ApplicationConfigurator.hideLogTails());
            }
            // Added after the try/catch so that every query gets an entry whether it succeeded or
            // failed.
            testResponses.responses.add(roe);
        }
        return testResponses;
    }


    /**
     * Its fields are serialized as the request body, giving an items array holding the single
     * query plus an optional top-level explanations value.
     */
    private static class SageMakerPredictionQuery {
        List<JsonElement> items = new ArrayList<>();
        JsonElement explanations;
    }

    private static final Logger logger = Logger.getLogger("dku.lambda.test.sagemaker");

}
