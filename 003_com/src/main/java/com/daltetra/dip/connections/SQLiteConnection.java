/*
 * Describes a SQLite connection whose JDBC data is built only from a file path and a driver
 * directory. getConnectionData_NT builds generic connection data from the driver class, URL and
 * jars directory, then applies the shared settings through fillConnectionData. SQLite has no
 * secrets, so both encryption hooks do nothing, and credential resolution throws when it is
 * called.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionWithBasicCredential.CredentialResolutionContext;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.sql.queries.SQLiteDialect;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SQLiteConnection extends AbstractSQLConnection {

    /**
     * filepath becomes the JDBC URL, and dkuProperties starts as an empty list.
     */
    public static class Params extends AbstractSQLParams {
        public String filepath;
        public List<CustomDatabaseProperty> dkuProperties = new ArrayList<>();
    }
    public @Override Params getParams() {
        return params;
    }
    public Params params = new Params();

    public static final String connectionType = "SQLite";

    @Override
    public String getType() {
        return connectionType;
    }

    /**
     * A single dialect object shared by all instances.
     */
    private static final SQLiteDialect dialect = new SQLiteDialect();

    @Override
    public SQLiteDialect getDialect() {
        return dialect;
    }

    @Override
    String getJarsDirectory() {
        // A non-blank custom directory wins; otherwise the bundled backend-run directory is used.
        if (StringUtils.isNotBlank(params.jarsDirectory)) {
            return params.jarsDirectory;
        }
        return DKUApp.getInstallFile("lib", "ivy", "backend-run").getAbsolutePath();
    }

    @Override
    String getDriver() {
        return "org.sqlite.JDBC";
    }

    @Override
    String getJdbcUrl() {
        // The file path is appended unchanged: /data/app.db becomes jdbc:sqlite:/data/app.db.
        return "jdbc:sqlite:" + params.filepath;
    }

    @Override
    String getDisplayableJdbcUrl() {
        return getJdbcUrl();
    }

    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws DKUSecurityException, SQLException {
        // Passes the type string from getType as the first argument, and adds no user, password or
        // other credential properties.
        SQLConnectionProvider.SQLConnectionData cd = new SQLConnectionProvider.GenericSQLConnectionData(
                getType(), this.getDialect(), this, getDriver(),
                getJdbcUrl(), getJarsDirectory());

        fillConnectionData(cd);
        return cd;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // NOOP
    }

    @Override
    protected void decryptLocalFields(final ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // NOOP
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Credentials never apply to SQLite, so any call here throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not applicable");
    }


}
