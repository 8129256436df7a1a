/*
 * Defines a read-only connection to a Microsoft Copilot Studio environment, addressed by its
 * Dataverse URL. It authenticates with an OAuth2 app secret, a username and password, or a
 * certificate keypair. Secrets are encrypted at rest in params and decrypted in place before each
 * token request. getAccessToken builds an OAuth2 client and picks a grant from the credentials
 * mode and the auth type. That token feeds the OAuth2 credential objects,
 * SerializableMicrosoftCopilotStudioCredentials, and the DataverseClient instances, which call it
 * lazily through a supplier. When no scopes are configured, the scope is derived from the
 * normalized Dataverse URL and differs between global and per-user mode.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.mira.infras.microsoftcopilotstudio.DataverseClient;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MicrosoftCopilotStudioConnection extends DSSConnection implements ConnectionWithEncryptedFields,
        ConnectionWithPerUserOAuth2Credentials {

    public static final String connectionType = "MicrosoftCopilotStudio";

    /**
     * buildOAuth2Client maps OAUTH2_APP to a client secret and KEYPAIR to a certificate; PASSWORD
     * adds neither and is instead handled by the grant chosen in getAccessToken.
     */
    public enum AuthType {
        OAUTH2_APP,
        PASSWORD,
        KEYPAIR
    }

    public static class MicrosoftCopilotStudioParams extends DkuConnectionParams {
        /**
         * Has no default, yet it must be set before any token is requested, because getAccessToken
         * switches on it and a Java switch on a null enum throws NullPointerException.
         */
        public AuthType authType; // OAuth2 or username/password (ResourceOwner) or keypair
        public String tenantId;
        //OAuth2 App authentication
        public String appId;
        public String appSecret;
        //Username/password authentication
        public String username;
        public String password;
        //Keypair authentication
        public String privateKey;
        public String thumbprint;
        //URLs
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String scopes;
        //Environment URL
        public String dataverseUrl; // Dataverse environment URL (e.g., https://myorg.crm.dynamics.com)
        /**
         * Returned by getDkuPropertiesInternal and read as Params for flags such as
         * dku.connection.oauth.enableCache.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
        public List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();
    }

    public MicrosoftCopilotStudioParams params = new MicrosoftCopilotStudioParams();

    /**
     * Besides writes and managed storage, knowledge banks are also disabled for this connection
     * type.
     */
    public MicrosoftCopilotStudioConnection() {
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
        this.allowKnowledgeBanks = false;
    }

    @Override
    public String getType() {
        return connectionType;
    }

    /**
     * Every string field, secrets included, goes through variable expansion; authType and the
     * property lists are left unchanged.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        params.tenantId = vc.expand(params.tenantId);
        params.appId = vc.expand(params.appId);
        params.appSecret = vc.expand(params.appSecret);
        params.username = vc.expand(params.username);
        params.password = vc.expand(params.password);
        params.privateKey = vc.expand(params.privateKey);
        params.thumbprint = vc.expand(params.thumbprint);
        params.authorizationEndpoint = vc.expand(params.authorizationEndpoint);
        params.tokenEndpoint = vc.expand(params.tokenEndpoint);
        params.scopes = vc.expand(params.scopes);
        params.dataverseUrl = vc.expand(params.dataverseUrl);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Only the app secret, the password and the private key are treated as secrets; the
        // tenant, IDs, endpoints and URL are stored in plain form.
        params.appSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx).connection(type, name).field("OAuth2 client secret")
                .build(), params.appSecret);
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx).connection(type, name).field("Password")
                .build(), params.password);
        params.privateKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx).connection(type, name).field("Private key")
                .build(), params.privateKey);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Uses the same three field labels as decryptLocalFields; values that are already
        // encrypted or empty are left unchanged.
        params.appSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx).connection(type, name).field("OAuth2 client secret")
                .build(), params.appSecret);
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx).connection(type, name).field("Password")
                .build(), params.password);
        params.privateKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx).connection(type, name).field("Private key")
                .build(), params.privateKey);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }

    /**
     * Both overloads read the same properties through getDkuProperties: one keyed by the caller's
     * AuthCtx, the other by a full resolution context.
     */
    public Params getDkuPropertiesAsParams(AuthCtx authCtx) {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(getDkuProperties(authCtx));
    }

    public Params getDkuPropertiesAsParams(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(getDkuProperties(ctx));
    }

    /**
     * Gets the normalized Dataverse URL
     */
    public String getNormalizedDataverseUrl() {
        return DataverseClient.normalizeDataverseUrl(params.dataverseUrl);
    }

    /**
     * Returns null when the normalized URL is blank, and then buildOAuth2Client gets a null scope
     * unless params.scopes is set. With a normalized URL U, global mode gives "U/.default", while
     * any other mode gives "U/user_impersonation offline_access openid profile".
     */
    private String getDefaultScope() {
        String dataverseUrl = getNormalizedDataverseUrl();
        if (StringUtils.isBlank(dataverseUrl)) {
            return null;
        }
        // Use delegated scope for per-user flows (user_impersonation + offline_access for refresh tokens)
        // Use application scope for global credentials/client credentials flows
        if (credentialsMode ==  CredentialsMode.GLOBAL) {
            return dataverseUrl + "/.default";
        } else {
            return dataverseUrl + "/user_impersonation offline_access openid profile";
        }
    }

    @Override
    public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // The default client allows the access-token cache, subject to the connection property.
        return buildOAuth2Client(authCtx, proxySettings, true);
    }

    /**
     * Explicit scopes override the derived default. Token caching is on only when both the
     * enableCache property (default true) and useCachedAccessToken are true, and PKCE is always
     * on. An OAUTH2_APP connection with an empty secret gets no client secret, and tenantId is not
     * passed to the builder.
     */
    public OAuth2Client buildOAuth2Client(AuthCtx authCtx, ProxySettings proxySettings, boolean useCachedAccessToken) throws DKUSecurityException {
        String scopes = StringUtils.defaultIfBlank(params.scopes, getDefaultScope());
        boolean useCache = getDkuPropertiesAsParams(authCtx).getBoolParam("dku.connection.oauth.enableCache", true);
        OAuth2Client.Builder builder = new OAuth2Client.Builder()
                .authorizationEndpoint(params.authorizationEndpoint)
                .tokenEndpoint(params.tokenEndpoint)
                .clientId(params.appId)
                .scope(scopes)
                .usePkce(true)
                .proxy(proxySettings)
                .useAccessTokenCache(useCache && useCachedAccessToken);
        if (params.authType == AuthType.OAUTH2_APP && StringUtils.isNotEmpty(params.appSecret)) {
            builder.clientSecret(params.appSecret);
        } else if (params.authType == AuthType.KEYPAIR) {
            builder.certificate(params.thumbprint, params.privateKey);
        }
        return builder.build();
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        // Both overloads return only the token string; the AuthCtx variant wraps the context with
        // a null second argument before resolving.
        return new ICredentialsService.OAuth2Credential(getAccessToken(authCtx, getProxySettings()).getAccessToken());
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(ctx, getProxySettings()).getAccessToken());
    }

    private OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings) {
        return getAccessToken(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), proxySettings);
    }

    /**
     * The secrets are decrypted on this object first because the client builder and the grant
     * helpers read them straight from params. The whole sequence runs again on every call,
     * including from DataverseClient suppliers.
     */
    private OAuth2Client.AccessTokenResult getAccessToken(ConnectionWithBasicCredential.CredentialResolutionContext ctx, ProxySettings proxySettings) {
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        this.decryptFields(ctx, cryptoService);
        try {
            OAuth2Client oauth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
            boolean useCache = getDkuPropertiesAsParams(ctx).getBoolParam("dku.connection.oauth.enableCache", true);

            // In per-user mode, PASSWORD uses the resource-owner password grant, while OAUTH2_APP
            // and KEYPAIR use the stored refresh token, which is updated if needed. In global
            // mode, PASSWORD still uses the password grant, and every other type uses the
            // client-credentials grant with the cache flag.
            if (credentialsMode ==  CredentialsMode.PER_USER) {
                switch (params.authType) {
                    case PASSWORD -> {
                        return getAccessTokenFromFromResourceOwnerPassword(ctx, oauth2Client, false);
                    }
                    default -> {
                        return getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oauth2Client, false);
                    }
                }
            } else {
                return switch (params.authType) {
                    case PASSWORD -> getAccessTokenFromFromResourceOwnerPassword(ctx, oauth2Client, false);
                    default       -> oauth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
                };
            }
        } catch (DKUSecurityException e) {
            // Both failure types become unchecked CodedRuntimeException, so suppliers can call
            // this without declaring exceptions. A security error keeps its own code, while URI,
            // parse and IO errors are reported as invalid configuration.
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
        }
    }

    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        // A per-user connection using PASSWORD does not count here, even though it still gets
        // per-user tokens through the password grant.
        return credentialsMode ==  CredentialsMode.PER_USER &&
                (params.authType == AuthType.OAUTH2_APP || params.authType == AuthType.KEYPAIR);
    }

    @Override
    public boolean hasRefreshTokenRotation() {
        return false;
    }

    @Override
    public String getOAuth2ClientId() {
        return this.params.appId;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        // isAssignableFrom accepts the credentials class or any supertype of it, so Object.class
        // passes and gets the same object; any other class is rejected.
        if (!clazz.isAssignableFrom(SerializableMicrosoftCopilotStudioCredentials.class)) {
            throw new IllegalArgumentException("Unsupported MicrosoftCopilotStudio credentials type: " + clazz);
        }
        SerializableMicrosoftCopilotStudioCredentials creds = new SerializableMicrosoftCopilotStudioCredentials();
        creds.authType = params.authType;
        // The access token is fetched at resolution time, so the returned object holds a token
        // that can expire, not a way to refresh it.
        creds.accessToken = getAccessToken(ctx, getProxySettings()).getAccessToken();
        // Provide normalized Dataverse URL for env base
        creds.dataverseUrl = getNormalizedDataverseUrl();
        return clazz.cast(creds);
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testMicrosoftCopilotStudio(this, authCtx);
    }

    // Internal HTTP client for Dataverse
    public com.daltetra.dip.mira.infras.microsoftcopilotstudio.DataverseClient getClient(AuthCtx authCtx,
                                                                                        int connectTimeout,
                                                                                        int socketTimeout) {
        // The supplier repeats decryption, client building and grant selection on each call;
        // whether a cached token is reused depends on the enableCache property.
        return new com.daltetra.dip.mira.infras.microsoftcopilotstudio.DataverseClient(
                getNormalizedDataverseUrl(),
                getProxySettings(),
                () -> getAccessToken(authCtx, getProxySettings()).getAccessToken(),
                connectTimeout,
                socketTimeout
        );
    }

    public com.daltetra.dip.mira.infras.microsoftcopilotstudio.DataverseClient getClient(AuthCtx authCtx,
                                                                                        int connectTimeout,
                                                                                        int socketTimeout,
                                                                                        int connectionRequestTimeout) {
        return new com.daltetra.dip.mira.infras.microsoftcopilotstudio.DataverseClient(
                getNormalizedDataverseUrl(),
                getProxySettings(),
                () -> getAccessToken(authCtx, getProxySettings()).getAccessToken(),
                connectTimeout,
                socketTimeout,
                connectionRequestTimeout
        );
    }

    /**
     * Resolved credential holder: the auth type, the access token at resolution time, and the
     * normalized Dataverse URL used as the environment base.
     */
    public static class SerializableMicrosoftCopilotStudioCredentials {
        public AuthType authType;
        public String accessToken;
        public String dataverseUrl; // normalized
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.microsoftcopilotstudio");
}
