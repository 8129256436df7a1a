/*
 * Adapts API-endpoint queries to the body an Azure ML endpoint takes and sends them there.
 * updateQueryToAzureMLExpectedFormat rewrites a query by wrapping prediction payloads.
 * runQueries_NT then logs into Azure once, posts the queries in order and collects one
 * ResponseOrError per query, so a failing query is recorded without stopping the others.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResourceIdentifier;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class AzureMLLambdaAPIClient implements BaseLambdaAPIClient {

	private static final String EXPLANATIONS_PROPERTY = "explanations";
	private static final Logger logger = Logger.getLogger("dku.lambda.test.azureml");

	public static ApiEndpointQuery updateQueryToAzureMLExpectedFormat(ApiEndpointQuery query,
			LambdaEndpointConfig.EndpointType endpointType) throws IllegalArgumentException {

		// Prediction and clustering types are wrapped into the items/explanations shape,
		// PY_FUNCTION bodies pass through unchanged, and any other type is rejected with
		// IllegalArgumentException.
		return switch (endpointType) {
			case STD_PREDICTION,
                    STD_MULTITARGET_PREDICTION,
                    STD_CAUSAL_PREDICTION,
                    STD_CLUSTERING,
                    CUSTOM_PREDICTION ->
					createAzureMLPredictionQuery(query);
            case PY_FUNCTION -> query;
            default -> throw new IllegalArgumentException("Unsupported endpoint type " + endpointType);
		};
	}

	/**
	 * Serialized as the outgoing body: the feature record goes into the items list, and any
	 * explanations options supplied by the caller sit beside it at top level.
	 */
	private static class AzureMLPredictionQuery {
		List<JsonElement> items = new ArrayList<>();
		JsonElement explanations;

	}

	private static ApiEndpointQuery createAzureMLPredictionQuery(ApiEndpointQuery tq) {
		// Working on a deep copy keeps the caller's query intact while explanations is removed.
		// For example, q = {a: 1, explanations: E} becomes {items: [{a: 1}], explanations: E}
		// under the same query name.
		ApiEndpointQuery tqCopy = JSON.deepCopy(tq);
		AzureMLPredictionQuery azureMLPredictionQuery = new AzureMLPredictionQuery();
		if (tq.q.has(EXPLANATIONS_PROPERTY)) {
			azureMLPredictionQuery.explanations = tqCopy.q.get(EXPLANATIONS_PROPERTY);
			tqCopy.q.remove(EXPLANATIONS_PROPERTY);
		}
		azureMLPredictionQuery.items.add(tqCopy.q);
		JsonObject updatedQuery = JSON.toJsonObject(azureMLPredictionQuery);
		return new ApiEndpointQuery(tq.name, updatedQuery);
	}

	public static ApiEndpointResponses runQueries_NT(AuthCtx authCtx, AbstractFullyManagedAPIDeploymentInfra infra,
			String deploymentId, AzureMLResourceIdentifier azEndpointIdentifier,
			APIServiceDeploymentHeavyStatus.EndpointSummary endpoint, Collection<ApiEndpointQuery> queries,
			boolean forTest) throws IOException, AzureMLUtils.AzureAuthenticationException, DKUSecurityException {

		ApiEndpointResponses apiEndpointResponses = new ApiEndpointResponses();

		// The session closes when the block ends; a login failure propagates as an exception, and
		// no per-query results are returned.
		try (AzureMLUtils.AzureSession session = AzureMLUtils.loginOrCheckAzure_NT(authCtx, infra.authConnection)) {
			// The directory tmp/api_deployer/<deploymentId>/querier_input is created before any
			// query is sent and is shared by every query in the call.
			File tmpDir = DKUApp.getFile("tmp", "api_deployer", deploymentId);
			File contextDir = new File(tmpDir, "querier_input");
			DKUFileUtils.mkdirs(contextDir);

			for (ApiEndpointQuery tq : queries) {
				ResponseOrError roe = new ResponseOrError();
				roe.query = tq;
				JsonObject azureMLQuery = tq.q;
				try {
					String azureMLQueryJSON = JSON.json(azureMLQuery);
					logger.debug("Submit query with name `" + tq.name + "` and body `" + azureMLQueryJSON
							+ "` to Azure ML endpoint " + azEndpointIdentifier.name);

					String response = AzureMLUtils.invokeEndpoint_NT(session, azEndpointIdentifier, azureMLQuery,
							contextDir);
					roe.response = JSON.parse(response, JsonObject.class);
				} catch (Exception e) {
					logger.warn(
							"Query " + JSON.log(azureMLQuery) + " sent to Azure ML endpoint "
									+ azEndpointIdentifier.name + " failed.",
							e);
					roe.error = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks(),
							!DKUApp.hideErrorStacks(), !ApplicationConfigurator.hideLogTails());
				}
				apiEndpointResponses.responses.add(roe);
			}
		}
		return apiEndpointResponses;
	}
}
