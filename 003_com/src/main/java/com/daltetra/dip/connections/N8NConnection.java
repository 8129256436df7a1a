/*
 * Holds an n8n host and API key and builds HTTP clients for that host. The constructor turns off
 * writing, managed datasets, managed folders and knowledge banks for this connection type.
 * getApiKey first checks that the caller may use the connection, then resolves credentials through
 * getFullyResolvedCredentials and returns the key stored as the password. getClient passes that
 * key, the host and the proxy settings to N8NHTTPClient. testConnection lists workflows as a probe
 * and reports any failure in the result instead of throwing.
 */
package com.daltetra.dip.connections;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.mira.infras.n8n.N8NHTTPClient;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class N8NConnection extends DSSConnection implements ConnectionWithEncryptedFields {
    public static final String connectionType = "N8N";

    public static class Params extends DkuConnectionParams {
        public String host;
        /**
         * Both encryptLocalFields and decryptLocalFields rewrite this field in place, so it holds
         * plain or encrypted text depending on which ran last.
         */
        public String apiKey;
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<AbstractSQLConnection.CustomDatabaseProperty>();
    }

    public Params params = new Params();

    // ----------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------------

    public N8NConnection() {
        // These capability flags are cleared for every instance at construction.
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
        this.allowKnowledgeBanks = false;
    }

    @Override
    public String getType() {
        return N8NConnection.connectionType;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        assert (clazz.isAssignableFrom(ICredentialsService.BasicCredential.class));
        // The key is stored as the password with an empty user name, which is why getApiKey reads
        // creds.password.
        ICredentialsService.BasicCredential creds = new ICredentialsService.BasicCredential("", params.apiKey);
        return clazz.cast(creds);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        DKUSecretAccessCtx ctx = DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx)
                .connection(type, name)
                .field("API key")
                .build();
        // The secret context labels the field API key, the same label decryptLocalFields uses.
        params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(ctx, params.apiKey);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        DKUSecretAccessCtx secretAccessCtx = DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(type, name)
                .field("API key").build();
        // Decrypts with the caller's secret visibility and writes the result back onto params.
        params.apiKey = cryptoService.decryptIfEncrypted(secretAccessCtx, params.apiKey);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Both the host and the API key accept variable references; dkuProperties is not expanded.
        params.host = vc.expand(params.host);
        params.apiKey = vc.expand(params.apiKey);
    }

    public String getApiKey(AuthCtx authCtx) throws UnauthorizedException {
        // Authorization is checked first, so credentials are not resolved at all for a caller who
        // may not use the connection.
        if (!isFreelyUsableBy(authCtx)) {
            throw new UnauthorizedException("Access to this connection is not authorized.", "connection-access-denied");
        }

        try {
            // Any of the three checked exceptions from resolution is rethrown as
            // UnauthorizedException with the same code, keeping the original exception as the
            // cause.
            ICredentialsService.BasicCredential creds = getFullyResolvedCredentials(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx,null), ICredentialsService.BasicCredential.class);
            return creds.password;
        } catch (DKUSecurityException | IOException | SQLException e) {
            throw new UnauthorizedException("Unable to get credentials", "connection-access-denied", e);
        }
    }

    public N8NHTTPClient getClient(AuthCtx authCtx, int connectTimeout, int socketTimeout) throws UnauthorizedException {
        // Each call resolves the key again and builds a new client, and the caller has to close
        // it, as testConnection does with try-with-resources.
        return new N8NHTTPClient(this.params.host, this.getProxySettings(), this.getApiKey(authCtx), connectTimeout, socketTimeout);
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        ConnectionsTestService.ConnectionTestResult result = new ConnectionsTestService.ConnectionTestResult();
        // The same 30000 value is passed for both timeouts, and the client is closed whether or
        // not the listing succeeds.
        try (N8NHTTPClient client = getClient(authCtx, 30000, 30000)) {
            // Only success matters here; the listed workflows are discarded.
            client.listWorkflows();
            result.connectionOK = true;
        } catch (Exception e) {
            result.connectionOK = false;
            result.connectionError = new SerializedError(e, false);
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }
        return result;
    }
}
