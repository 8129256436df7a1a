/*
 * Connects to files kept in Databricks volumes and exposes them as cloud storage under a dbfs:
 * root. The nested Params holds the host, the authentication settings (personal access token or
 * OAuth2 app) and the catalog, schema, volume and sub-path that make up the root. The secret
 * fields are encrypted and decrypted in place, and the host and path fields are expanded from
 * global variables. getApiClient resolves credentials and builds an SDK ApiClient. In OAuth2 mode
 * that client gets a credentials provider that is seeded with the resolved token and fetches new
 * tokens through getAccessTokenResponse.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.core.ApiClient;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.core.CredentialsProvider;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.core.DatabricksConfig;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.core.HeaderFactory;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.core.oauth.CachedTokenSource;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.core.oauth.Token;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.core.oauth.TokenSource;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;

public class DatabricksVolumeConnection extends AbstractCloudStorageConnection
        implements ConnectionWithDatabricksCredentials, ConnectionWithEncryptedFields {

    /**
     * Plain public fields that are serialized as the connection settings; the overridden getters
     * expose the OAuth2 subset to the shared Databricks credential code through IDatabricksParams.
     */
    public static class Params implements ConnectionWithDatabricksCredentials.IDatabricksParams {
        public String host;
        public ConnectionWithDatabricksCredentials.AuthType authType = ConnectionWithDatabricksCredentials.AuthType.PERSONAL_ACCESS_TOKEN;
        /**
         * Returned with an empty user name by getGlobalCredential, and encrypted or decrypted in
         * place under the field label "Password".
         */
        public String password;

        // oauth
        public String clientId;
        public String tenantId;
        public String clientSecret;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String scope;
        public boolean refreshTokenRotation;

        // paths and settings
        public String catalog;
        public String schema;
        public String defaultManagedVolume;
        public String defaultManagedPath;
        /**
         * chvolume overrides defaultManagedVolume when not blank, and chroot is appended after the
         * volume in getResolvedHDFSRoot; both go through variable expansion.
         */
        public String chvolume;
        public String chroot;
        public HDFSConnection.HiveSynchronizationMode metastoreSynchronizationMode = HDFSConnection.HiveSynchronizationMode.NO_SYNC;
        public String defaultMetastoreDatabase;
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
        public FSProviderizableConnection.MetastoreAwareFilesBasedDatasetNamingRule namingRule = new FSProviderizableConnection.MetastoreAwareFilesBasedDatasetNamingRule();

        /**
         * A blank chvolume, including whitespace only, falls back to defaultManagedVolume;
         * getResolvedHDFSRoot applies the same rule.
         */
        public String getDefaultManagedVolume() {
            return StringUtils.isNotBlank(chvolume) ? chvolume : defaultManagedVolume;
        }

        @Override
        public ConnectionWithDatabricksCredentials.AuthType getAuthType() {
            return authType;
        }

        @Override
        public String getOAuth2ClientId() {
            return clientId;
        }

        @Override
        public String getOAuth2ClientSecret() {
            return clientSecret;
        }

        @Override
        public String getOAuth2AuthorizationEndpoint() {
            return authorizationEndpoint;
        }

        @Override
        public String getOAuth2TokenEndpoint() {
            return tokenEndpoint;
        }

        /**
         * An explicit tenantId wins. Otherwise the tenant is taken from a
         * login.microsoftonline.com v2.0 token endpoint, so ".../abc/oauth2/v2.0/token" gives
         * "abc". Any other endpoint gives null, and a blank tenantId together with a blank
         * endpoint throws IllegalArgumentException.
         */
        @Override
        public String getOAuth2AzureTenantId() {
            if (StringUtils.isBlank(tenantId)) {
                if (StringUtils.isBlank(tokenEndpoint)) {
                    throw new IllegalArgumentException("No tenant id nor token endpoint");
                }
                // The pattern is compiled on each call, and the greedy group returns everything
                // between the host and "/oauth2/v2.0/token".
                Pattern endpointPattern = Pattern.compile("^https://login.microsoftonline.com/(.*)/oauth2/v2.0/token$");
                Matcher tenantMatcher = endpointPattern.matcher(tokenEndpoint);
                if (tenantMatcher.matches()) {
                    return tenantMatcher.group(1);
                } else {
                    return null;
                }
            } else {
                return tenantId;
            }
        }

        @Override
        public String getOAuth2Scope() {
            return scope;
        }

        @Override
        public boolean getRefreshTokenRotation() {
            return refreshTokenRotation;
        }
    }

    public Params params = new Params();
    /**
     * The same constant is the connection type and the only provider type.
     */
    public static final String connectionType = "DatabricksVolume";

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public List<String> getProviderTypes() {
        return Lists.newArrayList(connectionType);
    }

    /**
     * Delegates to getResolvedDatabricksCredentials. When assertions are on, the caller must ask
     * for SerializableDatabricksCredentials or a supertype; otherwise clazz.cast throws
     * ClassCastException on a non-null result.
     */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        assert clazz.isAssignableFrom(ConnectionWithDatabricksCredentials.SerializableDatabricksCredentials.class);
        ConnectionWithDatabricksCredentials.SerializableDatabricksCredentials creds = getResolvedDatabricksCredentials(ctx);
        return clazz.cast(creds);
    }

    /**
     * Only these five fields are expanded. The default volume, the OAuth2 endpoints and the
     * secrets are kept as entered.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        params.host = vc.expand(params.host);
        params.catalog = vc.expand(params.catalog);
        params.schema = vc.expand(params.schema);
        params.chvolume = vc.expand(params.chvolume);
        params.chroot = vc.expand(params.chroot);
    }

    /**
     * The field labels "Password" and "OAuth2 client secret" also appear in decryptLocalFields and
     * must stay identical in both methods; securitySettings is not read here.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService,
            GeneralSettingsDAO.SecuritySettings securitySettings) {
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                .connection(type, name).field("Password").build(), params.password);
        params.clientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                .connection(type, name).field("OAuth2 client secret").build(), params.clientSecret);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx)
                .connection(type, name).field("Password").build(), params.password);
        params.clientSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx)
                .connection(type, name).field("OAuth2 client secret").build(), params.clientSecret);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean allowManagedFolders() {
        return allowManagedFolders;
    }

    @Override
    public boolean allowManagedDatasets() {
        return allowManagedDatasets;
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }

    @Override
    public com.daltetra.dip.utils.Params getDkuPropertiesAsParams() {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(params.dkuProperties);
    }

    @Override
    public String getHDFSScheme() {
        return "dbfs";
    }

    /**
     * The user name is always empty, so only the password carries the credential.
     */
    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential("", params.password);
    }

    @Override
    public ConnectionWithDatabricksCredentials.@NonNull IDatabricksParams getNonResolvedParams() {
        return params;
    }

    @Override
    public ProxySettings getProxySettingsFromConnection() {
        return getProxySettings();
    }

    /**
     * Default scope string, ending with the standard offline_access scope that asks for a refresh
     * token.
     */
    @Override
    public String getDefaultAuthScope() {
        return "2ff814a6-3304-4ab8-85cb-cd0e6f879c1d/.default offline_access";
    }

    @Override
    public boolean useOfflineConsentForOauth2() {
        return false;
    }

    /**
     * Refresh token rotation forces credential resolution onto the backend whatever the inherited
     * rule says.
     */
    @Override
    public boolean mustResolveOnBackend() {
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    /**
     * Built only from params. For example catalog "main", schema "raw", a blank chvolume and
     * defaultManagedVolume "vol" give "dbfs:/Volumes/main/raw/vol", followed by chroot as
     * normalized by PathUtils.makeLeadingNoTrailing; a blank chroot is passed as "".
     */
    @Override
    public String getResolvedHDFSRoot(AuthCtx authCtx, String projectKey) {
        String volume;
        if (StringUtils.isNotBlank(params.chvolume)) {
            volume = params.chvolume;
        } else {
            volume = params.defaultManagedVolume;
        }
        return "dbfs:/Volumes/" + params.catalog + "/" + params.schema + "/" + volume
                + PathUtils.makeLeadingNoTrailing(StringUtils.defaultIfBlank(params.chroot, ""));
    }

    /**
     * Resolves credentials with no project key and maps the resolved auth type onto the SDK
     * configuration.
     */
    public ApiClient getApiClient(AuthCtx authCtx) throws IOException, DKUSecurityException {
        var cred = getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
                ConnectionWithDatabricksCredentials.SerializableDatabricksCredentials.class);
        DatabricksConfig config = new DatabricksConfig();
        // The host is set before the switch so that both branches carry it; the OAuth2 branch sets
        // it again.
        config.setHost(this.params.host);
        switch (cred.authType) {
        case OAUTH2_APP -> {
            logger.info("Configuring Databricks ApiClient for OAuth");
            // The stored expiry is in epoch milliseconds.
            var token = new Token(cred.oauth2AccessToken, "Bearer", cred.oauth2RefreshToken,
                    Instant.ofEpochMilli(cred.oauth2AccessTokenExpiresOn));
            // Client id and secret come straight from params. The provider is seeded with the
            // resolved token, so the first request can use it without a refresh.
            config.setAuthType("oauth-u2m").setHost(this.params.host).setClientId(this.params.getOAuth2ClientId())
                    .setClientSecret(this.params.getOAuth2ClientSecret())
                    .setCredentialsProvider(getCredentialsProvider(authCtx, token));
        }

        case PERSONAL_ACCESS_TOKEN -> {
            config.setAuthType("pat").setToken(cred.personalToken);
        }

        // Any auth type other than the two handled here ends in an Error.
        default -> throw new Error("Unreachable");
        }

        return new ApiClient(config);
    }

    private static final Logger logger = Logger.getLogger("dku.databricksVolume");

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService)
            throws Exception {
        return connectionsTestService.testDatabricksVolume(authCtx, this);
    }

    /**
     * The token source calls getAccessTokenResponse with the connection proxy each time the cached
     * source asks for a new token, and converts the expiry Date to an Instant.
     */
    private CredentialsProvider getCredentialsProvider(AuthCtx authCtx, Token token) {
        TokenSource tokenSource = () -> {
            logger.debug("refreshing token for Databricks connection %s".formatted(getName()));
            var r = getAccessTokenResponse(authCtx, getProxySettingsFromConnection());
            return new Token(r.getAccessToken(),
                                "Bearer",
                                r.getRefreshToken(),
                    r.getExpiresOn().toInstant());
        };

        return new CredentialsProvider() {
            // A second configure call only logs a warning and then builds a new CachedTokenSource
            // seeded with the same initial token.
            private boolean configured = false;

            @Override
            public String authType() {
                return "oauth-u2m";
            }

            @Override
            public HeaderFactory configure(DatabricksConfig config) {
                if (configured) {
                    logger.warn("Databricks token source already configured for connection %s.".formatted(getName()));
                }
                configured = true;
                CachedTokenSource cachedTokenSource = new CachedTokenSource.Builder(tokenSource).setToken(token)
                        .build();
                // Each call builds the Authorization header from the cached token's type and
                // access value, for example "Bearer abc".
                return () -> {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", cachedTokenSource.getToken().getTokenType() + " "
                            + cachedTokenSource.getToken().getAccessToken());
                    return headers;
                };
            }
        };
    }
}
