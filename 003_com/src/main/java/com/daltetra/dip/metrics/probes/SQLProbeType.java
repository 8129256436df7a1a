/*
 * Defines the "sql_query" probe type, which turns user-written SQL into metrics on a dataset.
 * getMetricsToCompute builds SQLMetric objects named after the probe, and SQLMetricSerializer
 * converts their ids to and from 3- or 4-part form. getComputers returns one pair of computers for
 * each of the SQL, Hive, Impala and Spark engines. The query computer runs the whole code as a
 * query when singleAggregate is false. The aggregate computer adds the code as one select
 * expression when it is true, through a shared SQLProbeMetricsEngineComputer. That computer stores
 * the select position in the computation's session during addAggregations and reads it back in
 * getAggregate, so the two calls must happen in that order.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.input.formats.csv.CSVDeserializer;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.engines.HiveMetricsEngine;
import com.daltetra.dip.metrics.engines.HiveProbeEngine;
import com.daltetra.dip.metrics.engines.ImpalaMetricsEngine;
import com.daltetra.dip.metrics.engines.ImpalaProbeEngine;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.engines.MetricsQueryBuilder;
import com.daltetra.dip.metrics.engines.SQLMetricsEngine;
import com.daltetra.dip.metrics.engines.SQLProbeEngine;
import com.daltetra.dip.metrics.engines.SparkMetricsEngine;
import com.daltetra.dip.metrics.engines.SparkProbeEngine;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.log4j.Logger;

/**
 * Probe type for custom SQL; as a MetricBuilder it rebuilds SQLMetric objects from a name and type
 * through build, always with a null column.
 */
public class SQLProbeType extends ProbeType implements MetricBuilder {
    /**
     * First part of every SQL metric id; deserializeMetric rejects ids whose first part differs.
     */
    public static final String TYPE = "sql_query";
    private static Logger logger = Logger.getLogger("dku.datasets.metrics.sql");

    /**
     * Settings of one SQL probe. code is either a full query or, when singleAggregate is set, a
     * single select expression. With perColumn it may hold a ${column} placeholder that is filled
     * with each entry of columns.
     */
    public static class SQLProbeConfiguration implements ProbeConfiguration {
        public String code;
        public boolean canRunOnImpala;
        
        /**
         * Both flags must be true for one metric per column; any other combination yields at most
         * one metric whose column is learned from the query output.
         */
        public boolean singleAggregate = false;
        public boolean perColumn = false;
        /**
         * Read by listSelectableMetrics to mark hints active, by getMetricsToCompute to emit one
         * metric per entry, and replaced wholesale by buildFullConfiguration.
         */
        public List<String> columns = Lists.newArrayList();
        
        public String getCode() {
            return code;
        }
        
        public boolean getCanRunOnImpala() {
            return canRunOnImpala;
        }

        public boolean isSingleAggregate() {
            return singleAggregate;
        }
        
        public boolean isPerColumn() {
            return perColumn;
        }
        
        public List<String> getColumns() {
            return columns;
        }
    }

    /**
     * Selection hint for one metric of one column; listSelectableMetrics only ever builds it with
     * name "agg" and disabled false.
     */
    public static class SQLProbeMetricHint {
        public String name;
        public boolean disabled;
        public boolean active;
        
        SQLProbeMetricHint(String name, boolean active, boolean disabled) {
            this.name = name;
            this.active = active;
            this.disabled = disabled;
        }
    }

    /**
     * Hints for one dataset column; listSelectableMetrics gives each exactly one metric hint.
     */
    public static class SQLProbeColumnHint {
        public String column;
        public List<SQLProbeMetricHint> metrics = Lists.newArrayList();
        
        SQLProbeColumnHint(String column) {
            this.column = column;
        }
    }
    
    /**
     * Root of the hint tree returned by listSelectableMetrics, with one entry per schema column in
     * schema order.
     */
    public static class SQLProbeHint {
        public List<SQLProbeColumnHint> columns = Lists.newArrayList();
        
        
    }
    
