/*
 * Builds JDBC connections to Impala from a stored connection definition. getConnectionData_NT
 * selects the project's cluster, lets ImpalaConfigurator set up this connection from its Impala
 * settings, deep-copies the params, resolves credentials and wraps them in an
 * ImpalaSQLConnectionData. That object's buildConnection walks the configured datanodes in order.
 * For each host it composes a JDBC URL and driver properties, either from a user template or from
 * the scheme, auth and SSL segments chosen by driver and auth behavior. It then connects, under
 * the Hadoop login user for Kerberos with useSimbaDriver. A failed host advances a hostIndex kept
 * on the data object, and the messages from every failure are joined into one SQLException. Each
 * URL is built twice, as the real one and as a displayed one for logging with trust-store values
 * masked, and the LDAP password is encrypted and decrypted in place in params.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.ImpalaSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.sql.SQLCodes;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.impala.HighAvailabilityHost;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Connection definition whose driver and URL are produced per host by ImpalaSQLConnectionData
 * rather than by getDriver/getJdbcUrl, which throw. Only LDAP auth carries a basic credential.
 */
public class ImpalaConnection extends SimpleSQLDSSConnectionWithBasicCredential implements MetastoreDBBasedConnection, ConnectionWithEncryptedFields {
    @Autowired
    private IImpersonationResolverService impersonationService;

    /**
     * Connection data for one getConnectionData_NT call, holding a deep copy of Params and the
     * resolved credentials. It also keeps mutable state, the cached driver class name and the
     * index of the next host to try, which persists across buildConnection calls on the same
     * instance.
     */
    public static class ImpalaSQLConnectionData extends SQLConnectionProvider.AbstractSQLConnectionData {
        private String driver;
        /**
         * Index into connectionParams.datanodes of the host to try next. It only increases, once
         * per failed host in buildConnection, and is not reset here, so after every host has
         * failed a later buildConnection tries none.
         */
        private int hostIndex = 0;
        private Params connectionParams;
        private IImpersonationResolverService impersonationService;
        private ICredentialsService.BasicCredential creds;

        public ImpalaSQLConnectionData(ImpalaConnection connection,
               IImpersonationResolverService impersonationService, Params connectionParams, ICredentialsService.BasicCredential creds) {
            super(ConnectionUtils.SQLConnectionType.IMPALA, new ImpalaSQLDialect(), connection);
            this.impersonationService = impersonationService;
            this.connectionParams = connectionParams;
            this.creds = creds;
        }

        /**
         * useUrl is checked first, so it wins when both flags are set, and uses customDriver or
         * the Hive driver. useSimbaDriver uses customDriver or the impala driver class. Otherwise
         * the Hive driver is returned and customDriver is ignored.
         */
        private String getDriverFromParams(Params connectionParams) {
            if (connectionParams.useUrl) {
                return StringUtils.defaultIfBlank(connectionParams.customDriver, "org.apache.hive.jdbc.HiveDriver");
            } else if (connectionParams.useSimbaDriver) {
                return StringUtils.isBlank(connectionParams.customDriver) ?
                    "com.cloudera.impala.jdbc.Driver" : connectionParams.customDriver;
            } else {
                return "org.apache.hive.jdbc.HiveDriver";
            }
        }

        public String getDatabase() {
            return getConnection().params.db;
        }

        private Params getConnectionParams(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
            return connectionParams;
        }

        @Override
        public String getDriver(AuthCtx authCtx, String projectKey) {
            // Computed on the first call and cached, so the auth context and project key of later
            // calls have no effect on the driver name.
            if (driver == null) {
                try {
                    driver = getDriverFromParams(getConnectionParams(authCtx, projectKey));
                } catch (IOException | DKUSecurityException e) {
                    throw new CodedRuntimeException(SQLCodes.ERR_SQL_INVALID_CONF,
                        "Cannot setup Impala connection because cluster can't be resolved", e);
                }
            }
            return driver;
        }

