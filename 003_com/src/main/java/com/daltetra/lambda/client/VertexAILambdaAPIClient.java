/*
 * Reshapes API-service test queries for Vertex AI endpoints and sends them with Google
 * credentials. updateQueryToVertexAIExpectedFormat wraps a query as {"instances":[...]}, first
 * unwrapping a features object for prediction types. runQueries_NT uses createQuery to take the
 * instances array back out of each query, calls predict_NT, and prints the protobuf response as
 * JSON. Each query yields one ResponseOrError holding either the parsed response or the serialized
 * exception.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.PredictResponse;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.util.JsonFormat;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;

import org.apache.log4j.Logger;

public class VertexAILambdaAPIClient implements BaseLambdaAPIClient {
    /**
     * Private constructor; only the static members are used.
     */
    private VertexAILambdaAPIClient() {}
    private static final String FEATURES_PROPERTY = "features";
    private static final String INSTANCES_PROPERTY = "instances";

    public static ApiEndpointResponses runQueries_NT(AuthCtx authCtx, AbstractFullyManagedAPIDeploymentInfra infra, String gcpProjetName,
                                                     String gcpRegion, String vertexAIEndpointId, APIServiceDeploymentHeavyStatus.EndpointSummary endpoint, Collection<ApiEndpointQuery> testQueries, boolean forTest) throws IOException, URISyntaxException, DKUSecurityException{
        // The connection and credentials are fetched once, outside the loop, so a failure here
        // propagates instead of being recorded per query.
        VertexAIModelDeploymentConnection connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);

        GoogleCredentials credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);

        ApiEndpointResponses apiEndpointResponses = new ApiEndpointResponses();

        for (ApiEndpointQuery tq : testQueries) {
            ResponseOrError roe = new ResponseOrError();
            roe.query = tq;
            try {
                // Kept inside the try, so an unsupported endpoint type or a missing instances
                // field becomes this query's error rather than aborting the run.
                JsonArray vertexQuery = createQuery(tq, endpoint.type);
                String vertexQueryJSON = JSON.json(vertexQuery);
                logger.debug("Submit query with name `" + tq.name + "` and body `" + vertexQueryJSON + "` to Vertex AI endpoint " + vertexAIEndpointId);
                // A new VertexAIUtils is built for each query from the same region, project,
                // credentials and connection.
                VertexAIUtils utils = VertexAIUtils.from(gcpRegion, gcpProjetName, credentials, connection);
                PredictResponse response = utils.predict_NT(vertexAIEndpointId, vertexQuery);
                // JsonFormat turns the protobuf message into JSON text, which is then parsed into
                // a Gson object.
                String responseString = JsonFormat.printer().print(response);
                roe.response = JSON.parse(responseString, JsonObject.class);
            } catch (Exception e) {
                logger.warn("Failure while trying to send Query " + JSON.log(tq.q) + " to Vertex AI endpoint " + vertexAIEndpointId + ".", e);
                roe.error = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks(), !DKUApp.hideErrorStacks(), !ApplicationConfigurator.hideLogTails());
            }
            apiEndpointResponses.responses.add(roe);
        }
        return apiEndpointResponses;
    }

    public static ApiEndpointQuery updateQueryToVertexAIExpectedFormat(ApiEndpointQuery query, LambdaEndpointConfig.EndpointType endpointType) {
        switch (endpointType) {
            case STD_PREDICTION:
            case STD_MULTITARGET_PREDICTION:
            case STD_CAUSAL_PREDICTION:
            case STD_CLUSTERING:
            case CUSTOM_PREDICTION:
                // For example, {"features":{"x":1}} becomes {"instances":[{"x":1}]}. For
                // PY_FUNCTION, {"a":2} becomes {"instances":[{"a":2}]} without any unwrapping.
                JsonObject extractedQuery = extractFeaturesContent(query.q);
                JsonObject updatedQuery = embedIntoInstancesDict(extractedQuery);
                return new ApiEndpointQuery(query.name, updatedQuery);
            case PY_FUNCTION:
                JsonObject updatedQuery2 = embedIntoInstancesDict(query.q);
                return new ApiEndpointQuery(query.name, updatedQuery2);
            // No change for Datasets lookup
            // Not supported for Forecast and R models
            default:
                // Returns the same query object, not a new one.
                return query;
        }
    }

    private static JsonObject extractFeaturesContent(JsonObject query){
        // Unwraps only when features is an object; otherwise the whole query is used as the
        // instance.
        if(query.has(FEATURES_PROPERTY) && query.get(FEATURES_PROPERTY).isJsonObject()) {
            return query.get(FEATURES_PROPERTY).getAsJsonObject();
        }
        return query;
    }

    private static JsonObject embedIntoInstancesDict(JsonObject query){
        JsonArray instances = new JsonArray();
        instances.add(query);
        JsonObject result = new JsonObject();
        result.add(INSTANCES_PROPERTY, instances);
        return result;
    }

    /**
     * Python functions and the prediction types all read the instances array. The listed lookup,
     * R, SQL and forecast types throw IllegalArgumentException.
     */
    private static JsonArray createQuery(ApiEndpointQuery tq, LambdaEndpointConfig.EndpointType endpointType){
        switch (endpointType){
            case PY_FUNCTION:
            case STD_PREDICTION:
            case STD_MULTITARGET_PREDICTION:
            case STD_CAUSAL_PREDICTION:
            case STD_CLUSTERING:
            case CUSTOM_PREDICTION:
                return createVertexPredictionQuery(tq.q);
            case DATASETS_LOOKUP:
            case CUSTOM_R_PREDICTION:
            case R_FUNCTION:
            case SQL_QUERY:
            case STD_FORECAST:
                throw new IllegalArgumentException("Unsupported endpoint type " + endpointType);
        }
        // Reached only for a constant not listed in the switch; Java requires this statement
        // because the switch covers no default.
        throw new Error("Unreachable");
    }

    private static JsonArray createVertexPredictionQuery(JsonObject content){
        // A present but non-array instances value makes getAsJsonArray throw Gson's
        // IllegalStateException rather than the message below.
        if(content.has(INSTANCES_PROPERTY)) {
            return content.get(INSTANCES_PROPERTY).getAsJsonArray();
        }
        else{
            throw new IllegalArgumentException("'instances' field is required");
        }
    }

    private static final Logger logger = Logger.getLogger("dku.lambda.test.vertex_ai");
}