    /**
     * One value produced by a SQL probe. Its id embeds the name and probe name, plus the column
     * when that is not blank. Because the constructor computes the id, any later change to the
     * column must go through updateWithQueryMetadata to keep the id consistent.
     */
    public static class SQLMetric extends Metric {
        public String name;
        public String column; // column in SQL result which has this metric
        public String probeName;

        @Override
        public Probe getMatchingProbe(List<Probe> probes) {
            // Matching is by probeName, which getProbeName derives from the probe's display name
            // or from a hash of its code.
            return getProbeFromName(probes, probeName);
        }
        
        public SQLMetric(String name, String column, com.daltetra.dip.datasets.Type resultDataType, String probeName) {
            super(TYPE, resultDataType);
            this.name = name;
            this.column = column;
            this.probeName = probeName;
            // Computed once here; name and probeName never change afterwards, while column changes
            // recompute it in updateWithQueryMetadata.
            this.id = serializeMetric(this);
        }
        public String getName() {
            return name;
        }
        public String getColumn() {
            return column;
        }
        /**
         * Builds a throwaway metric that differs only in its column and returns that metric's id.
         * For example, newColumn "age" gives the id with parts TYPE, name, probeName, "age". A
         * blank newColumn gives the 3-part id.
         */
        public String getColumnInvariantId(String newColumn) {
            return new SQLMetric(name, newColumn, dataType, probeName).getId();
        }
        public String getProbeName() {
            return probeName;
        }
        
        /**
         * Display name. For example, a probe named "nulls" with column "age" gives "nulls on age
         * (nulls)", and a blank column gives "nulls (nulls)".
         */
        public MetricMetadata getMeta() {
            if (StringUtils.isNotBlank(column)) {
                return new MetricMetadata().withName(name + " on " + column + " (" + probeName + ")");
            } else 
                return new MetricMetadata().withName(name + " (" + probeName + ")");
        }
        
        /** This is called after compute, when we have introspected the SQL query output
         */
        public void updateWithQueryMetadata(String column, Type dataType) {
            this.column = column;
            this.dataType = dataType;
            // The id is rebuilt because it embeds the column. The data type never enters the id,
            // so a change of type alone leaves the id unchanged.
            this.id = serializeMetric(this);
        }
    }

    public SQLProbeType() {
        // Same value as TYPE.
        type = "sql_query";
    }

    /**
     * Returns the probe's display name if it is not blank. Otherwise it returns "h" followed by
     * the MD5 hex of the code, with a null code hashed as the empty string. Two unnamed probes
     * with identical code therefore get the same name and the same metric ids. The result starts
     * with "h" even when the hex starts with a digit.
     */
    private String getProbeName(Probe probe) {
        if (StringUtils.isNotBlank(probe.getMeta().getName()))
            return probe.getMeta().getName();
        else {
            SQLProbeConfiguration params = probe.getConfigurationAs(SQLProbeConfiguration.class);
            String s = params.getCode();
            String lhex = DigestUtils.md5Hex(s == null ? "" : s); 
            return "h" + lhex; 

        }
    }
    
