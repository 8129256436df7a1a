/*
 * Describes a BigQuery connection and turns its settings into the objects that reach the service.
 * The settings live in the public params field; the methods here read it and, when decrypting or
 * resolving labels, write back into it. For JDBC access, getConnectionData_NT resolves the Google
 * credentials and, in CUSTOM driver mode, turns them into driver properties; getDriver and
 * getJdbcUrl return null in DRIVERLESS mode. getRestClient and getClient build API clients from
 * the same credentials, plus encryption, timeout, proxy and endpoint settings taken from the
 * custom properties and params. Secret fields are encrypted before storage and decrypted in place
 * before credentials are resolved.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionWithBasicCredential.CredentialResolutionContext;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.BigQuerySQLDialect;
import com.daltetra.dip.sql.bigquery.BigQueryClient;
import com.daltetra.dip.sql.bigquery.BigQueryConstants;
import com.daltetra.dip.sql.bigquery.BigQueryNativeClient;
import com.daltetra.dip.sql.bigquery.EncryptionConfiguration;
import com.daltetra.dip.sql.bigquery.TimeoutSettings;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

import static org.apache.commons.lang.StringUtils.isNotBlank;

/**
 * Every setting is read from the single params instance, so changing a field there changes the
 * URL, credentials and clients built later.
 */
public class BigQueryConnection extends AbstractSQLConnection implements ConnectionWithEncryptedFields, ConnectionWithPerUserOAuth2Credentials, AutoFastPathConnection, ConnectionWithGoogleAuthCredentials {

    public static final String connectionType = "BigQuery";

    /**
     * Extends the generic Google credentials only with the truststore password, which
     * getFullyResolvedCredentials_internal copies from params after resolution.
     */
    public static class SerializableBigQueryCredentials extends SerializableGoogleAuthCredentials {
        public String truststoreSecret;
    }

    public enum BigQueryDriverMode {
        DRIVERLESS, CUSTOM,
    }

    /**
     * A public-field settings holder; the overrides below expose its fields through
     * IGoogleAuth2Params, and getOauth2TokenEndpoint alone derives a value instead of returning a
     * field.
     */
    public static class Params extends AbstractSQLParams implements IGoogleAuth2Params {
        /**
         * Any value other than OAUTH takes the key-pair branches in getConnectionData_NT and
         * getJdbcUrl.
         */
        public AuthType authType = AuthType.KEYPAIR;

        public String projectId;

        public String keyPath;
        public String serviceAccountEmail;

        /**
         * In DRIVERLESS mode getDriver and getJdbcUrl return null and getDisplayableJdbcUrl shows
         * "driver-less"; CUSTOM selects the Simba driver and its JDBC URL.
         */
        public BigQueryDriverMode driverMode = BigQueryDriverMode.DRIVERLESS;
        public String customEndpoint;
        public String universeDomain;
        /**
         * When set, it derives the OAuth token endpoint, adds PrivateServiceConnectUris to the
         * JDBC URL in place of proxy settings, and is passed to the native client.
         */
        public String pscEndpointId;

        // Native client fastpath params
        public boolean useAutoFastPath;
        public String autoFastPathConnection;
        public String autoFastPathConnectionPath;

        public boolean requirePartitionFilter = false;
        public boolean forbidPreviewFallbackToSelect = false;
        public boolean forbidPartitionsWriteToNonPartitionedTable = false;

        /**
         * getResolvedJobLabels overwrites each entry's key and value here with its expanded,
         * sanitized form.
         */
        public List<SimpleKeyValue> jobLabels = new ArrayList<>();

        /**
         * Added to the driver properties only when a proxy is configured and this path is not
         * blank.
         */
        public String truststorePath;
        /**
         * Stored encrypted by encryptLocalFields, decrypted by decryptLocalFields, and copied into
         * the resolved credentials for the SSLTrustStorePwd property.
         */
        public String truststoreSecret;

        // OAuth
        public String oauth2ClientId;
        public String oauth2ClientSecret;
        public String oauth2AuthorizationEndpoint;
        public String oauth2tokenEndpoint;
        public String oauth2Scope;
        public boolean refreshTokenRotation;

        public boolean impersonateServiceAccountAfterInitialAuth = false;
        public String serviceAccountToImpersonateAfterInitialAuth;

        public boolean performWIFTokenExchange = false;
        public String wifPoolProviderIncomingAudience;
        public String wifTokenAudience;
        public String wifTokenEndpoint;

