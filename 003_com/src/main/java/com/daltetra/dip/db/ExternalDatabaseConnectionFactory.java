/*
 * Pool factory for the single external-database mode: each pooled connection is opened from the
 * connection data resolved at startup, with autocommit off and a debug id. Validation and
 * dropped-connection counts go to the external pool's metric names.
 */
package com.daltetra.dip.db;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.util.SecretKeyGenerator;

public class ExternalDatabaseConnectionFactory extends AbstractConnectionFactory {

    public static final String DEBUG_ID_START = "dssdb-ext-";
    private final SQLConnectionProvider.SQLConnectionData sqlConnectionData;

    ExternalDatabaseConnectionFactory(SQLConnectionProvider.SQLConnectionData sqlConnectionData) {
        this.sqlConnectionData = sqlConnectionData;
    }

    @Override
    protected String getFactoryType() {
        return "single";
    }

    @Override
    protected String[] metricNamesForValidation() {
        return new String[]{DSSDBConnectionsManagementService.buildSingleDBMetricName("validateConnection")};
    }

    @Override
    protected String[] metricNamesForValidationFailure() {
        return new String[]{DSSDBConnectionsManagementService.buildSingleDBMetricName("droppedConnections")};
    }

    @Override
    protected SQLDialect getDialect() {
        return sqlConnectionData.getDialect();
    }

    @Override
    public DSSDBConnection makeObject() throws Exception {
        // The time spent is recorded under dku.dssdb.external.connectionPool.createConnection, and
        // the timer closes even if opening fails.
        try (DSSMetrics.MTimeCtx tctx = DSSMetrics.mtimeCtx(DSSDBConnectionsManagementService.buildSingleDBMetricName("createConnection"))) {
            logger.info("Creating a new connection to external DSS DB");
            String debugId = DEBUG_ID_START + SecretKeyGenerator.generateSmall();
            SQLConnectionProvider.SQLConnectionWrapper sqlConnectionWrapper = SQLConnectionProvider.newConnection(sqlConnectionData, DSSAuthCtx.newNone(), null, debugId, false, true);
            // Autocommit is off so work on the connection runs in explicit transactions, which
            // tryToGetSchemaVersion rolls back after a failure.
            sqlConnectionWrapper.setAutoCommit(false);
            // connectionPool is the owning pool, set through setConnectionsPool when the
            // ConnectionPool was constructed.
            return new DSSDBConnection(sqlConnectionWrapper, connectionPool, debugId);
        }
    }
}
