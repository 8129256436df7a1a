/*
 * Defines the percentile probe for dataset columns: the 25th, 50th and 75th percentiles, the
 * interquartile range, and a five-value quartile list. Which metrics exist comes from the dataset
 * schema, and the probe configuration picks the column and metric pairs to compute. Each metric
 * can be computed in memory from rows fed into a t-digest, or in SQL, Hive or Spark through query
 * expressions built by one shared helper. SQL results for date-like columns come back as epoch
 * numbers and are turned back into date strings. For QUARTILES on the dataset types in
 * windowFunctionPercentile, the MIN and MAX basic-stats metrics are also requested so their values
 * can stand in for the quartile list's end points.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.JdbcConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricComputer.HiveMetricsEngineComputer;
import com.daltetra.dip.metrics.MetricComputer.SQLMetricsEngineComputer;
import com.daltetra.dip.metrics.MetricComputer.SparkMetricsEngineComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.engines.DSSMetricsEngine.DSSMetricsEngineCallbacks;
import com.daltetra.dip.metrics.engines.DSSMetricsEngine.DSSMetricsEngineComputer;
import com.daltetra.dip.metrics.engines.DSSMetricsEngine.DSSMetricsEngineRun;
import com.daltetra.dip.metrics.engines.HiveMetricsEngine.HiveMetricsEngineRun;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.engines.MetricsQueryBuilder.MetricsQueryBuilderEngine;
import com.daltetra.dip.metrics.engines.SQLMetricsEngine.SQLMetricsEngineRun;
import com.daltetra.dip.metrics.engines.SparkMetricsEngine.SparkMetricsEngineRun;
import com.daltetra.dip.metrics.probes.BasicStatsDatasetProbeType.BasicStatsDatasetMetric;
import com.daltetra.dip.metrics.probes.BasicStatsDatasetProbeType.BasicStatsDatasetMetrics;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder.SelectRefBuilder;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.tdunning.math.stats.AVLTreeDigest;
import com.tdunning.math.stats.TDigest;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PercentileStatsDatasetProbeType extends ProbeType {

    /**
     * Probe type key. It is the first part of every metric id and must match in deserializeMetric.
     */
    public static final String TYPE = "percentile_stats";

    /**
     * Dataset types whose percentiles come from window-function expressions. In
     * getMetricsToCompute, QUARTILES on these types also pulls in the MIN and MAX metrics, whose
     * values later replace the list's end points.
     */
    private static final Set<String> windowFunctionPercentile = Sets.newHashSet(
            BuiltinSQLDatasets.VERTICA_META.getType(),
            BuiltinSQLDatasets.REDSHIFT_META.getType());

    /**
     * Dataset types, plus JDBC dialect ids (checked in the aggregate SQL computer's handles), that
     * compute percentiles with an aggregate function in one grouped query.
     */
    private static final Set<String> aggregateFunctionPercentile = Sets.newHashSet(
            BuiltinSQLDatasets.ORACLE_META.getType(),
            BuiltinSQLDatasets.TERADATA_META.getType(),
            BuiltinSQLDatasets.POSTGRESQL_META.getType(),
            BuiltinSQLDatasets.ALLOYDB_META.getType(),
            BuiltinSQLDatasets.GREENPLUM_META.getType(),
            BuiltinSQLDatasets.BIGQUERY_META.getType(),
            BuiltinSQLDatasets.DATABRICKS_LAKEBASE_META.getType(),
            BuiltinSQLDatasets.SNOWFLAKE_META.getType(),
            "Sqream");


    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService basicMeaningsService) {
        // Each call builds new computers. Each engine computer gets its own
        // PercentileStatsMetricsEngineComputer, which has no fields; per-run state lives on
        // MetricComputation.session.
        List<MetricComputer> computers = Lists.newArrayList();

        computers.add(new PercentileStatsDSSComputer());
        computers.add(new PercentileStatsSQLMetricsAggregateEngineComputer(new PercentileStatsMetricsEngineComputer()));
        computers.add(new PercentileStatsSQLMetricsWindowEngineComputer(new PercentileStatsMetricsEngineComputer()));
        computers.add(new PercentileStatsHiveMetricsEngineComputer(new PercentileStatsMetricsEngineComputer()));
        computers.add(new PercentileStatsSparkMetricsEngineComputer(new PercentileStatsMetricsEngineComputer()));

        return computers;
    }

    /* Probe configuration */

    public enum PercentileStatsDatasetMetrics {
        P25,
        P50,
        P75,
        IQR,
        /**
         * Five values, in this order: low end, P25, median, P75, high end. Serialized as a JSON
         * array string.
         */
        QUARTILES
    }

    /**
     * One percentile metric on one column. The id is computed once in the constructor, so
     * metricType and column must not change after construction.
     */
    public static class PercentileStatsDatasetMetric extends Metric {
        public PercentileStatsDatasetMetrics metricType;
        public String column;

        /**
         * The id is assigned last because serializeMetric reads metricType and column, which must
         * already be set.
         */
        public PercentileStatsDatasetMetric(PercentileStatsDatasetMetrics metricType, String column, Type columnType) {
            super(TYPE, getDataTypeFromMetricType(metricType, columnType));
            this.metricType = metricType;
            this.column = column;
            this.id = Metric.serializeMetric(this);
        }

        /**
         * Percentiles of a date-like column keep that column's type, so results are shown as
         * dates. A numeric column gives DOUBLE. IQR is always DOUBLE and QUARTILES always ARRAY.
         */
        private static Type getDataTypeFromMetricType(PercentileStatsDatasetMetrics metricType, Type columnType) {
            switch (metricType) {
            case P25:
            case P50:
            case P75:
                if (columnType.isTemporal()) {
                    return columnType; // return the input column temporal date type for percentiles
                } else {
                    return Type.DOUBLE;
                }
            case IQR:
                return Type.DOUBLE;
            case QUARTILES:
                return Type.ARRAY;
            }
            return Type.STRING;
        }

        public PercentileStatsDatasetMetrics getMetricType() {
            return this.metricType;
        }

        @Override
        public String getColumn() {
            return column;
        }

        @Override
        public MetricMetadata getMeta() {
            // Copies the shared per-kind metadata and adds a full name, e.g. P50 on column "price"
            // becomes "Median of price". This depends on a PercentileStatsDatasetProbeType
            // constructor having already filled metadataPerType.
            MetricMetadata meta = new MetricMetadata(metadataPerType.get(this.metricType));
            meta.withFullName(meta.getName() + " of " + this.column);
            return meta;
        }

        @Override
        public String getColumnInvariantId(String columnPlaceholder) {
            // Builds a copy with the placeholder as its column name, so metrics that differ only
            // by column share one id. Passing this.dataType as the column type keeps date-typed
            // percentiles on the same data type.
            return new PercentileStatsDatasetMetric(this.metricType, columnPlaceholder, this.dataType).getId();
        }

        @Override
        public Probe getMatchingProbe(List<Probe> probes) {
            // Builds a fresh probe whose configuration holds exactly this one column and metric
            // pair, with the metadata of the registered percentile_stats probe type.
            PercentileStatsDatasetProbeConfiguration conf = new PercentileStatsDatasetProbeConfiguration();
            PercentileStatsDatasetProbeColumnConfiguration col = new PercentileStatsDatasetProbeColumnConfiguration();
            col.column = this.column;
            col.aggregated = this.metricType;
            conf.aggregates.add(col);
            return new Probe(this.getType()).withConfiguration(conf).withMeta(ProbeType.getProbeType("percentile_stats").getMeta());
        }
    }

    /**
     * Static, yet filled by the instance constructor. Every construction puts the same five
     * entries again. getMeta and listSelectableMetrics need at least one instance to have been
     * built first.
     */
    private static Map<PercentileStatsDatasetMetrics, MetricMetadata> metadataPerType = Maps.newHashMap();

    /**
     * Registers display names and a shared number format for each metric kind, then sets the type
     * key used for probe lookup.
     */
    public PercentileStatsDatasetProbeType() {
        metadataPerType.put(PercentileStatsDatasetMetrics.P25, new MetricMetadata().withName("P25").withFormat("longReadableNumber"));
        metadataPerType.put(PercentileStatsDatasetMetrics.P50, new MetricMetadata().withName("Median").withFormat("longReadableNumber"));
        metadataPerType.put(PercentileStatsDatasetMetrics.P75, new MetricMetadata().withName("P75").withFormat("longReadableNumber"));
        metadataPerType.put(PercentileStatsDatasetMetrics.IQR, new MetricMetadata().withName("Interquartile range").withFormat("longReadableNumber"));
        metadataPerType.put(PercentileStatsDatasetMetrics.QUARTILES, new MetricMetadata().withName("Quartiles").withFormat("longReadableNumber"));
        this.type = TYPE;
    }

    /**
     * One configured pair: a column name and the metric kind to compute on it.
     */
    public static class PercentileStatsDatasetProbeColumnConfiguration {
        public String column;
        public PercentileStatsDatasetMetrics aggregated;
    }

    /**
     * The saved probe parameters: a flat list of column and metric pairs. A column with several
     * kinds appears once per kind.
     */
    public static class PercentileStatsDatasetProbeConfiguration implements ProbeConfiguration {
        public List<PercentileStatsDatasetProbeColumnConfiguration> aggregates = Lists.newArrayList();
    }

    /* Hints for frontend */

    public static class PercentileStatsDatasetProbeMetricHint {
        /**
         * Front-end hint for one metric kind on one column. active means the probe configuration
         * already holds this pair. disabled means the column type is neither numeric nor temporal.
         */
        public String name;
        public boolean disabled;
        public boolean active;
        public PercentileStatsDatasetMetrics aggregated;

        PercentileStatsDatasetProbeMetricHint(String name, PercentileStatsDatasetMetrics aggregated, boolean active, boolean disabled) {
            this.name = name;
            this.aggregated = aggregated;
            this.active = active;
            this.disabled = disabled;
        }
    }

    public static class PercentileStatsDatasetProbeColumnHint {
        public String column;
        public List<PercentileStatsDatasetProbeMetricHint> metrics = Lists.newArrayList();

        PercentileStatsDatasetProbeColumnHint(String column) {
            this.column = column;
        }
    }

    public static class PercentileStatsDatasetProbeHint {
        public List<PercentileStatsDatasetProbeColumnHint> columns = Lists.newArrayList();
    }

    /*
     * Public methods
     */

    @Override
    public List<Metric> listBuildableMetrics(Object object, MetricTargetType objectType) {
        // Yields every metric kind for each numeric or temporal column and nothing for other
        // columns. Example: a schema of two numeric columns and one text column gives 2 × 5 = 10
        // metrics. Non-dataset targets give an empty list.
        List<Metric> metrics = Lists.newArrayList();
        if (objectType == MetricTargetType.DATASET) {
            Dataset dataset = (Dataset) object;
            for (SchemaColumn column : dataset.getSchema().getColumns()) {
                for (PercentileStatsDatasetMetrics aggregated : PercentileStatsDatasetMetrics.values()) {
                    boolean agregateNeedNumeric = true;
                    // The flag is fixed to true, so a column is excluded exactly when its type is
                    // neither numeric nor temporal.
                    boolean disabled = agregateNeedNumeric && !column.getType().isNumeric() && !column.getType().isTemporal();
                    if (!disabled) {
                        Metric metric = new PercentileStatsDatasetMetric(aggregated, column.getName(), column.getType());
                        metrics.add(metric);
                    }
                }
            }
        }
        return metrics;
    }

    @Override
    public Object listSelectableMetrics(Probe probe, Object object, MetricTargetType objectType) {
        if (objectType == MetricTargetType.DATASET) {
            // Unlike listBuildableMetrics, every column gets a hint for every kind. Unsupported
            // ones are flagged disabled rather than left out. Non-dataset targets get null.
            PercentileStatsDatasetProbeHint probeHint = new PercentileStatsDatasetProbeHint();
            Dataset dataset = (Dataset) object;

            for (SchemaColumn column : dataset.getSchema().getColumns()) {
                PercentileStatsDatasetProbeColumnHint columnHint = new PercentileStatsDatasetProbeColumnHint(column.getName());
                Set<PercentileStatsDatasetMetrics> activeMetrics = Sets.newHashSet();

                // The probe configuration must be a PercentileStatsDatasetProbeConfiguration, or
                // the cast throws. Column names are matched exactly, with equals.
                for (PercentileStatsDatasetProbeColumnConfiguration aggregate : ((PercentileStatsDatasetProbeConfiguration) (probe.configuration)).aggregates) {
                    if (aggregate.column.equals(column.getName())) {
                        activeMetrics.add(aggregate.aggregated);
                    }
                }

                for (PercentileStatsDatasetMetrics aggregated : PercentileStatsDatasetMetrics.values()) {
                    boolean agregateNeedNumeric = true;
                    // Same eligibility rule as listBuildableMetrics. The display name comes from
                    // metadataPerType, so the constructor must already have run.
                    boolean disabled = agregateNeedNumeric && !column.getType().isNumeric() && !column.getType().isTemporal();
                    columnHint.metrics.add(new PercentileStatsDatasetProbeMetricHint(metadataPerType.get(aggregated).name, aggregated, activeMetrics.contains(aggregated), disabled));
                }

                probeHint.columns.add(columnHint);
            }
            return probeHint;
        }
        return null;
    }

    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object object, MetricTargetType objectType, boolean forDisplay) {
        List<Metric> metrics = Lists.newArrayList();

        if (objectType == MetricTargetType.DATASET) {
            Dataset dataset = (Dataset) object;
            PercentileStatsDatasetProbeConfiguration configuration = (PercentileStatsDatasetProbeConfiguration) probe.getConfiguration();

            // Builds metrics from the saved configuration using the column's current schema type.
            // A type change in the schema therefore changes a date percentile's data type on the
            // next run.
            for (PercentileStatsDatasetProbeColumnConfiguration configured : configuration.aggregates) {
                // Check that the aggregated column still exists
                SchemaColumn column = dataset.getSchema().getColumn(configured.column);
                if (column != null) {
                    PercentileStatsDatasetMetric metric = new PercentileStatsDatasetMetric(configured.aggregated, column.getName(), column.getType());
                    metrics.add(metric);
                    // Window-function quartile queries do not get exact end points. The MIN and
                    // MAX basic-stats metrics for the same column are added so that
                    // addAggregations can read their values from alreadyComputed.
                    if (configured.aggregated == PercentileStatsDatasetMetrics.QUARTILES && windowFunctionPercentile.contains(dataset.getType())) {
                        BasicStatsDatasetMetric minMetric = new BasicStatsDatasetMetric(BasicStatsDatasetMetrics.MIN, column.getName(), column.getType());
                        BasicStatsDatasetMetric maxMetric = new BasicStatsDatasetMetric(BasicStatsDatasetMetrics.MAX, column.getName(), column.getType());
                        metrics.add(minMetric);
                        metrics.add(maxMetric);
                    }
                } else {
                    logger.warn("Configured a metric on '" + configured.column + "' which has disappeared since. Skipping.");
                }
            }
        }

        return metrics;
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> columns, Probe probe) {
        // Selects every metric kind on every numeric or temporal column in the given list,
        // following the same rule as listBuildableMetrics.
        PercentileStatsDatasetProbeConfiguration configuration = new PercentileStatsDatasetProbeConfiguration();

        for (SchemaColumn column : columns) {
            for (PercentileStatsDatasetMetrics aggregated : PercentileStatsDatasetMetrics.values()) {
                boolean agregateNeedNumeric = true;
                // With the flag fixed to true, this reduces to: the column is numeric or temporal.
                if (!agregateNeedNumeric || column.getType().isNumeric() || column.getType().isTemporal()) {
                    PercentileStatsDatasetProbeColumnConfiguration columnConfiguration = new PercentileStatsDatasetProbeColumnConfiguration();
                    columnConfiguration.aggregated = aggregated;
                    columnConfiguration.column = column.getName();
                    configuration.aggregates.add(columnConfiguration);
                }
            }
        }

        return configuration;
    }

    @Override
    public ProbeType trimForSave() {
        // Returns a new instance instead of this one. The constructor also re-registers the
        // per-kind metadata.
        return new PercentileStatsDatasetProbeType();
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        // Tells callers which class the probe's configuration holds. getMetricsToCompute and
        // listSelectableMetrics cast to this class.
        return PercentileStatsDatasetProbeConfiguration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        return new ProbeMetadata().withLevel(4).withName("Columns percentiles");
    }

    @Override
    public boolean isUserSelectedProbe() {
        return false;
    }

    public static class PercentileStatsDatasetMetricSerializer implements com.daltetra.dip.metrics.Metric.MetricIdSerializer {
        @Override
        public String serializeMetric(Metric metric) {
            // Only percentile metrics are accepted. Any other Metric subclass raises a coded
            // invalid-identifier error.
            if (!(metric instanceof PercentileStatsDatasetMetric)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER,
                        "Probe type " + this.getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
            }
            PercentileStatsDatasetMetric percentileMetric = (PercentileStatsDatasetMetric) metric;
            // The id has three parts: the type key, the enum constant name (e.g. "IQR") and the
            // column name. deserializeMetric splits it back on the same layout.
            return Metric.buildMetricIdFromParts(TYPE, percentileMetric.getMetricType().name(), percentileMetric.getColumn());
        }

        @Override
        public Metric deserializeMetric(String metricId) {
            List<String> parts = Metric.buildPartsFromMetricId(metricId);
            // Rejects ids that do not split into exactly three parts or that belong to another
            // probe type.
            if (parts.size() != 3 || !parts.get(0).equals(TYPE)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER,
                        "Probe type " + this.getClass().getSimpleName() + " does not handle " + metricId);
            } else {
                // valueOf throws IllegalArgumentException for an unknown kind name. The column
                // type is fixed to STRING, so the rebuilt metric's data type comes from that
                // rather than from a schema.
                return new PercentileStatsDatasetMetric(PercentileStatsDatasetMetrics.valueOf(parts.get(1)), parts.get(2), Type.STRING);
            }
        }
    }

    /*
     * DSS metrics engine computer
     */

    static private Date dateMeaning = new Date();
    /**
     * Shared date parsers, together with dateMeaning on the line above. The in-memory computer
     * uses doubleValue to turn cell text into numbers for the digest. The SQL path uses
     * msSinceEpoch to turn precomputed MIN and MAX strings into epoch milliseconds.
     */
    static private DateOnly dateOnlyMeaning = new DateOnly();
    static private DatetimeNoTz datetimeNoTzMeaning = new DatetimeNoTz();

    /**
     * In-memory computer. It streams row values of one column into a t-digest and reads every
     * requested percentile metric from that one digest.
     */
    public static class PercentileStatsDSSComputer extends DSSMetricsEngineComputer {

        /**
         * State shared by all computations on one column. digest receives values in accumulate and
         * is read in getAggregates.
         */
        public static class PercentileStatsDSSComputerSession implements DSSMetricsEngineComputer.DSSComputerSession {
            public List<MetricComputation> computations;
            private Column column;
            private Type type;
            public TDigest digest;
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            // Accepts any metric and target with a fixed weight of 10.0. The SQL computers use
            // 1.0, Hive 2.0 and Spark 3.0.
            return new DSSMetricsEngineRun().with(new MetricComputation(probe, this, metric, 10.0));
        }

        @Override
        public DSSComputerSession start(DSSMetricsEngineCallbacks engine, List<MetricComputation> computations, Map<String, String> alreadyComputed) throws Exception {
            // Column and type are taken from the first computation only. canComputeWith keeps
            // every computation in a session on that same column.
            PercentileStatsDatasetMetric metric = (PercentileStatsDatasetMetric) (computations.get(0).metric);

            PercentileStatsDSSComputerSession session = new PercentileStatsDSSComputerSession();
            session.computations = computations;
            session.column = engine.getColumnFactory().column(metric.getColumn());
            session.type = engine.getColumnByName().get(metric.getColumn()).getType();
            // A compression of 100 limits digest size, so quantiles are approximate but memory
            // stays bounded however many rows are read.
            session.digest = new AVLTreeDigest(100);

            // Every computation points at the same session, so one pass over the rows serves P25,
            // P50, IQR and the rest at once.
            computations.forEach((computation) -> {
                computation.session = session;
            });

            return session;
        }

        @Override
        public void cleanup(DSSComputerSession dssComputerSession) throws Exception {
        }

        @Override
        public boolean accumulate(Row row, DSSComputerSession dssComputerSession) throws Exception {
            PercentileStatsDSSComputerSession session = (PercentileStatsDSSComputerSession) dssComputerSession;

            // Reads the cell as text. Blank cells are skipped entirely and do not count toward the
            // digest size.
            String value = row.get(session.column);

            if (StringUtils.isNotBlank(value)) {
                double v;
                
                // Date-like values become numbers through their type's parser. Other values must
                // parse as doubles; otherwise parseDouble throws NumberFormatException and the row
                // fails.
                if (session.type == Type.DATE) {
                    v = dateMeaning.doubleValue(value);
                } else if (session.type == Type.DATEONLY) {
                    v = dateOnlyMeaning.doubleValue(value);
                } else if (session.type == Type.DATETIMENOTZ) {
                    v = datetimeNoTzMeaning.doubleValue(value);
                } else {
                    v = Double.parseDouble(value);
                }
                // NaN and infinite values are left out, so they cannot skew the quantiles. A
                // column holding only such values ends with an empty digest.
                if (!Double.isNaN(v) && !Double.isInfinite(v)) {
                    session.digest.add(v);
                }
            }

            // Always returns true after handling a row, whether or not a value was added.
            return true;
        }

        @Override
        public Map<Metric, String> getAggregates(DSSComputerSession dssComputerSession) {
            PercentileStatsDSSComputerSession session = (PercentileStatsDSSComputerSession) dssComputerSession;
            Map<Metric, String> aggregates = new HashMap<>();
            session.computations.forEach((computation) -> {
                PercentileStatsDatasetMetric metric = (PercentileStatsDatasetMetric) (computation.metric);
                // An empty digest, meaning no usable values were seen, yields a null result for
                // every metric in the session.
                if (session.digest.size() > 0) {
                    PercentileStatsDatasetMetrics aggregated = metric.getMetricType();
                    switch (aggregated) {
                    case P25:
                    case P50:
                    case P75:
                        // Maps the metric kind to a quantile fraction: P25 gives 0.25, P50 gives
                        // 0.5 and P75 gives 0.75.
                        double percentile = aggregated == PercentileStatsDatasetMetrics.P25 ? 0.25
                                : aggregated == PercentileStatsDatasetMetrics.P50 ? 0.5 : 0.75;
                        double quantile = session.digest.quantile(percentile);
                        // For date-like columns the quantile is cast to a long and formatted per
                        // type: ISO UTC for DATE, ISO date only for DATEONLY, the canonical format
                        // for DATETIMENOTZ. Numeric columns get the plain double as text.
                        if (session.type == Type.DATE) {
                            aggregates.put(computation.metric, DKUDateUtils.isoFormatUTC((long) quantile));
                        } else if (session.type == Type.DATEONLY) {
                            aggregates.put(computation.metric, ISODateTimeFormat.date().print((long) quantile));
                        } else if (session.type == Type.DATETIMENOTZ) {
                            aggregates.put(computation.metric, DatetimeNoTz.CANONICAL_FORMATTER.print((long) quantile));
                        } else {
                            aggregates.put(computation.metric, String.valueOf(quantile));
                        }
                        break;
                    case IQR:
                        // Always a numeric difference, even for date-like columns. Example: a P75
                        // of 40 and a P25 of 10 give "30.0".
                        aggregates.put(computation.metric, String.valueOf(session.digest.quantile(0.75) - session.digest.quantile(0.25)));
                        break;
                    case QUARTILES:
                        // Quantiles 0 and 1 serve as the low and high ends. Every temporal type is
                        // written with the UTC ISO format here, unlike the per-type formatting of
                        // single percentiles.
                        if (session.type.isTemporal()) {
                            long q0 = (long) session.digest.quantile(0);
                            long q25 = (long) session.digest.quantile(0.25);
                            long q50 = (long) session.digest.quantile(0.50);
                            long q75 = (long) session.digest.quantile(0.75);
                            long q100 = (long) session.digest.quantile(1);
                            aggregates.put(computation.metric,
                                    JSON.json(Lists.newArrayList(DKUDateUtils.isoFormatUTC(q0), DKUDateUtils.isoFormatUTC(q25),
                                            DKUDateUtils.isoFormatUTC(q50), DKUDateUtils.isoFormatUTC(q75), DKUDateUtils.isoFormatUTC(q100))));
                        } else {
                            // Numeric quartiles are written as a JSON array of five doubles, in
                            // the same order as the temporal branch.
                            aggregates.put(computation.metric, JSON.json(Lists.newArrayList(session.digest.quantile(0), session.digest.quantile(0.25),
                                session.digest.quantile(0.5), session.digest.quantile(0.75), session.digest.quantile(1))));
                        }
                        break;
                    }

                } else {
                    // A null entry is still put, so each computation has a key in the returned
                    // map.
                    aggregates.put(computation.metric, null);
                }
            });
            return aggregates;
        }

        @Override
        public boolean canComputeWith(List<MetricComputation> handledComputations, List<MetricComputation> otherComputations) {
            // Allows merging only when every other computation uses this computer on the same
            // column as the first handled one. Computations on other columns need separate
            // sessions and digests.
            String column = handledComputations.get(0).metric.getColumn();
            return otherComputations.stream().allMatch((computation) -> {
                return ((computation.computer instanceof PercentileStatsDSSComputer) &&
                        (computation.metric.getColumn().equals(column)));
            });
        }

        @Override
        public JsonObject writeJson(JsonSerializationContext ctx) {
            // Has no settings, so it serializes to an empty object and readJson below reads
            // nothing.
            JsonObject obj = new JsonObject();
            return obj;
        }

        @Override
        public void readJson(JsonObject jsonObj, JsonDeserializationContext ctx) {
        }
    }

    /*
     * SQL engine computers
     */

    public static class PercentileStatsSQLMetricsAggregateEngineComputer extends SQLMetricsEngineComputer {
        private final PercentileStatsMetricsEngineComputer subComputer;

        /**
         * The wrapper only picks when to run and delegates query building and result parsing to
         * the shared sub-computer.
         */
        public PercentileStatsSQLMetricsAggregateEngineComputer(PercentileStatsMetricsEngineComputer subComputer) {
            this.subComputer = subComputer;
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            // Only datasets that can be queried in SQL qualify. The dataset type must be in
            // aggregateFunctionPercentile, or a JDBC dataset's dialect id must be.
            if (objectType == MetricTargetType.DATASET && DatasetInspector.isSQLAble(authCtx, (Dataset) object)) {
                String datasetType = ((Dataset) object).getType();
                if (PercentileStatsDatasetProbeType.aggregateFunctionPercentile.contains(datasetType)) {
                    return new SQLMetricsEngineRun().with(new MetricComputation(probe, this, metric, 1.0));
                } else if (BuiltinSQLDatasets.JDBC_META.getType().equals(datasetType)) {
                    // For generic JDBC datasets the dataset type says nothing about the database,
                    // so the connection's dialect is looked up.
                    try {
                        JdbcConnection conn = (JdbcConnection) DatasetInspector.getDSSConnectionForSQLOrHiveDataset(authCtx, (Dataset) object);
                        SQLDialect dialect = conn.getDialect();
                        if (PercentileStatsDatasetProbeType.aggregateFunctionPercentile.contains(dialect.getId())) {
                            return new SQLMetricsEngineRun().with(new MetricComputation(probe, this, metric, 1.0));
                        } else {
                            return null;
                        }
                    } catch (Exception e) {
                        // Any failure, such as a failed cast or connection lookup, is logged and
                        // the metric is declined here, so another computer can take it.
                        logger.warn("Unable to check whether percentiles can be computed in-database", e);
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            subComputer.addAggregations(engine.getDataset(), computation, dialect, queryBuilder, alreadyComputed);
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }

    public static class PercentileStatsSQLMetricsWindowEngineComputer extends SQLMetricsEngineComputer {
        private final PercentileStatsMetricsEngineComputer subComputer;

        /**
         * Same delegation as the aggregate computer, but limited to the dataset types in
         * windowFunctionPercentile.
         */
        public PercentileStatsSQLMetricsWindowEngineComputer(PercentileStatsMetricsEngineComputer subComputer) {
            this.subComputer = subComputer;
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (objectType == MetricTargetType.DATASET && DatasetInspector.isSQLAble(authCtx, (Dataset) object)) {
                String datasetType = ((Dataset) object).getType();
                if (PercentileStatsDatasetProbeType.windowFunctionPercentile.contains(datasetType)) {
                    // The run is marked as using a window function as an aggregate. This matches
                    // getAggregations, which builds window expressions when the dialect has no
                    // aggregate percentile operator.
                    return new SQLMetricsEngineRun(1.0, Lists.newArrayList(new MetricComputation(probe, this, metric, 1.0)), 2).withUsesWindowFunctionAsAggregate(true);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            subComputer.addAggregations(engine.getDataset(), computation, dialect, queryBuilder, alreadyComputed);
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }

    /*
     * Hive job engine computer
     */

    public static class PercentileStatsHiveMetricsEngineComputer extends HiveMetricsEngineComputer {
        private PercentileStatsMetricsEngineComputer subComputer;

        /**
         * Hive and Spark computers wrap the same sub-computer, so query shape and parsing match
         * the SQL path.
         */
        public PercentileStatsHiveMetricsEngineComputer(PercentileStatsMetricsEngineComputer subComputer) {
            this.subComputer = subComputer;
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            // Accepts only HDFS datasets and Hive table datasets, with weight 2.0.
            if (objectType == MetricTargetType.DATASET && DatasetInspector.isHDFSDatasetOrHiveTableDataset((Dataset) object)) {
                return new HiveMetricsEngineRun().with(new MetricComputation(probe, this, metric, 2.0));
            } else {
                return null;
            }
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            subComputer.addAggregations(engine.getDataset(), computation, dialect, queryBuilder, alreadyComputed);
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }

    public static class PercentileStatsSparkMetricsEngineComputer extends SparkMetricsEngineComputer {
        private PercentileStatsMetricsEngineComputer subComputer;

        public PercentileStatsSparkMetricsEngineComputer(PercentileStatsMetricsEngineComputer subComputer) {
            this.subComputer = subComputer;
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            // Accepts any dataset target, with weight 3.0.
            if (objectType == MetricTargetType.DATASET) {
                return new SparkMetricsEngineRun().with(new MetricComputation(probe, this, metric, 3.0));
            } else {
                return null;
            }
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            subComputer.addAggregations(engine.getDataset(), computation, dialect, queryBuilder, alreadyComputed);
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }

    /**
     * Builds the percentile select expressions and parses their results for every query-based
     * engine. All state for one metric is kept in a PercentileStatsComputerSession attached to the
     * computation.
     */
    public static class PercentileStatsMetricsEngineComputer {
        public static class PercentileStatsComputerSession {
            public PercentileStatsDatasetMetrics aggregated;
            public Type type;
            public SQLDialect dialect;
            /**
             * Select positions as returned by the query builder. getAggregate subtracts 1 from
             * each to index the result row.
             */
            public List<Integer> offsets = Lists.newArrayList();
            /**
             * Set when the dialect has only the window percentile operator. The quartile end
             * points then come from the precomputed MIN and MAX values instead of the query.
             */
            public boolean usePrecomputedMinMax;
            public String minValue;
            public String maxValue;
        }

        /**
         * Turns date-like columns into epoch numbers before taking percentiles, so every result
         * comes back numeric. The aggregate operator is preferred over the window one. IQR returns
         * P75 before P25, and getAggregate reads them in that order.
         */
        public List<ExpressionBuilder> getAggregations(PercentileStatsDatasetMetrics aggregated, SchemaColumn column, DatasetHandler.DatasetParams datasetParams, boolean isDatasetManaged, SQLDialect dialect, ExpressionBuilderFactory ef) {
            ExpressionBuilder col = ef.col(column.getName());
            // Only DATE columns are first adjusted using the dataset parameters and managed flag
            // before the epoch conversion. The other date types are converted directly.
            if (column.getType() == Type.DATE) {
                col = ExpressionUtils.getAdjustedColumn(col, column, datasetParams, isDatasetManaged, dialect);
                col = col.mssToEpoch();
            } else if (column.getType() == Type.DATEONLY) {
                col = col.mssToDateOnlyEpoch();
            } else if (column.getType() == Type.DATETIMENOTZ) {
                col = col.mssToDatetimeNoTzEpoch();
            }

            // With the aggregate operator the quartile end points are exact min and max aggregates
            // in the same query.
            if (dialect.getOperator(OperatorType.PERCENTILE_APPROX_AGG) != null) {
                switch (aggregated) {
                case P25:
                    return Lists.newArrayList(col.percentileApproxAgg(0.25));
                case P50:
                    return Lists.newArrayList(col.percentileApproxAgg(0.5));
                case P75:
                    return Lists.newArrayList(col.percentileApproxAgg(0.75));
                case IQR:
                    return Lists.newArrayList(col.percentileApproxAgg(0.75), col.percentileApproxAgg(0.25));
                case QUARTILES:
                    return Lists.newArrayList(col.min(), col.percentileApproxAgg(0.25), col.percentileApproxAgg(0.5), col.percentileApproxAgg(0.75), col.max());
                }
            } else if (dialect.getOperator(OperatorType.PERCENTILE_APPROX_WIN) != null) {
                // Window percentiles are used when the dialect lacks the aggregate operator.
                switch (aggregated) {
                case P25:
                    return Lists.newArrayList(col.percentileApproxWin(0.25));
                case P50:
                    return Lists.newArrayList(col.percentileApproxWin(0.5));
                case P75:
                    return Lists.newArrayList(col.percentileApproxWin(0.75));
                case IQR:
                    return Lists.newArrayList(col.percentileApproxWin(0.75), col.percentileApproxWin(0.25));
                case QUARTILES:
                    // Fractions just above 0 and just below 1 stand in for the end points.
                    // getAggregate replaces both with the precomputed MIN and MAX when
                    // usePrecomputedMinMax is set.
                    return Lists.newArrayList(col.percentileApproxWin(0.00000001), col.percentileApproxWin(0.25), col.percentileApproxWin(0.5), col.percentileApproxWin(0.75), col.percentileApproxWin(0.99999999));
                }
            }
            // Reached when the dialect has neither operator: nothing is selected and the session's
            // offsets stay empty.
            return Lists.newArrayList();
        }

        public void addAggregations(Dataset dataset, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            // A new session is attached per computation, so several percentile metrics in one
            // query keep separate offsets.
            PercentileStatsComputerSession session = new PercentileStatsComputerSession();
            computation.session = session;
            session.dialect = dialect;

            PercentileStatsDatasetMetric metric = (PercentileStatsDatasetMetric) (computation.metric);
            session.aggregated = metric.getMetricType();

            String columnName = metric.getColumn();
            SchemaColumn column = dataset.getSchema().getColumn(columnName);
            session.type = column.getType();

            // True exactly when getAggregations takes the window branch, so the quartile parsing
            // knows its end points need replacing.
            session.usePrecomputedMinMax = (dialect.getOperator(OperatorType.PERCENTILE_APPROX_AGG) == null) && (dialect.getOperator(OperatorType.PERCENTILE_APPROX_WIN) != null);

            ExpressionBuilderFactory ef = new ExpressionBuilderFactory();

            // Each expression gets a unique alias made of the metric kind, the column and a
            // counter. Example: IQR on "price" selects IQR_price_0 (P75) and IQR_price_1 (P25).
            int aggCount = 0;
            for (ExpressionBuilder expr : getAggregations(metric.getMetricType(), column, dataset.getParams(), dataset.isManaged(), dialect, ef)) {
                SelectRefBuilder ref = queryBuilder.select(expr, metric.getMetricType().name() + "_" + columnName + "_" + (aggCount++));
                // Offsets are stored in expression order, which is the order getAggregate relies
                // on.
                session.offsets.add(ref.getIndex());
            }

            // Looks up MIN and MAX by the ids of the matching basic-stats metrics. These are null
            // unless those metrics were computed earlier, as getMetricsToCompute arranges for
            // window-function datasets.
            session.minValue = alreadyComputed.get((new BasicStatsDatasetMetric(BasicStatsDatasetMetrics.MIN, metric.getColumn(), column.getType())).getId());
            session.maxValue = alreadyComputed.get((new BasicStatsDatasetMetric(BasicStatsDatasetMetrics.MAX, metric.getColumn(), column.getType())).getId());
        }

        public String getAggregate(PercentileStatsComputerSession session, QueryRunResult rs, List<Integer> offsets, PercentileStatsDatasetMetrics aggregated, Metric metric) throws SQLException {
            if (session.aggregated == PercentileStatsDatasetMetrics.IQR) {
                // Only the first result row is read, since all expressions form one aggregate row.
                // Offset 0 holds P75 and offset 1 holds P25.
                String p75Str = rs.rows.get(0)[offsets.get(0) - 1];
                String p25Str = rs.rows.get(0)[offsets.get(1) - 1];

                // A blank value from either percentile, e.g. from an all-null column, gives a null
                // IQR instead of a parse error.
                if (StringUtils.isBlank(p75Str) || StringUtils.isBlank(p25Str)) {
                    return null;
                }

                double p75 = Double.parseDouble(p75Str);
                double p25 = Double.parseDouble(p25Str);

                return Double.toString(p75 - p25);
            } else if (session.aggregated == PercentileStatsDatasetMetrics.QUARTILES) {
                // The five query values are in the order min, P25, P50, P75, max, as built by
                // getAggregations.
                String p0Str = rs.rows.get(0)[offsets.get(0) - 1];
                String p25Str = rs.rows.get(0)[offsets.get(1) - 1];
                String p50Str = rs.rows.get(0)[offsets.get(2) - 1];
                String p75Str = rs.rows.get(0)[offsets.get(3) - 1];
                String p100Str = rs.rows.get(0)[offsets.get(4) - 1];

                // For window-function dialects both end points are overwritten with the
                // precomputed MIN and MAX strings, whatever the query returned.
                if (session.usePrecomputedMinMax) {
                    p0Str = session.minValue;
                    p100Str = session.maxValue;

                    if (session.type == Type.DATE) { // needs to convert to millisec timestamp to be stored along others
                        long p0Long = dateMeaning.msSinceEpoch(p0Str);
                        long p100Long = dateMeaning.msSinceEpoch(p100Str);
                        // A Long.MAX_VALUE result is treated as unparsable and becomes an empty
                        // string, so the blank check below makes the whole result null.
                        p0Str = (p0Long != Long.MAX_VALUE) ? Long.toString(p0Long) : "";
                        p100Str = (p100Long != Long.MAX_VALUE) ? Long.toString(p100Long) : "";
                    } else if (session.type == Type.DATEONLY) { // needs to convert to millisec timestamp to be stored along others
                        long p0Long = dateOnlyMeaning.msSinceEpoch(p0Str);
                        long p100Long = dateOnlyMeaning.msSinceEpoch(p100Str);
                        p0Str = (p0Long != Long.MAX_VALUE) ? Long.toString(p0Long) : "";
                        p100Str = (p100Long != Long.MAX_VALUE) ? Long.toString(p100Long) : "";
                    } else if (session.type == Type.DATETIMENOTZ) { // needs to convert to millisec timestamp to be stored along others
                        long p0Long = datetimeNoTzMeaning.msSinceEpoch(p0Str);
                        long p100Long = datetimeNoTzMeaning.msSinceEpoch(p100Str);
                        p0Str = (p0Long != Long.MAX_VALUE) ? Long.toString(p0Long) : "";
                        p100Str = (p100Long != Long.MAX_VALUE) ? Long.toString(p100Long) : "";
                    }
                }

                // Any missing value, including a null precomputed MIN or MAX, makes the quartile
                // result null rather than a partial list.
                if (StringUtils.isBlank(p0Str) || StringUtils.isBlank(p25Str) || StringUtils.isBlank(p50Str) || StringUtils.isBlank(p75Str) || StringUtils.isBlank(p100Str)) {
                    return null;
                }

                double p0 = Double.parseDouble(p0Str);
                double p25 = Double.parseDouble(p25Str);
                double p50 = Double.parseDouble(p50Str);
                double p75 = Double.parseDouble(p75Str);
                double p100 = Double.parseDouble(p100Str);

                // Temporal quartiles hold epoch milliseconds here and are written as UTC ISO
                // strings whatever the exact temporal type. Numeric quartiles stay doubles in a
                // JSON array.
                if (session.type.isTemporal()) {
                    return JSON.json(Lists.newArrayList(DKUDateUtils.isoFormatUTC((long) p0), DKUDateUtils.isoFormatUTC((long) p25),
                            DKUDateUtils.isoFormatUTC((long) p50), DKUDateUtils.isoFormatUTC((long) p75), DKUDateUtils.isoFormatUTC((long) p100)));
                } else {
                    return JSON.json(Lists.newArrayList(p0, p25, p50, p75, p100));
                }
            } else {
                // Single percentiles use one value. Numbers are parsed as doubles and truncated to
                // longs before date formatting, since the epoch expressions may return fractions.
                String v = rs.rows.get(0)[offsets.get(0) - 1];
                if (StringUtils.isBlank(v)) {
                    return null;
                } else {
                    if (session.type == Type.DATE) {
                        return DKUDateUtils.isoFormatUTC((long) Double.parseDouble(v));
                    } else if (session.type == Type.DATEONLY) {
                        // DATEONLY values are printed with the datetime formatter and cut to their
                        // first ten characters.
                        return DatetimeNoTz.CANONICAL_FORMATTER.print((long) Double.parseDouble(v)).substring(0, 10);
                    } else if (session.type == Type.DATETIMENOTZ) {
                        return DatetimeNoTz.CANONICAL_FORMATTER.print((long) Double.parseDouble(v));
                    }
                    // Non-temporal percentiles are returned exactly as the database returned them,
                    // with no re-parsing.
                    return v;
                }
            }
        }

        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            // Entry point for the engine wrappers. The session stored by addAggregations provides
            // the offsets and metric kind, so addAggregations must have run for this computation
            // first.
            PercentileStatsComputerSession session = (PercentileStatsComputerSession) computation.session;
            return getAggregate(session, rs, session.offsets, session.aggregated, computation.metric);
        }
    }

    /**
     * Used by getMetricsToCompute for vanished columns and by the aggregate SQL computer when the
     * JDBC dialect check fails.
     */
    private static Logger logger = Logger.getLogger("dku.datasets.metrics.percentilestats");
}
