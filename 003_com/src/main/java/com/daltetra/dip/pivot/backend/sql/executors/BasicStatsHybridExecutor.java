/*
 * Produces the basic column statistics for the current request. It serves them from the context's
 * basic-stats cache when an entry exists. Otherwise it runs BasicStatsSQLExecutor inline on the
 * calling thread and stores the result in the cache. The column-mapping and global-stats futures
 * are only passed through to the SQL executor, so a cache hit never waits on them.
 */
package com.daltetra.dip.pivot.backend.sql.executors;

import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.queries.BasicStatsToSQL;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class BasicStatsHybridExecutor implements Callable<BasicStatsBuilder.BasicStats> {
	private static DKULogger logger = DKULogger.getLogger("dku.charts.sql.basic_stats");
	
	private Future<ColumnMapper> colMappingFuture;
	private ExecutionContext ctx;
	private final Future<BasicStatsBuilder.BasicStats> globalStatsFuture;
	
	public BasicStatsHybridExecutor(ExecutionContext ctx, Future<ColumnMapper> colMappingFuture, Future<BasicStatsBuilder.BasicStats> globalStatsFuture) {
		this.colMappingFuture = colMappingFuture;
		this.ctx = ctx;
		this.globalStatsFuture = globalStatsFuture;
	}
	
	@Override
	public BasicStatsBuilder.BasicStats call() throws Exception {
		logger.debug("Starting task: Basic stats");
		try {
			// The progress state is pushed for the whole computation and closed by
			// try-with-resources, including on the early return from the cache.
			try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Computing basic column statistics...")) {
				List<AxisDef> columnDefinitions = BasicStatsToSQL.determineDependentColumns(ctx.req);
	            // The lookup is keyed by the request filters together with the axis definitions
	            // that the statistics depend on.
	            BasicStatsBuilder.BasicStats stats = ctx.cache.basicStatsCache.get(ctx.req.filters, columnDefinitions);
	            if (stats != null) {
	                logger.info("Computed basic column stats from cache");
	                return stats;
	            }
				
				BasicStatsSQLExecutor sqlStatsExecutor = new BasicStatsSQLExecutor(ctx, colMappingFuture, globalStatsFuture);
				stats = sqlStatsExecutor.call();
				
	            ctx.cache.basicStatsCache.put(ctx.req.filters, stats);
	            return stats;
			}
		} finally {
			logger.debug("Done task: Basic stats");
		}
	}
}
