/*
 * Builds the JDBC settings for ClickHouse connections: which driver class and jar directory to
 * use, and the JDBC URL, either user-supplied or assembled from protocol, host, port and database.
 * It also adds a default connection property to the connection data produced by the superclass,
 * and checks each newly opened connection with a trivial query. It encrypts and decrypts the
 * stored password and custom fields through the password encryption service. The `Params` object
 * holds all per-connection state that these methods read.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.sql.ClickHouseSQLDialect;
import com.daltetra.dip.utils.ErrorContext;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Only the password from `params` is handled here; the user and password pair is returned as the
 * global credential.
 */
public class ClickHouseConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields {

    private static final String DEFAULT_TABLE_ENGINE = "MergeTree";
    public static final String connectionType = "ClickHouse";

    public static enum ClickHouseSQLDriverMode {
        MANAGED, CUSTOM
    }

    public static enum ClickHouseJDBCProtocol {
        HTTP, HTTPS
    }

    public static class Params extends AbstractSQLParamsWithStdFields  {
        /**
         * 8123 is the port used when none is configured, and goes into the built URL only when
         * `useURL` is false.
         */
        public int port = 8123;

        /**
         * Defaults to the value of `DEFAULT_TABLE_ENGINE` ("MergeTree") when the connection does
         * not override it.
         */
        public String defaultTableEngine = DEFAULT_TABLE_ENGINE;

        /**
         * `MANAGED` selects the bundled driver class and jars; `CUSTOM` lets `driver` and
         * `jarsDirectory` from params take over.
         */
        public ClickHouseSQLDriverMode driverMode = ClickHouseSQLDriverMode.MANAGED;
        public String driver;

        public ClickHouseJDBCProtocol protocol = ClickHouseJDBCProtocol.HTTP;
    }

    protected Params params = new Params();

    @Override
    public AbstractSQLParams getParams() {return this.params;}

    @Override
    public String getType() {return connectionType;}

    /**
     * A single static dialect instance is shared by every ClickHouse connection and is created on
     * the first `getDialect` call.
     */
    private static ClickHouseSQLDialect dialect;
    @Override
    public ClickHouseSQLDialect getDialect() {
        if(dialect == null) {
            dialect = new ClickHouseSQLDialect();
        }
        return dialect;
    }
    @Override
    String getDriver() {
        // A custom driver class is used only when the mode is `CUSTOM` and the class name is not
        // blank. A `CUSTOM` connection with a blank driver falls back to the bundled ClickHouse
        // driver class.
        if(params.driverMode == ClickHouseSQLDriverMode.CUSTOM
                && StringUtils.isNotBlank(params.driver)) {
            return params.driver;
        } else {
            return "com.clickhouse.jdbc.ClickHouseDriver";
        }
    }

    @Override
    String getJdbcUrl() {
        if (params.useURL) {
            if (StringUtils.isBlank(params.url)) {
                throw ErrorContext.iae("ClickHouse connection JDBC URL is not set");
            }
            return params.url;
        }
        String databasePath = StringUtils.isBlank(params.db) ? "" : "/" + params.db;
        return "jdbc:clickhouse:" + params.protocol.name().toLowerCase(Locale.ROOT) + "://" + params.host + ":"
                + params.port + databasePath;
    }

    @Override
    String getDisplayableJdbcUrl() {
        // The displayed URL replaces the real one only in URL mode when it is non-blank. Otherwise
        // `getJdbcUrl` is called, which still throws in URL mode if `url` is blank.
        if(params.useURL && StringUtils.isNotBlank(params.displayedUrl)) {
            return params.displayedUrl;
        }
        return getJdbcUrl();
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws DKUSecurityException, SQLException {
        SQLConnectionProvider.SQLConnectionData cd = super.getConnectionData_NT(authCtx, projectKey);

        // The setting is added as "1" only when the superclass data lacks it, so a property
        // already configured under this name is kept as is.
        String extendedDatetimeProp = "clickhouse_setting_enable_extended_results_for_datetime_functions";
        if (!cd.hasProperty(extendedDatetimeProp)) {
            cd.withProperty(new AbstractSQLConnection.CustomDatabaseProperty(extendedDatetimeProp, "1", false));
        }

        return cd;
    }

    @Override
    public void validateAfterOpen(SQLConnectionProvider.SQLConnectionWrapper jdbcConn) throws SQLException {
        // Try-with-resources closes the statement even when "SELECT 1" fails. The `SQLException`
        // then propagates, so the opened connection is not accepted.
        try (Statement statement = jdbcConn.createStatement()) {
            statement.execute("SELECT 1");
        }
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // The field label "Password" and the connection type and name identify the secret to the
        // encryption service. The same label is used in `decryptLocalFields`, so the two stay
        // symmetric.
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Password").build(),
                params.password);
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // The secret visibility comes from the resolution context, so callers decide how the
        // decrypted value may be exposed.
        params.password = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Password").build(),
                params.password);
        decryptCustomFields(this, ctx, cryptoService);
    }

    @Override
    public List<String> getKnownDriverJars() {
        return super.getKnownDriverJarsFromJarsDirectory();
    }

    @Override
    String getJarsDirectory() {
        switch (params.driverMode) {
            case MANAGED:
                // Managed mode always points at the installation's lib/ivy/jdbc-clickhouse
                // directory, as an absolute path.
                return DKUApp.getInstallFile("lib", "ivy", "jdbc-clickhouse").getAbsolutePath();
            case CUSTOM:
                return params.jarsDirectory;
            default:
                // Reached only if a driver mode other than the two listed ones appears.
                throw new IncompatibleClassChangeError();
        }
    }
}
