/*
 * Returns global statistics for the request's dependent columns, consulting the column stats cache
 * before any SQL is run. The column names come from BasicStatsToSQL.determineDependentColumns with
 * true. A cache hit is returned directly and an empty column list yields null. Otherwise
 * GlobalStatsSQLExecutor is called synchronously on this thread, and its result is put into the
 * cache before being returned.
 */
package com.daltetra.dip.pivot.backend.sql.executors;

import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.queries.BasicStatsToSQL;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class GlobalStatsHybridExecutor implements Callable<BasicStatsBuilder.BasicStats> {

    private static final DKULogger logger = DKULogger.getLogger("dku.charts.sql.global_stats");
    private final Future<ColumnMapper> colMappingFuture;
    private final ExecutionContext ctx;

    public GlobalStatsHybridExecutor(ExecutionContext ctx, Future<ColumnMapper> colMappingFuture) {
        this.colMappingFuture = colMappingFuture;
        this.ctx = ctx;
    }

    @Override
    public BasicStatsBuilder.BasicStats call() throws Exception {
        logger.debug("Starting task: Global stats");
        try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Computing global column statistics...")) {
            List<String> bsCols = new ArrayList<>();
            for (AxisDef def : BasicStatsToSQL.determineDependentColumns(ctx.req, true)) {
                bsCols.add(def.column);
            }

            // The cache is queried before the empty check, so an empty column list can still
            // return cached stats if the cache has an entry for it.
            BasicStatsBuilder.BasicStats stats = ctx.cache.columnsStatsCache.get(bsCols);
            if (stats != null) {
                logger.info("Computed global column stats from cache");
                return stats;
            }

            // With no dependent columns, no query is run, and callers receive null instead of
            // empty stats.
            if (bsCols.isEmpty()) {
                return null;
            }

            GlobalStatsSQLExecutor sqlStatsExecutor = new GlobalStatsSQLExecutor(ctx, colMappingFuture);
            // Runs on the current thread rather than the pool, so this task blocks until the SQL
            // query finishes.
            stats = sqlStatsExecutor.call();
            // The stats are stored without the column list, so any later lookup by the same
            // columns depends on how the cache keys the stats it receives.
            ctx.cache.columnsStatsCache.put(stats);
            return stats;
        } finally {
            logger.debug("Done task: Global stats");
        }
    }
}
