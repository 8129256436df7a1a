/*
 * Builds a DatabricksRESTClient from Spark settings, choosing where the API token comes from. In
 * GLOBAL mode the token is read from the settings; in PER_USER mode it is the password of the
 * basic credential that ConnectionCredentialUtils resolves for authCtx.
 */
package com.daltetra.dip.spark.databricks;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionCredentialUtils;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabricksRESTClientFactory {

    public static DatabricksRESTClient build(SparkSettings sparkSettings, AuthCtx authCtx) throws IOException, DKUSecurityException {
        String token = null;
        // Only GLOBAL and PER_USER assign a token; any other mode leaves it null and the client is
        // still built.
        switch (sparkSettings.databricksSettings.credentialsMode) {
            case GLOBAL:
                token = sparkSettings.databricksSettings.token;
                break;
            case PER_USER:
                // Anonymous connection built only so the credential lookup has a connection to
                // resolve against. Its credential name and PER_USER mode are the parts this code
                // sets meaningfully; getFullyResolvedCredentials_internal throws if it is ever
                // called.
                DSSConnection conn = new DSSConnection() {
                    @Override
                    public String getType() { return null; }
                    @Override
                    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) { }
                    @Override
                    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext tx, Class<T> credentialProtClass) throws DKUSecurityException, IOException, SQLException { throw new UnsupportedOperationException("Not applicable"); }
                    @Override
                    public String getNameForCredentials() {
                        return "@virtual(databricks-api)";
                    }
                    @Override
                    public List<AbstractSQLConnection.CustomDatabaseProperty> getDkuProperties() {
                        return new ArrayList<>();
                    }
                };
                conn.credentialsMode = DSSConnection.CredentialsMode.PER_USER;
                // The password field of the resolved basic credential is used as the bearer token.
                token = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(conn, authCtx).password;
                break;
        }
        // The settings' databricksURL becomes the base URI that buildUrl rewrites the path on.
        return new DatabricksRESTClient(sparkSettings.databricksSettings.databricksURL, token);
    }
}
