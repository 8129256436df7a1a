/*
 * Runs one SQL query on a named connection and returns a QueryRunResult read from a single fixed
 * 200-row page. queryTableSample builds a limited SELECT for one table and passes the generated
 * SQL to executeQuery. executeQuery opens a SQLQueryRuntime, registers a cancel hook, initializes
 * the runtime, reads the page and closes the runtime in a finally block.
 */
package com.daltetra.dip.queries;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;

public class LimitedTo200QueryExecutor {


     public static QueryRunResult queryTableSample(SQLDialect dialect, String connection, String catalog, String schema, String table, int limit,
                                                   final AuthCtx authCtx, String projectKey) throws Exception {
        SelectQueryBuilder qb = new SelectQueryBuilder();
        qb.from(catalog, schema, table, null);
        // The limit only shapes the generated SQL; the page size read in executeQuery stays fixed
        // at 200 whatever limit is passed.
        return executeQuery(connection,  qb.limit((long) limit).toSQL(dialect), authCtx, projectKey);
    }

    public static QueryRunResult executeQuery(final String connectionName, String sql, final AuthCtx authCtx
        , String projectKey) throws Exception {
            QueryRunResult res = null;
            QueryParams qp = new QueryParams();
            qp.connection = connectionName;
            qp.sql = sql;
            SQLConnectionProvider.SQLConnectionData connData = SQLConnectionProvider.getConnectionData_NT(authCtx, projectKey, connectionName);
            final SQLQueryRuntime sqr = new SQLQueryRuntime(qp, null, connData, authCtx, projectKey);
            // While the query runs, an abort of the enclosing future calls sqr.cancel().
            // Try-with-resources removes the hook before the catch and finally blocks run, so the
            // hook is gone before close is called.
            try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
                public void run() {
                    try {
                        sqr.cancel();
                    } catch (SQLException e) {
                        logger.error("Failed to cancel a query", e);
                    }
                }
            })) {
                sqr.init(0);
                res = sqr.getPage(0, 200, null);
                if (!res.success) {
                    // A non-success result becomes an exception carrying the driver message, so
                    // callers never receive a failed result from this method.
                    throw new RuntimeException(res.errorMessage);
                }
            } catch (Exception t) {
                logger.warn("Query failed", t);
                throw t;
            } finally {
                sqr.close(false, false);
            }
            // res is non-null here because every failure path above rethrows.
            logger.info("Query done totalRows="+res.totalRows);
            return res;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.sql.queryexecutor");
}
