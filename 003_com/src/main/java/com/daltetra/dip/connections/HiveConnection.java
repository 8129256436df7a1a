/*
 * Describes a HiveServer2 connection whose queries run on connections borrowed from a shared
 * HiveServer2 pool rather than opened from a JDBC URL. getConnectionData_NT builds a
 * HiveSQLConnectionData that keeps its own params object and the pool service. Its buildConnection
 * then picks a cluster from the project key and takes a pooled connection for the configured
 * database and hiveconf entries. Credential resolution is unsupported, and the encryption hooks do
 * nothing.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveServer2ConnectionPoolService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class HiveConnection extends AbstractSQLConnection implements MetastoreDBBasedConnection {

	/**
	 * Also assigned by the constructor; transient keeps it out of Java serialization.
	 */
	@Autowired
	private transient HiveServer2ConnectionPoolService hiveServer2ConnectionPoolService;
	
	public HiveConnection(HiveServer2ConnectionPoolService hiveServer2ConnectionPoolService) {
		this.hiveServer2ConnectionPoolService = hiveServer2ConnectionPoolService;
	}

	public static class Params extends AbstractSQLParams {
		public int port = 10000;
		public String host;
		public String db;
		public String principal;
		public List<SimpleKeyValue> hiveconf = Lists.newArrayList();
		public String auxJarsAndUdfs;
		public String extraUrl;
		public boolean useUrl;
		public String customUrl;
		public String customDisplayedUrl;
		public String customDriver;
	}

	public Params params = new Params();

	@Override
	public Params getParams() {
		return params;
	}

	public static final String connectionType = "hiveserver2";
	/**
	 * Static, so one dialect instance is shared by every HiveConnection once created.
	 */
	private static HiveSQLDialect dialect;

	@Override
	public String getType() {
		return connectionType;
	}
	
	@Override
	public boolean isProperSQL() {
		return false;
	}
	
	@Override
	public String getDatabaseName() {
		return params.db;
	}

	@Override
	public HiveSQLDialect getDialect() {
		if (dialect == null) {
			dialect = new HiveSQLDialect();
		}
		return dialect;
	}

	@Override
	String getDriver() {
		// Throws Error rather than Exception, so catch (Exception) blocks such as the one in
		// buildConnection do not absorb it.
		throw new Error("Must not be called");
	}
	
	@Override
	String getJdbcUrl() {
		throw new Error("Must not be called");
	}

	@Override
	String getDisplayableJdbcUrl() {
		// Delegates to getJdbcUrl, so this also always throws.
		return getJdbcUrl();
	}

	@Override
	public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) {
		// The pool service is handed over so buildConnection can reach it later.
		HiveSQLConnectionData cd = new HiveSQLConnectionData(this, hiveServer2ConnectionPoolService);
		fillConnectionData(cd);
		return cd;
	}

	public static class HiveSQLConnectionData extends SQLConnectionProvider.AbstractSQLConnectionData {

		private Params connectionParams;
		private HiveServer2ConnectionPoolService hiveServer2ConnectionPoolService;
		
		public HiveSQLConnectionData(HiveConnection connection, HiveServer2ConnectionPoolService hiveServer2ConnectionPoolService) {
			super(ConnectionUtils.SQLConnectionType.HIVESERVER2, new HiveSQLDialect(), connection);
			this.hiveServer2ConnectionPoolService = hiveServer2ConnectionPoolService;
			// buildConnection reads db and hiveconf from this field, not from the connection's
			// live params.
			this.connectionParams = (Params) JSON.deepCopy(connection.params);
		}
		
		@Override
		public HiveConnection getConnection() {
			return (HiveConnection) super.getConnection();
		}

		@Override
		public SQLConnectionProvider.SQLConnectionWrapper buildConnection(AuthCtx authCtx, String projectKey, String debugId, boolean verboseRollback) throws SQLException, DKUSecurityException, InterruptedException {
			try {
				// Without a project, fall back to the builtin cluster
				String clusterId = StringUtils.isBlank(projectKey) ? "__builtin__" : new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.HADOOP);

				return hiveServer2ConnectionPoolService.take(clusterId, authCtx, connectionParams.db, connectionParams.hiveconf, projectKey);
			} catch (Exception e) {
				// Every failure, including InterruptedException and DKUSecurityException, is
				// rethrown as SQLException with the original as cause.
				throw new SQLException("Could not get Hiveserver2 connection from the pool", e);
			}
		}
		
		@Override
		public String getDriver(AuthCtx authCtx, String projectKey) {
			// Reports the Hive JDBC driver class even though the outer getDriver throws.
			return "org.apache.hive.jdbc.HiveDriver";
		}

		@Override
		public SQLConnectionProvider.SparkJDBCInfo getSparkConnectionInfo(AuthCtx authCtx, String projectKey) throws SQLException {
			throw new UnsupportedOperationException("Can't access Hive from Spark via JDBC");
		}
	}
	
	@Override
	protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
		// Throws for every call, since this connection type resolves no credentials.
		throw new UnsupportedOperationException("Not applicable");
	}

	@Override
	protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
		// Nothing
	}
	
	@Override
	protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
		// Nothing
	}

}
