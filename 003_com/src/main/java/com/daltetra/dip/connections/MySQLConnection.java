/*
 * Configures a MySQL JDBC connection. The URL comes either from a user-supplied url or from host,
 * port and database, and the server version picks both the SQL dialect and the default
 * zeroDateTimeBehavior spelling. getConnectionData_NT starts from the base class's connection data
 * and adds a set of driver properties. The password and custom fields are encrypted and decrypted
 * in place, and getGlobalCredential pairs user and password.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.sql.MySQL8Dialect;
import com.daltetra.dip.sql.MySQLDialect;
import com.daltetra.dip.utils.ErrorContext;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MySQLConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields {

    public static final String connectionType = "MySQL";

    public static class Params extends AbstractSQLParamsWithStdFields {
        public int port = 3306;
        /**
         * Only whether this starts with 8. matters in this class; it decides the dialect and the
         * zeroDateTimeBehavior default.
         */
        public String version;
        /**
         * Boxed so that an unset value stays null, which getDialect treats as false.
         */
        public Boolean noDetectTimeZone;

        public Params() {
            super();
        }
    }

    public Params params = new Params();

    @Override
    public Params getParams() {
        return params;
    }

    // ----------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------------

    public MySQLConnection() {
    }


    @Override
    public String getType() {
        return "MySQL";
    }

    @Override
    public MySQLDialect getDialect() {
        // The null check comes before unboxing, so an unset flag counts as false instead of
        // throwing NullPointerException.
        boolean noDetectTimeZone = params.noDetectTimeZone != null && params.noDetectTimeZone;
        // A version starting with 8. gives MySQL8Dialect, and any other or blank version gives
        // MySQLDialect; each call builds a new dialect object.
        return StringUtils.isNotBlank(params.version) && params.version.startsWith("8.") ?
                new MySQL8Dialect(noDetectTimeZone) :
                new MySQLDialect(noDetectTimeZone);
    }

    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws DKUSecurityException, SQLException {
        SQLConnectionProvider.SQLConnectionData cd = super.getConnectionData_NT(authCtx, projectKey);

        String zeroDateTimeBehavior = null;
        // The last property named zeroDateTimeBehavior wins if the name appears more than once.
        for (CustomDatabaseProperty p : params.properties) {
            if ("zeroDateTimeBehavior".equals(p.name)) {
                zeroDateTimeBehavior = p.value;
            }
        }
        // With no such property, or a blank value, the default depends on the version:
        // CONVERT_TO_NULL for versions starting with 8., convertToNull otherwise.
        if (StringUtils.isBlank(zeroDateTimeBehavior)) {
            zeroDateTimeBehavior =  StringUtils.isNotBlank(params.version) && params.version.startsWith("8.") ?
                    "CONVERT_TO_NULL" :
                    "convertToNull";
        }

        // Always set, with either the user's value or the version-based default.
        cd.withProperty("zeroDateTimeBehavior", zeroDateTimeBehavior);
        // These remaining properties are fixed values and are not read from params.properties.
        cd.withProperty("useInformationSchema", "true");

        cd.withProperty("useServerPrepStmts", "false");

        cd.withProperty("rewriteBatchedStatements", "true");

        cd.withProperty("useOldAliasMetadataBehavior", "true");

        cd.withProperty("useLegacyDatetimeCode", "false");

        return cd;
    }

    @Override
    String getDriver() {
        return "com.mysql.jdbc.Driver";
    }

    @Override
    String getJdbcUrl() {
        if (params.useURL) {
            if (StringUtils.isBlank(params.url)) {
                // In url mode a blank url fails here with the error built by ErrorContext.iae,
                // before any connection is attempted.
                throw ErrorContext.iae("MySQL connection JDBC URL is not set");
            } else {
                return params.url;
            }
        } else {
            return "jdbc:mysql://" + params.host + ":" + params.port + "/" + params.db;
        }
    }

    @Override
    String getDisplayableJdbcUrl() {
        // displayedUrl applies only in url mode; otherwise the real URL is returned, and this
        // throws like getJdbcUrl when url mode has a blank url and no displayed url.
        return params.useURL && StringUtils.isNotBlank(params.displayedUrl) ? params.displayedUrl : getJdbcUrl();
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx)
                .connection(type, name)
                .field("Password")
                .build(), params.password);
        // Custom fields are encrypted after the password, through the shared helper with the same
        // auth context.
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(type, name)
                .field("Password").build(), params.password);
        // Custom fields are decrypted after the password, mirroring the order in
        // encryptLocalFields.
        decryptCustomFields(this, ctx, cryptoService);
    }

    @Override
    public List<String> getKnownDriverJars() {
        return super.getKnownDriverJarsFromJarsDirectory();
    }

    @Override
    public InfoMessage.InfoMessages canHaveSparkIntegration() {
        // Returns an empty message list.
        return new InfoMessage.InfoMessages();
    }
}
