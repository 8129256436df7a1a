/*
 * Configures a Vertica JDBC connection that authenticates either with a user/password pair or with
 * an OAuth2 access token, chosen by params.authType. getFullyResolvedCredentials_internal fills a
 * SerializableVerticaCredentials for that auth type, calling getAccessToken for OAuth2.
 * getConnectionData_NT gets credentials through getFullyResolvedCredentials_sqlLike and turns them
 * into driver properties. For OAuth2, buildAccessTokenInjector uses reflection on the driver's
 * connection object so that a new token can be pushed into an already open connection. The
 * password in params is encrypted and decrypted in place, and getAccessToken decrypts fields
 * before building its OAuth2 client.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.sql.VerticaSQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class VerticaConnection extends SimpleSQLDSSConnectionWithBasicCredential
    implements ConnectionWithPerUserOAuth2Credentials, AccessTokenInjectingConnection, ConnectionWithEncryptedFields {

    public static final String connectionType = "Vertica"; // Do not refer directly, use getType()

    /**
     * Flat holder for resolved credentials. Only the fields that match authType are filled (user
     * and password for PASSWORD, accessToken and accessTokenExpiresOn for OAUTH2), so the
     * converter for the other kind carries nulls or zero.
     */
    static class SerializableVerticaCredentials
        implements ICredentialsService.BasicCredentialConvertible, OAuth2Client.AccessTokenCredentialConvertible {

        public AuthType authType;
        public String user;
        public String password;
        public String accessToken;
        /**
         * Epoch milliseconds. It is -1 when the token result has no expiry, or now plus the forced
         * duration when force.token.duration.ms is set.
         */
        public long accessTokenExpiresOn;

        @Override
        public ICredentialsService.BasicCredential toBasicCredential() {
            return new ICredentialsService.BasicCredential(user, password);
        }

        @Override
        public OAuth2Client.SerializableAccessTokenResult toSerializableAccessTokenResult() {
            return new OAuth2Client.SerializableAccessTokenResult(accessToken, accessTokenExpiresOn);
        }
    }

    public static enum AuthType {
        PASSWORD, OAUTH2
    }

    public static class Params extends AbstractSQLConnection.AbstractSQLParamsWithStdFields {
        public AuthType authType = AuthType.PASSWORD;

        /**
         * Used only when the JDBC URL is built from host, port and db; it is ignored when useURL
         * is set.
         */
        public int port = 5433;
        public String clientId;
        public String clientSecret;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String scope;
        /**
         * When true, mustResolveOnBackend returns true.
         */
        public boolean refreshTokenRotation;
        public String audience;

        public boolean usePkce = true;
    }

    public Params params = new Params();

    @Override
    public Params getParams() {
        return params;
    }

    @Override
    public String getType() {
        return connectionType;
    }

    /**
     * Shared by all instances and created lazily on the first getDialect call.
     */
    private static VerticaSQLDialect dialect;

    @Override
    public VerticaSQLDialect getDialect() {
        if (dialect == null)
            dialect = new VerticaSQLDialect();
        return dialect;
    }

    @Override
    String getDriver() {
        return "com.vertica.jdbc.Driver";
    }

    @Override
    String getJdbcUrl() {
        if (params.useURL) {
            if (StringUtils.isBlank(params.url)) {
                throw ErrorContext.iae("Vertica connection JDBC URL is not set");
            }
            return params.url;
        } else
            return "jdbc:vertica://" + params.host + ":" + params.port + "/" + params.db;
    }

    @Override
    String getDisplayableJdbcUrl() {
        // displayedUrl is used only with useURL and a non-blank value. Otherwise this falls back
        // to getJdbcUrl, which can throw on a blank URL.
        return params.useURL && StringUtils.isNotBlank(params.displayedUrl) ? params.displayedUrl : getJdbcUrl();
    }

    @Override
    public boolean actuallyHasBasicCredential() {
        return params.authType == AuthType.PASSWORD;
    }

    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        // Both conditions are required. A global-mode OAUTH2 connection returns false here, and
        // getAccessToken then uses the client credentials grant.
        return credentialsMode == DSSConnection.CredentialsMode.PER_USER && params.authType == AuthType.OAUTH2;
    }

    @Override
    public boolean hasRefreshTokenRotation() {
        return params.refreshTokenRotation;
    }

    @Override
    public boolean mustResolveOnBackend() {
        // True whenever refresh token rotation is on; otherwise the parent decides.
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    // global creds

    @Override  
    public ICredentialsService.BasicCredential getGlobalCredential() {
        // Reads params as they currently stand, so the password is encrypted or plain depending on
        // whether fields were decrypted beforehand.
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    // encryption/decryption

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        // The secret context names this connection's type and name and the field "Password";
        // decryptLocalFields must use the same labels for the value to round-trip.
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                .connection(type, name)
                .field("Password")
                .build(),
                params.password);
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Mirrors encryptLocalFields with the same connection and field labels; the secret
        // visibility comes from ctx.
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(type, name)
                .field("Password")
                .build(),
                params.password);
        decryptCustomFields(this, ctx, cryptoService);
    }

    @Override
    public List<String> getKnownDriverJars() {
        return super.getKnownDriverJarsFromJarsDirectory();
    }

    @Override
    public InfoMessage.InfoMessages canHaveSparkIntegration() {
        return new InfoMessage.InfoMessages();
    }

    @Override
    public AccessTokenInjectingConnection.AccessTokenInjector buildAccessTokenInjector(Connection connection, Properties properties) throws SQLException {
        try {
            // getDeclaredField only sees fields declared on the concrete driver class itself, so a
            // connection of another class or a wrapper fails here and ends in the catch below.
            Class<? extends Connection> connectionClass = (Class<? extends Connection>) connection.getClass();
            Field m_vconnField = connectionClass.getDeclaredField("m_vconn");
            m_vconnField.setAccessible(true);
            Object vconnection = m_vconnField.get(connection);
            Class<?> vconnectionClass = vconnection.getClass();
            // The lookup is done once, so each later inject call only performs the invoke.
            Method setTokenMethod = vconnectionClass.getDeclaredMethod("setOAuthAccessToken", String.class);

            // The injector keeps the inner driver object and the method; each inject replaces the
            // token on the live connection without reconnecting.
            return new AccessTokenInjectingConnection.AccessTokenInjector() {
                @Override
                public void inject(String accessToken) throws SQLException {
                    try {
                        setTokenMethod.invoke(vconnection, accessToken);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        // InvocationTargetException wraps any exception thrown by the driver
                        // method itself.
                        throw new SQLException("Unable to swap access token", e);
                    }
                }
            };
        } catch (Exception e) {
            // Any lookup failure becomes this SQLException: a missing field or method, or a null
            // m_vconn value, which makes getClass throw.
            throw new SQLException("Cannot dig token injection point", e);
        }
    }

    @Override
    public boolean needsAccessTokenInjection() {
        // Needed for every OAuth2 connection, global or per-user, unlike
        // actuallyHasPerUserOAuth2Credential.
        return params.authType == AuthType.OAUTH2;
    }

    @Override
    public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // The cache flag defaults to true when the DSS property is not set.
        boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);
        return new OAuth2Client.Builder().authorizationEndpoint(this.params.authorizationEndpoint)
                .tokenEndpoint(this.params.tokenEndpoint)
                .clientId(this.params.clientId)
                .clientSecret(this.params.clientSecret)
                .scope(this.params.scope)
                .audience(this.params.audience)
                .proxy(proxySettings)
                .useAccessTokenCache(useCache)
                .build();
    }

    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws DKUSecurityException, SQLException {
        SerializableVerticaCredentials creds = getFullyResolvedCredentials_sqlLike(
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey), SerializableVerticaCredentials.class);
        SQLConnectionProvider.GenericSQLConnectionData cd = makeInjectingSQLConnectionData(
                ConnectionUtils.SQLConnectionType.valueOf(type.toUpperCase()),
                getDialect(),
                this,
                getDriver(),
                getJdbcUrl(),
                getJarsDirectory(),
                SerializableVerticaCredentials.class);
        fillConnectionData(cd);

        // Branches on the auth type captured in the resolved credentials, not on params read
        // afresh.
        if (creds.authType == AuthType.PASSWORD) {
            cd.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("user", creds.user, false));
            // The third argument is true for the password and the token and false for the user
            // name.
            cd.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("password", creds.password, true));
        } else if (creds.authType == AuthType.OAUTH2) {
            String token = creds.accessToken;

            // At trace level only part of the token is logged. For "aaa.bbb.ccc" the log shows
            // "aaa.bbb[.signature_removed]", so the header and payload appear and the signature
            // does not.
            if (logger.isTraceEnabled()) {
                if (token == null) {
                    logger.trace("Access token passed to vertica is null");
                } else {
                    if (!token.contains(".")) {
                        logger.trace("Access token passed to vertica doesn't look like a JWT token (no .)");
                    } else {
                        String[] parts = token.split("\\.");
                        // split drops trailing empty strings, so a token such as "abc." contains a
                        // dot yet yields a single part.
                        if (parts.length < 2) {
                            logger.trace("Access token passed to vertica doesn't look like a JWT token (less than 2 parts)");
                        } else {
                            logger.trace(() -> "Access token passed to vertica is " + parts[0] + "." + parts[1] + "[.signature_removed]");
                        }
                    }
                }
            }
            // The property is set even when the token is null.
            cd.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("oauthaccesstoken", token, true));
        }

        return cd;
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(authCtx, getProxySettings()).getAccessToken());
    }
    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(ctx, getProxySettings()).getAccessToken());
    }

    public OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings) {
        // Resolves with no project key.
        return getAccessToken(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), proxySettings);
    }

    public OAuth2Client.AccessTokenResult getAccessToken(ConnectionWithBasicCredential.CredentialResolutionContext ctx, ProxySettings proxySettings) {
        // Decrypt first
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        // Decryption overwrites the values held in params, so later reads of params see the
        // decrypted values.
        decryptFields(ctx, cryptoService);

        // Extract bool param from DSS properties
        boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);

        // Per-user mode uses the refresh token, otherwise the client credentials flow
        logger.info("Exchanging user's refresh token for an access token");

        try {
            final OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
            // Per-user mode goes through the stored refresh token path.
            if (credentialsMode == DSSConnection.CredentialsMode.PER_USER)
                return getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oAuth2Client, false);
            // Global mode uses the client credentials grant, honouring the cache flag.
            return oAuth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
        } catch (DKUSecurityException e) {
            // Security errors keep their own code; URI, parse and IO failures are all reported as
            // invalid connection configuration.
            throw new CodedRuntimeException(e.getCode(),
                    "Failed to get OAuth2 access token",
                    e);
        } catch (URISyntaxException | ParseException | IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG,
                    "Failed to get OAuth2 access token",
                    e);
        }
    }

    // Fully resolve credentials

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        // Checked only when assertions are enabled. clazz must be a supertype of
        // SerializableVerticaCredentials or the final cast throws ClassCastException.
        assert clazz.isAssignableFrom(SerializableVerticaCredentials.class);

        SerializableVerticaCredentials creds = new SerializableVerticaCredentials();
        creds.authType = params.authType;

        if (creds.authType == AuthType.PASSWORD) {
            ICredentialsService.BasicCredential basicCreds = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx);

            creds.user = basicCreds.user;
            creds.password = basicCreds.password;
        } else if (creds.authType == AuthType.OAUTH2) {
            OAuth2Client.AccessTokenResult accessTokenResult = getAccessToken(ctx, getProxySettings());
            creds.accessToken = accessTokenResult.getAccessToken();
            // A missing expiry becomes -1 rather than null, because the field is a primitive long.
            creds.accessTokenExpiresOn = accessTokenResult.getExpiresOn() == null ? -1L : accessTokenResult.getExpiresOn().getTime();

            logger.trace(() -> "Access token expires on " + creds.accessTokenExpiresOn);

            // This property allows to override the token duration returned by the oauth token provider
            for (AbstractSQLConnection.CustomDatabaseProperty prop : getDkuProperties(ctx)) {
                // The value is read in milliseconds and added to the current time: "60000" makes
                // the token expire one minute from now. An unparsable value is logged and ignored,
                // and if the property appears more than once the last valid entry wins.
                if ("force.token.duration.ms".equals(prop.name)) {
                    try {
                    long d = Long.parseLong(prop.value);
                        logger.info("Override token duration to " + d);
                        creds.accessTokenExpiresOn = System.currentTimeMillis() + d;
                    } catch (Exception e) {
                        logger.warn("Unable to apply property " + prop.name, e);
                    }
                }
            }
        }

        return clazz.cast(creds);
    }

    /**
     * Static logger shared by all instances and used by the trace and info calls above.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.vertica");
}
