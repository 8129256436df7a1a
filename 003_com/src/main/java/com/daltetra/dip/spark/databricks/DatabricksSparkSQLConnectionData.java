/*
 * Opens JDBC connections to the SparkSQL endpoint of a Databricks cluster for a project.
 * buildConnection borrows a cluster for the interactive Spark config: in the backend process it
 * goes through the pool service, and in a JEK process through the job kernel API client. It then
 * builds a generic JDBC connection with the Simba Spark driver, an HTTP path naming that cluster,
 * and a token from global settings or the user's stored credential. It retries while the endpoint
 * is starting, switches to the connection's database, and returns a WrappedConnection whose close
 * releases the cluster under the same borrow id.
 */
package com.daltetra.dip.spark.databricks;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionCredentialUtils;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksSparkSQLConnection;
import com.daltetra.dip.connections.JdbcConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.dataflow.kernel.slave.JobKernelAPIClient;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkExecutionConfig;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Connection data for the SPARK_SQL_DATABRICKS type. The real JDBC work is delegated to a
 * GenericSQLConnectionData built on each call, with cluster borrowing and release added around it.
 */
public class DatabricksSparkSQLConnectionData extends SQLConnectionProvider.AbstractSQLConnectionData {


    public DatabricksSparkSQLConnectionData(DatabricksSparkSQLConnection connection) {
        super(ConnectionUtils.SQLConnectionType.SPARK_SQL_DATABRICKS, new SparkSQLDialect(), connection);
    }

    @Override
    public DatabricksSparkSQLConnection getConnection() {
        // The cast holds because the constructor only takes a DatabricksSparkSQLConnection.
        return (DatabricksSparkSQLConnection) super.getConnection();
    }

    /**
     * Gives the cluster back with the same project key, borrow id and "run" tag used when
     * borrowing. The route depends on the process type exactly as in buildConnection, and any
     * other process type gets NotImplementedException.
     */
    private void release(String projectKey, String jobIdForClusterBorrow, DatabricksClustersPoolService.ClusterRef clusterRef) throws APIError.APIErrorException, IOException {
        if (ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.BACKEND) {
            DatabricksClustersPoolService clustersPoolService = SpringUtils.getBean(DatabricksClustersPoolService.class);
            clustersPoolService.releaseCluster(projectKey, jobIdForClusterBorrow, "run", clusterRef);
        } else if (ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.JEK) {
            APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
            // try-with-resources closes the job kernel API client right after the single release
            // call.
            try (JobKernelAPIClient apiClient = new JobKernelAPIClient(apiTicketService)) {
                apiClient.releaseDatabricksCluster(projectKey, jobIdForClusterBorrow, "run", clusterRef);
            }
        } else {
            throw new NotImplementedException();
        }
    }

    /**
     * Holds the raw JDBC connection together with the borrow details, so that closing it is what
     * releases the borrowed cluster.
     */
    class WrappedConnection extends SQLConnectionProvider.SQLConnectionWrapper {
        private final String projectKey;
        private final String jobIdForClusterBorrow;
        private final DatabricksClustersPoolService.ClusterRef clusterRef;

        public WrappedConnection(DatabricksSparkSQLConnectionData connData,
                                 Connection connection, String projectKey, String jobIdForClusterBorrow, DatabricksClustersPoolService.ClusterRef clusterRef, String debugId, boolean verboseRollback) {
            super(connData, connection, debugId, verboseRollback);
            this.projectKey = projectKey;
            this.jobIdForClusterBorrow = jobIdForClusterBorrow;
            this.clusterRef = clusterRef;
        }

        @Override
        public void close() throws SQLException {
            logger.warn("Closing WrappedConnection, will release cluster " + JSON.json(clusterRef));
            // super.close() runs first and release runs in finally, so the cluster is released
            // even if closing the JDBC connection throws. Release errors are only logged, so the
            // caller sees at most the SQLException from super.close().
            try {
                super.close();
            } finally {
                try {
                    release(projectKey, jobIdForClusterBorrow, clusterRef);
                } catch (Exception e) {
                    logger.error("Failed to release Databricks cluster", e);
                }
            }
        }
    }

