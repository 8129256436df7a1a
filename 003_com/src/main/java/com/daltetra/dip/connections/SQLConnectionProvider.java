/*
 * Turns stored SQL connection settings into open, configured JDBC connections and wraps them with
 * logging, closing and resource-usage tracking. Each SQLConnectionData implementation gathers
 * custom, hidden and masked properties plus driver and jar details. Its buildConnection expands
 * variables into a JDBC URL and Properties, loads the driver, takes a connection from the
 * SQLConnectionService chosen by the connection's pool settings, and runs post-connect statements.
 * The static newConnection then records the driver version, sets autocommit, runs dialect and
 * Databricks or Impala setup, and starts usage reporting. The returned SQLConnectionWrapper owns
 * the connection until close, which goes through its ConnectionCloser and then reports usage.
 */
package com.daltetra.dip.connections;

import com.daltetra.common.krb.Krb5KeytabLoginContextCache;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.connections.BigQueryConnection.BigQueryDriverMode;
import com.daltetra.dip.connections.ConnectionUtils.SQLConnectionType;
import com.daltetra.dip.connections.SQLConnectionService.SQLConnectionKey;
import com.daltetra.dip.connections.TeradataConnection.TeradataSQLConnectionWrapper;
import com.daltetra.dip.connections.bigquery.builtin.BigQueryJdbcConnection;
import com.daltetra.dip.connections.bigquery.simba.BigQuerySimbaConnectionWrapper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.datasets.sql.SQLCodes;
import com.daltetra.dip.datasets.sql.SQLExceptionsParser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.queries.QueryParams;
import com.daltetra.dip.recipes.code.hive.HiveConfHelper;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService.BasicCredential;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.DriverVersionExtractor;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.bigquery.BigQueryClient;
import com.daltetra.dip.sql.bigquery.BigQueryNativeClient;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ErrorContext.ACNDC;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.jspecify.annotations.Nullable;

/**
 *
 * Provides JDBC connections for SQL datasets and recipes
 *
 * *ConnectionData objects hold the connection settings; they are expanded
 * into JDBC URL and properties when a connection is built.
 *
 */
public class SQLConnectionProvider {
    /**
     * Shared by the wrappers and every connection-data class; most messages are skipped when the
     * settings or wrapper are in silent mode.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.connections.sql.provider");

    /** Closes the underlying connection and tells whether it is closed. */
    public interface ConnectionCloser {
        /**
         * SQLConnectionWrapper.close delegates here, so an implementation decides what closing
         * means for the wrapped connection.
         */
        void close() throws SQLException;
        /**
         * The wrapper's isClosed answers through this method rather than asking the raw
         * connection, so a closer with its own closing logic also controls the reported state.
         */
        boolean isClosed() throws SQLException;
    }
    
    /**
     * Holds one JDBC connection together with the settings that built it, a debugId used in every
     * log line, and a ComputeResourceUsage. Callers obtain it from newConnection and must close
     * it; close runs the closer first and then reports usage unless reporting was turned off.
     */
    public static class SQLConnectionWrapper implements AutoCloseable {
        /**
         * Filled in by newConnection from DriverVersionExtractor; getVersion returns null when
         * metadata could not be read or setVersion was never called.
         */
        public static class DriverVersion {
            public final String version;
            public final int majorVersion;
            public final int minorVersion;

            public DriverVersion(String version, int majorVersion, int minorVersion) {
                this.version = version;
                this.majorVersion = majorVersion;
                this.minorVersion = minorVersion;
            }
        }

        /** Default closer, which closes the JDBC connection directly */
        public static class DefaultConnectionCloser implements ConnectionCloser {
            private final Connection connection;
            private final SQLDialect dialect;

            public DefaultConnectionCloser(Connection connection, SQLDialect dialect) {
                this.connection = connection;
                this.dialect = dialect;
            }

            @Override
            public void close() throws SQLException {
                // Goes through ConnectionUtils with the dialect so that any dialect-specific
                // closing steps apply, rather than calling connection.close directly.
                ConnectionUtils.actuallyCloseJdbcConnection(connection, dialect);
            }

            @Override
            public boolean isClosed() throws SQLException {
                return connection.isClosed();
            }
        }
        
        /**
         * The raw connection is reached only through the pass-through methods below and through
         * getConnectionUnsafe.
         */
        final protected Connection connection;
        /** Tracks the resource usage of the connection */
        protected final ComputeResourceUsage cru;
        /** If true, rollbacks are logged at debug level instead of trace level */
        protected boolean verboseRollback;
        protected final SQLConnectionData connData;
        /**
         * Tag that appears in every log line this wrapper writes, so all messages for one
         * connection can be matched up.
         */
        protected final String debugId;
        /**
         * Copied once from connData in the constructor; switching the settings to silent mode
         * later does not change an existing wrapper.
         */
        private final boolean silent;
        /**
         * Starts equal to silent and can only be switched on, through setNoReportCRU; when set,
         * close skips reportCompleteNoFail.
         */
        private boolean noReportCRU;
        /** Handles closing of the underlying connection */
        private final ConnectionCloser connectionCloser;
        /**
         * Null until setVersion is called.
         */
        private DriverVersion version;

        /**
         * Uses DefaultConnectionCloser, so close goes straight to the JDBC connection with the
         * dialect's closing logic.
         */
        public SQLConnectionWrapper(SQLConnectionData connData, Connection connection, String debugId,
                boolean verboseRollback) {
            this(connData, connection, debugId, verboseRollback,
                    new DefaultConnectionCloser(connection, connData.getDialect()));
        }
        
        /**
         * Used when rewrapping a connection taken from a SQLConnectionService: passing that
         * wrapper's closer keeps its closing behaviour while the new wrapper changes how the
         * connection is used.
         */
        public SQLConnectionWrapper(SQLConnectionData connData, Connection connection, String debugId,
                boolean verboseRollback, ConnectionCloser connectionCloser) {
            this.connData = connData;
            this.connection = connection;
            this.debugId = debugId;
            // Each wrapper gets its own usage tracker; it is only started by newConnection, which
            // calls reportStartNoFail.
            this.cru = new ComputeResourceUsage();
            this.verboseRollback = verboseRollback;
            this.silent = connData.isSilent();
            // Silent connections also skip usage reporting unless newConnection sets things up
            // explicitly.
            this.noReportCRU = silent;
            this.connectionCloser = connectionCloser;
        }

        public DriverVersion getVersion() {
            return version;
        }
        public void setVersion(DriverVersion version) {
            this.version = version;
        }
        public ComputeResourceUsage getComputeResourceUsage() {
            return cru;
        }
        // Disables reporting of the compute resource usage on close
        public void setNoReportCRU() {
            this.noReportCRU = true;
        }
        public String getDebugId() {
            return debugId;
        }
        /**
         * Exposed so that a new wrapper built around the same connection can reuse the same
         * closing logic, as the Teradata and BigQuery builders do.
         */
        public ConnectionCloser getConnectionCloser() {
            return this.connectionCloser;
        }
        
        public boolean getAutoCommit() throws SQLException {
            return connection.getAutoCommit();
        }
        
        public void setAutoCommit(boolean autoCommit) throws SQLException {
            connection.setAutoCommit(autoCommit);
        }

        /**
         * Called by newConnection once the driver version has been read. Dialects without commit
         * or rollback support are left untouched. Otherwise autocommit is forced on for the
         * FabricWarehouse and Synapse types and taken from the connection's autocommitMode
         * parameter for every other type. For example, a Synapse connection with
         * autocommitMode=false still gets autocommit=true.
         */
        private void setAutoCommitToConnectionSpecifiedMode() {
            if (supportsCommitAndRollback()) {
                // The two type names are matched exactly and case-sensitively against the
                // connection's type string.
                boolean autocommitMode =  "FabricWarehouse".equals(connData.getConnection().type) || "Synapse".equals(connData.getConnection().type) || connData.getConnection().getParams().autocommitMode;
                logger.traceV("Set autocommit=%s on conn=%s", autocommitMode, debugId);
                SQLUtils.unsafeSetAutoCommit(connection, autocommitMode);
            } else {
                logger.traceV("Not setting autocommit on conn=%s, unsupported", debugId);
            }
        }
        
        public DatabaseMetaData getMetaData() throws SQLException {
            return connection.getMetaData();
        }
        public SQLConnectionData getConnectionData() {
            return connData;
        }
        
        public SQLDialect getDialect() {
            return connData.getDialect();
        }