    /**
     * Only dataset targets get hints; every other target type yields null. Each schema column gets
     * one "agg" hint that is active exactly when the column is listed in the configuration.
     * Duplicates in the configured list collapse in the set and do not affect the result.
     */
    @Override
    public Object listSelectableMetrics(Probe probe, Object object, MetricTargetType objectType) {
        if (objectType == MetricTargetType.DATASET) {
            SQLProbeHint hints =  new SQLProbeHint();
            Dataset dataset =  (Dataset) object;
            SQLProbeConfiguration params = probe.getConfigurationAs(SQLProbeConfiguration.class);
            Set<String> aggregatedColumns = Sets.newHashSet(params.getColumns());
            for (SchemaColumn col : dataset.getSchema().getColumns()) {
                SQLProbeColumnHint ch = new SQLProbeColumnHint(col.getName());
                ch.metrics.add(new SQLProbeMetricHint("agg", aggregatedColumns.contains(col.getName()), false));
                hints.columns.add(ch);
            }
            return hints;
        } else {
            return null;
        }
    }

    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object object, MetricTargetType objectType, boolean forDisplay) {
        List<Metric> ret = Lists.newArrayList();
        SQLProbeConfiguration params = probe.getConfigurationAs(SQLProbeConfiguration.class);
        String name = getProbeName(probe);
        // For example, columns ["a","b"] with both flags set give two metrics with columns "a" and
        // "b". An empty columns list gives an empty result.
        if (params.singleAggregate && params.perColumn) {
            // Full aggregate, metric names are list of metrics columns
            for (String column : params.columns) {
                ret.add(new SQLMetric(name, column, Type.STRING, getProbeName(probe)));
            }
        } else {
            // Non aggregated, metric name is a single metric. 
            // Column is determined when parsing the SQL query output
            if (!forDisplay)
                ret.add(new SQLMetric(name, null, Type.STRING, getProbeName(probe)));
        }
        return ret;
    }

	@Override
	public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> columns, Probe probe) {
		SQLProbeConfiguration params = probe.getConfigurationAs(SQLProbeConfiguration.class);
		if (!params.perColumn || !params.singleAggregate) {
			return null;
		}
		SQLProbeConfiguration ret = new SQLProbeConfiguration();
		ret.canRunOnImpala = params.canRunOnImpala;
		ret.code = params.code; 
		ret.singleAggregate = params.singleAggregate;
		ret.perColumn = params.perColumn;
		for (SchemaColumn col : columns) {
			ret.columns.add(col.getName());
		}
		return ret;
	}
	
    @Override
    public ProbeType trimForSave() {
        return new SQLProbeType();
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return SQLProbeConfiguration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        return new ProbeMetadata().withLevel(9).withName("Custom SQL");
    }

    @Override
    public boolean isUserSelectedProbe() {
        return true;
    }

    @Override
    public Metric build(String name, com.daltetra.dip.datasets.Type type, Probe probe) {
        return new SQLMetric(StringUtils.defaultIfEmpty(name, "?unknown?"), null, type, getProbeName(probe));
    }

    /**
     * Converts SQLMetric ids to and from their parts: TYPE, name, probeName and, optionally,
     * column.
     */
    public static class SQLMetricSerializer implements Metric.MetricIdSerializer {
        @Override
        public String serializeMetric(Metric metric) {
            // Any other Metric subclass raises a coded error rather than producing an id.
            if (!(metric instanceof SQLMetric))
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
            SQLMetric m = (SQLMetric) metric;
            // A blank column, whether null, empty or whitespace, gives the 3-part id, so these all
            // serialize the same.
            if (StringUtils.isNotBlank(m.getColumn()))
                return Metric.buildMetricIdFromParts(TYPE, m.getName(), m.getProbeName(), m.getColumn());
            else 
                return Metric.buildMetricIdFromParts(TYPE, m.getName(), m.getProbeName());
        }
    
        @Override
        public Metric deserializeMetric(String metricId) {
            List<String> parts = Metric.buildPartsFromMetricId(metricId);
            if (parts.size() == 3 && parts.get(0).equals(TYPE)) {
                return new SQLMetric(parts.get(1), null, Type.STRING, parts.get(2));
            } else if (parts.size() == 4 && parts.get(0).equals(TYPE)) {
                return new SQLMetric(parts.get(1), parts.get(3), Type.STRING, parts.get(2));
            } else {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + getClass().getSimpleName() + " does not handle " + metricId);
            }
    
        }
    }
    /**
     * Logic shared by the four aggregate engine computers. It holds no fields; per-metric state
     * lives in the session attached to each MetricComputation.
     */
    public static class SQLProbeMetricsEngineComputer {
    	/**
    	 * dialect is recorded for the computation; offset is the position of this metric's
    	 * expression in the select, read back by getAggregate.
    	 */
    	public static class SQLProbeMetricsComputerSession {
    		public SQLDialect dialect;
        	public int offset;
        }
    	
        /**
         * When the metric has a column, ${column} placeholders in the code are replaced by the
         * column name. For example, "COUNT(${column})" with column "age" becomes "COUNT(age)".
         * StrSubstitutor leaves placeholders with no value unchanged. Without a column the code is
         * used verbatim.
         */
        public ExpressionBuilder getAggregations(String code, SQLDialect dialect, ExpressionBuilder.ExpressionBuilderFactory ef, SQLMetric m) {
        	if (StringUtils.isNotBlank(m.getColumn())) {
        		Map<String, String> values = Maps.newHashMap();
        		values.put("column", m.getColumn());
        		StrSubstitutor substitutor = new StrSubstitutor(values);
    			code = substitutor.replace(code);
        	}
            return ef.expr(code);
        }

        /**
         * Must run before getAggregate for the same computation. It attaches a new session to the
         * computation, then adds the expression to the shared select and records its position.
         */
        public void addAggregations(String code, Dataset dataset, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder)  throws Exception {
    		SQLMetric m = (SQLMetric) computation.metric;
    		SQLProbeMetricsComputerSession sess = new SQLProbeMetricsComputerSession();
    		computation.session = sess;
    		sess.dialect = dialect;

    		ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
            ExpressionBuilder expr = getAggregations(code, dialect, ef, m);
            SelectQueryBuilder.SelectRefBuilder ref = queryBuilder.select(expr);
            // getAggregate reads result column offset - 1, so this index is used as 1-based. For
            // example, the first selected expression at index 1 is read from column 0.
            sess.offset = ref.getIndex();
        }

    	/**
    	 * Only the first result row is read. The metric keeps its column but takes the result
    	 * column's type, which rebuilds its id with the same column. The value is returned as the
    	 * result's string form.
    	 */
    	public String getAggregate(SQLProbeMetricsComputerSession sess, QueryRunResult rs, int offset, SQLMetric m) throws SQLException {
    		// update returned type and column in metric
            com.daltetra.dip.datasets.Type dssType = rs.columns.get(offset - 1).dssType;
            m.updateWithQueryMetadata(m.column, dssType);
            // Get as string
            String v = rs.rows.get(0)[offset - 1];
            // If type is date, harmonize
            try {
                // DATE values are parsed with the Hive date parser and reformatted as ISO text. If
                // parsing fails, the error is logged and the raw string is returned unchanged.
                if (dssType == com.daltetra.dip.datasets.Type.DATE) {
                    v = DKUtils.isoFormatReadableByDateFormat(CSVDeserializer.hiveDateParser.parseDateTime(v).getMillis());
                }
            } catch (Exception e) {
                logger.error("Failure while trying to harmonize hive date to ISO format");
            }
            return v;
        }

    	/**
    	 * Relies on the session set by addAggregations. If that was not called on this
    	 * computation, the session is null and reading offset throws a NullPointerException.
    	 */
    	public String getAggregate(QueryRunResult rs, MetricComputation c) throws Exception {
    		SQLProbeMetricsComputerSession sess = (SQLProbeMetricsComputerSession)c.session;
    		int offset = sess.offset;
            return getAggregate(sess, rs, offset, (SQLMetric) c.metric);
        }
    }

    /**
     * Aggregate computer for the generic SQL engine. It accepts a dataset target only when the
     * probe is singleAggregate and the dataset passes isSQLAble for the caller's auth context.
     */
    public static class SQLAggregateEngineComputer extends MetricComputer.SQLMetricsEngineComputer {
    	
    	private final SQLProbeMetricsEngineComputer subComputer;
    	
    	public SQLAggregateEngineComputer(SQLProbeMetricsEngineComputer subComputer) {
    		this.subComputer = subComputer;
    	}
    	
		@Override
		public MetricsEngineRun handles(AuthCtx ctx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
			if (metric instanceof SQLMetric && objectType == MetricTargetType.DATASET) {
	        	SQLProbeConfiguration params = probe.getConfigurationAs(SQLProbeConfiguration.class);
	        	if (params.isSingleAggregate()) {
	        		Dataset dataset = (Dataset) object;
	        		if (DatasetInspector.isSQLAble(ctx, dataset))
	        			return new SQLMetricsEngine.SQLMetricsEngineRun().with(new MetricComputation(probe, this, metric, 1.0));
	        	}
	        }
	        return null;
		}

		@Override
		public String getProbeType() {
			return SQLProbeType.TYPE;
		}

		@Override
		public void addAggregations(AuthCtx ctx, MetricsQueryBuilder.MetricsQueryBuilderEngine probeEngine, MetricComputation c, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            // The code is read from the probe configuration at each call, so configuration changes
            // take effect on the next query build.
            SQLProbeConfiguration params = c.probe.getConfigurationAs(SQLProbeConfiguration.class);
            String code = params.getCode();
        	subComputer.addAggregations(code, probeEngine.getDataset(), c, dialect, queryBuilder);
        }
		
		@Override
		public String getAggregate(QueryRunResult rs, MetricComputation c) throws Exception {
    		return subComputer.getAggregate(rs, c);
        }
    }
    
    /**
     * Aggregate computer for Impala. It requires singleAggregate, canRunOnImpala, an HDFS or Hive
     * table dataset, and a schema that passes isSafeForImpala.
     */
    public static class ImpalaAggregateEngineComputer extends MetricComputer.ImpalaMetricsEngineComputer {
    	private final SQLProbeMetricsEngineComputer subComputer;
    	
    	public ImpalaAggregateEngineComputer(SQLProbeMetricsEngineComputer subComputer) {
    		this.subComputer = subComputer;
    	}
    	
		@Override
		public MetricsEngineRun handles(AuthCtx ctx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
			if (metric instanceof SQLMetric && objectType == MetricTargetType.DATASET) {
	    		SQLProbeConfiguration params = probe.getConfigurationAs(SQLProbeConfiguration.class);
	        	if (params.isSingleAggregate()) {
	        		Dataset dataset = (Dataset) object;
	        		SQLProbeConfiguration conf = probe.getConfigurationAs(SQLProbeConfiguration.class);
	        		if (conf.getCanRunOnImpala() && 
	        			conf.isSingleAggregate() &&
	        			DatasetInspector.isHDFSDatasetOrHiveTableDataset(dataset) && 
	        			SchemaUtils.isSafeForImpala(dataset)) {
	        			
	        			return new ImpalaMetricsEngine.ImpalaMetricsEngineRun("fakeColumnInCaseThereIsACountDistinct").with(new MetricComputation(probe, this, metric, 1.0));
	        		}
	        	}
	        }
	        return null;
		}

		@Override
		public String getProbeType() {
			return SQLProbeType.TYPE;
		}

		@Override
        public void addAggregations(AuthCtx ctx, MetricsQueryBuilder.MetricsQueryBuilderEngine probeEngine, MetricComputation c, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            SQLProbeConfiguration params = c.probe.getConfigurationAs(SQLProbeConfiguration.class);
            String code = params.getCode();
        	subComputer.addAggregations(code, probeEngine.getDataset(), c, dialect, queryBuilder);
        }
		
		@Override
		public String getAggregate(QueryRunResult rs, MetricComputation c) throws Exception {
    		return subComputer.getAggregate(rs, c);
        }
    }

    /**
     * Aggregate computer for Hive. It requires singleAggregate and an HDFS or Hive table dataset,
     * with no isSQLAble check.
     */
    public static class HiveAggregateEngineComputer extends MetricComputer.HiveMetricsEngineComputer {

    	private final SQLProbeMetricsEngineComputer subComputer;
    	
    	public HiveAggregateEngineComputer(SQLProbeMetricsEngineComputer subComputer) {
    		this.subComputer = subComputer;
		}

		@Override
		public MetricsEngineRun handles(AuthCtx ctx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
			if (metric instanceof SQLMetric && objectType == MetricTargetType.DATASET) {
	    		SQLProbeConfiguration params = probe.getConfigurationAs(SQLProbeConfiguration.class);
	        	if (params.isSingleAggregate()) {
	        		Dataset dataset = (Dataset) object;
	        		if (DatasetInspector.isHDFSDatasetOrHiveTableDataset(dataset)) {
	        			return new HiveMetricsEngine.HiveMetricsEngineRun().with(new MetricComputation(probe, this, metric, 2.0));
	        		}
	        	}
	        }
	        return null;
		}

		@Override
		public String getProbeType() {
			return SQLProbeType.TYPE;
		}

		@Override
        public void addAggregations(AuthCtx ctx, MetricsQueryBuilder.MetricsQueryBuilderEngine probeEngine, MetricComputation c, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            SQLProbeConfiguration params = c.probe.getConfigurationAs(SQLProbeConfiguration.class);
            String code = params.getCode();
        	subComputer.addAggregations(code, probeEngine.getDataset(), c, dialect, queryBuilder);
        }
		
		@Override
		public String getAggregate(QueryRunResult rs, MetricComputation c) throws Exception {
    		return subComputer.getAggregate(rs, c);
        }
    }

    /**
     * Aggregate computer for Spark. It accepts any dataset target whose probe is singleAggregate,
     * with no check on the dataset itself.
     */
    public static class SparkAggregateEngineComputer extends MetricComputer.SparkMetricsEngineComputer {

    	private final SQLProbeMetricsEngineComputer subComputer;
    	
    	public SparkAggregateEngineComputer(SQLProbeMetricsEngineComputer subComputer) {
    		this.subComputer = subComputer;
		}

		@Override
		public MetricsEngineRun handles(AuthCtx ctx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
			if (metric instanceof SQLMetric && objectType == MetricTargetType.DATASET) {
	    		SQLProbeConfiguration params = probe.getConfigurationAs(SQLProbeConfiguration.class);
	        	if (params.isSingleAggregate()) {
	                return new SparkMetricsEngine.SparkMetricsEngineRun()
	                        .with(new MetricComputation(probe, this, metric, 3.0));
	        	}
	        }
	        return null;
		}

		@Override
		public String getProbeType() {
			return SQLProbeType.TYPE;
		}

		@Override
        public void addAggregations(AuthCtx ctx, MetricsQueryBuilder.MetricsQueryBuilderEngine probeEngine, MetricComputation c, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            SQLProbeConfiguration params = c.probe.getConfigurationAs(SQLProbeConfiguration.class);
            String code = params.getCode();
        	subComputer.addAggregations(code, probeEngine.getDataset(), c, dialect, queryBuilder);
        }
		
		@Override
		public String getAggregate(QueryRunResult rs, MetricComputation c) throws Exception {
    		return subComputer.getAggregate(rs, c);
        }
    }
    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService basicMeaningsService) {
        List<MetricComputer> ret = Lists.newArrayList();
        
        // Query computer for the generic SQL engine. It accepts non-aggregate probes on datasets
        // that pass isSQLAble.
        ret.add(new MetricComputer.SQLQueryEngineComputer() {

            @Override
            public MetricsEngineRun handles(AuthCtx ctx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
                if (metric instanceof SQLMetric && objectType == MetricTargetType.DATASET && !probe.getConfigurationAs(SQLProbeConfiguration.class).isSingleAggregate()) {
                    Dataset dataset = (Dataset) object;
                    if (DatasetInspector.isSQLAble(ctx, dataset)) {
                        return new SQLProbeEngine.SQLProbeEngineRun().with(new MetricComputation(probe, this, metric, 1.0));
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }

            @Override
            public String getProbeType() {
                return SQLProbeType.TYPE;
            }

            // The code is returned unchanged. Unlike the aggregate path, no ${column} substitution
            // happens here.
            @Override
            public String getQuery(Probe probe) throws IOException {
                SQLProbeConfiguration params = probe.getConfigurationAs(SQLProbeConfiguration.class);
                return params.getCode();
            }
        });
        ret.add(new SQLAggregateEngineComputer(new SQLProbeMetricsEngineComputer()));

        // Query computer for Hive. It accepts non-aggregate probes on HDFS or Hive table datasets.
        ret.add(new MetricComputer.HiveQueryEngineComputer() {
            @Override
			public MetricsEngineRun handles(AuthCtx ctx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
                if (metric instanceof SQLMetric && objectType == MetricTargetType.DATASET && !probe.getConfigurationAs(SQLProbeConfiguration.class).isSingleAggregate()) {
                    Dataset dataset = (Dataset) object;
                    if (DatasetInspector.isHDFSDatasetOrHiveTableDataset(dataset)) {
                        return new HiveProbeEngine.HiveProbeEngineRun().with(new MetricComputation(probe, this, metric, 2.0));
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            
            @Override
            public String getProbeType() {
                return SQLProbeType.TYPE;
            }

            @Override
            public String getQuery(Probe probe) throws IOException {
        		SQLProbeConfiguration params = probe.getConfigurationAs(SQLProbeConfiguration.class);
                return params.getCode();
            }
        });
        ret.add(new HiveAggregateEngineComputer(new SQLProbeMetricsEngineComputer()));
        
        // Query computer for Impala. It requires canRunOnImpala, a non-aggregate probe, an HDFS or
        // Hive table dataset, and a schema that passes isSafeForImpala.
        ret.add(new MetricComputer.ImpalaQueryEngineComputer() {
            @Override
			public MetricsEngineRun handles(AuthCtx ctx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
                if (metric instanceof SQLMetric && objectType == MetricTargetType.DATASET) {
                    Dataset dataset = (Dataset) object;
                    SQLProbeConfiguration conf = probe.getConfigurationAs(SQLProbeConfiguration.class);
                    if (conf.getCanRunOnImpala() && 
                        !conf.isSingleAggregate() &&
                        DatasetInspector.isHDFSDatasetOrHiveTableDataset(dataset) && 
                        SchemaUtils.isSafeForImpala(dataset)) {
                        return new ImpalaProbeEngine.ImpalaProbeEngineRun().with(new MetricComputation(probe, this, metric, 1.0));
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            
            @Override
            public String getProbeType() {
                return SQLProbeType.TYPE;
            }

            @Override
            public String getQuery(Probe probe) throws IOException {
                SQLProbeConfiguration params = probe.getConfigurationAs(SQLProbeConfiguration.class);
                return params.getCode();
            }
        });
        ret.add(new ImpalaAggregateEngineComputer(new SQLProbeMetricsEngineComputer()));

        // Query computer for Spark. It accepts any non-aggregate probe on a dataset target,
        // without inspecting the dataset.
        ret.add(new MetricComputer.SparkQueryEngineComputer() {
            @Override
			public MetricsEngineRun handles(AuthCtx ctx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
                if (metric instanceof SQLMetric && objectType == MetricTargetType.DATASET && !probe.getConfigurationAs(SQLProbeConfiguration.class).isSingleAggregate()) {
                    return new SparkProbeEngine.SparkProbeEngineRun().with(new MetricComputation(probe, this, metric, 3.0));
                } else {
                    return null;
                }
            }
            
            @Override
            public String getProbeType() {
                return SQLProbeType.TYPE;
            }

            @Override
            public String getQuery(Probe probe) throws IOException {
                SQLProbeConfiguration params = probe.getConfigurationAs(SQLProbeConfiguration.class);
                return params.getCode();
            }
        });
        ret.add(new SparkAggregateEngineComputer(new SQLProbeMetricsEngineComputer()));
        
        return ret;
    }

}
