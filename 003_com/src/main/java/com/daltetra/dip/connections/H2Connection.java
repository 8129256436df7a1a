/*
 * An H2 SQL connection whose database lives in a folder. Its JDBC URL is always that folder plus
 * "/dataset", and it uses the org.h2.Driver class. The dssRuntimeDB flag picks both the dialect
 * and, when no jars directory is set, where the driver jars come from. One dialect instance is
 * cached in a static field shared by all H2 connections and replaced when its kind no longer
 * matches the flag. There are no credentials, so the encryption hooks do nothing and credential
 * resolution throws.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.H2V2SQLDialect;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class H2Connection extends AbstractSQLConnection {

    public static final String connectionType = "H2";

    public static class Params extends AbstractSQLParams {
        public String folder;
        public boolean dssRuntimeDB = true;

        public Params() {}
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

    /**
     * Shared by every H2Connection. It holds the dialect most recently built by any instance.
     */
    private static H2SQLDialect dialect;
    @Override
    public H2SQLDialect getDialect() {
        H2SQLDialect d = dialect;
        // The cache is rebuilt when its kind disagrees with the flag. For example, if a V2 dialect
        // is cached and dssRuntimeDB is true, then true == true and an H2SQLDialect replaces it.
        // With both connection kinds in use, the cached object keeps being swapped.
        if (d == null || (d instanceof H2V2SQLDialect) == params.dssRuntimeDB) {
            d = params.dssRuntimeDB ? new H2SQLDialect() : new H2V2SQLDialect();
            dialect = d;
        }
        return d;
    }

    @Override
    String getJarsDirectory() {
        final String jarsDirectory = params.jarsDirectory;
        // Only a connection that is not the runtime database and has a blank jarsDirectory falls
        // back to the install's jdbc-h2 jars. In every other case the configured value is
        // returned, even if it is blank.
        return !params.dssRuntimeDB && !StringUtils.isNotBlank(jarsDirectory)
            ? DKUApp.getInstallFile("lib", "ivy", "jdbc-h2").getAbsolutePath()
            : jarsDirectory;
    }

    @Override
    String getDriver() {
        return "org.h2.Driver";
    }

    @Override
    String getJdbcUrl() {
        // For example, folder /data/h2 gives jdbc:h2:/data/h2/dataset.
        return "jdbc:h2:" + params.folder + "/dataset";
    }

    @Override
    String getDisplayableJdbcUrl() {
        return getJdbcUrl();
    }

    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws DKUSecurityException, SQLException {
        // The connection data is built from this connection's own fields alone, and
        // fillConnectionData then completes it.
        final SQLConnectionProvider.SQLConnectionData cd = new SQLConnectionProvider.GenericSQLConnectionData(getType(), getDialect(), this, getDriver(), getJdbcUrl(), getJarsDirectory());
        fillConnectionData(cd);
        return cd;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService pes, GeneralSettingsDAO.SecuritySettings securitySettings) {
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService pes) {
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        throw new UnsupportedOperationException("Not applicable");
    }


}
