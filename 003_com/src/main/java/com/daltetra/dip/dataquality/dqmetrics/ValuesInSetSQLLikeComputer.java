/*
 * Builds and reads the SQL queries that find column values lying outside a metric's allowed set,
 * for four query engines. Each nested computer accepts a dataset target, wraps the metric in a
 * never-mergeable run of its own engine type, and hands the work to the two shared static methods.
 * addAggregations limits the query to distinct non-null values not in the allowed list.
 * getAggregate then keeps the non-empty first-column values up to the metric's outlier cap and
 * serializes them with JSON.json. The four computers differ only in run type, in the dataset check
 * that guards them, and in the integer given to MetricComputation.
 */
package com.daltetra.dip.dataquality.dqmetrics;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.engines.HiveMetricsEngine;
import com.daltetra.dip.metrics.engines.ImpalaMetricsEngine;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.engines.MetricsQueryBuilder;
import com.daltetra.dip.metrics.engines.SQLMetricsEngine;
import com.daltetra.dip.metrics.engines.SparkMetricsEngine;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class ValuesInSetSQLLikeComputer {
    /**
     * Plain SQL variant, taken only when DatasetInspector reports the dataset as queryable through
     * SQL.
     */
    public static class ValuesInSetSQLComputer extends MetricComputer.SQLMetricsEngineComputer {

        @Override
        public String getProbeType() {
            return "temporary_metrics_probe";
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            // The cast to Dataset runs only after the target type is confirmed as DATASET, because
            // && short-circuits; any other target gets null, so this computer does not take the
            // metric.
            if (objectType == MetricTargetType.DATASET &&
                    DatasetInspector.isSQLAble(authCtx, (Dataset) object)) {
                // The run is marked never mergeable; addAggregations adds where clauses to the
                // whole query, which would also filter any other aggregation placed in it.
                return new SQLMetricsEngine.SQLMetricsEngineRun().neverMergeable().with(
                        new MetricComputation(probe, this, metric, 1)
                );
            }
            return null;
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect,
                                    SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            ValuesInSetSQLLikeComputer.addAggregations(computation, dialect, queryBuilder);
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            // The metric is cast to ValuesInSetMetric so its maxOutlierCount can cap the result; a
            // computation carrying another metric type fails here with ClassCastException.
            return ValuesInSetSQLLikeComputer.getAggregate(rs, ((ValuesInSetMetric)computation.metric).maxOutlierCount);
        }

    }


    public static class ValuesInSetImpalaComputer extends MetricComputer.ImpalaMetricsEngineComputer {

        @Override
        public String getProbeType() {
            return "temporary_metrics_probe";
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (objectType == MetricTargetType.DATASET &&
                    DatasetInspector.isHDFSDatasetOrHiveTableDataset((Dataset) object)) {
                return new ImpalaMetricsEngine.ImpalaMetricsEngineRun(null).neverMergeable().with(
                        new MetricComputation(probe, this, metric, 1)
                );
            }
            return null;
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect,
                                    SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            ValuesInSetSQLLikeComputer.addAggregations(computation, dialect, queryBuilder);
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return ValuesInSetSQLLikeComputer.getAggregate(rs, ((ValuesInSetMetric)computation.metric).maxOutlierCount);
        }

    }


    public static class ValuesInSetHiveComputer extends MetricComputer.HiveMetricsEngineComputer {

        @Override
        public String getProbeType() {
            return "temporary_metrics_probe";
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            // Same HDFS-or-Hive-table guard as the Impala computer; the two differ in run type and
            // in the integer given to MetricComputation (2 here, 1 there).
            if (objectType == MetricTargetType.DATASET &&
                    DatasetInspector.isHDFSDatasetOrHiveTableDataset((Dataset) object)) {
                return new HiveMetricsEngine.HiveMetricsEngineRun().neverMergeable().with(
                        new MetricComputation(probe, this, metric, 2)
                );
            }
            return null;
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect,
                                    SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            ValuesInSetSQLLikeComputer.addAggregations(computation, dialect, queryBuilder);
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return ValuesInSetSQLLikeComputer.getAggregate(rs, ((ValuesInSetMetric)computation.metric).maxOutlierCount);
        }
    }


    public static class ValuesInSetSparkComputer extends MetricComputer.SparkMetricsEngineComputer{

        @Override
        public String getProbeType() {
            return "temporary_metrics_probe";
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            // Only the target type is checked, so every dataset target is taken by this computer.
            if (objectType == MetricTargetType.DATASET ) {
                return new SparkMetricsEngine.SparkMetricsEngineRun().neverMergeable().with(
                        new MetricComputation(probe, this, metric, 3)
                );
            }
            return null;
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect,
                                    SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            ValuesInSetSQLLikeComputer.addAggregations(computation, dialect, queryBuilder);
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return ValuesInSetSQLLikeComputer.getAggregate(rs, ((ValuesInSetMetric)computation.metric).maxOutlierCount);
        }
    }


    /**
     * Allowed values are de-duplicated and stripped of null and empty strings before they go into
     * the IN list, so for values [a, a, "", null, b] the query gets NOT IN (a, b).
     */
    public static void addAggregations(MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder) throws Exception {

        final ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
        final ValuesInSetMetric metric = (ValuesInSetMetric)computation.metric;
        final List<String> valuesExceptEmpty = metric.values.stream().distinct().filter(s -> s != null && !s.isEmpty()).collect(Collectors.toList());
        // Null cells are excluded in every case, including when the allowed list is empty and no
        // IN filter follows.
        queryBuilder.where(ebf.col(metric.getColumn()).isnotnull());
        // With no usable allowed values no IN filter is added, so every distinct non-null value
        // comes back as an outlier.
        if (!valuesExceptEmpty.isEmpty()) {
            // The column is cast to a string of the dialect's default varchar length so it
            // compares against the string values in the list whatever the column's own type.
            queryBuilder.where(ebf.col(metric.getColumn()).castToString(dialect.getDefaultVarcharLen()).inList(valuesExceptEmpty).not());
        }
        // Selecting distinct values reports each outlier once; this method adds no limit, so the
        // cap is applied afterwards in getAggregate.
        queryBuilder.select(ebf.col(metric.getColumn()).distinct());
    }

    /**
     * Reads only the first column of each row. Null and empty cells are skipped, but
     * whitespace-only values are kept, unlike the stream computer, which skips blank values.
     */
    public static String getAggregate(QueryRunResult rs, int maxOutlierCount) throws Exception {
        List<String> outliers = new ArrayList<>();

        for (String[] row : rs.rows) {
            if (row[0] != null && ! row[0].isEmpty()) {
                outliers.add(row[0]);

                // The check runs after adding, so the list can hold maxOutlierCount + 1 values:
                // with a cap of 2 and rows a, b, c, d it returns [a, b, c]; with a cap of 0 one
                // value is kept.
                if (outliers.size() > maxOutlierCount) {
                    break;
                }
            }
        }

        return JSON.json(outliers);
    }
}
