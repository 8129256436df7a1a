/*
 * Sends API-endpoint queries to a Databricks serving endpoint through the infrastructure's auth
 * connection. updateQueryExpectedFormat first turns a standard-prediction query into a single-row
 * DataframeSplit request. runQueries_NT then reads each query body as a
 * DatabricksInvokeServingEndpointRequest, posts it with the deployer's connect and socket
 * timeouts, and records one ResponseOrError per query.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalinfras.databricks.http.post.DatabricksInvokeServingEndpointRequest;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DatabricksLambdaAPIClient implements BaseLambdaAPIClient {

	private static final DKULogger logger = DKULogger.getLogger("dku.lambda.test.databricks");

	private DatabricksLambdaAPIClient() {
	}

	public static ApiEndpointResponses runQueries_NT(AuthCtx authCtx, DatabricksAPIDeploymentInfra infra,
			String endpointName, Collection<ApiEndpointQuery> queries, boolean forTest)
			throws IOException, DKUSecurityException, SQLException {
		String connectionName = infra.authConnection;
		// A missing connection fails the whole call with IllegalConfigurationException before any
		// query is sent, rather than producing per-query errors.
		if (connectionName == null) {
			throw new IllegalConfigurationException(
					String.format("No connection defined in infrastructure '%s'", infra.id));
		}

		ApiEndpointResponses apiEndpointResponses = new ApiEndpointResponses();
		for (ApiEndpointQuery tq : queries) {
			ResponseOrError result = new ResponseOrError();
			result.query = tq;
			// Serialized outside the try so that the warning in the catch block can log the body.
			String queryJSON = JSON.json(tq.q);
			try {
				logger.debugV("Submit query with name '%s' and body '%s' to Databricks endpoint '%s'", tq.name,
						queryJSON, endpointName);
				// The body is expected to already have the request shape that
				// updateQueryExpectedFormat produces; a parse failure is recorded as this query's
				// error.
				DatabricksInvokeServingEndpointRequest queryRequest = JSON.parse(tq.q,
						DatabricksInvokeServingEndpointRequest.class);
				result.response = DatabricksUtils.queryEndpoint(authCtx, connectionName,
						DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout(), endpointName,
						queryRequest);
			} catch (Exception e) {
				logger.warnV(e, "Failure while trying to send query '%s' to Databricks endpoint '%s'", queryJSON,
						endpointName);
				// Both stack flags follow hideErrorStacks and the log-tail flag follows
				// hideLogTails.
				result.error = new SerializedError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(),
						!DKUApp.hideLogTails());
			}
			apiEndpointResponses.responses.add(result);
		}

		return apiEndpointResponses;
	}

	/**
	 * @param query        the original query
	 * @param endpointType the type of the endpoint
	 * @return the updated query
	 */
	public static ApiEndpointQuery updateQueryExpectedFormat(ApiEndpointQuery query,
			LambdaEndpointConfig.EndpointType endpointType) {
		switch (endpointType) {
		case STD_PREDICTION:
			// Extract the object that contains the features in the query:
			// q either holds them in an object called features, or directly
			// q = {features: {a: 1, b:2}} vs q = {a: 1, b:2}
			JsonObject features = extractFeatures(query.q);

			DatabricksInvokeServingEndpointRequest databricksRequest = getDatabricksRequestFromFeatures(features);
			JsonObject updatedQuery = JSON.toJsonObject(databricksRequest);
			return new ApiEndpointQuery(query.name, updatedQuery);
		// Every type other than STD_PREDICTION is logged and returned unchanged, not rejected.
		default:
			logger.warnV("Unsupported endpoint type: %s", endpointType);
			return query;
		}
	}

	/**
	 * Extracts the object containing the input feature values of the endpoint.
	 * 
	 * @param query the original, unchanged query
	 * @return the JsonObject containing only the input features of the query
	 */
	private static JsonObject extractFeatures(JsonObject query) {
		String featuresPropertyName = "features";
		// A features member that is not an object, e.g. {features: [1, 2]}, is not unwrapped, so
		// the whole query, features key included, is treated as the feature map.
		if (query.has(featuresPropertyName) && query.get(featuresPropertyName).isJsonObject()) {
			return query.get(featuresPropertyName).getAsJsonObject();
		} else {
			return query;
		}
	}

	private static DatabricksInvokeServingEndpointRequest getDatabricksRequestFromFeatures(JsonObject features) {
		// Builds one row: {a: 1, b: 2} gives columns [a, b], index [0] and data [[1, 2]]. Both
		// lists are filled in the same pass over the entries, so each value lines up with its
		// column.
		List<String> columns = new ArrayList<>();
		List<Object> dataEntry = new ArrayList<>();
		features.entrySet().forEach(entry -> {
			columns.add(entry.getKey());
			dataEntry.add(entry.getValue());
		});
		DatabricksInvokeServingEndpointRequest.DataframeSplit dataframeSplit = new DatabricksInvokeServingEndpointRequest.DataframeSplit(
				List.of(0), columns, List.of(dataEntry));

		return new DatabricksInvokeServingEndpointRequest(dataframeSplit);
	}
}
