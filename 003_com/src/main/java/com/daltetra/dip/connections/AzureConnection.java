/*
 * Models an Azure Blob Storage connection, with the account, the auth mode, the secrets and the
 * default container and root all held in the mutable params object. Blob clients and Hadoop or
 * Spark settings are both built from credentials resolved through the inherited resolution
 * methods. The override of getFullyResolvedCredentials_internal turns those credentials into the
 * storage-account type and adds the fast-path SAS token. Variable expansion, encryption and
 * decryption rewrite params fields in place, so every later read sees whatever the last of these
 * steps left.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.connections.ConnectionWithBasicCredential.CredentialResolutionContext;
import com.daltetra.dip.connections.DSSConnection.CredentialsMode;
import com.daltetra.dip.connections.DSSConnection.DkuConnectionParams;
import com.daltetra.dip.connections.FSProviderizableConnection.MetastoreAwareFilesBasedDatasetNamingRule;
import com.daltetra.dip.connections.HDFSConnection.HiveSynchronizationMode;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.fs.AzureBlobDatasetHandler;
import com.daltetra.dip.datasets.fs.AzureBlobModel;
import com.daltetra.dip.datasets.fs.AzureBlobModel.BlobServiceAccountHolder;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Non hierarchical Filesystem (Azure Blob Storage) Connection
 */
public class AzureConnection extends AbstractCloudStorageConnection implements ConnectionWithEncryptedFields, ConnectionWithAzureAuthCredentials {
    
    /**
     * getEndpointSuffix falls back to this when the connection has no dku.endpoint.suffix
     * property; the blob and dfs host names are built on top of it.
     */
    private static final String DEFAULT_ENDPOINT_SUFFIX = "core.windows.net";
    /**
     * Returned by getDefaultAuthScope.
     */
    private static final String DEFAULT_OAUTH_SCOPE = "https://storage.azure.com/.default";
    /**
     * Returned by getDefaultAzureOAuth2AuthorizationScope; offline_access is the standard OAuth
     * scope that asks for a refresh token.
     */
    private static final String DEFAULT_OAUTH_USER_IMPERSONATION_SCOPE = "https://storage.azure.com/user_impersonation offline_access";

    /**
     * Credential type handed out on the resolved path; it adds a separate sasToken to the
     * inherited fields.
     */
    public static class SerializableAzureStorageAccountCredentials extends ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials {
        public String sasToken;

        /**
         * Prefers sasToken and falls back to the inherited sasAuthToken whenever sasToken is null
         * or empty, whatever the auth type; AzureParam's version of this method is stricter.
         */
        public String getSasTokenForFastPath() {
            if (StringUtils.isEmpty(sasToken)) {
                return sasAuthToken;
            } else {
                return sasToken;
            }
        };
    }
    
    /**
     * Auth modes stored in the connection config; AzureParam.getAuthType maps them onto the shared
     * interface enum, with SHARED_KEY becoming KEY.
     */
    public static enum AuthType {
        SHARED_KEY, OAUTH2_APP, ENVIRONMENT, SAS
    }
    
    /**
     * Persisted settings of the connection; getAzureAuth2NonResolvedParams returns this same
     * object as IAzureAuthParams, so in-place edits are visible through it.
     */
    public static class AzureParam extends DkuConnectionParams implements IAzureAuthParams {
        public String storageAccount;
        /**
         * SHARED_KEY is used when the config does not set an auth type.
         */
        public AuthType authType = AuthType.SHARED_KEY; 
        
        /**
         * accessKey, sasAuthToken, sasToken and appSecret are the secret fields that
         * encryptLocalFields and decryptLocalFields rewrite in place.
         */
        public String accessKey;
        public String sasAuthToken;
        public String sasToken;
        
        public String tenantId;
        public String appId;
        public String appSecret;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public boolean refreshTokenRotation;
        
        public String defaultManagedContainer;
        public String defaultManagedPath;
        
