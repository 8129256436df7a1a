/*
 * Creates pooled connections to a single H2 database given by a JDBC URL, and separately locates
 * H2 files on disk. makeObject opens a raw JDBC connection, wraps it with a placeholder connection
 * descriptor and switches off auto-commit. It then returns a DSSDBConnection built with the
 * factory's pool, timing the work under a per-factory metric and a total metric. Failures while
 * opening are rethrown as coded internal-database errors. getDBFile is a static helper that probes
 * the known H2 file suffixes for a base path.
 */
package com.daltetra.dip.db;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.H2Connection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.util.SecretKeyGenerator;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Provide H2 "internal" database connections.
 */
public class SingleH2DatabaseConnectionsFactory extends AbstractConnectionFactory {

    /**
     * Supplies only the H2 type, dialect and connection objects that the wrapper is built from.
     * The driver, connection-building and Spark methods throw Error, so any path that reaches them
     * fails at once.
     */
    public static class FakeH2SQLConnectionData extends SQLConnectionProvider.AbstractSQLConnectionData {
        FakeH2SQLConnectionData() {
            super(ConnectionUtils.SQLConnectionType.H2, new H2SQLDialect(), new H2Connection());
        }

        @Override
        public String getDriver(AuthCtx authCtx, String projectKey) {
            throw new Error("don't call this");
        }

        @Override
        public SQLConnectionProvider.SQLConnectionWrapper buildConnection(AuthCtx authCtx, String projectKey, String debugId, boolean verboseRollback) {
            throw new Error("don't call this");
        }

        @Override
        public SQLConnectionProvider.SparkJDBCInfo getSparkConnectionInfo(AuthCtx authCtx, String projectKey) throws SQLException {
            throw new Error("don't call this");
        }
    }

    private static final String UNABLE_TO_OPEN_DB_FILE = "Unable to open the following internal database file: %s. Restore a backup or move the file away then restart DSS.";
    private static final String MISSING_DB_FILE = "Missing the following internal database file: %s. Restore a backup then restart DSS.";

    /**
     * Metric name segment that sums all H2 factories, alongside each factory's own name.
     */
    private static final String TOTAL_METRIC = "total";

    private final String name;
    private final String nameForMetrics;
    private final String jdbcUrl;

    public SingleH2DatabaseConnectionsFactory(String name, String nameForMetrics, String jdbcUrl) {
        this.name = name;
        this.nameForMetrics = nameForMetrics;
        this.jdbcUrl = jdbcUrl;
    }

    @Override
    protected String getFactoryType() {
        return "H2";
    }

    @Override
    protected SQLDialect getDialect() {
        return new H2SQLDialect();
    }

    @Override
    protected String[] metricNamesForValidation() {
        // Each validation is counted twice: once under this factory's metric name and once under
        // the shared total.
        return new String[] {
            DSSDBConnectionsManagementService.buildMultiDBMetricName(nameForMetrics, "validateConnection"),
            DSSDBConnectionsManagementService.buildMultiDBMetricName(TOTAL_METRIC, "validateConnection")
        };
    }

    @Override
    protected String[] metricNamesForValidationFailure() {
        return new String[] {
            DSSDBConnectionsManagementService.buildMultiDBMetricName(nameForMetrics, "droppedConnections"),
            DSSDBConnectionsManagementService.buildMultiDBMetricName(TOTAL_METRIC, "droppedConnections")
        };
    }

    /**
     * @throws CodedSQLException if unable to open the DB file.
     */
    @Override
    public DSSDBConnection makeObject() throws CodedSQLException {
        // The metric context times creation under both the per-factory name and the total name,
        // and it closes even when opening fails.
        try (DSSMetrics.MTimeCtx tctx = DSSMetrics.mtimeCtx(
                DSSDBConnectionsManagementService.buildMultiDBMetricName(nameForMetrics, "createConnection"),
                DSSDBConnectionsManagementService.buildMultiDBMetricName(TOTAL_METRIC, "createConnection"))) {
            try {
            	// The random suffix keeps the debug ids of connections from the same factory
            	// apart.
            	String debugId = "dssdb-h2-" + this.name + "-" + SecretKeyGenerator.generateSmall();
                // Connects through the driver registered for this URL with empty properties, so
                // every setting must be carried in the URL itself. A missing driver also raises
                // SQLException and is reported as an open failure.
                final Connection conn = DriverManager.getDriver(jdbcUrl).connect(jdbcUrl, new Properties());
                SQLConnectionProvider.SQLConnectionWrapper wrapper = new SQLConnectionProvider.SQLConnectionWrapper(new FakeH2SQLConnectionData(), conn, debugId, false);
                // With auto-commit off, writes through these connections persist only when the
                // caller commits.
                wrapper.setAutoCommit(false);
                wrapper.setNoReportCRU();
                // connectionPool is inherited from the base factory and is handed to the new
                // connection together with the debug id.
                return new DSSDBConnection(wrapper, connectionPool, debugId);
            } catch (SQLException e) {
                // Report a dedicated internal database error rather than a generic SQL error
                throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, String.format(SingleH2DatabaseConnectionsFactory.UNABLE_TO_OPEN_DB_FILE, this.jdbcUrl), e);
            }
        }
    }

    /**
     * @return the db file corresponding to target given database file
     * @throws CodedSQLException if the db file is not found
     */
    public static File getDBFile(File file) throws CodedSQLException {
        // A null base path still produces the coded missing-file error, with a placeholder file
        // name in the message.
        if(file == null) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, String.format(SingleH2DatabaseConnectionsFactory.MISSING_DB_FILE, "?.mv.db"));
        }
        // Suffixes are tried in the order .mv.db, .db, .h2.db, and the first file that exists
        // wins. For example, base data/jobs checks data/jobs.mv.db, then data/jobs.db, then
        // data/jobs.h2.db.
        File dbFile = new File(file.getAbsolutePath() + ".mv.db");

        if (dbFile.exists()) {
            return dbFile;
        }

        dbFile = new File(file.getAbsolutePath() + ".db");

        if (dbFile.exists()) {
            return dbFile;
        }

        dbFile = new File(file.getAbsolutePath() + ".h2.db");

        if (dbFile.exists()) {
            return dbFile;
        }

        // When none of the three files exists, the message names only the .mv.db path.
        throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, String.format(SingleH2DatabaseConnectionsFactory.MISSING_DB_FILE, file.getAbsolutePath() + ".mv.db"));
    }
}
