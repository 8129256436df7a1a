/*
 * Builds database-side aggregations that count rows outside the hard and soft ranges, with one
 * computer each for the SQL, Impala, Hive and Spark engines. Each computer's handles declines by
 * returning null unless the target is a dataset the engine can query and the column exists with a
 * numeric type; otherwise it creates a computation with a fresh session. addAggregations then
 * appends two summed CASE columns to the shared select and records their positions in that
 * session. getAggregate later reads those positions from the first result row, so it depends on
 * addAggregations having run on the same computation. All four computers delegate to the same two
 * static helpers.
 */
package com.daltetra.dip.dataquality.dqmetrics;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataquality.rules.AbstractColumnsInRangeRule;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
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
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Abstract with a private constructor, so it is never instantiated; it only groups the static
 * helpers and the nested engine computers.
 */
public abstract class ValuesInRangeSQLLikeComputer {
	
	/**
	 * Per-computation state: offsets receives the hard-count select index first and the soft-count
	 * index second.
	 */
	public static class ValuesInRangeSQLLikeComputerSession {
		public List<Integer> offsets = Lists.newArrayList();
	}
	
	private ValuesInRangeSQLLikeComputer() {}
	
	public static void addAggregations(MetricComputation computation, SelectQueryBuilder queryBuilder) throws Exception   {
		ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
		SelectQueryBuilder.SelectRefBuilder ref = null;
		
		// This cast relies on the session that handles installed on the computation.
		ValuesInRangeSQLLikeComputerSession session = (ValuesInRangeSQLLikeComputerSession)computation.session;
		ValuesInRangeMetric metric = (ValuesInRangeMetric) computation.metric;
		
		String columnName = metric.getColumn();

		// When no condition is returned, the else branch selects a constant zero instead, so both
		// counts still take a slot and the offsets list always ends with two entries.
		Optional<ExpressionBuilder> hardCondition = AbstractColumnsInRangeRule.buildViolationCondition(
				ebf, 
				columnName, 
				metric.minimumEnabled, 
				metric.minimum, 
				metric.maximumEnabled, 
				metric.maximum);
		if(hardCondition.isPresent()) {
			// Adds 1 per violating row and 0 otherwise, then sums. For example, values 5, 12 and
			// 20 with maximum 10 give 0+1+1 = 2. The BIGINT cast keeps the result parseable as a
			// long.
			ExpressionBuilder hardCaseExpr = ebf.caseWhen(hardCondition.get(), 
					ebf.cst(1),
					ebf.cst(0));
			ref = queryBuilder.select(hardCaseExpr.sum().cast(Type.BIGINT));
		} else {
			ref = queryBuilder.select(ebf.cst(0).cast(Type.BIGINT));
		}
		
		// Recorded right after each select so the index matches its column; getAggregate subtracts
		// one from it, treating it as 1-based.
		session.offsets.add(ref.getIndex());
		
		Optional<ExpressionBuilder> softCondition = AbstractColumnsInRangeRule.buildViolationCondition(
				ebf, 
				columnName, 
				metric.softMinimumEnabled, 
				metric.softMinimum, 
				metric.softMaximumEnabled, 
				metric.softMaximum);
		if(softCondition.isPresent()) {
			ExpressionBuilder softCaseExpr = ebf.caseWhen(softCondition.get(), 
					ebf.cst(1), 
					ebf.cst(0));
			ref = queryBuilder.select(softCaseExpr.sum().cast(Type.BIGINT));
		} else {
			ref = queryBuilder.select(ebf.cst(0).cast(Type.BIGINT));
		}
		
		session.offsets.add(ref.getIndex());
	}
	
	public static String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception   {
		Map<String, Long> counts = new HashMap<>();
		// Both counts default to zero. That default is returned when there are no rows, when the
		// offsets are not exactly two, when the row is too short, or when parsing fails.
		counts.put("hard",  0l);
		counts.put("soft", 0l);
		
		ValuesInRangeSQLLikeComputerSession session = (ValuesInRangeSQLLikeComputerSession)computation.session;
		// A size other than two means addAggregations did not record both columns for this
		// computation.
		if(rs.rows.isEmpty() || session.offsets.size() !=  2) {
			return JSON.json(counts);
		}
		String[] row = rs.rows.get(0);
		// For example, offsets [3, 4] read row[2] for hard and row[3] for soft.
		int hardCountPosition = session.offsets.get(0) - 1;
		int softCountPosition = session.offsets.get(1) - 1;
		
		if(row.length > Math.max(hardCountPosition, softCountPosition)) {
			// The hard value is stored before the soft one is parsed. If only the soft value fails
			// to parse, hard keeps its parsed count and soft stays 0.
			try {
				counts.put("hard",  Long.parseLong(row[hardCountPosition]));
				counts.put("soft", Long.parseLong(row[softCountPosition]));
			} catch (NumberFormatException e) {				
			}
		}

		return JSON.json(counts);
	}
	
	/**
	 * Accepts only datasets that DatasetInspector reports as SQL-able.
	 */
	public static class ValuesInRangeSQLComputer extends MetricComputer.SQLMetricsEngineComputer {

		@Override public String getProbeType() {
			return "temporary_metrics_probe";
		}
		
