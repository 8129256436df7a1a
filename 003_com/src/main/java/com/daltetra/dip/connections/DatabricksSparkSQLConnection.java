/*
 * A virtual Spark SQL connection tied to one database name. It offers a single shared Spark SQL
 * dialect and hands out connection data built from itself. Driver and JDBC URL lookups throw an
 * Error, full credential resolution is refused, and the encryption hooks do nothing because it
 * stores no secret.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.spark.databricks.DatabricksSparkSQLConnectionData;
import com.daltetra.dip.sql.SparkSQLDialect;

import java.io.IOException;

public class DatabricksSparkSQLConnection extends AbstractSQLConnection implements MetastoreDBBasedConnection {
	public static class Params extends AbstractSQLConnection.AbstractSQLParams {
	}
	
	/**
	 * Marked transient, so serializers that honour the modifier skip it; only the constructor sets
	 * it.
	 */
	private final transient String databaseName;

	public DatabricksSparkSQLConnection(String databaseName) {
		super();
		// The name is derived from the database name, for example "sales" gives
		// "@virtual(sparksql-databricks-jdbc):sales".
		name = String.format("@virtual(sparksql-databricks-jdbc):%s", databaseName);
		this.databaseName = databaseName;
	}
	
	public Params params = new Params();
	
	public static final String connectionType = "spark-sql-databricks";

	@Override
	public Params getParams() {
		return params;
	}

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
		return databaseName;
	}
	
	/**
	 * Static, so all instances share one dialect, created lazily on first request.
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
	public String getDriver() {
		throw new Error("Must not be called");
	}

	@Override
	public String getJdbcUrl() {
		throw new Error("Must not be called");
	}

	@Override
	public String getDisplayableJdbcUrl() {
		// Delegates to getJdbcUrl, so it throws the same Error.
		return getJdbcUrl();
	}
	
	@Override
	public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) {
		// The auth context and project key are ignored; the data is built from this connection
		// alone.
		return new DatabricksSparkSQLConnectionData(this);
	}
	
	@Override
	protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext resolutionContext, Class<T> clazz) throws DKUSecurityException, IOException {
		throw new UnsupportedOperationException("Full-resolution not supported on this connection kind");
	}

	@Override
	protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
		// Nothing: the connection holds no secret of its own
	}

	@Override
	protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
		// Nothing
	}

}
