/*
 * Defines an Azure ML connection: an Azure connection forced to read-only use, with Azure
 * management scopes for OAuth2 and its own test routine.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ConnectionsTestService;

public class AzureMLConnection extends AzureConnection {
    /**
     * Per-user delegated scope; offline_access requests a refresh token too.
     */
    public static final String OAUTH_USER_IMPERSONATION_PER_USER_SCOPE = "https://management.azure.com/user_impersonation offline_access";
    public static final String DEFAULT_OAUTH_SCOPE = "https://management.azure.com/.default";

    /**
     * super() runs first, so the three flags set here override whatever the base constructor set:
     * no writes, no managed datasets and no managed folders.
     */
    public AzureMLConnection(){
        super();
        allowWrite = false;
        allowManagedDatasets = false;
        allowManagedFolders = false;
    }

    public static final String AZURE_ML_CONNECTION_TYPE = "AzureML";
    @Override
    public String getType() {
        return AZURE_ML_CONNECTION_TYPE;
    }

    @Override
    public String getDefaultAuthScope() {
        return DEFAULT_OAUTH_SCOPE;
    }

    @Override
    public String getDefaultAzureOAuth2AuthorizationScope() {
        return OAUTH_USER_IMPERSONATION_PER_USER_SCOPE;
    }

    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    /**
     * Note the argument order (authCtx, then this), which is the reverse of the other connections'
     * test calls.
     */
    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testAzureML_NT(authCtx, this);
    }

}
