/*
 * Sends test queries to a Vertex AI endpoint and reshapes test query bodies into the payload that
 * Vertex AI prediction expects. runQueries_NT fetches Google credentials once, then for each query
 * builds the instances array with createQuery, calls predict and converts the protobuf response to
 * JSON. updateQueryToVertexAIExpectedFormat wraps a body under an "instances" array, the field
 * that createVertexPredictionQuery later requires. A failure on one query is recorded on that
 * query's entry instead of ending the batch.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.PredictResponse;
import com.daltetra.dss.shadelib.com.google.protobuf.util.JsonFormat;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;

import org.apache.log4j.Logger;

public class VertexAILambdaTestAPIClient implements BaseLambdaTestAPIClient {
    private static final Logger logger = Logger.getLogger("dku.lambda.test.vertex_ai");
    private static final String FEATURES_PROPERTY = "features";
    private static final String INSTANCES_PROPERTY = "instances";

    private VertexAILambdaTestAPIClient() {
        // prevents instantiation.
    }

    /**
     * Entries follow the order of testQueries. A connection or credential failure before the loop
     * propagates, while any Exception from building, sending or parsing a query is stored on that
     * query's entry.
     */
    public static TestResponses runQueries_NT(AuthCtx authCtx,
                                              AbstractFullyManagedAPIDeploymentInfra infra,
                                              String gcpProject,
                                              String gcpRegion,
                                              String vertexAIEndpointId,
                                              APIServiceDeploymentHeavyStatus.EndpointSummary endpoint,
                                              Collection<TestQuery> testQueries)
            throws IOException, URISyntaxException, DKUSecurityException {

        VertexAIModelDeploymentConnection connection =
                (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        GoogleCredentials credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);
        TestResponses testResponses = new BaseLambdaTestAPIClient.TestResponses();

        for (TestQuery tq : testQueries) {
            ResponseOrError roe = new ResponseOrError();
            roe.query = tq;
            try {
                JsonArray vertexQuery = createQuery(tq, endpoint.type);
                String vertexQueryJSON = JSON.json(vertexQuery);
                logger.debug("Submit query with name `" + tq.name + "` and body `" + vertexQueryJSON +
                        "` to Vertex AI endpoint " + vertexAIEndpointId);
                // A new VertexAIUtils is built for each query, reusing the credentials and
                // connection fetched before the loop.
                VertexAIUtils utils = VertexAIUtils.from(gcpRegion, gcpProject, credentials, connection);
                PredictResponse response = utils.predict_NT(vertexAIEndpointId, vertexQuery);
                // JsonFormat renders the protobuf response as JSON text, which is then parsed into
                // the Gson object that is stored.
                String responseString = JsonFormat.printer().print(response);
                roe.response = JSON.parse(responseString, JsonObject.class);
            } catch (Exception e) {
                // The raw query body is logged because the Vertex payload does not exist when
                // createQuery itself failed.
                logger.warn("Failure while trying to send Test query " + JSON.json(tq.q) + " to Vertex AI endpoint " + vertexAIEndpointId + ".", e);
                roe.error = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks());
            }
            testResponses.responses.add(roe);
        }
        return testResponses;
    }

    /**
     * For the standard and custom prediction types, a top-level "features" object is unwrapped
     * before wrapping, so {"features":{"a":1}} becomes {"instances":[{"a":1}]}. For PY_FUNCTION
     * the whole body is wrapped, so {"x":2} becomes {"instances":[{"x":2}]}. Every other type
     * returns the same query unchanged, and the new TestQuery keeps the original name.
     */
    public static TestQuery updateQueryToVertexAIExpectedFormat(TestQuery query, LambdaEndpointConfig.EndpointType endpointType) {
        switch (endpointType) {
            case STD_PREDICTION:
            case STD_MULTITARGET_PREDICTION:
            case STD_CAUSAL_PREDICTION:
            case STD_CLUSTERING:
            case CUSTOM_PREDICTION:
                JsonObject extractedQuery = extractFeaturesContent(query.q);
                JsonObject updatedQuery = embedIntoInstancesDict(extractedQuery);
                return new TestQuery(query.name, updatedQuery);
            case PY_FUNCTION:
                updatedQuery = embedIntoInstancesDict(query.q);
                return new TestQuery(query.name, updatedQuery);
            default:
                return query;
        }
    }

    // Returns the content of the "features" object when the query has one, the query itself otherwise.
    private static JsonObject extractFeaturesContent(JsonObject query) {
        if (query.has(FEATURES_PROPERTY) && query.get(FEATURES_PROPERTY).isJsonObject()) {
            return query.get(FEATURES_PROPERTY).getAsJsonObject();
        }
        return query;
    }

    /**
     * Makes the object the single element of a new "instances" array inside a new object.
     */
    private static JsonObject embedIntoInstancesDict(JsonObject query) {
        JsonArray instances = new JsonArray();
        instances.add(query);
        JsonObject result = new JsonObject();
        result.add(INSTANCES_PROPERTY, instances);
        return result;
    }

    /**
     * Only the five prediction types and PY_FUNCTION build a payload. The six types listed next
     * are rejected with IllegalArgumentException, which runQueries_NT records as that query's
     * error. Any other type reaches the Error, which is not an Exception and therefore escapes
     * that per-query catch.
     */
    private static JsonArray createQuery(TestQuery tq, LambdaEndpointConfig.EndpointType endpointType) {
        switch (endpointType) {
            case STD_PREDICTION:
            case STD_MULTITARGET_PREDICTION:
            case STD_CAUSAL_PREDICTION:
            case STD_CLUSTERING:
            case CUSTOM_PREDICTION:
            case PY_FUNCTION:
                return createVertexPredictionQuery(tq.q);
            case CUSTOM_R_PREDICTION:
            case STD_FORECAST:
            case DATASETS_LOOKUP:
            case R_FUNCTION:
            case SQL_QUERY:
            case LLM_PROMPT:
                throw new IllegalArgumentException("Unsupported endpoint type " + endpointType);
            default:
                throw new Error("Unreachable");
        }
    }

    private static JsonArray createVertexPredictionQuery(JsonObject content) {
        // Returns the existing "instances" array itself, so {"instances":[{"a":1}]} yields
        // [{"a":1}]. A non-array value makes Gson's getAsJsonArray throw.
        if (content.has(INSTANCES_PROPERTY)) {
            return content.get(INSTANCES_PROPERTY).getAsJsonArray();
        }
        throw new IllegalArgumentException("'" + INSTANCES_PROPERTY + "' field is required");
    }
}