        /**
         * Pairs the text sent to the driver with a version meant for logs. Builders fill both
         * fields, and the displayed one masks the trust-store path and password where SSL is added
         * to the URL.
         */
        private class StringWithDisplayedVersion {
            String value; // Possibly sensitive
            String displayedValue;
        }

        /**
         * Builds the URL and properties for the host at hostIndex. The auth helpers register
         * driver properties through withProperty as they run, before getProperties and
         * getHiddenProperties are read when the result is created.
         */
        private SQLConnectionProvider.JdbcConnectionData getJdbcConnectionData(AuthCtx authCtx, String projectKey) throws SQLException {
            HighAvailabilityHost host = connectionParams.datanodes.get(hostIndex);
            // The host is recorded before any attempt, so it is set even when this host then
            // fails.
            ImpalaConfigurator.setLastUsedHost(host);

            Params ourParams = (Params) JSON.deepCopy(connectionParams);
            String hadoopUser = getHadoopUserIfRelevant(authCtx, projectKey);

            // A custom URL skips all the auth and SSL composition below. Only _HOST and the
            // ${hadoopUser}/${database} placeholders are filled in.
            if (ourParams.useUrl) {
                return makeCustomUrlJdbcData(host, ourParams, hadoopUser);
            }

            StringWithDisplayedVersion auth = new StringWithDisplayedVersion();

            // Order matters here. SSL with useSimbaDriver is handled first, whatever the auth
            // behavior, and only then is the behavior itself dispatched. SSL without
            // useSimbaDriver is appended to the URL later, in makeJdbcUrlFromAuth.
            if (ourParams.useSimbaDriver && ourParams.useSsl) {
                makeAuthForSimbaSSL(host, ourParams, auth);
            } else if (ourParams.authBehavior == ImpalaSettings.AuthBehavior.KERBEROS) {
                makeAuthForKerberos(host, ourParams, auth);
            } else if (ourParams.authBehavior == ImpalaSettings.AuthBehavior.LDAP) {
                makeAuthForLDAP(authCtx, ourParams, auth);
            } else if (ourParams.authBehavior == ImpalaSettings.AuthBehavior.NOAUTH) {
                makeAuthForNoAuth(ourParams, auth);
            } else {
                throw new IllegalArgumentException("Unsupported auth behavior " + ourParams.authBehavior + ". " +
                    "Should have been checked in ImpalaConfigurator.");
            }

            StringWithDisplayedVersion jdbcUrl = new StringWithDisplayedVersion();
            makeJdbcUrlFromAuth(host, ourParams, hadoopUser, auth, jdbcUrl);

            return new SQLConnectionProvider.SimpleJdbcConnectionData(jdbcUrl.value, jdbcUrl.displayedValue, getProperties(false), getProperties(true), getHiddenProperties());
        }

        private void makeJdbcUrlFromAuth(HighAvailabilityHost host, Params ourParams, String hadoopUser,
               StringWithDisplayedVersion auth, StringWithDisplayedVersion jdbcUrl) {
            if (ourParams.useSimbaDriver) {
                jdbcUrl.value = "jdbc:impala://" + host.fqn + ":" + host.port + "/" + ourParams.db + auth.value;
                jdbcUrl.displayedValue = "jdbc:impala://" + host.fqn + ":" + host.port + "/" + ourParams.db + auth.displayedValue;
            } else {
                jdbcUrl.value = "jdbc:hive2://" + host.fqn + ":" + host.port + "/" + ourParams.db + auth.value;
                jdbcUrl.displayedValue = "jdbc:hive2://" + host.fqn + ":" + host.port + "/" + ourParams.db + auth.displayedValue;
            }

            // DelegationUID carries the impersonated Hadoop user and is appended only with
            // useSimbaDriver. It is not masked in the displayed URL.
            if (impersonationService.isEnabled() && connectionParams.useSimbaDriver) {
                jdbcUrl.value = jdbcUrl.value + ";DelegationUID=" + hadoopUser;
                jdbcUrl.displayedValue = jdbcUrl.displayedValue + ";DelegationUID=" + hadoopUser;
            }

            // Without useSimbaDriver, SSL goes into the URL itself. The displayed copy shows
            // asterisks in place of the trust-store path and password.
            if (!ourParams.useSimbaDriver && ourParams.useSsl) {
                jdbcUrl.value += ";ssl=true;sslTrustStore=" + ourParams.trustStorePath + ";trustStorePassword=" + ourParams.trustStorePassword;
                jdbcUrl.displayedValue += ";ssl=true;sslTrustStore=****;trustStorePassword=****";
            }
        }

