/*
 * Sends API-service test queries to a Snowpark UDF over a Snowflake SQL connection. The connection
 * is looked up and checked once, and one SQL wrapper serves all queries and is closed when the
 * method returns. Each query's q object is serialized, passed to the UDF and its string result
 * parsed as a JSON object. A failing query yields a SerializedError in its own ResponseOrError.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;

import org.apache.log4j.Logger;

public class SnowparkLambdaAPIClient implements BaseLambdaAPIClient {
    /**
     * Private constructor; the class is used only through its static method.
     */
    private SnowparkLambdaAPIClient() {}

    public static ApiEndpointResponses runQueries_NT(AuthCtx authCtx, SnowparkAPIDeploymentInfra infra, String endpointName, Collection<ApiEndpointQuery> queries, boolean forTest) throws IOException, DKUSecurityException, SQLException, InterruptedException {
        SnowflakeConnection connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        // A missing connection fails before any SQL session is opened.
        if (connection == null) {
            throw ErrorContext.icef("Connection '%s' not found.", infra.authConnection);
        }
        // try-with-resources closes the wrapper even when the loop exits by an exception.
        try (SQLConnectionProvider.SQLConnectionWrapper sqlWrapper = SnowparkUtils.createSQLWrapper_NT(connection, authCtx, infra, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout())) {

            ApiEndpointResponses apiEndpointResponses = new ApiEndpointResponses();

            for (ApiEndpointQuery tq : queries) {
                ResponseOrError roe = new ResponseOrError();
                roe.query = tq;

                // Serialized outside the try so that the warning log below can include the body.
                String queryJSON = JSON.json(tq.q);
                try {
                    logger.debug("Submit query with name `" + tq.name + "` and body `" + queryJSON + "` to Snowpark UDF " + endpointName);
                    String responseString = SnowparkUtils.callUdf_NT(sqlWrapper, endpointName, queryJSON);
                    roe.response = JSON.parse(responseString, JsonObject.class);
                } catch (Exception e) {
                    logger.warn("Failure while trying to send Query " + queryJSON + " to Snowpark UDF " + endpointName + ".", e);
                    // Each flag is the negated hide setting, so stacks and log tails appear only
                    // when not hidden.
                    roe.error = new SerializedError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
                }

                apiEndpointResponses.responses.add(roe);
            }
            return apiEndpointResponses;
        }
    }

    private static final Logger logger = Logger.getLogger("dku.lambda.test.snowpark");
}