        /**
         * A non-blank chcontainer overrides defaultManagedContainer; chroot is appended as the
         * path of the resolved HDFS root.
         */
        public String chcontainer;
        public String chroot;
        
        public String snowflakeStorageIntegration;
        public String snowflakeExternalStageName;
        public String snowflakeExternalStagePath;
        
        public HiveSynchronizationMode metastoreSynchronizationMode = HiveSynchronizationMode.NO_SYNC;
        public String defaultMetastoreDatabase;
        
        /**
         * NONE makes getHadoopConfigForAzureAccess throw and makes getHDFSScheme and
         * getHDFSLocation return null.
         */
        public AzureBlobDatasetHandler.HDFSInterface hdfsInterface = AzureBlobDatasetHandler.HDFSInterface.NONE;
        /**
         * Chooses between the TLS schemes wasbs/abfss and the plain schemes wasb/abfs in
         * getHDFSScheme.
         */
        public boolean useSSL = true;

        public List<CustomDatabaseProperty> dkuProperties = new ArrayList<>();
        public MetastoreAwareFilesBasedDatasetNamingRule namingRule = new MetastoreAwareFilesBasedDatasetNamingRule();

        /**
         * isNotBlank treats whitespace as absent, so a chcontainer of " " falls through to
         * defaultManagedContainer.
         */
        public String getDefaultManagedContainer() {
            return StringUtils.isNotBlank(chcontainer) ? chcontainer : defaultManagedContainer;
        }

        /**
         * The fallback to sasAuthToken applies only in SAS mode; for example, SHARED_KEY with an
         * empty sasToken returns that empty or null sasToken unchanged.
         */
        public String getSasTokenForFastPath() {
            if (StringUtils.isEmpty(sasToken) && authType == AuthType.SAS) {
                return sasAuthToken;
            } else {
                return sasToken;
            }
        };

        @Override
        public ConnectionWithAzureAuthCredentials.AuthType getAuthType() {
            // A null authType fails with a NullPointerException at this switch, before the throw
            // below is reached.
            switch (authType) {
            case SAS: return ConnectionWithAzureAuthCredentials.AuthType.SAS;
            case SHARED_KEY: return ConnectionWithAzureAuthCredentials.AuthType.KEY;
            case OAUTH2_APP: return ConnectionWithAzureAuthCredentials.AuthType.OAUTH2_APP;
            case ENVIRONMENT: return ConnectionWithAzureAuthCredentials.AuthType.ENVIRONMENT;
            }
            throw new IllegalArgumentException("Unhandled auth mode " + authType);
        }

        @Override
        public String getKey() {
            return accessKey;
        }

        @Override
        public String getSasToken() {
            return sasAuthToken;
        }

        @Override
        public String getOauth2TenantId() {
            return tenantId;
        }

        @Override
        public String getOauth2AppId() {
            return appId;
        }

        @Override
        public String getOauth2AppSecret() {
            return appSecret;
        }

        @Override
        public String getOauth2AuthorizationEndpoint() {
            return authorizationEndpoint;
        }

        @Override
        public String getOauth2TokenEndpoint() {
            return tokenEndpoint;
        }

        @Override
        public boolean getRefreshTokenRotation() {
            return refreshTokenRotation;
        }
    }

    /**
     * Labels that name each secret inside the DKUSecretAccessCtx; encryption and decryption of the
     * same field use the same label.
     */
    public static final String FIELD_NAME_ACCESS_KEY = "Access key";
    public static final String FIELD_NAME_SAS_AUTH_TOKEN = "SAS Auth token";
    public static final String FIELD_NAME_SAS_TOKEN = "SAS token";
    public static final String FIELD_NAME_OAUTH2_CLIENT_SECRET = "OAuth2 client secret";
    
    /**
     * Shared mutable state: expansion, encryption and decryption all overwrite its fields.
     */
    public AzureParam params = new AzureParam();
    
