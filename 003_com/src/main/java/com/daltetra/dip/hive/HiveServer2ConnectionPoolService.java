/*
 * Keeps a keyed pool of JDBC connections to HiveServer2, one key per auth context, Hadoop user,
 * cluster, database and hiveconf. take reads a global and a per-cluster settings version, resolves
 * the Hadoop user, builds the key and borrows a connection from the pool, which calls the inner
 * factory to open a new one when no idle match exists. The caller gets a HiveServer2Connection
 * whose close hands the connection back through give. give reads the versions again and destroys
 * the connection if either changed since take, otherwise returns it for reuse. Idle connections
 * are checked by the pool's evictor with a "show tables" query.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.hproxy.utils.HiveUtils;
import com.google.common.collect.Maps;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring creates one instance; the version counters and timestamps below are shared by every
 * caller and are only read or changed inside synchronized(this) blocks.
 */
@Service
public class HiveServer2ConnectionPoolService {

    /**
     * Used twice: in take to choose the Hadoop user for the key, and in the factory to choose
     * between proxy-user and plain user in the JDBC URL.
     */
    @Autowired private IImpersonationResolverService impersonationService;

    /**
     * Pool key for HiveServer2 connections. equals and hashCode cover the auth context string,
     * Hadoop user, cluster id, database, hiveconf and the cluster change version, but not the
     * global change version. A key built after a global settings change therefore matches idle
     * connections made under the old version. Stale connections are dropped by the pool clear in
     * getConfigurationChangeVersion and by the version check in give.
     */
    public static class HiveServer2ConnectionKey {
        private final AuthCtx authCtx;
        private final String database;
        private final String clusterId;
        private final String authCtxStr;
        private final int changeVersion;
        private final int clusterChangeVersion;
        private final List<SimpleKeyValue> hiveconf;
        private final String hadoopUser;

        public HiveServer2ConnectionKey(String clusterId, AuthCtx authCtx, String hadoopUser, String database, List<SimpleKeyValue> hiveconf, int configurationChangeVersion, int clusterChangeVersion) {
            super();
            this.clusterId = clusterId;
            this.authCtx = authCtx;
            this.hadoopUser = hadoopUser;
            this.clusterChangeVersion = clusterChangeVersion;
            // A null hiveconf becomes an empty list so hashCode and equals never dereference null;
            // a key built with null and one built with an empty list are therefore equal.
            this.hiveconf = hiveconf != null ? hiveconf : new ArrayList<>();
            this.changeVersion = configurationChangeVersion;
            // The auth context is reduced to its string once, and equality compares that string,
            // so a null authCtx fails here with a NullPointerException.
            this.authCtxStr = authCtx.toString();
            this.database = database;
        }

        public int getChangeVersion() {
            return changeVersion;
        }

        public int getClusterChangeVersion() {
            return clusterChangeVersion;
        }

        public AuthCtx getAuthCtx() {
            return authCtx;
        }

        public String getDatabase() {
            return database;
        }

        public String getHadoopUser() {
            return hadoopUser;
        }

        public String getClusterId() {
            return clusterId;
        }

        public List<SimpleKeyValue> getHiveconf() {
            return hiveconf;
        }

        @Override
        public String toString() {
            // Also used as the prefix of each connection's debug id in take.
            return "<Key: authCtx=" + authCtxStr + " clusterId=" + StringUtils.defaultIfBlank(clusterId, "") + " hadoopUser=" + StringUtils.defaultIfBlank(hadoopUser, "") + " db=" + database + " hiveConf=" + JSON.json(hiveconf) + "/>";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + authCtxStr.hashCode();
            // Blank values hash to 0 while equals still tells null from empty, which keeps
            // hashCode consistent with equals because unequal keys may share a hash.
            result = prime * result + (StringUtils.isBlank(hadoopUser) ? 0 : hadoopUser.hashCode());
            result = prime * result + (StringUtils.isBlank(clusterId) ? 0 : clusterId.hashCode());
            result = prime * result + (StringUtils.isBlank(database) ? 0 : database.hashCode());
            result = prime * result + hiveconf.hashCode();
            result = prime * result + clusterChangeVersion;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            HiveServer2ConnectionKey other = (HiveServer2ConnectionKey) obj;
            if (!authCtxStr.equals(other.authCtxStr))
                return false;
            if (!StringUtils.equals(hadoopUser, other.hadoopUser))
                return false;
            if (!StringUtils.equals(clusterId, other.clusterId))
                return false;
            if (!StringUtils.equals(database, other.database))
                return false;
            if (!hiveconf.equals(other.hiveconf))
                return false;
            if (clusterChangeVersion != other.clusterChangeVersion)
                return false;
            return true;
        }

    }

