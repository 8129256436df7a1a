/*
 * Builds a REST client for the Databricks URL in the Spark settings, authenticated with an API
 * token. The token comes from one of two places, depending on the credentials mode. It is either
 * the global token in the settings, or the password of a stored basic credential looked up for the
 * caller in authCtx through a throwaway connection named "@virtual(databricks-api)".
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
import java.util.ArrayList;
import java.util.List;

public class DatabricksRESTClientFactory {
    /**
     * Returns a client for databricksSettings.databricksURL. In PER_USER mode, authCtx decides
     * whose credential is read, and that lookup is where DKUSecurityException or IOException can
     * come from.
     */
    public static DatabricksRESTClient build(SparkSettings sparkSettings, AuthCtx authCtx) throws IOException, DKUSecurityException {

        String token = null;
        switch (sparkSettings.databricksSettings.credentialsMode) {
        case GLOBAL:
            token = sparkSettings.databricksSettings.token;
            break;
        case PER_USER:
            // Virtual connection used only to look up the per-user Databricks API credential
            DSSConnection conn = new DSSConnection() {
                @Override
                public String getType() {
                    return null;
                }

                @Override
                public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(
                        VariablesContext globalContext) {
                }

                @Override
                public String getNameForCredentials() {
                    return "@virtual(databricks-api)";
                }

                @Override
                public void fullyResolve(ConnectionWithBasicCredential.CredentialResolutionContext resolutionContext)
                        throws DKUSecurityException, IOException {

                }

                @Override
                public List<AbstractSQLConnection.CustomDatabaseProperty> getDkuProperties() {
                    return new ArrayList<>();
                }
            };
            // Marks the lookup as per-user, matching the credentials mode chosen in the settings.
            conn.credentialsMode = DSSConnection.CredentialsMode.PER_USER;
            // Only the password field of the decrypted basic credential is used, and it is taken
            // as the API token.
            token = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(conn, authCtx).password;
            break;
        }
        return new DatabricksRESTClient(sparkSettings.databricksSettings.databricksURL, token);
    }
}