        public Params() {
            super();
            // The constructor replaces the inherited change-detection strategy with
            // USE_LAST_MODIFIED for every new BigQuery connection.
            contentChangeDetectionStrategy = ContentChangeDetectionStrategy.USE_LAST_MODIFIED;
        }

        @Override
        public AuthType getAuthType() {
            return authType;
        }

        @Override
        public String getOauth2ClientId() {
            return oauth2ClientId;
        }

        @Override
        public String getOauth2ClientSecret() {
            return oauth2ClientSecret;
        }

        @Override
        public String getOauth2Scope() {
            return oauth2Scope;
        }

        @Override
        public String getOauth2AuthorizationEndpoint() {
            return oauth2AuthorizationEndpoint;
        }

        @Override
        public String getOauth2TokenEndpoint() {
            if(StringUtils.isNotBlank(pscEndpointId) && StringUtils.isBlank(oauth2tokenEndpoint)) {
                return String.format("https://oauth2-%s.p.googleapis.com/token",pscEndpointId);
            }
            return oauth2tokenEndpoint;
        }

        @Override
        public String getAppSecretContent() {
            // keyPath may hold a file path, inline JSON or a "dku-secret:" reference, so it is
            // returned as the secret content whatever its form.
            return keyPath;
        }

        @Override
        public String getServiceAccountEmail() {
            return serviceAccountEmail;
        }

        @Override
        public String getDefaultOauth2Scope() {
            return "https://www.googleapis.com/auth/bigquery";
        }

        @Override
        public boolean getRefreshTokenRotation() {
            return refreshTokenRotation;
        }

        @Override
        public String getUniverseDomain() {
            return universeDomain;
        }

        @Override
        public boolean isImpersonateServiceAccountAfterInitialAuth() {
            return impersonateServiceAccountAfterInitialAuth;
        }

        @Override
        public String getServiceAccountToImpersonateAfterInitialAuth() {
            return serviceAccountToImpersonateAfterInitialAuth;
        }

        @Override
        public boolean isPerformWIFTokenExchange() {
            return performWIFTokenExchange;
        }

        @Override
        public String getWIFPoolProviderIncomingAudience() {
            return wifPoolProviderIncomingAudience;
        }

        @Override
        public String getWIFTokenAudience() {
            return wifTokenAudience;
        }

        @Override
        public String getWIFTokenEndpoint() {
            return wifTokenEndpoint;
        }
    }

    /**
     * One dialect instance is shared by every BigQuery connection.
     */
    private static final BigQuerySQLDialect dialect = new BigQuerySQLDialect();