        /**
         * No secret is involved, so the displayed value is the same as the real one.
         */
        private void makeAuthForNoAuth(Params ourParams, StringWithDisplayedVersion auth) {
            if (ourParams.useSimbaDriver) {
                auth.value = ";AuthMech=0";
            } else {
                auth.value = ";auth=noSasl";
            }
            auth.displayedValue = auth.value;
        }

        /**
         * Credentials go into driver properties rather than the URL, so the URL gets only
         * ;AuthMech=3;UseSasl=0 with useSimbaDriver and nothing otherwise. Property names depend
         * on the driver (UID/PWD versus user/password). User and password are added independently,
         * each skipped when null or when creds is null, and only the password property is flagged
         * true.
         */
        private void makeAuthForLDAP(AuthCtx authCtx, Params ourParams, StringWithDisplayedVersion auth) throws SQLException {
            if (ourParams.useSimbaDriver) {
                auth.value = ";AuthMech=3;UseSasl=0";
                if (creds != null && creds.user != null) {
                    withProperty(new AbstractSQLConnection.CustomDatabaseProperty("UID", creds.user, false));
                }
                if (creds != null && creds.password != null) {
                    withProperty(new AbstractSQLConnection.CustomDatabaseProperty("PWD", creds.password, true));
                }
            } else {
                auth.value = "";
                if (creds != null && creds.user != null) {
                    withProperty(new AbstractSQLConnection.CustomDatabaseProperty("user", creds.user, false));
                }
                if (creds != null && creds.password != null) {
                    withProperty(new AbstractSQLConnection.CustomDatabaseProperty("password", creds.password, true));
                }
            }
            auth.displayedValue = auth.value;
        }   

        /**
         * _HOST is replaced with the host's fqn only where a word boundary follows, so one
         * principal serves every datanode. _HOST.x is replaced, but _HOST_1 is not, since the
         * underscore is a word character. Example: impala/_HOST@REALM on host h1 becomes
         * impala/h1@REALM.
         */
        private void makeAuthForKerberos(HighAvailabilityHost host, Params ourParams, StringWithDisplayedVersion auth) {
            String principal = ourParams.principal.replaceAll("_HOST\\b", host.fqn);

            if (ourParams.useSimbaDriver) {
                // The groups are greedy, so a/b/c@R splits into service a/b, host c and realm R. A
                // principal that does not fit service/host@realm gets no auth segment at all, not
                // even AuthMech.
                Pattern impalaPrincipalPattern = Pattern.compile("(.*)/(.*)@(.*)");
                Matcher impalaPrincipalMatcher = impalaPrincipalPattern.matcher(principal);

                if (impalaPrincipalMatcher.matches()) {
                    auth.value = ";AuthMech=1";
                    auth.value += ";KrbRealm=" + impalaPrincipalMatcher.group(3);
                    auth.value += ";KrbHostFQDN=" + impalaPrincipalMatcher.group(2);
                    auth.value += ";KrbServiceName=" + impalaPrincipalMatcher.group(1);
                } else {
                    auth.value = "";
                }
            } else {
                // Without useSimbaDriver the whole principal goes into the URL, for example
                // ;principal=impala/h1@REALM.
                auth.value = ";principal=" + principal;
            }

            auth.displayedValue = auth.value;
        }

