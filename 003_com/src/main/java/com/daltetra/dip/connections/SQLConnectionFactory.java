/*
 * Creates, checks, resets and closes JDBC connections for a keyed object pool, where each key
 * identifies one connection configuration. The pool calls makeObject to open a connection through
 * the key's driver, validateObject before handing one out, passivateObject when one is returned
 * and destroyObject when one is dropped. passivateObject and validateObject share the
 * lastKnownGood timestamp on each pooled connection. A successful rollback stamps it, and a later
 * validation within the key's revalidation window then skips any round trip to the database. Every
 * step except passivation is timed under an overall metric and a per-connection metric.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

/**
 * Pool factory that creates, validates, passivates and destroys pooled SQL connections.
 */
public class SQLConnectionFactory extends BaseKeyedPoolableObjectFactory<SQLConnectionService.SQLConnectionKey, SQLPooledConnectionService.PooledConnection> {

    /**
     * Shared by all keys, so ids are unique across the whole process rather than per connection.
     */
    private static final AtomicInteger nextConnectionId = new AtomicInteger();

    /**
     * Name used inside per-connection metric names; it falls back to "unknown" when the connection
     * data, its connection or its name is null, so a metric name can be built in every case.
     */
    static final String connName(SQLConnectionService.SQLConnectionKey key) {
        if (key.sqlConnectionData != null && key.sqlConnectionData.getConnection() != null && key.sqlConnectionData.getConnection().name != null) {
            return key.sqlConnectionData.getConnection().name;
        } else {
            return "unknown";
        }
    }

    @Override
    public SQLPooledConnectionService.PooledConnection makeObject(SQLConnectionService.SQLConnectionKey key) throws SQLException {
        try (DSSMetrics.MTimeCtx mt = DSSMetrics.mtimeCtx(new String[]{"dku.connections.sqlPool.overall.makeConnection",
            "dku.connections.sqlPool." + connName(key) + ".makeConnection"})) {
            logger.debug("Making new pooled SQL connection of type=" + key.sqlConnectionData.getType() + " for wrapper id=" + key.debugId);

            Connection realConnection = key.driver.connect(key.jdbcUrl, key.properties);
            if (realConnection == null) {
                throw new SQLException("JDBC driver did not accept the URL for connection " + connName(key));
            }
            // Ids combine the connection name with the global counter, for example "mydb-0" and
            // then "mydb-1", so log lines can follow one physical connection through make,
            // validate, passivate and destroy.
            String connectionId = key.sqlConnectionData.getConnection().name + "-" + nextConnectionId.getAndIncrement();
            logger.debug("Created new pooled SQL connection with id=" + connectionId);
            return new SQLPooledConnectionService.PooledConnection(realConnection, connectionId);
        }
    }

    @Override
    public void destroyObject(SQLConnectionService.SQLConnectionKey key, SQLPooledConnectionService.PooledConnection pooledConnection) throws SQLException {
        try (DSSMetrics.MTimeCtx mt = DSSMetrics.mtimeCtx(new String[]{"dku.connections.sqlPool.overall.destroyConnection",
            "dku.connections.sqlPool." + connName(key) + ".destroyConnection"})) {
            logger.debug("Destroying (closing) pooled SQL connection id=" + pooledConnection.connectionId);
            Connection connection = pooledConnection.connection;
            ConnectionUtils.actuallyCloseJdbcConnection(connection, key.sqlConnectionData.getDialect());
        }
    }

    @Override
    public boolean validateObject(SQLConnectionService.SQLConnectionKey key, SQLPooledConnectionService.PooledConnection pooledConnection) {
        try (DSSMetrics.MTimeCtx mt = DSSMetrics.mtimeCtx(new String[]{"dku.connections.sqlPool.overall.validateConnection",
            "dku.connections.sqlPool." + connName(key) + ".validateConnection"})) {
            long revalidateAfterMS = key.getConnectionPoolSettings().revalidateAfterMS;
            logger.debug("Validating SQL connection id=" + pooledConnection.connectionId + " rv=" + revalidateAfterMS + " lkg=" + pooledConnection.lastKnownGood);
            // Skip revalidation if the connection was known good recently enough
            if (revalidateAfterMS > 0 && pooledConnection.lastKnownGood > 0) {
                long lastKnownGoodAge = System.currentTimeMillis() - pooledConnection.lastKnownGood;
                // A non-positive age, as when the system clock has moved back, does not count as
                // recent and forces a real check.
                if (lastKnownGoodAge > 0 && lastKnownGoodAge < revalidateAfterMS) {
                    logger.debug("Skipping revalidation on recently-good SQL connection id=" + pooledConnection.connectionId);
                    return true;
                }
            }
            Connection connection = pooledConnection.connection;
            try {
                // The timeout comes from the key's pool settings; a false result drops the
                // connection, while a SQLException from a driver that cannot answer isValid falls
                // through to the manual query below.
                boolean isValid = connection.isValid(key.getConnectionPoolSettings().validationTimeoutSeconds);
                if (!isValid) {
                    logger.info("SQL connection id=" + pooledConnection.connectionId + " is not valid anymore, dropping it");
                }
                return isValid;
            } catch (SQLException e) {
                logger.debug("The JDBC driver's isValid() method threw an error, falling back to manual validation. Exception message: " + ExceptionUtils.getMessageWithCauses(e));
            }

            // Builds a constant SELECT 1 through the query builder so the statement text follows
            // the key's dialect; any SQLException while running it marks the connection unusable.
            ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
            SelectQueryBuilder qb = new SelectQueryBuilder();
            qb.select(ef.cst(1));
            String select1 = qb.toSQL(key.sqlConnectionData.getDialect());
            try (Statement statement = connection.createStatement()) {
                statement.execute(select1);
            } catch (SQLException e) {
                logger.info("SQL connection id=" + pooledConnection.connectionId + " is not functional anymore, dropping it", e);
                return false;
            }

            return true;
        }
    }

    @Override
    public void passivateObject(SQLConnectionService.SQLConnectionKey key, SQLPooledConnectionService.PooledConnection pooledConnection) throws Exception {
        try {
            // Only an open transaction, meaning auto-commit off, on a dialect with commit and
            // rollback is rolled back, so uncommitted work does not reach the next borrower; only
            // this path stamps lastKnownGood, since a successful rollback shows the connection
            // answered.
            if (key.sqlConnectionData.getDialect().supportsCommitAndRollback() && !pooledConnection.connection.getAutoCommit()) {
                logger.debug("Rolling back SQL connection id=" + pooledConnection.connectionId + " before putting it back in pool");
                pooledConnection.connection.rollback();
                pooledConnection.lastKnownGood = System.currentTimeMillis();
            } else {
                logger.debug("Not rolling back SQL connection id=" + pooledConnection.connectionId + " before putting it back in pool, either the connection doesn't support rollback, or auto-commit is enabled");
            }
        } catch (Exception e) {
            logger.warn("Failed to passivate SQL connection id=" + pooledConnection.connectionId + ", pooled connection will be destroyed", e);
            // Rethrowing after logging lets the pool see the failure instead of reusing a
            // connection in an unknown state.
            throw e;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.sql.connectionfactory");
}
