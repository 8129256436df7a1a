/*
 * Computes metrics for one dataset column by running SQL over a JDBC connection. Runs carry their
 * column, so only runs on the same column can be merged into one query. After setupConnection
 * fills the connection and dialect, buildQuery hands the computations to ColumnMetricsQueryBuilder
 * with this engine as context. getAggregates then streams the result rows into each computation's
 * aggregation object and reads one value back per metric.
 */
package com.daltetra.dip.metrics.engines;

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

public class SQLColumnMetricsEngine extends JdbcEngine implements ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderEngine {

    /**
     * Scheduling unit for this engine; the column it carries is part of its merge key.
     */
    public static class SQLColumnMetricsEngineRun extends MetricsEngineRun {
        public final String column;

        public SQLColumnMetricsEngineRun(String column) {
            super(MetricsEngineDesc.SQLColumnMetricsEngine);
            this.column = column;
        }


        public SQLColumnMetricsEngineRun(String column, double cost, List<MetricComputation> computations, int pass) {
            super(MetricsEngineDesc.SQLColumnMetricsEngine, cost, computations, pass);
            this.column = column;
        }
        /**
         * The subset keeps the column and the pass, so splitting a run never moves computations to
         * another column or pass.
         */
        protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
            return new SQLColumnMetricsEngineRun(this.column, cost, computations, this.pass);
        }

        public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {
            // Because of &&, the cast runs only after the base merge check has passed; equal
            // column names are required on top of it.
            return super.canMergeWith(other, pendingComputationCount) && this.column.equals(((SQLColumnMetricsEngineRun) other).column);
        }
    }

    public SQLColumnMetricsEngine(Dataset dataset, Partition partition, SQLMetricsEngineConfig config) {
        super(dataset, partition);
    }

    @Override
    public void setupConnection(AuthCtx authCtx) throws IOException, SQLException, DKUSecurityException {
        // The dialect is read from the connection data, so these two assignments must stay in this
        // order.
        connectionData = DatasetInspector.getSQLConnectionForSQLAbleDatasetOrHive(authCtx, dataset);
        dialect = connectionData.getDialect();
    }

    @Override
    public QueryBunch buildQuery(AuthCtx authCtx, List<MetricComputation> computations, Map<String, String> alreadyComputed) throws Exception {
        ColumnMetricsQueryBuilder builder = new ColumnMetricsQueryBuilder();
        return builder.buildQuery(authCtx, this, computations);
    }

    @Override
    public Map<Metric, String> getAggregates(QueryRunResult res, List<MetricComputation> computations)
            throws Exception {
        // Rows are fed one at a time. The loop stops at the first row after which no computer asks
        // for more, so a computer that only needs the first row can end the scan early.
        for (String[] row : res.rows) {
            boolean more = false;
            for (MetricComputation computation : computations) {
                ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation computer = (ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation) computation.computer;
                // The non-short-circuit |= makes every computer see every row read, even once one
                // of them has already asked for more.
                more |= computer.handleResult(res.columns, row, computation);
            }
            if (!more) {
                break;
            }
        }

        Map<Metric, String> metricsValues = Maps.newHashMap();
        // Each computation contributes exactly one entry. If two computations share a metric, the
        // later one overwrites the earlier.
        for (int i = 0; i < computations.size(); i++) {
            MetricComputation computation = computations.get(i);

            ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation computer = (ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation) computation.computer;
            metricsValues.put(computation.metric, computer.getAggregate(computation));
        }

        return metricsValues;
    }
}
