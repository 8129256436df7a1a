/*
 * Defines a Databricks SQL connection whose settings live in the nested Params object and are
 * turned into JDBC connection data: driver class, jar directory, URL, driver properties and,
 * depending on the auth type, either a personal token or an OAuth2 access token. The same settings
 * feed the workspace REST side: variables are expanded in a copy of the params, a host base URL is
 * derived, and an HTTP client is built with a resolved token. Vector-store operations are all
 * passed to one lazily created AI Search helper that wraps this connection. For managed folders
 * the connection is rebuilt as a volume connection through a JSON round trip.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.ConfValidators;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.sql.DatabricksOldBuggySQLDialect;
import com.daltetra.dip.sql.DatabricksSQLDialect;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

public class DatabricksConnection extends AbstractSQLConnection implements ConnectionWithDatabricksCredentials, ConnectionWithEncryptedFields, AutoFastPathConnection, AccessTokenInjectingConnection,
    FSProviderizableConnection, VectorStoreConnection {

    /**
     * Returned as the default OAuth2 scope by getDefaultAuthScope.
     */
    public static final String AZURE_SCOPE = "2ff814a6-3304-4ab8-85cb-cd0e6f879c1d/.default offline_access";

    /**
     * Chooses both the jar directory (getJarsDirectory) and, together with the version, the SQL
     * dialect (getDialect).
     */
    public enum DatabricksDriverMode {
        MANAGED_V3,
        MANAGED,
        CUSTOM
    }

    /**
     * Connection settings as stored; credential-related fields are read back through the
     * IDatabricksParams getters below.
     */
    public static class Params extends AbstractSQLParamsWithStdFields implements IDatabricksParams {

        public AuthType authType = AuthType.PERSONAL_ACCESS_TOKEN;

        /**
         * Applied to the lower-cased JDBC URL: a match needs "httppath=" followed, before any ';',
         * by "/warehouses/", e.g. ";httpPath=/sql/1.0/warehouses/abc".
         */
        private static final Pattern WAREHOUSE_MATCHER = Pattern.compile("httppath=[^;]*\\/warehouses\\/");

        public DatabricksDriverMode driverMode = DatabricksDriverMode.MANAGED_V3;
        public String driver;

        // Form
        public int port = 443;

        // Advanced
        public boolean ssl = true;

        public String defaultCatalog;
        public String defaultSchema;

        // Version
        public String version;

        public String temporaryCatalog;
        public String temporarySchema;

        // path to the warehouse
        public String httpPath;

        public String clientId;
        public String clientSecret;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String scope;

        public boolean refreshTokenRotation;

        /**
         * Ordered list of pattern-to-credential pairs looked up by getStorageCredentials; the
         * first matching key wins.
         */
        public List<SimpleKeyValue> storageCredentials = Lists.newArrayList();

        // "fastpath" for S3/ADLS
        public boolean useAutoFastPath;
        public String autoFastPathConnection;
        public String autoFastPathConnectionPath;

        //for managed volume
        public String defaultManagedVolume;
        public String defaultManagedPath;
        public String chvolume;
        public String chroot;

        /**
         * Returns the value of the first entry whose key pattern matches the whole argument, ""
         * when that value is empty, and null when no entry matches; entries with blank keys are
         * skipped.
         */
        public String getStorageCredentials(String bucketOrStorageAccount) {
            for (SimpleKeyValue storedCredential : storageCredentials) {
                if (StringUtils.isBlank(storedCredential.key)) {
                    continue;
                }

                // Each '*' becomes ".*"; every other character of the key keeps its
                // regular-expression meaning. Example: key "logs-*" gives "logs-.*", which fully
                // matches "logs-prod".
                String regex = storedCredential.key.replace("*", ".*");
                if (Pattern.matches(regex, bucketOrStorageAccount)) {
                    return StringUtils.defaultIfEmpty(storedCredential.value, "");
                }
            }
            return null;
        }

        /**
         * In URL mode the URL's httpPath setting is checked; otherwise httpPath itself is checked
         * for a "/warehouses/" segment.
         */
        public boolean suspectSQLWarehouse() {
            if (useURL) {
                return WAREHOUSE_MATCHER.matcher(StringUtils.defaultIfEmpty(url, "").toLowerCase()).find();
            } else {
                return httpPath.contains("/warehouses/");
            }
        }

        /**
         * Read by asDatabricksVolumeConnection: when true, the naming rule's catalog and schema
         * take priority over the defaults.
         */
        public boolean useManagedDatasetCatalogAndSchema = true;

        @Override
        public AuthType getAuthType() {
            return authType;
        }

        @Override
        public String getOAuth2ClientId() {
            return clientId;
        }

        @Override
        public String getOAuth2ClientSecret() {
            return clientSecret;
        }

        @Override
        public String getOAuth2AuthorizationEndpoint() {
            return authorizationEndpoint;
        }

        @Override
        public String getOAuth2TokenEndpoint() {
            return tokenEndpoint;
        }

        @Override
        public String getOAuth2AzureTenantId() {
            // No tenant id is configured for this connection type, so null is returned.
            return null;
        }

        @Override
        public String getOAuth2Scope() {
            return scope;
        }

        @Override
        public boolean getRefreshTokenRotation() {
            return refreshTokenRotation;
        }
    }

    private static final Pattern JDBC_HOST_PATTERN =
        Pattern.compile("^jdbc:databricks://([^:/;]+)(?::(\\d+))?.*$");

    public Params params = new Params();

    /**
     * Created on first use by getDatabricksAiSearchVectorStoreConnection; transient, so Java
     * serialization skips it.
     */
    private transient DatabricksAiSearchVectorStoreConnection databricksAiSearchVectorStoreConnection;

    public static final String connectionType = "Databricks";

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
        return connection instanceof EC2Connection
                || connection instanceof AzureConnection
                || connection instanceof DatabricksVolumeConnection;
    }

    @Override
    public Params getParams() {
        return this.params;
    }

    @Override
    public String getType() {
        return "Databricks";
    }

    @Override
    public RetrievableKnowledge.VectorStoreType getVectorStoreType() {
        return RetrievableKnowledge.VectorStoreType.DATABRICKS_AI_SEARCH;
    }

    @Override
    public String getConnectionName() {
        return name;
    }

    @Override
    public DatabricksSQLDialect getDialect() {
        // A custom driver counts as version 3 only when its declared version starts with "3.". For
        // example "3.0.1" qualifies, while "2.6.40" or a blank version does not.
        final boolean isUserV3 = params.driverMode == DatabricksDriverMode.CUSTOM && StringUtils.isNotBlank(params.version) && params.version.startsWith("3.");

        // The newer dialect is used for the managed v3 driver or a custom v3 driver. The managed
        // legacy driver and other custom drivers get the older dialect.
        return params.driverMode == DatabricksDriverMode.MANAGED_V3 || isUserV3 ? new DatabricksSQLDialect() : new DatabricksOldBuggySQLDialect();
    }

    @Override
    public String getDriver() {
        // An empty driver setting falls back to the bundled driver class name.
        return StringUtils.isEmpty(params.driver) ? "com.databricks.client.jdbc.Driver" : params.driver;
    }

    @Override
    public List<String> getKnownDriverJars() {
        return super.getKnownDriverJarsFromJarsDirectory();
    }

    @Override
    public String getJdbcUrl() {
        // In URL mode the user's URL is used verbatim. In form mode only host and port go into the
        // URL, and fillConnectionData adds the rest as properties.
        if (params.useURL) {
            if (StringUtils.isBlank(params.url)) {
                throw ErrorContext.iae("Databricks connection JDBC URL is not set");
            }
            return params.url;
        } else {
            ConfValidators.checkNotBlankRuntime(params.host, ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Host");
            String url = "jdbc:databricks://" + params.host + ":" + params.port;
            return url;
        }
    }

    @Override
    String getJarsDirectory() {
        // An explicit driver class takes precedence over driverMode, and the user-supplied jars
        // directory is then used.
        if (StringUtils.isNotBlank(params.driver)) {
            return params.jarsDirectory;
        } else {
            switch (params.driverMode) {
                case MANAGED_V3:
                    return DKUApp.getInstallFile("lib", "ivy", "jdbc-databricks").getAbsolutePath();
                case MANAGED:
                    return DKUApp.getInstallFile("lib", "ivy", "jdbc-databricks-legacy").getAbsolutePath();
                case CUSTOM:
                    return params.jarsDirectory;
                default:
                    // Each enum constant is handled above; this branch only satisfies the
                    // compiler.
                    throw new Error("unreachable");
            }
        }
    }

    @Override
    public String getDisplayableJdbcUrl() {
        return getJdbcUrl();
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // The check only runs when assertions are enabled; the cast below then fails at runtime if
        // the requested class cannot hold the credentials.
        assert clazz.isAssignableFrom(SerializableDatabricksCredentials.class);
        SerializableDatabricksCredentials creds = getResolvedDatabricksCredentials(ctx);
        return clazz.cast(creds);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Password").build(), params.password);
        params.clientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("OAuth2 client secret").build(), params.clientSecret);
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Password").build(),
                params.password);
        params.clientSecret = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("OAuth2 client secret").build(),
                params.clientSecret);
        decryptCustomFields(this, ctx, cryptoService);
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws DKUSecurityException, SQLException {
        // Credentials are resolved before any connection data is built, so a resolution failure
        // stops here with DKUSecurityException or SQLException.
        SerializableDatabricksCredentials creds = getFullyResolvedCredentials_sqlLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey), SerializableDatabricksCredentials.class);
        SQLConnectionProvider.GenericSQLConnectionData cd = makeInjectingSQLConnectionData(ConnectionUtils.SQLConnectionType.valueOf(type.toUpperCase()), getDialect(), this, getDriver(), getJdbcUrl(), getJarsDirectory(),
                SerializableDatabricksCredentials.class);
        cd.setJarsFallThroughPackages(getDefaultFallThroughPackages());
        fillConnectionData(cd);

        // Proxy settings become driver properties. Any key containing "pwd" (case-insensitive) is
        // flagged as secret.
        ProxySettings proxySettings = getProxySettings();
        Map<String, String> proxyProps = ProxyUtils.getSimbaLikeProxyProperties(proxySettings);
        for (Map.Entry<String, String> e : proxyProps.entrySet()) {
            cd.withProperty(new CustomDatabaseProperty(e.getKey(), e.getValue(), e.getKey().toLowerCase().contains("pwd")));
        }
        // Auth properties are added after fillConnectionData. A personal token goes in PWD. OAuth2
        // sets AuthMech 11 and Auth_Flow 0 and passes the access token, which
        // buildAccessTokenInjector can later replace on a live connection.
        if (creds.authType == AuthType.PERSONAL_ACCESS_TOKEN) {
            cd.withProperty(new CustomDatabaseProperty("PWD", creds.personalToken, true));
        } else if (creds.authType == AuthType.OAUTH2_APP) {
            cd.withProperty(new CustomDatabaseProperty("AuthMech", "11", false));
            cd.withProperty(new CustomDatabaseProperty("Auth_Flow", "0", false));
            cd.withProperty(new CustomDatabaseProperty("Auth_AccessToken", creds.oauth2AccessToken, true));
        }
        return cd;
    }

    private static List<String> getDefaultFallThroughPackages() {
        // Comma-separated list with "org.slf4j" as default. Blank entries are dropped and the rest
        // trimmed, so "org.slf4j, ,com.acme " gives [org.slf4j, com.acme].
        String fallThroughPackages = ApplicationConfigurator.getProperty("dku.databricks.fallThroughPackages", "org.slf4j");
        return Arrays.stream(fallThroughPackages.split(","))
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .collect(Collectors.toList());
    }

    @Override
    void fillConnectionData(SQLConnectionProvider.SQLConnectionData cd) {
        super.fillConnectionData(cd);
        // In URL mode these driver settings are expected inside the URL, so only the user agent is
        // added.
        if (!params.useURL) {
            cd.withProperty("transportMode", "http");
            cd.withProperty("httpPath", params.httpPath);
            cd.withProperty("ssl", "1");
            cd.withProperty("AuthMech", "3");
            cd.withProperty("UID", "token");
            cd.withProperty("PreparedMetaLimitZero", "1");
        }
        cd.withProperty("UserAgentEntry", "daltetra");
    }

    @Override
    public IDatabricksParams getNonResolvedParams() {
        return params;
    }

    @Override
    public ProxySettings getProxySettingsFromConnection() {
        return getProxySettings();
    }

    @Override
    public String getDefaultAuthScope() {
        return AZURE_SCOPE;
    }

    @Override
    public boolean useOfflineConsentForOauth2() {
        return false;
    }

    public JsonObject getResolvedParams(AuthCtx authCtx, @Nullable String projectKey) throws IOException {
        return getResolvedParams(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey));
    }

    public JsonObject getResolvedParams(ConnectionWithBasicCredential.CredentialResolutionContext ctx) throws IOException {
        // A null context is replaced by one with no auth context and no project key.
        ctx = ctx == null ? new ConnectionWithBasicCredential.CredentialResolutionContext(null, null) : ctx;
        // Variable expansion is applied to the result of JSON.deepCopy, not to the params field
        // itself.
        final Params resolvedParams = (Params) JSON.deepCopy(params);

        final VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        // Without a project key the variables come from the connection and user only; with one,
        // project variables are included too.
        final VariablesContext vc = ctx.projectKey == null
                                    ? variablesService.getForConnectionAndUser(this, ctx.authCtx)
                                    : variablesService.getForConnectionAndProjectAndUser(this, ctx.authCtx, ctx.projectKey);

        // Only these five fields are expanded. Other string fields, such as url, are returned as
        // stored.
        resolvedParams.host = vc.expand(resolvedParams.host);
        resolvedParams.db = vc.expand(resolvedParams.db);
        resolvedParams.defaultCatalog = vc.expand(resolvedParams.defaultCatalog);
        resolvedParams.defaultSchema = vc.expand(resolvedParams.defaultSchema);
        resolvedParams.httpPath = vc.expand(resolvedParams.httpPath);

        final JsonObject result = JSON.toJsonObject(resolvedParams);
        // Post-connect statements are expanded and then split with the dialect's splitter. The
        // pieces are added as an extra "postConnectStatementsExpandedAndSplit" array; the original
        // field stays in the result.
        if (StringUtils.isNotBlank(resolvedParams.postConnectStatements)) {
            final String postConnectStatements = vc.expand(resolvedParams.postConnectStatements);
            final String[] postConnectStatementExpandedAndSplit = getDialect().getSplitter().split(postConnectStatements);

            result.add("postConnectStatementsExpandedAndSplit", JSON.toJsonArray(postConnectStatementExpandedAndSplit));
        }
        return result;
    }

    /**
     * Returns the token matching the resolved auth type. Security and SQL failures during
     * resolution are rethrown as UnauthorizedException with code "connection-access-denied".
     */
    public String getAuthToken(AuthCtx authCtx, @Nullable String projectKey) throws UnauthorizedException {

        try {
            final SerializableDatabricksCredentials creds = getFullyResolvedCredentials_sqlLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey), SerializableDatabricksCredentials.class);
            return switch (creds.authType) {
                case PERSONAL_ACCESS_TOKEN -> creds.personalToken;
                case OAUTH2_APP -> creds.oauth2AccessToken;
            };
        } catch (DKUSecurityException | SQLException e) {
            throw new UnauthorizedException("Unable to get Databricks credentials", "connection-access-denied", e);
        }
    }

    /**
     * Each call resolves params and credentials again and builds a new client from the current
     * base URL, proxy settings and token.
     */
    public DatabricksHTTPClient getClient(AuthCtx authCtx, @Nullable String projectKey, int connectTimeout, int socketTimeout) throws UnauthorizedException, IOException {
        return new DatabricksHTTPClient(
                getHostBaseURL(authCtx, projectKey),
                getProxySettings(),
                getAuthToken(authCtx, projectKey),
                connectTimeout,
                socketTimeout
        );
    }

    public String getHostBaseURL(AuthCtx authCtx, @Nullable String projectKey) throws IOException {
        final JsonObject resolvedParams = getResolvedParams(authCtx, projectKey);

        String rawHost = resolvedParams.has("host") && !resolvedParams.get("host").isJsonNull() ? resolvedParams.get("host").getAsString() : null;
        // A missing "ssl" key counts as true, and a missing "port" key gives 443.
        boolean ssl = !resolvedParams.has("ssl") || resolvedParams.get("ssl").getAsBoolean();
        int defaultPort = resolvedParams.has("port") ? resolvedParams.get("port").getAsInt() : 443;

        if (StringUtils.isBlank(rawHost) && resolvedParams.has("url") && !resolvedParams.get("url").isJsonNull()) {
            rawHost = extractHostFromJdbcUrl(resolvedParams.get("url").getAsString());
            final Integer parsedPort = extractPortFromJdbcUrl(resolvedParams.get("url").getAsString());
            // A port written in the JDBC URL replaces the configured port. Without one, the
            // configured port is kept.
            if (parsedPort != null) {
                defaultPort = parsedPort;
            }
        }

        if (StringUtils.isBlank(rawHost)) {
            throw new IOException("Databricks connection host is not configured.");
        }

        try {
            final String scheme = ssl ? "https" : "http";
            final URI uri = new URI(!rawHost.startsWith("http://") && !rawHost.startsWith("https://") ? scheme + "://" + rawHost : rawHost);
            final String host = uri.getHost();
            // A port written in the host string takes priority. For example "ws.example:9443"
            // gives 9443; URI reports -1 when no port is present.
            final int port = uri.getPort() > 0 ? uri.getPort() : defaultPort;

            // URI yields no host for inputs it cannot parse as server-based, e.g. some strings
            // with underscores. That case is reported as an IOException rather than returned as
            // blank.
            if (StringUtils.isBlank(host)) {
                throw new IOException("Unable to resolve Databricks workspace host from connection settings.");
            }

            return scheme + "://" + host + ":" + port;
        } catch (URISyntaxException e) {
            throw new IOException("Invalid Databricks workspace host configuration.", e);
        }
    }

    private static String extractHostFromJdbcUrl(@Nullable String jdbcUrl) {
        if (jdbcUrl == null) {
            return null;
        }

        // The whole trimmed URL must match, so non-Databricks JDBC URLs give null.
        final Matcher matcher = JDBC_HOST_PATTERN.matcher(jdbcUrl.trim());
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group(1);
    }

    private static @Nullable Integer extractPortFromJdbcUrl(@Nullable String jdbcUrl) {
        if (jdbcUrl == null) {
            return null;
        }

        Matcher matcher = JDBC_HOST_PATTERN.matcher(jdbcUrl.trim());
        // Returns null when the URL does not match or carries no port.
        if (matcher.matches() && matcher.group(2) != null) {
            return Integer.valueOf(matcher.group(2));
        }
        return null;
    }

    /**
     * Created on first use and then reused for every vector-store call on this instance.
     */
    private DatabricksAiSearchVectorStoreConnection getDatabricksAiSearchVectorStoreConnection() {
        if (databricksAiSearchVectorStoreConnection == null) {
            databricksAiSearchVectorStoreConnection = new DatabricksAiSearchVectorStoreConnection(this);
        }
        return databricksAiSearchVectorStoreConnection;
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        return getDatabricksAiSearchVectorStoreConnection().listIndexes(authCtx, projectKey);
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey, @Nullable String catalog, @Nullable String schema) throws Exception {
        return getDatabricksAiSearchVectorStoreConnection().listIndexes(authCtx, projectKey, catalog, schema);
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, @Nullable String projectKey, String indexName) throws Exception {
        return getDatabricksAiSearchVectorStoreConnection().getKnowledgeBankSchema(authCtx, projectKey, indexName);
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, @Nullable String projectKey, String indexName, @Nullable String catalog, @Nullable String schema) throws Exception {
        return getDatabricksAiSearchVectorStoreConnection().getKnowledgeBankSchema(authCtx, projectKey, indexName, catalog, schema);
    }

    @Override
    public IndexStatus getIndexStatus(AuthCtx authCtx, @Nullable String projectKey, String indexName) throws Exception {
        // This overload passes null catalog and schema to the helper.
        return getDatabricksAiSearchVectorStoreConnection().getIndexStatus(authCtx, projectKey, indexName, null, null);
    }

    @Override
    public IndexStatus getIndexStatus(AuthCtx authCtx, @Nullable String projectKey, String indexName, @Nullable String catalog, @Nullable String schema) throws Exception {
        return getDatabricksAiSearchVectorStoreConnection().getIndexStatus(authCtx, projectKey, indexName, catalog, schema);
    }

    @Override
    public IndexStatus getIndexStatus(AuthCtx authCtx, @Nullable String projectKey, String indexName, VectorStoreIndexContext vectorStoreIndexContext) throws Exception {
        return getDatabricksAiSearchVectorStoreConnection().getIndexStatus(authCtx, projectKey, indexName, vectorStoreIndexContext);
    }

    @Override
    public void startIndexing(AuthCtx authCtx, @Nullable String projectKey, RetrievableKnowledge knowledgeBank) throws Exception {
        getDatabricksAiSearchVectorStoreConnection().startIndexing(authCtx, projectKey, knowledgeBank);
    }

    @Override
    public boolean mustResolveOnBackend() {
        // Refresh-token rotation alone forces backend resolution, whatever the parent class
        // decides.
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    @Override
    public AccessTokenInjector buildAccessTokenInjector(Connection connection, Properties properties) {
        return new AccessTokenInjector() {
            // Sets the new token as client info on the open JDBC connection, under the same name
            // used as a connection property in getConnectionData_NT. The properties argument is
            // not used.
            @Override public void inject(String accessToken) throws SQLException, InterruptedException, DKUSecurityException {
                connection.setClientInfo("Auth_AccessToken", accessToken);
            }
        };
    }

    @Override
    public boolean needsAccessTokenInjection() {
        // Only OAuth2 connections need a refreshed token pushed into live connections; personal
        // tokens are fixed at connect time.
        return params.authType == AuthType.OAUTH2_APP;
    }

    @Override
    public List<String> getProviderTypes() {
        List<String> providerTypes = new ArrayList<>();
        // Reads the inherited allowManagedFolders field, not the method below, which always
        // returns true. The list is empty when the field is false.
        if (allowManagedFolders) {
            providerTypes.add("DatabricksVolume");
        }
        return providerTypes;
    }

    @Override
    public boolean allowManagedFolders() {
        return true;
    }

    public DatabricksVolumeConnection asDatabricksVolumeConnection() {
        // The connection is serialized, relabelled as a volume connection and parsed back, so
        // shared fields carry over. namingRule is removed from params before parsing; the fields
        // set below are copied explicitly.
        final JsonObject connAsJson = JSON.toJsonObject(this);
        connAsJson.addProperty("type", "DatabricksVolume");
        connAsJson.getAsJsonObject("params").remove("namingRule");
        final DatabricksVolumeConnection dbVolConn = (DatabricksVolumeConnection) JSON.parse(connAsJson, DatabricksVolumeConnection.class);
        dbVolConn.params.chvolume = this.params.chvolume;

        dbVolConn.params.chroot = this.params.chroot;

        dbVolConn.params.defaultManagedVolume = this.params.defaultManagedVolume;
        dbVolConn.params.defaultManagedPath = this.params.defaultManagedPath;

        // Check the naming rules associated with the connection to choose the catalog or schema
        if (params.useManagedDatasetCatalogAndSchema) {
            dbVolConn.params.catalog = StringUtils.defaultIfBlank(params.namingRule.catalog, StringUtils.defaultIfBlank(params.defaultCatalog, "main"));
            dbVolConn.params.schema = StringUtils.defaultIfBlank(params.namingRule.schemaName, StringUtils.defaultIfBlank(params.defaultSchema, "default"));
        } else {
            dbVolConn.params.catalog = StringUtils.defaultIfBlank(params.defaultCatalog, "main");
            dbVolConn.params.schema = StringUtils.defaultIfBlank(params.defaultSchema, "default");
        }

        // The volume connection is set never to synchronize a metastore.
        dbVolConn.params.metastoreSynchronizationMode = HDFSConnection.HiveSynchronizationMode.NO_SYNC;
        return dbVolConn;
    }

    private static final Logger logger = Logger.getLogger("dku.databricks");

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        // Tests with the non-transactional SQL check; the first argument is passed as null.
        return connectionsTestService.testSQL_NOTRANSACTION(null, this, authCtx);
    }
}
