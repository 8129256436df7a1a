/*
 * Models a SharePoint Online connection and builds the Microsoft Graph client that talks to it.
 * The outer class holds the connection parameters, encrypts and decrypts their secret fields,
 * expands variables in them, and gets OAuth2 access tokens. It picks the client credentials grant,
 * a refresh token or the resource owner password grant from the auth type and the credentials
 * mode. The inner SharePointOnlineClient wraps a GraphServiceClient whose authentication provider
 * calls back into the outer class for tokens and keeps the last one. On top of that it offers
 * site, drive and list lookups, list row writes and deletes through one shared batch state per
 * client, and file reads and buffered uploads. Rows queued through addItemToBatch stay pending
 * until the batch fills or flushListRowsAndRetry runs, so callers end a write with that flush.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.SharePointOnlineFSProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.daltetra.dss.shadelibazure.com.google.gson.JsonElement;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.authentication.IAuthenticationProvider;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.content.BatchRequestContent;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.content.BatchResponseContent;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.content.BatchResponseStep;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.http.GraphServiceException;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.http.HttpMethod;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.http.IHttpRequest;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.httpcore.HttpClients;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.ColumnDefinition;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.DateTimeColumn;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.Drive;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.DriveItem;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.DriveItemCheckinParameterSet;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.DriveItemCopyParameterSet;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.DriveItemUploadableProperties;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.ItemReference;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.ListInfo;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.ListItem;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.NumberColumn;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.Site;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.TextColumn;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.UploadSession;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.options.Option;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.options.QueryOption;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.ColumnDefinitionCollectionPage;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.ColumnDefinitionCollectionRequest;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.DriveCollectionPage;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.DriveCollectionRequest;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.DriveCollectionRequestBuilder;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.DriveItemCollectionPage;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.GraphServiceClient;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.GroupRequest;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.ListCollectionPage;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.ListCollectionRequest;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.ListItemCollectionPage;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.ListItemCollectionRequest;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.ListItemCollectionRequestBuilder;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.ListItemRequest;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.PermissionCollectionRequest;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.SiteCollectionPage;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.SiteCollectionRequest;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.SiteCollectionRequestBuilder;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.tasks.IProgressCallback;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.tasks.LargeFileUploadResult;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.tasks.LargeFileUploadTask;
import com.daltetra.dss.shadelibazure.okhttp3.OkHttpClient;
import com.daltetra.dss.shadelibazure.okhttp3.Request;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Connection settings live in the params field, while the credentials mode, proxy settings, field
 * decryption and property resolution used throughout come from the supertypes. Token acquisition
 * is routed through getAccessToken whichever interface asks for a credential.
 */
public class SharePointOnlineConnection extends DSSConnection implements ConnectionWithEncryptedFields, ConnectionWithPerUserOAuth2Credentials, FSProviderizableConnection, ConnectionWithBasicCredential {
    /* Fields that should be replaced by '*****' when they're included in HTTP URLs
     * that may be dumped in log messages. */
    public static final Map<String, String> QUERY_PARAM_REPLACEMENTS = Map.of(
            "tempauth", "*****"
    );

    /**
     * Default HTTP timeouts in milliseconds, 10000 each. The SharePointOnlineClient constructor
     * overrides each one from the ConnectTimeout, ReadTimeout and WriteTimeout entries of
     * params.properties.
     */
    private static final int SHAREPOINT_CONNECT_TIMEOUT_MILLIS = 10000; // 10s
    private static final int SHAREPOINT_READ_TIMEOUT_MILLIS = 10000; // 10s
    private static final int SHAREPOINT_WRITE_TIMEOUT_MILLIS = 10000; // 10s
    /**
     * Graph error codes compared by testForGraphError, ignoring case, against the code carried
     * inside a GraphServiceException.
     */
    private static final String ERROR_CODE_ITEM_NOT_FOUND = "itemNotFound";
    public static final String ERROR_CODE_ACCESS_DENIED = "accessDenied";
    public static final String ERROR_CODE_INVALID_REQUEST = "invalidRequest";
    /**
     * getType and getProviderTypes return the same literal directly instead of reading this
     * constant.
     */
    public static final String connectionType = "SharePointOnline";

    /***** Utilities **********************************************/

    private static String getMessageWithCausesSafe(Exception e) {
        // Builds the message chain of e and its causes, passing each message through URL redaction
        // with QUERY_PARAM_REPLACEMENTS so that a tempauth query parameter appears masked. Several
        // error paths of the client use it before text reaches a log line or an exception message.
        return ExceptionUtils.getMessageWithCauses(e, m -> UrlRedactionUtils.sanitizeUrlCredentialsAndParams(m, QUERY_PARAM_REPLACEMENTS));
    }

    /**
     * True only when e itself is a GraphServiceException whose error body, inner error and code
     * are all non-null and the code equals errorCode ignoring case. Causes are not inspected, so a
     * GraphServiceException wrapped in another exception gives false.
     */
    private static boolean testForGraphError(Exception e, String errorCode) {
        return e instanceof GraphServiceException gse &&
                (gse.getError() != null &&
                        gse.getError().error != null &&
                        gse.getError().error.code != null &&
                        errorCode.equalsIgnoreCase(gse.getError().error.code));
    }
    /**
     * Returns the inner error message under the same null checks as testForGraphError, and an
     * empty string otherwise. The message can still be null when only the code is set, which
     * StringUtils.containsIgnoreCase treats as no match.
     */
    private static String getGraphErrorMessage(Exception e) {
        if (e instanceof GraphServiceException gse &&
                (gse.getError() != null &&
                        gse.getError().error != null &&
                        gse.getError().error.code != null)) {
            return gse.getError().error.message;
        } else {
            return "";
        }
    }

    /**
     * Recognises a failed check-in on a file that is not checked out: an invalidRequest code whose
     * message contains "not checked out" in any case. checkInFile uses it to log that case at
     * debug level instead of as a warning.
     */
    @VisibleForTesting
    static boolean isNotCheckedOutError(Exception e) {
        return testForGraphError(e, ERROR_CODE_INVALID_REQUEST) && StringUtils.containsIgnoreCase(getGraphErrorMessage(e), "not checked out");
    }

    /***** Inner classes defined below this point  ****************/

    public enum AuthType {
        /**
         * OAUTH2_APP authenticates with the app secret, KEYPAIR with a certificate thumbprint and
         * private key, PASSWORD with username and password through the password grant.
         * buildOAuth2Client, getAccessToken and the credential methods branch on this value.
         */
        OAUTH2_APP,
        PASSWORD,
        KEYPAIR
    }

    /**
     * NONE is the default value of params.contentChangeDetectionStrategy.
     */
    public enum ContentChangeDetectionStrategy {
        NONE, USE_LAST_MODIFIED;
    }

    /**
     * Site holder returned by getSites, getSiteFromUrl and getSiteById. For getSiteFromUrl the
     * name is the path extracted from the URL, e.g. "team/sub", not the name Graph stores for the
     * site.
     */
    public static class CustomSite {
        public String id;
        public String name;
    }

    /**
     * Drive holder filled by getDrives with the Graph drive id and name; getDriveId matches on
     * this name exactly.
     */
    public static class CustomDrive {
        public String id;
        public String name;
    }

    /**
     * List holder from getLists, with both the internal name and the display name copied as Graph
     * returns them; getListId matches on name, not displayName.
     */
    public static class CustomList {
        public String id;
        public String name;
        public String displayName;
    }

    /**
     * Holds the whole connection configuration. decryptLocalFields writes plaintext back into its
     * secret fields and encryptLocalFields writes ciphertext, so the form of appSecret, password
     * and privateKey depends on which ran last.
     */
    public SharePointOnlineParams params = new SharePointOnlineParams();

    @Override
    public String getType() {
        // Returns a fixed literal regardless of the configured auth type.
        return "SharePointOnline";
    }

    /**
     * Returns the DKU properties as a {@link Params} object.
     *
     * @param authCtx the auth context in which to decrypt the property fields
     */
    public Params getDkuPropertiesAsParams(AuthCtx authCtx) {
        // Converts the resolved custom properties into Params. buildOAuth2Client reads
        // dku.connection.oauth.enableCache from it with true as the default when the property is
        // absent.
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(getDkuProperties(authCtx));
    }

    /**
     * Returns the DKU properties as a {@link Params} object.
     *
     * @param ctx the auth & secret visibility context in which field values
     *            should be decrypted/resolved, before being returned, if need
     *            be.
     */
     public Params getDkuPropertiesAsParams(CredentialResolutionContext ctx) {
        // Same conversion, with a context that also carries secret visibility; getAccessToken uses
        // this variant.
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(getDkuProperties(ctx));
     }

    /***********************************/

    public OAuth2Client buildOAuth2Client(AuthCtx authCtx, ProxySettings proxySettings, boolean useCachedAccessToken) throws DKUSecurityException {
        // Endpoints, scopes and client id are taken from params as they stand. getAccessToken
        // decrypts params before building its client; a caller that builds one through
        // buildDefaultOAuth2Client gets whatever form the secret and private key have in params at
        // that moment.
        final String authorizationEndpoint =  params.authorizationEndpoint;
        final String tokenEndpoint = params.tokenEndpoint;
        final String scopes = params.scopes;
        logger.info("Using OAuth2 authorize endpoint: " + authorizationEndpoint);
        logger.info("Using OAuth2 token endpoint: " + tokenEndpoint);

        // The access token cache is on only when both the connection property (default true) and
        // the caller ask for it; e.g. property false and useCachedAccessToken true gives no cache.
        boolean useCache = getDkuPropertiesAsParams(authCtx).getBoolParam("dku.connection.oauth.enableCache", true);
        // PKCE is always enabled, and the proxy settings handed in are passed to the OAuth2 client
        // so token requests use the same proxy as the caller's Graph traffic.
        OAuth2Client.Builder builder = new OAuth2Client.Builder()
                .authorizationEndpoint(authorizationEndpoint)
                .tokenEndpoint(tokenEndpoint)
                .clientId(params.appId)
                .scope(scopes)
                .usePkce(true)
                .proxy(proxySettings)
                .useAccessTokenCache(useCache && useCachedAccessToken);

        // A client secret is attached only for OAUTH2_APP with a non-empty secret, so OAUTH2_APP
        // with an empty secret builds with no client credential. KEYPAIR attaches the certificate
        // instead, and PASSWORD gets neither.
        if (params.authType == AuthType.OAUTH2_APP && StringUtils.isNotEmpty(params.appSecret)) {
            builder.clientSecret(params.appSecret);
        } else if (params.authType == AuthType.KEYPAIR) {
            builder.certificate(params.thumbprint, params.privateKey);
        }
        return builder.build();
    }

    /**
     * Static, so one map is shared by every connection instance in the process; keys come from
     * makeTokenKey.
     */
    private static final Map<String, OAuth2Client.AccessTokenResult> tokenCache = Maps.newHashMap();

