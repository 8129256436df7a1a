/*
 * A virtual Spark SQL connection bound to a single database name, with no JDBC driver or URL of
 * its own. getDriver and getJdbcUrl throw Error, and credential resolution throws
 * UnsupportedOperationException. Callers get usable connection data only through
 * getConnectionData, which wraps this connection in DatabricksSparkSQLConnectionData.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.databricks.DatabricksSparkSQLConnectionData;
import com.daltetra.dip.sql.SparkSQLDialect;

import java.io.IOException;
import java.sql.SQLException;

public class DatabricksSparkSQLConnection extends AbstractSQLConnection implements MetastoreDBBasedConnection {
	public static class Params extends AbstractSQLConnection.AbstractSQLParams {}

	/**
	 * Builds a virtual connection bound to the given database.
	 */
	public DatabricksSparkSQLConnection(String databaseName) {
		// For example, database "sales" gives the name "@virtual(sparksql-databricks-jdbc):sales".
		name = String.format("@virtual(sparksql-databricks-jdbc):%s", databaseName);
		this.databaseName = databaseName;
	}

	public Params params = new Params();
    public static final String connectionType = "spark-sql-databricks";

	/**
	 * Being transient, the field is skipped by Java serialization and by Gson's default settings,
	 * so a deserialized copy would hold null here.
	 */
	private final transient String databaseName;
    /**
     * Static, so one dialect instance is shared by all connections of this class.
     */
    private static SparkSQLDialect dialect;

    @Override
    public Params getParams() { return params;}

    @Override
    public String getType() { return connectionType; }

    @Override
    public boolean isProperSQL() {
        // Reports the connection as not a proper SQL connection.
        return false;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        // Credential lookup does not apply here, so any caller that resolves credentials for this
        // connection gets an exception.
        throw new UnsupportedOperationException("Not applicable");
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public SparkSQLDialect getDialect() {
        // Lazily created shared dialect
        if(dialect == null)
            dialect = new SparkSQLDialect();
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
        // Delegates to getJdbcUrl, so this also throws Error.
        return getJdbcUrl();
    }

    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData(AuthCtx authCtx, String projectKey) {
        // authCtx and projectKey do not affect the result; the data is built from this connection
        // alone.
        return new DatabricksSparkSQLConnectionData(this);
    }


}
