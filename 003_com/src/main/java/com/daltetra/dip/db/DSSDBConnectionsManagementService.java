/*
 * Manages pooled connections to the DSS runtime databases in one of two modes, chosen by the
 * general settings: several H2 databases with one pool per JDBC URL, or a single external database
 * with one shared pool. internalInit loads the static configuration lazily. In the backend process
 * under H2 mode it also starts a TCP server per H2 database and writes their ports and keys to
 * run/dbservers.json, which other processes read back through getMappingForServer to build tcp
 * URLs. acquire finds or creates the pool for a ref, registers its gauges and borrows a
 * connection. Pools read the static sizing fields when built, and the init step runs first through
 * isUsingInternalH2.
 */
package com.daltetra.dip.db;

import com.codahale.metrics.CachedGauge;
import com.codahale.metrics.Gauge;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.h2.tools.Server;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSDBConnectionsManagementService {

    /**
     * Formatted with one of the two mode prefixes below, so "h2" gives
     * dku.dssdb.h2.connectionPool, the root of each pool metric name built by buildMetricName.
     */
    private static final String PREFIX_TEMPLATE = "dku.dssdb.%s.connectionPool";
    private static final String PREFIX_EXTERNAL_DB = "external";
    private static final String PREFIX_INTERNAL_DB = "h2";

    /** Warn when acquiring a connection took more than 10 sec **/
    private static final long LOG_CONNECTION_ACQUISITION_DURATION = 10000;

    /**
     * These pool sizing and eviction values are copied from either the builtin or the external
     * section of the settings by setStaticFieldsFromConf, and each ConnectionPool reads them when
     * it is constructed.
     */
    private static int maxPooledConnections;
    private static long connectionsEvictionTimeMS;
    private static long evictionIntervalMS;
    /**
     * Assigned only in external mode, so H2 pools keep the default false and hand out idle
     * connections in FIFO order.
     */
    private static boolean useLifoPool;

    //  Shared static variable
    private static String tablePrefix = "";
    /**
     * True when the settings carry no external connection; it selects the per-database H2 pools
     * over the single external pool, and it also decides whether servers start.
     */
    private static boolean isUsingInternalH2;
    /**
     * Holds the H2 dialect in internal mode, otherwise the dialect reported by the resolved
     * external connection data.
     */
    private static SQLDialect dialect;

    // External database
    private static SQLConnectionProvider.SQLConnectionData sqlConnectionData;
    // Schema of the external database, or null if none
    private static String schema;

    // Internal (H2) database for timeline
    private static final String TIMELINE_PREFIX = "timeline";

    /**
     * Set only at the end of internalInit, so a run that throws leaves it false and the next
     * accessor call tries the whole init again.
     */
    private static boolean initialized = false;

    /**
     * Synchronized and idempotent lazy init, called by the public accessors before they read
     * static state. Each server is started with -tcpPort 0 and its actual port is read back with
     * getPort. Its freshly generated key is passed with -key, so clients must use that key as the
     * database name in the tcp URL built by buildH2JdbcUrl.
     */
    private static synchronized void internalInit() {
        if (initialized) return;
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettings();
        setStaticFieldsFromConf(generalSettings.internalDatabase);

        // Only the backend starts servers; other process types just read the mapping file written
        // here when they build a tcp URL.
        if (ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.BACKEND) {
            if (!isUsingInternalH2) {
                logger.info("External databases mode enabled, not starting H2 servers");
            } else {
                try {
                    logger.warn("Starting H2 Servers for jobs, dss_usage and flow_state");
                    ServersMappingFile smf = new ServersMappingFile();
                    ServerMapping jobs = new ServerMapping();
                    jobs.key = SecretKeyGenerator.generate(16);
                    // Each block below starts one server for one database directory and records
                    // its key and port under a name; getMappingForServer looks mappings up by
                    // ref.name, so these map keys have to match the names clients use.
                    Server jobsh2TCPServer = Server.createTcpServer("-trace", "-tcp", "-tcpPort", "0", "-key", jobs.key, ApplicationConfigurator.getFile("databases/jobs").getAbsolutePath());
                    jobsh2TCPServer.start();
                    jobs.port = jobsh2TCPServer.getPort();
                    smf.servers.put("jobs", jobs);

                    ServerMapping dssUsage = new ServerMapping();
                    dssUsage.key = SecretKeyGenerator.generate(16);
                    Server dssUsageh2TCPServer = Server.createTcpServer("-trace", "-tcp", "-tcpPort", "0", "-key", dssUsage.key, ApplicationConfigurator.getFile("databases/dss_usage").getAbsolutePath());
                    dssUsageh2TCPServer.start();
                    dssUsage.port = dssUsageh2TCPServer.getPort();
                    smf.servers.put("dss_usage", dssUsage);

                    ServerMapping flowState = new ServerMapping();
                    flowState.key = SecretKeyGenerator.generate(16);
                    Server flowStateh2TCPServer = Server.createTcpServer("-trace", "-tcp", "-tcpPort", "0", "-key", flowState.key, ApplicationConfigurator.getFile("databases/flow_state").getAbsolutePath());
                    flowStateh2TCPServer.start();
                    flowState.port = flowStateh2TCPServer.getPort();
                    smf.servers.put("flow_state", flowState);

                    ServerMapping hiveCatalog = new ServerMapping();
                    hiveCatalog.key = SecretKeyGenerator.generate(16);
                    Server hiveCatalogH2TCPServer = Server.createTcpServer("-trace", "-tcp", "-tcpPort", "0", "-key", hiveCatalog.key, ApplicationConfigurator.getFile("databases/hive-catalog").getAbsolutePath());
                    hiveCatalogH2TCPServer.start();
                    hiveCatalog.port = hiveCatalogH2TCPServer.getPort();
                    smf.servers.put("hive-catalog", hiveCatalog);

                    ServerMapping experiments = new ServerMapping();
                    experiments.key = SecretKeyGenerator.generate(16);
                    Server experimentsH2TCPServer = Server.createTcpServer("-trace", "-tcp", "-tcpPort", "0", "-key", experiments.key, ApplicationConfigurator.getFile("databases/experiments").getAbsolutePath());
                    experimentsH2TCPServer.start();
                    experiments.port = experimentsH2TCPServer.getPort();
                    smf.servers.put("experiments", experiments);

                    ServerMapping labeling = new ServerMapping();
                    labeling.key = SecretKeyGenerator.generate(16);
                    Server labelingH2TCPServer = Server.createTcpServer("-trace", "-tcp", "-tcpPort", "0", "-key", labeling.key, ApplicationConfigurator.getFile("databases/labelings").getAbsolutePath());
                    labelingH2TCPServer.start();
                    labeling.port = labelingH2TCPServer.getPort();
                    smf.servers.put("labelings", labeling);

                    ServerMapping agentReview = new ServerMapping();
                    agentReview.key = SecretKeyGenerator.generate(16);
                    Server agentReviewH2TCPServer = Server.createTcpServer("-trace", "-tcp", "-tcpPort", "0", "-key", agentReview.key, ApplicationConfigurator.getFile("databases/agent-review").getAbsolutePath());
                    agentReviewH2TCPServer.start();
                    agentReview.port = agentReviewH2TCPServer.getPort();
                    smf.servers.put("agent-review", agentReview);

                    // Written once, after all seven servers have started and their ports are
                    // known.
                    JSON.prettyToFile(smf, ApplicationConfigurator.getFile("run/dbservers.json"));
                } catch (Exception e) {
                    // Any startup failure is rethrown as an Error, which handlers catching
                    // Exception do not catch, and initialized stays false.
                    throw new Error(e);
                }
            }
        }
        initialized = true;
    }

    /**
     * Set static fields from the configuration.
     */
    private static synchronized void setStaticFieldsFromConf(GeneralSettingsDAO.InternalDBConnectionSettings internalDatabaseConf) {
        // The absence of an external connection in the internal-database settings is the one thing
        // that selects H2 mode.
        isUsingInternalH2 = internalDatabaseConf.connection == null;

        if (isUsingInternalH2) {
            dialect = new H2SQLDialect();
            // The builtin limits apply per H2 database, because each database gets its own pool.
            maxPooledConnections = internalDatabaseConf.maxPooledBuiltinConnectionsPerDatabase;
            connectionsEvictionTimeMS = internalDatabaseConf.builtinConnectionsMaxIdleTimeMS;
            evictionIntervalMS = internalDatabaseConf.builtinConnectionsValidationIntervalMS;
        } else {
            try {
                // Local resolution is forced on the configured connection before its data is
                // fetched under an empty auth context.
                internalDatabaseConf.connection.forceLocalResolution = true;
                sqlConnectionData = ((AbstractSQLConnection) internalDatabaseConf.connection).getConnectionData_NT(DSSAuthCtx.newNone(), null);
            } catch (DKUSecurityException | SQLException e) {
                // Resolution errors are wrapped unchecked, so the first accessor call fails and
                // init is not marked done.
                throw new RuntimeException("Unable to create connection", e);
            }
            dialect = sqlConnectionData.getDialect();
            schema = internalDatabaseConf.schema;
            tablePrefix = internalDatabaseConf.tableNamePrefix;
            maxPooledConnections = internalDatabaseConf.maxPooledExternalConnections;
            connectionsEvictionTimeMS = internalDatabaseConf.externalConnectionsMaxIdleTimeMS;
            evictionIntervalMS = internalDatabaseConf.externalConnectionsValidationIntervalMS;
            useLifoPool = internalDatabaseConf.useLifoPool;
        }
        // The configured prefix may be null; normalizing it to empty lets callers concatenate it
        // without a null check.
        if (tablePrefix == null) {
            tablePrefix = "";
        }
    }

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private TransactionService transactionService;

    /**
     * Created lazily in external mode by getConnectionPool and left null in H2 mode.
     */
    private ConnectionPool singleDBConnectionPool;

    /** H2 connection pools, keyed by JDBC URL */
    private Map<String, ConnectionPool> multiDBConnectionPools = new HashMap<>();

    /**
     * One monitor is shared by every pool created here, and each borrowed connection starts
     * tracking against it.
     */
    private DSSDBConnectionDebugMonitor connectionMonitor = new DSSDBConnectionDebugMonitor();

    public DSSDBConnection acquire(AbstractDSSDBService.DSSDBRef ref) throws CodedSQLException {
        return acquire(ref, false);
    }

    /**
     * Borrows from the pool for this ref, creating that pool on first use, and blocks while the
     * pool is exhausted because pools use WHEN_EXHAUSTED_BLOCK. Any failure, pool creation
     * included, becomes a CodedSQLException naming the database. Example: a borrow taking 12000 ms
     * reaches the 10000 ms threshold and logs a warning.
     */
    public DSSDBConnection acquire(AbstractDSSDBService.DSSDBRef ref, boolean isReadOnly) throws CodedSQLException {
        try {
            logger.trace(() -> "Acquiring connection to DSS DB: " + ref.name);
            final long startBorrowMS = System.currentTimeMillis();
            final DSSDBConnection conn = getConnectionPool(ref).borrowObject(isReadOnly);
            final long borrowDurationMS = System.currentTimeMillis() - startBorrowMS;
            // Both meters are marked after the borrow returns, so they count successful
            // acquisitions only.
            DSSMetrics.registry().meter("dku.dssdb." + ref.nameForConfigKey + ".acquiredConnections").mark();
            DSSMetrics.registry().meter("dku.dssdb.total.acquiredConnections").mark();
            logger.traceV("Acquired DSSDBConnection %s in %dms", conn.debugId, borrowDurationMS);
            if (borrowDurationMS >= LOG_CONNECTION_ACQUISITION_DURATION) {
                logger.warnV("Acquiring connection to DSS runtime DB %s took %dms", ref.name, borrowDurationMS);
            }
            return conn;
        } catch (Exception e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to acquire connection to DSS DB: " + ref.name, e);
        }
    }

    /**
     * Returns 0 when the schema info table or the row for versionId is missing, and also on any
     * other error, so callers treat a new database as schema version 0; the message check only
     * picks which log line is written.
     */
    static int getCurrentSchemaVersion(DSSDBConnection conn, SQLUtils.SQLTable dssSchemaInfoTable, String versionId, SQLDialect dialect) {
        int schemaVersion = 0;
        try (Statement st = conn.createStatement()) {
            schemaVersion = tryToGetSchemaVersion(conn, dssSchemaInfoTable, versionId, dialect);
            logger.debug("current version for " + versionId + ": " + schemaVersion);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && (message.contains("not found") || message.contains("not exist"))) {
                logger.infoV("No schema version yet for internal database %s: %s", versionId, message);
            } else {
                logger.info("Failed to get schema version for internal database " + versionId, e);
            }
        }
        return schemaVersion;
    }

    /**
     * Triggers static init so the dialect reflects the configuration even before any pool exists.
     */
    public SQLDialect getDialect() {
        internalInit();
        return dialect;
    }

    public boolean isUsingInternalH2() {
        internalInit();
        return isUsingInternalH2;
    }

    /**
     * Reads static state without triggering init; it stays empty in H2 mode, where only the
     * default is ever set.
     */
    String getTablePrefix() {
        return tablePrefix;
    }

    String getCatalog() {
        return null;
    }

    /**
     * Null in H2 mode, and in external mode whatever the settings hold.
     */
    String getSchema() {
        return schema;
    }

    private static String buildH2JdbcUrl(AbstractDSSDBService.DSSDBRef ref) {
        return buildH2JdbcUrl(ref.name, ref.autoServer, ref.h2File, ref.lockTimeout, ref.nameForConfigKey);
    }

    /**
     * The returned URL is also the key of multiDBConnectionPools, so the same arguments must yield
     * the same string. The DKU process and refs without autoServer open the file directly, while
     * other processes reach the backend's server through the mapping file. Example: lockTimeout
     * 5000 and a property dku.internalDatabases.jobs set to X give a URL ending
     * ;TRACE_LEVEL_SYSTEM_OUT=0;TRACE_LEVEL_FILE=4;LOCK_TIMEOUT=5000;X.
     */
    public static String buildH2JdbcUrl(String name, boolean autoServer, File file, int lockTimeout, String nameForConfigKey) {
        String additionalOptions = ApplicationConfigurator.getProperty("dku.internalDatabases." + nameForConfigKey, null);
        if (additionalOptions != null) {
            additionalOptions = ";" + additionalOptions;
            logger.debugV(" Using additional options: %s", additionalOptions);
        } else {
            additionalOptions = "";
        }

        // A lockTimeout of 0 adds no LOCK_TIMEOUT option, leaving H2's own default in force.
        String timeout = lockTimeout != 0 ? ";LOCK_TIMEOUT=" + lockTimeout : "";
        String jdbcUrl;
        if (ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.DKU) {
            // Default DSS case : DKU process directly connects to the database
            jdbcUrl = "jdbc:h2:" + file.getAbsolutePath();
        } else if (autoServer) {
            // Other processes connect over TCP to the server started by the backend
            ServerMapping mapping = getMappingForServer(name);
            // The path is the key the server was started with, which its -key option maps to the
            // real database file.
            jdbcUrl = "jdbc:h2:tcp://127.0.0.1:" + mapping.port + "/" + mapping.key;
        } else {
            // Otherwise connect directly to the file
            jdbcUrl = "jdbc:h2:" + file.getAbsolutePath();
        }
        // Suffix order is fixed: trace levels, then lock timeout, then any options from the
        // property, which therefore come last.
        jdbcUrl += ";TRACE_LEVEL_SYSTEM_OUT=0;TRACE_LEVEL_FILE=4" + timeout + additionalOptions;
        return jdbcUrl;
    }

    /**
     * Tells whether the dss db is a timeline one.
     * @param name the dss db name
     * @return True if the db is a timeline one
     */
    static boolean isProjectTimeline(String name) {
        // getNameForMetric uses this prefix test to give each timeline database metrics under its
        // own full name.
        return name.startsWith(TIMELINE_PREFIX);
    }

    /**
     * Selects SCHEMA_VERSION from the row whose INTERNAL_ID equals versionId, and an empty result
     * yields 0. SQL errors are logged at debug level, and the connection is rolled back before the
     * exception propagates to getCurrentSchemaVersion.
     */
    private static int tryToGetSchemaVersion(DSSDBConnection conn, SQLUtils.SQLTable dssSchemaInfo, String versionId, SQLDialect dialect) throws SQLException {
        ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
        SelectQueryBuilder versionQB = new SelectQueryBuilder();
        versionQB.from(dssSchemaInfo, "t");
        versionQB.select("SCHEMA_VERSION");
        versionQB.where(ebf.col("INTERNAL_ID").eq(ebf.cst(versionId)));
        try (Statement st = conn.createStatement()) {
            st.execute(versionQB.toSQL(dialect));
            int schemaVersion;
            try (ResultSet rs = st.getResultSet()) {
                boolean next = rs.next();
                if (!next) {
                    schemaVersion = 0;
                } else {
                    schemaVersion = rs.getInt("SCHEMA_VERSION");
                }
            }
            return schemaVersion;
        } catch (SQLException e) {
            logger.debug("Could not find schema info, considering not-existing: " + ExceptionUtils.getMessageWithCauses(e));
            conn.rollback(); // we must rollback because error means the tx is failed.
            throw e;
        }
    }

    /** Builds the full metrics name starting at multiDBConnectionPools level */
    static String buildMultiDBMetricName(String main, String suffix) {
        return buildMetricName(PREFIX_INTERNAL_DB, main, suffix);
    }

    /** Builds the full metrics name starting at singleDBConnectionPool level */
    static String buildSingleDBMetricName(String suffix) {
        return buildMetricName(PREFIX_EXTERNAL_DB, null, suffix);
    }

    /** Main is null for the single DB pool */
    private static String buildMetricName(String prefix, @Nullable String main, String suffix) {
        // Joins the formatted prefix, an optional main part and the suffix with dots. For example
        // ("h2", "jobs", "idleConnections") gives
        // dku.dssdb.h2.connectionPool.jobs.idleConnections, and ("external", null,
        // "createConnection") gives dku.dssdb.external.connectionPool.createConnection. A blank
        // main is dropped just like null.
        List<String> elements = new ArrayList<>();
        elements.add(String.format(PREFIX_TEMPLATE, prefix));
        if (StringUtils.isNotBlank(main)) {
            elements.add(main);
        }
        elements.add(suffix);
        return Joiner.on(".").join(elements);
    }

    private String getNameForMetric(AbstractDSSDBService.DSSDBRef ref) {
        // Timeline databases keep their full name in metric names, while other refs use
        // nameForConfigKey.
        return isProjectTimeline(ref.name) ? ref.name : ref.nameForConfigKey;
    }

    /** Closes the connection pool and metrics, for the given DSS DB. */
    synchronized void deleteConnectionPool(AbstractDSSDBService.DSSDBRef ref) {
        // Pools are keyed by URL only in H2 mode; this check runs only when the JVM has assertions
        // enabled.
        assert isUsingInternalH2() : "Cannot delete a connection pool when DSS instance is using single db mode.";
        String h2URL = buildH2JdbcUrl(ref);
        // A second delete for the same URL logs an error and returns instead of throwing.
        if (!multiDBConnectionPools.containsKey(h2URL)) {
            logger.errorV("Connection pool already deleted for %s", h2URL);
            return;
        }
        ConnectionPool connectionPool = multiDBConnectionPools.remove(h2URL);
        logger.debugV("Clearing idle connections (%s) from the pool for %s", connectionPool.getNumIdle(), h2URL);
        // clear destroys the idle connections, and close then stops the pool from lending further
        // connections.
        connectionPool.clear();
        try {
            connectionPool.close();
        } catch (Exception e) {
            logger.errorV(e, "Could not close the connection pool for %s", h2URL);
        }
        // The gauges are removed under the same names getConnectionPool registered, so a later
        // acquire for this ref can create a new pool and register them again.
        String nameForMetric = getNameForMetric(ref);
        DSSMetrics.registry().remove(buildMultiDBMetricName(nameForMetric, "activeConnections"));
        DSSMetrics.registry().remove(buildMultiDBMetricName(nameForMetric, "idleConnections"));
    }

    /**
     * Synchronized so concurrent first acquires create one pool per key. The gauges are registered
     * only when a pool is created, because a metric registry rejects a name that is already in
     * use.
     */
    private synchronized ConnectionPool getConnectionPool(AbstractDSSDBService.DSSDBRef ref) {
        if (isUsingInternalH2()) {
            // Multi DB mode, one pool per H2 database
            String h2URL = buildH2JdbcUrl(ref);
            if (!multiDBConnectionPools.containsKey(h2URL)) {
                String nameForMetric = getNameForMetric(ref);
                // The factory receives the same URL that keys the map, tying the pool and its
                // connections to one database.
                ConnectionPool pool = new ConnectionPool(new SingleH2DatabaseConnectionsFactory(ref.name, nameForMetric, h2URL), connectionMonitor);
                multiDBConnectionPools.put(h2URL, pool);
                DSSMetrics.registry().register(buildMultiDBMetricName(nameForMetric, "activeConnections"), new Gauge<Integer>() {
                    @Override
                    public Integer getValue() {
                        return pool.getNumActive();
                    }
                });
                DSSMetrics.registry().register(buildMultiDBMetricName(nameForMetric, "idleConnections"), new Gauge<Integer>() {
                    @Override
                    public Integer getValue() {
                        return pool.getNumIdle();
                    }
                });
            }
            return multiDBConnectionPools.get(h2URL);

        } else {
            // Single db mode
            if (singleDBConnectionPool == null) {
                // One pool serves every ref in external mode, since they all live in the single
                // external database.
                singleDBConnectionPool = new ConnectionPool(new ExternalDatabaseConnectionFactory(sqlConnectionData), connectionMonitor);
                DSSMetrics.registry().register(buildSingleDBMetricName("activeConnections"), new Gauge<Integer>() {
                    @Override
                    public Integer getValue() {
                        return singleDBConnectionPool.getNumActive();
                    }
                });
                DSSMetrics.registry().register(buildSingleDBMetricName("idleConnections"), new Gauge<Integer>() {
                    @Override
                    public Integer getValue() {
                        return singleDBConnectionPool.getNumIdle();
                    }
                });
                // Counts client backend sessions from pg_stat_activity by borrowing a connection
                // from this same pool, cached for one minute to limit how often that happens; -1
                // means no row came back or something failed.
                DSSMetrics.registry().register(buildSingleDBMetricName("postgresqlClientConnections"), new CachedGauge<Integer>(1, TimeUnit.MINUTES) {
                    @Override
                    public Integer loadValue() {
                        try (DSSDBConnection connection = singleDBConnectionPool.borrowObject();
                                Statement statement = connection.createStatement();
                                ResultSet resultSet = statement.executeQuery("SELECT count(*) FROM pg_stat_activity WHERE backend_type = 'client backend'")) {
                            if(resultSet.next()) {
                                return resultSet.getInt(1);
                            } else {
                                return -1;
                            }
                        } catch (Exception e) {
                            logger.warn("Could not count PostgreSQL client connections", e);
                            return -1;
                        }
                    }
                });
            }
            int active = singleDBConnectionPool.getNumActive();
            int max = singleDBConnectionPool.getMaxActive();
            // Warns when fewer than two slots remain: with max 20, 19 or 20 active connections
            // trigger it while 18 does not. Counts are read before borrowing, so the warning is
            // advisory only.
            if (active >= max || max - active < 2) {
                logger.warnV("Maximum number of simultaneous DB connections almost reached (%s/%s)", active, max);
            }
            return singleDBConnectionPool;
        }
    }

    /**
     * Commons-pool object pool configured from the static fields, so it must be built after
     * setStaticFieldsFromConf has run.
     */
    public static class ConnectionPool extends GenericObjectPool<DSSDBConnection> {

        private final @Nullable DSSDBConnectionDebugMonitor connectionDebugMonitor;

        public ConnectionPool(AbstractConnectionFactory factory) {
            this(factory, null);
        }

        public ConnectionPool(AbstractConnectionFactory factory, DSSDBConnectionDebugMonitor connectionDebugMonitor) {
            super(factory);
            configureConnectionsPool();
            // The factory gets this pool before any makeObject call, because each new
            // DSSDBConnection is handed the pool reference.
            factory.setConnectionsPool(this);
            this.connectionDebugMonitor = connectionDebugMonitor;
        }

        /**
         * Connections are validated only while idle, by the evictor every evictionIntervalMS, and
         * not on borrow or return; idle ones past connectionsEvictionTimeMS are evicted, and
         * borrowers block once maxPooledConnections are out.
         */
        private void configureConnectionsPool() {
            setLifo(useLifoPool);
            setTestOnBorrow(false);
            setTestOnReturn(false);
            setTestWhileIdle(true);
            setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
            setMinEvictableIdleTimeMillis(connectionsEvictionTimeMS);
            setTimeBetweenEvictionRunsMillis(evictionIntervalMS);
            setMaxActive(maxPooledConnections);
        }

        @Override
        public DSSDBConnection borrowObject() throws Exception {
            return borrowObject(false);
        }

        /**
         * @param isReadOnly indicates if the connection must be read only for DSSDBService
         * @see AbstractDSSDBService#getDBConnection
         */
        private DSSDBConnection borrowObject(boolean isReadOnly) throws Exception {
            logger.traceV("Borrowing a connection. Read-only: %s",isReadOnly);
            // The read-only flag is set on every borrow, so a reused connection does not keep the
            // mode of its previous borrower.
            final DSSDBConnection connection = super.borrowObject().setReadOnly(isReadOnly);
            // Pools built with the one-argument constructor have no monitor and skip tracking.
            if (connectionDebugMonitor != null) {
                connection.startTracking(connectionDebugMonitor);
            }
            return connection;
        }

    }

    /**
     * Serialized into run/dbservers.json: the bound TCP port, and the key that serves as database
     * name in the tcp URL.
     */
    public static class ServerMapping {
        public int port;
        public String key;
    }

    static class ServersMappingFile {
        Map<String, ServerMapping> servers = new HashMap<>();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.db.internal");

    /**
     * Reads the mapping file on every call, so it sees the mapping as currently written by the
     * backend. It throws IllegalStateException when the file parses to null, has no entry for the
     * name, or cannot be read.
     */
    public static ServerMapping getMappingForServer(String name) {
        try {
            ServersMappingFile smf = JSON.parseFile(ApplicationConfigurator.getFile("run/dbservers.json"), ServersMappingFile.class);
            if (smf == null) {
                throw new IllegalStateException("No server mapping");
            }
            ServerMapping mapping = smf.servers.get(name);
            if (mapping == null) {
                throw new IllegalStateException("No server mapping for " + name);
            }
            return mapping;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read server mapping", e);
        }
    }
}