    /**
     * Builds unique key for entry in access token cache.
     *
     * The key includes the client secret along with the app ID, so that
     * connections with the same app ID but different client secrets get
     * different entries.
     */
    private static String makeTokenKey(SharePointOnlineParams params, String scope) {
        // The log line prints a placeholder where the secret goes, while the returned key holds
        // the secret in clear. E.g. appId "a1", secret "s" and scope "x" give the key "a1 s x".
        logger.info("Using access token cache key: '" + params.appId + " [client secret] ' " + scope + " (global)");
        return params.appId + " " + params.appSecret + " " + scope;
    }

    @Override
    public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // Delegates with useCachedAccessToken true, so the cache then depends only on the
        // enableCache property.
        return buildOAuth2Client(authCtx, proxySettings, true);
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        // Wraps only the access token string; any refresh token from the result is dropped. The
        // connection's own proxy settings are used.
        return new ICredentialsService.OAuth2Credential(getAccessToken(authCtx, getProxySettings()).getAccessToken());
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(CredentialResolutionContext ctx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(ctx, getProxySettings()).getAccessToken());
    }

    /**
     * Central token acquisition shared by the credential getters,
     * getFullyResolvedCredentials_internal and the Graph client's authentication provider. Fields
     * are decrypted in place first so that the OAuth2 client built next receives plaintext
     * secrets.
     */
    private OAuth2Client.AccessTokenResult getAccessToken(CredentialResolutionContext ctx, ProxySettings proxySettings) {
        logger.infoV("Getting an access token for authorization type: %s", params.authType);
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        decryptFields(ctx, cryptoService);

        try {
            // The client comes from buildOAuth2ClientForTokenRequest with the context's auth
            // context; the enableCache flag is read again because the client credentials grant
            // takes it as an argument.
            OAuth2Client oauth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
            boolean useCache = getDkuPropertiesAsParams(ctx).getBoolParam("dku.connection.oauth.enableCache", true);

            // Per-user mode: PASSWORD uses the password grant, any other type (OAUTH2_APP,
            // KEYPAIR) goes through getAccessTokenFromRefreshTokenAndUpdateIfNeeded. Global mode:
            // PASSWORD again uses the password grant, the others use the client credentials grant
            // with the cache flag.
            if (credentialsMode == CredentialsMode.PER_USER) {
                return switch (params.authType) {
                    case PASSWORD -> getAccessTokenFromFromResourceOwnerPassword(ctx, oauth2Client, false);
                    default       -> getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oauth2Client, false);
                };
            } else {
                return switch (params.authType) {
                    case PASSWORD -> getAccessTokenFromFromResourceOwnerPassword(ctx, oauth2Client, false);
                    default       -> oauth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
                };
            }
        } catch (DKUSecurityException e) {
            // Security errors keep their own code; bad endpoint URIs, token response parse errors
            // and I/O errors all map to the invalid-configuration code. Both paths become
            // unchecked exceptions, which is how the authentication provider's caller sees them.
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
        }
    }

    private OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings) {
        // Wraps the auth context with a null secret visibility, unlike the ctx overload used by
        // the other credential paths.
        return getAccessToken(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), proxySettings);
    }

    private String getUserCredentialRefreshToken(AuthCtx authCtx) {
        // Reads the current user's stored credential for this connection and casts it to a refresh
        // token credential, so a stored credential of another kind fails with ClassCastException.
        // I/O failures become an invalid-configuration error.
        ICredentialsService ics = SpringUtils.getBean(ICredentialsService.class);
        try {
            var credential = (ICredentialsService.OAuthRefreshTokenCredential) ics.getDecryptedCredential_AutoTXN(authCtx, this);
            return credential.refreshToken;
        } catch (IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 refresh token from user's credentials", e);
        }
    }

    /**
     * Serialized parameters of the connection. appSecret, password and privateKey are the three
     * fields this class encrypts and decrypts, and every string field here is replaced by its
     * variable expansion in expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly.
     */
    public static class SharePointOnlineParams extends DSSConnection.DkuConnectionParams {
        public AuthType authType;

        public String tenantId;

        public String appId;
        public String appSecret;

        public String username;
        public String password;

        public String privateKey; // Certificate private key when using KEYPAIR authentication
        public String thumbprint; // Certificate thumbprint when using KEYPAIR authentication

        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String scopes;
        /**
         * Reported by hasRefreshTokenRotation and, through it, makes mustResolveOnBackend return
         * true.
         */
        public boolean refreshTokenRotation;

        public String defaultManagedSite;
        public String defaultManagedDrive;
        public String defaultManagedPath;

        public ContentChangeDetectionStrategy contentChangeDetectionStrategy = ContentChangeDetectionStrategy.NONE;

        /**
         * Connection-level settings read through getDkuPropertiesAsParams, e.g.
         * dku.connection.oauth.enableCache; getDkuPropertiesInternal returns this list itself.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();

        /* The "properties" list contains custom properties for the HTTP client, such as timeouts. */
        public List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();

        public FilesBasedDatasetNamingRule namingRule = new FilesBasedDatasetNamingRule();
    }

    /**
     * Each string parameter is overwritten with its expansion in the global variables context, the
     * secrets included, in whatever form they are stored at that moment.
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
        params.defaultManagedSite = vc.expand(params.defaultManagedSite);
        params.defaultManagedDrive = vc.expand(params.defaultManagedDrive);
        params.defaultManagedPath = vc.expand(params.defaultManagedPath);
    }

    @Override
    public List<String> getProviderTypes() {
        return Lists.newArrayList("SharePointOnline");
    }

    @Override
    public boolean allowManagedFolders() {
        // Returns the inherited flag unchanged.
        return allowManagedFolders;
    }

    @Override
    protected void decryptLocalFields(CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Each of the three secrets is decrypted only if it is in encrypted form, under an access
        // context naming this connection and the field, and written back into params. Other fields
        // are left as they are.
        params.appSecret = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(type, name)
                .field("OAuth2 client secret")
                .build(), params.appSecret);
        params.password = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(type, name)
                .field("Password")
                .build(), params.password);
        params.privateKey = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(type, name)
                .field("Private key")
                .build(), params.privateKey);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        // Uses the same three field labels as decryptLocalFields; the security settings argument
        // is not read.
        params.appSecret = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx)
                .connection(type, name)
                .field("OAuth2 client secret")
                .build(), params.appSecret);
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx)
                .connection(type, name)
                .field("Password")
                .build(), params.password);
        params.privateKey = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx)
                .connection(type, name)
                .field("Private key")
                .build(), params.privateKey);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        // Returns the live list from params, not a copy, so changes made by a caller show up in
        // the connection.
        return params.dkuProperties;
    }

    /**
     * Graph client bound to one auth context and proxy, created by getSharePointOnlineClient. The
     * batch fields are changed without synchronization by addItemToBatch, flushBatch and
     * flushListRowsAndRetry, so one instance drives one batch at a time. close() evicts the pooled
     * HTTP connections.
     */
    public class SharePointOnlineClient implements AutoCloseable {

        private GraphServiceClient<Request> graphClient;
        /**
         * Null only when built through the testing constructor, in which case close() does
         * nothing.
         */
        private final @Nullable OkHttpClient okHttpClient;

        /**
         * Makes close() idempotent.
         */
        private boolean closed;

        /**
         * Token handed to the authentication provider; read and replaced only inside the
         * synchronized getAccessTokenForRequest.
         */
        private OAuth2Client.AccessTokenResult lastAcquiredAccessToken;

        /**
         * Pending Graph batch. It stays null until the first addItemToBatch, and flushBatch
         * replaces it with a batch holding only the steps to retry.
         */
        private BatchRequestContent batchRequestContent = null;

        /**
         * Records what each batch step sent, so flushBatch can re-add a throttled step with the
         * same request, method and body under a new id.
         */
        public class CallStructure {
            private final IHttpRequest request;
            private final HttpMethod method;
            private final ListItem listItem;

            public CallStructure(IHttpRequest request, HttpMethod method, ListItem listItem) {
                this.request = request;
                this.method = method;
                this.listItem = listItem;
            }

            public IHttpRequest getRequest() {
                return request;
            }

            public HttpMethod getMethod() {
                return method;
            }

            public ListItem getListItem() {
                return listItem;
            }
        }

        /**
         * Maps each pending step id to its call. flushBatch removes the ids it got responses for
         * and then sets batchSize from this map's size.
         */
        private Map<String, CallStructure> requestPerId = null;

        /**
         * Count of pending steps; addItemToBatch flushes first once it reaches maxBatchSize.
         */
        private long batchSize = 0;

        /**
         * Both limits are read once in the constructor from application parameters, with defaults
         * of 20 steps per batch and 10 tries. The testing constructor leaves both at 0, so there
         * each add after the first flushes the previous steps, and each flush gets a single
         * attempt.
         */
        private long maxBatchSize;
        private long maxNumberOfTries;

        private static final long ONE_SECOND = 1000;
        /**
         * 10 * 1000 = 10000 ms waited by flushListRowsAndRetry after flushBatch throws, separate
         * from the throttling sleep inside flushBatch.
         */
        private static final long BATCH_RETRY_WAITING_TIME = 10* ONE_SECOND; // In milliseconds

        /**
         * Builds one OkHttp client and one Graph client sharing an authentication provider that
         * asks the outer connection for tokens.
         */
        public SharePointOnlineClient(AuthCtx authCtx, ProxySettings proxySettings) {
            maxBatchSize = ApplicationConfigurator.getParams().getLongParam("dip.sharepointonline.max_batch_size", 20);
            maxNumberOfTries = ApplicationConfigurator.getParams().getLongParam("dip.sharepointonline.max_nb_retries", 10);

            // Graph requests get their bearer token from this provider. It returns an already
            // completed future, so any token refresh runs synchronously on the thread making the
            // request.
            IAuthenticationProvider authProvider = new IAuthenticationProvider() {
                @Override
                public CompletableFuture<String> getAuthorizationTokenAsync(URL requestUrl) {
                    return CompletableFuture.completedFuture(getAccessTokenForRequest(authCtx, proxySettings));
                }
            };

            OkHttpClient okHttpClient = null;
            // Timeouts come from params.properties in milliseconds, each falling back to 10000;
            // e.g. a ReadTimeout property of 60000 gives a one-minute read timeout.
            Params properties = AbstractSQLConnection.CustomDatabaseProperty.toParams(params.properties);
            int connectTimeout = properties.getIntParamOrElse("ConnectTimeout", SHAREPOINT_CONNECT_TIMEOUT_MILLIS);
            int readTimeout = properties.getIntParamOrElse("ReadTimeout", SHAREPOINT_READ_TIMEOUT_MILLIS);
            int writeTimeout = properties.getIntParamOrElse("WriteTimeout", SHAREPOINT_WRITE_TIMEOUT_MILLIS);

            try {
                // The default Graph OkHttp client already carries the authentication provider; its
                // builder is copied and only the timeouts and proxy are changed. TLS setup
                // failures surface as a plain RuntimeException.
                OkHttpClient.Builder clientBuilder = HttpClients.createDefault(authProvider)
                        .newBuilder()
                        .connectTimeout(Duration.ofMillis(connectTimeout))
                        .readTimeout(Duration.ofMillis(readTimeout))
                        .writeTimeout(Duration.ofMillis(writeTimeout));

                // The proxy is applied only when the settings define one.
                if (proxySettings.hasProxy()) {
                    ProxyUtils.applyToOkHttpClient(proxySettings, true, clientBuilder);
                }

                okHttpClient = clientBuilder.build();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                throw new RuntimeException(e);
            }
            this.okHttpClient = okHttpClient;

            // The Graph client is given the same OkHttp instance, so evicting its pool in close()
            // affects the connections the Graph client uses.
            graphClient = GraphServiceClient.builder()
                    .httpClient(okHttpClient)
                    .authenticationProvider(authProvider)
                    .buildClient();
         }

        /***
         * Returns the last acquired access token, acquiring a new one once its
         * soft expiry time has passed. If acquiring a new token fails, the
         * previous one is still returned as long as it has not expired.
         */
        private synchronized String getAccessTokenForRequest(AuthCtx authCtx, ProxySettings proxySettings) {
            // A result with no soft expiry is never refreshed here once held. E.g. soft expiry
            // passed, hard expiry one minute away and the refresh throws: the old token is still
            // returned.
            if (lastAcquiredAccessToken == null || shouldRefreshAccessToken(lastAcquiredAccessToken)) {
                try {
                    lastAcquiredAccessToken = getAccessToken(authCtx, proxySettings);
                } catch (RuntimeException e) {
                    // Keep the old token if the refresh attempt failed as long as it is not yet expired
                    if (lastAcquiredAccessToken == null || hasExpiredAccessToken(lastAcquiredAccessToken)) {
                        // No usable token to fall back on, so the failure reaches the Graph
                        // request.
                        throw e;
                    }
                }
            }
            return lastAcquiredAccessToken.getAccessToken();
        }

        private boolean shouldRefreshAccessToken(OAuth2Client.AccessTokenResult accessTokenResult) {
            // A null soft expiry means the token is never refreshed proactively.
            Instant softExpiry = accessTokenResult.getSoftAccessTokenExpiryTime();
            return softExpiry != null && softExpiry.isBefore(Instant.now());
        }

        private boolean hasExpiredAccessToken(OAuth2Client.AccessTokenResult accessTokenResult) {
            // A null expiry counts as not expired, so such a token is kept whenever refreshes
            // fail.
            return accessTokenResult.getExpiresOn() != null && accessTokenResult.getExpiresOn().toInstant().isBefore(Instant.now());
        }

        /**
         * Builds around an injected Graph client with no OkHttp client, no timeouts and batch
         * limits left at 0.
         */
        @VisibleForTesting
        protected SharePointOnlineClient(GraphServiceClient<Request> graphClient) {
            this.graphClient = graphClient;
            this.okHttpClient = null;
        }

        public GraphServiceClient<Request> getGraphClient() {
            return graphClient;
        }

        /**
         * Evicts the pooled connections only once; further Graph calls through this client would
         * open new connections.
         */
        @Override
        public synchronized void close() {
            if (closed || okHttpClient == null) return;
            closed = true;
            okHttpClient.connectionPool().evictAll();
        }

        /**
         * First page of list items with the caller's value sent as the "expand" query option;
         * later pages come from fetchNextPage.
         */
        public ListItemCollectionPage fetchListItemsPage(String siteId, String listId, String fieldsExpansion) {
            final LinkedList<Option> requestOptions = new LinkedList<>();
            requestOptions.add(new QueryOption("expand", fieldsExpansion));
            return graphClient
                    .sites(siteId)
                    .lists(listId)
                    .items()
                    .buildRequest(requestOptions)
                    .get();
        }

        /**
         * Returns null both for a null page and for the last page, so a paging loop can stop on
         * null.
         */
        public ListItemCollectionPage fetchNextPage(@Nullable ListItemCollectionPage currentPage) {
            if (currentPage == null || currentPage.getNextPage() == null) {
                return null;
            } else {
                return currentPage.getNextPage()
                        .buildRequest()
                        .get();
            }
        }

        /**
         * Lists all sites by delegating with "*". The URL check there gets an empty string, which
         * is not a URL, so the search query runs with "*".
         */
        public List<CustomSite> getSites() throws IOException {
            logger.info("Listing all available SharePoint sites");
            return getSites("*");
        }

        /**
         * Fetches one page of sites to check that Graph is reachable with the current credentials;
         * any failure becomes an IOException carrying the cause messages.
         */
        public void pingSitesEndpoint() throws IOException {
            logger.info("Pinging the SharePoint sites endpoint");
            try {
                SiteCollectionPage sites = graphClient.sites().buildRequest().get();
                List<Site> list = sites.getCurrentPage();
                logger.infoV("Reached SharePoint, list size : %s", list.size());
            } catch (Exception e) {
                logger.error("Couldn't reach SharePoint",e);
                throw new IOException("Couldn't reach SharePoint: " + ExceptionUtils.getMessageWithCauses(e));
            }
        }

        /**
         * Turns the URL's path into a server-relative site path and resolves it through Graph's
         * host:/path site addressing. Returns null when the path is too short, yields no name, or
         * Graph returns a site without an id; Graph errors become SharepointConnectorException.
         */
        public CustomSite getSiteFromUrl(URL url) throws SharepointConnectorException {
            logger.infoV("Searching SharePoint site named %s", url);
            CustomSite site = null;
            StringBuilder siteName = new StringBuilder();
            try {
                // Extracting elements from valid URL
                String host = url.getHost();
                String path = url.getPath();
                // Considering that a site URL is formatted as <host>/<tenant_specific>
                String[] pathTokens = path.split("/");
                // An empty path has fewer than two tokens and returns null. A path of just /sites
                // passes here but yields an empty name below.
                if (pathTokens.length < 2) {
                    logger.infoV("The SharePoint URL does not contain enough segments: %s", pathTokens.length);
                    return site;
                }
                // For a list view URL the last three tokens are dropped. E.g.
                // /sites/team/Lists/Tasks/AllItems.aspx gives six tokens, and the loop runs from
                // index 2 up to 6 - 3 = 3 exclusive, keeping only "team".
                if (pathTokens[pathTokens.length - 1].equalsIgnoreCase("AllItems.aspx")) {
                    // If the SharePoint URL is a list URL, we simply truncate it without rebuilding the url
                    // Considering that a list site URL is formatted as <host>/<tenant_specific>/<site_name>/<list_name>/<path>/AllItems.aspx
                    for (int index = 2; index < pathTokens.length - 3; index++) {
                        siteName.append(pathTokens[index]);
                        siteName.append("/");
                    }
                } else {
                    for (int index = 2; index < pathTokens.length; index++) {
                        siteName.append(pathTokens[index]);
                        siteName.append("/");
                    }
                }
                // Nothing left after the prefix segment, so there is no site to look up.
                if (siteName.isEmpty()) {
                    logger.info("No site name found");
                    return site;
                }
                // Drops the slash appended after the last token, so "team/sub/" becomes
                // "team/sub".
                if (siteName.charAt(siteName.length() - 1) == ('/')) {
                    siteName.deleteCharAt(siteName.length() - 1);
                }
                logger.infoV("Extracted site name from URL: %s", siteName);
                List<Option> requestOptions = new LinkedList<>();
                // Only the id is selected, since that is all the result needs.
                requestOptions.add(new QueryOption("$select", "id"));
                // E.g. host plus ":/" plus "sites" plus "/" plus "team/sub" addresses the site at
                // /sites/team/sub on that host.
                Site siteFound = graphClient.sites().byId(host + ":/" + pathTokens[1] + "/" + siteName).buildRequest(requestOptions).get();
                if (siteFound.id == null) {
                    return site;
                }
                site = new CustomSite();
                site.id = siteFound.id;
                site.name = siteName.toString();
            } catch (Exception e) {
                // invalidRequest means the path does not resolve on this tenant and is reported
                // with Graph's own message. Any other failure gets a generic message built from
                // the redacted exception text.
                if (testForGraphError(e, ERROR_CODE_INVALID_REQUEST)) {
                    String message = getGraphErrorMessage(e);
                    logger.info("URL in site search query was considered invalid: " + message, e);
                    throw new SharepointConnectorException("No site could not be found for this URL on this tenant: " + message);
                }
                String msg = getMessageWithCausesSafe(e);
                logger.error("Error finding site for this URL: " + msg, e);
                throw new SharepointConnectorException("There was a problem finding a site for this URL: " + msg);
            }
            return site;
        }

        /**
         * Returns the provided site string as a URL, if the given string is
         * a URL with HTTP or HTTPS component, or returns {@code null}.
         * @param site the site URL string to check
         * @return the site URL as an {@code URL} object, if the given string is
         * an URL with HTTP or HTTPS component, or {@code null}.
         */
        private static URL tryParseAsHttpUrl(String site) {
            try {
                URL url = new URL(site);
                // Any other scheme, e.g. ftp, and text that is not a URL at all give null, so
                // callers fall back to a name search.
                return ("http".equals(url.getProtocol()) || "https".equals(url.getProtocol()))
                        ? url
                        : null;
            } catch (MalformedURLException ignored) {}
            return null;
        }


        /**
         * True only when the first non-blank path segment is "personal" or "contentstorage" in any
         * case. Blank URLs, blank paths and strings URI.create rejects all give false, so such
         * sites are kept in the results.
         */
        private boolean isInternalSharePointSite(String siteWebURL) {
            if (StringUtils.isBlank(siteWebURL)) {
                return false;
            }
            try {
                URI siteURI = URI.create(siteWebURL);
                if (StringUtils.isBlank(siteURI.getPath())) {
                    return false;
                }
                /*
                SharePoint site web URL can have several types so we are interested by the word right after the host part
                Here are several potential format:
                    - https://*.sharepoint.com/sites/<site_name>
                    - https://*.sharepoint.com/personal/<user>_*_com
                    - https://*.sharepoint.com/contentstorage/CSP_*
                 */
                String firstSegment = Arrays.stream(siteURI.getPath().split("/")).filter(StringUtils::isNotBlank).findFirst().orElse("");
                // Segments are compared without regard to case; e.g. a path /Personal/user_x gives
                // "Personal", which counts as internal.
                return firstSegment.equalsIgnoreCase("personal") || firstSegment.equalsIgnoreCase("contentstorage");
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Tries the input as a site URL first and returns that single site when found. Otherwise,
         * including a URL that resolves to nothing, it runs a Graph site search and collects every
         * page. Exceptions from the URL lookup propagate without falling back to the search.
         */
        public List<CustomSite> getSites(String siteName) throws SharepointConnectorException {
            logger.infoV("Listing SharePoint sites named %s. Try URL pattern first", siteName);
            if (StringUtils.isBlank(siteName)) {
                return new ArrayList<>();
            }
            List<CustomSite> res = new ArrayList<>();
            boolean endsWithAsterisk = siteName.length() > 0 && siteName.charAt(siteName.length() - 1) == '*';
            String siteNameClean = endsWithAsterisk ? siteName.substring(0, siteName.length() - 1) : siteName;
            URL url = tryParseAsHttpUrl(siteNameClean);
            if (url != null) {
                CustomSite matchingSite = getSiteFromUrl(url);
                if (matchingSite != null) {
                    res.add(matchingSite);
                    return res;
                }
            } else {
                logger.infoV("Site %s is not an URL, defaulting to site search", siteName);
            }
            final LinkedList<Option> requestOptions = new LinkedList<>();
            // The search text is sent as given, asterisk included.
            requestOptions.add(new QueryOption("search", siteName));
            try {
                SiteCollectionRequest initialRequest = graphClient.sites()
                        .buildRequest(requestOptions);
                // webUrl has to be selected for the internal-site filter below; name and id fill
                // the result.
                SiteCollectionPage initialPage = initialRequest.select("displayName,webUrl,name,id")
                        .get();
                do {
                    logger.info("New sites page");
                    for (Site site : initialPage.getCurrentPage()) {
                        if (isInternalSharePointSite(site.webUrl)) {
                            // Filtering out personal and content storage sites
                            continue;
                        }
                        CustomSite item = new CustomSite();
                        item.id = site.id;
                        item.name = site.name;
                        res.add(item);
                    }
                    SiteCollectionRequestBuilder nextPage = initialPage.getNextPage();
                    // Paging stops when a page has no next link.
                    initialPage = (nextPage == null) ? null : nextPage
                            .buildRequest()
                            .get();
                } while (initialPage != null);
            } catch (Exception e) {
                // Without permission to search, the caller is told to give a site URL, which uses
                // getSiteFromUrl instead of the search.
                if (testForGraphError(e, ERROR_CODE_ACCESS_DENIED)) {
                    logger.info("Connection does not have permission to search for sites", e);
                    throw new SharepointConnectorException("The connection does not have permission to search for sites - a site URL must be specified.");
                }
                String msg = getMessageWithCausesSafe(e);
                logger.error("Couldn't list sites: " + msg, e);
                throw new SharepointConnectorException("Could not list sites for the connection; " + msg);
            }
            logger.infoV("%d sites found with names matching '%s'", res.size(), siteName);
            return res;
        }

        /**
         * Returns null for any failure, logging it, instead of throwing.
         */
        public String getSiteName(String siteId) {
            logger.infoV("Searching site name from id %s", siteId);
            try {
                Site site = graphClient.sites(siteId)
                        .buildRequest()
                        .get();
                logger.infoV("Site name is '%s'", site.name);
                return site.name;
            } catch (Exception e) {
                logger.errorV(e, "Couldn't get site name for site '%s'", siteId);
                return null;
            }
        }

        /**
         * Unlike getSiteName, failures throw with a redacted message.
         */
        public CustomSite getSiteById(String siteId) throws SharepointConnectorException {
            logger.infoV("Searching site from id %s", siteId);
            try {
                Site site = graphClient.sites(siteId)
                        .buildRequest()
                        .get();
                logger.infoV("Site name is '%s'", site.name);
                CustomSite returnSite = new CustomSite();
                returnSite.name = site.name;
                returnSite.id = site.id;
                return returnSite;
            } catch (Exception e) {
                String msg = getMessageWithCausesSafe(e);
                logger.errorV(e, "Couldn't get site for site id '%s': %s", siteId, msg);
                throw new SharepointConnectorException("There was a problem retrieving this site: " + msg);
            }
        }

        /**
         * Same URL-first approach as getSites, but the search returns the id of the first site
         * whose name equals the input exactly, case-sensitive. Returns null when no page has such
         * a site.
         */
        public String getSiteId(String siteNameOrUrl) throws SharepointConnectorException {
            logger.infoV("Getting site id for '%s', try URL pattern first", siteNameOrUrl);
            URL url = tryParseAsHttpUrl(siteNameOrUrl);
            if (url != null) {
                CustomSite site = getSiteFromUrl(url);
                if (site != null) {
                    logger.infoV("Site id of '%s' is %s", siteNameOrUrl, site.id);
                    return site.id;
                }

            } else {
                logger.infoV("Site %s is not an URL, defaulting to site search", siteNameOrUrl);
            }
            final LinkedList<Option> requestOptions = new LinkedList<>();
            requestOptions.add(new QueryOption("search", siteNameOrUrl));
            try {
                SiteCollectionRequest initialRequest = graphClient.sites()
                        .buildRequest(requestOptions);
                SiteCollectionPage initialPage = initialRequest.get();
                do {
                    logger.info("New sites page");
                    for (Site site : initialPage.getCurrentPage()) {
                        // Matches on the site name; a display name alone does not match.
                        if (StringUtils.equals(site.name, siteNameOrUrl)) {
                            logger.infoV("Site id of '%s' is %s", siteNameOrUrl, site.id);
                            return site.id;
                        }
                    }
                    SiteCollectionRequestBuilder nextPage = initialPage.getNextPage();
                    initialPage = (nextPage == null) ? null : nextPage
                            .buildRequest()
                            .get();
                } while (initialPage != null);
            } catch (Exception e) {
                if (testForGraphError(e, ERROR_CODE_ACCESS_DENIED)) {
                    logger.info("Connection does not have permission to search for sites", e);
                    throw new SharepointConnectorException("The connection does not have permission to search for sites - a site URL must be specified.");
                }
                String msg = getMessageWithCausesSafe(e);
                logger.error("Couldn't list sites: " + msg, e);
                throw new SharepointConnectorException("Could not list sites for the connection; " + msg);
            }
            logger.infoV("No site corresponding to '%s' was found", siteNameOrUrl);
            return null;
        }

        /**
         * getDrives stops at the first drive with this exact name, so the filter finds it as the
         * last element. If none matches, or listing fails, the result is null.
         */
        public String getDriveId(String siteId, String driveName) {
            logger.infoV("Getting drive id for '%s' on site %s", driveName, siteId);
            String driveId = getDrives(siteId, driveName).stream()
                    .filter(drive -> drive.name.equals(driveName))
                    .findFirst()
                    .map(drive -> drive.id)
                    .orElse(null);
            logger.infoV("Drive id for '%s' on site %s is %s", driveName, siteId, driveId);
            return driveId;
        }

        /**
         * Returns null for any failure, logging it.
         */
        public String getDriveName(String siteId, String driveId) {
            logger.infoV("Searching drive name from id %s on site %s", driveId, siteId);
            try {
                Drive drive = graphClient.sites(siteId).drives(driveId).buildRequest().get();
                logger.infoV("Drive name is '%s'", drive.name);
                return drive.name;
            } catch (Exception e) {
                logger.error("Couldn't list sites", e);
                return null;
            }
        }

        public List<CustomDrive> getDrives(String siteId) {
            return getDrives(siteId, null);
        }

        /**
         * With a name, returns the drives seen up to and including the first match, not only the
         * match; with null, every drive on the site. A null or empty site id returns an empty list
         * without a request.
         */
        public List<CustomDrive> getDrives(String siteId, String driveName) {
            if (driveName == null) {
                logger.infoV("Listing all SharePoint drives for site %s", siteId);
            } else {
                logger.infoV("Listing SharePoint drives named '%s' on %s", driveName, siteId);
            }
            List<CustomDrive> res = new ArrayList<>();
            if (siteId == null || siteId.isEmpty()) {
                logger.info("Requesting drives from empty site ID");
                return res;
            }
            try {
                DriveCollectionRequest initialRequest = graphClient.sites(siteId).drives()
                        .buildRequest();
                DriveCollectionPage initialPage = initialRequest.get();
                do {
                    for (Drive drive : initialPage.getCurrentPage()) {
                        CustomDrive item = new CustomDrive();
                        item.id = drive.id;
                        item.name = drive.name;
                        res.add(item);
                        // Early return as soon as the named drive appears; later pages are not
                        // fetched.
                        if (driveName != null && driveName.equals(drive.name)) {
                            logger.infoV("Drive '%s' found", driveName);
                            return res;
                        }
                    }
                    DriveCollectionRequestBuilder nextPage = initialPage.getNextPage();
                    initialPage = (nextPage == null) ? null : nextPage
                            .buildRequest()
                            .get();
                } while (initialPage != null);
            } catch (Exception e) {
                // Errors are logged and whatever was gathered so far is returned, possibly empty,
                // so a failure looks like a shorter result.
                logger.errorV(e, "couldn't list drives for siteId %s", siteId);
            }
            logger.infoV("%d drives found on site %s", res.size(), siteId);
            return res;
        }

        /**
         * Matches the list's internal name exactly, case-sensitive, across all pages. Returns null
         * for an empty name or site id or when nothing matches; Graph failures become IOException.
         */
        public String getListId(String siteId, String listName) throws IOException {
            logger.infoV("Getting lists id for list %s on %s", listName, siteId);
            if (listName == null || listName.isEmpty()) {
                logger.info("Requesting list with empty name");
                return null;
            }
            if (siteId == null || siteId.isEmpty()) {
                logger.info("Requesting lists from empty site name");
                return null;
            }
            try {
                ListCollectionRequest initialRequest = graphClient.sites(siteId)
                        .lists()
                        .buildRequest();
                ListCollectionPage initialPage = initialRequest.get();
                do {
                    for (com.daltetra.dss.shadelibazure.com.microsoft.graph.models.List sharePointList : initialPage.getCurrentPage()) {
                        // StringUtils.equals treats two nulls as equal, but listName is non-empty
                        // here, so a list with a null name never matches.
                        if (StringUtils.equals(listName, sharePointList.name)) {
                            logger.infoV("Found matching list with id %s", sharePointList.id);
                            return sharePointList.id;
                        }
                    }
                    ListCollectionRequestBuilder nextPage = initialPage.getNextPage();
                    initialPage = (nextPage == null) ? null : nextPage
                            .buildRequest()
                            .get();
                } while (initialPage != null);
            } catch (Exception e) {
                logger.error("couldn't list the SharePoint lists", e);
                throw new IOException("Error while getting lists: " + ExceptionUtils.getMessageWithCauses(e));
            }
            logger.infoV("Did not found any list named %s on siteId %s", listName, siteId);
            return null;
        }

        /**
         * Collects every list on the site across all pages; an empty site id returns an empty list
         * without a request, and Graph failures throw with a redacted message.
         */
        public List<CustomList> getLists(String siteId) throws SharepointConnectorException {
            logger.infoV("Getting lists for siteId %s", siteId);
            List<CustomList> lists = new ArrayList<>();
            if (siteId == null || siteId.isEmpty()) {
                logger.info("Requesting lists from empty site ID");
                return lists;
            }
            try {
                ListCollectionRequest initialRequest = graphClient.sites(siteId)
                        .lists()
                        .buildRequest();
                ListCollectionPage initialPage = initialRequest.get();

                do {
                    for (com.daltetra.dss.shadelibazure.com.microsoft.graph.models.List sharePointList : initialPage.getCurrentPage()) {
                        CustomList list = new CustomList();
                        list.id = sharePointList.id;
                        list.name = sharePointList.name;
                        list.displayName = sharePointList.displayName;
                        lists.add(list);
                    }
                    ListCollectionRequestBuilder nextPage = initialPage.getNextPage();
                    initialPage = (nextPage == null) ? null : nextPage
                            .buildRequest()
                            .get();
                } while (initialPage != null);
            } catch (Exception e) {
                String errorMessages = getMessageWithCausesSafe(e);
                logger.error("Couldn't list all the SharePoint lists: " + errorMessages, e);
                throw new SharepointConnectorException("Error while getting lists: " + errorMessages);
            }
            logger.infoV("Found %s lists for siteId %s", lists.size(), siteId);
            return lists;
        }

        /**
         * Returns the column definitions of the first page Graph sends back for the list.
         */
        public List<ColumnDefinition> getAllListColumns(String siteId, String listId) {
            ColumnDefinitionCollectionRequest initialRequest = graphClient.sites(siteId).lists(listId).columns().buildRequest();
            ColumnDefinitionCollectionPage columnsPage =  initialRequest.get();
            List<ColumnDefinition> columnsList = columnsPage.getCurrentPage();
            return columnsList;
        }

        /**
         * Fetches the list resource itself, without its items.
         */
        public com.daltetra.dss.shadelibazure.com.microsoft.graph.models.List getListMetadata(String siteId, String listId) {
            return graphClient.sites(siteId).lists(listId).buildRequest().get();
       }

 
        /**
         * Each column is posted on its own. A failure is logged and the loop moves to the next
         * column, so the caller is not told which columns were created.
         */
        public void createMissingColumns(String siteId, String listId, List<SchemaColumn> missingSharePointColumns) {
            for (SchemaColumn missingSharePointColumn : missingSharePointColumns) {
                logger.info("Creating column " + missingSharePointColumn.getName() + " on list " + listId);
                Type dssType = missingSharePointColumn.getType();

                ColumnDefinition columnDefinition = new ColumnDefinition();
                columnDefinition.description = null;
                columnDefinition.enforceUniqueValues = false;
                columnDefinition.hidden = false;
                columnDefinition.indexed = false;
                columnDefinition.name = missingSharePointColumn.getName();

                // Numeric types map to a number column, temporal types to a dateTime column with
                // format dateOnly only for DATEONLY, and all other types to a single-line text
                // column of at most 255 characters.
                if (dssType.isNumeric()) {
                    NumberColumn number = new NumberColumn();
                    columnDefinition.number = number;
                } else if (dssType.isTemporal()) {
                    DateTimeColumn dateTime = new DateTimeColumn();
                    dateTime.format = (dssType == Type.DATEONLY) ? "dateOnly" : "dateTime";
                    columnDefinition.dateTime = dateTime;
                } else if (dssType.getName() == "string") {
                    TextColumn text = new TextColumn();
                    text.allowMultipleLines = false;
                    text.appendChangesToExistingText = false;
                    text.linesForEditing = 0;
                    text.maxLength = 255;
                    columnDefinition.text = text;
                } else {
                    TextColumn text = new TextColumn();
                    text.allowMultipleLines = false;
                    text.appendChangesToExistingText = false;
                    text.linesForEditing = 0;
                    text.maxLength = 255;
                    columnDefinition.text = text;
                }

                try {
                    graphClient.sites(siteId).lists(listId).columns().buildRequest().post(columnDefinition);
                } catch (Exception e) {
                    logger.error("Error while adding column " + missingSharePointColumn.getName(), e);
                }
            }
        }

        /**
         * Counts items by walking every page. Each item carries only its ID field, so the transfer
         * stays small whatever the row width.
         */
        public long getListLength(String siteId, String listId) {
            logger.info("getListLength for siteId=" + siteId + " listId=" + listId);

            final LinkedList<Option> requestOptions = new LinkedList<>();
            requestOptions.add(new QueryOption("expand", "fields(select=ID)")); // Only fetching an ID field to avoid transfers

            ListItemCollectionRequest req = graphClient.sites(siteId)
                    .lists(listId)
                    .items()
                    .buildRequest(requestOptions);

            ListItemCollectionPage page = req.get();

            // E.g. pages of 200, 200 and 37 items add up to 437.
            long listLength = 0L;
            do {
                listLength += page.getCurrentPage().size();
                ListItemCollectionRequestBuilder nextPage = page.getNextPage();
                page = (nextPage == null) ? null : nextPage
                        .buildRequest()
                        .get();
            } while (page != null);

            return listLength;
        }

        /**
         * Posts one item right away. On failure it returns null, logs the error and logs the row
         * content at debug level only.
         */
        public ListItem putRow(String siteId, String listId, ListItem row) throws InterruptedException {
            ListItem listItem = null;
            try {
                listItem = graphClient.sites(siteId)
                        .lists(listId)
                        .items()
                        .buildRequest()
                        .post(row);
            }  catch (Exception e) {
                logger.error("Error on putRow " + ExceptionUtils.getMessageWithCauses(e), e);
                logger.debug("Row content : " + row.toString());
            }
            return listItem;
        }

        /***
         * Call this method to add a row to the SharePoint list batch instead of sending it to be inserted immediately.
         * @param siteId The site id where the list is
         * @param listId The list where-to row should be added
         * @param row the row to add
         * @throws Exception
         */
        public void batchPutRow(String siteId, String listId, ListItem row) throws Exception {

            // The collection request only serves as a template for the batch step; nothing is sent
            // until the batch fills or is flushed.
            ListItemCollectionRequest thisRow = graphClient.sites(siteId).lists(listId)
                    .items()
                    .buildRequest();

            addItemToBatch(thisRow, HttpMethod.POST, row);
        }

        /***
         * Flushes the pending batch, retrying up to maxNumberOfTries times, then starts a new empty batch.
         * Throws if some rows could not be processed.
         * @throws Exception
         */
        public void flushListRowsAndRetry() throws Exception {
            // E.g. with the default 10 tries, a batch in which two steps keep getting 429 is
            // re-posted up to 10 times, each flushBatch sleeping at least 5 seconds, and then the
            // exception below reports the two rows.
            if (batchSize == 0) {
                return;
            }
            logger.info("Batch flushing " + batchSize + " rows in SharePoint list");
            boolean tryAgain = true;
            long numberOfTries = 0;
            while (tryAgain) {
                tryAgain = false;
                try {
                    // If the batch post itself throws, batchRequestContent and batchSize are
                    // unchanged, so the next try re-posts the same steps.
                    flushBatch();
                } catch (Exception e) {
                    // Failures of the HTTP call itself are not retried. Reaching the try limit
                    // ends the loop, and the pending steps are reported by the check below.
                    if (e.getMessage().contains("Error during http request")) {
                        // Errors of the HTTP request itself are not retried
                        logger.warn("Error while flushing the batch: " + ExceptionUtils.getMessageWithCauses(e), e);
                        logger.info("Batch " + batchSize + " items long. Not retrying.");
                        numberOfTries = maxNumberOfTries;
                    } else {
                        logger.error("Error while flushing the batch: " + ExceptionUtils.getMessageWithCauses(e), e);
                        logger.info("Attempt #" + numberOfTries + ". Waiting 10s to retry");
                        // This fixed wait applies when flushBatch throws. Throttled steps in a
                        // call that returned are delayed by flushBatch itself.
                        Thread.sleep(BATCH_RETRY_WAITING_TIME);
                    }
                }

                numberOfTries += 1;
                // Retries only while tries remain and steps are pending. flushBatch keeps 429 and
                // 400 steps pending and drops steps that failed with other statuses, so those
                // never cause a retry.
                if (numberOfTries < maxNumberOfTries && batchSize > 0 ) {
                    tryAgain = true;
                }
            }
            // Throws with the pending steps left in the batch state, so a later flush sends them
            // again.
            if (batchSize > 0) {
                logger.error("There are " + batchSize + " rows that could not be uploaded to Sharepoint list");
                throw new Exception("Could not process the SharePoint list");
            }

            // The batch state is reset only after every pending step was sent. The next
            // addItemToBatch then starts from an empty batch.
            batchRequestContent = new BatchRequestContent();
            batchSize = 0;
            requestPerId = new HashMap<>();
        }

        /**
         * Creates the batch state on first use, flushes first when the batch is already full, then
         * appends the step. E.g. with maxBatchSize 20 the 21st call sends the first 20 before
         * queuing itself; if that flush throws, the new item is not added.
         */
        public void addItemToBatch(IHttpRequest listItemRequest, HttpMethod method, ListItem listItem) throws Exception {
            if (batchRequestContent == null ) {
                batchRequestContent = new BatchRequestContent();
                batchSize = 0;
                requestPerId = new HashMap<>();
            }
            String requestId = null;
            if (batchSize >= maxBatchSize) {
                flushListRowsAndRetry();
            }

            if (listItem == null) {
                // DELETE steps have no body, so the overload without a list item is used when
                // listItem is null.
                requestId = batchRequestContent.addBatchRequestStep(listItemRequest, method);
            } else {
                requestId = batchRequestContent.addBatchRequestStep(listItemRequest, method, listItem);
            }
            // The step id is remembered with its call so flushBatch can map each response back to
            // it.
            requestPerId.put(requestId, new CallStructure(listItemRequest, method, listItem));
            batchSize += 1;
        }

        /**
         * Posts the whole pending batch and sorts each step response: 429 and 400 go into a fresh
         * batch for retry, other statuses of 400 and above are logged and dropped, and the rest
         * count as successes. batchSize is then set from the entries left in requestPerId.
         */
        public void flushBatch() throws InterruptedException {
            BatchResponseContent batchResponse = graphClient.batch().buildRequest().post(batchRequestContent);
            List<BatchResponseStep<JsonElement>> responses = batchResponse.responses;
            BatchRequestContent nextBatchRequestContent = new BatchRequestContent();
            long errors = 0;
            long errors429 = 0;
            long successes = 0;
            // The throttling delay starts at 5 seconds and grows to the largest Retry-After among
            // re-queued steps; e.g. Retry-After values 3 and 12 give a 12-second sleep.
            int delaySecs = 5;
            for (BatchResponseStep<JsonElement> response : responses) {
                if (response.status >= 400) {
                    errors += 1;
                    // A 400 status is retried the same way as 429 and counted under errors429.
                    if (response.status == 429 || response.status == 400 ) {
                        errors429 +=1;
                        CallStructure callStructure = requestPerId.get(response.id);
                        // Need to readd the request to the queue and re-issue it
                        HttpMethod method = callStructure.getMethod();
                        ListItem listItem = callStructure.getListItem();
                        String newAttemptId = null;
                        // The retry reuses the original request, method and body, so the re-sent
                        // step differs only in its id.
                        if (listItem == null) {
                            newAttemptId = nextBatchRequestContent.addBatchRequestStep(callStructure.getRequest(), method);
                        } else {
                            newAttemptId = nextBatchRequestContent.addBatchRequestStep(callStructure.getRequest(), method, listItem);
                        }
                        logger.warn("Error " + response.status + ", pushing request " + response.id + " in batch list as id " + newAttemptId);
                        // The same CallStructure goes under the new id, so a later round can
                        // re-queue it again.
                        requestPerId.put(newAttemptId, requestPerId.get(response.id));
                        if (response.headers.containsKey("Retry-After")){
                            // Parsed with Integer.parseInt, so only a whole number of seconds is
                            // read; any other header form throws NumberFormatException out of
                            // flushBatch.
                            int retryAfter = Integer.parseInt(response.headers.get("Retry-After"));
                            if (retryAfter > delaySecs) {
                                delaySecs = retryAfter;
                            }
                        }
                    } else {
                        // Other errors, e.g. 404 or 500, are logged with the response body and the
                        // original call and are not retried.
                        logger.error("Error " + response.status + " on batch operation id " + response.id + " body=" + response.body);
                        CallStructure callStructure = requestPerId.get(response.id);
                        logger.error("Failed on request: " + callStructure.getRequest() + " method: " + callStructure.getMethod()+ " list item: " + String.valueOf(callStructure.getListItem()));
                    }
                } else {
                    successes += 1;
                }
                // Runs for every response, successful or not, so the old id never stays in the
                // map.
                requestPerId.remove(response.id);
            }
            // The batch is replaced as a whole, so steps that succeeded or failed for good are not
            // sent again.
            batchRequestContent = nextBatchRequestContent;
            batchSize = requestPerId.size();
            if (batchSize > 0) {
                logger.info("Remaining size batch for next loop: " + batchSize);
            }
            if (errors > 0 || errors429 > 0) {
                logger.info(errors + " errors, "+ errors429 + " e429, " + successes + " successes");
            }
            // Sleeps once per flush, and only when at least one step was re-queued.
            if (errors429 > 0) {
                logger.warn(String.format("Sleeping for %d seconds", delaySecs));
                Thread.sleep(delaySecs * 1000L);
            }
        }

        public String deleteList(String siteId, String listId) throws Exception {
            // Returns the display name that recreateList reuses; any failure is logged and
            // rethrown as is.
            String previousListName = null;
            // The display name is read before deleting, so recreateList can give the new list the
            // same name. If reading or deleting fails, the error is logged and rethrown.
            try {
                // Getting the list name to know how to name the new one before deleting it
                com.daltetra.dss.shadelibazure.com.microsoft.graph.models.List list = graphClient.sites(siteId).lists(listId).buildRequest().get();
                previousListName = list.displayName;
                logger.info("Previous list name: " + previousListName + "(id:" + listId + ")");
                // deleting the list
                list = graphClient.sites(siteId).lists(listId).buildRequest().delete();
            } catch (Exception e) {
                logger.error("Could not delete list " + listId + " on site " + siteId + " :" + ExceptionUtils.getMessageWithCauses(e), e);
                throw e;
            }
            return previousListName;
        }

        /**
         * Creates a generic list with the given display name and returns its id, or null when
         * Graph returns no list. It carries none of the columns the caller may have added to an
         * earlier list of that name.
         */
        public String createList(String siteId, String listName) throws Exception {
            logger.info("Creating list " + listName + " on site "+siteId);
            com.daltetra.dss.shadelibazure.com.microsoft.graph.models.List list = new com.daltetra.dss.shadelibazure.com.microsoft.graph.models.List();
            list.displayName = listName;
            ListInfo listInfo = new ListInfo();
            listInfo.template = "genericList";
            list.list = listInfo;
            com.daltetra.dss.shadelibazure.com.microsoft.graph.models.List newList = null;
            newList = graphClient.sites(siteId).lists().buildRequest().post(list);
            // No body in the response gives null rather than an exception.
            if (newList != null) {
                return newList.id;
            }
            return null;
        }

        /**
         * Deletes first and then creates, so if creation fails the old list is already gone. The
         * new list has a new id, and callers have to switch to the returned one.
         */
        public String recreateList(String siteId, String listId) throws Exception {
            logger.info("Deleting and recreating list " + listId + " on site " + siteId);
            String previousListName = null;
            String newListId = null;
            // The old display name becomes the new list's display name.
            previousListName = deleteList(siteId, listId);
            newListId = createList(siteId, previousListName);
            logger.info("New list id is " + newListId + " on site "+siteId);
            return newListId;
        }

        /***
         * Deletes all the rows in the SharePoint list.
         * @param siteId The site id
         * @param listId The list id
         * @throws Exception
         */
        public void deleteAllRows(String siteId, String listId) throws Exception {
            // Queues one DELETE step per item across all pages through the shared batch, so steps
            // left pending by an earlier batchPutRow go out in the same batches.
            logger.info("Deleting all elements for list " + listId + " on site " + siteId);
            final LinkedList<Option> requestOptions = new LinkedList<>();
            requestOptions.add(new QueryOption("expand", "fields"));
            ListItemCollectionRequest listRequest = graphClient.sites(siteId).lists(listId).items().buildRequest(requestOptions);
            ListItemCollectionPage listPage = listRequest.get();

            // Initializing the iteration
            List<ListItem> listRows =  listPage.getCurrentPage();

            // listRows comes from the first page before the loop and is refreshed with each next
            // page.
            while (listPage != null) {
                // Loop inside a page to delete all rows in a page
                for (ListItem listRow : listRows) {
                    // Deleting each row contained in the current page.
                    String rowId = listRow.id;
                    ListItemRequest rowItemRequest = graphClient.sites(siteId).lists(listId).items(rowId).buildRequest();
                    // addItemToBatch may flush here whenever the batch is full, so deletes are
                    // sent while the pages are still being read.
                    addItemToBatch(rowItemRequest, HttpMethod.DELETE, null);
                }

                // Preparing for next request if any
                ListItemCollectionRequestBuilder nextPage = listPage.getNextPage();
                if ( nextPage == null) { // No more page
                    break;
                } else { // Fetching the next page
                    logger.info("Getting next page of rows to delete");
                    listPage = nextPage.buildRequest().get();
                    listRows = listPage.getCurrentPage();
                }
            }

            // Flush the remaining delete requests of the batch
            if (batchSize > 0) {
                // Deletes that failed with non-retryable statuses were already dropped by
                // flushBatch, so "All rows deleted" means nothing is pending, not that every
                // delete succeeded.
                flushListRowsAndRetry();
            }
            if (batchSize == 0) {
                logger.info("All rows deleted");
            } else {
                logger.error("Could not delete " + batchSize + " rows from the list");
            }
        }

        /**
         * Returns null when Graph reports itemNotFound and throws IOException for other failures.
         * A blank site or drive id fails at once with IllegalArgumentException, before any
         * request.
         */
        public @Nullable DriveItem getItem(String itemSite, String itemDrive, String itemPath) throws IOException {
            Preconditions.checkArgument(StringUtils.isNotBlank(itemSite), "The site ID is not set");
            Preconditions.checkArgument(StringUtils.isNotBlank(itemDrive), "The drive ID is not set");
            logger.info("Getting item " + itemPath + "( " + itemSite + "/" + itemDrive + " )");
            DriveItem driveItem = null;
            try {
                driveItem = graphClient
                        .sites(itemSite)
                        .drives(itemDrive)
                        .root()
                        .itemWithPath(itemPath)
                        .buildRequest()
                        .get();

            } catch (Exception e) {
                // Not found is an expected answer here, logged at info level and returned as null.
                if (testForGraphError(e, ERROR_CODE_ITEM_NOT_FOUND)) {
                    logger.info("Item was not found in sharepoint at " + itemPath + " ( " + itemSite + " / " + itemDrive + " )");
                } else {
                    logger.error("Error while getting item " + itemPath + " ( " + itemSite + " / " + itemDrive + " ): \n" + ExceptionUtils.getMessageWithCauses(e), e);
                    throw new IOException("Error while getting item", e);
                }
            }
            return driveItem;
        }

        /**
         * Returns the first page of children; later pages are reached through that page's
         * next-page builder. Any failure becomes IOException with the cause messages in the text.
         */
        public DriveItemCollectionPage getChildren(String siteId, String driveId, String normalizedRelativePath) throws IOException {
            logger.info("Getting children of  " + normalizedRelativePath + "( " + siteId + "/" + driveId + " )");
            DriveItemCollectionPage children = null;
            try {
                children = graphClient
                        .sites(siteId)
                        .drives(driveId)
                        .root()
                        .itemWithPath(normalizedRelativePath)
                        .children()
                        .buildRequest()
                        .get();

            } catch (Exception e) {
                throw new IOException("Error while getting children of  " + normalizedRelativePath + "( " + siteId + "/" + driveId + " ): " + ExceptionUtils.getMessageWithCauses(e));
            }
            return children;
        }

        /**
         * The path goes through PathUtils.concatLNT before addressing the item, and failures
         * become IOException with a redacted message.
         */
        public InputStream getFileInputStream(String siteId, String driveId, String filePath) throws IOException {
            logger.info("Getting file input stream for " + filePath + " ( " + siteId + "/" + driveId + " )");
            InputStream inputStream = null;
            try {
                inputStream = graphClient
                        .sites(siteId)
                        .drives(driveId)
                        .root()
                        .itemWithPath(PathUtils.concatLNT(filePath))
                        .content()
                        .buildRequest()
                        .get();
            } catch (Exception e) {
                throw new IOException("Error while getting file input stream for " + filePath + " ( " + siteId + "/" + driveId + " ): " + getMessageWithCausesSafe(e));
            }
            if (inputStream == null) {
                // A null stream is treated as empty content
                inputStream = InputStream.nullInputStream();
            }
            return inputStream;
        }

        // Checks in the file; a file that is not checked out needs no check-in
        private void checkInFile(String siteId, String driveId, String filePath) {
            // Failures never propagate. Only a file that is not checked out is logged at debug
            // level; any other failure is logged as a warning.
            logger.debugV("Checking in SharePoint file %s (%s / %s)", filePath, siteId, driveId);
            try {
                graphClient
                        .sites(siteId)
                        .drives(driveId)
                        .root()
                        .itemWithPath(filePath)
                        .checkin(
                                DriveItemCheckinParameterSet.newBuilder()
                                        .withCheckInAs(null)
                                        .withComment("Generated with Daltetra")
                                        .build()
                        )
                        .buildRequest()
                        .post();
            } catch (Exception e) {
                if (isNotCheckedOutError(e)) {
                    logger.debugV("No check-in is required for SharePoint file %s because it is not checked out", filePath);
                } else {
                    logger.warn("Could not check in SharePoint file " + filePath + " ( " + siteId + "/" + driveId + " ): " + getMessageWithCausesSafe(e));
                }
            }
        }

        /**
         * Returns a stream that buffers everything in a local temp file and uploads only on close:
         * empty content through a plain PUT, anything else through a Graph upload session,
         * followed by a check-in. Nothing reaches SharePoint before close, and writes, flushes and
         * uploads after close are refused.
         */
        public OutputStream getOutputStream(String siteId, String driveId, String filePath) throws IOException {
            return new OutputStream() {
                private final IProgressCallback uploadProgressLogger = new IProgressCallback() {
                    private long timeOfLastLog = 0;
                    @Override
                    public void progress(long current, long max) {
                        long now = System.currentTimeMillis();
                        // Logs at most once every 5 seconds plus once at completion; timeOfLastLog
                        // starts at 0, so the first callback always logs.
                        boolean shouldLog = (current == max)
                                || ((now - timeOfLastLog) > 5000);
                        if (shouldLog) {
                            timeOfLastLog = now;
                            logger.debugV("Uploaded %s bytes out of %s to sharepoint for file at %s", current, max, filePath);
                        }
                    }
                };

                // Size of the upload chunks, also used as read buffer size
                private static final int UPLOAD_CHUNK_SIZE = 5 * 1024 * 1024;
                // Body of the PUT used for zero-byte files.
                private static final byte[] EMPTY_BYTES = new byte[0];

                private final AutoDelete tmpFile;
                private final OutputStream bufferOutputStream;
                private boolean isAlreadyClosed;


                {
                    // Runs when the stream is created, so getOutputStream already opens the temp
                    // file; a failure opening it propagates as an IOException from
                    // getOutputStream.
                    this.isAlreadyClosed = false;
                    OutputStream bufferOutputStream1;

                    // Initializing a temporary file to store the data of the files
                    this.tmpFile = DSSTempUtils.getTempFile("sharepoint-upload-cache", "cached_upload_file_", "tmp");
                    // A 256 KiB buffer, i.e. 262144 bytes, sits in front of the temp file, so
                    // small writes reach the disk in larger blocks.
                    bufferOutputStream1 = new BufferedOutputStream(new FileOutputStream(this.tmpFile), 256 * 1024);

                    this.bufferOutputStream = bufferOutputStream1;
                }

                @Override
                public synchronized void write(int b) throws IOException {
                    // Both write variants and flush check the flag, so any use after close fails
                    // with IOException.
                    if (this.isAlreadyClosed) {
                        throw new IOException("Cannot write into an SharePoint Stream that has been closed.");
                    }
                    try {
                        bufferOutputStream.write(b);
                    } catch (IOException e) {
                        throw new IOException("Problem writing to buffer for sharepoint upload: " + ExceptionUtils.getMessageWithCauses(e), e);
                    }
                }

                @Override
                public synchronized void write(byte[] b, int off, int len) throws IOException {
                    if (this.isAlreadyClosed) {
                        throw new IOException("Cannot write into an SharePoint Stream that has been closed.");
                    }
                    // Same argument checks as OutputStream.write. The (off + len) < 0 test catches
                    // int overflow, e.g. off 10 and len Integer.MAX_VALUE, which would otherwise
                    // pass the length check.
                    if (b == null) {
                        throw new NullPointerException();
                    } else if ((off < 0) || (off > b.length) || (len < 0) ||
                            ((off + len) > b.length) || ((off + len) < 0)) {
                        throw new IndexOutOfBoundsException();
                    }
                    try {
                        bufferOutputStream.write(b, off, len);
                    } catch (IOException e) {
                        logger.errorV(e, "Error writing to pre-upload buffer for sharepoint upload of %s (%s / %s). Error messages: %s", filePath, driveId, siteId, ExceptionUtils.getMessageWithCauses(e));
                        throw new IOException("Problem writing to pre-upload buffer for sharepoint upload: " + ExceptionUtils.getMessageWithCauses(e), e);
                    }
                }

                @Override
                public synchronized void flush() throws IOException {
                    // Only flushes to the temp file; data goes to SharePoint only on close.
                    if (this.isAlreadyClosed) {
                        throw new IOException("Cannot flush an SharePoint Stream that has been closed.");
                    }
                    try {
                        bufferOutputStream.flush();
                    } catch (IOException e) {
                        logger.errorV(e, "Error flushing to pre-upload buffer for sharepoint upload of %s (%s / %s). Error messages: %s", filePath, driveId, siteId, ExceptionUtils.getMessageWithCauses(e));
                        throw new IOException("Problem flushing pre-upload buffer for sharepoint upload: " + ExceptionUtils.getMessageWithCauses(e), e);
                    }
                    logger.debugV("Flush called. Sharepoint file data has been flushed to the databuffer, not yet sent to sharepoint. Current buffer size = %s bytes", tmpFile.length());
                }

                // Writes zero bytes to the item's content, creating or emptying the file without
                // an upload session.
                private void putEmptyFileToDrive() throws IOException {
                    logger.infoV("Sending an empty file under path: %s, to driveId: %s and siteId: %s.", filePath, driveId, siteId);
                    try {
                        graphClient.sites(siteId).drives(driveId).root().itemWithPath(filePath).content().buildRequest().put(EMPTY_BYTES);
                    } catch (Exception e) {
                        logger.errorV(e, "Error while putting empty file under path: %s, to driveId: %s and siteId: %s.", filePath, driveId, siteId);
                        throw new IOException(String.format("Error while putting empty file under path: %s.", filePath), e);
                    }
                }

                // Closes the buffer before reading the temp file back, so the file holds every
                // written byte. The size measured afterwards picks the upload path.
                private void flushBufferToDrive() throws IOException {

                    try {
                        try {
                            // close runs even when flush throws, so the file handle is released
                            // either way.
                            this.bufferOutputStream.flush();
                        } finally {
                            this.bufferOutputStream.close();
                        }
                    } catch (IOException e) {
                        throw new IOException("Problem flushing or closing buffer for sharepoint upload", e);
                    }

                    // E.g. a stream that got no writes leaves 0 bytes, which takes the empty-file
                    // path.
                    long fileSizeBytes = tmpFile.length();
                    if (fileSizeBytes == 0L) {
                        // Empty files are sent with a simple content PUT instead of an upload session
                        this.putEmptyFileToDrive();
                    } else {

                        // Here we open the file's InputStream, then we create the LargeFileUploadTask, and we start the upload
                        // in chunks

                        try (InputStream bufferInputStream = new BufferedInputStream(new FileInputStream(tmpFile), UPLOAD_CHUNK_SIZE)){

                            // Create an upload session for the chunked upload
                            DriveItemCreateUploadSessionParameterSet uploadParams = DriveItemCreateUploadSessionParameterSet
                                    .newBuilder().withItem(new DriveItemUploadableProperties())
                                    .build();
                            // A new upload session is created for each close, with default
                            // uploadable properties.
                            UploadSession uploadSession = graphClient
                                    .sites(siteId).drives(driveId)
                                    .root().itemWithPath(filePath)
                                    .createUploadSession(uploadParams)
                                    .buildRequest().post();

                            logger.infoV("Sending sharepoint file: %s (%s / %s).", filePath, driveId, siteId);
                            if (logger.isInfoEnabled()) {
                                // The upload URL can carry a tempauth query parameter, which the
                                // redaction masks before the URL is logged.
                                String sanitizeUrl = UrlRedactionUtils.sanitizeUrlParams(uploadSession.getUploadUrl(), QUERY_PARAM_REPLACEMENTS);
                                logger.infoV("Sending to %s", sanitizeUrl);
                                logger.infoV("Sending size = %s", fileSizeBytes);
                            }

                            // This is the call made to send the file to the library
                            LargeFileUploadTask<DriveItem> largeFileUploadTask = new LargeFileUploadTask<DriveItem>(
                                    uploadSession, graphClient, bufferInputStream, fileSizeBytes,
                                    DriveItem.class);
                            // Chunks of 5 * 1024 * 1024 = 5242880 bytes. E.g. a file of 12582912
                            // bytes goes in three chunks, the last one 2097152 bytes.
                            LargeFileUploadResult<DriveItem> response = largeFileUploadTask.upload(UPLOAD_CHUNK_SIZE, null, uploadProgressLogger);
                            final String uploadedNameString = (response.responseBody.name != null) ? response.responseBody.name : "unknown";
                            final String sizeString = (response.responseBody.size != null) ? response.responseBody.size.toString() : "unknown";
                            logger.infoV("Sharepoint upload succeeded of file %s (%s / %s).", filePath, driveId, siteId);
                            logger.infoV("Uploaded to name: %s, uploaded size: %s", uploadedNameString, sizeString);
                        } catch (Exception e) {
                            // Every failure in creating the session or uploading becomes an
                            // IOException whose message is redacted and which carries no cause.
                            String exceptionMessages = getMessageWithCausesSafe(e);
                            logger.errorV("Error while uploading to sharepoint file %s (%s / %s). Error messages: %s ", filePath, driveId, siteId, exceptionMessages);
                            throw new IOException("Error while uploading to sharepoint: " + exceptionMessages);
                        }
                    }
                }

                @Override
                public synchronized void close() throws IOException {
                    logger.info("Close called on sharepoint output stream (should start the upload from the buffer)");
                    if (this.isAlreadyClosed) {
                        logger.warn("The output stream has already been closed");
                        return;
                    }
                    // Set first so a second close returns at the check above even while this one
                    // is still running on another path.
                    this.isAlreadyClosed = true;
                    try {
                        // Uploading the buffered file
                        flushBufferToDrive();
                        // Check-in operation to make file available and published
                        SharePointOnlineClient.this.checkInFile(siteId, driveId, filePath);
                    } finally {
                        this.tmpFile.close();
                    }

                }
            };

        }

        /**
         * The path is checked by PathUtils.ensurePathStaysWithinRoot before the request; the
         * result reflects only whether the delete call returned a non-null item.
         */
        public boolean deleteFile(String siteId, String driveId, String normalizedRelativePath) throws DKUSecurityException {
            logger.info("Deleting file " + siteId + ":" + driveId + ":" + normalizedRelativePath);
            PathUtils.ensurePathStaysWithinRoot(normalizedRelativePath);

            DriveItem item =  graphClient.sites(siteId).drives(driveId).root().itemWithPath(normalizedRelativePath).buildRequest().delete();
            return item != null;
        }

        /**
         * Moves and renames in one PATCH that sets the item's parentReference id and name. fromId
         * and toId are item ids, not paths, and toId is the target folder.
         */
        public boolean moveFile(String siteId, String driveId, String fromId, String toId, String filename) {
            logger.info("Moving file on site:" + siteId + " drive:" + driveId + " from id:" + fromId + " to id:" + toId + " (" + filename + ")");

            // Build the rename/move working on the From ID
            DriveItemCopyParameterSet itemRequestBuilder = new DriveItemCopyParameterSet();
            itemRequestBuilder.parentReference = new ItemReference();
            itemRequestBuilder.parentReference.id = toId; // The parent ID
            itemRequestBuilder.name = filename;

            // Change the name.
            DriveItem renamedItem = new DriveItem();
            renamedItem.parentReference = new ItemReference();
            renamedItem.parentReference.id = toId;
            renamedItem.name = filename;


            // The request addresses the source item by id in the given drive; the result reflects
            // only whether the PATCH returned an item.
            DriveItem item =  graphClient.sites(siteId).drives(driveId).items(fromId).buildRequest().patch(renamedItem);
            return item != null;
        }

        /**
         * Retrieves the access permissions associated with each provided file,
         * and returns a list of "batch responses" containing them.
         *
         * For each file, a batch request to get its permissions will be issued
         * to the graph API, and added to a batch request content, up to a
         * maximum of "maxBatchSize" individual requests for each batch response.
         * A list of batch responses will be returned if by consequence the
         * number of files exceeds "maxBatchSize".
         *
         * @param siteId the target site id
         * @param driveId the target drive id
         * @param provider the target provider
         * @param relativeItemPaths the relative path of the target files
         * @param requestIdToFilePathMap the mapping between the file path and
         *                               the ID of its permission request, which
         *                               will be populated by the method
         * @return a list of batch responses containing the permissions for each
         * file
         */
        public List<BatchResponseContent> getPermissionForFiles(String siteId, String driveId, SharePointOnlineFSProvider provider, List<String> relativeItemPaths, Map<String, String> requestIdToFilePathMap) {
            if (relativeItemPaths.isEmpty()) return List.of();

            logger.info("Retrieving permissions for files");
            List<BatchResponseContent> responses = new ArrayList<>();
            BatchRequestContent batchRequest = new BatchRequestContent();

            // E.g. with maxBatchSize 20 and 45 paths, batches of 20, 20 and 5 are posted, giving
            // three responses. Ids are recorded as each step is added, and any Graph failure is
            // logged and rethrown, dropping the responses gathered so far.
            int batchLen = 0;
            try {
                for (String relativeItemPath: relativeItemPaths) {

                    // If the current batch request is full,
                    // it is added to a new batch response
                    // and a new batch is created
                    if (batchLen >= maxBatchSize) {
                        // A full batch is posted at the start of the next iteration, so it is sent
                        // only once another path follows; the last one is posted after the loop.
                        responses.add(graphClient.batch().buildRequest().post(batchRequest));
                        batchRequest = new BatchRequestContent();
                        batchLen = 0;
                    }

                    // In the batch request, add an individual request to
                    // retrieve the current file's permissions
                    PermissionCollectionRequest permissionCollectionRequest =
                            graphClient.sites(siteId)
                            .drives(driveId)
                            .root()
                            .itemWithPath(PathUtils.concatLNT(provider.getRoot(), relativeItemPath))
                            .permissions()
                            .buildRequest();
                    // The id assigned by the batch is the key the caller uses to match each
                    // permission response to its path.
                    String requestId = batchRequest.addBatchRequestStep(permissionCollectionRequest, HttpMethod.GET);

                    // Associate the file's path to the request id
                    requestIdToFilePathMap.put(requestId, relativeItemPath);
                    // Counts the steps in the current batch only; it resets whenever a batch is
                    // posted.
                    batchLen++;
                }

                // Add the last batch request
                if (batchRequest.requests != null && !batchRequest.requests.isEmpty()) {
                    responses.add(graphClient.batch().buildRequest().post(batchRequest));
                }
            } catch (Exception e) {
                logger.error("Error while retrieving file permissions.", e);
                throw e;
            }

            return responses;
        }

        /**
         * Retrieves the details of all provided groups on Entra, and returns a
         * list of "batch responses" containing them.
         *
         * For each group, a batch request to get its details will be issued to
         * the graph API, and added to a batch request content, up to a maximum
         * of "maxBatchSize" individual requests for each batch response. A list
         * of batch responses will be returned if by consequence the number of
         * groups exceeds "maxBatchSize".
         *
         * @param entraGroupIds the list of group ids
         * @param requestIdToGroupDetailsMap the mapping between the group ID
         *                                   and the ID of its details request,
         *                                   which will be populated by the
         *                                   method
         * @return a list of batch responses containing the details of each
         * group
         */
        public List<BatchResponseContent> getGroups(
                Set<String> entraGroupIds,
                Map<String, String> requestIdToGroupDetailsMap) {

            // Same batching as getPermissionForFiles, with one GET per group id. The set's
            // iteration order decides which groups share a batch.
            if (entraGroupIds.isEmpty()) return List.of();

            logger.info("Retrieving group details");
            List<BatchResponseContent> responses = new ArrayList<>();
            BatchRequestContent batchRequest = new BatchRequestContent();

            // E.g. 25 group ids with maxBatchSize 20 give two responses, of 20 and 5 steps.
            int batchLen = 0;
            try {
                for (String entraGroupId: entraGroupIds) {
                    // If the current batch request is full,
                    // it is added to a new batch response
                    // and a new batch is created
                    if (batchLen >= maxBatchSize) {
                        responses.add(graphClient.batch().buildRequest().post(batchRequest));
                        batchRequest = new BatchRequestContent();
                        batchLen = 0;
                    }

                    // In the batch request, add an individual request to
                    // retrieve the current group's details
                    GroupRequest groupRequest = graphClient
                            .groups(entraGroupId)
                            .buildRequest();
                    String requestId = batchRequest.addBatchRequestStep(groupRequest, HttpMethod.GET);

                    // Associate the group's id to the request id
                    requestIdToGroupDetailsMap.put(requestId, entraGroupId);
                    batchLen++;
                }

                // Add the last batch request
                if (batchRequest.requests != null && !batchRequest.requests.isEmpty()) {
                    responses.add(graphClient.batch().buildRequest().post(batchRequest));
                }
            } catch (Exception e) {
                logger.error("Error while retrieving group details.", e);
                throw e;
            }

            return responses;
        }
    }

    /**
     * Each call builds a new HTTP and Graph client with its own token and batch state; callers
     * close it when done.
     */
    public SharePointOnlineClient getSharePointOnlineClient(AuthCtx authCtx, ProxySettings proxySettings) {
        return new SharePointOnlineClient(authCtx, proxySettings);
    }

    /******************************************** ConnectionWithPerUserOAuth2Credentials *************/
    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        // Per-user OAuth2 applies only to OAUTH2_APP and KEYPAIR; PASSWORD never counts, even in
        // per-user mode.
        return credentialsMode == CredentialsMode.PER_USER && (params.authType == AuthType.OAUTH2_APP || params.authType == AuthType.KEYPAIR);
    }
    @Override
    public boolean hasRefreshTokenRotation() {
        // Returns the stored flag as is.
        return params.refreshTokenRotation;
    }
    @Override
    public boolean mustResolveOnBackend() {
        // Refresh token rotation forces backend resolution whatever the inherited rule says.
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }
    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx context, ConnectionsTestService service) throws Exception {
        // Delegates the test to the service, which receives this connection.
        return service.testSharePointOnline(this, context);
    }

    /******************************************** ConnectionWithBasicCredential *************/

    /**
     * SharePoint Online credentials may be fully resolved from a subset of fields while the rest can be null.
     */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {

        // The assert runs only with assertions enabled; without them a mismatched class fails at
        // clazz.cast with ClassCastException.
        assert clazz.isAssignableFrom(SerializableSharePointCredentials.class);
        SerializableSharePointCredentials creds = new SerializableSharePointCredentials();
        creds.authType = this.params.authType;
        // A null authType throws NullPointerException at this switch. PASSWORD falls through into
        // the OAuth2 case, so its result carries user, password, app settings and tokens together.
        switch (creds.authType) {
            case PASSWORD: {
                ICredentialsService.BasicCredential basicCreds =
                        ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx);
                creds.user = basicCreds.user;
                creds.password = basicCreds.password;
            }
            // Password authentication also resolves the OAuth2 fields and tokens
            case KEYPAIR:
            case OAUTH2_APP: {
                creds.privateKey = this.params.privateKey;
                creds.thumbprint = this.params.thumbprint;
                creds.oauth2AppId = this.params.appId;
                creds.oauth2AppSecret = this.params.appSecret;
                creds.oauth2Scope = this.params.scopes;
                creds.oauth2AuthorizationEndpoint = this.params.authorizationEndpoint;
                creds.oauth2TokenEndpoint = this.params.tokenEndpoint;
                // Gets a token now through getAccessToken. The refresh token is copied only in
                // per-user mode, the access token always.
                OAuth2Client.AccessTokenResult tokens = getAccessToken(ctx, getProxySettings());
                if (credentialsMode == CredentialsMode.PER_USER) {
                    creds.oauth2RefreshToken = tokens.getRefreshToken();
                }
                creds.oauth2AccessToken = tokens.getAccessToken();
                break;
            }
            default:
                break;
        }
        return clazz.cast(creds);
    }

    @Override
    public boolean actuallyHasBasicCredential() {
        // Basic credentials exist only for PASSWORD connections in global mode;
        // getGlobalCredential serves them from params.
        return credentialsMode == CredentialsMode.GLOBAL && this.params.authType == AuthType.PASSWORD;
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        // Returns the params values as they currently are, so the password is plaintext only after
        // decryption has run.
        return new ICredentialsService.BasicCredential(params.username, params.password);
    }

   /******************************************** Internal classes/services **************/

    public static class SerializableSharePointCredentials implements ICredentialsService.BasicCredentialConvertible {

        /**
         * Filled by getFullyResolvedCredentials_internal from params and a fresh token.
         */
        public AuthType authType;
        public String oauth2AppId;
        public String oauth2AppSecret;
        public String oauth2AuthorizationEndpoint;
        public String oauth2TokenEndpoint;
        public String oauth2Scope;
        public String oauth2RefreshToken;
        public String oauth2AccessToken;

        /**
         * Set only for PASSWORD connections and left null for the other auth types.
         */
        public String user;
        public String password;
        public String privateKey; // Certificate private key when using KEYPAIR authentication
        public String thumbprint; // Certificate thumbprint when using KEYPAIR authentication

        @Override
        public ICredentialsService.BasicCredential toBasicCredential() {
            // Gives null user and password for auth types other than PASSWORD.
            return new ICredentialsService.BasicCredential(user, password);
        }
    }
    
    public static class SharepointConnectorException extends IOException {
        /**
         * IOException subtype with a message only and no cause; the client throws it with messages
         * that mostly pass through getMessageWithCausesSafe first.
         */
        public SharepointConnectorException(String message) {
            super(message);
        }
    }

   /**
    * One logger shared by the outer class and every client instance, under the
    * dku.sharepointonline category.
    */
   private static DKULogger logger = DKULogger.getLogger("dku.sharepointonline");
}
