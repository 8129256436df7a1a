/*
 * Defines a read-only LLM connection of type DatabricksModelDeployment (per its type string). Its
 * nested Params holds the host, port, path and either a personal access token or OAuth2 app
 * settings. encryptLocalFields stores the two secrets encrypted, and decryptLocalFields puts their
 * plain values back in place before credentials are resolved. getAuthToken checks that the caller
 * may use the connection, resolves credentials through the shared Databricks path and picks the
 * token for the configured auth type. getClient and getMLFlowTracesClient join that token with the
 * URL from Params.getHostBaseURL and the proxy settings to build HTTP clients.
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

public class DatabricksAgentsConnection extends AbstractLLMConnection<AbstractLLMConnection.BaseModel, AbstractLLMConnection.IHardcodedConnectionModel, AbstractLLMConnection.CustomModel<?>> implements ConnectionWithDatabricksCredentials, ConnectionWithEncryptedFields {

    /**
     * Turns off writing, managed datasets and managed folders, so the connection is not offered as
     * a place to store data.
     */
    public DatabricksAgentsConnection() {
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
    }

    /**
     * Serialized settings for the connection. The getters below expose the OAuth2 fields through
     * IDatabricksParams, so shared Databricks credential code can read them without depending on
     * this class.
     */
    public static class Params extends AbstractOnlineLLMConnectionParams implements IDatabricksParams {
        public @Nullable String host; // cannot be null, but we don't enforce this at the serialization level
        /**
         * The defaults describe HTTPS: port 443 with ssl on. getHostBaseURL uses both to build the
         * URL.
         */
        public int port = 443;
        public String httpPath;
        public boolean ssl = true;

        /**
         * getAuthToken returns the personal token for PERSONAL_ACCESS_TOKEN and the OAuth2 access
         * token for OAUTH2_APP. getClient also branches on this field.
         */
        public AuthType authType = AuthType.PERSONAL_ACCESS_TOKEN;
        /**
         * Holds ciphertext after encryptLocalFields and plain text after decryptLocalFields. It is
         * also expanded for variables at DAO level.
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
         * Builds the base URL from its parts rather than using host as given. A null host raises
         * an internal error instead of yielding a URL that contains "null".
         */
        public String getHostBaseURL() {
            if(host == null) {
                throw ErrorContext.ice("The value of host is not defined in the Databricks Agents connection settings");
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
    public static final String DATABRICKS_AGENTS_CONNECTION_TYPE = "DatabricksAgents";

    @Override
    public String getType() {
        return DATABRICKS_AGENTS_CONNECTION_TYPE;
    }

    @Override
    public IDatabricksParams getNonResolvedParams() {
        return params;
    }

    /**
     * Refresh token rotation forces resolution on the backend whatever the parent class decides.
     * Otherwise the parent's answer is used.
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
     * Goes together with the offline_access part of the default scope returned below.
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
     * Only SerializableDatabricksCredentials can be produced. The assert is checked only when
     * assertions are enabled, and clazz.cast throws ClassCastException if the requested type
     * cannot hold the resolved credentials.
     */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        assert clazz.isAssignableFrom(SerializableDatabricksCredentials.class);
        var creds = getResolvedDatabricksCredentials(ctx);
        return clazz.cast(creds);
    }

    /**
     * Puts the personal access token in the secret slot of a basic credential with an empty user
     * part. The OAuth2 client secret is not included.
     */
    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential("", params.personalAccessToken);
    }

    /**
     * Only the personal access token is expanded with variables. The host, path and OAuth2 fields
     * stay as stored.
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
     * Each secret gets its own access context, tagged with the connection type, the connection
     * name and a field label. The labels are the same ones used in encryptLocalFields.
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
     * Encrypts the same two secrets under the same field labels. The security settings argument is
     * not read.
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
     * Permission is checked before anything is resolved, so a caller without access never starts
     * credential resolution.
     */
    public String getAuthToken(AuthCtx authCtx) throws UnauthorizedException {
        if(!isFreelyUsableBy(authCtx)) {
            throw new UnauthorizedException("Access to this connection is not authorized.", "connection-access-denied");
        }

        try {
            // Resolution runs with the caller's auth context and null as the second context value.
            // Security, I/O and SQL failures are all rethrown as UnauthorizedException with the
            // same error code as the access check.
            SerializableDatabricksCredentials creds = this.getFullyResolvedCredentials(
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), SerializableDatabricksCredentials.class);
            return switch (creds.authType) {
                case PERSONAL_ACCESS_TOKEN -> creds.personalToken;
                case OAUTH2_APP -> creds.oauth2AccessToken;
                // Any auth type other than the two handled throws an Error, which the catch below
                // does not intercept.
                default -> throw new Error("Unreachable");
            };
        } catch (DKUSecurityException | IOException | SQLException e) {
            throw new UnauthorizedException("Unable to get credentials", "connection-access-denied", e);
        }
    }

    /**
     * With a personal access token, the token is resolved once here, so an UnauthorizedException
     * surfaces while the client is being built. For OAuth2 a lambda is passed instead, so
     * resolution and its access check run each time the client invokes it.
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
     * Splits the same way as getClient for the MLflow traces client: an eager token for personal
     * access tokens, a deferred lambda otherwise.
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
     * Static logger shared by every instance. getLogger returns it so the parent class logs under
     * this category.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.databricksagents");

    /**
     * Hands the check to the test service's Databricks Agents routine, passing this connection and
     * the caller's context.
     */
    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService)
        throws Exception {
        return connectionsTestService.testDatabricksAgents(this, authCtx);
    }
}
