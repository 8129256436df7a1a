package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.sql.TeradataDatasetConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.sql.TeradataSQLDialect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Teradata JDBC connection. The JDBC URL is built by SQLConnectionProvider.TeradataSQLConnectionData
 * (host, Kerberos login mode, default database), or given as is in URL mode.
 */
public class TeradataConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields, KerberizableConnection {

    public static final String connectionType = "Teradata";

    public static class Params extends AbstractSQLConnection.AbstractSQLParamsWithStdFields {
        public String defaultDatabase;
        public boolean kerberosLoginEnabled;
        public String dssPrincipal;
        public String dssKeytabPath;
        /** Time zone assumed for database values that carry none */
        public String defaultAssumedDbTzForUnknownTz;
        /** Primary index behavior given to the managed datasets created in this connection */
        public TeradataDatasetConfig.PrimaryIndexBehavior defaultPrimaryIndexBehavior = TeradataDatasetConfig.PrimaryIndexBehavior.AUTO;
    }

    public Params params = new Params();

    @Override
    public Params getParams() {
        return params;
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public boolean isKerberosLoginEnabled() {
        return params.kerberosLoginEnabled;
    }

    private static TeradataSQLDialect dialect;

    @Override
    public TeradataSQLDialect getDialect() {
        if (dialect == null) {
            dialect = new TeradataSQLDialect();
        }
        return dialect;
    }

    @Override
    String getDriver() {
        return "com.teradata.jdbc.TeraDriver";
    }

    @Override
    String getJdbcUrl() {
        if (params.useURL) {
            return params.url;
        }
        return "jdbc:teradata://" + params.host + (params.defaultDatabase == null ? "" : "/DATABASE=" + params.defaultDatabase);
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
    public boolean actuallyHasBasicCredential() {
        // With a Kerberos login, no user and password go to the database
        return !params.kerberosLoginEnabled;
    }

    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws DKUSecurityException, SQLException {
        final ICredentialsService.BasicCredential creds = getFullyResolvedCredentials_sqlLike(new CredentialResolutionContext(authCtx, projectKey), ICredentialsService.BasicCredential.class);
        final SQLConnectionProvider.SQLConnectionData cd = new SQLConnectionProvider.TeradataSQLConnectionData(getType(), getDialect(), this, getDriver(), getJarsDirectory(), creds);
        fillConnectionData(cd);
        return cd;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx)
                .connection(type, name)
                .field("Password")
                .build(), params.password);
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(type, name)
                .field("Password").build(), params.password);
        decryptCustomFields(this, ctx, cryptoService);
    }

    /**
     * Wrapper that can create trusted statements, through which the post-connect statements run
     * (statements of a trusted session, e.g. a proxy user query band).
     */
    public static class TeradataSQLConnectionWrapper extends SQLConnectionProvider.SQLConnectionWrapper {
        public TeradataSQLConnectionWrapper(SQLConnectionProvider.SQLConnectionData connData, Connection connection, String debugId,
                boolean verboseRollback, SQLConnectionProvider.ConnectionCloser connectionCloser) {
            super(connData, connection, debugId, verboseRollback, connectionCloser);
        }

        /**
         * Asks the Teradata driver's connection for a trusted statement; the driver is loaded from
         * the connection's jars, so it is reached by reflection.
         */
        public Statement createTrustedStatement(boolean trusted) throws SQLException {
            try {
                Method m = connection.getClass().getMethod("createTrustedStatement", boolean.class);
                return (Statement) m.invoke(connection, trusted);
            } catch (NoSuchMethodException | IllegalAccessException e) {
                throw new SQLException("The JDBC driver of this connection cannot create trusted statements", e);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof SQLException) throw (SQLException) e.getCause();
                throw new SQLException("Failed to create a trusted statement", e.getCause());
            }
        }
    }
}
