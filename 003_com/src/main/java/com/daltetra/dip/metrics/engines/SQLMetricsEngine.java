/*
 * Computes metrics on SQL datasets, or through Hive, by building one query for a batch of
 * computations and reading each metric back from the query result. The run class decides which
 * computations may share a query. Two runs merge only when the base check passes, the filters and
 * window-function flags match, neither run is marked never mergeable, and the merged count stays
 * within a configurable cap. The engine takes its filter from the run it was built for, opens the
 * connection and dialect in setupConnection, leaves the query text to MetricsQueryBuilder, and
 * maps each result through its computation's aggregation computer.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SQLMetricsEngine extends JdbcEngine implements MetricsQueryBuilder.MetricsQueryBuilderEngine {

    /**
     * The filter, the window-function flag and the never-mergeable mark must be copied into
     * subsets and compared when merging, because buildQuery applies one filter to all
     * computations of the run.
     */
    public static class SQLMetricsEngineRun extends MetricsEngineRun {
        private String filter;
        private boolean usesWindowFunctionAsAggregate;
        private boolean neverMergeable;

        public SQLMetricsEngineRun() {
            super(MetricsEngineDesc.SQLMetricsEngine);
        }

        public SQLMetricsEngineRun(double cost, List<MetricComputation> computations, int pass) {
            super(MetricsEngineDesc.SQLMetricsEngine, cost, computations, pass);
        }

        public SQLMetricsEngineRun withUsesWindowFunctionAsAggregate(boolean usesWindowFunctionAsAggregate) {
            this.usesWindowFunctionAsAggregate = usesWindowFunctionAsAggregate;
            return this;
        }

        public SQLMetricsEngineRun withFilter(String filter) {
            this.filter = filter;
            return this;
        }

        /**
         * The run keeps its computations to itself: it merges with no other run.
         */
        public SQLMetricsEngineRun neverMergeable() {
            this.neverMergeable = true;
            return this;
        }

        @Override
        protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
            // The pass number carries over as well, so a subset stays in the same pass as the run
            // it came from.
            SQLMetricsEngineRun ret = new SQLMetricsEngineRun(cost, computations, pass)
                    .withFilter(filter)
                    .withUsesWindowFunctionAsAggregate(usesWindowFunctionAsAggregate);
            ret.neverMergeable = neverMergeable;
            return ret;
        }

        @Override
        public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {
            if (!super.canMergeWith(other, pendingComputationCount)) return false;
            if (!(other instanceof SQLMetricsEngineRun)) return false;
            SQLMetricsEngineRun otherRun = (SQLMetricsEngineRun)other;
            // A mark on either side is enough to stop the merge.
            if (this.neverMergeable || otherRun.neverMergeable) return false;
            // StringUtils.equals accepts nulls: two runs without a filter can merge, but a null
            // filter and an empty filter do not match.
            if (!StringUtils.equals(this.filter, otherRun.filter)) return false;
            if (!(this.usesWindowFunctionAsAggregate == otherRun.usesWindowFunctionAsAggregate)) return false;
            // The cap is read from the application parameters on every check and is 500 when the
            // parameter is not set.
            int maxComputationCount = DKUApp.getParams().getIntParam("dku.metricsEngine.sql.maxMetricsPerRun", 500);
            return countAfterMergeStaysBelow(other, maxComputationCount);
        }
    }

    public final String filter;

    public SQLMetricsEngine(MetricsEngineRun engineRun, Dataset dataset, Partition partition, SQLMetricsEngineConfig config) {
        super(dataset, partition);
        // The run must be an SQLMetricsEngineRun; any other run type throws ClassCastException
        // here.
        this.filter = ((SQLMetricsEngineRun)engineRun).filter;
    }

    @Override
    public void setupConnection(AuthCtx authCtx) throws IOException, SQLException, DKUSecurityException {
        // Sets the inherited connection and dialect fields from the dataset, with the caller's
        // authorization.
        connectionData = DatasetInspector.getSQLConnectionForSQLAbleDatasetOrHive(authCtx, dataset);
        dialect = connectionData.getDialect();
    }

    @Override
    public QueryBunch buildQuery(AuthCtx authCtx, List<MetricComputation> computations, Map<String, String> alreadyComputed) throws Exception {
        MetricsQueryBuilder builder = new MetricsQueryBuilder();
        // One filter is applied to every computation in the batch, which is why runs with
        // different filters are never merged.
        QueryBunch queryBunch = builder.buildQuery(authCtx, this, computations, alreadyComputed, filter);
        return queryBunch;
    }

    @Override
    public Map<Metric,String> getAggregates(QueryRunResult rs, List<MetricComputation> computations) throws Exception {
        Map<Metric,String> metricsValues = Maps.newHashMap();
        // Every computer must be a MetricsQueryBuilderAggregation. Each value is read from the
        // same result and keyed by the computation's metric, so a later computation with an equal
        // metric replaces the earlier value.
        for (int i = 0; i < computations.size(); ++i) {
            MetricComputation computation = computations.get(i);
            MetricsQueryBuilder.MetricsQueryBuilderAggregation computer = (MetricsQueryBuilder.MetricsQueryBuilderAggregation)computation.computer;
            metricsValues.put(computation.metric, computer.getAggregate(rs, computation));
        }
        return metricsValues;
    }

}