    /**
     * Process-wide counter giving each physical connection a number that appears only in log
     * lines.
     */
    private static final AtomicInteger nextConnectionId = new AtomicInteger();

    /**
     * Pairs the raw JDBC connection with its id; the pool stores and tracks these wrapper objects,
     * not the connections.
     */
    static class HiveServer2ConnectionWrapper {
        public final Connection connection;
        public final int connectionId;

        HiveServer2ConnectionWrapper(Connection connection, int connectionId) {
            this.connection = connection;
            this.connectionId = connectionId;
        }
    }

    /**
     * An inner, non-static factory so that it can read impersonationService and pass this service
     * to the Hive configurator.
     */
    private final KeyedPoolableObjectFactory<HiveServer2ConnectionKey, HiveServer2ConnectionWrapper> connectionFactory = new HiveServer2ConnectionFactory();

    private GenericKeyedObjectPool<HiveServer2ConnectionKey, HiveServer2ConnectionWrapper> connectionsPool;

    /**
     * Runs after injection; take and give use connectionsPool, so they must not be called before
     * this has run.
     */
    @PostConstruct
    private void startPool() {
        this.connectionsPool = new GenericKeyedObjectPool<HiveServer2ConnectionKey, HiveServer2ConnectionWrapper>(this.connectionFactory);
        // FIFO order hands out the longest-idle connection first, so idle connections are rotated
        // through use. No check runs on borrow or return; the evictor runs every 3 minutes,
        // validates idle connections and evicts those idle for 10 minutes. When a key's limit is
        // reached the pool creates another connection instead of blocking the caller.
        this.connectionsPool.setLifo(false);
        this.connectionsPool.setTestOnBorrow(false);
        this.connectionsPool.setTestOnReturn(false);
        this.connectionsPool.setTestWhileIdle(true);
        this.connectionsPool.setMinEvictableIdleTimeMillis(10 * 60 * 1000);
        this.connectionsPool.setTimeBetweenEvictionRunsMillis(3 * 60 * 1000);
        this.connectionsPool.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_GROW);
    }

    /**
     * The object handed to callers. Closing it never closes the JDBC connection directly; it
     * returns the pooled wrapper through give.
     */
    public static class HiveServer2Connection extends SQLConnectionProvider.SQLConnectionWrapper {

        public final HiveServer2ConnectionKey key;
        private final HiveServer2ConnectionPoolService service;
        private final HiveServer2ConnectionWrapper wrapper;
        private boolean isClosed = false;

        /**
         * Instantiate a new wrapper for a SQL connection.
         */
        private HiveServer2Connection(final HiveServer2ConnectionWrapper wrapper, final HiveServer2ConnectionKey key, final HiveServer2ConnectionPoolService service, final String debugId, final boolean verboseRollback) {
            super(new HiveConnection.HiveSQLConnectionData(new HiveConnection(service), service), wrapper.connection, debugId, verboseRollback);
            this.wrapper = wrapper;
            this.key = key;
            this.service = service;
        }

        @Override
        public void rollbackAndClose() {
            try {
                logger.info("Closing " + this);
                close();
                logger.info("Conn " + this + " is now " + isClosed());
            } catch (Exception e) {
                logger.warn("Could not safely close SQL connection " + this, e);
            }
        }

        @Override
        public void close() throws SQLException {
            // The flag is set before give so that a second close call does nothing and the same
            // wrapper is never handed back to the pool twice.
            if (!isClosed) {
                isClosed = true;
                service.give(wrapper, key);
            }
        }

        @Override
        public boolean isClosed() throws SQLException {
            return isClosed;
        }
    }


    /**
     * Global version bumped on each detected change of the general settings; a stored timestamp of
     * 0 means the settings have not been read yet.
     */
    private int changeVersion = 0;
    private long generalSettingsLastModified = 0;
    /**
     * Per-cluster versions and the last timestamps seen, keyed by cluster id.
     */
    private Map<String,Integer> clusterChangeVersion = Maps.newHashMap();
    private Map<String,Long> clusterLastModified = Maps.newHashMap();
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private ClustersDAO clustersDAO;
    @Autowired private TransactionService transactionService;

    private int getConfigurationChangeVersion()  throws IOException {
        long lastModified;
        // Reuses the caller's transaction when one is attached; otherwise opens a read transaction
        // only for this timestamp read, closed by try-with-resources.
        if (TransactionContext.hasAttachedTransaction()) {
            lastModified = generalSettingsDAO.getLastModified();
        } else {
            try(Transaction t = transactionService.beginRead()) {
                lastModified = generalSettingsDAO.getLastModified();
            }
        }
        synchronized (this) {
            // The first read only records the timestamp. Example: stored 1000, DAO now returns
            // 1500, so the version goes from 0 to 1, the pool is cleared and 1500 is stored; a
            // later read of 1500 changes nothing.
            if (generalSettingsLastModified != 0 && generalSettingsLastModified != lastModified) {
                changeVersion++;
                logger.info("Configuration change, clearing the connections pool");
                // Clearing destroys idle connections only; connections currently borrowed carry
                // the old version in their key and are destroyed when give sees the mismatch.
                connectionsPool.clear(); // invalidate all
            }
            generalSettingsLastModified = lastModified;
            return changeVersion;
        }
    }

    /**
     * Per-cluster version, starting at 0 for a cluster id seen for the first time. Unlike the
     * global version, a change here does not clear the pool. Keys built afterwards no longer match
     * idle connections made under the older version, and give invalidates connections taken under it.
     */
    private int getClusterConfigurationChangeVersion(String clusterId)  throws IOException {
        long lastModified;
        // Same transaction handling as the global read above.
        if (TransactionContext.hasAttachedTransaction()) {
            lastModified = clustersDAO.getLastModifiedOrZero(clusterId);
        } else {
            try(Transaction t = transactionService.beginRead()) {
                lastModified = clustersDAO.getLastModifiedOrZero(clusterId);
            }
        }
        synchronized (this) {
            Integer result = clusterChangeVersion.get(clusterId);
            if (result == null) {
                result = 0;
            }
            // containsKey keeps the first sighting of a cluster at version 0. Example: first call
            // for c1 stores its timestamp with version 0; a later call with a different timestamp
            // stores and returns 1.
            if (clusterLastModified.containsKey(clusterId) && clusterLastModified.get(clusterId) != lastModified) {
                result++;
            }
            clusterChangeVersion.put(clusterId, result);
            clusterLastModified.put(clusterId, lastModified);
            return result;
        }
    }

    /**
     * Every failure is rethrown as an Exception: pool-closed and pool-empty errors get their own
     * message, and anything else, including impersonation denial, becomes a CodedException with
     * the HiveServer2 connection failure code.
     */
    public HiveServer2Connection take(String clusterId, AuthCtx authCtx, String database, List<SimpleKeyValue> hiveconf, String projectKey) throws Exception {
        if(logger.isTraceEnabled()) {
            logger.trace("Acquire HiveServer2 connection active=" + connectionsPool.getNumActive() + " idle=" + connectionsPool.getNumIdle() + " changeVersion=" + changeVersion);
        }
        try {
            // Versions are read before the key is built; reading the global version may itself
            // clear the pool.
            final int currentChangeVersion = getConfigurationChangeVersion();
            final int currentClusterChangeVersion = getClusterConfigurationChangeVersion(clusterId);
            String hadoopUser;
            if (impersonationService.isEnabled()) {
                try {
                    // With impersonation on, the Hadoop user is resolved from the project and auth
                    // context, and a denial is turned into a SQLException that the outer catch
                    // wraps.
                    hadoopUser = impersonationService.getTargetUser(projectKey, authCtx).hadoopUser;
                } catch (DKUSecurityException e) {
                    throw new SQLException("Impersonation denied", e);
                }
            } else {
                // Without impersonation every key uses the process login user.
                hadoopUser = UserGroupInformation.getLoginUser().getUserName();
            }
            final HiveServer2ConnectionKey key = new HiveServer2ConnectionKey(clusterId, authCtx, hadoopUser, database, hiveconf, currentChangeVersion, currentClusterChangeVersion);
            logger.info("take key " + key + " active="+ connectionsPool.getNumActive(key) + " idle=" + connectionsPool.getNumIdle(key));
            // Returns an idle connection whose key is equal, or calls the factory's makeObject;
            // since borrow does no check, a connection that died while idle can be handed out
            // until the evictor drops it.
            final HiveServer2ConnectionWrapper wrapper = connectionsPool.borrowObject(key);
            // The random suffix distinguishes connections that share the same key text in logs.
            String debugId = key.toString() + "-" + SecretKeyGenerator.generateSmall();
            return new HiveServer2Connection(wrapper, key, this, debugId, true);
        } catch (IllegalStateException e) {
            throw new Exception("Pool should not be closed", e);
        } catch (NoSuchElementException e) {
            throw new Exception("Pool should not be empty", e);
        } catch (Exception e) {
            throw new CodedException(HiveCodes.ERR_HIVE_HS2_CONNECTION_FAILED, "Could not create HiveServer2 connection", e);
        }
    }

    /**
     * Called from HiveServer2Connection.close with the key built at take time.
     */
    public void give(HiveServer2ConnectionWrapper connection, HiveServer2ConnectionKey key) {
        if(logger.isTraceEnabled()) {
            logger.trace("Return HiveServer2 connection id=" + connection.connectionId);
        }
        logger.info("give key " + key);
        // Tracks whether both versions were read, so a failure can be handled differently before
        // and after that point.
        boolean versionsRead = false;
        try {
            final int currentChangeVersion = getConfigurationChangeVersion();
            final int currentClusterChangeVersion = getClusterConfigurationChangeVersion(key.getClusterId());
            versionsRead = true;
            // Example: a connection taken at global version 2 is given back after a settings
            // change moved the version to 3, so it is destroyed rather than pooled.
            if(key.getChangeVersion() != currentChangeVersion) {
                logger.info("Configuration change happened, invalidating it");
                connectionsPool.invalidateObject(key, connection);
            } else if (key.getClusterChangeVersion() != currentClusterChangeVersion) {
                logger.info("Cluster configuration change happened, invalidating it");
                connectionsPool.invalidateObject(key, connection);
            } else {
                connectionsPool.returnObject(key, connection);
            }
        } catch(Exception e) {
            logger.error("Failed to return a connection", e);
            // If the versions could not be read there is no way to tell whether the connection is
            // stale, so it is destroyed; a failure after that point is only logged.
            if (!versionsRead) {
                try {
                    connectionsPool.invalidateObject(key, connection);
                } catch (Exception e2) {
                    logger.error("Failed to invalidate a connection", e2);
                }
            }
        }
    }


    /**
     * Creates, validates and destroys physical connections for the pool.
     */
    private class HiveServer2ConnectionFactory extends BaseKeyedPoolableObjectFactory<HiveServer2ConnectionKey, HiveServer2ConnectionWrapper> {
        @Override
        public HiveServer2ConnectionWrapper makeObject(final HiveServer2ConnectionKey key) throws Exception {
            logger.info("Creating a new HiveServer2 connection (db=" + key.getDatabase() + ")");

            // Builds the connection parameters from the key's auth context, database and hiveconf.
            final HiveConnection hiveConnection = HiveConfigurator.configureConnectionForDatabase(key.authCtx, key.getDatabase(), key.getHiveconf(), HiveServer2ConnectionPoolService.this);
            ClusterSelector clusterSelector = new ClusterSelector();
            // A blank cluster id selects the global cluster settings; otherwise the named cluster
            // is selected.
            final ClusterSettings clusterSettings = StringUtils.isNotBlank(key.getClusterId()) ?
                    clusterSelector.selectForCluster(key.authCtx, key.getClusterId(), "__builtin__") :
                        clusterSelector.selectGlobal(key.authCtx);
            final HiveSettings hiveSettings = clusterSettings.getHiveSettings();
            // Cluster Hive settings, when present, are applied onto the parameters before the URL
            // is built.
            if(hiveSettings != null) {
                HiveConfigurator.setupFromSettings(key.getClusterId(), hiveConnection.params, hiveSettings);
            }

            final String driverClassName = getDriverClassName(hiveConnection.params);
            final String hadoopUser = key.getHadoopUser();

            String jdbcUrl;
            final String displayedJdbcUrl;
            if (hiveConnection.params.useUrl) {
                Map<String, String> substitutions = Maps.newHashMap();
                substitutions.put("hadoopUser", hadoopUser);
                substitutions.put("database", key.getDatabase());
                StrSubstitutor substitutor = new StrSubstitutor(substitutions);
                jdbcUrl = substitutor.replace(hiveConnection.params.customUrl);
                displayedJdbcUrl = substitutor.replace(StringUtils.defaultIfBlank(hiveConnection.params.customDisplayedUrl, hiveConnection.params.customUrl));
            } else {
                String auth = "";
                if (StringUtils.isNotBlank(hiveConnection.params.principal)) {
                    auth = ";principal=" + hiveConnection.params.principal;
                }
                jdbcUrl = "jdbc:hive2://" + hiveConnection.params.host + ":" + hiveConnection.params.port + "/" + key.getDatabase() + auth;
                if (impersonationService.isEnabled()) {
                    jdbcUrl += ";hive.server2.proxy.user=" + hadoopUser;
                } else {
                    jdbcUrl += ";user=" + hadoopUser;
                }
                if (StringUtils.isNotBlank(hiveConnection.params.extraUrl)) {
                    jdbcUrl += ";" + hiveConnection.params.extraUrl;
                }
                // In this mode the logged URL is the real one.
                displayedJdbcUrl = jdbcUrl;
            }

            logger.info("Connecting to HiveServer2: " + displayedJdbcUrl);
            try {
                // Loading the class lets the driver register itself with DriverManager before
                // getDriver looks it up.
                Class.forName(driverClassName);
            } catch (ClassNotFoundException e) {
                throw new SQLException("Unable to load driver", e);
            }
            final Driver driver = DriverManager.getDriver(jdbcUrl);
            assert driver != null;

            // Failure to read the driver version is logged and does not stop the connection.
            try {
                logger.info("Driver version " + driver.getMajorVersion() + "." + driver.getMinorVersion());
            } catch (Exception ex) {
                logger.warn("Failed to get info from driver : " + ExceptionUtils.getMessageWithCauses(ex), ex);
            }

            // hiveconf pairs are sent with a "hiveconf:" prefix; custom properties are added
            // afterwards and replace any entry with the same name.
            Properties props = new Properties();
            if (hiveConnection.params.hiveconf != null) {
                for (SimpleKeyValue kv : hiveConnection.params.hiveconf) {
                    props.put("hiveconf:" + kv.key, kv.value);
                }
            }
            if (hiveConnection.params.properties != null) {
                for (AbstractSQLConnection.CustomDatabaseProperty kv : hiveConnection.params.properties) {
                    props.put(kv.name, kv.value);
                }
            }

            // Under JDBC, connect returns null when the driver does not accept the URL, which is
            // turned into an error here.
            final Connection conn = driver.connect(jdbcUrl, props);
            if (conn == null) {
                throw new SQLException("Unable to retrieve connection " + displayedJdbcUrl);
            }
            // Each auxiliary command runs on its own statement; a failing command is logged and
            // skipped, and the connection is still handed out.
            if (StringUtils.isNotBlank(hiveConnection.params.auxJarsAndUdfs)) {
                for (final String command : HiveUtils.splitCommandsPreserveEscaping(hiveConnection.params.auxJarsAndUdfs)) {
                    try (Statement st = conn.createStatement()) {
                        st.execute(command);
                    } catch (Exception e) {
                        logger.error("Failed to add auxiliary jars and UDFs", e);
                    }
                }
            }
            // The id is taken only after a successful connect, so failed attempts use no number.
            final HiveServer2ConnectionWrapper wrapper = new HiveServer2ConnectionWrapper(conn, nextConnectionId.getAndIncrement());
            logger.info("Created HiveServer2 connection id=" + wrapper.connectionId);
            return wrapper;
        }

        private String getDriverClassName(HiveConnection.Params params) {
            // A custom driver class applies only in custom URL mode; the standard Hive driver is
            // used otherwise.
            if (params.useUrl && StringUtils.isNotBlank(params.customDriver)) {
                return params.customDriver;
            } else {
                return "org.apache.hive.jdbc.HiveDriver";
            }
        }

        @Override
        public void activateObject(HiveServer2ConnectionKey key, HiveServer2ConnectionWrapper connection) throws Exception {
            if(logger.isTraceEnabled()) {
                logger.trace("Activate HiveServer2 connection id=" + connection.connectionId);
            }
        }

        @Override
        public void destroyObject(final HiveServer2ConnectionKey key, final HiveServer2ConnectionWrapper connection) throws Exception {
            // Called by the pool on invalidate, clear and eviction; this is where the physical
            // JDBC connection is closed.
            logger.debug("Destroy HiveServer2 connection id=" + connection.connectionId);
            connection.connection.close();
        }

        @Override
        public void passivateObject(final HiveServer2ConnectionKey key, final HiveServer2ConnectionWrapper connection) throws Exception {
            if(logger.isTraceEnabled()) {
                logger.trace("Passivate HiveServer2 connection id=" + connection.connectionId);
            }
        }

        @Override
        public boolean validateObject(final HiveServer2ConnectionKey key, final HiveServer2ConnectionWrapper connection) {
            if(logger.isTraceEnabled()) {
                logger.trace("Validate HiveServer2 connection id=" + connection.connectionId);
            }
            try (final Statement statement = connection.connection.createStatement()) {
                statement.execute("show tables");
                return true;
            } catch (SQLException e) {
                logger.warn("HiveServer2 connection id=" + connection.connectionId + " is not functional anymore, dropping it", e);
                return false;
            }
        }
    }


    /**
     * Shared by the service and its nested classes.
     */
    private static final Logger logger = Logger.getLogger("dku.hive.hiveserver2.pool");
}
