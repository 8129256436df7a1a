/*
 * Provides a read-only LLM connection whose type string is DatabricksModelDeployment. Its nested
 * Params carries endpoint location and either a personal access token or OAuth2 app details. The
 * two secrets in Params are encrypted for storage by encryptLocalFields and restored in place by
 * decryptLocalFields ahead of credential resolution. getAuthToken first checks whether the caller
 * may use the connection, then resolves Databricks credentials and returns whichever token the
 * auth type selects. getClient and getMLFlowTracesClient feed that token, the URL from
 * Params.getHostBaseURL and the proxy settings into new HTTP clients.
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

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DatabricksModelDeploymentConnection extends AbstractLLMConnection<AbstractLLMConnection.BaseModel, AbstractLLMConnection.IHardcodedConnectionModel, AbstractLLMConnection.CustomModel<?>> implements ConnectionWithDatabricksCredentials, ConnectionWithEncryptedFields {

    /**
     * Disables writes, managed datasets and managed folders for this connection.
     */
    public DatabricksModelDeploymentConnection() {
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
    }

    /**
     * Serialized connection settings. They implement IDatabricksParams, so the shared Databricks
     * credential logic reads auth type and OAuth2 details through the getters below.
     */
    public static class Params extends AbstractOnlineLLMConnectionParams implements IDatabricksParams {
        public @Nullable String host; // cannot be null, but we don't enforce this at the serialization level
        /**
         * Port 443 with ssl enabled is the default; getHostBaseURL combines both into the scheme
         * and port of the URL.
         */
        public int port = 443;
        public String httpPath;
        public boolean ssl = true;

        /**
         * Chooses the credential: PERSONAL_ACCESS_TOKEN makes getAuthToken return the personal
         * token, and OAUTH2_APP makes it return the OAuth2 access token. getClient and
         * getMLFlowTracesClient branch on it too.
         */
        public AuthType authType = AuthType.PERSONAL_ACCESS_TOKEN;
        /**
         * Encrypted by encryptLocalFields, turned back into plain text by decryptLocalFields, and
         * the only field expanded for variables at DAO level.
         */
        public String personalAccessToken;

        public String oauth2ClientId;
        public String oauth2ClientSecret;
        public String oauth2Scope;
        public String azureTenantId;
        public String oauth2AuthorizationEndpoint;
        public String oauth2tokenEndpoint;
        public boolean refreshTokenRotation;

        /**
         * Assembles the URL from host, ssl, port and httpPath. A missing host is reported as an
         * internal error rather than turned into a broken URL.
         */
        public String getHostBaseURL() {
            if(host == null) {
                throw ErrorContext.ice("The value of host is not defined in the Databricks Model Deployment connection settings");
            }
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

    public Params params = new Params();
    public static final String DATABRICKS_MODEL_DEPLOYMENT_CONNECTION_TYPE = "DatabricksModelDeployment";

    @Override
    public String getType() {
        return DATABRICKS_MODEL_DEPLOYMENT_CONNECTION_TYPE;
    }

    @Override
    public IDatabricksParams getNonResolvedParams() {
        return params;
    }

    /**
     * Refresh token rotation alone is enough to require backend resolution; without it the
     * parent's rule applies.
     */
    @Override
    public boolean mustResolveOnBackend() {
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

    /**
     * Works together with the offline_access entry in the default scope below.
     */
    @Override
    public boolean useOfflineConsentForOauth2() {
        return true;
    }

    @Override
    public String getDefaultAuthScope() {
        // This scope is a fixed value for the Azure Databricks resource
        return "2ff814a6-3304-4ab8-85cb-cd0e6f879c1d/.default offline_access";
    }

    /**
     * The result is always SerializableDatabricksCredentials. The assert only runs with assertions
     * enabled, and clazz.cast throws ClassCastException when clazz cannot hold that type.
     */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        assert clazz.isAssignableFrom(SerializableDatabricksCredentials.class);
        var creds = getResolvedDatabricksCredentials(ctx);
        return clazz.cast(creds);
    }

    /**
     * The personal access token becomes the secret of a basic credential whose user part is empty.
     * The OAuth2 client secret is left out.
     */
    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential("", params.personalAccessToken);
    }

    /**
     * Variable expansion touches the personal access token only; the other fields are left
     * unchanged.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        params.personalAccessToken = vc.expand(params.personalAccessToken);
    }

    @Override
    public Params getLLMConnectionParams() {
        return params;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    /**
     * The personal token and the OAuth2 client secret are each decrypted with a context naming the
     * connection and a field label. These labels match the ones in encryptLocalFields.
     */
    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.personalAccessToken = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
            .authCtx(ctx.authCtx)
            .connection(type, name)
            .field("Personal access token")
            .build(), params.personalAccessToken);
        params.oauth2ClientSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
            .authCtx(ctx.authCtx)
            .connection(type, name)
            .field("OAuth2 client secret")
            .build(), params.oauth2ClientSecret);
    }

    /**
     * Encrypts the two secrets decrypted above, under matching labels. The third argument is
     * ignored.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        params.personalAccessToken = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
            .authCtx(authCtx)
            .connection(type, name)
            .field("Personal access token")
            .build(), params.personalAccessToken);
        params.oauth2ClientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
            .authCtx(authCtx)
            .connection(type, name)
            .field("OAuth2 client secret")
            .build(), params.oauth2ClientSecret);
    }

    /**
     * The access check comes first, so an unauthorized caller fails before any credential
     * resolution starts.
     */
    public String getAuthToken(AuthCtx authCtx) throws UnauthorizedException {
        if(!isFreelyUsableBy(authCtx)) {
            throw new UnauthorizedException("Access to this connection is not authorized.", "connection-access-denied");
        }

        try {
            // Uses the caller's auth context and null for the second context argument. Checked
            // security, I/O and SQL exceptions all become UnauthorizedException carrying the same
            // error code as the access check.
            SerializableDatabricksCredentials creds = this.getFullyResolvedCredentials(
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), SerializableDatabricksCredentials.class);
            return switch (creds.authType) {
                case PERSONAL_ACCESS_TOKEN -> creds.personalToken;
                case OAUTH2_APP -> creds.oauth2AccessToken;
                // An auth type outside the two cases throws an Error, which is not one of the
                // exception types caught below.
                default -> throw new Error("Unreachable");
            };
        } catch (DKUSecurityException | IOException | SQLException e) {
            throw new UnauthorizedException("Unable to get credentials", "connection-access-denied", e);
        }
    }

    /**
     * With a personal access token, getAuthToken runs here once, so authorization failures surface
     * immediately and the client keeps a fixed token. Otherwise a lambda defers the call, and the
     * access check and resolution repeat whenever the client asks for a token.
     */
    public DatabricksHTTPClient getClient(AuthCtx authCtx, int connectTimeout, int socketTimeout) throws UnauthorizedException {
        if(params.authType == AuthType.PERSONAL_ACCESS_TOKEN) {
            return new DatabricksHTTPClient(
                params.getHostBaseURL(),
                getProxySettings(),
                this.getAuthToken(authCtx),
                connectTimeout,
                socketTimeout);

        } else {
            return new DatabricksHTTPClient(
                params.getHostBaseURL(),
                getProxySettings(),
                () -> this.getAuthToken(authCtx),
                connectTimeout,
                socketTimeout);
        }
    }

    /**
     * Uses the same eager-or-deferred token choice as getClient, here for the MLflow traces
     * client.
     */
    public MLflowTracesClient getMLFlowTracesClient(AuthCtx authCtx, int connectTimeout, int socketTimeout) throws UnauthorizedException {
        if(params.authType == AuthType.PERSONAL_ACCESS_TOKEN) {
            return new MLflowTracesClient(
                params.getHostBaseURL(),
                getProxySettings(),
                this.getAuthToken(authCtx),
                connectTimeout,
                socketTimeout);

        } else {
            return new MLflowTracesClient(
                params.getHostBaseURL(),
                getProxySettings(),
                () -> this.getAuthToken(authCtx),
                connectTimeout,
                socketTimeout);
        }
    }

    /**
     * One logger for every instance of the class. getLogger hands it to the parent class.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.databricksmodeldeployment");

    /**
     * Delegates to the test service's model deployment check with this connection and the caller's
     * context.
     */
    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService)
        throws Exception {
        return connectionsTestService.testDatabricksModelDeployment(this, authCtx);
    }
}