        /**
         * Only called when both useSimbaDriver and useSsl are set. LDAP uses AuthMech=4 with no
         * SSL=1 URL segment. Kerberos uses AuthMech=1, the principal split and SSL=1. Both pass
         * the trust-store path and password as properties flagged true and set
         * CAIssuedCertNamesMismatch to 1. A self-signed certificate adds both the singular and the
         * plural AllowSelfSignedCert properties. Any other behavior, NOAUTH included, throws.
         */
        private void makeAuthForSimbaSSL(HighAvailabilityHost host, Params ourParams, StringWithDisplayedVersion auth) {
            if (ourParams.authBehavior == ImpalaSettings.AuthBehavior.LDAP) {
                auth.value = ";AuthMech=4";
                auth.displayedValue = ";AuthMech=4";
                withProperty(new AbstractSQLConnection.CustomDatabaseProperty("SSLTrustStore", ourParams.trustStorePath, true));
                withProperty(new AbstractSQLConnection.CustomDatabaseProperty("SSLTrustStorePwd", ourParams.trustStorePassword, true));
                withProperty(new AbstractSQLConnection.CustomDatabaseProperty("CAIssuedCertNamesMismatch", "1", false));
                if (ourParams.isSelfSigned) {
                    withProperty(new AbstractSQLConnection.CustomDatabaseProperty("AllowSelfSignedCert", "1", false));
                    withProperty(new AbstractSQLConnection.CustomDatabaseProperty("AllowSelfSignedCerts", "1", false));
                }
            } else if (ourParams.authBehavior == ImpalaSettings.AuthBehavior.KERBEROS) {
                auth.value = ";AuthMech=1";

                Pattern impalaPrincipalPattern = Pattern.compile("(.*)/(.*)@(.*)");

                String principal = ourParams.principal.replaceAll("_HOST\\b", host.fqn);
                Matcher impalaPrincipalMatcher = impalaPrincipalPattern.matcher(principal);

                if (impalaPrincipalMatcher.matches()) {
                    auth.value += ";KrbRealm=" + impalaPrincipalMatcher.group(3);
                    auth.value += ";KrbHostFQDN=" + impalaPrincipalMatcher.group(2);
                    auth.value += ";KrbServiceName=" + impalaPrincipalMatcher.group(1);
                } else {
                    // Unlike makeAuthForKerberos, a principal that does not match keeps AuthMech=1
                    // and only logs a warning.
                    logger.warn("Principal '" + principal + "' doesn't look like a valid kerberos principal");
                }

                // The displayed value is taken before SSL=1 is appended to the real one, and gets
                // its own SSL=1, so both end up identical.
                auth.displayedValue = auth.value + ";SSL=1";
                auth.value += ";SSL=1";
                withProperty(new AbstractSQLConnection.CustomDatabaseProperty("SSLTrustStore", ourParams.trustStorePath, true));
                withProperty(new AbstractSQLConnection.CustomDatabaseProperty("SSLTrustStorePwd", ourParams.trustStorePassword, true));
                withProperty(new AbstractSQLConnection.CustomDatabaseProperty("CAIssuedCertNamesMismatch", "1", false));
                if (ourParams.isSelfSigned) {
                    withProperty(new AbstractSQLConnection.CustomDatabaseProperty("AllowSelfSignedCert", "1", false));
                    withProperty(new AbstractSQLConnection.CustomDatabaseProperty("AllowSelfSignedCerts", "1", false));
                }
            } else {
                throw new IllegalArgumentException("Unsupported auth behavior " + ourParams.authBehavior + " used with SSL on the Cloudera driver.");
            }
        }

