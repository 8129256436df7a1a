/*
 * Connects to SAP HANA over SQL with one of two kinds of login. It uses a stored user and
 * password, or, in per-user credential mode, an OAuth2 access token obtained from the user's
 * refresh token. The password and the OAuth2 client secret are both encrypted and decrypted in
 * place on params. Credential resolution picks its path from authType and credentialsMode, and
 * getConnectionData_NT turns the result into JDBC user and password properties, putting the access
 * token in the password slot with an empty user. Token retrieval decrypts fields, builds an OAuth2
 * client with PKCE and turns checked failures into coded runtime exceptions.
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
import com.daltetra.dip.sql.SAPHANASQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;

public class SAPHANAConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields, ConnectionWithPerUserOAuth2Credentials {
    public final static String connectionType = "SAPHANA";

    public enum AuthType {
        PASSWORD,
        OAUTH2,
    }

    /**
     * The defaults are password auth and port 5480; the OAuth2 fields are only used when authType
     * is OAUTH2.
     */
    public static class Params extends AbstractSQLConnection.AbstractSQLParamsWithStdFields {
        public AuthType authType = AuthType.PASSWORD;
        public int port = 5480;

        public String appId;
        public String appSecret;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String scope;
        public boolean useIdToken;
        public boolean refreshTokenRotation;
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

    /**
     * Static and lazily created, so all HANA connections share one dialect object.
     */
    private static SAPHANASQLDialect dialect;

    @Override
    public SAPHANASQLDialect getDialect() {
        if (dialect == null) {
            dialect = new SAPHANASQLDialect();
        }
        return dialect;
    }

    @Override
    String getDriver() {
        return "com.sap.db.jdbc.Driver";
    }

    @Override
    String getJdbcUrl() {
        return "jdbc:sap://" + params.host + ":" + params.port;
    }

    @Override
    String getDisplayableJdbcUrl() {
        return getJdbcUrl();
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                .connection(type, name).field("Password").build(), params.password);
        params.appSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                .connection(type, name).field("OAuth2 client secret").build(), params.appSecret);
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx).connection(type, name).field("Password").build(), params.password);
        params.appSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx).connection(type, name).field("OAuth2 client secret").build(), params.appSecret);
        decryptCustomFields(this, ctx, cryptoService);
    }

    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        // Token auth needs both OAUTH2 and per-user credentials; OAUTH2 with any other credentials
        // mode matches neither this check nor actuallyHasBasicCredential.
        return credentialsMode == CredentialsMode.PER_USER && params.authType == AuthType.OAUTH2;
    }

    @Override
    public boolean hasRefreshTokenRotation() {
        return params.refreshTokenRotation;
    }

    @Override
    public boolean actuallyHasBasicCredential() {
        return params.authType == AuthType.PASSWORD;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        assert clazz.isAssignableFrom(ICredentialsService.BasicCredential.class);
        // Stays null when neither mode applies, and clazz.cast(null) returns null, so callers
        // receive no credential rather than an error.
        ICredentialsService.BasicCredential creds = null;
        if (actuallyHasBasicCredential()) {
            creds = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx);
        } else if (actuallyHasPerUserOAuth2Credential()) {
            String accessToken = getAccessToken(ctx, getProxySettings());
            // The access token is carried as the password of a basic credential with an empty
            // user, which getConnectionData_NT then maps onto the JDBC properties.
            creds = new ICredentialsService.BasicCredential("", accessToken);
        }
        return clazz.cast(creds);
    }

    @Override
    public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // The access token cache defaults to on and can be turned off with this connection
        // property; PKCE is always requested.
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
        ICredentialsService.BasicCredential creds = getFullyResolvedCredentials_sqlLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey), ICredentialsService.BasicCredential.class);
        // Base connection data and the parent's fill step come first, so the credential properties
        // below are added after anything fillConnectionData set.
        SQLConnectionProvider.SQLConnectionData ret = new SQLConnectionProvider.GenericSQLConnectionData(getType(), getDialect(), this, getDriver(),
                getJdbcUrl(), getJarsDirectory());
        fillConnectionData(ret);

        // A null user or password is skipped rather than sent; in token mode the user is always
        // sent as an empty string and the token as the password.
        if (actuallyHasBasicCredential() && creds != null) {
            if (creds.user != null) {
                ret.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("user", creds.user, false));
            }
            if (creds.password != null) {
                ret.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("password", creds.password, true));
            }
        } else if (actuallyHasPerUserOAuth2Credential() && creds != null) {
            ret.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("user", "", false));
            if (creds.password != null) {
                ret.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("password", creds.password, true));
            }
        }
        return ret;
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(authCtx, getProxySettings()));
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(ctx, getProxySettings()));
    }

    public String getAccessToken(AuthCtx authCtx, ProxySettings proxySettings) {
        // Builds a resolution context with no project key.
        return getAccessToken(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), proxySettings);
    }

    public String getAccessToken(ConnectionWithBasicCredential.CredentialResolutionContext ctx, ProxySettings proxySettings) {
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        // Decryption must happen first so that appSecret is plaintext when the OAuth2 client is
        // built below.
        this.decryptFields(ctx, cryptoService);

        logger.info("Exchanging user's refresh token for an access token");
        try {

            OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);

            // useIdToken is passed on to the shared refresh-token helper, whose result supplies
            // the returned token.
            OAuth2Client.AccessTokenResult result = getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oAuth2Client, params.useIdToken);
            return result.getAccessToken();
        } catch (DKUSecurityException e) {
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.sql.hana");
}
