/*
 * Runs the SQL query that gathers global statistics for the request. It waits for the column
 * mapping and builds the base plan from BasicStatsToSQL. It then adds an aggregate for each
 * dependent column that the plan does not already cover. The query runs on a pooled connection,
 * and BasicStatsBuilder parses the result set against the same plan, so the added fields appear in
 * the returned stats.
 */
package com.daltetra.dip.pivot.backend.sql.executors;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.queries.BasicStatsToSQL;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.pivot.backend.sql.utils.ConnectionPool;
import com.daltetra.dip.utils.DKULogger;

import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class GlobalStatsSQLExecutor implements Callable<BasicStatsBuilder.BasicStats> {

    private final Future<ColumnMapper> colMappingFuture;
    private final ExecutionContext ctx;

    public GlobalStatsSQLExecutor(ExecutionContext ctx, Future<ColumnMapper> colMappingFuture) {
        this.colMappingFuture = colMappingFuture;
        this.ctx = ctx;
    }

    @Override
    public BasicStatsBuilder.BasicStats call() throws Exception {
        // Blocks until the column mapping is ready, because building the SQL needs it.
        ColumnMapper colMapping = colMappingFuture.get();
        try (ConnectionPool.PooledConnection connection = ctx.sqlPool.get()) {
            // Build the stats query, adding every dependent column not yet aggregated
            BasicStatsToSQL basicStatsToSQL = new BasicStatsToSQL(ctx.input, ctx.req, colMapping);
            BasicStatsToSQL.BasicStatsQueryContext plan = basicStatsToSQL.buildQuery(false, null);
            for (AxisDef col : BasicStatsToSQL.determineDependentColumns(ctx.req, true)) {
                // Checking the existing fields first means each column is aggregated at most once,
                // even if it is both in the base plan and a dependent column.
                if (!plan.fields.containsKey(col.column)) {
                    plan.fields.put(col.column, basicStatsToSQL.aggregateColumn(plan.query, col));
                    // Only set when at least one column had to be added; otherwise the flag keeps
                    // whatever buildQuery gave it.
                    plan.requiredByPivot = true;
                }
            }
            try (ConnectionPool.ManagedStatement stmt = connection.getStatement()) {
                String sql = plan.query.toSQL();
                logger.info("Running SQL query for gathering global stats:\n" + sql);
                stmt.get().execute(sql);
                BasicStatsBuilder builder = new BasicStatsBuilder();
                try (ResultSet rs = stmt.get().getResultSet()) {
                    // The parser receives the plan so it can map the result columns back to the
                    // fields registered above.
                    return builder.parseResponse(plan, rs);
                }
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.charts.sql.global_stats");
}
