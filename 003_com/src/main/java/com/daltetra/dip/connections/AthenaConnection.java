/*
 * Describes an Athena JDBC connection for two driver generations, picked by the version string
 * "2.X" or "3.X". The version chooses the SQL dialect, the JDBC driver class, the class-loader
 * fall-through package lists and the AWS credentials provider class. Credentials are either the
 * stored user and password, or taken from a separately configured S3 connection. In the second
 * case the provider class name and its arguments (caller identifier and connection name) are
 * passed as driver properties. Only the password and custom fields are encrypted at rest.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.aws.S3ConnectionAWSSessionCredentialsProvider;
import com.daltetra.dip.connections.aws.S3ConnectionAWSSessionCredentialsProviderV2;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.sql.SQLCodes;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.sql.Athena3SQLDialect;
import com.daltetra.dip.sql.AthenaSQLDialect;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class AthenaConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields {

    private static final String VERSION_2X = "2.X";
    private static final String VERSION_3X = "3.X";

    public static class Params extends AbstractSQLConnection.AbstractSQLParamsWithStdFields {

        public int port = 1521;

        /**
         * Any value other than "3.X" is handled like "2.X" by the dialect and driver choice.
         */
        public String version = VERSION_2X;

        public String region;

        public String queryOutputLocation;

        /**
         * USER_PASSWORD uses the stored user and password; FROM_AWS_CONNECTION hands
         * authentication to the S3 connection named in associatedAWSConnection.
         */
        public AthenaConnectionCredentialsMode credentialsMode = AthenaConnectionCredentialsMode.USER_PASSWORD;

        public String associatedAWSConnection;
    }

    public Params params = new Params();

    public Params getParams() {
        return params;
    }

    public String getType() {
        return connectionType;
    }

    public AthenaSQLDialect getDialect() {
        // Only an exact "3.X" gets the newer dialect; every other version gets the 2.X one.
        if (VERSION_3X.equals(params.version))
            return new Athena3SQLDialect();
        else
            return new AthenaSQLDialect();
    }

    String getDriver() {
        // An unrecognised version falls back to the same driver class as 2.X.
        if (VERSION_2X.equals(params.version)) {
            return "com.simba.athena.jdbc.Driver";
        } else if (VERSION_3X.equals(params.version)) {
            return "com.amazon.athena.jdbc.AthenaDriver";
        } else {
            return "com.simba.athena.jdbc.Driver";
        }
    }

    String getJdbcUrl() {
        if (params.useURL) {
            if (StringUtils.isBlank(params.url)) {
                throw ErrorContext.iae("Athena connection JDBC URL is not set");
            } else {
                return params.url;
            }
        } else {
            return String.format("jdbc:awsathena://athena.%s.amazonaws.com:443", params.region);
        }
    }

    @Override
    String getDisplayableJdbcUrl() {
        // The display URL overrides only in URL mode and when non-blank; otherwise this falls back
        // to getJdbcUrl and can throw the same error.
        return params.useURL && StringUtils.isNotBlank(params.displayedUrl) ? params.displayedUrl : getJdbcUrl();
    }

    @Override
    protected void encryptLocalFields(AuthCtx ctx, PasswordEncryptionService encryptionService,
            GeneralSettingsDAO.SecuritySettings securitySettings) {
        params.password = encryptionService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption().authCtx(ctx).connection(type, name).field("Password").build(),
                params.password);
        encryptCustomFields(this, ctx, encryptionService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService encryptionService) {
        params.password = encryptionService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name)
                        .field("Password").build(),
                params.password);
        decryptCustomFields(this, ctx, encryptionService);
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        // Built from the raw fields; whether the password is encrypted at this point depends on
        // when it is called relative to decryptLocalFields.
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        return super.getFullyResolvedCredentials_internal(ctx, clazz);
    }

    @Override
    public boolean actuallyHasBasicCredential() {
        // Reports a basic credential only in user/password mode, so S3-backed connections are not
        // treated as having one.
        return params.credentialsMode == AthenaConnectionCredentialsMode.USER_PASSWORD;
    }

    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx ctx, String usedByProjectKey)
            throws DKUSecurityException, SQLException {
        SQLConnectionProvider.SQLConnectionData cd = super.getConnectionData_NT(ctx, usedByProjectKey);

        // Both versions read the same fall-through property key but with different defaults.
        // Values are split on commas, blanks dropped and entries trimmed, so "org.slf4j,
        // software.amazon.awssdk" gives two packages. A version that is neither 2.X nor 3.X sets
        // no package lists.
        if (VERSION_3X.equals(params.version)) {
            // Split in two env since some package name are prefixed with others, so we
            // don't want the others packages to fall through if one of the prefixed ones
            // don't
            String fallThroughPackagesPropertyValue = ApplicationConfigurator.getProperty("dku.athena.fallThroughPackages",
                    "org.slf4j,software.amazon.awssdk");
            String nonFallThroughPackagesPropertyValue = ApplicationConfigurator.getProperty("dku.athena.nonFallThroughPackages",
                    "software.amazon.awssdk.utils.IoUtils");
            cd.setJarsFallThroughPackages(
                    Arrays.stream(fallThroughPackagesPropertyValue.split(",")).filter(StringUtils::isNotBlank)
                            .map(String::trim).collect(Collectors.toList()));
            cd.setJarsNonFallThroughPackages(
                    Arrays.stream(nonFallThroughPackagesPropertyValue.split(",")).filter(StringUtils::isNotBlank)
                            .map(String::trim).collect(Collectors.toList()));
        } else if (VERSION_2X.equals(params.version)) {
            String propertyValue = ApplicationConfigurator.getProperty("dku.athena.fallThroughPackages", "com.amazonaws.auth");
            cd.setJarsFallThroughPackages(
                    Arrays.stream(propertyValue.split(",")).filter(StringUtils::isNotBlank).map(String::trim)
                            .collect(Collectors.toList()));
        }

        // The result location is set only when configured; otherwise the driver property is not
        // added.
        if (StringUtils.isNotBlank(params.queryOutputLocation)) {
            cd.withProperty("S3OutputLocation", params.queryOutputLocation);
        }

        // The S3 connection is checked here, before the driver is configured, so a bad reference
        // fails at connection time rather than inside the driver.
        if (params.credentialsMode == AthenaConnectionCredentialsMode.FROM_AWS_CONNECTION) {
            if (StringUtils.isBlank(params.associatedAWSConnection)) {
                throw new CodedSQLException(SQLCodes.ERR_SQL_INVALID_CONF,
                        "No associated S3 connection set on Athena connection");
            }

            try {
                ConnectionsDAO connectionsDAO = ConnectionsDAO.get();
                DSSConnection s3Connection = connectionsDAO.getConnectionUnsafeUnexpanded(ctx,
                        params.associatedAWSConnection);
                if (null == s3Connection) {
                    throw new CodedSQLException(SQLCodes.ERR_SQL_INVALID_CONF,
                            "S3 connection '" + params.associatedAWSConnection
                                    + "' associated to Athena connection doesn't exist");
                }

                if (!s3Connection.isFreelyUsableBy(ctx)) {
                    throw new DKUSecurityException(
                            "Usage of S3 connection '" + params.associatedAWSConnection + "' not allowed for user");
                }
            } catch (CodedSQLException | IOException | DKUSecurityException e) {
                throw new CodedSQLException(SQLCodes.ERR_SQL_INVALID_CONF,
                        "Unable to get S3 connection '" + params.associatedAWSConnection
                                + "' associated to Athena connection",
                        e);
            }
            // The 3.X driver gets the V2 provider class; any other version gets the older one.
            if (VERSION_3X.equals(params.version)) {
                cd.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("AwsCredentialsProviderClass",
                        S3ConnectionAWSSessionCredentialsProviderV2.class.getCanonicalName(), false));
            } else {
                cd.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("AwsCredentialsProviderClass",
                        S3ConnectionAWSSessionCredentialsProvider.class.getCanonicalName(), false));
            }

            // Arguments are the caller identifier and the S3 connection name joined by a comma,
            // e.g. "u1,s3conn".
            cd.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("AwsCredentialsProviderArguments",
                    String.format("%s,%s", ctx.getIdentifier(), params.associatedAWSConnection), false));

        }
        return cd;
    }

    public static final String connectionType = "Athena";

    public static enum AthenaConnectionCredentialsMode {
        USER_PASSWORD, FROM_AWS_CONNECTION,
    };

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx ctx, ConnectionsTestService connectionsTestService)
            throws Exception {
        return connectionsTestService.testSQL_NOTRANSACTION(null, this, ctx);
    }
}