    public static final String connectionType = "Azure";
    
    @Override
    public String getType() {
        return connectionType;
    }

    public String getSasTokenForFastPath() {
        return params.getSasTokenForFastPath();
    }
    
    public AzureConnection() {
        
    }
    
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        params.storageAccount = vc.expand(params.storageAccount);
        params.accessKey = vc.expand(params.accessKey);
        params.sasToken = vc.expand(params.sasToken);
        params.tenantId = vc.expand(params.tenantId);
        params.appId = vc.expand(params.appId);
        params.appSecret = vc.expand(params.appSecret);
        params.chcontainer = vc.expand(params.chcontainer);
        params.chroot = vc.expand(params.chroot);
    }
    
    public String getEndpointSuffix(AuthCtx authCtx) {
        // Read from the connection's own dku properties, as resolved for authCtx.
        return getDkuPropertiesAsParams(authCtx).getParam("dku.endpoint.suffix", DEFAULT_ENDPOINT_SUFFIX);
    }

    @Override
    public IAzureAuthParams getAzureAuth2NonResolvedParams() {
        return params;
    }

    /** Decrypts the fields with no user context, as for a copy handed to a job. */
    public void decryptFields(PasswordEncryptionService cryptoService) {
        // The cast picks the overload that takes a CredentialResolutionContext and passes it a
        // null context.
        decryptFields((CredentialResolutionContext) null, cryptoService);
    }

    /** Puts the secrets of this (copied) connection in plain form for the given resolution context. */
    public void fullyResolve(CredentialResolutionContext resolutionContext) throws DKUSecurityException, IOException {
        // Decrypts with the service returned by the inherited getPasswordEncryptionService.
        decryptFields(resolutionContext, getPasswordEncryptionService());
    }

    @Override
    public ProxySettings getProxySettingsFromConnection() {
        return getProxySettings();
    }

    @Override
    public String getDefaultAuthScope() {
        return DEFAULT_OAUTH_SCOPE;
    }

    @Override
    public String getDefaultAzureOAuth2AuthorizationScope() {
        return DEFAULT_OAUTH_USER_IMPERSONATION_SCOPE;
    }

    /**
     * The global setting dku.azureblob.endpointSuffix.pattern comes first, defaulting to "%s."
     * plus the suffix, for example "%s.core.windows.net". Any non-blank
     * dku.endpoint.suffix.pattern property on the connection then overrides it, and when several
     * match, the last one in list order wins.
     */
    private String getEndpointSuffixPattern(AuthCtx authCtx) {
        String globalSuffix = getEndpointSuffix(authCtx);
        String endpointSuffixPattern = ApplicationConfigurator.getParams().getParam("dku.azureblob.endpointSuffix.pattern", "%s." + globalSuffix, false);

        for (CustomDatabaseProperty property: params.dkuProperties) {
            if ("dku.endpoint.suffix.pattern".equals(property.name) && StringUtils.isNotBlank(property.value)) {
                endpointSuffixPattern = property.value;
            }
        }
        return endpointSuffixPattern;
    }

    private String getEndpointSuffixForHadoopFSType(AuthCtx authCtx, String forType) {
        // For forType "dfs" and the default pattern, this yields "dfs.core.windows.net"; a blank
        // pattern yields "", which callers treat as "no account-qualified keys".
        String endpointSuffixPattern = getEndpointSuffixPattern(authCtx);
        if (StringUtils.isBlank(endpointSuffixPattern)) {
            return "";
        } else {
            return String.format(endpointSuffixPattern, forType);
        }
    }

    public BlobServiceAccountHolder getAzureBlobClient(AuthCtx authCtx, ProxySettings proxySettings, boolean useCachedAccessToken) throws DKUSecurityException, IOException {
        // Wraps authCtx in a context whose second argument is null.
        return getAzureBlobClient(new CredentialResolutionContext(authCtx, null), proxySettings, useCachedAccessToken);
    }

    public BlobServiceAccountHolder getAzureBlobClient(CredentialResolutionContext ctx, ProxySettings proxySettings, boolean useCachedAccessToken) throws DKUSecurityException, IOException {
        // A null context is replaced by an empty one so the ctx.authCtx reads below cannot fail.
        ctx = ctx == null ? new CredentialResolutionContext(null, null) : ctx;
        try {
            // Token caching is set on a newly built context rather than on the caller's ctx; the
            // endpoint suffix is still read with the original ctx.authCtx.
            CredentialResolutionContext resolvedCtx = new CredentialResolutionContext(ctx)
                    .withUseTokenCache(useCachedAccessToken);
            SerializableAzureAuthCredentials creds = getFullyResolvedCredentials_fsLike(resolvedCtx, SerializableAzureAuthCredentials.class);
            AzureBlobModel.ConnectionSettings settings = creds.getConnectionSettings(params.storageAccount, getEndpointSuffix(ctx.authCtx), this, resolvedCtx, proxySettings);
            return new BlobServiceAccountHolder(settings); 
        } catch (InvalidKeyException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_AZURE_INVALID_CONFIG,"Failed to generate a connection string", e);
        }
    }

    public BlobServiceAccountHolder getAzureBlobClient(AuthCtx authCtx, ProxySettings proxySettings) throws DKUSecurityException, IOException {
        // Uses the cached access token by default.
        return getAzureBlobClient(authCtx, proxySettings, /* useCachedAccessToken */true);
    }

    public BlobServiceAccountHolder getAzureBlobClient(AuthCtx authCtx, boolean useCachedAccessToken) throws DKUSecurityException, IOException {
        // Uses the connection's own proxy settings.
        return getAzureBlobClient(authCtx, getProxySettings(), useCachedAccessToken);
    }
    
    public BlobServiceAccountHolder getAzureBlobClient(CredentialResolutionContext ctx, boolean useCachedAccessToken) throws DKUSecurityException, IOException {
        return getAzureBlobClient(ctx, getProxySettings(), useCachedAccessToken);
    }

    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        // Both conditions must hold: per-user mode with key or SAS auth returns false, and so does
        // OAuth2 in a mode that is not per-user.
        return credentialsMode == CredentialsMode.PER_USER && params.authType == AuthType.OAUTH2_APP;
    }

    @Override
    public boolean isFSLike() {
        return true;
    }

    @Override
    public boolean isFS() {
        return true;
    }

    @Override
    public List<String> getProviderTypes() {
        return Lists.newArrayList(connectionType);
    }

    @Override
    public boolean allowManagedFolders() {
        // Returns the inherited flag unchanged.
        return allowManagedFolders;
    }

    @Override
    protected List<CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }

    @Override
    public Params getDkuPropertiesAsParams(AuthCtx authCtx) {
        return CustomDatabaseProperty.toParams(getDkuProperties(authCtx));
    }

    @Override
    public boolean mustResolveOnBackend() {
        // Refresh-token rotation alone is enough to force resolution on the backend, whatever the
        // inherited rule says.
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {

        // This check runs only when assertions are enabled; otherwise a class that does not match
        // fails at the cast below.
        assert clazz.isAssignableFrom(SerializableAzureStorageAccountCredentials.class);
        
        SerializableAzureAuthCredentials creds = getFullyResolvedAzureAuthCredentials(ctx);
        // A JSON round trip converts the base credentials into the storage-account subclass,
        // carrying the fields over by name.
        SerializableAzureStorageAccountCredentials azCreds = JSON.parse(JSON.json(creds), SerializableAzureStorageAccountCredentials.class);
        // The fast-path token always comes from the current params, not from the resolved
        // credentials.
        azCreds.sasToken = params.getSasTokenForFastPath();
        return clazz.cast(azCreds);
    }

    public List<CustomDatabaseProperty> getHadoopConfigForAzureAccess(AuthCtx authCtx) throws DKUSecurityException, IOException  {
        // Wraps authCtx in a context whose second argument is null.
        return getHadoopConfigForAzureAccess(new CredentialResolutionContext(authCtx, null));
    }

    /**
     * Builds Hadoop properties whose keys are qualified per account. For example, account "acct"
     * with the default pattern gives WASB the suffix ".acct.blob.core.windows.net", so the key
     * becomes fs.azure.account.key.acct.blob.core.windows.net. A blank pattern leaves the keys
     * unqualified.
     */
    public List<CustomDatabaseProperty> getHadoopConfigForAzureAccess(CredentialResolutionContext ctx) throws DKUSecurityException, IOException  {
        ctx = ctx == null ? new CredentialResolutionContext(null, null) : ctx;
        List<CustomDatabaseProperty> ret = Lists.newArrayList();

        SerializableAzureAuthCredentials creds = getFullyResolvedCredentials_fsLike(ctx, SerializableAzureAuthCredentials.class);
        switch (params.hdfsInterface) {
        case WASB:
            {
                String endpointSuffix = getEndpointSuffixForHadoopFSType(ctx.authCtx, "blob");
                String storageAccountFQDNSuffix = StringUtils.isBlank(endpointSuffix) ? "" : "." + params.storageAccount + "." + endpointSuffix;
                // WASB decides by the configured params.authType, while ABFS below switches on the
                // authType of the resolved credentials.
                if (params.authType == AuthType.SHARED_KEY) {
                    ret.add(new CustomDatabaseProperty("fs.azure.account.key" + storageAccountFQDNSuffix, creds.key, true));
                } else {
                    // Any WASB mode other than shared key stops here, before any property is
                    // returned.
                    throw new NotImplementedException("WASB cannot use SAS or OAuth authentication");
                }
                break;
            }
        case ABFS:
            {
                String endpointSuffix = getEndpointSuffixForHadoopFSType(ctx.authCtx, "dfs");
                String storageAccountFQDNSuffix = StringUtils.isBlank(endpointSuffix) ? "" : "." + params.storageAccount + "." + endpointSuffix;
                // ENVIRONMENT has no case here, so in that mode no auth properties are added and
                // only the common tail properties are appended.
                switch (creds.authType) {
                case KEY:
                    ret.add(new CustomDatabaseProperty("fs.azure.account.auth.type" + storageAccountFQDNSuffix, "SharedKey", false));
                    ret.add(new CustomDatabaseProperty("fs.azure.account.key" + storageAccountFQDNSuffix, creds.key, true));
                    break;
                case SAS:
                    // SAS uses a fixed-token provider class; the last of these properties records
                    // the account-qualified suffix string.
                    ret.add(new CustomDatabaseProperty("fs.azure.account.auth.type" + storageAccountFQDNSuffix, "SAS", false));
                    ret.add(new CustomDatabaseProperty("fs.azure.sas.token.provider.type" + storageAccountFQDNSuffix, "com.daltetra.dip.hadoop.azure.FixedSASTokenProvider", false));
                    ret.add(new CustomDatabaseProperty("fs.azure.sas.fixed.token" + storageAccountFQDNSuffix, creds.sasAuthToken, true));
                    ret.add(new CustomDatabaseProperty("daltetra.fixed.sas.account", storageAccountFQDNSuffix, true));
                    break;
				case OAUTH2_APP:
				    ret.add(new CustomDatabaseProperty("fs.azure.account.oauth2.client.id" + storageAccountFQDNSuffix, creds.oauth2AppId, false));
				    // The client secret is added only when it is non-blank.
				    if (StringUtils.isNotBlank(creds.oauth2AppSecret)) {
				        ret.add(new CustomDatabaseProperty("fs.azure.account.oauth2.client.secret" + storageAccountFQDNSuffix, creds.oauth2AppSecret, true));
				    }
                    // Per-user OAuth either delegates to a remote provider, passing the connection
                    // name and the current access token with its expiry, or hands Hadoop the
                    // user's refresh token and the token endpoint.
                    if (credentialsMode == CredentialsMode.PER_USER) {
                        if (useRemoteCredentialsProvider(ctx.authCtx)) {
                            ret.add(new CustomDatabaseProperty("fs.azure.account.auth.type" + storageAccountFQDNSuffix, "Custom", false));
                            ret.add(new CustomDatabaseProperty("fs.azure.account.oauth.provider.type" + storageAccountFQDNSuffix, "com.daltetra.dip.hadoop.azure.RemoteDSSOAuth2Provider", false));
                            ret.add(new CustomDatabaseProperty("fs.azure.account.oauth2.dss.connection.name" + storageAccountFQDNSuffix, name, false));
                            ret.add(new CustomDatabaseProperty("fs.azure.account.oauth2.access.token" + storageAccountFQDNSuffix, creds.oauth2AccessToken, true));
                            ret.add(new CustomDatabaseProperty("fs.azure.account.oauth2.access.token.expires.on" + storageAccountFQDNSuffix, Long.toString(creds.oauth2AccessTokenExpiresOn), false));
                        } else {
                            ret.add(new CustomDatabaseProperty("fs.azure.account.auth.type" + storageAccountFQDNSuffix, "OAuth", false));
                            ret.add(new CustomDatabaseProperty("fs.azure.account.oauth.provider.type" + storageAccountFQDNSuffix, "org.apache.hadoop.fs.azurebfs.oauth2.RefreshTokenBasedTokenProvider", false));
                            ret.add(new CustomDatabaseProperty("fs.azure.account.oauth2.refresh.token" + storageAccountFQDNSuffix, creds.oauth2RefreshToken, true));
                            ret.add(new CustomDatabaseProperty("fs.azure.account.oauth2.refresh.token.endpoint" + storageAccountFQDNSuffix, creds.oauth2TokenEndpoint, false));
                        }
                    } else {
                        // Outside per-user mode, the app authenticates with its own client
                        // credentials against the token endpoint.
                        ret.add(new CustomDatabaseProperty("fs.azure.account.auth.type" + storageAccountFQDNSuffix, "OAuth", false));
				        ret.add(new CustomDatabaseProperty("fs.azure.account.oauth.provider.type" + storageAccountFQDNSuffix, "org.apache.hadoop.fs.azurebfs.oauth2.ClientCredsTokenProvider", false));
                        ret.add(new CustomDatabaseProperty("fs.azure.account.oauth2.client.endpoint" + storageAccountFQDNSuffix, creds.oauth2TokenEndpoint, false));
				    }
				    break;
                }
                break;
            }
        case NONE:
            // NONE always throws, so this method never returns settings for a connection without
            // an HDFS interface.
            throw new IllegalArgumentException("You must define a HDFS interface for accessing Hadoop." );
        }

        // The tail runs after the auth properties: cache-disabling first, then the SSL mode, then
        // the extra Hadoop conf from the connection properties, which is appended last.
        addDisableCacheIfNeeded(ret, params.dkuProperties);

        // When the process type is unknown, explicitly set the SSL channel mode instead of relying on the default
        if (ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.UNKNOWN) {
            ret.add(new CustomDatabaseProperty("fs.azure.ssl.channel.mode", "Default_JSSE", false));
        }

        addExtraHadoopConf(ret, params.dkuProperties);

        return ret;

    }

    public boolean useRemoteCredentialsProvider(AuthCtx authCtx) {
        // True if any one of the three conditions holds: backend resolution, host resolution, or a
        // private OAuth app.
        return mustResolveOnBackend() || mustResolveOnDSSHost() || isOauthAppPrivate(authCtx, params.getOauth2AppSecret());
    }

    private boolean isOauthAppPrivate(AuthCtx authCtx, String oauth2AppSecret) {
        // Without a client secret the app never counts as private; with one, the app.private
        // property decides and defaults to true.
        if (StringUtils.isNotBlank(oauth2AppSecret)) {
            return getDkuPropertiesAsParams(authCtx).getBoolParam("app.private", true);
        }
        return false;
    }

    public List<CustomDatabaseProperty> getSparkConfigForAzureAccess(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Renames the entries of the newly built list in place; for example,
        // fs.azure.account.key.x becomes spark.hadoop.fs.azure.account.key.x.
        List<CustomDatabaseProperty> ret = getHadoopConfigForAzureAccess(authCtx);
        for (CustomDatabaseProperty cdp : ret) {
            cdp.name = "spark.hadoop." + cdp.name;
        }
        return ret;
    }

    @Override
    public String getHDFSScheme() {
        switch (params.hdfsInterface) {
        case WASB: return params.useSSL ? "wasbs" : "wasb";
        case ABFS: return params.useSSL ? "abfss" : "abfs";
        case NONE: return null;
        default:
            // Not reached for the three current constants; any constant added later would get null
            // here.
            return null;
        }
    }

    public String getHDFSLocation(AuthCtx authCtx) {
        switch (params.hdfsInterface) {
        // Only the host part after the account; for example, "blob.core.windows.net" with the
        // default suffix.
        case WASB: return "blob." + getEndpointSuffix(authCtx);
        case ABFS: return "dfs." + getEndpointSuffix(authCtx);
        case NONE: return null;
        }
        return null;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Each secret gets a context built from authCtx, the connection type and name, and its
        // field label; the same label is used again when decrypting.
        params.accessKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field(FIELD_NAME_ACCESS_KEY).build(), params.accessKey);
        params.sasAuthToken  = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field(FIELD_NAME_SAS_AUTH_TOKEN).build(), params.sasAuthToken);
        params.sasToken  = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field(FIELD_NAME_SAS_TOKEN).build(), params.sasToken);
        params.appSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field(FIELD_NAME_OAUTH2_CLIENT_SECRET).build(), params.appSecret);
    }
    
    @Override
    protected void decryptLocalFields(CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // ctx.secretVisibility and ctx.authCtx are dereferenced, so ctx must be non-null whenever
        // this is called.
        params.accessKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field(FIELD_NAME_ACCESS_KEY).build(), params.accessKey);
        params.sasAuthToken  = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field(FIELD_NAME_SAS_AUTH_TOKEN).build(), params.sasAuthToken);
        params.sasToken  = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field(FIELD_NAME_SAS_TOKEN).build(), params.sasToken);
        params.appSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field(FIELD_NAME_OAUTH2_CLIENT_SECRET).build(), params.appSecret);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean allowManagedDatasets() {
        return allowManagedDatasets;
    }

	@Override
	public String getResolvedHDFSRoot(AuthCtx authCtx, String projectKey) {
	    // Same choice of container as getDefaultManagedContainer: a non-blank chcontainer wins.
	    String container;
	    if (StringUtils.isNotBlank(params.chcontainer)) {
	        container = params.chcontainer;
	    } else {
	        container = params.defaultManagedContainer;
	    }
		switch (params.hdfsInterface) {
		case WASB:
		case ABFS:
		    String location = getHDFSLocation(authCtx);
		    String scheme = getHDFSScheme();
		    return String.format("%s://%s@%s.%s%s", scheme, container, params.storageAccount, location, PathUtils.makeLeadingNoTrailing(StringUtils.defaultIfBlank(params.chroot, "")));
        case NONE:
            return null;
		}
		// Reached only for a constant outside the three handled cases.
		throw new Error("unreachable");
	}
	
	private static final DKULogger logger = DKULogger.getLogger("dku.azure");

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        // The test itself is delegated to the service, which is given this connection.
        return connectionsTestService.testAzure(authCtx, this);
    }
}
