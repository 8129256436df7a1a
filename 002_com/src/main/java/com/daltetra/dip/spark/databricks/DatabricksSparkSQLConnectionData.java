/*
 * Opens SQL connections to a Databricks cluster through the Spark JDBC driver. Building a
 * connection first borrows a cluster, either directly from the pool service in the backend or
 * through the job kernel API client in a JEK process. It then builds a generic JDBC connection to
 * that cluster's HTTP path, retrying while the server is not yet up, and switches to the
 * configured database. The returned wrapper gives the cluster back when it is closed. A failed
 * build releases any cluster it already borrowed, using the same project key, generated job id and
 * "run" label that the borrow used.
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

public class DatabricksSparkSQLConnectionData extends SQLConnectionProvider.AbstractSQLConnectionData {

	public DatabricksSparkSQLConnectionData(DatabricksSparkSQLConnection connection) {
		super(ConnectionUtils.SQLConnectionType.SPARK_SQL_DATABRICKS, new SparkSQLDialect(), connection);
	}

	@Override
	public DatabricksSparkSQLConnection getConnection() {
		return (DatabricksSparkSQLConnection) super.getConnection();
	}

	@Override
	public String getDriver(AuthCtx authCtx, String projectKey) {
		// Same driver class that buildConnection sets on the underlying JDBC connection.
		return "com.simba.spark.jdbc41.Driver";
	}

	@Override
	public SQLConnectionProvider.SparkJDBCInfo getSparkConnectionInfo(AuthCtx authCtx, String projectKey) throws SQLException {
		throw new UnsupportedOperationException("Can't access Spark from Spark via JDBC");
	}

	/**
	 * Mirrors the borrow switch in buildConnection: the backend releases directly on the pool
	 * bean, and JEK goes through a short-lived API client closed by try-with-resources. The
	 * arguments must match the ones used to borrow.
	 */
	private void release(String projectKey, String jobIdForClusterBorrow, DatabricksClustersPoolService.ClusterRef clusterRef) throws APIError.APIErrorException, IOException {
		switch (ApplicationConfigurator.getProcessType()) {
		case BACKEND:
			SpringUtils.<DatabricksClustersPoolService>getBean(DatabricksClustersPoolService.class).releaseCluster(
					projectKey, 
					jobIdForClusterBorrow, 
					"run", 
					clusterRef
			);
			break;
		case JEK:
			try (JobKernelAPIClient apiClient = new JobKernelAPIClient(SpringUtils.getBean(APITicketService.class))) {
				apiClient.releaseDatabricksCluster(
						projectKey, 
						jobIdForClusterBorrow, 
						"run", 
						clusterRef
				);
			}
			break;
		case CDE:
			throw new UnsupportedOperationException("Cannot interact with Databricks clusters from containerized jobs");
		default:
			throw new NotImplementedException();
		}
	}

	/**
	 * Non-static inner class so close can call the enclosing release; it keeps exactly what
	 * release needs.
	 */
	class WrappedConnection extends SQLConnectionProvider.SQLConnectionWrapper {
		private final String projectKey;
		private final String jobIdForClusterBorrow;
		private final DatabricksClustersPoolService.ClusterRef clusterRef;
		public WrappedConnection(DatabricksSparkSQLConnectionData connData, Connection connection, String projectKey, String jobIdForClusterBorrow, DatabricksClustersPoolService.ClusterRef clusterRef, String debugId, boolean verboseRollback) {
			super(connData, connection, debugId, verboseRollback);
			this.projectKey = projectKey;
			this.jobIdForClusterBorrow = jobIdForClusterBorrow;
			this.clusterRef = clusterRef;
		}

		@Override
		public void close() throws SQLException {
			logger.warn("Closing WrappedConnection, will release cluster " + JSON.json(this.clusterRef));
			try {
				// The release sits in finally so the cluster goes back even when closing the JDBC
				// connection throws. Release failures are only logged, so close can throw only the
				// error from super.close.
				super.close();
			} finally {
				try {
					release(this.projectKey, this.jobIdForClusterBorrow, this.clusterRef);
				} catch (Exception e) {
					logger.error("Failed to release Databricks cluster", e);
				}
			}
		}
	}


	@Override
	public SQLConnectionProvider.SQLConnectionWrapper buildConnection(AuthCtx authCtx, String projectKey, String debugId, boolean verboseRollback) throws SQLException {

		// Stays null until a borrow succeeds; the catch block below uses this to decide whether
		// anything must be released.
		DatabricksClustersPoolService.ClusterRef databricksClusterRef = null;
		// A random suffix makes each borrow distinct. The same id is handed to WrappedConnection
		// so that close releases exactly this borrow.
		final String jobIdForClusterBorrow = "jdbc-borrow-" + SecretKeyGenerator.generate(6);
		try {

			// To build a connection, we need to "borrow" a cluster, which we will give back when the connection will be closed
			ClusterSettings clusterSettings = new ClusterSelector().selectForProject(authCtx, projectKey); 

			// check if the cluster is enabled for Spark. Hopefully, it should always be the case, since we are in Spark land here.
			assert(clusterSettings.getSparkSettings().sparkEnabled == true);
			// Like the check above, this runs only when JVM assertions are enabled; otherwise
			// nothing here verifies that Spark or Databricks is enabled.
			assert(clusterSettings.getSparkSettings().databricksSettings.enabled == true);

			SparkSettings.DatabricksSettings dbSettings = clusterSettings.getSparkSettings().databricksSettings;

			// get spark config for interactive
			String sparkConf = clusterSettings.getSparkSettings().configForInteractive;
			// The execution config is chosen by the name stored as the interactive Spark config.
			SparkExecutionConfig executionConfig = clusterSettings.getSparkSettings().getByName(sparkConf);

			// Borrow the cluster
			switch (ApplicationConfigurator.getProcessType()) {
			// The backend passes the whole execution config to the pool bean, while JEK below
			// sends only its name.
			case BACKEND:
				databricksClusterRef = SpringUtils.<DatabricksClustersPoolService>getBean(DatabricksClustersPoolService.class).borrowCluster(
						authCtx, 
						projectKey, 
						jobIdForClusterBorrow, 
						"run", 
						executionConfig
						);
				break;
			case JEK:
				try (JobKernelAPIClient apiClient = new JobKernelAPIClient(SpringUtils.getBean(APITicketService.class))) {
					databricksClusterRef = apiClient.borrowDatabricksCluster(
							projectKey, 
							jobIdForClusterBorrow, 
							"run", 
							executionConfig.name
							);
				}
				break;
			case CDE:
				// No borrow happens in this case, so the catch block has nothing to release; this
				// unchecked exception is not caught there either.
				throw new UnsupportedOperationException("Cannot interact with Databricks clusters from containerized jobs");
			default:
				throw new NotImplementedException();
			}

			// create the JDBC connection
			JdbcConnection underlyingConn = new JdbcConnection();
			underlyingConn.type = "JDBC";
			underlyingConn.params = new JdbcConnection.Params();
			underlyingConn.params.driver = "com.simba.spark.jdbc41.Driver";
			underlyingConn.params.jdbcurl = "jdbc:spark://" + dbSettings.databricksURL.replace("https://", "") + ":443";
			underlyingConn.params.dialectName = "SparkSQLDialect";
			// The literal user "token" goes with the token passed as the password properties
			// below.
			underlyingConn.params.user = "token";

			String token = null;
			// GLOBAL uses the token from the settings, and PER_USER looks up the calling user's
			// credential. Any other mode leaves token null.
			switch (dbSettings.credentialsMode) {
			case GLOBAL:
				token = dbSettings.token;
				break;
			case PER_USER:
				// A throwaway connection that carries only a credential name and the per-user
				// mode, so the credential lookup can find this user's stored Databricks secret;
				// its other methods are stubs.
				DSSConnection conn = new DSSConnection() {
					@Override
					public String getType() {return null;}
					@Override
					public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {}
					@Override
					public String getNameForCredentials() {return "@virtual(databricks-api)";}
					@Override
					protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
						throw new UnsupportedOperationException("Not applicable");
					}
					@Override
					public List<AbstractSQLConnection.CustomDatabaseProperty> getDkuProperties() {
						return new ArrayList<>();
					}
				};
				conn.credentialsMode = DSSConnection.CredentialsMode.PER_USER;
				token = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(conn, authCtx).password;
				break;
			default:break;
			}


			SQLConnectionProvider.GenericSQLConnectionData underlyingCD = new SQLConnectionProvider.GenericSQLConnectionData(ConnectionUtils.SQLConnectionType.JDBC,
					new SparkSQLDialect(),
					underlyingConn, underlyingConn.params.driver, underlyingConn.params.jdbcurl, getJarsDirectory());

			// The token is set under both property names the driver might read.
			underlyingCD.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("PWD", token, true));
			underlyingCD.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("password", token, true));
			underlyingCD.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("transportMode",  "http", false));
			// Points the driver at the borrowed cluster, e.g. midfix "123" and cluster id "c-1"
			// give "sql/protocolv1/o/123/c-1".
			underlyingCD.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("httpPath",  "sql/protocolv1/o/" + dbSettings.jdbcPathMidfix + "/" + databricksClusterRef.databricksClusterId, false));
			underlyingCD.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("AuthMech", "3", false));
			underlyingCD.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("ssl", "1", false));

			// Databricks cluster might not be ready, so we need a retry loop
			final int MAX_TRIES = 100;
			// At most 100 tries 5 seconds apart, so up to about 500 seconds of waiting for the
			// cluster to accept sessions.
			final int DELAY_BETWEEN_TRIES_MS = 5000;
			
			SQLConnectionProvider.SQLConnectionWrapper wrapper = null;

			logger.info("Starting connection try loop");
			int tryId=0;
			while(tryId < MAX_TRIES) {
				try {
					wrapper = underlyingCD.buildConnection(authCtx, projectKey, debugId, verboseRollback);
					break;
				} catch (SQLException e) {
					// Retries only an "Open Session Error" whose cause's cause mentions an HTTP
					// response code. Any other SQLException is rethrown at once and reaches the
					// outer catch, which releases the cluster.
					if (!(e.getMessage().contains("Open Session Error")
							&& e.getCause() != null
							&& e.getCause().getCause() != null
							&& e.getCause().getCause().getMessage().contains("HTTP Response code: ")) ) {
						throw e;
					}
					logger.warn("Databrikcs SparkSQL server is not ready yet ... waiting more: " + ExceptionUtils.getMessageWithCauses(e));
					try {
						Thread.sleep(DELAY_BETWEEN_TRIES_MS);
					} catch (InterruptedException e2) {
						// Restores the interrupt flag and gives up, which also sends the borrowed
						// cluster back through the outer catch.
						Thread.currentThread().interrupt();
						throw new SQLException("Interrupted while connecting", e2);
					}
					tryId++;
				}
			}

			// Reached only when every try hit the retryable error.
			if (wrapper == null) {
				throw new SQLException("Failed to build connection after " + MAX_TRIES + " tries");
			}

			logger.info("Connected, setting database");
			try (Statement st = wrapper.createStatement()) {
				// If USE fails, the wrapper is closed with any close error attached as suppressed,
				// and the outer catch then releases the cluster.
				st.execute("USE " + getConnection().getDatabaseName());
			} catch (SQLException e) {
				try {
					wrapper.close();
				} catch (SQLException e2) {
					e.addSuppressed(e2);
				}
				throw e;
			}
			
			// Note the underlying session needs to stay open while we're operating the connection, so we use getConnectionUnsafe
			return new WrappedConnection(this, wrapper.getConnectionUnsafe(true), projectKey, jobIdForClusterBorrow, databricksClusterRef, debugId, verboseRollback);
		} catch (DKUSecurityException | IOException | SQLException e) {
			// Only checked exceptions of these types are caught. Unchecked ones, such as the CDE
			// and NotImplemented cases, propagate without a release attempt.
			logger.error("Connection establishment failed", e);
			if (databricksClusterRef != null) {
				logger.error("Releasing cluster after failure");
				try {
					release(projectKey, jobIdForClusterBorrow, databricksClusterRef);
				} catch (IOException e2) {
					logger.error("Additional error occured while releasing cluster", e2);	
				}
			}
			
			// Every caught failure reaches the caller as one SQLException wrapping the original.
			throw new SQLException("Databricks connection establishment failed", e);
		}
	}

	private static DKULogger logger = DKULogger.getLogger("dku.spark.databricks.sparksql");

}