    @Override
    public SQLConnectionProvider.SQLConnectionWrapper buildConnection(AuthCtx authCtx, String projectKey, String debugId, boolean verboseRollback) throws SQLException {

        DatabricksClustersPoolService.ClusterRef databricksClusterRef = null;

        // The random suffix gives each borrow its own id. The same id must be passed to release
        // later, so it is carried into WrappedConnection and into the failure path below.
        String jobIdForClusterBorrow = "jdbc-borrow-" + SecretKeyGenerator.generate(6);
        try {
            ClusterSettings clusterSettings = new ClusterSelector().selectForProject(authCtx, projectKey);
            // These asserts are checked only when the JVM runs with assertions enabled.
            assert(clusterSettings.getSparkSettings().sparkEnabled);
            assert (clusterSettings.getSparkSettings().databricksSettings.enabled);

            SparkSettings.DatabricksSettings dbSettings = clusterSettings.getSparkSettings().databricksSettings;

            // The Spark config named for interactive use is resolved to its execution config. The
            // backend passes that object to the pool service, while the JEK path sends only its
            // name.
            String sparkConf = clusterSettings.getSparkSettings().configForInteractive;
            SparkExecutionConfig executionConfig = clusterSettings.getSparkSettings().getByName(sparkConf);

            if (ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.BACKEND) {
                DatabricksClustersPoolService clustersPoolService = SpringUtils.getBean(DatabricksClustersPoolService.class);
                databricksClusterRef = clustersPoolService.borrowCluster(authCtx, projectKey, jobIdForClusterBorrow, "run", executionConfig);

            } else if (ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.JEK) {
                APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
                try (JobKernelAPIClient apiClient = new JobKernelAPIClient(apiTicketService)) {
                    databricksClusterRef = apiClient.borrowDatabricksCluster(projectKey, jobIdForClusterBorrow, "run", executionConfig.name);
                }
            } else {
                throw new NotImplementedException();
            }

            JdbcConnection underlyingConn = new JdbcConnection();
            underlyingConn.type = "JDBC";
            underlyingConn.params = new JdbcConnection.Params();
            underlyingConn.params.driver = "com.simba.spark.jdbc41.Driver";
            underlyingConn.params.jdbcurl = "jdbc:spark://" + dbSettings.databricksURL.replace("https://", "") + ":443";
            underlyingConn.params.dialectName = "SparkSQLDialect";
            // The driver logs in with the literal user name "token" and the Databricks token as
            // password.
            underlyingConn.params.user = "token";
            String token = null;
            // Same token choice as DatabricksRESTClientFactory.build: either the global token, or
            // the password of the per-user credential looked up through a virtual connection.
            switch (dbSettings.credentialsMode) {
                case GLOBAL:
                    token = dbSettings.token;
                    break;
                case PER_USER:
                    // Virtual connection used only to look up the per-user Databricks API credential
                    DSSConnection conn = new DSSConnection() {
                        @Override
                        public String getType() {
                            return null;
                        }

                        @Override
                        public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(
                                VariablesContext globalContext) {
                        }

                        @Override
                        public String getNameForCredentials() {
                            return "@virtual(databricks-api)";
                        }

                        @Override
                        public void fullyResolve(ConnectionWithBasicCredential.CredentialResolutionContext resolutionContext)
                                throws DKUSecurityException, IOException {

                        }

                        @Override
                        public List<AbstractSQLConnection.CustomDatabaseProperty> getDkuProperties() {
                            return new ArrayList<>();
                        }
                    };
                    conn.credentialsMode = DSSConnection.CredentialsMode.PER_USER;
                    token = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(conn, authCtx).password;
                    break;
            }
            underlyingConn.params.password = token;

            // The generic connection data does the actual driver loading and connecting, using
            // this provider's jars directory.
            SQLConnectionProvider.GenericSQLConnectionData underlyingCD = new SQLConnectionProvider.GenericSQLConnectionData(ConnectionUtils.SQLConnectionType.JDBC, new SparkSQLDialect(),
                    underlyingConn, underlyingConn.params.driver, underlyingConn.params.jdbcurl, getJarsDirectory());

            // These properties select HTTP transport over SSL and point httpPath at the borrowed
            // cluster, built as sql/protocolv1/o/ + jdbcPathMidfix + / + the cluster id returned
            // by the borrow.
            underlyingCD.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("transportMode", "http", false));
            underlyingCD.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("httpPath", "sql/protocolv1/o/" + dbSettings.jdbcPathMidfix + "/" + databricksClusterRef.databricksClusterId, false));
            underlyingCD.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("AuthMech", "3", false));
            underlyingCD.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("ssl", "1", false));
            SQLConnectionProvider.SQLConnectionWrapper wrapper = null;
            // Each failed not-ready try, including the last, sleeps 5 s. The loop can therefore
            // wait up to 100 × 5 s = 500 s, plus the time spent in the connection attempts, before
            // giving up.
            final int MAX_TRIES = 100;
            final int DELAY_BETWEEN_TRIES_MS = 5 * 1000;
            logger.info("Starting connection try loop");
            // Retry while the cluster's SparkSQL endpoint is still starting up
            for (int tryId = 0; tryId < MAX_TRIES; tryId++) {
                try {
                    wrapper = underlyingCD.buildConnection(authCtx, projectKey, debugId, verboseRollback);
                    break;
                } catch (SQLException e) {
                    // Only an Open Session Error whose cause's cause reports an HTTP response code
                    // counts as the endpoint not being ready. Any other SQLException is rethrown
                    // at once and ends the loop.
                    if (e.getMessage().contains("Open Session Error") && e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause().getMessage().contains("HTTP Response code: ")) {
                        logger.warn("Databrikcs SparkSQL server is not ready yet ... waiting more: " + ExceptionUtils.getMessageWithCauses(e));
                        try {
                            Thread.sleep(DELAY_BETWEEN_TRIES_MS);
                        } catch (InterruptedException ex) {
                            // Restores the interrupt flag before turning the interrupt into an
                            // SQLException, which the outer catch handles by releasing the
                            // cluster.
                            Thread.currentThread().interrupt();
                            throw new SQLException("Interrupted while connecting", ex);
                        }
                    } else {
                        throw e;
                    }
                }
            }
            // wrapper stays null only when every one of the tries hit the not-ready error.
            if (wrapper==null){
                throw new SQLException("Failed to build connection after "+MAX_TRIES+" tries");
            }
            logger.info("Connected, setting database");
            // Runs USE with the connection's database name so later statements default to it. If
            // that fails, the wrapper is closed, any close error is attached as suppressed, and
            // the original error goes on to the outer catch, which releases the cluster.
            try (Statement st = wrapper.createStatement()) {
                st.execute("USE " + getConnection().getDatabaseName());
            } catch (SQLException e) {
                try {
                    wrapper.close();
                } catch (SQLException e2) {
                    e.addSuppressed(e2);
                }
                throw e;
            }
            // The raw connection is taken out of the generic wrapper and rewrapped, so the caller
            // holds a WrappedConnection whose close also releases the cluster.
            return new WrappedConnection(this, wrapper.getConnectionUnsafe(true), projectKey, jobIdForClusterBorrow, databricksClusterRef, debugId, verboseRollback);

        } catch (DKUSecurityException | IOException | SQLException e) {
            logger.error("Connection establishment failed", e);
            // databricksClusterRef is still null when the failure came before or during the
            // borrow, and then nothing is released. Only an IOException from release is caught
            // here, after which the original error is wrapped in a new SQLException.
            if (databricksClusterRef != null) {
                logger.error("Releasing cluster after failure");
                try {
                    release(projectKey, jobIdForClusterBorrow, databricksClusterRef);
                } catch (IOException ex) {
                    logger.error("Additional error occured while releasing cluster", ex);
                }
            }
            throw new SQLException("Databricks connection establishment failed", e);
        }
    }

    @Override
    public String getDriver(AuthCtx authCtx, String projectKey) {
        return "com.simba.spark.jdbc41.Driver";
    }

    @Override
    public SQLConnectionProvider.SparkJDBCInfo getSparkConnectionInfo(AuthCtx authCtx, String projectKey) throws SQLException {
        throw new UnsupportedOperationException("Can't access Spark from Spark via JDBC");
    }

    /**
     * Shared by the outer class and by WrappedConnection for logging borrow, retry and release
     * events.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.spark.databricks.sparksql");
}
