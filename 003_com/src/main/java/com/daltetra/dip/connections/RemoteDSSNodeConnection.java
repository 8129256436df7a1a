/*
 * Connects to another DSS node over HTTP with an API key. The key is stored encrypted in params
 * and resolved as the password half of a basic credential with an empty user. It is then handed to
 * a RemoteNodeClient along with the URL, the SSL trust flag and the proxy settings. The
 * constructor disables writing, managed datasets, managed folders and knowledge banks, and fixes
 * credentials to the global mode. Getting the key, and so any client, first checks that the caller
 * may use the connection freely, and a connection test builds a client, asks for node info and
 * reports success or the chained error message.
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
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class RemoteDSSNodeConnection extends DSSConnection implements ConnectionWithEncryptedFields {

    public static final String connectionType = "RemoteDSSNode";

    public static class Params extends DkuConnectionParams {
        public String url;
        public String apiKey;
        public boolean trustAllSSLCertificates = false;

        /**
         * Returned by getDkuPropertiesInternal, so connection-level properties can be read as on
         * SQL connections.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
    }

    public Params params = new Params();

    public RemoteDSSNodeConnection() {
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
        this.allowKnowledgeBanks = false;
        this.credentialsMode = CredentialsMode.GLOBAL; // API key
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        // Only BasicCredential requests are supported; the user is empty and the API key goes in
        // the password field, with no per-user lookup.
        assert clazz.isAssignableFrom(ICredentialsService.BasicCredential.class);
        ICredentialsService.BasicCredential creds = new ICredentialsService.BasicCredential("", params.apiKey);
        return clazz.cast(creds);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService,
            GeneralSettingsDAO.SecuritySettings securitySettings) {
        DKUSecretAccessCtx ctx = DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("API key").build();
        // Encrypted in place; a key that is already encrypted or empty is left unchanged.
        this.params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(ctx, this.params.apiKey);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        this.params.apiKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("API key").build(), params.apiKey);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return this.params.dkuProperties;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Only url and apiKey are expanded; dkuProperties are not touched here.
        this.params.url = vc.expand(this.params.url);
        this.params.apiKey = vc.expand(this.params.apiKey);
    }

    public String getApiKey(AuthCtx authCtx) throws UnauthorizedException {
        // The authorization check runs before any credential resolution, so an unauthorized caller
        // never reaches decryption. Resolution failures of all three checked kinds are rewrapped
        // with the same access-denied code.
        if (!isFreelyUsableBy(authCtx)) {
            throw new UnauthorizedException("Access to this connection is not authorized.", "connection-access-denied");
        }
        try {
            ICredentialsService.BasicCredential creds = getFullyResolvedCredentials(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ICredentialsService.BasicCredential.class);
            return creds.password;
        } catch (DKUSecurityException | IOException | SQLException e) {
            throw new UnauthorizedException("Unable to get credentials", "connection-access-denied", e);
        }
    }


    public RemoteNodeClient getClient(AuthCtx authCtx, int connectTimeout, int socketTimeout) throws UnauthorizedException {
        return getClient(authCtx, null, connectTimeout, socketTimeout);
    }

    public RemoteNodeClient getClient(AuthCtx authCtx, @Nullable AuthCtx proxyUser, int connectTimeout, int socketTimeout) throws UnauthorizedException {
        return new RemoteNodeClient(StringUtils.removeEnd(params.url, "/"), getApiKey(authCtx), params.trustAllSSLCertificates, getProxySettings(), connectTimeout, socketTimeout, proxyUser);
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) {
        ConnectionsTestService.ConnectionTestResult result = new ConnectionsTestService.ConnectionTestResult();
        // Uses 30000 for both the connect and socket timeouts. The try-with-resources closes the
        // client, and any exception, including an authorization failure from getClient, becomes a
        // failed result rather than being thrown.
        try (RemoteNodeClient client = getClient(authCtx, 30000, 30000)) {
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
