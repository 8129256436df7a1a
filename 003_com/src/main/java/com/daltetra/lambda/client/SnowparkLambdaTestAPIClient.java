/*
 * Runs a batch of test queries against a Snowpark UDF over one SQL connection and returns one
 * result entry per query. It looks up and checks the infra's Snowflake connection, opens a SQL
 * wrapper with the deployer's connect and socket timeouts, and passes each query's JSON body to
 * the UDF in turn, with the wrapper held open for the whole loop.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.apideployer.DeployerUtils;
import com.daltetra.dip.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;

import org.apache.log4j.Logger;

public class SnowparkLambdaTestAPIClient implements BaseLambdaTestAPIClient {
    private static final Logger logger = Logger.getLogger("dku.lambda.test.snowpark");

    private SnowparkLambdaTestAPIClient() {
        // prevents instantiation.
    }

    /**
     * A failed connection lookup or wrapper creation propagates to the caller, but a failure on
     * any single query is stored on that query's entry, so the remaining queries still run.
     * Entries follow the iteration order of testQueries.
     */
    public static TestResponses runQueries_NT(AuthCtx authCtx,
                                              SnowparkAPIDeploymentInfra infra,
                                              String udfName,
                                              Collection<TestQuery> testQueries)
            throws IOException, DKUSecurityException, SQLException {

        SnowflakeConnection connection = (SnowflakeConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);

        // The cast above lets null through, so a missing connection is reported here by name
        // instead of as a NullPointerException later.
        if (connection == null) {
            throw ErrorContext.icef("Connection '%s' not found.", infra.authConnection);
        }

        try (SQLConnectionProvider.SQLConnectionWrapper sqlWrapper =
                     SnowparkUtils.createSQLWrapper_NT(connection, authCtx, infra, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout())) {

            TestResponses testResponses = new TestResponses();

            for (TestQuery tq : testQueries) {
                ResponseOrError roe = new ResponseOrError();
                roe.query = tq;
                String queryJSON = JSON.json(tq.q);
                try {
                    logger.debug("Submit query with name `" + tq.name + "` and body `" + queryJSON +
                            "` to Snowpark UDF " + udfName);
                    // The UDF reply must be a JSON object string; a parse failure is caught below
                    // just like a failed call.
                    String responseString = SnowparkUtils.callUdf_NT(sqlWrapper, udfName, queryJSON);
                    roe.response = JSON.parse(responseString, JsonObject.class);
                } catch (Exception e) {
                    logger.warn("Failure while trying to send Test query " + queryJSON + " to Snowpark UDF " + udfName + ".", e);
                    // Stack traces are kept in the serialized error only when the application does
                    // not hide them.
                    roe.error = new SerializedError(e, !DKUApp.hideErrorStacks());
                }
                testResponses.responses.add(roe);
            }
            return testResponses;
        }
    }
}
