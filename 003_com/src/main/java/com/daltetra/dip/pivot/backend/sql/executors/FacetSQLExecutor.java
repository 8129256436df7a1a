/*
 * Computes one filter facet with SQL. call waits for the column mapping, then builds the facet
 * query from the input, the other filters and this filter. It runs the query on a pooled
 * connection that is released when call returns or throws. The facet is built from the result set,
 * together with this column's basic stats when stats were given. When the filter has
 * allValuesInSample set, a second query of non-relevant values runs on the same connection and is
 * merged in. Discrete values missing from the facet are added with zero counts; range facets get
 * their min and max widened. While each statement runs, an abort hook that cancels it is pushed.
 */
package com.daltetra.dip.pivot.backend.sql.executors;

import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.builders.FacetBuilder;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.pivot.backend.sql.queries.FacetToSQL;
import com.daltetra.dip.pivot.backend.sql.utils.ConnectionPool;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.utils.DKULogger;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class FacetSQLExecutor implements Callable<FilterFacet> {

    private ExecutionContext ctx;
    private Future<ColumnMapper> colMappingFuture;
    private List<RowFilter> otherFilters;
    /**
     * Zero-based position of the filter in the request; passed to FacetBuilder and logged
     * one-based.
     */
    private int atIndex;
    /**
     * May be null, in which case the builder receives no column stats.
     */
    private BasicStatsBuilder.BasicStats basicStats;
    private RowFilter rf;

    public FacetSQLExecutor(ExecutionContext ctx,
            Future<ColumnMapper> colMappingFuture,
            RowFilter rf,
            List<RowFilter> otherFilters,
            int atIndex,
            BasicStatsBuilder.BasicStats basicStats) {
        this.ctx = ctx;
        this.colMappingFuture = colMappingFuture;
        this.rf = rf;
        this.otherFilters = otherFilters;
        this.atIndex = atIndex;
        this.basicStats = basicStats;
    }

    @Override
    public FilterFacet call() throws Exception {

        // The facet query depends on the column mapping, so wait for it first
        ColumnMapper colMapping = colMappingFuture.get();

        // The same FacetToSQL instance supplies both the facet query and the non-relevant values
        // query, so both are derived from the same filters and mapping.
        FacetToSQL facetToSQL = new FacetToSQL(ctx.input, otherFilters, rf, colMapping);

        // We can now run the query on the SQL database
        try (ConnectionPool.PooledConnection connection = ctx.sqlPool.get()) {
            FilterFacet ff = getFilterFacet(facetToSQL, connection);

            // Without this flag the facet holds only the values returned by the main query.
            if (rf.allValuesInSample) {
                applyNonRelevantValuesToFilterFacet(ff, facetToSQL, connection);
            }
            return ff;
        }
    }

    private FilterFacet getFilterFacet(FacetToSQL facetToSQL, ConnectionPool.PooledConnection connection) throws Exception {
        String query = facetToSQL.buildQuery();

        // Logs the one-based number, so atIndex 0 is reported as facet 1.
        logger.info("Runnning SQL query for computing facet " + (atIndex + 1) + ":\n" + query);

        FilterFacet ff;

        // Resources close in reverse order, so the abort hook is popped before the statement is
        // closed; while it is pushed, an abort calls stmt.cancel.
        try (ConnectionPool.ManagedStatement stmt = connection.getStatement();
             FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
            SqlExecutionHelper.execute(connection, stmt, query, true);
            try (ResultSet rs = stmt.get().getResultSet()) {
                FacetBuilder builder = new FacetBuilder(atIndex, rf);

                // The builder gets null column stats when basicStats is null; otherwise it gets
                // the entry for rf.column.
                ff = builder.fromResultSet(rs, basicStats != null ? basicStats.columnStats.get(rf.column) : null);
            }
            logger.debug("Statement done");
        }

        return ff;
    }

    /*  Runs the non-relevant values query, if any, and merges its result into the facet:
        discrete values missing from the facet are added with a zero count, while
        numerical and date range facets get their min/max widened.
     */
    private void applyNonRelevantValuesToFilterFacet(FilterFacet filterFacet,
        FacetToSQL facetToSQL, ConnectionPool.PooledConnection connection) throws Exception {
        String nonRelevantValuesQuery = facetToSQL.buildNonRelevantValuesQuery();
        // A null query means there is nothing to merge, and the facet is left exactly as the main
        // query built it.
        if (nonRelevantValuesQuery != null) {
            try (ConnectionPool.ManagedStatement stmt = connection.getStatement();
                    FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
                SqlExecutionHelper.execute(connection, stmt, nonRelevantValuesQuery, true);
                try (ResultSet rs = stmt.get().getResultSet()) {
                    FacetBuilder builder = new FacetBuilder(atIndex, rf);

                    FilterFacet nonRelevantValuesFilterFacet = builder.fromResultSet(rs, basicStats != null ? basicStats.columnStats.get(rf.column) : null);

                    // ALPHANUM columns, and DATE columns whose filter type is neither RELATIVE nor
                    // RANGE, are merged as value lists. NUMERICAL columns and RELATIVE or RANGE
                    // dates are merged as min/max. Any other column type leaves the facet
                    // unchanged.
                    if (rf.columnType == AxisDef.Type.ALPHANUM || (
                            rf.columnType == AxisDef.Type.DATE && rf.dateFilterType != ChartFilter.DateFilterType.RELATIVE && rf.dateFilterType != ChartFilter.DateFilterType.RANGE)) {
                        applyNonRelevantValuesToAlphanumericalFilterFacet(filterFacet, nonRelevantValuesFilterFacet);
                    } else if (rf.columnType == AxisDef.Type.NUMERICAL || rf.columnType == AxisDef.Type.DATE) {
                        applyNonRelevantValuesToNumericalFilterFacet(filterFacet, nonRelevantValuesFilterFacet);
                    }
                }
            }
        }
    }

    private void applyNonRelevantValuesToAlphanumericalFilterFacet(FilterFacet ff,
            FilterFacet nonRelevantValuesFilterFacet) {
        // Ids are collected into a set, so each value from the second facet is checked in constant
        // time; values already present keep their original counts.
        HashSet<String> ffValueIds = new HashSet<>();
        for (int i = 0; i < ff.values.size(); i++) {
            ffValueIds.add(ff.values.get(i).id);
        }
        for (int i = 0; i < nonRelevantValuesFilterFacet.values.size(); i++) {
            FilterFacet.Val val = nonRelevantValuesFilterFacet.values.get(i);
            // Example: the facet holds A(5) and B(2), and the non-relevant facet holds B and C;
            // only C is appended, with count 0, giving A(5), B(2), C(0).
            if (!ffValueIds.contains(val.id)) {
                // The Val object from the second facet is mutated and reused rather than copied,
                // and it is appended after the existing values.
                val.count = 0L;
                ff.values.add(val);
            }
        }
    }

    private void applyNonRelevantValuesToNumericalFilterFacet(FilterFacet ff,
            FilterFacet nonRelevantValuesFilterFacet) {
        // Example: a facet range of 10..20 merged with a non-relevant range of 3..15 becomes
        // 3..20; the range can only grow, never shrink.
        ff.minValue = Math.min(nonRelevantValuesFilterFacet.minValue, ff.minValue);
        ff.maxValue = Math.max(nonRelevantValuesFilterFacet.maxValue, ff.maxValue);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.charts.sql.facets");
}