        private SQLConnectionProvider.JdbcConnectionData makeCustomUrlJdbcData(HighAvailabilityHost host, Params ourParams, String hadoopUser) {
            Map<String, String> substitutions = Maps.newHashMap();
            substitutions.put("hadoopUser", hadoopUser);
            substitutions.put("database", ourParams.db);
            StrSubstitutor substitutor = new StrSubstitutor(substitutions);

            String jdbcUrl = ourParams.customUrl.replaceAll("_HOST\\b", host.fqn);
            String displayedJdbcUrl = StringUtils.defaultIfBlank(ourParams.customDisplayedUrl, ourParams.customUrl).replaceAll("_HOST\\b", host.fqn);

            jdbcUrl = substitutor.replace(jdbcUrl);
            displayedJdbcUrl = substitutor.replace(displayedJdbcUrl);

            return new SQLConnectionProvider.SimpleJdbcConnectionData(jdbcUrl, displayedJdbcUrl, getProperties(false), getProperties(true), getHiddenProperties());
        }

        /**
         * Returns the empty string when impersonation is disabled, so ${hadoopUser} then expands
         * to nothing. Otherwise it returns the target's hadoopUser for this project and auth
         * context, and a denial is rethrown as a SQLException. The warning about the driver does
         * not stop the connection.
         */
        private String getHadoopUserIfRelevant(AuthCtx authCtx, String projectKey) throws SQLException {
            String hadoopUser = "";
            if (impersonationService.isEnabled()) {
                if (!connectionParams.useUrl && !connectionParams.useSimbaDriver) {
                    logger.warn("Using impala with impersonation, but not with the Simba driver.");
                }
                try {
                    hadoopUser = impersonationService.getTargetUser(projectKey, authCtx).hadoopUser;
                } catch (DKUSecurityException e) {
                    throw new SQLException("Impersonation denied", e);
                }
            }
            return hadoopUser;
        }

        @Override
        public ImpalaConnection getConnection() {
            return (ImpalaConnection) super.getConnection();
        }

