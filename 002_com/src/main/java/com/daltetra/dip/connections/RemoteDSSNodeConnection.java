/*
 * Describes an LLM connection to another node reachable at a URL, authenticated by an API key, and
 * builds RemoteNodeClient instances for it. Credentials are global rather than per user. As with
 * other encrypted connections, params.apiKey is rewritten in place by encryptLocalFields,
 * decryptLocalFields and variable expansion. Credential resolution wraps the key's current value
 * as the password of a BasicCredential. Every getClient overload calls getApiKey, which refuses
 * callers that fail isFreelyUsableBy before resolving credentials. testConnection uses the
 * three-argument getClient and a node-info request to decide whether the connection works.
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

public class RemoteDSSNodeConnection extends AbstractLLMConnection<AbstractLLMConnection.BaseModel, AbstractLLMConnection.IHardcodedConnectionModel, AbstractLLMConnection.CustomModel<?>> implements ConnectionWithEncryptedFields {
    public static final String connectionType = "RemoteDSSNode";

    /**
     * url may end with a slash, which getClient strips. trustAllSSLCertificates is false unless
     * the settings say otherwise and is passed unchanged to every client.
     */
    public static class Params extends AbstractOnlineLLMConnectionParams {
        public String url;
        public String apiKey;
        public boolean trustAllSSLCertificates = false;
    }

    /**
     * Besides blocking writes and managed storage, this pins credentialsMode to GLOBAL, so one
     * stored key serves all users.
     */
    public RemoteDSSNodeConnection() {
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
        this.allowKnowledgeBanks = false;
        this.credentialsMode = CredentialsMode.GLOBAL;
    }

    public Params params = new Params();

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Active only with assertions enabled; it requires clazz to be BasicCredential or one of
        // its supertypes, and any other type fails at the cast with ClassCastException.
        assert (clazz.isAssignableFrom(ICredentialsService.BasicCredential.class));
        // The username is empty; the key, in whatever form params.apiKey holds now, is returned as
        // the password.
        ICredentialsService.BasicCredential creds =
                new ICredentialsService.BasicCredential("", this.params.apiKey);

        return clazz.cast(creds);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        DKUSecretAccessCtx ctx = DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx)
                .connection(type, this.name)
                .field("API key")
                .build();
        // Replaces the key in place with the service's result.
        this.params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(ctx, this.params.apiKey);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // The decryption context is built inline, with the same connection type, name and field
        // label used for encryption.
        this.params.apiKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                        .authCtx(ctx.authCtx)
                        .connection(this.type, this.name)
                        .field("API key")
                        .build(),
                this.params.apiKey);
    }

    @Override
    public Params getLLMConnectionParams() {
        // Returns the live Params object, so a caller that changes it changes this connection.
        return this.params;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Expands only url and apiKey; the other inherited LLM parameters are not expanded here.
        this.params.url = vc.expand(this.params.url);
        this.params.apiKey = vc.expand(this.params.apiKey);
    }

    public String getApiKey(AuthCtx authCtx) throws UnauthorizedException {
        // The access check comes before resolution, so a refused caller gets the access error, not
        // a credential error.
        if (!isFreelyUsableBy(authCtx))
            throw new UnauthorizedException("Access to this connection is not authorized.", "connection-access-denied");
        try {
            ICredentialsService.BasicCredential creds = getFullyResolvedCredentials(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ICredentialsService.BasicCredential.class);
            return creds.password;
        } catch (DKUSecurityException | IOException | SQLException e) {
            throw new UnauthorizedException("Unable to get credentials", "connection-access-denied", e);
        }
    }

    public RemoteNodeClient getClient(AuthCtx authCtx, int connectTimeout, int socketTimeout) throws UnauthorizedException {
        // Delegates with a null proxyUser, so the client acts without a proxied user.
        return getClient(authCtx, null, connectTimeout, socketTimeout);
    }

    public RemoteNodeClient getClient(AuthCtx authCtx, @Nullable AuthCtx proxyUser, int connectTimeout, int socketTimeout) throws UnauthorizedException {
        return new RemoteNodeClient(StringUtils.removeEnd(this.params.url, "/"), getApiKey(authCtx), this.params.trustAllSSLCertificates, getProxySettings(), connectTimeout, socketTimeout, proxyUser);
    }

    public RemoteNodeClient getClient(AuthCtx authCtx, int connectTimeout, int socketTimeout, int connectionRequestTimeout) throws UnauthorizedException {
        // This overload takes a connection-request timeout and passes no proxy user.
        return new RemoteNodeClient(StringUtils.removeEnd(this.params.url, "/"), getApiKey(authCtx), this.params.trustAllSSLCertificates, getProxySettings(), connectTimeout, socketTimeout, connectionRequestTimeout);
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) {
        ConnectionsTestService.ConnectionTestResult result = new ConnectionsTestService.ConnectionTestResult();
        // Both timeouts are 30000. A failure inside getClient, such as a refused access, is caught
        // below, and try-with-resources closes the client.
        try (RemoteNodeClient client = getClient(authCtx, 30000, 30000)) {
            // The node-info response is discarded; the call returning without throwing counts as
            // success.
            client.getDSSNodeInfo();
            result.connectionOK = true;
            // Success also sets a message, so connectionErrorMsg is filled in both outcomes.
            result.connectionErrorMsg = "Connection OK";
        } catch (Exception e) {
            result.connectionOK = false;
            result.connectionError = new SerializedError(e, false);
            result.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }
        return result;
    }

    /**
     * A static logger shared by all instances and returned by getLogger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.connections.remotedssnode");
}