        @Override
        public void close() throws SQLException {
            // Silent mode suppresses only the log line; the connection is still closed and usage
            // still reported.
            if (!silent) {
                logger.debugV("Close conn=%s", debugId);
            }

            // Closing happens before reporting; if the closer throws, the exception propagates and
            // the usage report is not sent.
            connectionCloser.close();

            if (!noReportCRU) {
                cru.reportCompleteNoFail();
            }
        }

        /**
        * This method should only be used by connection data or dialects to do bulk loading or unloading for
        * the supported dialects.
        **/
        public Connection getConnectionUnsafe(boolean iKnowWhatIamDoing) {
            // The flag is only checked when the JVM runs with assertions enabled.
            assert iKnowWhatIamDoing;
            return connection;
        }

        public Statement createStatement() throws SQLException {
            return connection.createStatement();
        }

        public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
            return connection.createStatement(resultSetType, resultSetConcurrency);
        }

        /**
         * Log level depends on both flags: verboseRollback and not silent logs at debug,
         * verboseRollback and silent logs nothing, and without verboseRollback it logs at trace
         * even in silent mode.
         */
        public void rollback() throws SQLException {
            if (verboseRollback) {
                if (!silent) {
                    logger.debugV("Rollback conn=%s", debugId);
                }
            } else {
                logger.traceV("Rollback conn=%s", debugId);
            }
            connection.rollback();
        }

        /**
         * Answered by the closer, so a closer that manages its own closing reports the state it
         * controls.
         */
        public boolean isClosed() throws SQLException {
            return connectionCloser.isClosed();
        }

        /**
         * Unlike rollbackAndClose, this does not check whether the dialect supports commit; the
         * call goes straight to the driver.
         */
        public void commit() throws SQLException {
            if (!silent) {
                logger.debugV("Commit conn=%s", debugId);
            }
            connection.commit();
        }

        public PreparedStatement prepareStatement(String sql) throws SQLException {
            return connection.prepareStatement(sql);
        }
        