		@Override
		public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target, MetricTargetType targetType, Partition partition) {
			// Returning null declines this target, leaving the metric to the other listed
			// computers, such as the stream computer, which accepts any target.
			if (targetType != MetricTargetType.DATASET) {
				return null;
			}
			if(!DatasetInspector.isSQLAble(authCtx, (Dataset)target)) {
				return null;
			}
    		MetricComputation computation = new MetricComputation(probe, this, metric, 1.0d);
    		// A fresh session per computation keeps each metric's offsets apart when several
    		// metrics add columns to one query.
    		computation.session = new ValuesInRangeSQLLikeComputerSession();
			ValuesInRangeMetric valuesInRangeMetric = (ValuesInRangeMetric) metric;
            Dataset dataset = (Dataset) target;
    		// The column is looked up by the metric's name. A missing or non-numeric column
    		// declines the target, because the CASE condition compares numbers.
    		SchemaColumn column = dataset.getSchema().getColumn(valuesInRangeMetric.getColumn());
    		if(column == null || !column.getType().isNumeric()) {
    			return null;
    		}
			return new SQLMetricsEngine.SQLMetricsEngineRun().with(computation);
		}

		
		@Override
		public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
			ValuesInRangeSQLLikeComputer.addAggregations(computation, queryBuilder);
		}

		@Override
		public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
			return ValuesInRangeSQLLikeComputer.getAggregate(rs, computation);
		}
	}
	
	/**
	 * Accepts HDFS datasets or Hive-table datasets, and needs a numeric column like the SQL
	 * computer.
	 */
	public static class ValuesInRangeImpalaComputer extends MetricComputer.ImpalaMetricsEngineComputer {

		@Override public String getProbeType() {
			return "temporary_metrics_probe";
		}
		
		@Override
		public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target, MetricTargetType targetType, Partition partition) {
			if (targetType != MetricTargetType.DATASET) {
				return null;
			}
			if(!DatasetInspector.isHDFSDatasetOrHiveTableDataset((Dataset)target)) {
				return null;
			}
    		MetricComputation computation = new MetricComputation(probe, this, metric, 1.0d);
    		computation.session = new ValuesInRangeSQLLikeComputerSession();
			ValuesInRangeMetric valuesInRangeMetric = (ValuesInRangeMetric) metric;
            Dataset dataset = (Dataset) target;
    		SchemaColumn column = dataset.getSchema().getColumn(valuesInRangeMetric.getColumn());
    		if(column == null || !column.getType().isNumeric()) {
    			return null;
    		}
			// Builds the Impala run with a null constructor argument.
			return new ImpalaMetricsEngine.ImpalaMetricsEngineRun(null).with(computation);
		}
		
		@Override
		public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
			ValuesInRangeSQLLikeComputer.addAggregations(computation, queryBuilder);
		}

		@Override
		public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
			return ValuesInRangeSQLLikeComputer.getAggregate(rs, computation);
		}
	}
	
	/**
	 * Uses the same dataset filter as the Impala computer, differing only in the engine run it
	 * returns and the value passed to MetricComputation.
	 */
	public static class ValuesInRangeHiveComputer extends MetricComputer.HiveMetricsEngineComputer {

		@Override public String getProbeType() {
			return "temporary_metrics_probe";
		}
		
		@Override
		public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target, MetricTargetType targetType, Partition partition) {
			if (targetType != MetricTargetType.DATASET) {
				return null;
			}
			if(!DatasetInspector.isHDFSDatasetOrHiveTableDataset((Dataset)target)) {
				return null;
			}
    		MetricComputation computation = new MetricComputation(probe, this, metric, 2.0d);
    		computation.session = new ValuesInRangeSQLLikeComputerSession();
			ValuesInRangeMetric valuesInRangeMetric = (ValuesInRangeMetric) metric;
            Dataset dataset = (Dataset) target;
    		SchemaColumn column = dataset.getSchema().getColumn(valuesInRangeMetric.getColumn());
    		if(column == null || !column.getType().isNumeric()) {
    			return null;
    		}
			return new HiveMetricsEngine.HiveMetricsEngineRun().with(computation);
		}
		
		@Override
		public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
			ValuesInRangeSQLLikeComputer.addAggregations(computation, queryBuilder);
		}

		@Override
		public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
			return ValuesInRangeSQLLikeComputer.getAggregate(rs, computation);
		}
	}

	
	
	/**
	 * Applies no dataset-kind filter; only the target type and the numeric-column check can make
	 * it decline.
	 */
	public static class ValuesInRangeSparkComputer extends MetricComputer.SparkMetricsEngineComputer {

		@Override public String getProbeType() {
			return "temporary_metrics_probe";
		}
		
		@Override
		public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target, MetricTargetType targetType, Partition partition) {
			if (targetType != MetricTargetType.DATASET) {
				return null;
			}
    		MetricComputation computation = new MetricComputation(probe, this, metric, 3.0d);
    		computation.session = new ValuesInRangeSQLLikeComputerSession();
			ValuesInRangeMetric valuesInRangeMetric = (ValuesInRangeMetric) metric;
            Dataset dataset = (Dataset) target;
    		SchemaColumn column = dataset.getSchema().getColumn(valuesInRangeMetric.getColumn());
    		if(column == null || !column.getType().isNumeric()) {
    			return null;
    		}
			return new SparkMetricsEngine.SparkMetricsEngineRun().with(computation);
		}
		
		@Override
		public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
			ValuesInRangeSQLLikeComputer.addAggregations(computation, queryBuilder);
		}

		@Override
		public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
			return ValuesInRangeSQLLikeComputer.getAggregate(rs, computation);
		}
	}
}
