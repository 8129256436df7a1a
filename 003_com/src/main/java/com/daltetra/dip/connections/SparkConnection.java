/*
 * Defines a SQL connection type whose sessions come from a pool service rather than from a JDBC
 * URL, so the driver and URL getters throw, credential resolution is not applicable and the
 * encryption hooks do nothing. getConnectionData_NT builds a SparkSQLConnectionData holding a deep
 * copy of the params taken at creation. That object's buildConnection picks the project's Hadoop
 * and Kubernetes cluster ids, takes a session from the pool, then registers every dataset named by
 * prefixed keys in the Spark conf and in the custom properties before returning the session. If
 * registration fails the session is closed and the error rethrown, and failures other than SQL or
 * interrupt errors are wrapped in a SQLException.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.connections.SQLConnectionProvider.AbstractSQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.connections.SQLConnectionProvider.SparkJDBCInfo;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.spark.SparkSQLConnectionPoolService;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SparkConnection extends AbstractSQLConnection implements MetastoreDBBasedConnection  {
    /**
     * A sparkconf key or custom property name starting with this prefix asks for a dataset to be
     * registered: the rest of the key is the dataset full name and the value is the table name,
     * e.g. "dku.spark.sql.register.dataset.PROJ.orders" = "orders_t" registers PROJ.orders as
     * orders_t.
     */
    public static final String REGISTER_DATASET_PROP_PREFIX = "dku.spark.sql.register.dataset.";
    /**
     * Followed by the same dataset full name, gives the partition id to register with it; if no
     * such key exists the partition id passed is null.
     */
    public static final String REGISTER_DATASET_PARTITION_PROP_PREFIX = "dku.spark.sql.register.partition.";

    /**
     * Handed to each SparkSQLConnectionData so buildConnection can take sessions from the pool.
     */
    private final transient SparkSQLConnectionPoolService connectionPoolService;
    /**
     * buildConnection reads this field from the pooled session's own connection, not from this
     * object, when registering datasets.
     */
    public transient HadoopSettings hadoopSettings;
    public transient SparkSettings sparkSettings;

    public static class Params extends AbstractSQLParams {
        public int port = 8998;
        public String host;
        public String clusterId;
        public String db;
        /**
         * Passed to the pool when taking a session and scanned in buildConnection for dataset
         * registration keys.
         */
        public List<SimpleKeyValue> sparkconf = Lists.newArrayList();
        public String extraUrl;

        public boolean useUrl;
        public String customUrl;
        public String customDisplayedUrl;

        public boolean yarnCluster;
        public String sparkVersion;

        public int fetchSize;

        public SparkSettings.YarnClusterSettings yarnClusterSettings;
    }

    public String getClusterId() { return params.clusterId; }

    /**
     * Each SparkSQLConnectionData deep-copies this, so edits made here after the data object is
     * built are not seen by it.
     */
    public Params params = new Params();

    public SparkConnection(SparkSQLConnectionPoolService connectionPoolService) {
        this.connectionPoolService = connectionPoolService;
    }

    public static final String connectionType = "sparklivy";
    @Override public Params getParams() { return params; }
    @Override public String getType() {return connectionType;}
    @Override public boolean isProperSQL() {return false;}
    @Override public String getDatabaseName() {
        return params.db;
    }

    /**
     * Created on the first getDialect call and shared by every instance; SparkSQLConnectionData
     * builds its own dialect instead of using this one.
     */
    private static SparkSQLDialect dialect;
    @Override
    public SparkSQLDialect getDialect() {
        if (dialect == null) {
            dialect = new SparkSQLDialect();
        }
        return dialect;
    }

    @Override
    String getDriver() {
        // Throws an Error rather than an exception, so catch(Exception) handlers do not absorb the
        // call; the driver name comes from SparkSQLConnectionData.getDriver instead.
        throw new Error("Must not be called");
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {

    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {

    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        throw new UnsupportedOperationException("Not applicable");
    }

    @Override
    String getJdbcUrl() {
        throw new Error("Must not be called");
    }
    @Override
    String getDisplayableJdbcUrl() {
        // Delegates to getJdbcUrl, so this throws too.
        return getJdbcUrl();
    }

    @Override
    public SparkSQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) {
        // authCtx and projectKey are not used here; buildConnection receives them again when a
        // session is actually needed.
        SparkSQLConnectionData cd = new SparkSQLConnectionData(this, connectionPoolService);
        fillConnectionData(cd);
        return cd;
    }

    public static class SparkSQLConnectionData extends AbstractSQLConnectionData {
        private final Params connectionParams;
        private final SparkSQLConnectionPoolService connectionPoolService;

        public SparkSQLConnectionData(SparkConnection connection, SparkSQLConnectionPoolService connectionPoolService) {
            super(ConnectionUtils.SQLConnectionType.SPARKLIVY, new SparkSQLDialect(), connection);
            this.connectionPoolService = connectionPoolService;
            // Snapshot of the params at creation; addProperty writes to both this copy and the
            // live params to keep them in step.
            this.connectionParams = JSON.deepCopy(connection.params);
        }

        @Override
        public SparkConnection getConnection() {
            return (SparkConnection) super.getConnection();
        }

        @Override
        public SQLConnectionWrapper buildConnection(AuthCtx authCtx, String projectKey, String debugId, boolean verboseRollback) throws SQLException, DKUSecurityException, InterruptedException {
            try {
                // A blank project key selects "__builtin__" for both clusters without asking the
                // ClusterSelector; otherwise each architecture is resolved separately for the
                // project.
                String clusterId = StringUtils.isBlank(projectKey) ? "__builtin__" : new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.HADOOP);
                String k8sClusterId = StringUtils.isBlank(projectKey) ? "__builtin__" : new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.KUBERNETES);
                logger.info("New spark connection clusterId=" + clusterId + " k8sClusterId=" + k8sClusterId);
                // The session is keyed on both cluster ids, the caller, the database, the Spark
                // conf and the project; from here on it must be closed if anything fails.
                SparkSQLConnectionPoolService.SparkSQLConnection wrapper = connectionPoolService.take(clusterId, k8sClusterId, authCtx, connectionParams.db, connectionParams.sparkconf, projectKey);

                // an automatic register of dataset based on Spark conf
                try {
                    logger.info("Looking for datasets to register " + JSON.log(connectionParams));
                    for (SimpleKeyValue kv: connectionParams.sparkconf) {
                        if (kv.key.startsWith(REGISTER_DATASET_PROP_PREFIX)) {
                            String datasetFullName = kv.key.substring(REGISTER_DATASET_PROP_PREFIX.length());
                            String datasetTableName = kv.value;
                            logger.info("   Found in conf : " + datasetFullName + " to register as " + datasetTableName);
                            // Takes the first conf entry whose key is the partition prefix plus
                            // this dataset name, e.g.
                            // "dku.spark.sql.register.partition.PROJ.orders" = "p1" gives "p1";
                            // with no match the value is null.
                            String partitionId = connectionParams.sparkconf.stream()
                                    .filter(skv -> skv.key.equals(REGISTER_DATASET_PARTITION_PROP_PREFIX + datasetFullName))
                                    .findFirst()
                                    .map(skv -> skv.value)
                                    .orElse(null);
                            wrapper.getLivyConnection().registerDataset(authCtx, wrapper.getSparkConnection().hadoopSettings, datasetFullName, datasetTableName, partitionId);
                        }
                    }
                    // Same scan over the custom properties; a dataset named in both the conf and
                    // the properties is registered twice.
                    for (CustomDatabaseProperty kv: connectionParams.properties) {
                        if (kv.name.startsWith(REGISTER_DATASET_PROP_PREFIX)) {
                            String datasetFullName = kv.name.substring(REGISTER_DATASET_PROP_PREFIX.length());
                            String datasetTableName = kv.value;
                            logger.info("   Found in props : " + datasetFullName + " to register as " + datasetTableName);
                            String partitionId = connectionParams.properties.stream()
                                    .filter(prop -> prop.name.equals(REGISTER_DATASET_PARTITION_PROP_PREFIX + datasetFullName))
                                    .findFirst()
                                    .map(property -> property.value)
                                    .orElse(null);
                            wrapper.getLivyConnection().registerDataset(authCtx, wrapper.getSparkConnection().hadoopSettings, datasetFullName, datasetTableName,partitionId );
                        }
                    }
                } catch (Exception e) {
                    // Closes the session so a failed registration does not leave it held; a close
                    // failure is attached as suppressed so the registration error is the one that
                    // propagates.
                    try {
                        wrapper.close();
                    } catch (Exception ce) {
                        e.addSuppressed(ce);
                    }
                    throw e;
                }

                return wrapper;
            } catch (SQLException e) {
                // SQLException and InterruptedException are rethrown unchanged so callers see them
                // as is; only other exceptions are wrapped below.
                throw e;
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                throw new SQLException("Could not get SparkLivy connection from the pool", e);
            }
        }

        @Override
        public String getDriver(AuthCtx authCtx, String projectKey) {
            // Returns a fixed handler class name, not a JDBC driver, since sessions are built by
            // buildConnection above.
            return "com.daltetra.dip.spark.sparksql.RemoteSparkSQLHandler";
        }

        /**
         * Updates the snapshot and the live connection params, so the property affects this data
         * object and any later one built from the connection.
         */
        public void addProperty(CustomDatabaseProperty prop) {
            connectionParams.properties.add(prop);
            this.getConnection().params.properties.add(prop);
        }

        @Override
        public SparkJDBCInfo getSparkConnectionInfo(AuthCtx authCtx, String projectKey) throws SQLException {
            // Always throws; no JDBC info is offered for this connection type.
            throw new UnsupportedOperationException("Can access Spark from Spark via JDBC");
        }
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        // Connection testing is not offered for this type and always throws.
        throw new NotImplementedException();
    }

    private static final Logger logger = Logger.getLogger("dip.spark.connection");
}