        public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)throws SQLException {
            return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
        }
        
        /** Tries (if supported by the SQL dialect) to rollback then call {@link #close()}  */
        public void rollbackAndClose() throws SQLException {
            if (!silent) {
                logger.debugV("Rollback and close conn=%s", debugId);
            }
            // The finally block makes close run even when rollback throws. The rollback exception
            // then propagates, unless close throws too, in which case the close exception replaces
            // it, as Java does for exceptions thrown in finally.
            try {
                if (supportsCommitAndRollback()) {
                    rollback();
                }
            } finally {
                close();
            }
        }      
        
        /**
         * The dialect decides; this gates both rollbackAndClose and the autocommit setup.
         */
        protected boolean supportsCommitAndRollback() {
            return connData.getDialect().supportsCommitAndRollback();
        }
    }

    /* ********************************************** */

    public interface JdbcConnectionData {
        
        /**
         * A JDBC URL plus two property views: getProperties, which keeps secret values and is what
         * the driver receives, and getDisplayableProperties, which masks them for logs. Hidden
         * properties are kept outside both views.
         */
        String getJdbcUrl();
        String getDisplayableJdbcUrl() ;
        /** Includes password, don't log */
        Properties getProperties();
        /** Doesn't include password */
        Properties getDisplayableProperties();
        String getDisplayablePropertiesAsString();

        /**
         * Separate from the Properties handed to the driver; GenericSQLConnectionData passes this
         * map to its proxy-user hook.
         */
        Map<String, String> getHiddenProperties();

        /**  Expand variables in all fields  */ 
        JdbcConnectionData expandVariables(AuthCtx authCtx, AbstractSQLConnection connection, String projectKey)
                throws SQLException;

        /** Add a property that is also shown in the displayable properties */
        void addDisplayableProperty(String key, String value);

        /** Add a property whose value is masked in the displayable properties */
        void addNonDisplayableProperty(String key, String value);
    }

    /**
     * Stores the references it is given without copying, so add*Property edits the same Properties
     * objects the caller passed in.
     */
    public static class SimpleJdbcConnectionData implements JdbcConnectionData {
        private final String jdbcUrl;
        private final String displayableJdbcUrl;

        private final Properties properties;
        private final Properties displayableProperties;

        private final Map<String, String> hiddenProperties;

        /**
         * Package-private; the connection-data classes build it from
         * AbstractSQLConnectionData.getProperties(false), getProperties(true) and the
         * hidden-property map.
         */
        SimpleJdbcConnectionData(String jdbcUrl, String displayableJdbcUrl, Properties properties,
                Properties displayableProperties, Map<String, String> hiddenProperties) {
            this.jdbcUrl = jdbcUrl;
            this.displayableJdbcUrl = displayableJdbcUrl;
            this.properties = properties;
            this.displayableProperties = displayableProperties;
            this.hiddenProperties = hiddenProperties;
        }

        @Override
        public void addDisplayableProperty(String key, String value) {
            // Both views receive the key, so the displayable properties list every key the driver
            // gets, here with the real value.
            properties.put(key, value);
            displayableProperties.put(key, value);
        }

        @Override
        public void addNonDisplayableProperty(String key, String value) {
            properties.put(key, value);
            // The key stays visible in the displayable view but its value shows as ***.
            displayableProperties.put(key, "***");
        }

        @Override
        public String getJdbcUrl() {
            return jdbcUrl;
        }

        @Override
        public String getDisplayableJdbcUrl() {
            return displayableJdbcUrl;
        }

        @Override
        public Properties getProperties() {
            return properties;
        }

        @Override
        public Map<String, String> getHiddenProperties() {
            return hiddenProperties;
        }

        @Override
        public Properties getDisplayableProperties() {
            return displayableProperties;
        }

        @Override
        public String getDisplayablePropertiesAsString() {
            // This JSON string is what the "Connecting to" log lines print, so only the masked
            // view reaches the logs.
            return JSON.json(displayableProperties);
        }

        /**
         * Returns a new object and leaves this one unchanged. Variables come from the
         * VariablesService context for this connection, project and user. Each value is expanded
         * twice: first by VariablesContext.expand, then by a StrSubstitutor that replaces %{name}
         * with the value of variable name. For example, if variable host is h1, a %{host} still
         * present after the first pass becomes h1.
         */
        @Override
        public JdbcConnectionData expandVariables(AuthCtx authCtx, AbstractSQLConnection connection, String projectKey) throws SQLException {
            VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForConnectionAndProjectAndUser(connection, authCtx, projectKey);
            Map<String, String> map = vc.getAllVariables();
            // Also substitute %{...} style variables
            StrSubstitutor subs = new StrSubstitutor(map, "%{", "}");
            String expandedJdbcUrl = vc.expand(jdbcUrl);
            expandedJdbcUrl = subs.replace(expandedJdbcUrl);
            // A fresh Properties is filled, so the unexpanded properties held by this object are
            // not modified.
            Properties expandedProperties = new Properties();
            for(Object key : properties.keySet()) {
                Object value = properties.get(key);
                // Only String values are expanded; values of any other type are copied unchanged.
                if (value instanceof String) {
                    value = vc.expand((String)value);
                    value = subs.replace((String)value);
                }
                expandedProperties.put(key, value);
            }
            
            // Hidden properties are all strings and all go through the same two expansion passes.
            Map<String, String> expandedHiddenProperties = Maps.newHashMap();
            for(String key : hiddenProperties.keySet()) {
                String value = hiddenProperties.get(key);
                value = vc.expand(value);
                value = subs.replace(value);
                expandedHiddenProperties.put(key, value);
            }
            
            // The displayable URL and displayable properties are passed through as they were, not
            // expanded, while the URL, properties and hidden properties are the expanded versions.
            return new SimpleJdbcConnectionData(expandedJdbcUrl, displayableJdbcUrl, expandedProperties, displayableProperties, expandedHiddenProperties);
        }
    }

    /**
     * Plain holder returned by getSparkConnectionInfo; properties may also carry a fetchSize entry
     * stored as an Integer.
     */
    public static class SparkJDBCInfo {
        public String url;
        public String driver;
        public Properties properties;
    }

    /**
     * Like SparkJDBCInfo but without the driver; of the classes here only GenericSQLConnectionData
     * overrides getResolvedJdbcInfo, the rest throw.
     */
    public static class ResolvedJDBCInfo {
        public String url;
        public Properties properties;
    }

    /**
     * Settings used to build connections to a SQL database
     */
    public interface SQLConnectionData {
        SQLConnectionType getType();
        AbstractSQLConnection getConnection();
        
        SQLDialect getDialect();

        /** Silent mode will not log anything to DSS logs */
        default boolean isSilent() {
            return false;
        }
        /**
         * The driver class name; it can be null, as in the BigQuery DRIVERLESS mode, and
         * newConnection skips driver loading in that case.
         */
        String getDriver(AuthCtx authCtx, String projectKey);
        /**
         * Null means no dedicated jar directory, which is the AbstractSQLConnectionData default.
         */
        String getJarsDirectory();
        List<String> getJarsFallThroughPackages();
        List<String> getJarsNonFallThroughPackages();
        void setJarsFallThroughPackages(List<String> fallThroughPackages);
        void setJarsNonFallThroughPackages(List<String> nonFallThroughPackages);
        
        /** Adds the property, replacing any property with the same name */
        SQLConnectionData withProperty(AbstractSQLConnection.CustomDatabaseProperty prop);
        /** Adds the property, replacing any property with the same name */
        SQLConnectionData withProperty(String name, String value);
        /** Like {@link #withProperty(CustomDatabaseProperty)}, but only if the value is not blank */
        SQLConnectionData withPropertyIfNotBlank(AbstractSQLConnection.CustomDatabaseProperty prop);
        /** Like {@link #withProperty(String, String)}, but only if the value is not blank */
        SQLConnectionData withPropertyIfNotBlank(String name, String value);
        /** Adds a property kept apart from the regular and displayable properties */
        SQLConnectionData withHiddenProperty(String name, String value);
        /**
         * True when a property with this name was added, whatever its value.
         */
        boolean hasProperty(String name);

        /**
         * Stored and returned as given; nothing here applies it to a connection.
         */
        String getSchemaSearchPath();
        SQLConnectionData withSchemaSearchPath(String schemaSearchPath);

        /** Switches to silent mode, which will not log anything to DSS logs */
        default SQLConnectionData withSilentMode() {
            throw new UnsupportedOperationException("Silent mode is not supported for " + getClass().getName());
        }

        /**
         * Implementations expand the settings, connect and run post-connect statements.
         * newConnection loads the driver before calling this and performs the remaining setup
         * afterwards.
         */
        SQLConnectionWrapper buildConnection(AuthCtx authCtx, String projectKey, String debugId, boolean verboseRollback) throws SQLException, DKUSecurityException, InterruptedException;
             
        SparkJDBCInfo getSparkConnectionInfo(AuthCtx authCtx, String projectKey) throws SQLException;

        /**
         * Default refuses; callers must only use it on settings types that override it.
         */
        default ResolvedJDBCInfo getResolvedJdbcInfo(AuthCtx authCtx, String projectKey) throws SQLException {
            throw new UnsupportedOperationException("Resolved JDBC info is not supported for " + getClass().getName());
        }
    }

    /**
     * Mutable settings shared by the concrete data classes. Every with* method changes this
     * instance and returns it, so calls can be chained but no copy is ever made. The property list
     * keeps insertion order and holds at most one entry per name, because each add goes through
     * withProperty(CustomDatabaseProperty).
     */
    public static abstract class AbstractSQLConnectionData implements SQLConnectionData {
        private final SQLConnectionType type;
        private final AbstractSQLConnection connection;
        private final SQLDialect dialect;
        /**
         * Ordered custom properties; the Teradata builder turns this order into the order of its
         * URL arguments.
         */
        private final List<AbstractSQLConnection.CustomDatabaseProperty> properties;
        /**
         * Added by withHiddenProperty and kept out of both the regular and displayable Properties
         * views.
         */
        private final Map<String, String> hiddenProperties;
        private String schemaSearchPath;
        private boolean silent;
        
        /**
         * Filled by initPostConnectStatements; while it is still null or blank,
         * runPostConnectStatements skips the base statements.
         */
        protected String postConnectStatements;
        /**
         * Only filled when JobContext reports a current job, so connections built outside a job do
         * not pick it up from the connection parameters.
         */
        protected String jobOnlyPostConnectStatements;
        /**
         * Defaults used only when the connection's own fallthrough.packages or
         * nonfallthrough.packages parameter is blank.
         */
        private List<String> fallThroughPackages;
        private List<String> nonFallThroughPackages;

        public AbstractSQLConnectionData(SQLConnectionType type, SQLDialect dialect, AbstractSQLConnection connection){
            this.type = type;
            this.dialect = dialect;
            this.connection = connection;
            this.properties = new ArrayList<AbstractSQLConnection.CustomDatabaseProperty> ();
            this.hiddenProperties = new HashMap<String, String>();
        }

        public SQLConnectionType getType() {
            return type;
        }
        
        public AbstractSQLConnection getConnection() {
            return connection;
        }
        
        public SQLDialect getDialect() {
            return dialect;
        }

        @Override
        public boolean isSilent() {
            return silent;
        }

        @Override
        public String getJarsDirectory() {
            // Subclasses that load drivers from a jar folder override this.
            return null;
        }

        /**
         * A non-blank connection parameter takes precedence over the default and is split on
         * commas with no trimming, so "a.b,c.d" gives [a.b, c.d]. With no connection, or a blank
         * parameter, the default list is returned, which is null if it was never set.
         */
        private List<String> getPackagesFromParam(String param, List<String> defaultPackages) {
            if (this.connection != null) {
                String pkgs = this.connection.getDkuPropertiesAsParams().getParam(param, "");
                if (StringUtils.isNotBlank(pkgs)) {
                    return Arrays.asList(pkgs.split(","));
                }
            }

            return defaultPackages;
        }

        @Override
        public List<String> getJarsFallThroughPackages() {
            return getPackagesFromParam("fallthrough.packages", fallThroughPackages);
        }

        @Override
        public List<String> getJarsNonFallThroughPackages() {
            return getPackagesFromParam("nonfallthrough.packages", nonFallThroughPackages);
        }

        @Override
        public void setJarsFallThroughPackages(List<String> fallThroughPackages) {
            this.fallThroughPackages = fallThroughPackages;
        }

        @Override
        public void setJarsNonFallThroughPackages(List<String> fallThroughPackages) {
            this.nonFallThroughPackages = fallThroughPackages;
        }

        @Override
        public boolean hasProperty(String name) {
            // getProperties stores a null value as "", so a property added with a null or blank
            // value still counts as present.
            return getProperties(false).get(name) != null;
        }

        /**
         * Builds a fresh Properties on every call. With hideSecrets true, values of properties
         * flagged secret become ***; null or empty values become "". For example, a secret
         * property pwd=abc gives pwd=*** when hidden and pwd=abc otherwise, and a non-secret x
         * with a null value gives x="".
         */
        protected Properties getProperties(boolean hideSecrets) {
            Properties props = new Properties();
            for (AbstractSQLConnection.CustomDatabaseProperty prop : properties) {
                String val = hideSecrets && prop.secret ? "***" : prop.value;
                props.setProperty(prop.name, StringUtils.defaultIfEmpty(val, ""));
            }
            return props;
        }

        /**
         * Returns the live map, so changes made by callers affect later connections built from
         * this settings object.
         */
        protected Map<String, String> getHiddenProperties() {
            return hiddenProperties;
        }

        /**
         * Live list in insertion order, used by the Teradata builder to append URL arguments.
         */
        protected List<AbstractSQLConnection.CustomDatabaseProperty> getCustomDatabaseProperties() {
            return properties;
        }

        @Override
        public String getSchemaSearchPath() {
            return this.schemaSearchPath;
        }

        @Override
        public SQLConnectionData withSchemaSearchPath(String schemaSearchPath) {
            this.schemaSearchPath = schemaSearchPath;
            return this;
        }

        @Override
        public SQLConnectionData withSilentMode() {
            this.silent = true;
            return this;
        }

        @Override
        public SQLConnectionData withProperty(AbstractSQLConnection.CustomDatabaseProperty prop) {
            // An existing property with the same name is removed before the add, so a replaced
            // property moves to the end of the list.
            properties.removeIf(p -> p.name.equals(prop.name));
            properties.add(prop);
            return this;
        }

        @Override
        public SQLConnectionData withProperty(String name, String value) {
            AbstractSQLConnection.CustomDatabaseProperty prop = new AbstractSQLConnection.CustomDatabaseProperty();
            prop.name = name;
            prop.value = value;
            return withProperty(prop);
        }

        @Override
        public SQLConnectionData withHiddenProperty(String name, String value) {
            hiddenProperties.put(name, value);
            return this;
        }

        @Override
        public SQLConnectionData withPropertyIfNotBlank(AbstractSQLConnection.CustomDatabaseProperty prop) {
            // A null property or a value that is null, empty or whitespace-only, such as "  ", is
            // ignored and nothing is replaced.
            if (prop != null && StringUtils.isNotBlank(prop.value)) {
                return withProperty(prop);
            } else {
                return this;
            }
        }

        @Override
        public SQLConnectionData withPropertyIfNotBlank(String name, String value) {
            AbstractSQLConnection.CustomDatabaseProperty prop = new AbstractSQLConnection.CustomDatabaseProperty();
            prop.name = name;
            prop.value = value;
            return withPropertyIfNotBlank(prop);
        }

        @Nullable
        public ProxySettings getProxySettings() {
            return connection.getProxySettings();
        }

        /**
         * Reads the post-connect statements from the connection parameters and expands them with
         * the variables for this connection, project and user. Every buildConnection here calls it
         * before taking a connection, so runPostConnectStatements has the expanded text to run.
         */
        protected void initPostConnectStatements(AuthCtx authCtx, String projectKey) {
            VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForConnectionAndProjectAndUser(getConnection(), authCtx, projectKey);
            postConnectStatements = getConnection().getParams().postConnectStatements;
            if (StringUtils.isNotBlank(postConnectStatements)) {
                postConnectStatements = vc.expand(postConnectStatements);
            }
            if (JobContext.getCurrentJobContext() != null) {
                jobOnlyPostConnectStatements = getConnection().getParams().jobOnlyPostConnectStatements;
                if (StringUtils.isNotBlank(jobOnlyPostConnectStatements)) {
                    jobOnlyPostConnectStatements = vc.expand(jobOnlyPostConnectStatements);
                }
            }
        }
        /**
         * Base statements always run before the job-only ones, and each group is skipped when it
         * is blank.
         */
        protected void runPostConnectStatements(SQLConnectionWrapper wrapper) throws SQLException {
            if (StringUtils.isNotBlank(postConnectStatements)) {
                runBasePostConnectStatements(wrapper);
            }
            if (StringUtils.isNotBlank(jobOnlyPostConnectStatements)) {
                runJobOnlyPostConnectStatements(wrapper);
            }
        }
        protected void runBasePostConnectStatements(SQLConnectionWrapper wrapper) throws SQLException {
            // The dialect's rules are used to split the text into individual statements before
            // they run on the wrapper.
            SQLUtils.safeSplitAndExec(getDialect(), wrapper, postConnectStatements, true);
        }
        protected void runJobOnlyPostConnectStatements(SQLConnectionWrapper wrapper) throws SQLException {
            SQLUtils.safeSplitAndExec(getDialect(), wrapper, jobOnlyPostConnectStatements, true);
        }

    }

    /**
     * Settings with a fixed JDBC URL and driver class. buildConnection connects through the
     * SQLConnectionService, running under a Subject when getDoAs returns one. Subclasses can
     * supply that Subject and extra proxy-user properties through the two protected hooks at the
     * end.
     */
    public static class GenericSQLConnectionData extends AbstractSQLConnectionData {
        private final String jdbcUrl;
        private final String driver;
        private final String jarsDirectory;

        public GenericSQLConnectionData(SQLConnectionType type, SQLDialect dialect, AbstractSQLConnection connection, String driver, String jdbcUrl, String jarsDirectory){
            super(type, dialect, connection);
            this.driver = driver;
            this.jdbcUrl = jdbcUrl;
            this.jarsDirectory = jarsDirectory;
        }

        /**
         * The type string is upper-cased to match an SQLConnectionType constant; an unknown name
         * makes valueOf throw IllegalArgumentException.
         */
        public GenericSQLConnectionData(String type, SQLDialect dialect, AbstractSQLConnection connection, String driver, String jdbcUrl, String jarsDirectory){
            this(SQLConnectionType.valueOf(type.toUpperCase()), dialect, connection, driver, jdbcUrl, jarsDirectory);
        }

        @Override
        public String getDriver(AuthCtx authCtx, String projectKey) {
            return driver;
        }

        @Override
        public String getJarsDirectory() {
            return jarsDirectory;
        }

        /**
         * Builds the unexpanded data with the full and masked property views and the hidden map,
         * then returns the expanded copy.
         */
        private JdbcConnectionData getExpandedJdbcConnectionData(AuthCtx authCtx, String projectKey) throws SQLException {
            JdbcConnectionData jdbcData = new SimpleJdbcConnectionData(jdbcUrl, getConnection().getDisplayableJdbcUrl(), getProperties(false), getProperties(true), getHiddenProperties());
            jdbcData = jdbcData.expandVariables(authCtx, getConnection(), projectKey);
            return jdbcData;
        }

        @Override
        public ResolvedJDBCInfo getResolvedJdbcInfo(AuthCtx authCtx, String projectKey) throws SQLException {
            JdbcConnectionData jdbcData = getExpandedJdbcConnectionData(authCtx, projectKey);

            ResolvedJDBCInfo info = new ResolvedJDBCInfo();
            info.url = jdbcData.getJdbcUrl();
            info.properties = jdbcData.getProperties();
            return info;
        }

        @Override
        public SparkJDBCInfo getSparkConnectionInfo(AuthCtx authCtx, String projectKey) throws SQLException {
            JdbcConnectionData jdbcData = getExpandedJdbcConnectionData(authCtx, projectKey);
            SparkJDBCInfo info = new SparkJDBCInfo();
            info.driver = getDriver(authCtx, projectKey);
            info.properties = jdbcData.getProperties();
            info.url = jdbcData.getJdbcUrl();

            getConnection().getParams();
            // The fetch size is added only when positive and is stored as an Integer, not a
            // String; the Properties is the freshly expanded one, so the settings object is not
            // changed.
            final int fetchSize = SQLUtils.retrieveFetchSize(this);
            if (fetchSize > 0) {
                info.properties.put("fetchSize", fetchSize);
            }

            return info;
        }

        /**
         * Chooses the connection service from the pool settings of the settings object held in the
         * key, then takes a connection. Any failure is rethrown as a SQLException: two recognised
         * shapes get a specific message, and everything else, including an SQLException from the
         * service, is wrapped as "Unable to connect".
         */
        protected SQLConnectionWrapper problemsAwareConnect(AuthCtx authCtx, SQLConnectionKey connectionKey) throws SQLException {
            try {
                SQLConnectionService sqlConnectionService = SQLConnectionServiceDispatcher.getSQLConnectionService(connectionKey.sqlConnectionData.getConnection().getParams().connectionPoolSettings,
                                                                                                                   connectionKey.debugId, connectionKey.sqlConnectionData.isSilent());
                return sqlConnectionService.take(authCtx, connectionKey);
            } catch (Exception e) {
                Driver driver = connectionKey.driver;
                // Fires only when the cause is a NullPointerException, the type is MYSQL and the
                // driver's major version is below 8; for example, driver 5.1 gives a message
                // quoting "5.1".
                if ((e.getCause() instanceof NullPointerException) && this.getType() == SQLConnectionType.MYSQL && driver.getMajorVersion() < 8) {
                    throw new SQLException("The MySQL JDBC driver failed while connecting to your database. "
                                           + "We know this problem is likely to happen with an old MySQL driver. "
                                           + "Since your version of the driver (" + driver.getMajorVersion() + "." + driver.getMinorVersion()
                                           + ") is outdated, installing the last version might fix this problem.");
                }
                // Here the exception itself, not its cause, must be the NullPointerException.
                if (e instanceof NullPointerException && this.getType() == SQLConnectionType.SNOWFLAKE) {
                    throw new SQLException("The Snowflake JDBC driver failed while connecting to your database. Please check the connection parameters.", e);
                }
                throw new SQLException("Unable to connect", e);
            }
        }

        /**
         * Order matters here. The configuration is checked first; the doAs Subject is obtained;
         * variables are expanded; the driver is resolved from the expanded URL; post-connect
         * statements are prepared before connecting. After connecting, those statements run, and
         * the wrapper is closed if they fail.
         */
        @Override
        public SQLConnectionWrapper buildConnection(AuthCtx authCtx, String projectKey, String debugId,
                boolean verboseRollback)
                throws SQLException, DKUSecurityException, InterruptedException {
            // The NDC entry tags log and error context with the connection name only while the
            // check runs; try-with-resources removes it again.
            try(ACNDC ac = ErrorContext.pushWithNDC("connection: " + getConnection().name)) {
                getConnection().checkConfiguration();
            }catch(CodedException | DKUSecurityException e) {
                // The exception's own code is kept when it has one; otherwise ERR_SQL_INVALID_CONF
                // is used.
                MessageCode code = ((ICodedException)e).getCode() != null ? ((ICodedException)e).getCode() : SQLCodes.ERR_SQL_INVALID_CONF;
                throw new CodedSQLException(code, "Invalid configuration", e);
            }

            JdbcConnectionData jdbcData = new SimpleJdbcConnectionData(jdbcUrl, getConnection().getDisplayableJdbcUrl(), getProperties(false), getProperties(true), getHiddenProperties());
            Subject doAs;
            try {
                // Any failure while obtaining the Subject becomes "Unable to login" before any
                // connection is attempted.
                doAs = getDoAs();
            } catch (Exception e) {
                throw new SQLException("Unable to login", e);
            }

            jdbcData = jdbcData.expandVariables(authCtx, getConnection(), projectKey);
            String actualJdbcUrl = jdbcData.getJdbcUrl();
            if (!isSilent()) {
                logger.info("Connecting to " + jdbcData.getDisplayableJdbcUrl() + " with props: " + jdbcData.getDisplayablePropertiesAsString() + " conn=" + debugId);
            }
            // The driver is looked up from the expanded URL, so a variable inside the URL can
            // affect which driver matches.
            Driver actualDriver = getDriverTheRightWay(actualJdbcUrl);
            Properties props = jdbcData.getProperties();

            initPostConnectStatements(authCtx, projectKey);
            
            // The key carries everything the connection service needs to open or reuse a
            // connection: user context, expanded data, these settings, the driver class name and
            // instance, and the logging flags.
            SQLConnectionKey key = new SQLConnectionKey(authCtx, jdbcData, this, getDriver(authCtx, projectKey), actualDriver, debugId, verboseRollback);
            
            SQLConnectionWrapper wrapper;
            if (doAs != null) {
                try {
                    // props is the Properties object held by jdbcData itself, since getProperties
                    // returns the field, so whatever the hook adds is edited into jdbcData in
                    // place.
                    addProxyUserProperties(authCtx, props, jdbcData.getHiddenProperties(), doAs);
                } catch(SQLException e) {
                    throw e;
                } catch (Exception e) {
                    throw new SQLException("Failed to create proxy user", e);
                }

                try {
                    // Subject.doAs runs the connect with the Subject's credentials; checked
                    // exceptions come back wrapped in PrivilegedActionException and are unwrapped
                    // below.
                    wrapper = Subject.doAs(doAs, new PrivilegedExceptionAction<SQLConnectionWrapper>() {
                        @Override
                        public SQLConnectionWrapper run() throws Exception {
                            return problemsAwareConnect(authCtx, key);
                        }
                    });
                } catch (PrivilegedActionException e) {
                    Exception thrown = e.getException();
                    if (thrown instanceof SQLException) {
                        throw (SQLException) thrown;
                    } else {
                        throw new SQLException("Unable to connect", thrown);
                    }
                }
            } else {
                wrapper = problemsAwareConnect(authCtx, key);
            }
            // If a post-connect statement fails, the wrapper is closed, any error from that close
            // is ignored, and the original exception is thrown.
            try {
                runPostConnectStatements(wrapper);
            } catch (SQLException e) {
                try {
                    wrapper.close();
                } catch (SQLException e1) {
                    // ignore
                }
                throw e;
            }
            return wrapper;
        }

        /**
         * Delegates to SQLDriverLoader with this settings object's jar directory and both package
         * lists.
         */
        protected Driver getDriverTheRightWay(String jdbcUrl) throws SQLException {
            return SQLDriverLoader.getDriverTheRightWay(jdbcUrl, driver, getJarsDirectory(), getJarsFallThroughPackages(), getJarsNonFallThroughPackages(), isSilent());
        }

        /**
         * No-op by default; it is only called when getDoAs returned a Subject.
         */
        protected void addProxyUserProperties(AuthCtx authCtx, Properties props, Map<String, String> hiddenProps, Subject doAs) throws Exception {
            // Do nothing
        }

        /**
         * Null means connect without a Subject.
         */
        protected Subject getDoAs() throws Exception {
            return null;
        }
    }

    /**
     * Settings whose URL is assembled from the connection parameters plus every custom property
     * written as a quoted URL argument. Kerberos login uses a Subject from
     * Krb5KeytabLoginContextCache. The connection taken from the service is rewrapped as a
     * TeradataSQLConnectionWrapper, and post-connect statements run through one of its trusted
     * statements.
     */
    public static class TeradataSQLConnectionData extends AbstractSQLConnectionData {
        private final String driver;
        private final String jarsDirectory;
        // if the credential set is null, no user and password are added to the URL
        private final BasicCredential creds;

        public TeradataSQLConnectionData(SQLConnectionType type, SQLDialect dialect, AbstractSQLConnection connection, String driver, String jarsDirectory, BasicCredential creds){
            super(type, dialect, connection);
            this.driver = driver;
            this.jarsDirectory = jarsDirectory;
            this.creds = creds;
        }

        public TeradataSQLConnectionData(String type, SQLDialect dialect, AbstractSQLConnection connection, String driver, String jarsDirectory, BasicCredential creds){
            this(SQLConnectionType.valueOf(type.toUpperCase()), dialect, connection, driver, jarsDirectory, creds);
        }

        @Override
        public String getJarsDirectory() {
            return jarsDirectory;
        }

        @Override
        public String getDriver(AuthCtx authCtx, String projectKey) {
            return driver;
        }

        @Override
        public SparkJDBCInfo getSparkConnectionInfo(AuthCtx authCtx, String projectKey) throws SQLException {
            // Builds the URL and then expands variables in it, the same steps buildConnection
            // uses.
            JdbcConnectionData jdbcData = getJdbcConnectionData(authCtx, true);
            jdbcData = jdbcData.expandVariables(authCtx, getConnection(), projectKey);

            SparkJDBCInfo info = new SparkJDBCInfo();
            info.driver = getDriver(authCtx, projectKey);
            info.properties = jdbcData.getProperties();
            info.url = jdbcData.getJdbcUrl();

            final int fetchSize = SQLUtils.retrieveFetchSize(this);
            if (fetchSize > 0) {
                info.properties.put("fetchSize", fetchSize);
            }

            return info;
        }

        private JdbcConnectionData getJdbcConnectionData(AuthCtx authCtx, boolean forSpark) throws SQLException {
            TeradataConnection tconn = (TeradataConnection) getConnection();

            String baseUrl;
            if (tconn.params.useURL) {
                // example: jdbc:teradata://127.0.0.1/LOGMECH=KRB5,DATABASE=testDB
                if (StringUtils.isBlank(tconn.params.url)) {
                    // ErrorContext.iae returns the exception and it is thrown here, so a blank URL
                    // fails before any connection attempt.
                    throw ErrorContext.iae("Teradata connection JDBC URL is not set");
                }
                baseUrl = tconn.params.url;
            } else {
                if (tconn.params.kerberosLoginEnabled) {
                    // The default database is appended as a further comma-separated argument after
                    // LOGMECH.
                    baseUrl = "jdbc:teradata://" + tconn.params.host + "/LOGMECH=KRB5";
                    if (StringUtils.isNotBlank(tconn.params.defaultDatabase)) {
                        baseUrl += ",DATABASE=" + tconn.params.defaultDatabase;
                    }
                } else {
                    baseUrl = "jdbc:teradata://" + tconn.params.host;
                    // User and password are written into the URL only when credentials were
                    // supplied.
                    if (creds != null) {
                        baseUrl += "/USER=" + creds.user + ",PASSWORD=" + creds.password;
                    }
                    if (StringUtils.isNotBlank(tconn.params.defaultDatabase)) {
                        baseUrl += ",DATABASE=" + tconn.params.defaultDatabase;
                    }
                }
            }

            // A base that already contains "=" already has arguments, so even the first custom
            // property needs a leading comma.
            boolean needsInitialComma = baseUrl.contains("=");  // true if there's already at least one argument

            boolean first = true;
            StringBuilder sb = new StringBuilder();
            for (CustomDatabaseProperty e : getCustomDatabaseProperties()) {
                if (!first || needsInitialComma) {
                    sb.append(",");
                }
                first = false;
                sb.append(e.name);
                sb.append("='");
                // Single quotes inside the value are doubled so the quoted argument stays intact;
                // x'y becomes 'x''y'.
                sb.append(e.value.replaceAll("'", "''"));
                sb.append("'");
            }
            // The logged URL comes from the connection's displayable URL rather than the URL built
            // here; the properties are also passed as regular Properties.
            return new SimpleJdbcConnectionData(baseUrl + sb.toString(), getConnection().getDisplayableJdbcUrl(), getProperties(false), getProperties(true), getHiddenProperties());
        }

        /**
         * Expands the built URL, resolves the driver, prepares post-connect statements, then takes
         * a connection from the service, under the keytab Subject when Kerberos login is enabled.
         * The result is rewrapped so post-connect statements can use trusted statements.
         */
        @Override
        public SQLConnectionWrapper buildConnection(AuthCtx authCtx, String projectKey, String debugId, boolean verboseRollback) throws SQLException, DKUSecurityException, InterruptedException {
            TeradataConnection tconn = (TeradataConnection) getConnection();
            JdbcConnectionData jdbcData = getJdbcConnectionData(authCtx, false);
            jdbcData = jdbcData.expandVariables(authCtx, getConnection(), projectKey);

            String jdbcUrl = jdbcData.getJdbcUrl();
            if (!isSilent()) {
                logger.info("Connecting to " + jdbcData.getDisplayableJdbcUrl() + " with props: " + jdbcData.getDisplayablePropertiesAsString() + " conn=" + debugId);
            }
            // Null package lists are passed, so the fall-through package settings are not used
            // when loading this driver.
            Driver actualDriver = SQLDriverLoader.getDriverTheRightWay(jdbcUrl, driver, getJarsDirectory(), null, null, isSilent());

            initPostConnectStatements(authCtx, projectKey);

            SQLConnectionKey key = new SQLConnectionKey(authCtx, jdbcData, this, getDriver(authCtx, projectKey), actualDriver, debugId, verboseRollback);
            SQLConnectionWrapper connWrapper;
            // The service is chosen from this connection's pool settings before the Kerberos
            // decision, so both paths take from the same service.
            SQLConnectionService sqlConnectionService = SQLConnectionServiceDispatcher.getSQLConnectionService(tconn.params.connectionPoolSettings, debugId, isSilent());

            if(tconn.params.kerberosLoginEnabled) {
                Subject doAs;
                try {
                    // The Subject comes from a login context cached per principal and keytab path;
                    // any failure becomes "Unable to login".
                    doAs = Krb5KeytabLoginContextCache.get(tconn.params.dssPrincipal, tconn.params.dssKeytabPath).getSubject();
                } catch (Exception e) {
                    throw new SQLException("Unable to login", e);
                }

                try {
                    connWrapper = Subject.doAs(doAs, new PrivilegedExceptionAction<SQLConnectionWrapper>() {
                        @Override
                        public SQLConnectionWrapper run() throws Exception {
                            return sqlConnectionService.take(authCtx, key);
                        }
                    });
                } catch (PrivilegedActionException e) {
                    Exception thrown = e.getException();
                    if (thrown instanceof SQLException) {
                        throw (SQLException) thrown;
                    } else {
                        throw new SQLException("Unable to connect", thrown);
                    }
                }
            } else {
                try {
                    connWrapper = sqlConnectionService.take(authCtx, key);
                } catch (Exception e) {
                    throw new SQLException("Unable to connect", e);
                }
            }

            // A null result from the service becomes an error that names the displayable URL.
            if (connWrapper == null) {
                throw new SQLException("Unable to retrieve connection " + jdbcData.getDisplayableJdbcUrl());
            }
            // Wrap in the Teradata wrapper, which can create the trusted statements used for post-connect statements
            connWrapper = new TeradataSQLConnectionWrapper(this, connWrapper.getConnectionUnsafe(true), debugId, verboseRollback, connWrapper.getConnectionCloser());
            try {
                runPostConnectStatements(connWrapper);
            } catch (SQLException e) {
                try {
                    // Closing goes through the closer carried over from the taken wrapper; an
                    // error from it is ignored so the statement failure is what the caller sees.
                    connWrapper.close();
                } catch (SQLException e1) {
                    // ignore
                }
                throw e;
            }
            return connWrapper;
        }

        @Override
        protected void runBasePostConnectStatements(SQLConnectionWrapper wrapper) throws SQLException {
            logger.info("Executing post-connect statements: " + postConnectStatements);
            runStatements((TeradataSQLConnectionWrapper) wrapper, postConnectStatements);
        }
        
        @Override
        protected void runJobOnlyPostConnectStatements(SQLConnectionWrapper wrapper) throws SQLException {
            logger.info("Executing job-post-connect statements: " + jobOnlyPostConnectStatements);
            runStatements((TeradataSQLConnectionWrapper) wrapper, jobOnlyPostConnectStatements);
        }

        /**
         * The dialect splitter breaks the text into statements that all run on one trusted
         * statement, in order. The first failure stops the loop, and try-with-resources closes the
         * statement either way.
         */
        private void runStatements(TeradataSQLConnectionWrapper wrapper, String statements) throws SQLException {
            // Runs each statement through a trusted statement
            Splitter splitter = getDialect().getSplitter();
            String[] statementSqls = splitter.split(statements);
            try (Statement statement = wrapper.createTrustedStatement(true)) {
                for (String statementSql : statementSqls) {
                    logger.info("Executing trusted post-connect statement: " + statementSql);
                    statement.execute(statementSql);
                    logger.info("Trusted post-connect Statement done");
                }
            }
        }
    }

    /**
     * Two modes chosen in the constructor. DRIVERLESS has no driver, URL or jars and builds a
     * BigQueryJdbcConnection over a native client. Any other mode takes a driver connection from
     * the SQLConnectionService and wraps it in BigQuerySimbaConnectionWrapper.
     */
    public static class BigQuerySQLConnectionData extends AbstractSQLConnectionData {
        /**
         * False only for DRIVERLESS; the getters below use it to return null or skip driver work.
         */
        public final boolean useDriver;

        private final String jdbcUrl;
        private final String driver;
        private final String jarsDirectory;

        public BigQuerySQLConnectionData(String type, SQLDialect dialect, BigQueryConnection connection, String driver, String jdbcUrl, String jarsDirectory){
            super(SQLConnectionType.valueOf(type.toUpperCase()), dialect, connection);
            // In DRIVERLESS mode the driver, URL and jar directory arguments are discarded and
            // stored as null, so getDriver returns null and newConnection loads no driver.
            if (connection.params.driverMode == BigQueryDriverMode.DRIVERLESS) {
                useDriver = false;
                this.driver = null;
                this.jdbcUrl = null;
                this.jarsDirectory = null;
            } else {
                useDriver = true;
                this.driver = driver;
                this.jdbcUrl = jdbcUrl;
                this.jarsDirectory = jarsDirectory;
            }
        }

        @Override
        public List<String> getJarsFallThroughPackages() {
            if (useDriver) {
                // Comes from an application property, default "org.slf4j", rather than from the
                // connection parameter used by the base class. Blank entries are dropped and the
                // rest trimmed; for example "org.slf4j, com.x ," gives [org.slf4j, com.x].
                String fallThroughPackages = ApplicationConfigurator.getProperty("dku.bigquery.fallThroughPackages", "org.slf4j");
                return Arrays.stream(fallThroughPackages.split(",")).filter(StringUtils::isNotBlank).map(String::trim).collect(Collectors.toList());
            } else {
                // No fall-through packages in DRIVERLESS mode, where no driver jar is loaded.
                return null;
            }
        }

        @Override
        public String getDriver(AuthCtx authCtx, String projectKey) {
            return driver;
        }

        @Override
        public String getJarsDirectory() {
            return useDriver ? jarsDirectory : null;
        }


        @Override
       public SparkJDBCInfo getSparkConnectionInfo(AuthCtx authCtx, String projectKey) throws SQLException {
            BigQueryConnection bigQueryConnection = (BigQueryConnection) getConnection();
            JdbcConnectionData jdbcData = new SimpleJdbcConnectionData(jdbcUrl, bigQueryConnection.getDisplayableJdbcUrl(), getProperties(false), getProperties(true), getHiddenProperties());
            jdbcData = jdbcData.expandVariables(authCtx, bigQueryConnection, projectKey);

            SparkJDBCInfo info = new SparkJDBCInfo();
            info.driver = getDriver(authCtx, projectKey);
            info.properties = jdbcData.getProperties();
            info.url = jdbcData.getJdbcUrl();

            final int fetchSize = SQLUtils.retrieveFetchSize(this);
            if (fetchSize > 0) {
                info.properties.put("fetchSize", fetchSize);
            }

            return info;
        }

        /**
         * Checks the configuration first, then builds either a driver-backed or a native wrapper;
         * post-connect statements run on whichever wrapper results, which is closed if they fail.
         */
        @Override
        public SQLConnectionWrapper buildConnection(AuthCtx authCtx, String projectKey, String debugId, boolean verboseRollback) throws SQLException, DKUSecurityException, InterruptedException {
            BigQueryConnection bigQueryConnection = getConnectionAndCheckConfiguration();

            SQLConnectionWrapper wrapper;
            if (useDriver) {
                JdbcConnectionData jdbcData = new SimpleJdbcConnectionData(jdbcUrl, bigQueryConnection.getDisplayableJdbcUrl(), getProperties(false), getProperties(true), getHiddenProperties());
                jdbcData = jdbcData.expandVariables(authCtx, bigQueryConnection, projectKey);
                String actualJdbcUrl = jdbcData.getJdbcUrl();
                if (!isSilent()) {
                    logger.info("Connecting to " + jdbcData.getDisplayableJdbcUrl() + " with props: "
                                + jdbcData.getDisplayablePropertiesAsString() + " conn=" + debugId);
                }
                Driver actualDriver = SQLDriverLoader.getDriverTheRightWay(actualJdbcUrl, driver, getJarsDirectory(), getJarsFallThroughPackages(),
                                                                           getJarsNonFallThroughPackages(), isSilent());
                // Post-connect statements are prepared only in driver mode; in DRIVERLESS mode the
                // fields stay as they were, so nothing is prepared here.
                initPostConnectStatements(authCtx, projectKey);

                SQLConnectionKey key = new SQLConnectionKey(authCtx, jdbcData, this, getDriver(authCtx, projectKey), actualDriver, debugId, verboseRollback);
                SQLConnectionService sqlConnectionService = SQLConnectionServiceDispatcher.getSQLConnectionService(bigQueryConnection.params.connectionPoolSettings,
                                                                                                                   debugId, isSilent());
                SQLConnectionWrapper conn;
                try {
                    conn = sqlConnectionService.take(authCtx, key);
                } catch (Exception e) {
                    throw new SQLException("Unable to connect", e);
                }
                if (conn == null) {
                    throw new SQLException("Unable to retrieve connection " + jdbcData.getDisplayableJdbcUrl());
                }

                // The taken connection is wrapped again and given a fresh SQLConnectionWrapper
                // that keeps the taken wrapper's closer, so closing still follows the service's
                // logic.
                Connection jdbcConnection = new BigQuerySimbaConnectionWrapper(conn.getConnectionUnsafe(true));
                wrapper = new SQLConnectionWrapper(this, jdbcConnection, debugId, verboseRollback, conn.getConnectionCloser());
            } else {
                BigQueryNativeClient bigQueryClient;
                try {
                    // IO and URI errors from building the client are turned into SQLExceptions,
                    // since buildConnection only declares SQL, security and interrupt failures.
                    bigQueryClient = bigQueryConnection.getClient(authCtx, projectKey);
                } catch (IOException | URISyntaxException e) {
                    throw new SQLException(e);
                }
                // The native connection receives the full property view with secret values, and
                // the wrapper uses the default closer because no connection service is involved.
                Connection jdbcConnection = new BigQueryJdbcConnection(bigQueryClient, getProperties(false));
                wrapper = new SQLConnectionWrapper(this, jdbcConnection, debugId, verboseRollback);
            }
            try {
                runPostConnectStatements(wrapper);
            } catch (SQLException e) {
                try {
                    wrapper.close();
                } catch (SQLException e1) {
                    // ignore
                }
                throw e;
            }

            return wrapper;
        }

        /**
         * Same check and error mapping as the GenericSQLConnectionData buildConnection, wrapped in
         * an NDC entry carrying the connection name.
         */
        private BigQueryConnection getConnectionAndCheckConfiguration() throws CodedSQLException {
            BigQueryConnection connection = (BigQueryConnection) getConnection();
            try (ACNDC ignored = ErrorContext.pushWithNDC("connection: " + connection.name)) {
                connection.checkConfiguration();
            } catch (CodedException | DKUSecurityException e) {
                MessageCode code = ((ICodedException) e).getCode() != null ? ((ICodedException)e).getCode() : SQLCodes.ERR_SQL_INVALID_CONF;
                throw new CodedSQLException(code, "Invalid configuration", e);
            }

            return  connection;
        }

        /**
         * Gives direct REST access through the same BigQueryConnection, separate from the JDBC
         * wrapper.
         */
        public BigQueryClient getRestClient(AuthCtx authCtx) throws DKUSecurityException, IOException, SQLException {
            return ((BigQueryConnection) getConnection()).getRestClient(authCtx);
        }
    }

    /**
     * Behaves like GenericSQLConnectionData except that the private-key password is masked in the
     * displayable view even when it is not flagged secret.
     */
    public static class SnowflakeSQLConnectionData extends GenericSQLConnectionData {
        public SnowflakeSQLConnectionData(String type, SQLDialect dialect, SnowflakeConnection connection, String driver, String jdbcUrl, String jarsDirectory){
            super(type, dialect, connection, driver, jdbcUrl, jarsDirectory);
        }

        @Override
        protected Properties getProperties(boolean hideSecrets) {
            Properties props = super.getProperties(hideSecrets);

            // Always mask the private key password when secrets are hidden
            if (hideSecrets && props.getProperty("private_key_file_pwd") != null) {
                // Only the masked view changes; getProperties(false) still returns the real value
                // for the driver.
                props.setProperty("private_key_file_pwd", "***");
            }

            return props;
        }
    }

    /* ************************* */

    public static SQLConnectionData getConnectionData_NT(AuthCtx authCtx, SerializedDataset sd) throws IOException, SQLException, DKUSecurityException {
        // The dataset parameters must be an AbstractSQLConfig; other parameter types make the cast
        // throw ClassCastException.
        String connection = ((AbstractSQLConfig) sd.getParams()).connection;
        return getConnectionData_NT(authCtx, sd.getProjectKey(), connection);
    }

    /** Get the connection data of a named connection */
    public static SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey, String connectionName) throws IOException, SQLException, DKUSecurityException {
    	// The lookup applies the user's rights, then the connection itself builds its settings
    	// object for the project.
    	AbstractSQLConnection conn = getDSSConnection(authCtx, connectionName);
    	return conn.getConnectionData_NT(authCtx, projectKey);
    }

    /** Get a connection as the given user; fails with a coded SQL exception if the user lacks the rights */
    public static AbstractSQLConnection getDSSConnection(AuthCtx authCtx, String connectionName) throws IOException, SQLException {
        // A rights failure becomes a CodedSQLException with ERR_SQL_INVALID_CONF; IO errors pass
        // through unchanged.
        try {
            return ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, connectionName, AbstractSQLConnection.class);
        } catch(DKUSecurityException e) {
            throw new CodedSQLException(SQLCodes.ERR_SQL_INVALID_CONF, "Insufficient rights to use connection", e);
        }
    }

    /** Get a connection without variable expansion, using the unsafe access.
     * Here we do no perform secrets resolution - dont use this method.
     **/
    public static AbstractSQLConnection getDSSConnectionUnsafe(AuthCtx authCtx, String connectionName) throws IOException, SQLException {
        try {
            // Same rights mapping as getDSSConnection, but through the DAO's unexpanded access.
            return ConnectionsDAO.get().getMandatoryConnectionUnsafeUnexpandedAs(authCtx, connectionName, AbstractSQLConnection.class);
        } catch(DKUSecurityException e) {
            throw new CodedSQLException(SQLCodes.ERR_SQL_INVALID_CONF, "Insufficient rights to use connection", e);
        }
    }

    /**
     * Same lookup and error mapping as getDSSConnectionUnsafe, but it declares the narrower
     * CodedSQLException.
     */
    public static AbstractSQLConnection getDSSConnectionUnexpandedUnsafe(AuthCtx authCtx, String connectionName) throws IOException, CodedSQLException {
        try {
            return ConnectionsDAO.get().getMandatoryConnectionUnsafeUnexpandedAs(authCtx, connectionName, AbstractSQLConnection.class);
        } catch(DKUSecurityException e) {
            throw new CodedSQLException(SQLCodes.ERR_SQL_INVALID_CONF, "Insufficient rights to use connection", e);
        }

    }

    // Meant to be used when building datasets of various kinds 
    public static SQLDialect getConnectionDialect(AuthCtx authCtx, String connectionName) throws IOException, SQLException, DKUSecurityException {
        // Only the connection object is needed; no settings object or JDBC connection is built.
        AbstractSQLConnection conn = getDSSConnection(authCtx, connectionName);
        return conn.getDialect();
    }

    public static SQLDialect getConnectionDialect(AuthCtx authCtx, SerializedDataset sd) throws IOException, SQLException, DKUSecurityException {
        String connection = ((AbstractSQLConfig) sd.getParams()).connection;
        return getConnectionDialect(authCtx, connection);
    }
    
    public static SQLDialect getConnectionDialectIfSQLOrNull(AuthCtx authCtx, Dataset sd) throws IOException, SQLException, DKUSecurityException {
        // Datasets that are not SQL return null without any connection lookup.
        return DatasetInspector.isSQL(sd) ? getConnectionDialect(authCtx, sd.serialize()) : null;
    }

    public static SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey, QueryParams queryDesc) throws IOException, DKUSecurityException, SQLException {
        AbstractSQLConnection conn = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, queryDesc.connection, AbstractSQLConnection.class);
        // Only applies to HiveConnection with query-level extraConf. The resolved configuration is
        // written into the params of the connection object that was fetched, and only then are the
        // settings built, so they include it.
        if (conn instanceof HiveConnection && queryDesc.querySettings != null && queryDesc.querySettings.extraConf != null) {
            List<SimpleKeyValue> resolvedHiveConf = new HiveConfHelper().getResolvedConf(authCtx, projectKey,
                    queryDesc.querySettings.inheritConf, queryDesc.querySettings.extraConf);
            ((HiveConnection)conn).params.hiveconf = resolvedHiveConf;
        }
        return conn.getConnectionData_NT(authCtx, projectKey);
    }

    /** Opens a new connection.
     * <p>
     * Generate a random debugId 
     * <p>
     * Take a connection from the pool, or automatically create a connection */
    public static SQLConnectionWrapper newConnection(SQLConnectionData connData, AuthCtx authCtx, String projectKey)
            throws SQLException, DKUSecurityException, InterruptedException {
        // Example: connection "pg" gives "pg-" followed by a short random key; settings with no
        // connection use "unk" as the prefix.
        String debugId = (connData.getConnection() == null ? "unk" : connData.getConnection().name) + "-" + SecretKeyGenerator.generateSmall();
        return newConnection(connData, authCtx, projectKey, debugId, true);
    }

    public static SQLConnectionWrapper newConnection(SQLConnectionData connData, AuthCtx authCtx, String projectKey, String debugId, boolean verboseRollback)
            throws SQLException, DKUSecurityException, InterruptedException {
        // Usage reporting stays enabled unless the settings are silent.
        return newConnection(connData, authCtx, projectKey, debugId, verboseRollback, false);
    }

    /** Loads the driver, builds the connection with the given debugId, then runs the post-connect setup. */
    public static SQLConnectionWrapper newConnection(SQLConnectionData connData, AuthCtx authCtx, String projectKey,
            String debugId, boolean verboseRollback, boolean noReportCRU) throws SQLException, DKUSecurityException, InterruptedException {
        // A null driver class, as in BigQuery DRIVERLESS mode, skips loading; otherwise the driver
        // is loaded with the same jar settings buildConnection later uses.
        String driverClass = connData.getDriver(authCtx, projectKey);
        if (driverClass != null) {
            SQLDriverLoader.loadDriver(driverClass, connData.getJarsDirectory(), connData.getJarsFallThroughPackages(), connData.getJarsNonFallThroughPackages());
        }

        SQLConnectionWrapper conn;

        try {
            conn = connData.buildConnection(authCtx, projectKey, debugId, verboseRollback);
        } catch (SQLException e) {
            // Connection failures go through SQLExceptionsParser so a recognised error can carry a
            // code for the caller.
            throw SQLExceptionsParser.tryCodeSQLException("Failed to connect", connData, e, false);
        } catch (InterruptedException e) {
            // Rethrown as is, not converted to a SQLException
            throw e;
        }

        // Metadata failures are only logged: the connection stays usable and its DriverVersion
        // stays null.
        try {
            DriverVersionExtractor driverVersionExtractor = new DriverVersionExtractor(conn.getMetaData());
            if (!connData.isSilent()) {
                logger.info(driverVersionExtractor.getFormatterDriverInfos());
                logger.info(driverVersionExtractor.getFormattedDatabaseInfos());
            }
            conn.setVersion(driverVersionExtractor.getVersion());
        } catch (NotImplementedException ex) {
            logger.warn("Connection doesn't implement database metadata", ex);
        } catch (SQLException ex) {
            logger.warn("Error while fetching info from connection : " + ex.getMessage(), ex);
        }
        // Runs after the version lookup and before any USE statements, so those statements run in
        // the connection's chosen autocommit mode.
        conn.setAutoCommitToConnectionSpecifiedMode();
        
        // Everything in this try block runs on the new connection, and any SQLException here
        // closes the connection before being rethrown.
        try {
            if (connData.getConnection() instanceof DatabricksConnection) {
                DatabricksConnection databricksConnection = (DatabricksConnection) connData.getConnection();
                VariablesService vs = SpringUtils.getBean(VariablesService.class);
                // Names are expanded with project variables when a project key is given, otherwise
                // with global ones.
                VariablesContext vc	= (projectKey != null) ? vs.getForProject(projectKey) : vs.getForGlobal();
                // USE CATALOG
                if (StringUtils.isNotBlank(databricksConnection.params.defaultCatalog) && StringUtils.isNotBlank(databricksConnection.params.defaultSchema)) {
                    logger.info("Executing USE for Databricks defaultCatalog and schema");
                    try(Statement stmt = conn.createStatement()) {
                        stmt.execute("USE " + connData.getDialect().quoteIdentifier(vc.expand(databricksConnection.params.defaultCatalog)) + "." + connData.getDialect().quoteIdentifier(vc.expand(databricksConnection.params.defaultSchema)));
                    }
                } else if (StringUtils.isNotBlank(databricksConnection.params.defaultSchema)) {
                    logger.info("Executing USE for Databricks defaultSchema without catalog");
                    try(Statement stmt = conn.createStatement()) {
                        stmt.execute("USE " + connData.getDialect().quoteIdentifier(vc.expand(databricksConnection.params.defaultSchema)));
                    }
                } else if (StringUtils.isNotBlank(databricksConnection.params.defaultCatalog)) {
                    logger.info("Executing USE CATALOG for Databricks defaultCatalog without schema");
                    try(Statement stmt = conn.createStatement()) {
                        stmt.execute("USE CATALOG " + connData.getDialect().quoteIdentifier(vc.expand(databricksConnection.params.defaultCatalog)));
                    }
                }
            }

            // Dialect-specific tasks run after the Databricks USE and before the Impala database
            // selection.
            connData.getDialect().executePostConnectTasks(connData, conn);
            // Impala settings always select their database, quoted by the dialect, on every new
            // connection.
            if(connData instanceof ImpalaConnection.ImpalaSQLConnectionData) {
                ImpalaConnection.ImpalaSQLConnectionData impalaConnData = (ImpalaConnection.ImpalaSQLConnectionData) connData;
                try(Statement stmt = conn.createStatement()) {
                    stmt.execute("USE " + connData.getDialect().quoteIdentifier(impalaConnData.getDatabase()));
                }
            }

        } catch (SQLException e) {
            try {
                conn.close();
            } catch (SQLException e1) {
                // ignore
            }
            throw e;
        }

        // Reporting starts only when the caller allowed it and the settings are not silent.
        // Otherwise the wrapper is marked so that close also skips reporting, keeping start and
        // completion reports paired.
        if (!noReportCRU && !connData.isSilent()) {
            SQLComputeResourceUsage.setupSQLConnection(conn.cru, conn, connData.getConnection().name);
            conn.cru.reportStartNoFail();
        } else {
            conn.setNoReportCRU();
        }

        return conn;
    }

    /**
     * Convenience path: resolves the named connection with the user's rights, builds its settings
     * for the project and opens a connection with a generated debugId.
     */
    public static SQLConnectionWrapper newConnection(String connectionName, AuthCtx authCtx, String projectKey)
            throws SQLException, IOException, DKUSecurityException, InterruptedException {
        SQLConnectionData connData = getConnectionData_NT(authCtx, projectKey, connectionName);
        return newConnection(connData, authCtx, projectKey);
    }

}
