/*
 * Describes a SQL Server connection and turns its stored parameters into JDBC connection data,
 * using one of three login modes: Kerberos through a keytab login subject, OAuth2 through an Azure
 * access token, or user and password. getConnectionData_NT first resolves credentials through
 * getFullyResolvedCredentials_internal. It then builds a generic connection data object, which is
 * an anonymous subclass when Kerberos is on, and adds SQL Server properties such as user,
 * password, port, instance, database and accessToken. Access tokens come from getAzureAccessToken:
 * per-user mode exchanges the user's refresh token, and any other mode uses a client credentials
 * grant. The password and client secret are encrypted and decrypted in place inside params, and
 * the dialects are static objects created on first use.
 */
package com.daltetra.dip.connections;

import com.daltetra.common.krb.Krb5KeytabLoginContext;
import com.daltetra.common.krb.Krb5KeytabLoginContextCache;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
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
import com.daltetra.dip.sql.SQLServerSQLDialect;
import com.daltetra.dip.sql.SynapseSQLDialect;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SQLServerConnection extends SimpleSQLDSSConnectionWithBasicCredential
        implements ConnectionWithPerUserOAuth2Credentials, KerberizableConnection, ConnectionWithEncryptedFields {

    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static final long TOKEN_MIN_VALIDITY = 10 * 60 * 1000;

    /**
     * Selects where getJarsDirectory looks for driver jars: MANAGED uses the bundled install
     * directory and CUSTOM uses params.jarsDirectory.
     */
    public static enum SQLServerDriverMode {
        MANAGED, CUSTOM
    }

    /**
     * Recorded in resolved credentials by getFullyResolvedCredentials_internal, which checks
     * Kerberos first, then OAuth2, then falls back to password.
     */
    public static enum AuthType {
        PASSWORD, KERBEROS, OAUTH2,
    }

    /**
     * Filled by getFullyResolvedCredentials_internal, which sets only the fields for the chosen
     * authType, so the others stay null. It is a non-static inner class, so each instance belongs
     * to an enclosing connection.
     */
    public class SerializableSQLServerCredentials implements ICredentialsService.BasicCredentialConvertible {
        public AuthType authType;
        // password-authentication
        public String user, password;
        // oauth2
        public String oauth2RefreshToken;
        public String oauth2AccessToken;


        @Override
        public ICredentialsService.BasicCredential toBasicCredential() {
            // User and password are set only on the PASSWORD path, and even there they are null
            // when no basic credential was found.
            return new ICredentialsService.BasicCredential(user, password);
        }

        public ICredentialsService.OAuth2Credential toOAuth2Credential() {
            // Carries only the access token; the refresh token field is not passed on.
            return new ICredentialsService.OAuth2Credential(oauth2AccessToken);
        }
    }

    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        // Requires per-user credentials and OAuth login. GrantType has exactly these two values,
        // so the grant check fails only when grantType is null.
        return credentialsMode == CredentialsMode.PER_USER &&
                isOAuthLoginEnabled() &&
                (getGrantType() == GrantType.AUTHORIZATION_CODE ||
                        getGrantType() == GrantType.DEVICE_CODE);
    }

    @Override
    public boolean hasRefreshTokenRotation() {
        return (this.params.refreshTokenRotation);
    }

    @Override
    public boolean mustResolveOnBackend() {
        // Refresh token rotation alone forces backend resolution; otherwise the parent class
        // decides.
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    @Override
    public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // decryptFields rewrites params in place, so the client secret handed to the builder below
        // is in its decrypted form.
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        decryptFields(authCtx, cryptoService);

        // The token cache is on unless the property dku.connection.oauth.enableCache is set to
        // false.
        boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);
        String scope = "https://database.windows.net/.default";
        if(credentialsMode == CredentialsMode.PER_USER){
            // In the per user oauth case, append the offline access scope
            // to gain offline access (get a refresh token with the access token). This scope should not be added for the generic oauth case.
            scope += " offline_access";

        }
        // Every endpoint, client id and secret comes from params; only the scope depends on the
        // credentials mode.
        return new OAuth2Client.Builder()
                .authorizationEndpoint(this.params.azureOAuth2AuthorizationEndpoint)
                .tokenEndpoint(this.params.azureOAuth2TokenEndpoint)
                .clientId(this.params.azureOAuthLoginClientId)
                .clientSecret(this.params.azureOAuthLoginClientSecret)
                .scope(scope)
                .proxy(proxySettings)
                .useAccessTokenCache(useCache)
                .build();
    }


    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        // Both overloads wrap the token from getAzureAccessToken. This one goes through the
        // AuthCtx variant, which has no project key.
        return new ICredentialsService.OAuth2Credential(getAzureAccessToken(authCtx, getProxySettings()));
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        return new ICredentialsService.OAuth2Credential(getAzureAccessToken(ctx, getProxySettings()));
    }

    private String getAzureAccessToken(AuthCtx authCtx, ProxySettings proxySettings) {
        // Wraps the auth context in a resolution context whose project key is null.
        return getAzureAccessToken(new CredentialResolutionContext(authCtx,null), proxySettings);
    }

    private String getAzureAccessToken(ConnectionWithBasicCredential.CredentialResolutionContext ctx, ProxySettings proxySettings) {

        // Per-user mode needs the user's own refresh token, while every other mode authenticates
        // as the application itself.
        if (credentialsMode == CredentialsMode.PER_USER) {
            logger.info("Exchanging user's refresh token for an access token");
            try {
                OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
                OAuth2Client.AccessTokenResult result = getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx,
                        oAuth2Client, false);
                return result.getAccessToken();

            } catch (DKUSecurityException e) {
                // Security errors keep their own code, while URI, parse and I/O failures are all
                // reported as an invalid Azure configuration.
                throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token",
                        e);
            } catch (URISyntaxException | ParseException | IOException e) {
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_AZURE_INVALID_CONFIG, "Failed to get OAuth2 access token",
                        e);
            }
        } else {
            // Not per-user: get the access token with the client credentials grant
            boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);
            ExecutorService threadPool = Executors.newFixedThreadPool(1);

            try {
                OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
                // The client credentials grant needs no user, and useCache lets a cached token be
                // reused.
                OAuth2Client.AccessTokenResult accessTokenResult = oAuth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
                return accessTokenResult.getAccessToken();
            } catch (Exception e) {
                // Every failure on this path, including security errors, gets the invalid Azure
                // configuration code.
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_AZURE_INVALID_CONFIG, "Failed to get access token", e);
            } finally {
                threadPool.shutdown();
            }
        }
    }

    public static enum GrantType {
        AUTHORIZATION_CODE,
        DEVICE_CODE ;
    }

    /**
     * Fields persisted for the connection. Kerberos, OAuth and password modes each read their own
     * group of fields.
     */
    public static class Params extends AbstractSQLParamsWithStdFields {
        /**
         * -1 means unset: getConnectionData_NT adds portNumber only when the port is above zero.
         * For example, 1433 becomes the property portNumber=1433, while 0 or -1 adds nothing.
         */
        public int port = -1;
        public String instance;
        public SQLServerDriverMode driverMode = SQLServerDriverMode.MANAGED;
        /**
         * When true, getDialect returns the Synapse dialect instead of the SQL Server one.
         */
        public boolean azureDWH;
        public boolean azureOAuthLoginEnabled;
        public GrantType grantType = GrantType.AUTHORIZATION_CODE;
        public String azureOAuth2AuthorizationEndpoint;
        public String azureOAuth2TokenEndpoint;
        public String azureOAuthLoginClientId;
        public String azureOAuthLoginClientSecret;
        public boolean refreshTokenRotation;


        public boolean kerberosLoginEnabled;
        public String dssPrincipal;
        public String dssKeytabPath;
        /**
         * Passed through a hidden property to the Kerberos hook in getConnectionData_NT, where a
         * non-blank value triggers impersonation.
         */
        public String proxyUserName;


        public boolean useAutoFastPath;
        public String autoFastPathConnection;
        public String autoFastPathConnectionPath;
        public boolean useManagedIdentityForFastPath;
        public boolean useFabricEntraIDForFastPath;

        @Override
        public void expandInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
            super.expandInPlaceAtDAOLevelUsingGlobalContextOnly(vc);
            this.instance = vc.expand(this.instance);
        }
    }

    public @Override Params getParams() {
        return params;
    }
    public Params params = new Params();
    public boolean useManagedIdentityForFastPath() {
        return false;
    }
    public boolean useFabricEntraIDForFastPath() {
        return false;
    }

    public static final String connectionType = "SQLServer";
    public String getType() {
        return connectionType;
    }
    public GrantType getGrantType() {
        return params.grantType;
    }
    public boolean isOAuthLoginEnabled() {
        return params.azureOAuthLoginEnabled;
    }
    public int getPort() {
        return params.port;
    }

    /**
     * Created on first use and shared by every SQLServerConnection instance.
     */
    private static SQLServerSQLDialect dialect;

    private static void initSQLDialect() {
        if (dialect == null) {
            dialect = new SQLServerSQLDialect();
        }
    }

    private static SynapseSQLDialect dwhDialect;

    private static void initDWHDialect() {
        if (dwhDialect == null) {
            dwhDialect = new SynapseSQLDialect();
        }
    }

    /**
     * The return type is SQLServerSQLDialect, so the Synapse dialect returned for azureDWH is used
     * through that type.
     */
    public SQLServerSQLDialect getDialect() {
        if (params.azureDWH) {
            initDWHDialect();
            return dwhDialect;
        } else {
            initSQLDialect();
            return dialect;
        }
    }

    /**
     * MANAGED points to the bundled jdbc-sqlserver directory under the install. CUSTOM returns the
     * user-set directory as is, which may be null.
     */
    String getJarsDirectory() {
        switch (params.driverMode) {
            case MANAGED:
                return DKUApp.getInstallFile("lib", "ivy", "jdbc-sqlserver").getAbsolutePath();
            case CUSTOM:
                return params.jarsDirectory;
            default:
                // Reached only by a mode with no case above; a null driverMode throws a
                // NullPointerException in the switch before this point.
                throw new Error("unreachable");
        }
    }

    protected ConnectionUtils.SQLConnectionType getSQLConnectionType() {
        return ConnectionUtils.SQLConnectionType.SQLSERVER;
    }

    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws SQLException, DKUSecurityException {
        // Credentials are resolved before any connection data is built, so an OAuth token failure
        // stops this method early. creds may be null.
        final SerializableSQLServerCredentials creds = getFullyResolvedCredentials_sqlLike(new CredentialResolutionContext(authCtx, projectKey), SerializableSQLServerCredentials.class);
        // Key of the hidden property that carries the proxy user name to addProxyUserProperties
        // below.
        final String proxyUserNameStashName = "dku.params.proxyUserName";

        // Kerberos needs an anonymous subclass that supplies the login Subject and adds
        // impersonation; other modes use the plain class.
        SQLConnectionProvider.GenericSQLConnectionData cd = isKerberosLoginEnabled()
                ? new SQLConnectionProvider.GenericSQLConnectionData(getSQLConnectionType(), getDialect(), this, getDriver(), getJdbcUrl(), getJarsDirectory()) {
            @Override
            protected Subject getDoAs() throws Exception {
                // The Subject comes from a cached keytab login for the configured principal and
                // keytab path.
                return Krb5KeytabLoginContextCache.get(SQLServerConnection.this.params.dssPrincipal, SQLServerConnection.this.params.dssKeytabPath).getSubject();
            }

            @Override
            protected void addProxyUserProperties(AuthCtx authCtx, Properties props, Map<String, String> hiddenProps, Subject doAs) throws Exception {
                // The proxy user name is read from the hidden properties. When it is blank, no
                // impersonation credential is added.
                String expandedProxyUserName = hiddenProps.get(proxyUserNameStashName);
                if (StringUtils.isNotBlank(expandedProxyUserName)) {
                    props.remove(proxyUserNameStashName);
                    // Impersonates the proxy user on top of the keytab Subject and passes the
                    // result to the driver as gsscredential.
                    props.put("gsscredential", Krb5KeytabLoginContext.getImpersonatedCredential(doAs, expandedProxyUserName));
                }
            }
        } : new SQLConnectionProvider.GenericSQLConnectionData(getSQLConnectionType(), getDialect(), this, getDriver(), getJdbcUrl(), getJarsDirectory());
        fillConnectionData(cd);

        // User and password are sent only in password mode. The password property is built with
        // true, unlike user, marking it as the secret one.
        if (actuallyHasBasicCredential() && creds != null) {
            if (creds.user != null) {
                cd.withProperty(new CustomDatabaseProperty("user", creds.user, false));
            }
            if (creds.password != null) {
                cd.withProperty(new CustomDatabaseProperty("password", creds.password, true));
            }
        }

        if (getPort() > 0) {
            cd.withProperty("portNumber", String.valueOf(getPort()));
        }
        // Stashed as a hidden property so that addProxyUserProperties can read it later.
        cd.withHiddenProperty(proxyUserNameStashName, params.proxyUserName);
        // Instance and database names are sent only when they are not blank.
        cd.withPropertyIfNotBlank("instanceName", params.instance);
        cd.withPropertyIfNotBlank("databaseName", params.db);
        // The OAuth2 token is sent as the accessToken property and flagged like the password.
        if (creds != null && creds.authType == AuthType.OAUTH2) {
            cd.withProperty(new CustomDatabaseProperty("accessToken", creds.oauth2AccessToken, true));
        }

        return cd;
    }

    @Override
    String getDriver() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    @Override
    String getJdbcUrl() {
        if (params.useURL) {
            if (StringUtils.isBlank(params.url)) {
                throw ErrorContext.iae("SQL server connection JDBC URL is not set");
            }
            return params.url;
        } else {
            return "jdbc:sqlserver://" + params.host;
        }
    }

    @Override
    String getDisplayableJdbcUrl() {
        // Prefers displayedUrl only in URL mode and only when it is not blank; otherwise it falls
        // back to getJdbcUrl, which can throw.
        return params.useURL && StringUtils.isNotBlank(params.displayedUrl) ? params.displayedUrl : getJdbcUrl();
    }

    @Override
    public boolean isKerberosLoginEnabled() {
        return params.kerberosLoginEnabled;
    }

    @Override
    public boolean actuallyHasBasicCredential() {
        // Basic credentials apply only when neither Kerberos nor OAuth login is on.
        return !isKerberosLoginEnabled() && !isOAuthLoginEnabled();
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings ignored) {
        // Replaces each secret in params in place with its encrypted form. Each call is tagged
        // with the connection type, name and a field label.
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                        .connection(type, name).field("Password").build(),
                                 params.password);

        params.azureOAuthLoginClientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                        .connection(type, name).field("OAuth2 client secret").build(),
                                                      params.azureOAuthLoginClientSecret);
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(final ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Mirrors encryptLocalFields with the same field labels, gated by the context's secret
        // visibility.
        params.password = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                        .authCtx(ctx.authCtx)
                        .connection(type, name).field("Password").build(),
                                                           params.password);
        params.azureOAuthLoginClientSecret = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                        .authCtx(ctx.authCtx)
                        .connection(type, name).field("OAuth2 client secret").build(),
                                                                              params.azureOAuthLoginClientSecret);
        decryptCustomFields(this, ctx, cryptoService);
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        // Checked only when Java assertions are enabled.
        assert clazz.isAssignableFrom(SerializableSQLServerCredentials.class);
        final SerializableSQLServerCredentials creds = new SerializableSQLServerCredentials();

        // Kerberos wins when both Kerberos and OAuth flags are set, because it is tested first.
        if(isKerberosLoginEnabled()){
            creds.authType = AuthType.KERBEROS;
        } else if(isOAuthLoginEnabled()){
            creds.authType = AuthType.OAUTH2;
            final ExecutorService executorService = Executors.newFixedThreadPool(1);
            try {
                // Any token failure is rethrown as an SQLException, which is one of the checked
                // exceptions this method declares.
                creds.oauth2AccessToken = getAzureAccessToken(ctx, getProxySettings());
            } catch (Exception e) {
                throw new SQLException("OAuth authentication failure", e);
            } finally {
                executorService.shutdown();
            }
        } else {
            creds.authType = AuthType.PASSWORD;
            // Password mode reads the stored basic credential; when none is found, user and
            // password stay null.
            final ICredentialsService.BasicCredential basicCreds = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx);
            creds.user = basicCreds != null ? basicCreds.user : null;
            creds.password = basicCreds != null ? basicCreds.password : null;

        }

        return clazz.cast(creds);
    }

    @Override
    public List<String> getKnownDriverJars() {
        return super.getKnownDriverJarsFromJarsDirectory();
    }

    @Override
    public InfoMessage.InfoMessages canHaveSparkIntegration() {
        // Each incompatible login mode adds its own fatal message, so the result is empty only in
        // password mode.
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        if (isKerberosLoginEnabled()) {
            ret.withFatal(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Kerberos login isn't compatible with direct access from Spark");
        }
        if (isOAuthLoginEnabled()) {
            ret.withFatal(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "OAuth login isn't compatible with direct access from Spark");
        }
        return ret;
    }


    private static Logger logger = Logger.getLogger("dip.connections.sqlserver");

}
