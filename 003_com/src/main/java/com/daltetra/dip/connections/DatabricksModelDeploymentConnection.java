/*
 * Holds the settings and secrets for reaching a Databricks model serving host and turns them into
 * authenticated HTTP and MLflow traces clients. Params supplies the base URL and either personal
 * access token or OAuth2 settings. Resolved credentials come back as
 * SerializableDatabricksCredentials, from which getAuthToken picks the token that matches the auth
 * type. The personal access token and OAuth2 client secret are the fields this class encrypts and
 * decrypts. Writing and managed storage are disabled at construction.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient;
import com.daltetra.dip.mira.mlflow.tracing.MLflowTracesClient;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DatabricksModelDeploymentConnection extends DSSConnection
        implements ConnectionWithDatabricksCredentials, ConnectionWithEncryptedFields {

    public static class Params implements IDatabricksParams {

        /**
         * Must be set before getHostBaseURL is called, which throws otherwise; it may be given
         * with or without an http or https scheme and a trailing slash.
         */
        public @Nullable String host;

        public int port = 443;

        public String httpPath;

        public boolean ssl = true;

        public ConnectionWithDatabricksCredentials.AuthType authType = ConnectionWithDatabricksCredentials.AuthType.PERSONAL_ACCESS_TOKEN;

        public String personalAccessToken;

        public String oauth2ClientId;
        public String oauth2ClientSecret;
        public String oauth2Scope;
        public String azureTenantId;
        public String oauth2AuthorizationEndpoint;
        public String oauth2tokenEndpoint;
        public boolean refreshTokenRotation;

        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();


        public String getHostBaseURL() {
            if (host == null) {
                throw ErrorContext.ice("The value of host is not defined in the Databricks Model Deployment connection settings");
            }
            // Every occurrence of either scheme is removed and then one trailing slash is chopped,
            // so the scheme can be rebuilt from ssl below.
            String stripped_host = host.replace("https://", "").replace("http://", "");
            if (stripped_host.endsWith("/")) {
                stripped_host = StringUtils.chop(stripped_host);
            }
            return (ssl ? "https" : "http") + "://" + stripped_host + ":" + port
                    + (StringUtils.isNotEmpty(httpPath) ? "/" + httpPath : "");
        }

        @Override
        public AuthType getAuthType() {
            return authType;
        }

        @Override
        public String getOAuth2ClientId() {
            return oauth2ClientId;
        }

        @Override
        public String getOAuth2ClientSecret() {
            return oauth2ClientSecret;
        }

        @Override
        public String getOAuth2AuthorizationEndpoint() {
            return oauth2AuthorizationEndpoint;
        }

        @Override
        public String getOAuth2TokenEndpoint() {
            return oauth2tokenEndpoint;
        }

        @Override
        public String getOAuth2AzureTenantId() {
            return azureTenantId;
        }

        @Override
        public String getOAuth2Scope() {
            return oauth2Scope;
        }

        @Override
        public boolean getRefreshTokenRotation() {
            return refreshTokenRotation;
        }
    }

    /**
     * Writing, managed datasets and managed folders are turned off for every instance.
     */
    public DatabricksModelDeploymentConnection() {
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
    }

    public Params params = new Params();

    public static final String DATABRICKS_MODEL_DEPLOYMENT_CONNECTION_TYPE = "DatabricksModelDeployment";

    @Override
    public String getType() {
        return "DatabricksModelDeployment";
    }

    @Override
    public IDatabricksParams getNonResolvedParams() {
        return params;
    }

    @Override
    public boolean mustResolveOnBackend() {
        // Refresh token rotation forces credentials to be resolved on the backend, whatever the
        // parent class decides.
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    @Override
    public ProxySettings getProxySettingsFromConnection() {
        return getProxySettings();
    }

    @Override
    public com.daltetra.dip.utils.Params getDkuPropertiesAsParams() {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(params.dkuProperties);
    }

    @Override
    public boolean useOfflineConsentForOauth2() {
        // OAuth2 flows for this connection always ask for offline consent.
        return true;
    }

    @Override
    public String getDefaultAuthScope() {
        return "2ff814a6-3304-4ab8-85cb-cd0e6f879c1d/.default offline_access";
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        // Only the Databricks credentials type is produced; the actual resolution happens in
        // getResolvedDatabricksCredentials.
        assert clazz.isAssignableFrom(ConnectionWithDatabricksCredentials.SerializableDatabricksCredentials.class);
        SerializableDatabricksCredentials creds = getResolvedDatabricksCredentials(ctx);
        return clazz.cast(creds);
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        // Exposes the personal access token as the password part of the global credential; OAuth2
        // settings play no part here.
        return new ICredentialsService.BasicCredential("", params.personalAccessToken);
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Only the personal access token goes through variable expansion; host, path and OAuth2
        // fields are used as entered.
        params.personalAccessToken = vc.expand(params.personalAccessToken);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.databricksmodeldeployment");

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Each secret is decrypted with a context naming this connection's type, name and field,
        // built from the resolution context's secret visibility and user.
        params.personalAccessToken = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx)
                .connection(type, name).field("Personal access token").build(), params.personalAccessToken);
        params.oauth2ClientSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx)
                .connection(type, name).field("OAuth2 client secret").build(), params.oauth2ClientSecret);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        // Only these two secrets are encrypted; the OAuth2 client id, endpoints and scope stay as
        // entered.
        params.personalAccessToken = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                .connection(type, name).field("Personal access token").build(), params.personalAccessToken);
        params.oauth2ClientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                .connection(type, name).field("OAuth2 client secret").build(), params.oauth2ClientSecret);
    }

    public String getAuthToken(AuthCtx authCtx) throws UnauthorizedException {
        // Access is checked before any credential is resolved, so a user who cannot freely use the
        // connection is refused before the secrets are read.
        if (!isFreelyUsableBy(authCtx)) {
            throw new UnauthorizedException("Access to this connection is not authorized.", "connection-access-denied");
        }
        try {
            SerializableDatabricksCredentials creds = getFullyResolvedCredentials(
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), SerializableDatabricksCredentials.class);
            // The resolved credentials' auth type decides the token: the personal token, or the
            // OAuth2 access token.
            switch (creds.authType) {
                case PERSONAL_ACCESS_TOKEN:
                    return creds.personalToken;
                case OAUTH2_APP:
                    return creds.oauth2AccessToken;
            }
        } catch (DKUSecurityException | IOException | SQLException e) {
            // Any resolution failure is rethrown as UnauthorizedException with the same error code
            // as denied access, keeping the original cause.
            throw new UnauthorizedException("Unable to get credentials", "connection-access-denied", e);
        }
        // Reached only when the switch matches neither auth type.
        throw new Error("Unreachable");
    }

    public DatabricksHTTPClient getClient(AuthCtx authCtx, int connectTimeout, int socketTimeout) throws UnauthorizedException {
        // With a personal access token the token is fetched once here, so an access failure
        // surfaces at construction; other auth types pass a supplier that calls getAuthToken
        // whenever the client invokes it.
        if (params.authType == AuthType.PERSONAL_ACCESS_TOKEN) {
            return new DatabricksHTTPClient(params.getHostBaseURL(), getProxySettings(), getAuthToken(authCtx), connectTimeout, socketTimeout);
        } else {
            return new DatabricksHTTPClient(params.getHostBaseURL(), getProxySettings(), () -> getAuthToken(authCtx), connectTimeout, socketTimeout);
        }
    }

    public MLflowTracesClient getMLFlowTracesClient(AuthCtx authCtx, int connectTimeout, int socketTimeout) throws UnauthorizedException {
        // Uses the same token choice as getClient, applied to the MLflow traces client.
        if (params.authType == AuthType.PERSONAL_ACCESS_TOKEN) {
            return new MLflowTracesClient(params.getHostBaseURL(), getProxySettings(), getAuthToken(authCtx), connectTimeout, socketTimeout);
        } else {
            return new MLflowTracesClient(params.getHostBaseURL(), getProxySettings(), () -> getAuthToken(authCtx), connectTimeout, socketTimeout);
        }
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testDatabricksModelDeployment(this, authCtx);
    }

}
