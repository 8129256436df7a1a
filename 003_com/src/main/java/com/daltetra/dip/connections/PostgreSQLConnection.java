/*
 * Describes a PostgreSQL connection. It builds the JDBC URL, the driver class and the jar
 * directory from its params, and picks a dialect from the configured version. It encrypts the
 * password and custom fields in place and reverses that on decryption. Every vector-store
 * operation is forwarded to a PGVectorConnection created lazily around this object.
 * getResolvedParams produces a JSON view of the params with variables expanded, the post-connect
 * statements split and entries added by the pgvector helper.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.ConfValidators;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.sql.PostgreSQL14Dialect;
import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class PostgreSQLConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields, VectorStoreConnection {

    /**
     * Marked transient so it stays out of Java serialization; getPGVectorConnection rebuilds it on
     * demand.
     */
    private transient PGVectorConnection pgVectorConnection;

    /**
     * The helper is created on first use and reused afterwards, so every vector-store call shares
     * the same instance for the lifetime of this object.
     */
    private PGVectorConnection getPGVectorConnection() {
        if (pgVectorConnection == null) {
            pgVectorConnection = new PGVectorConnection(this);
        }
        return pgVectorConnection;
    }

    @Override
    public RetrievableKnowledge.VectorStoreType getVectorStoreType() {
        return getPGVectorConnection().getVectorStoreType();
    }

    @Override
    public String getConnectionName() {
        return name;
    }

    public void checkPgvectorExtensionAvailable(AuthCtx authCtx, final @Nullable String projectKey) throws Exception {
        getPGVectorConnection().checkPgvectorExtensionAvailable(authCtx, projectKey);
    }

    public void createPgvectorExtension(AuthCtx authCtx, final @Nullable String projectKey) throws Exception {
        getPGVectorConnection().createPgvectorExtension(authCtx, projectKey);
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx authCtx, final @Nullable String projectKey) throws Exception {
        return getPGVectorConnection().listIndexes(authCtx, projectKey);
    }

    @Override
    public List<IndexListItem> listIndexes(AuthCtx ctx, final @Nullable String projectKey, @Nullable String catalogFilter, @Nullable String schemaFilter) throws Exception {
        return getPGVectorConnection().listIndexes(ctx, projectKey, catalogFilter, schemaFilter);
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, final @Nullable String projectKey, String indexName) throws Exception {
        return getPGVectorConnection().getKnowledgeBankSchema(authCtx, projectKey, indexName);
    }

    @Override
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(AuthCtx authCtx, final @Nullable String projectKey, String indexName, @Nullable String catalogFilter, @Nullable String schemaFilter) throws Exception {
        return getPGVectorConnection().getKnowledgeBankSchema(authCtx, projectKey, indexName, catalogFilter, schemaFilter);
    }


    public enum PostgreSQLDriverMode {
        MANAGED, CUSTOM
    }

    public static class Params extends AbstractSQLParamsWithStdFields {
        /**
         * Consulted by getJarsDirectory only when no custom driver class is set: MANAGED points at
         * the installation's bundled PostgreSQL JDBC directory, and CUSTOM uses jarsDirectory.
         */
        public PostgreSQLDriverMode driverMode = PostgreSQLDriverMode.MANAGED;
        public String driver;
        /**
         * Used to build the URL only when useURL is false.
         */
        public int port = 5432;
        public boolean postGISenabled;
        public String version;
    }

    protected Params params = new Params();

    @Override
    public AbstractSQLParams getParams() {
        return params;
    }

    public JsonObject getResolvedParams(ConnectionWithBasicCredential.CredentialResolutionContext ctx) throws SQLException, DKUSecurityException {
        // Expansions are applied to a deep copy, so the stored params keep their unexpanded
        // values.
        Params resolvedParams = JSON.deepCopy(params);
        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);

        // With no project key, variables come from the connection and user only; otherwise project
        // variables are included as well.
        VariablesContext vc = ctx.projectKey == null
                ? variablesService.getForConnectionAndUser(this, ctx.authCtx)
                : variablesService.getForConnectionAndProjectAndUser(this, ctx.authCtx, ctx.projectKey);
        if (resolvedParams.namingRule != null && resolvedParams.namingRule.schemaName != null) {
            resolvedParams.namingRule.schemaName = vc.expand(resolvedParams.namingRule.schemaName);
        }

        // The JSON is built before the statements are expanded, so "postConnectStatements" keeps
        // the raw text and the expanded, dialect-split form goes under the separate
        // "postConnectStatementsExpandedAndSplit" key.
        JsonObject resolvedObj = JSON.toJsonObject(resolvedParams);
        if (StringUtils.isNotBlank(resolvedParams.postConnectStatements)) {
            String postConnectStatements = vc.expand(resolvedParams.postConnectStatements);
            String[] postConnectStatementExpandedAndSplit = getDialect().getSplitter().split(postConnectStatements);
            resolvedObj.add("postConnectStatementsExpandedAndSplit", JSON.toJsonArray(postConnectStatementExpandedAndSplit));
        }
        // The pgvector helper may add its own entries to the same JSON object before it is
        // returned.
        getPGVectorConnection().addResolvedParams(resolvedObj, ctx.authCtx, ctx.projectKey);
        return resolvedObj;
    }

    @Override
    public String getType() {
        return "PostgreSQL";
    }

    @Override
    public void checkConfiguration() throws CodedException, DKUSecurityException {
        // In URL mode only the URL is required; otherwise host and database must be non-blank and
        // the port falls back on its default.
        if (params.useURL) {
            ConfValidators.checkNotBlank(params.url, ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Url");
        } else {
            ConfValidators.checkNotBlank(params.host, ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Host");
            ConfValidators.checkNotBlank(params.db, ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Database");
        }
    }

    @Override
    public SQLDialect getDialect() {
        // A blank version or one ending in "14" selects PostgreSQL14Dialect; any other value, such
        // as "12", selects PostgreSQLDialect. A new dialect instance is created on each call.
        return StringUtils.isBlank(params.version) || params.version.endsWith("14")
                ? new PostgreSQL14Dialect()
                : new PostgreSQLDialect();
    }

    @Override
    String getDriver() {
        // A non-blank custom driver class takes precedence over the default PostgreSQL driver.
        if (StringUtils.isNotBlank(params.driver)) {
            return params.driver;
        }
        return "org.postgresql.Driver";
    }

    @Override
    String getJdbcUrl() {
        if (params.useURL) {
            if (StringUtils.isBlank(params.url)) {
                throw ErrorContext.iae("Postgress connection JDBC URL is not set");
            } else {
                return params.url;
            }
        } else {
            return "jdbc:postgresql://" + params.host + ":" + params.port + "/" + params.db;
        }
    }

    @Override
    String getJarsDirectory() {
        // With a custom driver class, jarsDirectory is used whatever driverMode says. A null
        // driverMode would make the switch throw NullPointerException.
        if (StringUtils.isNotBlank(params.driver)) {
            return params.jarsDirectory;
        }

        switch (params.driverMode) {
            case MANAGED:
                return DKUApp.getInstallFile("lib", "ivy", "jdbc-postgresql").getAbsolutePath();
            case CUSTOM:
                return params.jarsDirectory;
            default:
                throw new Error("unreachable");
        }
    }

    @Override
    String getDisplayableJdbcUrl() {
        // The display URL replaces the real one only in URL mode and only when non-blank;
        // otherwise getJdbcUrl is used, including its exception for a blank URL in URL mode.
        if (params.useURL && StringUtils.isNotBlank(params.displayedUrl)) {
            return params.displayedUrl;
        } else {
            return getJdbcUrl();
        }
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        // Built from user and password exactly as they are held in params at call time.
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        // The password is handled first and the custom fields next; decryptLocalFields does the
        // reverse with the same "Password" field label.
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name)
                .field("Password").build(), params.password);
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx)
                .connection(type, name).field("Password").build(), params.password);
        decryptCustomFields(this, ctx, cryptoService);
    }

    @Override
    public List<String> getKnownDriverJars() {
        return super.getKnownDriverJarsFromJarsDirectory();
    }

    static public final String connectionType = "PostgreSQL";



    @Override
    public InfoMessage.InfoMessages canHaveSparkIntegration() {
        return new InfoMessage.InfoMessages();
    }

    @Override
    public PGVectorConnection.SanitisedPostgresConnectionForKB getSanitisedConnection() {
        return getPGVectorConnection().getSanitisedConnection();
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testPostgreSQL(authCtx, this);
    }
}
