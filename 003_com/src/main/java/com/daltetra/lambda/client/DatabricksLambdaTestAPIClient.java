/*
 * Runs test queries against a Databricks serving endpoint and converts standard prediction queries
 * into a Databricks dataframe-split request. `updateQueryExpectedFormat` takes the flat features
 * of a query, or of its `features` object, and turns them into a one-row table of columns and
 * values. `runQueries_NT` parses each query body as a Databricks request and sends it through the
 * infrastructure's auth connection. Each response or failure is recorded per query.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.apideployer.DeployerUtils;
import com.daltetra.dip.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalinfras.databricks.http.post.DatabricksInvokeServingEndpointRequest;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DatabricksLambdaTestAPIClient implements BaseLambdaTestAPIClient {

    /**
     * The private constructor blocks instantiation; the class is used only through its static
     * methods.
     */
    private DatabricksLambdaTestAPIClient() {

    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.test.databricks");

    /**
     * A missing auth connection fails the whole call before any query is sent. After that, each
     * query's parse or send failure is caught and recorded, so one bad query does not stop the
     * rest.
     */
    public static TestResponses runQueries_NT(AuthCtx authCtx, DatabricksAPIDeploymentInfra infra, String endpointName, Collection<TestQuery> testQueries) throws IOException, DKUSecurityException, SQLException {
        String connectionName = infra.authConnection;
        if (connectionName == null) {
            throw new IllegalConfigurationException(String.format("No connection defined in infrastructure '%s'", infra.id));
        }
        
		TestResponses testResponses = new TestResponses();
		for (TestQuery tq : testQueries) {
			ResponseOrError result = new ResponseOrError();
			result.query = tq;
			// The JSON text is built outside the try block so the failure log can still show the
			// body.
			String queryJSON = JSON.json(tq.q);
			try {
				logger.debugV("Submit query with name '%s' and body '%s' to Databricks endpoint '%s'", tq.name, queryJSON, endpointName);
				// The query object must already match the request shape; updateQueryExpectedFormat
				// produces that shape for standard predictions.
				DatabricksInvokeServingEndpointRequest queryRequest = JSON.parse(tq.q, DatabricksInvokeServingEndpointRequest.class);
				result.response = DatabricksUtils.queryEndpoint(authCtx, connectionName, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout(), endpointName, queryRequest);
			} catch (Exception e) {
				logger.warnV(e, "Failure while trying to send test query '%s' to Databricks endpoint '%s'", queryJSON, endpointName);
				result.error = new SerializedError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
			}
			testResponses.responses.add(result);
		}
		return testResponses;
	}

    /**
     * Only STD_PREDICTION is converted. Every other type is logged as unsupported and returned
     * unchanged rather than rejected.
     */
    public static TestQuery updateQueryExpectedFormat(TestQuery query, LambdaEndpointConfig.EndpointType endpointType) {
        switch(endpointType) {
            case STD_PREDICTION:
                JsonObject features = extractFeatures(query.q);
                DatabricksInvokeServingEndpointRequest databricksRequest = getDatabricksRequestFromFeatures(features);
                JsonObject updatedQuery = JSON.toJsonObject(databricksRequest);
                return new TestQuery(query.name, updatedQuery);
            default:
                logger.warnV("Unsupported endpoint type: %s", endpointType);
                return query;
        }
    }

    /**
     * A features property is used only when it is a JSON object; otherwise, including when it is a
     * string or array, the whole query is treated as the features.
     */
    private static JsonObject extractFeatures(JsonObject query) {
        String featuresPropertyName = "features";
        if (query.has(featuresPropertyName) && query.get(featuresPropertyName).isJsonObject()) {
            return query.get(featuresPropertyName).getAsJsonObject();
        } else {
            return query;
        }
    }

    /**
     * Each feature becomes one column, in the object's entry order, and all values form a single
     * row with index 0. For example, {"a":1,"b":"x"} becomes columns [a,b], data [[1,"x"]], index
     * [0]. An empty object gives no columns and one empty row.
     */
    private static DatabricksInvokeServingEndpointRequest getDatabricksRequestFromFeatures(JsonObject features) {
        List<String> columns = new ArrayList<>();
        List<Object> dataEntry = new ArrayList<>();
        features.entrySet().forEach((entry) -> {
            columns.add(entry.getKey());
            dataEntry.add(entry.getValue());
        });

        DatabricksInvokeServingEndpointRequest.DataframeSplit dataframeSplit = new DatabricksInvokeServingEndpointRequest.DataframeSplit(List.of(0), columns, List.of(dataEntry));

        return new DatabricksInvokeServingEndpointRequest(dataframeSplit);
    }



}