        /**
         * Tries datanodes in order from hostIndex and returns the first connection that opens and
         * runs its post-connect statements. Any exception inside the inner try moves on to the
         * next host after closing a connection that was opened. This includes a null connection, a
         * Kerberos login failure and a failing post-connect statement. Failures while loading the
         * driver or looking it up sit outside that try and end the whole call at once.
         */
        @Override
        public SQLConnectionProvider.SQLConnectionWrapper buildConnection(AuthCtx authCtx, String projectKey, String debugId, boolean verboseRollback) throws SQLException, DKUSecurityException, InterruptedException {
            try {
                getConnectionParams(authCtx, projectKey);
            } catch (IOException | DKUSecurityException e) {
                throw new SQLException("Cannot setup Impala connection because cluster can't be resolved", e);
            }

            List<String> connectionExceptionMessages = Lists.newArrayList();

            while (hostIndex < this.connectionParams.datanodes.size()) {
                SQLConnectionProvider.JdbcConnectionData jdbcData = getJdbcConnectionData(authCtx, projectKey);

                // Variables are expanded on the URL and properties built for this host, before the
                // URL is logged and used.
                jdbcData = jdbcData.expandVariables(authCtx, getConnection(), projectKey);

                final String jdbcUrl = jdbcData.getJdbcUrl();
                logger.info("Connecting to " + jdbcData.getDisplayableJdbcUrl() + " with props: " + jdbcData.getDisplayablePropertiesAsString());

                try {
                    // Loading the class lets the JDBC driver register itself with DriverManager. A
                    // missing class fails the call immediately instead of moving to another host.
                    Class.forName(getDriver(authCtx, projectKey));
                } catch (ClassNotFoundException e) {
                    throw new CodedSQLException(SQLCodes.ERR_SQL_CANNOT_LOAD_DRIVER, "Unable to load driver", e);
                }

                // DriverManager.getDriver throws SQLException when no registered driver accepts
                // the URL. Being outside the retry try, that aborts every remaining host.
                final Driver driver = DriverManager.getDriver(jdbcUrl);
                assert(driver != null);

                try {
                    logger.info("Driver version " + driver.getMajorVersion() + "." + driver.getMinorVersion());
                } catch (Exception ex) {
                    logger.warn("Failed to get info from driver", ex);
                }

                Connection conn = null;

                try {
                    Properties props = jdbcData.getProperties();
                    final String jdbcUrlF = jdbcUrl;
                    final Properties propsF = props;

                    // Only the built-in URL with Kerberos and useSimbaDriver connects inside the
                    // Hadoop login user's doAs. A custom URL or the Hive driver connects directly,
                    // even with Kerberos.
                    if (!connectionParams.useUrl && connectionParams.authBehavior == ImpalaSettings.AuthBehavior.KERBEROS && connectionParams.useSimbaDriver) {
                        try {
                            conn = UserGroupInformation.getLoginUser().doAs(
                                new PrivilegedAction<Connection>() {
                                    @Override
                                    public Connection run() {
                                        try {
                                            return driver.connect(jdbcUrlF, propsF);
                                        } catch (SQLException e) {
                                            // The logged failure becomes null, which the null
                                            // check below turns into a SQLException, so the host
                                            // still counts as failed.
                                            logger.error("Failed to establish connection", e);
                                            // can't throw there ...
                                            return null;
                                        }
                                    }
                                }
                            );
                        } catch (IOException e) {
                            throw new SQLException("Cannot auth", e);
                        }
                    } else {
                        conn = driver.connect(jdbcUrlF, propsF);
                    }
                    if (conn == null) {
                        throw new SQLException("Unable to retrieve connection " + jdbcUrl);
                    }
                    SQLConnectionProvider.SQLConnectionWrapper wrapper = new SQLConnectionProvider.SQLConnectionWrapper(this, conn, debugId, verboseRollback);
                    // Post-connect statements come from the live connection's params, not from the
                    // copied connectionParams.
                    if (StringUtils.isNotBlank(getConnection().getParams().postConnectStatements)) {
                        SQLUtils.safeSplitAndExec(getDialect(), wrapper, getConnection().getParams().postConnectStatements, true);
                    }
                    return wrapper;
                } catch (Exception ex) {
                    logger.warn("Failed to connect to an impala host", ex);
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (SQLException e) {
                            logger.warn("Failed to close connection", e);
                        }
                    }
                    // The index is advanced on the instance, so later calls on this data object
                    // skip the failed host as well.
                    hostIndex++;
                    // String.valueOf records a null message as the text null instead of failing.
                    connectionExceptionMessages.add(String.valueOf(ex.getMessage()));
                }
            }
            // Reached when every remaining host has failed. If hostIndex already equals the host
            // count, it is reached at once with an empty message list.
            throw new SQLException("Could not connect to any of the impala hosts from the setting :\n" + Joiner.on(System.getProperty("line.separator")).join(connectionExceptionMessages) );
        }

