/*
 * Builds a Redshift SQL connection. The driver mode and authentication mode in Params decide which
 * JDBC driver class, jar directory and URL are used, while a non-blank legacy driver class or a
 * user-supplied URL overrides parts of that choice. The stored password is encrypted and decrypted
 * in place on params. Only the user/password mode counts as carrying a basic credential or allows
 * direct Spark access. Auto fast path settings are passed straight through from params, only EC2
 * cloud storage connections are accepted as supported storage, and fetch defaults are added to the
 * connection data unless the user already set the ring buffer property.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.sql.RedshiftSQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RedshiftConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields, AutoFastPathConnection {
    public final static String connectionType = "Redshift";

    public enum RedshiftDriverMode {
        MANAGED_REDSHIFT,
        MANAGED_LEGACY_POSTGRESQL,
        CUSTOM_REDSHIFT,
        CUSTOM_LEGACY_POSTGRESQL,
    }

    public enum RedshiftDriverAuthenticationMode {
        USER_PASSWORD,
        IAM_WITH_HOST,
        IAM_WITH_CLUSTER_ID
    }

    /**
     * Serialized connection settings; the defaults are user/password auth, port 5439 and the
     * managed legacy PostgreSQL driver.
     */
    public static class Params extends AbstractSQLConnection.AbstractSQLParamsWithStdFields {
        public RedshiftDriverAuthenticationMode redshiftAuthenticationMode = RedshiftDriverAuthenticationMode.USER_PASSWORD;
        public int port = 5439;
        public String clusterId;
        public String clusterRegion;
        public String iamRole;
        public RedshiftDriverMode driverMode = RedshiftDriverMode.MANAGED_LEGACY_POSTGRESQL;

        /* Legacy driver field; when set, it takes precedence over driverMode */
        public String driver;

        public boolean useAutoFastPath;
        public String autoFastPathConnection;
        public String autoFastPathConnectionPath;

        @Override
        public void expandInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
            super.expandInPlaceAtDAOLevelUsingGlobalContextOnly(vc);
            // Beyond what the parent expands, only iamRole is expanded here; clusterId,
            // clusterRegion and the fast path fields are left as written.
            iamRole = vc.expand(iamRole);
        }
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
     * Read from the properties once per connection object and then reused, so later changes to the
     * property do not switch dialects for this instance.
     */
    private Boolean useOldTypes = null;

    /**
     * Both dialect objects are static, so every Redshift connection with the same setting gets the
     * same instance; each is created lazily on first use.
     */
    private static RedshiftSQLDialect dialectV1;
    private static RedshiftSQLDialect dialectV2;

    @Override
    public RedshiftSQLDialect getDialect() {
        if (useOldTypes == null) {
            // Defaults to true, meaning old-style datetime-with-timezone handling unless the
            // property is explicitly set to false.
            useOldTypes = getDkuPropertiesAsParams().getBoolParam("dku.useTimestampForDatetimeTz", true);
        }
        if (useOldTypes) {
            if (dialectV1 == null) {
                dialectV1 = new RedshiftSQLDialect();
                dialectV1.setOldStyleDatetimeTz(true);
            }
            return dialectV1;
        } else {
            if (dialectV2 == null) {
                dialectV2 = new RedshiftSQLDialect();
                dialectV2.setOldStyleDatetimeTz(false);
            }
            return dialectV2;
        }
    }

    @Override
    String getDriver() {
        if (StringUtils.isNotBlank(params.driver)) {
            // legacy explicit driver class, still honoured when set in the connection JSON
            return params.driver;
        }
        // The managed and custom variants of each driver family map to the same driver class; they
        // differ only in where the jars come from.
        switch (params.driverMode) {
            case MANAGED_REDSHIFT:
            case CUSTOM_REDSHIFT:
                return "com.amazon.redshift.jdbc42.Driver";
            case MANAGED_LEGACY_POSTGRESQL:
            case CUSTOM_LEGACY_POSTGRESQL:
                return "org.postgresql.Driver";
            default:
                throw new Error("unreachable");
        }
    }

    @Override
    String getJdbcUrl() {
        // With useURL set, the URL is taken verbatim and host, port, db, driver mode and auth mode
        // are all ignored; a blank URL fails with an illegal-argument error instead of producing a
        // broken connection string.
        if (params.useURL) {
            if (StringUtils.isBlank(params.url)) {
                throw ErrorContext.iae("Redshift connection JDBC URL is not set");
            }
            return params.url;
        }
        switch (params.driverMode) {
            case MANAGED_REDSHIFT:
            case CUSTOM_REDSHIFT:
                switch (params.redshiftAuthenticationMode) {
                    case USER_PASSWORD:
                        return "jdbc:redshift://" + params.host + ":" + params.port + "/" + params.db;
                    case IAM_WITH_HOST:
                        return "jdbc:redshift:iam://" + params.host + ":" + params.port + "/" + params.db;
                    case IAM_WITH_CLUSTER_ID:
                        return "jdbc:redshift:iam://" + params.clusterId + ":" + params.clusterRegion + "/" + params.db;
                    default:
                        throw new Error("unreachable");
                }
            case MANAGED_LEGACY_POSTGRESQL:
            case CUSTOM_LEGACY_POSTGRESQL:
                return "jdbc:postgresql://" + params.host + ":" + params.port + "/" + params.db;
            default:
                throw new Error("unreachable");
        }
    }

    @Override
    String getJarsDirectory() {
        // A legacy driver class means the jars come from the user's directory regardless of
        // driverMode; otherwise the managed modes point into the install tree and the custom modes
        // use jarsDirectory.
        if (StringUtils.isNotBlank(params.driver)) {
            // configured as a custom driver
            return params.jarsDirectory;
        }

        switch (params.driverMode) {
            case MANAGED_REDSHIFT:
                return DKUApp.getInstallFile("lib", "jdbc", "managed-redshift").getAbsolutePath();
            case CUSTOM_REDSHIFT:
                return params.jarsDirectory;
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
        // The displayed URL is used only with useURL and only when it is non-blank; otherwise the
        // real URL is built, so a blank URL in useURL mode throws here too.
        return params.useURL && StringUtils.isNotBlank(params.displayedUrl) ? params.displayedUrl : getJdbcUrl();
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        // The password is encrypted in place and skipped if already encrypted or empty; custom
        // fields are handled afterwards by the shared helper.
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                .connection(type, name).field("Password").build(), params.password);
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx).connection(type, name).field("Password").build(), params.password);
        decryptCustomFields(this, ctx, cryptoService);
    }

    @Override
    public boolean actuallyHasBasicCredential() {
        // The IAM modes report no basic credential even though getGlobalCredential still returns
        // params.user and params.password.
        return params.redshiftAuthenticationMode == RedshiftDriverAuthenticationMode.USER_PASSWORD;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        return super.getFullyResolvedCredentials_internal(ctx, clazz);
    }

    @Override
    public List<String> getKnownDriverJars() {
        return super.getKnownDriverJarsFromJarsDirectory();
    }

    @Override
    public InfoMessage.InfoMessages canHaveSparkIntegration() {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        // Any IAM mode yields a fatal invalid-config message; user/password mode returns an empty
        // message set.
        if (params.redshiftAuthenticationMode != RedshiftDriverAuthenticationMode.USER_PASSWORD) {
            ret.withFatal(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Auth mode " + params.redshiftAuthenticationMode + " isn't compatible with direct access from Spark");
        }
        return ret;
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

    @Override
    public boolean isSupportedCloudStorage(AbstractCloudStorageConnection connection) {
        return connection instanceof EC2Connection;
    }

    @Override
    void fillConnectionData(SQLConnectionProvider.SQLConnectionData cd) {
        super.fillConnectionData(cd);
        // Both properties are set together, and only when enableFetchRingBuffer is absent; if the
        // user set it, this method adds no defaultRowFetchSize either.
        if (!cd.hasProperty("enableFetchRingBuffer")) {
            cd.withProperty("enableFetchRingBuffer", "false");
            cd.withProperty("defaultRowFetchSize", String.valueOf(SQLUtils.retrieveFetchSize(cd)));
        }
    }
}