    public Params params = new Params();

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
        return connection instanceof GCSConnection;
    }

    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        // Per-user OAuth holds only when both conditions are met; per-user key-pair credentials
        // return false.
        return credentialsMode == CredentialsMode.PER_USER && params.authType == AuthType.OAUTH;
    }

    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws DKUSecurityException, SQLException {

        // Resolves through the SQL-like path, so the result is a SerializableBigQueryCredentials
        // carrying the truststore password.
        SerializableBigQueryCredentials creds = getFullyResolvedCredentials_sqlLike(new CredentialResolutionContext(authCtx, null), SerializableBigQueryCredentials.class);
        // Driver and URL are null in DRIVERLESS mode, so only the properties added below and by
        // fillConnectionData shape that connection.
        SQLConnectionProvider.BigQuerySQLConnectionData cd = new SQLConnectionProvider.BigQuerySQLConnectionData(getType(), getDialect(), this, getDriver(), getJdbcUrl(), getJarsDirectory());
        fillConnectionData(cd);

        // Only the Simba driver receives credential properties. Client secret and tokens pass true
        // as the third argument and the client id passes false.
        if(params.driverMode == BigQueryDriverMode.CUSTOM) {
            if(creds.authType == AuthType.OAUTH) {
                cd.withPropertyIfNotBlank(new CustomDatabaseProperty("OAuthClientId", creds.oauthAppId, false));
                cd.withPropertyIfNotBlank(new CustomDatabaseProperty("OAuthClientSecret", creds.oauthAppSecret, true));
                cd.withPropertyIfNotBlank(new CustomDatabaseProperty("OAuthAccessToken", creds.oauthAccessToken, true));
                cd.withPropertyIfNotBlank(new CustomDatabaseProperty("OAuthRefreshToken", creds.oauthRefreshToken, true));
            } else {
                // For key-pair auth, OAuthType 0 is set when a key is present. A key file path
                // takes priority over inline JSON, and without either, OAuthType 3 is set.
                if(isNotBlank(creds.keyPath) || isNotBlank(creds.keyJsonData)) {
                    cd.withPropertyIfNotBlank(new CustomDatabaseProperty("OAuthType", "0", false));
                    if(isNotBlank(creds.keyEmail)) {
                        cd.withPropertyIfNotBlank(new CustomDatabaseProperty("OAuthServiceAcctEmail", creds.keyEmail, false));
                    }
                    if (isNotBlank(creds.keyPath)) {
                        // The key path is turned into a path on the local machine before it
                        // reaches the driver.
                        String localKeyPath = creds.getLocalKeyPath(this);
                        cd.withPropertyIfNotBlank(new CustomDatabaseProperty("OAuthPvtKeyPath", localKeyPath, false));
                    } else {
                        cd.withPropertyIfNotBlank(new CustomDatabaseProperty("OAuthPvtKey", creds.keyJsonData, true));
                    }
                } else {
                    cd.withPropertyIfNotBlank(new CustomDatabaseProperty("OAuthType", "3", false));
                }
            }
        }

        // Applies in both driver modes; without a proxy the truststore settings are never sent,
        // even if a path is set.
        if(getProxySettings().hasProxy() && StringUtils.isNotBlank(params.truststorePath)) {
            cd.withPropertyIfNotBlank(new CustomDatabaseProperty("SSLTrustStore", params.truststorePath, false));
            cd.withPropertyIfNotBlank(new CustomDatabaseProperty("SSLTrustStorePwd", creds.truststoreSecret, true));
        }

        return cd;
    }

    @Override
    public AbstractSQLParams getParams() {
        return params;
    }

    @Override
    public IGoogleAuth2Params getGoogleAuth2NonResolvedParams() {
        return params;
    }

    @Override
    public ProxySettings getProxySettingsFromConnection() {
        return getProxySettings();
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public BigQuerySQLDialect getDialect() {
        return dialect;
    }

    @Override
    public String getDefaultCatalog() {
        // The project id acts as the catalog used when none is given.
        return params.projectId;
    }

    public BigQueryClient getRestClient(AuthCtx authCtx) throws DKUSecurityException, IOException, SQLException {
        CredentialResolutionContext ctx = new CredentialResolutionContext(authCtx, null);
        SerializableGoogleAuthCredentials creds = getFullyResolvedCredentials(ctx, SerializableGoogleAuthCredentials.class);
        return new BigQueryClient(params.projectId, creds.toGoogleCredentials(ctx, this), getEncryptionConfiguration(), getProxySettings(), getTimeoutSettings(), GoogleUserAgentBuilder.buildWithSpringContext(), buildBaseEndpointURL() + "/bigquery/v2/");
    }

    /**
     * projectKey selects the variables context. Both the job labels and the temporary table
     * location are expanded from it, so a null key uses only connection and user variables.
     */
    public BigQueryNativeClient getClient(AuthCtx authCtx, @Nullable String projectKey) throws IOException, URISyntaxException, DKUSecurityException, SQLException {
        CredentialResolutionContext ctx = new CredentialResolutionContext(authCtx, null);
        SerializableGoogleAuthCredentials creds = getFullyResolvedCredentials(ctx, SerializableGoogleAuthCredentials.class);
        VariablesContext variablesContext = getVariablesContext(authCtx, projectKey);

        return new BigQueryNativeClient(params.projectId, creds.toGoogleCredentials(ctx, this), getEncryptionConfiguration(), getProxySettings(), getTimeoutSettings(), GoogleUserAgentBuilder.buildWithSpringContext(), getResolvedJobLabels(variablesContext),buildBaseEndpointURL(),params.pscEndpointId,params.getUniverseDomain(),getResolvedTemporaryTableLocation(variablesContext));
    }

    /**
     * Takes the first custom property named KMSKeyName; a missing or blank value yields null.
     */
    public @Nullable EncryptionConfiguration getEncryptionConfiguration() {
        String kmsKeyName = getParams().properties.stream()
                .filter(p -> p.name.equals("KMSKeyName"))
                .findFirst()
                .map(p -> p.value)
                .orElse(null);
        if (StringUtils.isNotBlank(kmsKeyName)) {
            EncryptionConfiguration encryptionConfig = new EncryptionConfiguration();
            encryptionConfig.kmsKeyName = kmsKeyName;
            return encryptionConfig;
        } else {
            return null;
        }
    }

    @Override
    String getDriver() {
        if(params.driverMode == BigQueryDriverMode.DRIVERLESS)
            return null;
        return "com.simba.googlebigquery.jdbc42.Driver";
    }

    @Override
    String getJdbcUrl() {
        if(params.driverMode == BigQueryDriverMode.DRIVERLESS)
            return null;

        ProxySettings proxySettings = getProxySettings();
        String base;
        if(params.authType == AuthType.OAUTH) {
            base = String.format("jdbc:bigquery://https://www.googleapis.com/bigquery/v2;OAuthType=2;ProjectId=%s", params.projectId);
        } else {
            base = String.format("jdbc:bigquery://https://www.googleapis.com/bigquery/v2;ProjectId=%s", params.projectId);
        }
        if(isNotBlank(params.pscEndpointId)) {
            return base+getJdbcPscParams();
        } else if (proxySettings.hasProxy()) {
            return base + ProxyUtils.getJdbcUrlProxySettings(proxySettings);
        } else {
            return base;
        }
    }

    /**
     * Builds the PrivateServiceConnectUris fragment; the OAUTH2 entry is appended only for OAuth
     * auth.
     */
    private String getJdbcPscParams() {
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append(";PrivateServiceConnectUris=BIGQUERY=https://bigquery-")
                .append(params.pscEndpointId).append(".p.googleapis.com");
        // The READ_API endpoint is given as host:port, not as a URL
        paramsBuilder.append(",READ_API=bigquerystorage-")
                .append(params.pscEndpointId).append(".p.googleapis.com:443");
        if(params.authType == AuthType.OAUTH) {
            paramsBuilder.append(",OAUTH2=https://oauth2-")
                    .append(params.pscEndpointId).append(".p.googleapis.com");
        }
        return paramsBuilder.toString();
    }

    /**
     * Properties are in seconds and converted to milliseconds in int arithmetic. "Timeout" sets
     * both values first, and "ReadTimeout" and "ConnectionTimeout" then override it because they
     * are applied later. Timeout=30 with ReadTimeout=60 gives read 60000 and connection 30000. A
     * non-numeric value throws NumberFormatException. Values above 2147483 seconds overflow.
     */
    private TimeoutSettings getTimeoutSettings() {
        TimeoutSettings result = new TimeoutSettings();

        Optional<CustomDatabaseProperty> timeout = getParams().properties.stream().filter(p -> p.name.equals("Timeout")).findFirst();
        timeout.ifPresent(p -> {
            result.readTimeoutInMs = Integer.parseInt(p.value) * 1000;
            result.connectionTimeoutInMs = Integer.parseInt(p.value) * 1000;
        });
        Optional<CustomDatabaseProperty> readTimeout = getParams().properties.stream().filter(p -> p.name.equals("ReadTimeout")).findFirst();
        readTimeout.ifPresent(p -> result.readTimeoutInMs = Integer.parseInt(p.value) * 1000);
        Optional<CustomDatabaseProperty> connectionTimeout = getParams().properties.stream().filter(p -> p.name.equals("ConnectionTimeout")).findFirst();
        connectionTimeout.ifPresent(p -> result.connectionTimeoutInMs = Integer.parseInt(p.value) * 1000);

        return result;
    }

    @Override
    protected void decryptLocalFields(CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.oauth2ClientSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("OAuth2 client secret").build(), params.oauth2ClientSecret);
        params.truststoreSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Truststore secret").build(), params.truststoreSecret);
        params.keyPath = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Key path").build(), params.keyPath);
        decryptCustomFields(this, ctx, cryptoService);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings ss) {
        params.oauth2ClientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("OAuth2 client secret").build(), params.oauth2ClientSecret);
        params.truststoreSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Truststore secret").build(), params.truststoreSecret);

        if(isInlineJsonOrSecretReference(params.keyPath)) {
            params.keyPath = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Key path").build(), params.keyPath);
        } // else is a file path

        encryptCustomFields(this, authCtx, cryptoService);
    }

    /**
     * A blank value is neither, so blank key paths are never sent to encryption.
     */
    private static boolean isInlineJsonOrSecretReference(String value) {
        return StringUtils.isNotBlank(value)
                && (ConnectionWithGoogleAuthCredentials.isJson(value) || value.startsWith("dku-secret:"));
    }

    @Override
    String getDisplayableJdbcUrl() {
        if(params.driverMode == BigQueryDriverMode.DRIVERLESS)
            return "driver-less";
        return getJdbcUrl();
    }

    @Override
    public boolean mustResolveOnDSSHost() {
        // BigQuery follows the shared Google-auth rule for resolving on the DSS host.
        return mustResolveGoogleAuthOnDSSHost();
    }

    @Override
    public boolean mustResolveOnBackend() {
        // Refresh token rotation forces backend resolution even when the parent class would not.
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        assert clazz.isAssignableFrom(SerializableBigQueryCredentials.class);
        SerializableGoogleAuthCredentials creds = getResolvedCredential(ctx);
        SerializableBigQueryCredentials bqCreds = (SerializableBigQueryCredentials)JSON.parse(JSON.json(creds), SerializableBigQueryCredentials.class);
        bqCreds.truststoreSecret = params.truststoreSecret;
        return clazz.cast(bqCreds);
    }

    /**
     * Variables come from the Spring-managed service; a null projectKey uses connection and user
     * scope only.
     */
    private VariablesContext getVariablesContext(AuthCtx authCtx, @Nullable String projectKey) {

        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);

        return projectKey != null ? variablesService.getForConnectionAndProjectAndUser(this, authCtx, projectKey) : variablesService.getForConnectionAndUser(this, authCtx);
    }

    private BigQueryNativeClient.TableLocation getResolvedTemporaryTableLocation(VariablesContext variablesContext) {
        // A missing naming rule falls back to a default one. A location is returned only when both
        // the expanded catalog and the schema are non-blank; otherwise the result is null.
        SQLManagedDatasetNamingRule namingRule = params.namingRule == null ? new SQLManagedDatasetNamingRule() : params.namingRule;
        String catalog = variablesContext.expand(namingRule.catalog);
        String schema = variablesContext.expand(namingRule.schemaName);

        if(!StringUtils.isBlank(catalog) && !StringUtils.isBlank(schema)) {
            return new BigQueryNativeClient.TableLocation(catalog, schema);
        } else {
            return null;
        }
    }

    /**
     * Unresolved variables expand to empty strings before sanitizing, and a warning is logged when
     * sanitizing changes a key or value. Collectors.toMap throws IllegalStateException on
     * duplicates, so "Team A" and "team_a" in one list fail because both become "team_a".
     */
    private Map<String, String> getResolvedJobLabels(VariablesContext variablesContext) {
        return params.jobLabels.stream()
                .peek(l -> {
                    String key = variablesContext.expandEmptyIfUnresolved(l.key);
                    l.key = sanitizeJobLabelString(key);
                    if (!l.key.equals(key)) {
                        logger.warnV("Using job label key '%s' instead of '%s'", l.key, key);
                    }
                    String value = variablesContext.expandEmptyIfUnresolved(l.value);
                    l.value = sanitizeJobLabelString(value);
                    if (!l.value.equals(value)) {
                        logger.warnV("Using job label value '%s' instead of '%s'", l.value, value);
                    }
                })
                .collect(Collectors.toMap(l -> l.key, l -> l.value)
                );
    }

    /**
     * Spaces become underscores, the text is lowercased, and any character other than a hyphen,
     * digit, underscore or Unicode lowercase letter is removed; the result is cut to 63
     * characters. "Cost Center!" becomes "cost_center".
     */
    private String sanitizeJobLabelString(String string){
        String sanitizedString = string.replace(' ', '_')
                .toLowerCase()
                .replaceAll("(?U)[^-0-9_\\p{Lower}]", "");
        return sanitizedString.substring(0, Math.min(sanitizedString.length(), 63));
    }

    /**
     * Returns the base URL without any API path; getRestClient appends "/bigquery/v2/", while
     * getClient passes it to the native client unchanged.
     */
    private String buildBaseEndpointURL(){
        // custom endpoint has precedence over default / PSC endpoints
        if(isNotBlank(params.customEndpoint)) return params.customEndpoint;

        // build default / PSC baseURL
        return BigQueryConstants.getBaseEndPoint(params.pscEndpointId, params.universeDomain);
    }

    /**
     * The logger is declared last but is static, so getResolvedJobLabels can use it on any
     * instance.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.bigquery");
}
