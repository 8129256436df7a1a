/*
 * Builds JDBC connection data for a Trino server, authenticating either with a stored user and
 * password or with an OAuth2 access token, and it can rewrite the user name with variables and JWT
 * claims. getFullyResolvedCredentials_internal fills a SerializableTrinoCredentials, and
 * getConnectionData_NT turns it into JDBC properties next to the driver class, URL and jars
 * directory. getAccessToken decrypts the secret fields first. It then exchanges a refresh token in
 * per-user mode, or uses a client-credentials grant otherwise. For OAuth2,
 * buildAccessTokenInjector finds the field that holds the current token inside the open driver
 * connection, so that a newer token can be written there later.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.ConfValidators;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.sql.TrinoSQLDialect;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.log4j.Logger;

public class TrinoConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields, ConnectionWithPerUserOAuth2Credentials, AutoFastPathConnection, AccessTokenInjectingConnection {

    public static final String connectionType = "Trino";

    /**
     * Shared by every instance; getDialect creates it on first use and returns the same object
     * afterwards.
     */
    private static TrinoSQLDialect dialect;

    /**
     * Resolved credential snapshot whose filled fields depend on authType: user and password for
     * PASSWORD, and accessToken, expiry and an optional user for OAUTH2. The two convertible
     * interfaces let generic code read it as a basic credential or as an access token result.
     */
    static class SerializableTrinoCredentials implements ICredentialsService.BasicCredentialConvertible, OAuth2Client.AccessTokenCredentialConvertible {
        public AuthType authType;
        public String user;
        public String password;
        public String accessToken;
        /**
         * Milliseconds from Date.getTime of the token result, or -1 when the result carries no
         * expiry.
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

    public enum AuthType {
        PASSWORD,
        OAUTH2
    }

    public enum TrinoDriverMode {
        MANAGED,
        CUSTOM
    }

    /**
     * The port is used only when the URL is built from host; a non-blank driver overrides
     * driverMode; the OAuth2 fields feed buildDefaultOAuth2Client; the autoFastPath fields are
     * returned as-is by the fast-path methods.
     */
    public static class Params extends AbstractSQLConnection.AbstractSQLParamsWithStdFields {
        public int port = 8080;
        public TrinoDriverMode driverMode = TrinoDriverMode.MANAGED;
        public String driver;
        public AuthType authType = AuthType.PASSWORD;
        public String appId;
        public String appSecret;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String scope;
        public boolean refreshTokenRotation;
        public boolean useAutoFastPath;
        public String autoFastPathConnection;
        public String autoFastPathConnectionPath;
        public String autoFastPathCatalog;
        public String autoFastPathSchema;
    }

    protected Params params = new Params();

    @Override
    public AbstractSQLConnection.AbstractSQLParams getParams() {
        return params;
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public void checkConfiguration() throws CodedException, DKUSecurityException {
        if (params.useURL) {
            ConfValidators.checkNotBlank(params.url, ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Url");
        } else {
            ConfValidators.checkNotBlank(params.host, ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Host");
        }
    }

    @Override
    public TrinoSQLDialect getDialect() {
        if (dialect == null) {
            dialect = new TrinoSQLDialect();
        }
        return dialect;
    }

    @Override
    String getDriver() {
        // A non-blank driver class wins over the bundled Trino driver, whatever driverMode says.
        if (StringUtils.isNotBlank(params.driver)) {
            return params.driver;
        }
        return "io.trino.jdbc.TrinoDriver";
    }

    @Override
    String getJdbcUrl() {
        if (params.useURL) {
            if (StringUtils.isBlank(params.url))
                throw ErrorContext.iae("Trino connection JDBC URL is not set");
            else
                return params.url;
        } else {
            return "jdbc:trino://" + params.host + ":" + params.port + "/" + params.db;
        }
    }

    @Override
    String getJarsDirectory() {
        if (StringUtils.isNotBlank(params.driver)) {
            // an explicit driver class uses the configured jars directory
            return params.jarsDirectory;
        }
        // When no driver class is set, MANAGED points at the jars bundled under the install's
        // lib/ivy/jdbc-trino, and CUSTOM uses the jarsDirectory the user set.
        switch (params.driverMode) {
        case MANAGED:
            return DKUApp.getInstallFile("lib", "ivy", "jdbc-trino").getAbsolutePath();
        case CUSTOM:
            return params.jarsDirectory;
        default:
            throw new Error("unreachable");
        }
    }

    @Override
    String getDisplayableJdbcUrl() {
        // displayedUrl replaces only a user-supplied url. In host mode the generated URL is shown,
        // and in URL mode a blank url makes getJdbcUrl throw.
        return params.useURL && StringUtils.isNotBlank(params.displayedUrl) ? params.displayedUrl : getJdbcUrl();
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        // The field labels "Password" and "OAuth2 client secret" must match those in
        // decryptLocalFields, so that reading builds the same secret context as writing.
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Password").build(), params.password);
        params.appSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("OAuth2 client secret").build(), params.appSecret);
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Password").build(), params.password);
        params.appSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("OAuth2 client secret").build(), params.appSecret);
        decryptCustomFields(this, ctx, cryptoService);
    }

    @Override
    public List<String> getKnownDriverJars() {
        return getKnownDriverJarsFromJarsDirectory();
    }

    @Override
    public InfoMessage.InfoMessages canHaveSparkIntegration() {
        // Returns an empty message list, so no message is raised against Spark integration.
        return new InfoMessage.InfoMessages();
    }

    /* AutoFastPathConnection */

    @Override
    public boolean useAutoFastConnection() {
        return params.useAutoFastPath;
    }

    @Override
    public String getAutoFastPathConnection() {
        return params.autoFastPathConnection;
    }

    @Override
    public String getAutoFastPathConnectionPath() {
        return params.autoFastPathConnectionPath;
    }

    @Override
    public boolean isSupportedCloudStorage(AbstractCloudStorageConnection connection) {
        // Fast path accepts only EC2, Azure and GCS storage connections; any other cloud storage
        // connection gives false.
        return (connection instanceof EC2Connection) || (connection instanceof AzureConnection) || (connection instanceof GCSConnection);
    }

    @Override
    public boolean actuallyHasBasicCredential() {
        return params.authType == AuthType.PASSWORD;
    }

    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        // Per-user OAuth2 needs both the per-user credentials mode and the OAUTH2 auth type; a
        // global OAUTH2 connection gives false.
        return credentialsMode == DSSConnection.CredentialsMode.PER_USER && params.authType == AuthType.OAUTH2;
    }

    @Override
    public boolean hasRefreshTokenRotation() {
        return params.refreshTokenRotation;
    }

    @Override
    public boolean mustResolveOnBackend() {
        // Refresh token rotation is enough on its own to require backend resolution; otherwise the
        // parent class decides.
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        // The assert runs only when assertions are enabled. A clazz that is not
        // SerializableTrinoCredentials or a supertype fails later at clazz.cast with a
        // ClassCastException.
        assert clazz.isAssignableFrom(SerializableTrinoCredentials.class);
        SerializableTrinoCredentials creds = new SerializableTrinoCredentials();

        creds.authType = params.authType;
        if (creds.authType == AuthType.PASSWORD) {
            ICredentialsService.BasicCredential basicCreds = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx);
            creds.user = basicCreds.user;
            creds.password = basicCreds.password;
        } else if (creds.authType == AuthType.OAUTH2) {
            OAuth2Client.AccessTokenResult accessTokenResult = getAccessToken(ctx, getProxySettings());
            creds.accessToken = accessTokenResult.getAccessToken();
            // A missing expiry becomes -1 rather than null, because the field is a primitive long.
            creds.accessTokenExpiresOn = (accessTokenResult.getExpiresOn() == null) ? -1 : accessTokenResult.getExpiresOn().getTime();

            // The user is optional for OAuth2. When it is blank, creds.user stays null and
            // getConnectionData_NT sends no user property.
            if (StringUtils.isNotBlank(params.user)) {
                String user = params.user;

                // Expansion runs only when "${" is present, so plain user names skip the variables
                // lookup and the token parsing.
                if (user.contains("${")) {
                    VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForConnectionAndProjectAndUser(this, ctx.authCtx, ctx.projectKey);
                    Map<String, String> map = vc.getAllVariables();

                    /* Additional ${jwt.*} variables */
                    String[] parts = creds.accessToken.split("\\.");
                    // The token is split on dots, and when there are at least two parts the second
                    // is taken as the JWT payload. A token without dots yields one part and adds
                    // no jwt variables.
                    if (parts.length > 1) {
                        String payload = parts[1];
                        // Any failure in decoding or parsing is logged, and the user is still
                        // expanded with the ordinary variables only.
                        try {
                            // we ignore header and signature so we don't need any secret or anything
                            String payloadStr = new String(Base64.decodeBase64(payload), StandardCharsets.UTF_8);
                            JsonObject payloadObj = JSON.parse(payloadStr, JsonObject.class);
                            for (String k: payloadObj.keySet()) {
                                JsonElement v = payloadObj.get(k);
                                if (v.isJsonPrimitive()) {  // non primitive are ignored (typically ${jwt.realm_access.role})
                                    // Each top-level primitive claim becomes "jwt.<name>". For
                                    // example, a claim "sub":"u1" gives jwt.sub = "u1", which
                                    // overrides any project or user variable with the same key.
                                    map.put("jwt." + k, v.getAsString());
                                }
                            }
                            map.putAll(map);
                        } catch (Exception e) {
                            // no it's OK, either there is no jwt, or it's not a valid jwt
                            logger.warn("Unable to get payload info from token", e);
                        }
                    }

                    // For example, user "${jwt.sub}@corp" with jwt.sub = "u1" becomes "u1@corp";
                    // StrSubstitutor leaves references it cannot resolve as written.
                    StrSubstitutor subs = new StrSubstitutor(map, "${", "}");
                    user = subs.replace(user);
                }

                creds.user = user;
            }
        }

        return clazz.cast(creds);
    }

    @Override
    public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // The token cache is on unless the connection's dku property turns it off; PKCE is always
        // enabled.
        boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);
        return new OAuth2Client.Builder()
            .authorizationEndpoint(params.authorizationEndpoint)
            .tokenEndpoint(params.tokenEndpoint)
            .clientId(params.appId)
            .clientSecret(params.appSecret)
            .scope(params.scope)
            .usePkce(true)
            .proxy(proxySettings)
            .useAccessTokenCache(useCache)
            .build();
    }

    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws DKUSecurityException, SQLException {
        // Credentials are resolved first, so an OAuth2 token failure surfaces as a
        // CodedRuntimeException before any JDBC property is set.
        SerializableTrinoCredentials creds = getFullyResolvedCredentials_sqlLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey), SerializableTrinoCredentials.class);

        // valueOf throws IllegalArgumentException if the upper-cased type matches no
        // SQLConnectionType constant.
        SQLConnectionProvider.GenericSQLConnectionData cd = makeInjectingSQLConnectionData(ConnectionUtils.SQLConnectionType.valueOf(type.toUpperCase()), getDialect(),
                this, getDriver(), getJdbcUrl(), this.getJarsDirectory(), SerializableTrinoCredentials.class);
        fillConnectionData(cd);

        if (creds.authType == AuthType.PASSWORD) {
            cd.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("user", creds.user, false));
            // The boolean flag is set for password and accessToken but not for user.
            cd.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("password", creds.password, true));
        } else if (creds.authType == AuthType.OAUTH2) {
            if (StringUtils.isNotBlank(creds.user)) {
                cd.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("user", creds.user, false));
            }
            // The property name "accessToken" is also what buildAccessTokenInjector reads back
            // from the Properties to recognise the token inside the driver.
            cd.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("accessToken", creds.accessToken, true));
        }

        return cd;
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        // Only the token string is kept; its expiry is dropped.
        return new ICredentialsService.OAuth2Credential(getAccessToken(authCtx, getProxySettings()).getAccessToken());
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(ctx, getProxySettings()).getAccessToken());
    }

    public OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings) {
        // Wraps the AuthCtx in a resolution context that has no project key.
        return getAccessToken(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), proxySettings);
    }

    public OAuth2Client.AccessTokenResult getAccessToken(ConnectionWithBasicCredential.CredentialResolutionContext ctx, ProxySettings proxySettings) {
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        // Decrypts the fields in place before the client is built, so that params.appSecret holds
        // the usable client secret.
        decryptFields(ctx, cryptoService);

        boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);

        logger.info("Exchanging user's refresh token for an access token");
        try {
            OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
            // Per-user mode uses the user's stored refresh token through the shared helper; other
            // modes request a token with the client-credentials grant, using the same cache
            // setting.
            return credentialsMode == DSSConnection.CredentialsMode.PER_USER
                    ? getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oAuth2Client, false)
                    : oAuth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
        } catch (DKUSecurityException e) {
            // Security errors keep their own code, while URI, parse and IO failures are reported
            // as an invalid configuration, each wrapped as an unchecked CodedRuntimeException.
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG,
                    "Failed to get OAuth2 access token", e);
        }
    }

    @Override
    public boolean needsAccessTokenInjection() {
        return params.authType == AuthType.OAUTH2;
    }

    @Override
    public AccessTokenInjectingConnection.AccessTokenInjector buildAccessTokenInjector(Connection connection, Properties properties) throws SQLException {
        String current = properties.getProperty("accessToken");
        Object tokenAuthInterceptor = null;
        Field accessTokenField = null;
        try {
            Class<? extends Connection> connectionClass = connection.getClass();

            List<String> fieldNames = Arrays.asList(connectionClass.getDeclaredFields()).stream().map(field -> field.getName()).collect(Collectors.toList());
            Object httpClient;
            // Either field name is accepted. If neither exists, getDeclaredField throws and the
            // catch turns it into a SQLException.
            if (fieldNames.contains("httpCallFactory")) {
                Field httpCallFactoryField = connectionClass.getDeclaredField("httpCallFactory");
                httpCallFactoryField.setAccessible(true);
                httpClient = httpCallFactoryField.get(connection);
            } else {
                Field httpClientField = connectionClass.getDeclaredField("httpClient");
                httpClientField.setAccessible(true);
                httpClient = httpClientField.get(connection);
            }

            Class<?> httpClientClass = httpClient.getClass();
            boolean anyMatch = Arrays.asList(httpClientClass.getDeclaredFields()).stream().anyMatch(field -> "okHttpClient".equals(field.getName()));
            // When the HTTP client wraps an okHttpClient field, the code goes one level deeper so
            // that interceptors is read from the inner client.
            if (anyMatch) {
                Field okHttpClientField = httpClientClass.getDeclaredField("okHttpClient");
                okHttpClientField.setAccessible(true);
                httpClient = okHttpClientField.get(httpClient);
                httpClientClass = httpClient.getClass();
            }
            Field interceptorsField = httpClientClass.getDeclaredField("interceptors");
            interceptorsField.setAccessible(true);

            @SuppressWarnings("unchecked") List<Object> interceptors = (List<Object>) interceptorsField.get(httpClient);
            for (Object interceptor: interceptors) {
                Class<?> interceptorClass = interceptor.getClass();
                List<String> interceptorFieldNames = Arrays.asList(interceptorClass.getDeclaredFields()).stream().map(field -> field.getName()).collect(Collectors.toList());
                // Only fields declared on the interceptor's own class are scanned, not inherited
                // ones. If several fields match, the last match found is kept.
                for (String name: interceptorFieldNames) {
                    Field field = interceptorClass.getDeclaredField(name);
                    field.setAccessible(true);
                    Object value = field.get(interceptor);
                    // Matches by equality with the token passed in the properties. If that
                    // property is null, nothing matches and the method throws at the check below.
                    if (value != null && value.equals(current)) {
                        tokenAuthInterceptor = interceptor;
                        accessTokenField = field;
                    }
                }
            }
        } catch (Exception e) {
            throw new SQLException("Cannot dig token injection point", e);
        }

        if (tokenAuthInterceptor == null) {
            throw new SQLException("Cannot find token injection point");
        }
        Object tokenAuthInterceptorFinal = tokenAuthInterceptor;
        Field accessTokenFieldFinal = accessTokenField;

        // Each call overwrites the found field in place, so later requests sent through that
        // interceptor carry the new token.
        return (accessToken) -> {
            try {
                accessTokenFieldFinal.set(tokenAuthInterceptorFinal, accessToken);
            } catch (IllegalAccessException e) {
                throw new SQLException("Unable to swap access token", e);
            }
        };

    }

    private static final Logger logger = Logger.getLogger("dku.trino");
}
