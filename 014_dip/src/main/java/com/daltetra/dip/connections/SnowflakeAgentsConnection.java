/*
 * Defines a read-only LLM connection that keeps no secrets of its own and borrows credentials from
 * a Snowflake connection referenced by name. The referenced name is variable-expanded at DAO
 * level. Credential resolution and connection testing both look up that Snowflake connection with
 * the caller's auth context, copy this connection's useGlobalProxy flag onto it, and then delegate
 * to it.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;

public class SnowflakeAgentsConnection extends AbstractLLMConnection<AbstractLLMConnection.BaseModel, AbstractLLMConnection.IHardcodedConnectionModel, AbstractLLMConnection.CustomModel<?>> {
    public static final String connectionType = "SnowflakeAgents";
    /**
     * The default network timeout is 60,000 ms, which is 60 seconds.
     */
    public static final int DEFAULT_NETWORK_TIMEOUT_MS = 60_000;

    public static class Params extends AbstractLLMConnectionParams {
        public String snowflakeConnection;
        public int networkTimeoutMs = DEFAULT_NETWORK_TIMEOUT_MS;
    }

    public Params params = new Params();

    public SnowflakeAgentsConnection() {
        super();
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
        allowKnowledgeBanks = false;
    }

    @Override
    public String getType() {
        return SnowflakeAgentsConnection.connectionType;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Expands variables in the referenced name, so later lookups use the expanded connection
        // name.
        params.snowflakeConnection = vc.expand(params.snowflakeConnection);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService crypto, GeneralSettingsDAO.SecuritySettings securitySettings) {
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService crypto) {
    }

    /** Credentials come from the referenced Snowflake connection */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext credentialResolutionContext, Class<T> desiredOutputClass)
            throws DKUSecurityException, IOException, SQLException {
        SnowflakeConnection snowflakeConn = ConnectionsDAO.get().getMandatoryConnectionAs(credentialResolutionContext.authCtx,
                params.snowflakeConnection, SnowflakeConnection.class);
        // Sets this connection's proxy choice on the fetched Snowflake connection object before
        // delegating, so credential resolution follows this connection's setting.
        snowflakeConn.useGlobalProxy = this.useGlobalProxy;
        // Passes a new context derived from the caller's context instead of the same instance.
        ConnectionWithBasicCredential.CredentialResolutionContext snowflakeConnCtx = new ConnectionWithBasicCredential.CredentialResolutionContext(credentialResolutionContext);
        return snowflakeConn.getFullyResolvedCredentials(snowflakeConnCtx, desiredOutputClass);
    }

    @Override
    public Params getLLMConnectionParams() {
        return params;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.connections.snowflakeagents");

    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService cts) throws Exception {
        // Uses the same lookup and proxy override as credential resolution, so the test checks the
        // referenced Snowflake connection.
        SnowflakeConnection snowflakeConn = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx,
                params.snowflakeConnection, SnowflakeConnection.class);
        snowflakeConn.useGlobalProxy = this.useGlobalProxy;
        return snowflakeConn.testConnection(authCtx, cts);
    }
}
