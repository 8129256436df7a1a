/*
 * Opens JDBC connections to a vdb server, using either a user and password or an OAuth2 access
 * token. getConnectionData_NT resolves credentials through getFullyResolvedCredentials_internal
 * into SerializableDenodoCredentials and turns them into driver properties, along with
 * publishCatalogsAsSchemas. In OAuth2 mode getAccessToken first decrypts the fields, then builds a
 * client and either exchanges the user's refresh token (per-user mode) or uses the client
 * credentials grant. Password and client secret are encrypted and decrypted in place, together
 * with the custom fields.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.sql.DenodoSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class DenodoConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields
        , ConnectionWithPerUserOAuth2Credentials {
    /**
     * Chooses which credential fields are resolved and which driver properties are sent.
     */
    public enum AuthType {
        PASSWORD,
        OAUTH2
    }

    public static class Params extends AbstractSQLParamsWithStdFields {
        public int port;
        public AuthType authType = AuthType.PASSWORD;

        /**
         * OAuth2 client id and secret used by buildDefaultOAuth2Client; appSecret is stored
         * encrypted under the "OAuth2 client secret" label.
         */
        public String appId;
        public String appSecret;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String scope;
        public boolean refreshTokenRotation;
    }

    public Params params = new Params();

    public static final String connectionType = "Denodo";

    @Override
    public Params getParams() {
        return params;
    }

    @Override
    public String getType() {
        return connectionType;
    }

    /**
     * Static, so all instances share one dialect, created on the first getDialect call.
     */
    private static SQLDialect dialect = null;

    @Override
    public SQLDialect getDialect() {
        if (dialect == null) {
            dialect = new DenodoSQLDialect();
        }
        return dialect;
    }

    @Override
    String getDriver() {
        return "com.denodo.vdp.jdbc.Driver";
    }

    @Override
    String getJdbcUrl() {
        if (params.useURL) {
            if (StringUtils.isBlank(params.url)) {
                throw ErrorContext.iae("Denodo connection JDBC URL is not set");
            }
            return params.url;
        } else {
            // The URL scheme is "jdbc:vdb://"
            return String.format("jdbc:vdb://%s:%s/%s", params.host, params.port, params.db);
        }
    }

    // Adds the publishCatalogsAsSchemas property and the credential properties to the connection data
    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws DKUSecurityException, SQLException {

        // Credentials are resolved first, so a resolution failure throws before any connection
        // data is built.
        var creds = getFullyResolvedCredentials_sqlLike(new CredentialResolutionContext(authCtx, projectKey), SerializableDenodoCredentials.class);

        SQLConnectionProvider.SQLConnectionData cd = new SQLConnectionProvider.GenericSQLConnectionData(
                getType(), getDialect(), this, getDriver(), getJdbcUrl(), getJarsDirectory());

        fillConnectionData(cd);

        // Defaults to "true". The loop does not break, so when the property is listed more than
        // once the last value wins; a custom entry of "false" overrides the default.
        String publishCatalogsAsSchemas = "true";
        for (CustomDatabaseProperty p : params.properties) {
            if ("publishCatalogsAsSchemas".equals(p.name)) {
                publishCatalogsAsSchemas = p.value;
            }
        }

        cd.withProperty("publishCatalogsAsSchemas", publishCatalogsAsSchemas);
        // Password mode sends user and password; the third argument is true only for the password
        // and the access token.
        if (creds.authType == AuthType.PASSWORD) {
            cd.withProperty(new CustomDatabaseProperty("user", creds.user, false));
            cd.withProperty(new CustomDatabaseProperty("password", creds.password, true));
        } else {
            // OAuth2 mode sends no user name, only the useOAuth2 flag and the access token.
            if (creds.authType == AuthType.OAUTH2) {
                cd.withProperty(new CustomDatabaseProperty("useOAuth2", "true", false));
                cd.withProperty(new CustomDatabaseProperty("accessToken", creds.accessToken, true));
            }
        }
        return cd;
    }

    /**
     * displayedUrl is shown only in URL mode when it is not blank; otherwise the real URL is
     * built, which can throw as in getJdbcUrl.
     */
    @Override
    String getDisplayableJdbcUrl() {
        return params.useURL && StringUtils.isNotBlank(params.displayedUrl) ? params.displayedUrl : getJdbcUrl();
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    /**
     * Security settings are ignored here; custom fields are encrypted after the two fixed secrets.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings ignored) {
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                .connection(this.type, this.name).field("Password").build(), params.password);
        params.appSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                .connection(this.type, this.name).field("OAuth2 client secret").build(), params.appSecret);
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx)
                .connection(this.type, this.name).field("Password").build(), params.password);
        params.appSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx)
                .connection(this.type, this.name).field("OAuth2 client secret").build(), params.appSecret);
        decryptCustomFields(this, ctx, cryptoService);
    }

    /**
     * A basic credential exists only in password mode.
     */
    @Override
    public boolean actuallyHasBasicCredential() {
        return params.authType == AuthType.PASSWORD;
    }

    /**
     * A per-user OAuth2 credential needs both per-user credentials mode and OAuth2 auth; OAuth2 in
     * any other credentials mode goes through the client credentials grant in getAccessToken.
     */
    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        return credentialsMode == CredentialsMode.PER_USER && params.authType == AuthType.OAUTH2;
    }

    @Override
    public boolean hasRefreshTokenRotation() {
        return params.refreshTokenRotation;
    }

    @Override
    public boolean mustResolveOnBackend() {
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    /**
     * Only the fields for the configured auth type are filled. Password mode uses the decrypted
     * basic credential; OAuth2 mode stores the token and its expiry in epoch milliseconds, with -1
     * when the server gives no expiry.
     */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx,
            Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        assert clazz.isAssignableFrom(SerializableDenodoCredentials.class);
        var creds = new SerializableDenodoCredentials();

        creds.authType = params.authType;
        if (creds.authType == AuthType.PASSWORD) {
            var basicCreds = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx);
            creds.user = basicCreds.user;
            creds.password = basicCreds.password;
        } else if (creds.authType == AuthType.OAUTH2) {
            OAuth2Client.AccessTokenResult accessTokenResult = getAccessToken(ctx, getProxySettings());
            creds.accessToken = accessTokenResult.getAccessToken();
            creds.accessTokenExpiresOn =
                    accessTokenResult.getExpiresOn() == null ? -1 : accessTokenResult.getExpiresOn().getTime();
        }

        return clazz.cast(creds);
    }

    @Override
    public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // Token caching is on unless the custom property dku.connection.oauth.enableCache is set
        // to false.
        boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);

        // Authorization code flow with PKCE
        return new OAuth2Client.Builder()
                .authorizationEndpoint(params.authorizationEndpoint)
                .tokenEndpoint(params.tokenEndpoint)
                .clientId(params.appId)
                .clientSecret(params.appSecret)
                .scope(params.scope).usePkce(true)
                .proxy(proxySettings)
                .useAccessTokenCache(useCache)
                .build();
    }

    /**
     * Both overloads keep only the access token string and drop the expiry.
     */
    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(authCtx, getProxySettings()).getAccessToken());
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(CredentialResolutionContext ctx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(ctx, getProxySettings()).getAccessToken());
    }

    /**
     * Resolves with no project key.
     */
    public OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings) {
        return getAccessToken(new CredentialResolutionContext(authCtx, null), proxySettings);
    }

    /**
     * Decrypting fields changes this instance in place, so the client secret is clear when the
     * client is built. A DKUSecurityException keeps its code; URI, parse and IO failures become
     * ERR_CONNECTION_INVALID_CONFIG. Both cases are rethrown unchecked.
     */
    public OAuth2Client.AccessTokenResult getAccessToken(CredentialResolutionContext ctx, ProxySettings proxySettings) {

        // decrypt fields so that the OAuth2 client is built with the clear client secret
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        decryptFields(ctx, cryptoService);

        boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);

        logger.info("Exchanging user's refresh token for an access token");
        try {
            OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
            if (credentialsMode == CredentialsMode.PER_USER) {
                return getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oAuth2Client, false);
            } else {
                return oAuth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
            }
        } catch (DKUSecurityException e) {
            throw new CodedRuntimeException(e.getCode(),"Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
        }
    }

    /**
     * Holds the union of the fields for both auth types; the fields of the type not selected stay
     * null or 0.
     */
    static class SerializableDenodoCredentials implements ICredentialsService.BasicCredentialConvertible,
            OAuth2Client.AccessTokenCredentialConvertible {
        public AuthType authType;
        public String user;
        public String password;
        public String accessToken;
        public long accessTokenExpiresOn;

        @Override
        public ICredentialsService.BasicCredential toBasicCredential() {
            return new ICredentialsService.BasicCredential(user, password);
        }

        /**
         * An expiry of -1 means the token server gave no expiry time.
         */
        @Override
        public OAuth2Client.SerializableAccessTokenResult toSerializableAccessTokenResult() {
            return new OAuth2Client.SerializableAccessTokenResult(accessToken, accessTokenExpiresOn);
        }
    }

}
