/*
 * Runs one SQL query that computes basic column statistics and parses its result set into a
 * BasicStats. It first blocks on the column-mapping future, then borrows a connection from the
 * context's pool and builds the query plan from the input table, request and mapping. It executes
 * the query and hands the same plan to BasicStatsBuilder, so parsing follows the columns that were
 * generated.
 */
package com.daltetra.dip.pivot.backend.sql.executors;

import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.queries.BasicStatsToSQL;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.pivot.backend.sql.utils.ConnectionPool;
import com.daltetra.dip.utils.DKULogger;

import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class BasicStatsSQLExecutor implements Callable<BasicStatsBuilder.BasicStats> {
	private Future<ColumnMapper> colMappingFuture;
	private ExecutionContext ctx;
	private final Future<BasicStatsBuilder.BasicStats> globalStatsFuture;
	
	public BasicStatsSQLExecutor(ExecutionContext ctx, Future<ColumnMapper> colMappingFuture, Future<BasicStatsBuilder.BasicStats> globalStatsFuture) {
		this.colMappingFuture = colMappingFuture;
		this.ctx = ctx;
		this.globalStatsFuture = globalStatsFuture;
	}
	
	@Override
	public BasicStatsBuilder.BasicStats call() throws Exception {
		// Waiting here, before a pooled connection is taken, means no connection is held while
		// column types are still being detected.
		ColumnMapper colMapping = colMappingFuture.get();

	    BasicStatsBuilder.BasicStats stats;
		try (ConnectionPool.PooledConnection connection = ctx.sqlPool.get()) {
			
			BasicStatsToSQL basicStatsToSQL = new BasicStatsToSQL(ctx.input, ctx.req, colMapping);
			BasicStatsToSQL.BasicStatsQueryContext plan = basicStatsToSQL.buildQuery(globalStatsFuture);
			
			try (ConnectionPool.ManagedStatement stmt = connection.getStatement();
					FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
				String sql = plan.query.toSQL();
				logger.info("Running SQL query for gathering basic stats:\n" + sql);
				SqlExecutionHelper.execute(connection, stmt, sql, false);
				BasicStatsBuilder builder = new BasicStatsBuilder();
				try (ResultSet rs = stmt.get().getResultSet()) {
					stats = builder.parseResponse(plan, rs);
				}
			}
		}
		return stats;
	}

	private static DKULogger logger = DKULogger.getLogger("dku.charts.sql.basic_stats");
}
