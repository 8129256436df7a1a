/*
 * Base type for JDBC-backed connections. It holds the nested parameter, naming-rule and
 * pool-setting types, and helpers that encrypt or decrypt secret custom properties in place. It
 * also lists driver JARs to ship to Spark and classifies JDBC URLs against a configurable pattern.
 * Subclasses supply the dialect, parameters, driver, URLs and connection data. The base class
 * feeds the schema search path and custom properties into that connection data through
 * fillConnectionData. The result of isUnsafeJdbcUrl decides whether a non-admin may save the
 * connection as a personal one.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class AbstractSQLConnection extends DSSConnection {

    private static final String LOCAL_URL_PATTERN = "\\A\\s*(?>"
            + "jdbc:h2:(?!ssl://|tcp://)"                           // we allow server mode
            + "|jdbc:hsqldb:(?!(?:hsql|http)s?://)"                 // we allow server mode
            + "|jdbc:sqlite:"                                       // always local
            + "|jdbc:derby:(?!(?:net:)?//)"                         // we allow server mode
            + ").*\\z";
    private static final String URL_WITH_DRIVER_EXPANSION = "\\A(?!([^$:]+:){2}).*\\z";

    /**
     * Matches jdbc URLs that "interpret" server-side code : either by default or as a result of driver expansion
     */
    private static final String DEFAULT_UNSAFE_JDBC_URL_PATTERN = "(" + LOCAL_URL_PATTERN + ")|(" + URL_WITH_DRIVER_EXPANSION + ")";

    /**
     * Free-form key/value property attached to a connection; when secret is true,
     * encryptList/decryptList and the connection's own helpers overwrite value in place.
     */
    public static class CustomDatabaseProperty {
        public String name;
        public String value;
        public boolean secret;

        public static Params toParams(List<CustomDatabaseProperty> list) {
            return new Params(toMap(list));
        }

        /**
         * The list must not be null; if two entries share a name, the later one wins in the map.
         */
        public static Map<String, String> toMap(List<CustomDatabaseProperty> list) {
            Map<String, String> map = new HashMap<>();
            for (CustomDatabaseProperty cdp : list) {
                map.put(cdp.name, cdp.value);
            }
            return map;
        }

        /**
         * A null list is a no-op. Only secret entries are rewritten, and each is passed to the
         * encryption service with a context built from the connection's type and name and the
         * property name.
         */
        public static void encryptList(AuthCtx authCtx, DSSConnection dssConnection, @Nullable List<CustomDatabaseProperty> list,
                                       PasswordEncryptionService encryptionService) {
            if (list == null) {
                return;
            }
            for (CustomDatabaseProperty cdp : list) {
                if (cdp.secret) {
                    cdp.value = encryptionService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                            .authCtx(authCtx).connection(dssConnection.type, dssConnection.name).field(cdp.name).build(), cdp.value);
                }
            }
        }

        /**
         * Mirror of encryptList: a null list is ignored, and only secret entries are replaced,
         * using the visibility and auth context carried by ctx.
         */
        public static void decryptList(DSSConnection dssConnection,
                                       ConnectionWithBasicCredential.CredentialResolutionContext ctx, @Nullable List<CustomDatabaseProperty> list,
                                       PasswordEncryptionService encryptionService) {
            if (list == null) {
                return;
            }
            for (CustomDatabaseProperty cdp : list) {
                if (cdp.secret) {
                    cdp.value = encryptionService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                            .authCtx(ctx.authCtx).connection(dssConnection.type, dssConnection.name).field(cdp.name).build(), cdp.value);
                }
            }
        }
        
		/**
		 * True if any entry with that exact name has a value that is not null, empty or
		 * whitespace; later duplicates are also checked when an earlier one is blank.
		 */
		public static boolean hasNotBlankDkuProperty(List<CustomDatabaseProperty> properties, String name) {
			for (CustomDatabaseProperty property : properties) {
				if (StringUtils.equals(name, property.name) && StringUtils.isNotBlank(property.value)) {
					return true;
				}
			}
			return false;
		}
		
		public static String getDkuPropertyOrNull(List<CustomDatabaseProperty> properties, String name) {
			return getDkuPropertyOrDefault(properties, name, null);
		}
		
		/**
		 * Returns the first entry with a matching name, even if its value is null; the default is
		 * used only when no name matches. The list must not be null.
		 */
		public static String getDkuPropertyOrDefault(List<CustomDatabaseProperty> properties, String name, String defaultValue) {
			for (CustomDatabaseProperty property : properties) {
				if (StringUtils.equals(name, property.name)) {
					return property.value;
				}
			}
			return defaultValue;
		}

        public CustomDatabaseProperty() {
        }

        public CustomDatabaseProperty(String name, String value, boolean secret) {
            this.name = name;
            this.value = value;
            this.secret = secret;
        }

        /**
         * Always marks the property secret and copies only the secret field of the given holder.
         */
        public CustomDatabaseProperty(String name, SecretString value) {
            this.name = name;
            this.value = value.secret;
            this.secret = true;
        }

        public SimpleKeyValue toSimpleKeyValue() {
            return new SimpleKeyValue(this.name, this.value);
        }


        @Override
        public String toString() {
            // Secret values are masked so logging a property does not print its value.
            String displayedValue = secret ? "*****" : value;
            return "CustomDatabaseProperty{" +
                    "name='" + name + '\'' +
                    ", value='" + displayedValue + '\'' +
                    ", secret=" + secret +
                    '}';
        }
    }

    public enum SqlCommentSynchronizationStatus {
        ENABLED, DISABLED, INHERIT
    }

    public enum ContentChangeDetectionStrategy {
        NONE, USE_LAST_MODIFIED
    }

    /**
     * Both SQL comment settings start as INHERIT rather than a fixed ENABLED or DISABLED.
     */
    public static class SQLManagedDatasetNamingRule {
        public String tableNameDatasetNamePrefix, tableNameDatasetNameSuffix;
        public String catalog;
        public boolean canOverrideCatalogInManagedDatasetCreation;
        public String schemaName;
        public boolean canOverrideSchemaInManagedDatasetCreation;

        public SqlCommentSynchronizationStatus writeDatasetDescriptionAsSQLComment = SqlCommentSynchronizationStatus.INHERIT;
        public SqlCommentSynchronizationStatus writeColumnDescriptionsAsSQLComment = SqlCommentSynchronizationStatus.INHERIT;
    }

    /**
     * Parameter block shared by every SQL connection type; defaults keep autocommit off, comments
     * written, pooling disabled and no content-change detection.
     */
    public static abstract class AbstractSQLParams extends DkuConnectionParams {

        public SQLManagedDatasetNamingRule namingRule = new SQLManagedDatasetNamingRule();

        // can be written at DAO level using only expansion from global scope
        public String schemaSearchPath;

        public boolean useTruncate;
        public boolean autocommitMode = false;

        public String jarsDirectory;
        public List<CustomDatabaseProperty> properties = new ArrayList<>();
        public List<CustomDatabaseProperty> dkuProperties = new ArrayList<>();

        /** SQL statements to be executed every time a connection is initialized */
        public String postConnectStatements;

        /** SQL statements to be executed every time a connection is initialized in the context of a job */
        public String jobOnlyPostConnectStatements;

        /**
         * Let the connection be used as a metastore source
         */
        public boolean useAsMetastoreSource;

        /**
         * The type of JDBC metastore source
         */
        public enum JDBCMetastoreSourceType {
            SPARKSQL_THRIFT
        }

        public JDBCMetastoreSourceType metastoreSourceType = JDBCMetastoreSourceType.SPARKSQL_THRIFT;

        /** This option must be set to true if the default catalog and schema are resolved from the configuration of the connection and not from the `USE ...` statement in the postConnectStatements. */
        public boolean useConnectionLevelCatalogAndSchemaForJDBCMetadataTableCheck;

        /** Default is NONE */
        public ContentChangeDetectionStrategy contentChangeDetectionStrategy = ContentChangeDetectionStrategy.NONE;
        
        /**
         * If set, this option tells DSS to send the JAR files specified in `jarsDirectory` to Spark.
         */
        public boolean sendDriverJarsToSpark;

        public String defaultAssumedTzForUnknownTz;

        /**
         * Expanded from just the global context
         */
        public void expandInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
            // Only the schema search path is expanded here, and unresolved variables are tolerated
            // rather than rejected.
            schemaSearchPath = vc.expandAllowUnresolved(schemaSearchPath);
        }

        public boolean useTempTableForSlashDatesInCsv = false;

        public ConnectionPoolSettings connectionPoolSettings = new ConnectionPoolSettings();

        public boolean writeDatasetDescriptionAsSQLComment = true;
        public boolean writeColumnDescriptionsAsSQLComment = true;
    }

    /**
     * Time fields mix units: revalidateAfterMS is in milliseconds, while eviction and validation
     * times are in seconds.
     */
    public static class ConnectionPoolSettings {
        public boolean enabled = false;

        public boolean testOnBorrow = true;

        public long revalidateAfterMS = 0;

        public boolean asynchronousGive;

        public long minEvictableIdleTimeSeconds = 600;
        public long timeBetweenEvictionRunsSeconds = 180;

        public int maxActive = -1;
        public int maxIdle = 8;

        public int validationTimeoutSeconds = 5;
    }

    public static abstract class AbstractSQLParamsWithStdFields extends AbstractSQLParams {
        public String host, user, password, db;
        public boolean useURL;
        public String url;
        public String displayedUrl;
        public String fetchSize;

        /**
         * can be written at DAO level using only expansion from global scope
         */
        @Override
        public void expandInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
            super.expandInPlaceAtDAOLevelUsingGlobalContextOnly(vc);
            // Unlike the schema search path, fetchSize goes through expand, not
            // expandAllowUnresolved.
            this.fetchSize = vc.expand(fetchSize);
        }
    }

    abstract public SQLDialect getDialect();

    abstract public AbstractSQLParams getParams();

    /**
     * Base default is no catalog; subclasses that know one override it.
     */
    public String getDefaultCatalog() {
        return null;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        getParams().expandInPlaceAtDAOLevelUsingGlobalContextOnly(vc);
    }
    
    abstract String getDriver();

    String getJarsDirectory() {
        return getParams().jarsDirectory;
    }

    public List<String> getKnownDriverJars() {
        return Lists.newArrayList();
    }
    
    /**
     * Returns nothing unless sendDriverJarsToSpark is set. Otherwise it returns the absolute paths
     * of the .jar files found directly in the configured directory, without descending into
     * subdirectories.
     */
    protected List<String> getKnownDriverJarsFromJarsDirectory() {
        if (!getParams().sendDriverJarsToSpark) {
            return Lists.newArrayList();
        }
        String jarsDirectory = getJarsDirectory();
        // A blank directory setting falls back to the lib/jdbc location resolved by the
        // application configurator.
        if (StringUtils.isBlank(jarsDirectory)) {
            jarsDirectory = ApplicationConfigurator.getFile("lib", "jdbc").getAbsolutePath();
        }
        File jarsDir = new File(jarsDirectory);
        ArrayList<String> ret = Lists.newArrayList();
        FilenameFilter jarFilter = new FilenameFilter() {
            @Override
            public boolean accept(File f, String name) {
                // The suffix test is case-sensitive, so a file named "x.JAR" is skipped.
                return name.endsWith(".jar");
            }
        };
        File[] jarFiles = jarsDir.listFiles(jarFilter);
        // File.listFiles returns null when the path is not a directory or cannot be read; an empty
        // list is returned in that case.
        if (jarFiles == null) {
            return ret;
        }
        for (File file : jarFiles) {
            ret.add(file.getAbsolutePath());
        }
        return ret;
    }

    abstract String getJdbcUrl();

    abstract String getDisplayableJdbcUrl();
    
    @Override
    public boolean isProperSQL() {
        return true;
    }

    public boolean shouldPreferTruncateTable() {
        return getParams().useTruncate;
    }

    /**
     * Both overloads work on the params' properties list, not on dkuProperties.
     */
    protected void encryptCustomFields(DSSConnection dssConnection, AuthCtx authCtx, PasswordEncryptionService cryptoService) {
        encryptCustomFields(dssConnection, authCtx, cryptoService, this.getParams().properties);
    }

    protected void decryptCustomFields(DSSConnection dssConnection, AuthCtx authCtx, PasswordEncryptionService cryptoService) {
        // The resolution context is built with null as its second argument.
        decryptCustomFields(dssConnection, new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), cryptoService,
                this.getParams().properties);
    }
    private void encryptCustomFields(DSSConnection dssConnection, AuthCtx authCtx, PasswordEncryptionService cryptoService,
            List<CustomDatabaseProperty> properties) {
        // Unlike CustomDatabaseProperty.encryptList, there is no null check here, so properties
        // must be non-null.
        for (CustomDatabaseProperty property : properties) {
            if (property.secret) {
                property.value = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                        .authCtx(authCtx).connection(dssConnection.type, dssConnection.name).field(property.name).build(), property.value);
            }
        }
    }

    protected void decryptCustomFields(DSSConnection dssConnection, ConnectionWithBasicCredential.CredentialResolutionContext ctx,
            PasswordEncryptionService cryptoService) {
        decryptCustomFields(dssConnection, ctx, cryptoService, this.getParams().properties);
    }

    private void decryptCustomFields(DSSConnection dssConnection, ConnectionWithBasicCredential.CredentialResolutionContext ctx,
            PasswordEncryptionService cryptoService, List<CustomDatabaseProperty> properties) {
        for (CustomDatabaseProperty property : properties) {
            if (property.secret) {
                property.value = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                        .authCtx(ctx.authCtx).connection(dssConnection.type, dssConnection.name).field(property.name).build(), property.value);
            }
        }
    }

    abstract public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String query) throws DKUSecurityException, SQLException;

    /**
     * Adds the schema search path first, then every custom property in list order; a null
     * properties list adds no properties.
     */
    void fillConnectionData(SQLConnectionProvider.SQLConnectionData cd) {
        cd.withSchemaSearchPath(getParams().schemaSearchPath);
        if (getParams().properties != null) {
            for (CustomDatabaseProperty property : getParams().properties) {
                cd.withProperty(property);
            }
        }
    }

    @Override
    public boolean mayBeSavedAsPersonalConnectionByNonAdmin() {
        // A null URL counts as not unsafe, so such a connection can be saved by a non-admin.
        return !isUnsafeJdbcUrl(getJdbcUrl());
    }

    public static boolean isUnsafeJdbcUrl(String url) {
        if (url == null) {
            return false;
        }
        // The configuration property replaces the built-in pattern entirely, and the regex is
        // compiled again on every call.
        String regex = ApplicationConfigurator.getProperty(
            "dku.security.jdbc.unsafeUrlPattern",
            DEFAULT_UNSAFE_JDBC_URL_PATTERN
        );
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL); // case-insensitive; '.' also matches line terminators
        return pattern.matcher(url).matches();
    }

    @Override
    protected List<CustomDatabaseProperty> getDkuPropertiesInternal() {
    	// Exposes dkuProperties, not the JDBC properties list, to the parent class.
    	return ((AbstractSQLParams) getParams()).dkuProperties;
    }
        
	public Params getDkuPropertiesAsParams() {
		return CustomDatabaseProperty.toParams(((AbstractSQLParams) getParams()).dkuProperties);
	}
	
    /**
     * The base implementation always reports a fatal error, so Spark integration is refused unless
     * a subclass overrides this.
     */
    public InfoMessage.InfoMessages canHaveSparkIntegration() {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        ret.withFatal(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "This connection cannot be used directly from Spark");
        return ret;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        // Delegates to the non-transactional SQL test, passing null as the first argument.
        return connectionsTestService.testSQL_NOTRANSACTION(null, this, authCtx);
    }

    /**
     * Hook for physical connection validation after opening
     */
    public void validateAfterOpen(SQLConnectionProvider.SQLConnectionWrapper jdbcConn) throws SQLException {
    }
}
