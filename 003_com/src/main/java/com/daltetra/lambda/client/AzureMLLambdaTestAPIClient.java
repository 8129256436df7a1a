/*
 * Runs test queries against endpoints deployed on Azure ML and reshapes queries into the body
 * Azure ML prediction endpoints expect. `updateQueryToAzureMLExpectedFormat` wraps a prediction
 * query's object in an `items` list and moves any `explanations` property to the top level.
 * `runQueries_NT` opens one Azure session for the whole batch, sends each query in turn, and
 * records each result or failure in a `TestResponses`.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResourceIdentifier;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class AzureMLLambdaTestAPIClient implements BaseLambdaTestAPIClient {

    /**
     * This is the shape serialized into the Azure ML prediction body: a list of query objects plus
     * an optional top-level explanations element.
     */
    private static class AzureMLPredictionQuery {
        List<JsonElement> items = new ArrayList<>();
        JsonElement explanations;
    }

    /**
     * Prediction-like types go through the prediction wrapper. Any endpoint type not listed,
     * including types another client accepts, throws IllegalArgumentException.
     */
    public static TestQuery updateQueryToAzureMLExpectedFormat(TestQuery tq, LambdaEndpointConfig.EndpointType endpointType) throws IllegalArgumentException {
        switch(endpointType) {
            case STD_PREDICTION:
            case STD_MULTITARGET_PREDICTION:
            case STD_CAUSAL_PREDICTION:
            case STD_CLUSTERING:
            case CUSTOM_PREDICTION:
                return createAzureMLPredictionQuery(tq);
            case PY_FUNCTION:
                // Function endpoints take the query unchanged
                return tq;
            default:
                throw new IllegalArgumentException("Unsupported endpoint type " + endpointType);
        }
    }


    private static final String EXPLANATIONS_PROPERTY = "explanations";

    /**
     * The query is deep-copied so that removing explanations does not change the caller's query.
     * For example, {"features":{"a":1},"explanations":{"x":true}} becomes
     * {"items":[{"features":{"a":1}}],"explanations":{"x":true}}. Without an explanations
     * property, the field stays null and the whole object becomes the single item.
     */
    private static TestQuery createAzureMLPredictionQuery(TestQuery tq) {
        TestQuery tqCopy = JSON.deepCopy(tq);
        AzureMLPredictionQuery azureMLPredictionQuery = new AzureMLPredictionQuery();
        if (tq.q.has(EXPLANATIONS_PROPERTY)) {
            azureMLPredictionQuery.explanations = tqCopy.q.get(EXPLANATIONS_PROPERTY);
            tqCopy.q.remove(EXPLANATIONS_PROPERTY);
        }
        azureMLPredictionQuery.items.add(tqCopy.q);

        JsonObject updatedQuery = JSON.toJsonObject(azureMLPredictionQuery);
        return new TestQuery(tq.name, updatedQuery);
    }

    private static final Logger logger = Logger.getLogger("dku.lambda.test.azureml");

    /**
     * A login failure or a failure creating the directory propagates out of this method and no
     * queries are sent. Once logged in, a failure in any one query is recorded for that query and
     * the loop goes on. The session is closed after the last query.
     */
    public static TestResponses runQueries_NT(AuthCtx authCtx, AbstractFullyManagedAPIDeploymentInfra infra, String deploymentId, AzureMLResourceIdentifier azEndpointIdentifier, APIServiceDeploymentHeavyStatus.EndpointSummary endpoint, Collection<TestQuery> testQueries) throws IOException, AzureMLUtils.AzureAuthenticationException, DKUSecurityException {
        TestResponses testResponses = new TestResponses();
        try (AzureMLUtils.AzureSession session = AzureMLUtils.loginOrCheckAzure_NT(authCtx, infra.authConnection)){
            // The input directory is tmp/api_deployer/<deploymentId>/query_tester_input under the
            // app's files and is shared by every query in the batch.
            File tmpDir = DKUApp.getFile("tmp", "api_deployer", deploymentId);
            File contextDir = new File(tmpDir, "query_tester_input");
            DKUFileUtils.mkdirs(contextDir);

            for (TestQuery tq : testQueries) {
                ResponseOrError roe = new ResponseOrError();
                roe.query = tq;

                // The query object is sent as is; no reshaping happens here.
                JsonObject azureMLQuery = tq.q;
                try {
                    String azureMLQueryJSON = JSON.json(azureMLQuery);
                    logger.debug("Submit query with name `" + tq.name + "` and body `" + azureMLQueryJSON + "` to Azure ML endpoint " + azEndpointIdentifier.name);
                    String response = AzureMLUtils.invokeEndpoint_NT(session, azEndpointIdentifier, azureMLQuery, contextDir);
                    // A response that cannot be parsed as a JSON object ends up in the catch
                    // block, so it is reported as this query's error.
                    roe.response = JSON.parse(response, JsonObject.class);
                } catch (Exception e) {
                    logger.warn("Test query " + JSON.json(azureMLQuery) + " sent to Azure ML endpoint " + azEndpointIdentifier.name + " failed.", e);
                    roe.error = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks(), !DKUApp.hideErrorStacks(), !ApplicationConfigurator.hideLogTails());
                }
                testResponses.responses.add(roe);
            }
        }
        return testResponses;
    }
}
