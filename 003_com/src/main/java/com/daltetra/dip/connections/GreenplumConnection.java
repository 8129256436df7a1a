/*
 * A Greenplum SQL connection that reaches the database through the PostgreSQL JDBC driver. The
 * driver class, JDBC URL and jars directory are worked out from the params. An explicit driver or
 * a full URL takes precedence, and otherwise the driver mode decides. The dialect depends on the
 * configured version string. The password and any custom fields are encrypted and decrypted in
 * place in the params through the password encryption service.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.sql.GreenplumDatasetConfig;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.sql.Greenplum5SQLDialect;
import com.daltetra.dip.sql.GreenplumSQLDialect;
import com.daltetra.dip.utils.ErrorContext;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GreenplumConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields {

    public static final String connectionType = "Greenplum";
    /** How the PostgreSQL JDBC driver is provided. */
    public static enum GreenplumDriverMode {
        /** Driver jars shipped with the install. */
        MANAGED_LEGACY_POSTGRESQL,
        /** Driver jars taken from the configured jars directory. */
        CUSTOM_LEGACY_POSTGRESQL,
    }

    /**
     * Connection settings. Port 5432 is the PostgreSQL default, and the default distribution
     * strategy applies to datasets that do not choose one themselves.
     */
    public static class Params extends AbstractSQLParamsWithStdFields {
        public int port = 5432;
        public GreenplumDriverMode driverMode = GreenplumDriverMode.MANAGED_LEGACY_POSTGRESQL;
        public String driver;
        public String version;
        public GreenplumDatasetConfig.DistributionStrategy defaultDistributionStrategy = GreenplumDatasetConfig.DistributionStrategy.AUTO;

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

    @Override
    public GreenplumSQLDialect getDialect() {
        // Only versions beginning with "5." get the Greenplum 5 dialect. For example, "5.29"
        // selects Greenplum5SQLDialect, while "6.1", blank or null select the base dialect. A new
        // dialect object is built on each call.
        return StringUtils.isNotBlank(params.version) && params.version.startsWith("5.")
            ? new Greenplum5SQLDialect()
            : new GreenplumSQLDialect();
    }

    @Override
    String getDriver() {
        // A non-blank custom driver class wins over the driver mode. Otherwise both modes resolve
        // to the PostgreSQL driver and differ only in where the jars come from.
        if (StringUtils.isNotBlank(params.driver))
            return params.driver;
        switch (params.driverMode) {
            case CUSTOM_LEGACY_POSTGRESQL:
            case MANAGED_LEGACY_POSTGRESQL:
                return "org.postgresql.Driver";
            default:
                throw new Error("unreachable");
        }
    }

    @Override
    String getJdbcUrl() {
        // With useURL set, the URL is used exactly as written and a blank one is rejected. Host,
        // port and database are then ignored.
        if (params.useURL) {
            if (StringUtils.isBlank(params.url)) {
                throw ErrorContext.iae("Greenplum connection JDBC URL is not set");
            }
            return params.url;
        }

        switch (params.driverMode) {
            case MANAGED_LEGACY_POSTGRESQL:
            case CUSTOM_LEGACY_POSTGRESQL:
                return "jdbc:postgresql://" + params.host + ":" + params.port + "/" + params.db;
            default:
                throw new Error("unreachable");
        }
    }

    @Override
    String getJarsDirectory() {
        // With a custom driver class, the jars always come from the configured jarsDirectory,
        // whatever the driver mode. Without one, managed mode uses the legacy PostgreSQL jars
        // bundled in the install.
        if (StringUtils.isNotBlank(params.driver))
            return params.jarsDirectory;
        switch (params.driverMode) {
            case MANAGED_LEGACY_POSTGRESQL:
                return DKUApp.getInstallFile("lib", "ivy", "jdbc-legacy-postgresql").getAbsolutePath();
            case CUSTOM_LEGACY_POSTGRESQL:
                return params.jarsDirectory;
            default:
                throw new Error("unreachable");
        }
    }

    @Override
    String getDisplayableJdbcUrl() {
        // A displayed URL takes the place of the real one only in URL mode. Otherwise the URL is
        // the one computed by getJdbcUrl, which can throw the same blank-URL error.
        return params.useURL && StringUtils.isNotBlank(params.displayedUrl)
            ? params.displayedUrl
            : getJdbcUrl();
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        // The credential is built from the params as they currently are, so the password is
        // encrypted or clear depending on whether decryptLocalFields has run.
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService pes, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Password
        params.password = pes.encryptIfNotEncryptedOrEmpty(
            DKUSecretAccessCtx.forEncryption()
               .authCtx(authCtx)
               .connection(type, name)
               .field("Password").build(),
            params.password);
        encryptCustomFields(this, authCtx, pes);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService pes) {
        // Decryption is tied to the caller's secret visibility and auth context, and it rewrites
        // params.password in place.
        params.password = pes.decryptIfEncrypted(
            DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(type, name)
                .field("Password").build(),
            params.password);
        decryptCustomFields(this, ctx, pes);
    }

    @Override
    public List<String> getKnownDriverJars() {
        return super.getKnownDriverJarsFromJarsDirectory();
    }

    @Override
    public InfoMessage.InfoMessages canHaveSparkIntegration() {
        return new InfoMessage.InfoMessages();
    }

}
