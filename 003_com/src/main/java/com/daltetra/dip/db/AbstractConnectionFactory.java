/*
 * Commons-pool factory that manages the lifecycle of pooled DSS database connections. Subclasses
 * provide the type name, SQL dialect and metric names. validateObject runs a SELECT 1 built for
 * that dialect, times it and counts failures. destroyObject closes the connection through
 * ultimateClose. passivateObject rolls back uncommitted work unless the connection is read-only,
 * then clears the read-only flag before the connection goes back to the pool.
 */
package com.daltetra.dip.db;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.pool.BasePoolableObjectFactory;

public abstract class AbstractConnectionFactory extends BasePoolableObjectFactory<DSSDBConnection> {
    private static final String VALIDATION_MESSAGE_TEMPLATE = "Validating %s DB Connection: %s";
    DSSDBConnectionsManagementService.ConnectionPool connectionPool;

    protected abstract String getFactoryType();

    protected abstract SQLDialect getDialect();

    /**
     * Package-private, so only code in the same package can attach the pool.
     */
    void setConnectionsPool(DSSDBConnectionsManagementService.ConnectionPool connectionsPool) {
        connectionPool = connectionsPool;
    }

    protected abstract String[] metricNamesForValidation();
    protected abstract String[] metricNamesForValidationFailure();

    @Override
    public boolean validateObject(DSSDBConnection connection) {
        // The timer context closes when the method returns, so failed validations are timed as
        // well.
        try (DSSMetrics.MTimeCtx tctx = DSSMetrics.mtimeCtx(metricNamesForValidation())) {
            logger.traceV(VALIDATION_MESSAGE_TEMPLATE, getFactoryType(), connection.debugId);
            // a trivial "SELECT 1" checks that the connection is still usable
            ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
            SelectQueryBuilder qb = new SelectQueryBuilder();
            qb.select(ef.cst(1));
            String select = qb.toSQL(getDialect());
            try (Statement statement = connection.createStatement()) {
                // Any SQLException returns false, and commons-pool then discards the connection.
                statement.execute(select);
                return true;

            } catch (SQLException e) {
                // Every failure metric name is marked once for each failed validation.
                for (String metricName : metricNamesForValidationFailure()) {
                    DSSMetrics.registry().meter(metricName).mark();
                }
                logger.infoV("Connection is not functional, dropping it. Id: %s. Error: %s ", connection.debugId, ExceptionUtils.getMessageWithCauses(e));
                return false;
            }
        }
    }

    @Override
    public void destroyObject(DSSDBConnection connection) {
        logger.debugV("Destroying connection %s", connection.debugId);
        connection.ultimateClose();
    }

    @Override
    public void passivateObject(DSSDBConnection connection) {
        if (connection.isReadOnly()) {
            logger.traceV("Connection %s is flagged as read-only: returning connection to pool without rollback.", connection.debugId);
        } else {
            // Rolling back discards any open transaction, so the next borrower does not inherit
            // uncommitted changes.
            connection.rollback();
        }
        // Reset in both branches, so every connection returned to the pool is writable again.
        connection.setReadOnly(false); // Reset read-only flag
    }

    /**
     * One static logger shared by every factory subclass, under the dku.db.internal category.
     */
    protected static DKULogger logger = DKULogger.getLogger("dku.db.internal");

}