        @Override
        public SQLConnectionProvider.SparkJDBCInfo getSparkConnectionInfo(AuthCtx authCtx, String projectKey) throws SQLException {
            throw new UnsupportedOperationException("Can't access Impala from Spark via JDBC");
        }
    }

    /**
     * Connection settings stored with the connection. datanodes lists candidate hosts in the order
     * buildConnection tries them. user and password are used only for LDAP, and password is
     * encrypted and decrypted in place by the outer class.
     */
    public static class Params extends AbstractSQLConnection.AbstractSQLParams implements Cloneable {
        public String db;
        public ImpalaSettings.AuthBehavior authBehavior;
        public String principal;
        public String user;
        public String password;
        public List<HighAvailabilityHost> datanodes = Lists.newArrayList();
        public boolean useSimbaDriver;
        public boolean useUrl;
        public String customUrl;
        public String customDisplayedUrl;
        public String customDriver;
        public boolean useSsl = false;
        public boolean isSelfSigned = false;
        public String trustStorePath;
        public String trustStorePassword;

        @Override
        public void expandInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
            super.expandInPlaceAtDAOLevelUsingGlobalContextOnly(vc);
            principal = vc.expand(principal);
            for (HighAvailabilityHost datanode : datanodes) {
                datanode.fqn = vc.expand(datanode.fqn);
            }
        }

        @Override
        public Params clone() throws CloneNotSupportedException {
            return (Params)super.clone();
        }
    }

    /**
     * Stored definition. getConnectionData_NT deep-copies it after ImpalaConfigurator has run, so
     * connection data never shares it.
     */
    public Params params = new Params();

    public static final String connectionType = "impala";

    @Override
    public Params getParams() { return params; }

    @Override
    public String getType() { return connectionType; }

    @Override
    public boolean isProperSQL() {
        return false;
    }

    @Override
    public String getDatabaseName() {
        return params.db;
    }

    @Override
    public String getNameForCredentials() {
        return "@virtual(impala-jdbc):default";
    }

    @Override
    public SQLDialect getDialect() {
        return new ImpalaSQLDialect();
    }

    /**
     * Driver and URL are built per host by ImpalaSQLConnectionData, so these overrides throw
     * Error. getDisplayableJdbcUrl delegates to getJdbcUrl and therefore throws too.
     */
    @Override
    String getDriver() {
        throw new Error("Must not be called");
    }

    @Override
    String getJdbcUrl() {
        throw new Error("Must not be called");
    }

    @Override
    String getDisplayableJdbcUrl() {
        return getJdbcUrl();
    }

    /**
     * On each call the cluster is selected for the project and ImpalaConfigurator is applied to
     * this connection before params is copied, so the copy reflects whatever that call left in
     * params. Each returned data object is new, so its host walk starts again at the first
     * datanode.
     */
    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws SQLException, DKUSecurityException {
        ClusterSettings clusterSettings;
        try {
            // A failure to read cluster settings is reported as a SQLException, like the other
            // connection errors.
            clusterSettings = new ClusterSelector().selectForProject(authCtx, projectKey);
        } catch (IOException e) {
            throw new SQLException("Unable to get cluster settings for Impala connection", e);
        }

        ImpalaConfigurator.setupConnectionFromSettings(this, clusterSettings.getImpalaSettings());

        Params connectionParams = (Params) JSON.deepCopy(params);
        ICredentialsService.BasicCredential creds = getFullyResolvedCredentials_sqlLike(
            new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey), ICredentialsService.BasicCredential.class);

        ImpalaSQLConnectionData cd = new ImpalaSQLConnectionData(
               this, impersonationService, connectionParams, creds);
        fillConnectionData(cd);
        return cd;
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        // Only LDAP carries the stored user and password. Every other auth behavior gets an empty
        // credential.
        if (params.authBehavior == ImpalaSettings.AuthBehavior.LDAP)
            return new ICredentialsService.BasicCredential(params.user, params.password);
        else
            return new ICredentialsService.BasicCredential();
    }


    /**
     * The password is encrypted only when non-blank, tagged with this connection's type and name
     * and the field name Password. Custom fields are handled afterwards by encryptCustomFields.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        if (StringUtils.isNotBlank(params.password)) {
            params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx
                .forEncryption().authCtx(authCtx)
                .connection(type, name)
                .field("Password").build(), params.password);
        }
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx,
            PasswordEncryptionService cryptoService) {
        // Mirrors encryptLocalFields with the same field tag. It decrypts in place under the
        // context's secret visibility and auth context.
        if (StringUtils.isNotBlank(params.password)) {
            params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx
                .forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx)
                .connection(type, name)
                .field("Password").build(), params.password);
        }
        decryptCustomFields(this, ctx, cryptoService);
    }

    /**
     * Matches getGlobalCredential: a basic credential applies only to LDAP auth.
     */
    @Override
    public boolean actuallyHasBasicCredential() {
        return params.authBehavior == ImpalaSettings.AuthBehavior.LDAP;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(
            ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        return super.getFullyResolvedCredentials_internal(ctx, clazz);
    }

    /**
     * Static logger shared with the nested data class, which logs connection attempts, driver
     * versions and per-host failures through it.
     */
    private static Logger logger = Logger.getLogger("dip.connections.impala");
}
