/*
 * Describes a read-only connection to an N8N endpoint and builds N8NHTTPClient instances from its
 * host and API key. The API key lives in params and is overwritten in place by encryption,
 * decryption and variable expansion. getFullyResolvedCredentials_internal returns whatever value
 * it holds at that moment, as the password of a BasicCredential. getApiKey checks that the caller
 * may use the connection before resolving credentials. Both getClient overloads and testConnection
 * go through getApiKey, so an authorization or credential failure shows up when a client is
 * requested.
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

    /**
     * host and apiKey can hold variable references until
     * expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly runs, and apiKey holds whatever
     * encryptLocalFields or decryptLocalFields last wrote.
     */
    public static class Params extends DkuConnectionParams {
        public String host;
        public String apiKey;

        /**
         * Starts as an empty list. getDkuPropertiesInternal returns this same list, not a copy.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<AbstractSQLConnection.CustomDatabaseProperty>();
    }

    /**
     * Blocks writes, managed datasets, managed folders and knowledge banks; these flags are
     * inherited fields.
     */
    public N8NConnection() {
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
        this.allowKnowledgeBanks = false;
    }

    public Params params = new Params();

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Runs only when assertions are enabled, and requires clazz to be BasicCredential or one
        // of its supertypes; any other type fails at the cast below with ClassCastException.
        assert (clazz.isAssignableFrom(ICredentialsService.BasicCredential.class));
        // The username is empty and the API key travels in the password slot, as the current value
        // of params.apiKey.
        ICredentialsService.BasicCredential creds =
                new ICredentialsService.BasicCredential("", params.apiKey);

        return clazz.cast(creds);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        DKUSecretAccessCtx ctx = DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx)
                .connection(type, name)
                .field("API key")
                .build();
        // Overwrites the field with the service's result, so after this call the object holds the
        // stored form of the key.
        params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(ctx, params.apiKey);

    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        DKUSecretAccessCtx secretAccessCtx = DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(type, name)
                .field("API key")
                .build();

        // Replaces the field in place again, so the outcome depends on what encryptLocalFields or
        // an earlier call left there.
        params.apiKey = cryptoService.decryptIfEncrypted(secretAccessCtx, params.apiKey);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Only host and apiKey are expanded; entries in dkuProperties are left untouched.
        params.host = vc.expand(params.host);
        params.apiKey = vc.expand(params.apiKey);
    }

    public String getApiKey(AuthCtx authCtx) throws UnauthorizedException {
        // The access check runs first, so a refused caller never triggers credential resolution.
        if (!isFreelyUsableBy(authCtx))
            throw new UnauthorizedException("Access to this connection is not authorized.", "connection-access-denied");
        try {
            ICredentialsService.BasicCredential creds = getFullyResolvedCredentials(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ICredentialsService.BasicCredential.class);
            return creds.password;
        } catch (DKUSecurityException | IOException | SQLException e) {
            // The three checked failures are wrapped with the same code as a refused access, so
            // callers handle one exception type.
            throw new UnauthorizedException("Unable to get credentials", "connection-access-denied", e);
        }
    }

    public N8NHTTPClient getClient(AuthCtx authCtx, int connectTimeout, int socketTimeout) throws UnauthorizedException {
        // Each client creation fetches the key again, repeating the access check.
        return new N8NHTTPClient(params.host, getProxySettings(), getApiKey(authCtx), connectTimeout, socketTimeout);
    }

    public N8NHTTPClient getClient(AuthCtx authCtx, int connectTimeout, int socketTimeout, int connectionRequestTimeout) throws UnauthorizedException {
        return new N8NHTTPClient(params.host, getProxySettings(), getApiKey(authCtx), connectTimeout, socketTimeout, connectionRequestTimeout);
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        ConnectionsTestService.ConnectionTestResult result = new ConnectionsTestService.ConnectionTestResult();
        // Both timeouts are 30000, and try-with-resources closes the client. An
        // UnauthorizedException from getClient is caught below like any other failure.
        try (N8NHTTPClient client = getClient(authCtx, 30000, 30000)) {
            // Listing workflows serves as the probe and its result is discarded; the call
            // returning without throwing counts as success.
            client.listWorkflows();
            result.connectionOK = true;
        } catch (Exception e) {
            // On failure the error is recorded both serialized and as a message with its causes;
            // on success connectionErrorMsg is not set.
            result.connectionOK = false;
            result.connectionError = new SerializedError(e, false);
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }
        return result;
    }
}
