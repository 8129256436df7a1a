/*
 * Models a Snowflake database connection. It holds the editable settings, turns them into JDBC
 * connection data and resolves credentials for one of three schemes: password, OAuth2 app or key
 * pair. Resolution decrypts stored secrets into the params, expands variables for the calling user
 * and project, then does a basic credential lookup, an OAuth2 token exchange, or loads a private
 * key from inline text or a file. getResolvedParams returns a JSON copy of the settings with
 * variables expanded and key material attached, while getConnectionData_NT builds the driver
 * properties, including proxy settings read from the connection's property lists. Vector-store
 * index calls are forwarded to a Cortex Search delegate that is created on first use.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.ConfValidators;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.daltetra.dss.shadelibgcp.com.google.api.client.util.PemReader;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Plays several roles through its interfaces: a SQL connection with encrypted fields, a per-user
 * OAuth2 holder, an auto fast-path source and a vector store whose methods all forward to a
 * delegate. Secrets live in params; encryptLocalFields and decryptLocalFields rewrite those fields
 * in place, so whether a value is plain or encrypted depends on which ran last.
 */
public class SnowflakeConnection extends SimpleSQLDSSConnectionWithBasicCredential implements
    ConnectionWithEncryptedFields, ConnectionWithPerUserOAuth2Credentials, AutoFastPathConnection, VectorStoreConnection {

    /**
     * Thrown by getPrivateKeyFromFile when PEM-only mode is on and the file holds no complete PEM
     * block. It extends IOException, so callers that already handle read failures of the key file
     * also catch it.
     */
    public static class InvalidKeyFileException extends IOException {
        public InvalidKeyFileException(String message) {
            super(message);
        }
    }

    /**
     * Matches a PEM header line, allowing trailing whitespace such as a carriage return. Group 1
     * keeps the label with its leading space, e.g. " PRIVATE KEY" from "-----BEGIN PRIVATE
     * KEY-----", which getPrivateKeyFromFile reuses to build "-----END PRIVATE KEY-----".
     */
    private static final Pattern PEM_BEGIN_PATTERN = Pattern.compile("-----BEGIN(.*)-----\\s*");

    /**
     * Read by getJarsDirectory only when params.driver is blank. MANAGED points at the install's
     * lib/ivy/jdbc-snowflake folder, and CUSTOM uses params.jarsDirectory.
     */
    public enum SnowflakeDriverMode {
        MANAGED,
        CUSTOM
    }

    /**
     * Picks the branch taken in getFullyResolvedCredentials_internal, getConnectionData_NT and
     * getAuthToken. Params defaults to PASSWORD.
     */
    public enum AuthType {
        PASSWORD,
        OAUTH2_APP,
        KEY_PAIR
    }

    /**
     * Result of getFullyResolvedCredentials_internal. Only the fields for authType are filled and
     * the rest stay null, e.g. a KEY_PAIR result has user, privateKeyB64 and privateKeyPassword
     * but no password.
     */
    public static class SerializableSnowflakeCredentials implements ICredentialsService.BasicCredentialConvertible {
        public AuthType authType;

        public String oauth2AppId;
        public String oauth2AppSecret;
        public String oauth2AuthorizationEndpoint;
        public String oauth2TokenEndpoint;
        public String oauth2Scope;
        public String oauth2RefreshToken;
        public String oauth2AccessToken;

        public String user;
        public String password;

        public String privateKeyB64;
        public String privateKeyPassword;

        /**
         * Carries only the access token; the refresh token and app details are dropped.
         */
        public ICredentialsService.OAuth2Credential toOAuth2Credential() {
            return new ICredentialsService.OAuth2Credential(oauth2AccessToken);
        }

        @Override
        public ICredentialsService.BasicCredential toBasicCredential() {
            return new ICredentialsService.BasicCredential(user, password);
        }
    }

    /**
     * Settings persisted with the connection. Secret fields here are rewritten in place by
     * encryption and decryption, and string fields may hold variable references that are expanded
     * only at resolution time.
     */
    public static class Params extends AbstractSQLParamsWithStdFields {
        public AuthType authType = AuthType.PASSWORD;

        /**
         * Inline PEM text, stored encrypted. Wherever both are read, a non-empty privateKeyFile
         * path takes precedence over this value.
         */
        public String privateKey;
        public String privateKeyFile;
        public String privateKeyPassword;

        public String appId;
        public String appSecret;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String scope;
        /**
         * When true, mustResolveOnBackend returns true regardless of the parent's answer.
         */
        public boolean refreshTokenRotation;

        public SnowflakeDriverMode driverMode = SnowflakeDriverMode.MANAGED;
        public String driver;

        public String warehouse;
        public String role;
        public String defaultSchema;

        /**
         * Enable Snowflake Native App mode.
         * This should be set to true when using Spark under the hood
         * AND the Snowflake instance includes the Daltetra Native App and IntegrationContext function.
         * */
        public boolean useSparkNativeIntegration = false;

        /**
         * Option to enable to use Java UDF to read SF data, instead of relying on JDBC.
         */
        public boolean useJavaUDF = false;

        /**
         * Stage to use when preparing Java UDF for flow builds.
         */
        public String javaUDFStage;

        /**
         * Path in stage to use when preparing Java UDF for flow builds.
         */
        public String javaUDFPathInStage;

        /**
         * If specified, this is used in place of the host to compute the account identifier in some Snowflake APIs.
         */
        public String accountIdentifier;

        /**
         * If true, identifiers are created case-insensitive, otherwise case-sensitive (default)
         */
        public boolean caseInsensitiveIdentifiers;

        public String temporaryDatabase;

        public String temporarySchema;

        /**
         * Exposed unchanged through the AutoFastPathConnection getters below.
         */
        public boolean useAutoFastPath;
        public String autoFastPathConnection;
        public String autoFastPathConnectionPath;

        /**
         * New connections detect content changes by last-modified time rather than the parent's
         * default.
         */
        public Params() {
            contentChangeDetectionStrategy = ContentChangeDetectionStrategy.USE_LAST_MODIFIED;
        }
    }

    /**
     * One dialect instance is shared by all Snowflake connections; getResolvedParams also uses its
     * splitter for post-connect statements.
     */
    private static final SnowflakeSQLDialect dialect = new SnowflakeSQLDialect();

    public Params params = new Params();

    /**
     * Transient, so it is not serialized with the connection; it is rebuilt lazily by
     * getVectorStoreDelegate after loading.
     */
    private transient SnowflakeCortexSearchVectorStoreConnection vectorStoreDelegate;

    /**
     * Derives the account identifier from the host when none is configured. Example: host
     * "acme.eu-west-1.snowflakecomputing.com//" loses both trailing slashes, then the suffix,
     * giving "acme.eu-west-1". The suffix check is case-sensitive, and a host ending in a port or
     * path is returned with only its trailing slashes removed.
     */
    public String getAccountIdentifier() {
        if (StringUtils.isNotBlank(params.accountIdentifier)) {
            // If defined in connection params, always use this value
            return params.accountIdentifier;
        }

        // A null or whitespace host comes back as is, so callers can get null.
        if (StringUtils.isBlank(params.host)) {
            // If host is empty, just return
            return params.host;
        }

        // Otherwise, simplify the host
        String host = params.host;
        // Slashes must go first, otherwise the suffix test below would fail on
        // "acme.snowflakecomputing.com/".
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        if (host.endsWith(".snowflakecomputing.com")) {
            host = host.substring(0, host.length() - ".snowflakecomputing.com".length());
        }
        return host;
    }

    /**
     * The delegate receives this connection, so it works on the same params and credentials.
     */
    private SnowflakeCortexSearchVectorStoreConnection getVectorStoreDelegate() {
        if (vectorStoreDelegate == null) {
            vectorStoreDelegate = new SnowflakeCortexSearchVectorStoreConnection(this);
        }
        return vectorStoreDelegate;
    }

    @Override
    public RetrievableKnowledge.VectorStoreType getVectorStoreType() {
        return RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH;
    }

    @Override
    public String getConnectionName() {
        return name;
    }

    /**
     * Each index operation here and below is a straight forward to the delegate. The overloads
     * differ only in passing a knowledge bank reference or a catalog and schema scope, which are
     * passed through unchanged.
     */
    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        return getVectorStoreDelegate().listIndexes(authCtx, projectKey);
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey, @Nullable String knowledgeBankRef)
        throws Exception {
        return getVectorStoreDelegate().listIndexes(authCtx, projectKey, knowledgeBankRef);
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey, @Nullable String catalog, @Nullable String schema) throws Exception {
        return getVectorStoreDelegate().listIndexes(authCtx, projectKey, catalog, schema);
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, @Nullable String projectKey, String indexName) throws Exception {
        return getVectorStoreDelegate().getKnowledgeBankSchema(authCtx, projectKey, indexName);
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, @Nullable String projectKey, String indexName, @Nullable String catalog, @Nullable String schema) throws Exception {
        return getVectorStoreDelegate().getKnowledgeBankSchema(authCtx, projectKey, indexName, catalog, schema);
    }

    @Override
    public IndexStatus getIndexStatus(AuthCtx authCtx, @Nullable String projectKey, String indexName)
        throws Exception {
        return getVectorStoreDelegate().getIndexStatus(authCtx, projectKey, indexName);
    }

    @Override
    public IndexStatus getIndexStatus(AuthCtx authCtx, @Nullable String projectKey, String indexName, @Nullable String catalog, @Nullable String schema) throws Exception {
        return getVectorStoreDelegate().getIndexStatus(authCtx, projectKey, indexName, catalog, schema);
    }

    @Override
    public void startIndexing(AuthCtx authCtx, @Nullable String projectKey, RetrievableKnowledge knowledgeBank)
        throws Exception {
        getVectorStoreDelegate().startIndexing(authCtx, projectKey, knowledgeBank);
    }

    @Override
    public void resumeIndexing(AuthCtx authCtx, @Nullable String projectKey, String indexName)
        throws Exception {
        getVectorStoreDelegate().resumeIndexing(authCtx, projectKey, indexName);
    }

    @Override
    public void resumeIndexing(AuthCtx authCtx, @Nullable String projectKey, String indexName, @Nullable String catalog, @Nullable String schema) throws Exception {
        getVectorStoreDelegate().resumeIndexing(authCtx, projectKey, indexName, catalog, schema);
    }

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

    /**
     * Accepts every cloud storage connection type; no filtering happens at this level.
     */
    @Override
    public boolean isSupportedCloudStorage(AbstractCloudStorageConnection connection) {
        return true;
    }

    /**
     * True only for the PER_USER mode combined with OAUTH2_APP. A global OAuth2 connection instead
     * uses the client-credentials grant in getAccessToken.
     */
    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        return credentialsMode == CredentialsMode.PER_USER && params.authType == AuthType.OAUTH2_APP;
    }

    @Override
    public boolean hasRefreshTokenRotation() {
        return params.refreshTokenRotation;
    }

    /**
     * A configured key file path means the key must be read on the host where the file lives.
     */
    @Override
    public boolean mustResolveOnDSSHost() {
        return StringUtils.isNotEmpty(params.privateKeyFile);
    }

    @Override
    public boolean mustResolveOnBackend() {
        // Refresh token rotation adds a backend requirement on top of whatever the parent class
        // already demands.
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    /**
     * Only password auth counts as a basic credential. Key pair also uses params.user but is
     * resolved through its own branch.
     */
    @Override
    public boolean actuallyHasBasicCredential() {
        return params.authType == AuthType.PASSWORD;
    }

    @Override
    public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = variablesService.getForConnectionAndUser(this, authCtx);

        String scope = vc.expand(params.scope);
        String appId = vc.expand(params.appId);
        String appSecret = vc.expand(params.appSecret);
        String authorizationEndpoint, tokenEndpoint;
        if (StringUtils.isEmpty(params.authorizationEndpoint) && StringUtils.isEmpty(params.tokenEndpoint)) {
            authorizationEndpoint = "https://" + params.host + "/oauth/authorize";
            tokenEndpoint = "https://" + params.host + "/oauth/token-request";
        } else {
            authorizationEndpoint = vc.expand(params.authorizationEndpoint);
            tokenEndpoint = vc.expand(params.tokenEndpoint);
        }
        logger.infoV("Using OAuth2 authorize endpoint: %s", authorizationEndpoint);
        logger.infoV("Using OAuth2 token endpoint: %s", tokenEndpoint);

        // A substring test on the expanded token endpoint decides whether the client applies its
        // Snowflake-specific authorization header override.
        boolean isSnowflakeProvider = tokenEndpoint.contains("snowflakecomputing.com");

        // An unset property means caching is on.
        boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);

        // PKCE is enabled for every client built here, and the proxy comes from the
        // "dku.connection.oauth." prefixed properties, not the JDBC ones.
        return new OAuth2Client.Builder()
            .authorizationEndpoint(authorizationEndpoint)
            .tokenEndpoint(tokenEndpoint)
            .clientId(appId)
            .clientSecret(appSecret)
            .scope(scope)
            .snowflakeOverrideAuthorizationHeader(isSnowflakeProvider)
            .usePkce(true)
            .proxy(getOAuth2ProxySettings())
            .useAccessTokenCache(useCache)
            .build();
    }

    /**
     * Runs a fresh token resolution through getAccessToken and keeps only the access token string;
     * both overloads use the OAuth2 proxy settings.
     */
    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(authCtx, getOAuth2ProxySettings()).getAccessToken());
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(CredentialResolutionContext ctx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(ctx, getOAuth2ProxySettings()).getAccessToken());
    }

    /**
     * Resolves without a project key.
     */
    public OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings) {
        return getAccessToken(new CredentialResolutionContext(authCtx, null), proxySettings);
    }

    /**
     * Decryption happens first, so the client secret in params is plain text when the client is
     * built, and it stays decrypted in this object afterwards. PER_USER mode exchanges the user's
     * stored refresh token; any other mode uses the client-credentials grant with the cache flag.
     * Security errors keep their own code, while URI, parse and IO failures are reported as
     * invalid configuration.
     */
    public OAuth2Client.AccessTokenResult getAccessToken(CredentialResolutionContext ctx, ProxySettings proxySettings) {
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        decryptFields(ctx, cryptoService);

        boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);

        logger.info("Exchanging user's refresh token for an access token");
        try {
            OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
            if (this.credentialsMode == CredentialsMode.PER_USER) {
                return getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oAuth2Client, false);
            } else {
                return oAuth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
            }
        } catch (DKUSecurityException e) {
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
        }
    }

    @Override
    public SnowflakeSQLDialect getDialect() {
        return dialect;
    }

    @Override
    public Params getParams() {
        return params;
    }

    public JsonObject getResolvedParams(AuthCtx authCtx, @Nullable String projectKey) throws IOException {
        return getResolvedParams(new CredentialResolutionContext(authCtx, projectKey));
    }

    /**
     * A null context becomes an empty one. Params are deep-copied so that expansion and the extra
     * keys never alter the stored settings. The variable context includes the project only when
     * projectKey is set. Secrets are not decrypted here; the expanded copy serializes whatever
     * state params currently holds.
     */
    public JsonObject getResolvedParams(CredentialResolutionContext ctx) throws IOException {
        ctx = ctx == null ? new CredentialResolutionContext(null, null) : ctx;
        Params resolvedParams = JSON.deepCopy(params);
        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = ctx.projectKey == null ?
                variablesService.getForConnectionAndUser(this, ctx.authCtx) :
                variablesService.getForConnectionAndProjectAndUser(this, ctx.authCtx, ctx.projectKey);
        resolvedParams.host = vc.expand(params.host);
        resolvedParams.db = vc.expand(resolvedParams.db);
        resolvedParams.warehouse = vc.expand(resolvedParams.warehouse);
        resolvedParams.role = vc.expand(resolvedParams.role);
        resolvedParams.defaultSchema = vc.expand(resolvedParams.defaultSchema);
        resolvedParams.scope = vc.expand(resolvedParams.scope);
        resolvedParams.appId = vc.expand(resolvedParams.appId);
        resolvedParams.appSecret = vc.expand(resolvedParams.appSecret);
        resolvedParams.tokenEndpoint = vc.expand(resolvedParams.tokenEndpoint);
        resolvedParams.authorizationEndpoint = vc.expand(resolvedParams.authorizationEndpoint);
        resolvedParams.privateKey = vc.expand(resolvedParams.privateKey);
        resolvedParams.privateKeyPassword = vc.expand(resolvedParams.privateKeyPassword);
        resolvedParams.privateKeyFile = vc.expand(resolvedParams.privateKeyFile);
        resolvedParams.accountIdentifier = vc.expand(resolvedParams.accountIdentifier);

        // Extra keys are added after serialization and sit alongside the fields of Params; an
        // added key with an existing name replaces that field.
        JsonObject result = JSON.toJsonObject(resolvedParams);

        // Example: "alter session set a=1; use role r" is expanded, then split by the dialect into
        // two entries under "postConnectStatementsExpandedAndSplit". The original
        // postConnectStatements field stays in the result unsplit.
        if (StringUtils.isNotBlank(resolvedParams.postConnectStatements)) {
            String postConnectStatements = vc.expand(resolvedParams.postConnectStatements);
            String[] postConnectStatementExpandedAndSplit = dialect.getSplitter().split(postConnectStatements);
            result.add("postConnectStatementsExpandedAndSplit", JSON.toJsonArray(postConnectStatementExpandedAndSplit));
        }

        result.addProperty("application",  DKUApp.getDaltetraApplicationString());

        // Key source precedence: the expanded file path first, then the stored inline key. In both
        // cases the user is copied from params as stored, and the key is the base64 of the raw
        // bytes, not a parsed key.
        if (StringUtils.isNotEmpty(resolvedParams.privateKeyFile)) {
            result.addProperty("user", params.user);
            String b64key = Base64.getEncoder().encodeToString(getPrivateKeyFromFile(resolvedParams.privateKeyFile));
            result.addProperty("privateKeyB64", b64key);
        } else if (StringUtils.isNotEmpty(params.privateKey)) {
            result.addProperty("user", params.user);
            String b64key = Base64.getEncoder().encodeToString(params.privateKey.getBytes());
            result.addProperty("privateKeyB64", b64key);
        }

        // Look for a private key file set through the JDBC properties
        String privateKeyFile = null;
        String privateKeyFilePwd = null;
        if (resolvedParams.useURL) {
            // Try to find property in JDBC URL
            if (resolvedParams.url != null && resolvedParams.url.startsWith("jdbc:")) {
                try {
                    List<NameValuePair> urlProperties = URLEncodedUtils.parse(new URI(resolvedParams.url.substring(("jdbc:").length())),
                            StandardCharsets.UTF_8);
                    privateKeyFile = getUrlProperty(urlProperties, "private_key_file");
                    privateKeyFilePwd = getUrlProperty(urlProperties, "private_key_file_pwd");
                } catch (URISyntaxException e) {
                    // A malformed URL is only logged; both values stay null and no key is loaded.
                    logger.warnV(e, "Unable to parse Snowflake JDBC URL");
                }
            } else {
                logger.warn("Unable to parse Snowflake JDBC URL as it's either empty or does not start with \"jdbc:\".");
            }
        } else {
            // Try to find property in extra JDBC properties list
            privateKeyFile = getParamProperty(resolvedParams, "private_key_file");
            privateKeyFilePwd = getParamProperty(resolvedParams, "private_key_file_pwd");
        }

        // If a private key file has been defined by any means, we have to read it ourselves here and put the private
        // key in a new "privateKey" JSON parameter.
        if (StringUtils.isNotBlank(privateKeyFile)) {
            // The file is read as text through the key-file check, which gets the
            // personal-connection flag. Only the first PEM section is decoded.
            try (StringReader fileReader = new StringReader(ConnectionUtils.getStringContentsAndCheckKeyFile(privateKeyFile, this.isPersonal(), "private key"))) {
                PemReader pemReader = new PemReader(fileReader);
                PemReader.Section section = pemReader.readNextSection();

                PKCS8EncodedKeySpec keySpec;
                // Without a password the section bytes are used directly as PKCS#8. With one, the
                // bytes are parsed as an encrypted key info, the algorithm named inside it builds
                // a password-based secret, and that secret unwraps the PKCS#8 spec.
                if (StringUtils.isBlank(privateKeyFilePwd)) {
                    keySpec = new PKCS8EncodedKeySpec(section.getBase64DecodedBytes());
                } else {
                    EncryptedPrivateKeyInfo pkInfo = new EncryptedPrivateKeyInfo(section.getBase64DecodedBytes());
                    SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(pkInfo.getAlgName());
                    PBEKeySpec passwordKeySpec = new PBEKeySpec(privateKeyFilePwd.toCharArray());
                    keySpec = pkInfo.getKeySpec(secretKeyFactory.generateSecret(passwordKeySpec));
                }

                // Only RSA keys are accepted; any other key type fails here and ends in the
                // IOException below.
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PrivateKey privateKey = keyFactory.generatePrivate(keySpec);

                // The decrypted key is stored as base64 DER under "privateKey", replacing any
                // "privateKey" value serialized from params.
                String encodedDecryptedPrivateKey = Base64.getEncoder().encodeToString(privateKey.getEncoded());
                result.addProperty("privateKey", encodedDecryptedPrivateKey);
            } catch (Exception e) {
                throw new IOException("Unable to read file denoted by private_key_file property: " + privateKeyFile, e);
            }
        }

        return result;
    }

    /**
     * Returns the file bytes unchanged; nothing is parsed or decrypted here. PEM checking runs
     * only when dku.snowflakePrivateKey.acceptOnlyPEM is true, and it defaults to false.
     */
    private byte[] getPrivateKeyFromFile(String privateKeyFile) throws IOException {
        byte[] data = ConnectionUtils.getByteContentsAndCheckKeyFile(privateKeyFile, this.isPersonal(), "private key");

        if (DKUApp.getParams().getBoolParam("dku.snowflakePrivateKey.acceptOnlyPEM", false)) {
            boolean foundPemBlock = false;
            try {
                // Content is trimmed and split on "\n". Lines ending in "\r" still work, because
                // the header pattern allows trailing whitespace and the footer test uses
                // startsWith.
                String contents = new String(data, StandardCharsets.UTF_8).trim();
                String footer = null;
                for (String line : contents.split("\\n")) {
                    // Lines are skipped until a header sets footer; after that, the first line
                    // starting with the matching footer completes the block. Example: "-----BEGIN
                    // ENCRYPTED PRIVATE KEY-----" then "-----END ENCRYPTED PRIVATE KEY-----"
                    // passes, while an END with a different label never matches.
                    if (footer == null) {
                        Matcher matcher = PEM_BEGIN_PATTERN.matcher(line);
                        if (matcher.matches()) {
                            footer = String.format("-----END%s-----", matcher.group(1));
                        }
                        continue;
                    }
                    if (line.startsWith(footer)) {
                        foundPemBlock = true;
                        break;
                    }
                }
            } catch (Exception ignored) {
                // Any failure while decoding or scanning is reported as not PEM, and the cause is
                // not attached.
                throw new InvalidKeyFileException("File content is not in PEM format");
            }
            // Text with no header, or a header with no matching footer, is rejected.
            if (!foundPemBlock) {
                throw new InvalidKeyFileException("File content is textual but not in PEM format");
            }
        }

        return data;
    }

    @Override
    public String getDefaultCatalog() {
        // Returns the stored database name without variable expansion.
        return params.db;
    }

    @Override
    public String getType() {
        // Returns the class constant "Snowflake", not a per-instance value.
        return connectionType;
    }

    @Override
    String getDriver() {
        // The driver class name is fixed here; params.driver only influences which jar folder
        // getJarsDirectory picks.
        return "net.snowflake.client.jdbc.SnowflakeDriver";
    }

    @Override
    String getJdbcUrl() {
        if (params.useURL) {
            if (StringUtils.isBlank(params.url)) {
                throw ErrorContext.iae("Snowflake connection JDBC URL is not set");
            }
            return params.url;
        } else {
            ConfValidators.checkNotBlankRuntime(params.host, ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Host");
            return "jdbc:snowflake://" + params.host;
        }
    }

    @Override
    String getJarsDirectory() {
        // A custom driver class name overrides driverMode and always uses the configured jars
        // folder.
        if (StringUtils.isNotBlank(params.driver)) {
            return params.jarsDirectory;
        }

        switch (params.driverMode) {
            case MANAGED:
                return DKUApp.getInstallFile("lib", "ivy", "jdbc-snowflake").getAbsolutePath();
            case CUSTOM:
                return params.jarsDirectory;
            default:
                // Unreachable while the enum has only MANAGED and CUSTOM.
                throw new Error("unreachable");
        }
    }

    /**
     * Credentials are resolved first, which for OAUTH2_APP can trigger a token exchange.
     * fillConnectionData runs before the Snowflake properties are added. db, warehouse, role and
     * schema are taken from params without expansion, and each is added only when non-blank.
     */
    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey)
            throws DKUSecurityException, SQLException {
        SerializableSnowflakeCredentials creds = getFullyResolvedCredentials_sqlLike(
                new CredentialResolutionContext(authCtx, projectKey),
                SerializableSnowflakeCredentials.class);

        SQLConnectionProvider.SnowflakeSQLConnectionData cd = new SQLConnectionProvider.SnowflakeSQLConnectionData(getType(),
                getDialect(), this, getDriver(), getJdbcUrl(), getJarsDirectory());
        fillConnectionData(cd);

        if (StringUtils.isNotBlank(params.db)) {
            cd.withProperty("db", params.db);
        }
        if (StringUtils.isNotBlank(params.warehouse)) {
            cd.withProperty("warehouse", params.warehouse);
        }
        if (StringUtils.isNotBlank(params.role)) {
            cd.withProperty("role", params.role);
        }
        if (StringUtils.isNotBlank(params.defaultSchema)) {
            cd.withProperty("schema", params.defaultSchema);
        }
        cd.withProperty("application",  DKUApp.getDaltetraApplicationString());
        // The check reads the properties with the true flag, so a value the user already supplied
        // is left in place.
        if (!cd.getProperties(true).containsKey("GEOGRAPHY_OUTPUT_FORMAT")) {
            cd.withPropertyIfNotBlank("GEOGRAPHY_OUTPUT_FORMAT", "WKT"); // default value, but can be overridden in extra properties
        }

        // PASSWORD adds user and password only when each is non-null. OAUTH2_APP switches the
        // authenticator to oauth and passes the access token. KEY_PAIR sends the base64 key
        // material. Secret values are built with the third argument true, the others with false.
        switch (creds.authType) {
            case PASSWORD:
                if (creds.user != null) {
                    cd.withProperty(new CustomDatabaseProperty("user", creds.user, false));
                }
                if (creds.password != null) {
                    cd.withProperty(new CustomDatabaseProperty("password", creds.password, true));
                }
                break;
            case OAUTH2_APP:
                cd.withProperty(new CustomDatabaseProperty("authenticator", "oauth", false));
                cd.withProperty(new CustomDatabaseProperty("token", creds.oauth2AccessToken, true));
                break;
            case KEY_PAIR:
                // privateKeyB64 holds base64 of the PEM text or file bytes, so an encrypted key
                // travels with its password, which is added only when non-empty.
                cd.withProperty(new CustomDatabaseProperty("user", creds.user, false));
                cd.withProperty(new CustomDatabaseProperty("private_key_base64", creds.privateKeyB64, true));
                if (StringUtils.isNotEmpty(creds.privateKeyPassword)) {
                    cd.withProperty(new CustomDatabaseProperty("private_key_pwd", creds.privateKeyPassword, true));
                }
                break;
        }

        // Proxy properties are read without a prefix from the JDBC property list, or the global
        // proxy is used. Proxy credentials are sent only when a username is set.
        ProxySettings proxySettings = getSnowflakeProxySettings();
        if (proxySettings.hasProxy()) {
            cd.withProperty(new CustomDatabaseProperty("useProxy", "true", false));
            cd.withProperty(new CustomDatabaseProperty("proxyHost", proxySettings.host, false));
            cd.withProperty(new CustomDatabaseProperty("proxyPort", String.valueOf(proxySettings.port), false));

            if (StringUtils.isNotBlank(proxySettings.username)) {
                cd.withProperty(new CustomDatabaseProperty("proxyUser", proxySettings.username, false));
                cd.withProperty(new CustomDatabaseProperty("proxyPassword", proxySettings.password, true));
            }
        }

        return cd;
    }

    @Override
    String getDisplayableJdbcUrl() {
        // The display URL is used only in URL mode and only when non-blank; otherwise getJdbcUrl
        // is called and can fail on incomplete settings.
        return (params.useURL && StringUtils.isNotBlank(params.displayedUrl)) ? params.displayedUrl : getJdbcUrl();
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        // Built from the stored user and password whatever authType is set.
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx).connection(type, name).field("Password").build(), params.password);
        params.appSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx).connection(type, name).field("OAuth2 client secret").build(), params.appSecret);
        params.privateKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
            .authCtx(authCtx).connection(type, name).field("Private key").build(), params.privateKey);
        params.privateKeyPassword = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
            .authCtx(authCtx).connection(type, name).field("Private key password").build(), params.privateKeyPassword);
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx).connection(type, name).field("Password").build(), params.password);
        params.appSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx).connection(type, name).field("OAuth2 client secret").build(), params.appSecret);
        params.privateKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
            .authCtx(ctx.authCtx).connection(type, name).field("Private key").build(), params.privateKey);
        params.privateKeyPassword = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
            .authCtx(ctx.authCtx).connection(type, name).field("Private key password").build(), params.privateKeyPassword);
        decryptCustomFields(this, ctx, cryptoService);
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        assert(clazz.isAssignableFrom(SerializableSnowflakeCredentials.class));

        SerializableSnowflakeCredentials creds = new SerializableSnowflakeCredentials();
        creds.authType = params.authType;

        switch (creds.authType) {
            case PASSWORD:
                ICredentialsService.BasicCredential basicCreds = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx);
                creds.user = basicCreds.user;
                creds.password = basicCreds.password;
                break;
            case OAUTH2_APP:
                creds.oauth2AppId = params.appId;
                creds.oauth2AppSecret = params.appSecret;
                creds.oauth2Scope = params.scope;
                if (StringUtils.isEmpty(params.authorizationEndpoint) && StringUtils.isEmpty(params.tokenEndpoint)) {
                    creds.oauth2AuthorizationEndpoint = "https://" + params.host + "/oauth/authorize";
                    creds.oauth2TokenEndpoint = "https://" + params.host + "/oauth/token-request";
                } else {
                    creds.oauth2AuthorizationEndpoint = params.authorizationEndpoint;
                    creds.oauth2TokenEndpoint = params.tokenEndpoint;
                }
                OAuth2Client.AccessTokenResult tokens = getAccessToken(ctx, getOAuth2ProxySettings());
                if (credentialsMode == CredentialsMode.PER_USER) {
                    creds.oauth2RefreshToken = tokens.getRefreshToken();
                }
                creds.oauth2AccessToken = tokens.getAccessToken();
                break;
            case KEY_PAIR:
                creds.user = params.user;
                creds.privateKeyPassword = params.privateKeyPassword;

                VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
                VariablesContext vc = variablesService.getForConnectionAndProjectAndUser(this, ctx.authCtx, ctx.projectKey);
                String privateKeyFile = vc.expand(params.privateKeyFile);
                if (StringUtils.isNotEmpty(privateKeyFile)) {
                    creds.privateKeyB64 = Base64.getEncoder().encodeToString(getPrivateKeyFromFile(privateKeyFile));
                } else {
                    creds.privateKeyB64 = Base64.getEncoder().encodeToString(params.privateKey.getBytes());
                }
                break;
        }
        return clazz.cast(creds);
    }

    /**
     * Name matching ignores case and takes the first match, so "PRIVATE_KEY_FILE=/k.p8" matches
     * "private_key_file"; an absent name gives null.
     */
    private String getUrlProperty(List<NameValuePair> properties, String propertyName) {
        return properties.stream().filter(pair -> propertyName.equalsIgnoreCase(pair.getName()))
                .findFirst()
                .map(NameValuePair::getValue)
                .orElse(null);
    }

    /**
     * Same lookup over the extra JDBC properties; the list itself must be non-null.
     */
    private String getParamProperty(Params resolvedParams, String propertyName) {
        return resolvedParams.properties.stream().filter(property -> propertyName.equalsIgnoreCase(property.name))
                .findFirst()
                .map(property -> property.value)
                .orElse(null);

    }

    public String getAuthToken(AuthCtx authCtx) throws UnauthorizedException {
        return getAuthToken(new CredentialResolutionContext(authCtx, null));
    }

    /**
     * Access is checked before any credential work. The token returned depends on authType: the
     * plain password, the OAuth2 access token, or a key-pair token built by SnowparkUtils from the
     * resolved key. Resolution failures become UnauthorizedException with code
     * "connection-access-denied" and the cause attached.
     */
    public String getAuthToken(CredentialResolutionContext ctx) throws UnauthorizedException {
        if (!isFreelyUsableBy(ctx.authCtx)) {
            throw new UnauthorizedException("Access to this connection is not authorized.", "connection-access-denied");
        }

        try {
            SerializableSnowflakeCredentials creds = getFullyResolvedCredentials(ctx, SerializableSnowflakeCredentials.class);

            switch (creds.authType) {
                case PASSWORD:
                    return creds.password;
                case OAUTH2_APP:
                    return creds.oauth2AccessToken;
                case KEY_PAIR:
                    return SnowparkUtils.getSnowflakeKeyPairToken(this, creds);
                default:
                    throw new Error("Unreachable");
            }
        } catch (DKUSecurityException | IOException | SQLException e) {
            throw new UnauthorizedException("Unable to get credentials", "connection-access-denied", e);
        }
    }


    /**
     * With the global proxy flag set, the list and prefix are ignored. Otherwise keys are prefix
     * plus name: with "dku.connection.oauth." it reads "dku.connection.oauth.useProxy",
     * "...proxyHost" and so on. Only a "true" value (any case) enables the proxy. The result is
     * never null; on any error the partly filled settings are returned after logging.
     */
    private @NonNull ProxySettings getProxySettings(List<CustomDatabaseProperty> propertyList, String prefix, String connectionType) {
        if (useGlobalProxy) {
            return ApplicationConfigurator.getProxySettings();
        } else {
            ProxySettings ret = new ProxySettings();
            try {
                if (CollectionUtils.isNotEmpty(propertyList)) {
                    Map<String, String> properties = CustomDatabaseProperty.toMap(propertyList);
                    boolean useProxy = Boolean.parseBoolean(properties.get(prefix + "useProxy"));
                    if (useProxy) {
                        ret.host = properties.get(prefix + "proxyHost");
                        String portStr = properties.get(prefix + "proxyPort");
                        // "8080" is accepted. "0" or "70000" logs an out-of-range warning, "abc"
                        // logs a not-a-number warning, and in both cases port keeps its default.
                        if (portStr != null) {
                            try {
                                int port = Integer.parseInt(portStr);
                                if (port >=1 && port <= 65535) {
                                    ret.port = port;
                                } else {
                                    logger.warnV("Invalid %sproxyPort value '%s' (out of range 1-65535) in %s connection %s", prefix, portStr, connectionType, name);
                                }
                            } catch (NumberFormatException e) {
                                logger.warnV("Invalid %sproxyPort value '%s' (not a number) in %s connection %s", prefix, portStr, connectionType, name);
                            }
                        }
                        ret.username = properties.getOrDefault(prefix + "proxyUser", null);
                        ret.password = properties.getOrDefault(prefix + "proxyPassword", null);
                        logger.infoV("Using %s proxy configuration for connection %s: %s:%d", connectionType, name, ret.host, ret.port);
                    } else {
                        logger.debugV("No %s proxy configured for connection %s", connectionType, name);
                    }
                }
            } catch (Exception e) {
                logger.errorV(e, "Error while analyzing properties of %s connection %s", connectionType, name);
            }
            return ret;
        }
    }

    public @NonNull ProxySettings getSnowflakeProxySettings() {
        // Reads the unprefixed JDBC properties; getConnectionData_NT turns the result into driver
        // proxy properties.
        return getProxySettings(params.properties, "", "Snowflake");
    }

    public @NonNull ProxySettings getOAuth2ProxySettings() {
        // Uses the dku properties with the OAuth2 prefix, so token requests can go through a
        // different proxy than JDBC traffic.
        return getProxySettings(((Params)params).dkuProperties, "dku.connection.oauth.", "OAuth2");
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.snowflake");

    /**
     * Type string returned by getType.
     */
    public static final String connectionType = "Snowflake";
}
