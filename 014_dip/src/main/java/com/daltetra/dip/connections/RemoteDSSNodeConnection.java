/*
 * Holds the URL and API key of a remote node and builds a RemoteNodeClient from them after
 * checking that the caller may use the connection. The API key is encrypted in place when the
 * connection is stored and decrypted when credentials are resolved. It is then returned as the
 * password of a BasicCredential with an empty user name. testConnection builds a client and asks
 * the node for its info, reporting any failure in the result rather than throwing.
 */
package com.daltetra.dip.connections;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.nodeclients.RemoteNodeClient;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * DSS connection based on the api of a DSS node connection
 */
public class RemoteDSSNodeConnection extends AbstractLLMConnection<AbstractLLMConnection.BaseModel, AbstractLLMConnection.IHardcodedConnectionModel, AbstractLLMConnection.CustomModel<?>> implements ConnectionWithEncryptedFields {
    private static final DKULogger logger = DKULogger.getLogger("dip.connections.remotedssnode");

    public static final String connectionType = "RemoteDSSNode";

    public static class Params extends AbstractLLMConnection.AbstractOnlineLLMConnectionParams {
        public String url;
        public String apiKey;
        /**
         * Passed to RemoteNodeClient as its trust-all flag; false by default.
         */
        public boolean trustAllSSLCertificates = false;
    }

    public Params params = new Params();

    /**
     * Read-only connection with GLOBAL credentials by default: no writes, managed datasets,
     * managed folders or knowledge banks.
     */
    public RemoteDSSNodeConnection() {
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
        this.allowKnowledgeBanks = false;
        this.credentialsMode = CredentialsMode.GLOBAL;
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // The assert runs only when assertions are enabled; without it, a class that cannot hold a
        // BasicCredential fails at clazz.cast with ClassCastException.
        assert clazz.isAssignableFrom(ICredentialsService.BasicCredential.class);
        final ICredentialsService.BasicCredential creds = new ICredentialsService.BasicCredential("", params.apiKey);
        return clazz.cast(creds);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Decryption uses the same "API key" field label, so both sides name the secret alike.
        final DKUSecretAccessCtx ctx = DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("API key").build();
        this.params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(ctx, this.params.apiKey);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        final DKUSecretAccessCtx secretCtx = DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("API key").build();
        this.params.apiKey = cryptoService.decryptIfEncrypted(secretCtx, this.params.apiKey);
    }

    @Override
    public Params getLLMConnectionParams() {
        return this.params;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // The URL and the API key are both expanded with the global variables context only.
        this.params.url = vc.expand(this.params.url);
        this.params.apiKey = vc.expand(this.params.apiKey);
    }

    public String getApiKey(AuthCtx authCtx) throws UnauthorizedException {
        // Throws UnauthorizedException if the user is not allowed to use the connection
        if (!this.isFreelyUsableBy(authCtx)) {
            throw new UnauthorizedException("Access to this connection is not authorized.", "connection-access-denied");
        } else {
            try {
                // Credential resolution failures (security, I/O, SQL) map to the same
                // UnauthorizedException code as a denied access, with the cause kept.
                final ICredentialsService.BasicCredential creds = this.getFullyResolvedCredentials(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ICredentialsService.BasicCredential.class);
                return creds.password;
            } catch (DKUSecurityException | IOException | SQLException e) {
                throw new UnauthorizedException("Unable to get credentials", "connection-access-denied", e);
            }
        }
    }

    public RemoteNodeClient getClient(AuthCtx authCtx, int connectTimeout, int socketTimeout) throws UnauthorizedException {
        // Shorthand for the overload below, with no proxy user.
        return getClient(authCtx, null, connectTimeout, socketTimeout);
    }

    public RemoteNodeClient getClient(AuthCtx authCtx, @Nullable AuthCtx proxyUser, int connectTimeout, int socketTimeout) throws UnauthorizedException {
        return new RemoteNodeClient(StringUtils.removeEnd(this.params.url, "/"),
                this.getApiKey(authCtx), this.params.trustAllSSLCertificates, this.getProxySettings(), connectTimeout, socketTimeout, proxyUser);
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) {
        final ConnectionsTestService.ConnectionTestResult result = new ConnectionsTestService.ConnectionTestResult();

        // Both timeouts are 30 * 1000 = 30000; try-with-resources closes the client whether the
        // info call succeeds or fails.
        try (final RemoteNodeClient client = getClient(authCtx, 30 * 1000, 30 * 1000)) {
            client.getDSSNodeInfo();
            result.connectionOK = true;
            result.connectionErrorMsg = "Connection OK";
        } catch (Exception e) {
            result.connectionOK = false;
            result.connectionError = new SerializedError(e, false);
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }

        return result;
    }
}
