/*
 * Builds per-column statistics for a dataset: min, max, mean, sum, several counts, standard
 * deviation and a histogram, each exposed as a metric whose id is built from the probe type, the
 * metric kind and the column name. The probe type lists, configures and expands these metrics, and
 * getMetricsToCompute adds MIN and MAX for a histogram and MEAN for a temporal stddev, because
 * those later computations read them back from alreadyComputed. Six computers share the work: an
 * in-process grouper for plain aggregates, an in-process histogram pass, and SQL, Impala, Hive and
 * Spark wrappers that all delegate query building and result parsing to one
 * BasicStatsMetricsEngineComputer. Temporal means and stddevs are split into per-day quotient and
 * remainder sums in the query, and the static helpers at the bottom reassemble them.
 */
package com.daltetra.dip.metrics.probes;

import static com.daltetra.dip.datasets.Type.ARRAY;
import static com.daltetra.dip.datasets.Type.BIGINT;
import static com.daltetra.dip.datasets.Type.DATE;
import static com.daltetra.dip.datasets.Type.DATEONLY;
import static com.daltetra.dip.datasets.Type.DATETIMENOTZ;
import static com.daltetra.dip.datasets.Type.DOUBLE;
import static com.daltetra.dip.datasets.Type.STRING;
import static com.daltetra.dip.metrics.probes.BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.*;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.grouping.Grouper2;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SinkProcessorOutput;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.input.formats.csv.CSVDeserializer;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.engines.DSSMetricsEngine;
import com.daltetra.dip.metrics.engines.HiveMetricsEngine;
import com.daltetra.dip.metrics.engines.ImpalaMetricsEngine;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.engines.MetricsQueryBuilder;
import com.daltetra.dip.metrics.engines.SQLMetricsEngine;
import com.daltetra.dip.metrics.engines.SparkMetricsEngine;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.sql.BigQuerySQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.TeradataSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/**
 * Basic per-column statistics about a dataset:
 * - count, count distinct, count unique, count empty/null, min, max
 * - numeric and temporal columns also get avg, stddev and histogram
 * - numeric columns also get sum
 */
public class BasicStatsDatasetProbeType extends ProbeType {

    /**
     * Probe type key returned by every computer's getProbeType and used as the first part of every
     * metric id this class builds or parses.
     */
    public static final String TYPE = "col_stats";

    /**
     * One configured (column, aggregate) pair; a probe configuration is a flat list of these, so a
     * column with four metrics contributes four entries.
     */
    public static class BasicStatsDatasetProbeColumnConfiguration {
        public String column;
        public BasicStatsDatasetMetrics aggregated;
    }

    /**
     * Configuration stored on a probe of this type; getMetricsToCompute and listSelectableMetrics
     * cast probe configurations to this class.
     */
    public static class BasicStatsDatasetProbeConfiguration implements ProbeConfiguration {
        public List<BasicStatsDatasetProbeColumnConfiguration> aggregates = Lists.newArrayList();

        /**
         * Replaces the aggregate list with a filtered copy that drops whichever of the costly
         * count kinds the caller disallows. For example, with allowCountDistinct false and
         * allowCountUnique true, every COUNT_DISTINCT entry on every column is removed and
         * COUNT_UNIQUE entries stay; with both true the list is copied unchanged.
         */
        public void filterOutExpensiveAggregations(boolean allowCountDistinct, boolean allowCountUnique) {
            aggregates = aggregates.stream()
                    .filter(agg -> (allowCountDistinct || agg.aggregated != COUNT_DISTINCT)
                            && (allowCountUnique || agg.aggregated != COUNT_UNIQUE))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Selection hint for one metric kind on one column: active is true when the probe
     * configuration already contains that pair, disabled is true when the column type cannot
     * support the metric.
     */
    public static class BasicStatsDatasetProbeMetricHint {
        public String name;
        public boolean disabled;
        public boolean active;
        public BasicStatsDatasetMetrics aggregated;

        BasicStatsDatasetProbeMetricHint(String name, BasicStatsDatasetMetrics aggregated, boolean active, boolean disabled) {
            this.name = name;
            this.aggregated = aggregated;
            this.active = active;
            this.disabled = disabled;
        }
    }

    /**
     * Hints for a single column; listSelectableMetrics fills the list with one entry per enum
     * constant, in enum order.
     */
    public static class BasicStatsDatasetProbeColumnHint {
        public String column;
        public List<BasicStatsDatasetProbeMetricHint> metrics = Lists.newArrayList();

        BasicStatsDatasetProbeColumnHint(String column) {
            this.column = column;
        }
    }

    public static class BasicStatsDatasetProbeHint {
        public List<BasicStatsDatasetProbeColumnHint> columns = Lists.newArrayList();
    }

    /**
     * Returns six computers, in this order: the in-process grouper, the in-process histogram
     * computer, then the SQL, Impala, Hive and Spark computers. Only the SQL one gets a
     * sub-computer built with boolToInt true, so boolean min and max are cast to integers only
     * there.
     */
    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService basicMeaningsService) {
        List<MetricComputer> computers = Lists.newArrayList();
        computers.add(new BasicStatsDSSGrouperComputer());
        computers.add(new BasicStatsDSSHistogramComputer());
        computers.add(new BasicStatsSQLMetricsEngineComputer(new BasicStatsMetricsEngineComputer(true)));
        computers.add(new BasicStatsImpalaMetricsEngineComputer(new BasicStatsMetricsEngineComputer(false)));
        computers.add(new BasicStatsHiveMetricsEngineComputer(new BasicStatsMetricsEngineComputer(false)));
        computers.add(new BasicStatsSparkMetricsEngineComputer(new BasicStatsMetricsEngineComputer(false)));
        return computers;
    }


    /**
     * Kinds of statistic; the constant names are written into metric ids by the serializer and
     * parsed back with valueOf, and they also prefix the SQL select aliases, so renaming a
     * constant changes the ids of stored metrics.
     */
    public enum BasicStatsDatasetMetrics {
        MIN,
        MEAN,
        MAX,
        SUM,
        COUNT,
        COUNT_NULL,
        STDDEV,
        COUNT_DISTINCT,
        COUNT_UNIQUE,
        HISTOGRAM;
    }

    /**
     * A single statistic on one named column; its dataType comes from the metric kind and the
     * column type, and its id is set once in the constructor.
     */
    public static class BasicStatsDatasetMetric extends Metric {
        public BasicStatsDatasetMetrics metricType;
        public String column;

        /**
         * The id is computed last, after metricType and column are assigned, because it is derived
         * from the metric itself.
         */
        public BasicStatsDatasetMetric(BasicStatsDatasetMetrics metricType, String column, Type columnType) {
            super(TYPE, getDataTypeFromMetricType(metricType, columnType));
            this.metricType = metricType;
            this.column = column;
            this.id = Metric.serializeMetric(this);
        }

        /**
         * Result type of a metric: MIN and MAX keep the column type; MEAN gives DATE for DATE or
         * DATEONLY columns, DATETIMENOTZ for DATETIMENOTZ and DOUBLE otherwise; SUM gives DOUBLE
         * for floating point, BIGINT for other numerics and STRING for non-numerics; the counts
         * give BIGINT and HISTOGRAM gives ARRAY.
         */
        private static Type getDataTypeFromMetricType(BasicStatsDatasetMetrics metricType, Type columnType){
        	switch(metricType){
            case MIN:
            case MAX: return columnType;
            case STDDEV:return DOUBLE;
			case MEAN:return (columnType == DATE || columnType == DATEONLY)? DATE :  (columnType == DATETIMENOTZ) ? DATETIMENOTZ :DOUBLE;
			case SUM: return columnType.isNumeric()?(columnType.isFloatingPoint() ? DOUBLE : BIGINT) :STRING;
			case COUNT:
			case COUNT_NULL:
			case COUNT_DISTINCT:
			case COUNT_UNIQUE:return BIGINT;
			case HISTOGRAM:return ARRAY;
            default: return STRING;
        	}
        }

        public BasicStatsDatasetMetrics getMetricType() {
            return metricType;
        }

        @Override
        public String getColumn() {
            return column;
        }

        @Override
        public MetricMetadata getMeta() {
            // Copies the display metadata for this kind from the static map and adds the column,
            // so a MEAN on "price" gets the full name "Avg of price". The map is filled only by
            // the probe type constructor, so that must have run first.
            MetricMetadata meta = new MetricMetadata(metadataPerType.get(metricType));
            meta.withFullName(meta.getName() + " of " + column);
            return meta;
        }

        @Override
        public String getColumnInvariantId(String placeholder) {
            // Builds the same kind of metric with the placeholder as its column and returns its
            // id, so the same statistic on different columns maps to one id shape.
            return new BasicStatsDatasetMetric(metricType, placeholder, dataType).getId();
        }

        @Override
        public Probe getMatchingProbe(List<Probe> probes) {
            // Builds a fresh probe of this type whose configuration holds only this metric's
            // (column, aggregate) pair, with the metadata of the registered probe type.
            BasicStatsDatasetProbeConfiguration conf = new BasicStatsDatasetProbeConfiguration();
            BasicStatsDatasetProbeColumnConfiguration col = new BasicStatsDatasetProbeColumnConfiguration();
            col.column = column;
            col.aggregated = metricType;
            conf.aggregates.add(col);
            return new Probe(getType()).withConfiguration(conf)
                    .withMeta(ProbeType.getProbeType(TYPE).getMeta());
        }

    }

    /**
     * Shared across all instances and filled by the constructor; every construction puts the same
     * ten entries again, so creating more instances does not change its content.
     */
    private static Map<BasicStatsDatasetMetrics, MetricMetadata> metadataPerType = Maps.newHashMap();

    /**
     * Registers display names and formats for all ten metric kinds; COUNT_NULL, COUNT_DISTINCT,
     * COUNT_UNIQUE and HISTOGRAM get a name but no format.
     */
    public BasicStatsDatasetProbeType() {
        metadataPerType.put(MIN,
                new MetricMetadata().withName("Min").withFormat("longReadableNumber"));
        metadataPerType.put(MAX,
                new MetricMetadata().withName("Max").withFormat("longReadableNumber"));
        metadataPerType.put(MEAN,
                new MetricMetadata().withName("Avg").withFormat("longReadableNumber"));
        metadataPerType.put(SUM,
                new MetricMetadata().withName("Sum").withFormat("longReadableNumber"));
        metadataPerType.put(COUNT,
                new MetricMetadata().withName("Count").withFormat("longReadableNumber"));
        metadataPerType.put(COUNT_NULL,
                new MetricMetadata().withName("Empty value count"));
        metadataPerType.put(STDDEV,
                new MetricMetadata().withName("Std. dev.").withFormat("longReadableNumber"));
        metadataPerType.put(COUNT_DISTINCT,
                new MetricMetadata().withName("Distinct value count"));
        metadataPerType.put(COUNT_UNIQUE,
                new MetricMetadata().withName("Unique value count"));
        metadataPerType.put(HISTOGRAM,
                new MetricMetadata().withName("Histogram"));
        type = TYPE;
    }

    @Override
    public List<Metric> listBuildableMetrics(Object object, MetricTargetType objectType) {
        List<Metric> metrics = Lists.newArrayList();
        if (objectType == MetricTargetType.DATASET) {
            Dataset dataset = (Dataset) object;
            for (SchemaColumn column : dataset.getSchema().getColumns()) {
                for (BasicStatsDatasetMetrics aggregated : BasicStatsDatasetMetrics.values()) {
                    // The same eligibility rule is written out in listSelectableMetrics and
                    // buildFullConfiguration; the three copies have to stay in sync or the UI, the
                    // full configuration and the buildable list will disagree.
                    boolean aggregateNeedNumeric = aggregated == SUM;
                    boolean aggregateNeedNumericOrTemporal = aggregated == STDDEV || aggregated == MEAN || aggregated == HISTOGRAM;

                    boolean enabled = (!aggregateNeedNumeric || column.getType().isNumeric())
                            && (!aggregateNeedNumericOrTemporal || column.getType().isNumeric() || column.getType().isTemporal());
                    if (enabled) {
                        Metric metric = new BasicStatsDatasetMetric(aggregated, column.getName(), column.getType());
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
            BasicStatsDatasetProbeHint probeHint = new BasicStatsDatasetProbeHint();
            Dataset dataset = (Dataset) object;
            for (SchemaColumn column : dataset.getSchema().getColumns()) {
                BasicStatsDatasetProbeColumnHint columnHint = new BasicStatsDatasetProbeColumnHint(column.getName());
                Set<BasicStatsDatasetMetrics> activeMetrics = Sets.newHashSet();
                // Configured pairs whose column is no longer in the schema are ignored here
                // because only schema columns are visited.
                for (BasicStatsDatasetProbeColumnConfiguration aggregate : ((BasicStatsDatasetProbeConfiguration) probe.configuration).aggregates) {
                    if (Objects.equals(aggregate.column, column.getName())) {
                        activeMetrics.add(aggregate.aggregated);
                    }
                }
                for (BasicStatsDatasetMetrics aggregated : BasicStatsDatasetMetrics.values()) {
                    boolean aggregateNeedNumeric = aggregated == SUM;
                    boolean aggregateNeedNumericOrTemporal = aggregated == STDDEV || aggregated == MEAN || aggregated == HISTOGRAM;

                    boolean enabled = (!aggregateNeedNumeric || column.getType().isNumeric())
                            && (!aggregateNeedNumericOrTemporal || column.getType().isNumeric() || column.getType().isTemporal());
                    // The hint name is the display name registered in metadataPerType, and
                    // disabled is the inverse of the eligibility rule rather than a separate
                    // check.
                    columnHint.metrics.add(new BasicStatsDatasetProbeMetricHint(metadataPerType.get(aggregated).name,
                            aggregated,
                            activeMetrics.contains(aggregated),
                            enabled == false));
                }
                probeHint.columns.add(columnHint);
            }
            return probeHint;
        } else {
            // Only dataset targets get hints; every other target type returns null.
            return null;
        }
    }


    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object object, MetricTargetType objectType, boolean forDisplay) {
        List<Metric> metrics = Lists.newArrayList();
        if (objectType == MetricTargetType.DATASET) {
            Dataset dataset = (Dataset) object;
            BasicStatsDatasetProbeConfiguration configuration = (BasicStatsDatasetProbeConfiguration) probe.getConfiguration();
            for (BasicStatsDatasetProbeColumnConfiguration configured : configuration.aggregates) {
                SchemaColumn column = dataset.getSchema().getColumn(configured.column);
                // A configured column that has been removed or renamed in the schema is skipped
                // with a warning instead of failing the whole computation.
                if (column == null) {
                    logger.warn("Configured a metric on '" + configured.column + "' which has disappeared since. Skipping.");
                    continue;
                }
                BasicStatsDatasetMetric metric = new BasicStatsDatasetMetric(configured.aggregated, column.getName(), column.getType());
                metrics.add(metric);
                if (configured.aggregated == HISTOGRAM) {
                    BasicStatsDatasetMetric minMetric = new BasicStatsDatasetMetric(MIN, column.getName(), column.getType());
                    BasicStatsDatasetMetric maxMetric = new BasicStatsDatasetMetric(MAX, column.getName(), column.getType());
                    metrics.add(minMetric);
                    metrics.add(maxMetric);
                } else if (configured.aggregated == STDDEV && column.getType().isTemporal()) {
                    BasicStatsDatasetMetric meanMetric = new BasicStatsDatasetMetric(MEAN, column.getName(), column.getType());
                    metrics.add(meanMetric);
                }
            }
        }
        return metrics;
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> columns, Probe probe) {
        // Builds a configuration that selects every eligible metric for every given column, using
        // the same eligibility rule as listBuildableMetrics; the probe argument is not read.
        BasicStatsDatasetProbeConfiguration configuration = new BasicStatsDatasetProbeConfiguration();
        for (SchemaColumn column : columns) {
            for (BasicStatsDatasetMetrics aggregated : BasicStatsDatasetMetrics.values()) {
                boolean aggregateNeedNumeric = aggregated == BasicStatsDatasetMetrics.SUM;
                boolean aggregateNeedNumericOrTemporal = aggregated == BasicStatsDatasetMetrics.STDDEV || aggregated == BasicStatsDatasetMetrics.MEAN || aggregated == HISTOGRAM;
                boolean enabled = (!aggregateNeedNumeric || column.getType().isNumeric())
                        && (!aggregateNeedNumericOrTemporal || column.getType().isNumeric() || column.getType().isTemporal());
                if (enabled) {
                    BasicStatsDatasetProbeColumnConfiguration columnConfiguration = new BasicStatsDatasetProbeColumnConfiguration();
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
        // Returns a new instance so the saved form carries only the type, not any per-instance
        // state.
        return new BasicStatsDatasetProbeType();
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return BasicStatsDatasetProbeConfiguration.class;
    }


    @Override
    public ProbeMetadata getMeta() {
        // Metadata for the probe itself, at level 2 with a fixed display name.
        return new ProbeMetadata()
                .withLevel(2)
                .withName("Columns statistics");
    }

    @Override
    public boolean isUserSelectedProbe() {
        return false;
    }

    /**
     * Converts metrics of this type to and from their ids; the id has exactly three parts: TYPE,
     * the enum constant name and the column name.
     */
    public static class BasicStatsDatasetMetricSerializer implements Metric.MetricIdSerializer {

        @Override
        public String serializeMetric(Metric metric) {
            // Only metrics of this class can be serialized; anything else raises a coded error
            // instead of producing a wrong id.
            if (!(metric instanceof BasicStatsDatasetMetric)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
            }
            BasicStatsDatasetMetric basicStatsDatasetMetric = (BasicStatsDatasetMetric) metric;
            return Metric.buildMetricIdFromParts(TYPE, basicStatsDatasetMetric.getMetricType().name(), basicStatsDatasetMetric.getColumn());
        }

        @Override
        public Metric deserializeMetric(String metricId) {
            List<String> parts = Metric.buildPartsFromMetricId(metricId);
            // Rejects ids that do not split into exactly three parts or whose first part is not
            // this probe's TYPE.
            if (parts.size() != 3 || !parts.get(0).equals(TYPE)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + getClass().getSimpleName() + " does not handle " + metricId);
            }
            // The column type is not part of the id, so STRING is passed and the dataType follows
            // STRING rules: MIN and MAX become STRING, SUM becomes STRING, MEAN becomes DOUBLE and
            // the counts stay BIGINT. An unknown kind name makes valueOf throw.
            return new BasicStatsDatasetMetric(BasicStatsDatasetMetrics.valueOf(parts.get(1)), parts.get(2), Type.STRING);
        }
    }

    /**
     * Holds the min and max of a column and turns them into bin edges and bin indexes; shared by
     * the in-process histogram pass and the SQL histogram expressions. When active is false, no
     * histogram is produced.
     */
    static class BuildHistogramSession {
        public boolean active;
        public double minNumeric;
        public double maxNumeric;
        public long minTemporal; //The epoch unit is the epoch of the type (Epoch, dateOnly epoch or datetimeNoTz epoch)
        public long maxTemporal; //The epoch unit is the epoch of the type (Epoch, dateOnly epoch or datetimeNoTz epoch)
        public String column;
        public Type type;

        /**
         * True when min equals max; every edge then collapses to min or max and every value goes
         * into bin 0, because the normal formulas would divide by zero.
         */
        private boolean singleBin;

        /**
         * Parses min and max with the parser matching the column type and sets active only if both
         * parse. A blank min or max, an unparsable value, or a type that is neither temporal nor
         * numeric (such as a string) leaves the session inactive.
         */
        public BuildHistogramSession(String column, Type type, String minValue, String maxValue) {
            this.column = column;
            this.type = type;
            this.active = false;
            if (StringUtils.isBlank(minValue) || StringUtils.isBlank(maxValue)) {
                logger.info("Min/max not computed, cannot do histogram of " + column);
            } else if (type == DATE) {
                try {
                    this.minTemporal = dateMeaning.msSinceEpoch(minValue);
                    this.maxTemporal = dateMeaning.msSinceEpoch(maxValue);
                    this.active = true;
                    this.singleBin = minTemporal == maxTemporal;
                } catch (Exception e) {
                    logger.info("Min/max computed but not valid datetime with tz, cannot do histogram of " + column, e);
                }
            } else if (type == DATEONLY) {
                try {
                    this.minTemporal = dateOnlyMeaning.msSinceEpoch(minValue);
                    this.maxTemporal = dateOnlyMeaning.msSinceEpoch(maxValue);
                    this.active = true;
                    this.singleBin = minTemporal == maxTemporal;
                } catch (Exception e) {
                    logger.info("Min/max computed but not valid date only, cannot do histogram of " + column, e);
                }
            } else if (type == DATETIMENOTZ) {
                try {
                    this.minTemporal = datetimeNoTzMeaning.msSinceEpoch(minValue);
                    this.maxTemporal = datetimeNoTzMeaning.msSinceEpoch(maxValue);
                    this.active = true;
                    this.singleBin = minTemporal == maxTemporal;
                } catch (Exception e) {
                    logger.info("Min/max computed but not valid datetime no tz, cannot do histogram of " + column, e);
                }
            } else if (type.isNumeric()) {
                try {
                    this.minNumeric = Double.parseDouble(minValue);
                    this.maxNumeric = Double.parseDouble(maxValue);
                    this.active = true;
                    this.singleBin =  minNumeric == maxNumeric;
                } catch (Exception e) {
                    logger.info("Min/max computed but not numeric, cannot do histogram of " + column, e);
                }
            }
        }

        /**
         * Lower edge of bin i out of n, linear between min and max. With min 0, max 30 and n 30,
         * edge i is i, and i == n gives max. With a single bin, i 0 gives min and any other i
         * gives max.
         */
        public double getNumericBinEdge(int i, int n) {
            if (singleBin) {
                return i == 0 ? minNumeric : maxNumeric;
            } else {
                return minNumeric + (maxNumeric - minNumeric) * i / n;
            }
        }

        /**
         * Same interpolation in epoch milliseconds using long arithmetic; the product (max - min)
         * * i is taken before dividing by n, so edges are truncated to whole milliseconds.
         */
        public long getRawTimestampBinEdge(int i, int n){
            if (singleBin) {
                return i == 0 ? minTemporal : maxTemporal;
            } else {
                return minTemporal + (maxTemporal - minTemporal) * i / n;
            }
        }

        /**
         * Typed edge used as a SQL constant: a UTC DateTime for DATE, a LocalDateTime built from
         * the UTC instant for DATETIMENOTZ and DATEONLY, and a Double for numeric columns.
         */
        public Object getBinEdge(int i, int n){
            if (type == DATE) {
                return new DateTime(getRawTimestampBinEdge(i, n), DateTimeZone.UTC);
            } else if(type == DATETIMENOTZ || type == DATEONLY){
                return new LocalDateTime(getRawTimestampBinEdge(i, n), DateTimeZone.UTC);
            }else{
                return getNumericBinEdge(i, n);
            }
        }

        /**
         * Maps a value to a bin index in the range 0 to n - 1; values outside min and max are
         * clamped into the first or last bin. A single-bin session returns 0 without parsing the
         * value.
         */
        public int getBinOf(String value, int n) {
            if (singleBin) {
                return 0;
            } else if (type == DATE) {
                long ts = dateMeaning.msSinceEpoch(value);
                // For example, with min 0, max 3000 and n 30, a timestamp of 1550 gives 1550 * 30
                // / 3000 = 15; long division truncates, and a value before min gives a negative
                // index that the clamp turns into 0.
                int i = (int)((ts - minTemporal) * n / (maxTemporal - minTemporal));
                return Math.min(n - 1, Math.max(0, i));
            } else if (type == Type.DATEONLY) {
                long ts = dateOnlyMeaning.msSinceEpoch(value);
                int i = (int)((ts - minTemporal) * n / (maxTemporal - minTemporal));
                return Math.min(n - 1, Math.max(0, i));
            } else if (type == Type.DATETIMENOTZ) {
                long ts = datetimeNoTzMeaning.msSinceEpoch(value);
                int i = (int)((ts - minTemporal) * n / (maxTemporal - minTemporal));
                return Math.min(n - 1, Math.max(0, i));
            } else {
                // Numeric
                double v = Double.parseDouble(value);
                // For example, with min 0, max 30 and n 30, a value of 29.5 gives floor(29.5) =
                // 29, and the max itself gives 30, which the clamp lowers to 29 so the max falls
                // in the last bin.
                int i = (int)Math.floor(((v - minNumeric) * n / (maxNumeric - minNumeric)));
                return Math.min(n - 1, Math.max(0, i));
            }
        }

        /**
         * Produces a JSON list of one-key maps from lower edge to count, plus a final entry for
         * the max with count 0 that closes the last bin. With min 0, max 10 and counts [3, 5] the
         * entries are 0.0 → 3, 5.0 → 5 and 10.0 → 0; temporal edges are written as epoch
         * milliseconds.
         */
        public String buildHistogramJson(List<String> binCounts){
            List<Map<String, Long>> bins = Lists.newArrayList();
            int n =  binCounts.size();
            for(int i = 0; i < n; i++){
                String lower;
                if(type.isTemporal()){
                    lower = String.valueOf(getRawTimestampBinEdge(i, n));
                }else{
                    lower = String.valueOf(getNumericBinEdge(i, n));
                }
                Map<String, Long> pair = Maps.newHashMap();
                // Each bin count arrives as a string (from a query row or from the in-process
                // pass) and is parsed as a long here.
                pair.put(String.valueOf(lower), Long.parseLong(binCounts.get(i)));
                bins.add(pair);
            }
            String lower;
            Map<String, Long> pair = Maps.newHashMap();
            if(type.isTemporal()){
                lower = String.valueOf(maxTemporal);
            }else{
                lower = String.valueOf(maxNumeric);
            }
            pair.put(lower, 0L);
            bins.add(pair);

            return JSON.json(bins);
        }
    }

    /**
     * In-process computer for every statistic except the histogram: it feeds all rows into one
     * Grouper2 without grouping keys and reads the aggregates from its single output row. Call
     * order is start, accumulate for each row, getAggregates, then cleanup.
     */
    public static class BasicStatsDSSGrouperComputer extends DSSMetricsEngine.DSSMetricsEngineComputer {

        /**
         * Per-run state shared by every computation batched into one run: the grouper, its temp
         * folder, the per-column grouping settings and the input schema.
         */
        public static class BasicStatsDSSGrouperComputerSession implements DSSComputerSession {
            public List<MetricComputation> computations;
            private AutoDelete tempDirectory;
            private Grouper2 grouper;
            private List<GroupingRecipePayloadParams.GroupingValue> modes;
            private Schema inputSchema;
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            BasicStatsDatasetMetrics aggregated = ((BasicStatsDatasetMetric) metric).getMetricType();
            // Histograms are handled by BasicStatsDSSHistogramComputer
            if (aggregated == HISTOGRAM)
                return null;
            return new DSSMetricsEngine.DSSMetricsEngineRun().with(new MetricComputation(probe, this, metric, 10));
        }

        @Override
        public boolean canComputeWith(List<MetricComputation> handledComputations, List<MetricComputation> otherComputations) {
            return otherComputations.stream().allMatch(computation -> computation.computer instanceof BasicStatsDSSGrouperComputer);
        }

        /**
         * Builds one GroupingValue per distinct column, with all flags off, and turns on the flag
         * for each requested metric. For example, MIN and COUNT_NULL on "price" give a single
         * value for "price" with min and count set.
         */
        public List<GroupingRecipePayloadParams.GroupingValue> getGroupingValues(DSSMetricsEngine.DSSMetricsEngineCallbacks engine, List<MetricComputation> computations){
            Map<String, GroupingRecipePayloadParams.GroupingValue> groupingValuePerColumn = new HashMap<>();
            for (Metric metric : computations.stream().map(computation -> computation.metric).collect(Collectors.toList())) {
                // The first metric seen for a column creates its grouping value, typed from the
                // engine's column map; later metrics on the same column reuse it.
                groupingValuePerColumn.computeIfAbsent(metric.getColumn(), columnName -> {
                    GroupingRecipePayloadParams.GroupingValue groupingValue = new GroupingRecipePayloadParams.GroupingValue(columnName, false, false, false, false, false, false, false, false, null);
                    groupingValue.setType(engine.getColumnByName().get(metric.getColumn()).getType());
                    return groupingValue;
                });
                BasicStatsDatasetMetric basicStatsDatasetMetric = (BasicStatsDatasetMetric)metric;
                GroupingRecipePayloadParams.GroupingValue groupingValue = groupingValuePerColumn.get(metric.getColumn());
                switch (basicStatsDatasetMetric.getMetricType()){
                    case MIN:groupingValue.min = true;break;
                    case MAX:groupingValue.max = true;break;
                    case STDDEV:groupingValue.stddev = true;break;
                    case MEAN:groupingValue.avg = true;break;
                    case SUM:groupingValue.sum = true;break;
                    // COUNT and COUNT_NULL both need only the non-null count; the null count is
                    // derived later from the group row count.
                    case COUNT:
                    case COUNT_NULL:groupingValue.count = true;break;
                    case COUNT_DISTINCT:groupingValue.countDistinct = true;break;
                    case COUNT_UNIQUE:groupingValue.countUnique = true;break;
                    // HISTOGRAM never reaches this switch because handles refuses it here, so any
                    // other kind is an error.
                    default:throw new IllegalStateException(String.format("BasicStatsDatasetProbeType cannot handle %s metric type", basicStatsDatasetMetric.getMetricType()));
                }
            }
            return new ArrayList<>(groupingValuePerColumn.values());
        }

        /**
         * Reads one metric's value from the grouper's output row. The column to read is found
         * through the name that getAggregateColumnName derives and the map of columns the grouping
         * values produce.
         */
        public String getAggregate(Row row, ColumnFactory cf, MetricComputation computation, Map<String, SchemaColumn > aggregateColumns){
            // Number of rows in the single group
            long globalCount = Long.parseLong(row.get(cf.column("dku_group_count")));

            // No derived columns means nothing to read, so the metric gets null.
            if(aggregateColumns.isEmpty()){
                return null;
            }
            String value = row.get(cf.column(aggregateColumns.get(getAggregateColumnName((BasicStatsDatasetMetric)computation.metric)).getName()));

            // For null counts, subtract the non-null count from the row count
            if (((BasicStatsDatasetMetric)computation.metric).getMetricType() == COUNT_NULL) {
                // Example: with a group count of 100 and a non-null count of 92 the result is 8; a
                // blank non-null count gives null rather than a number.
                if (StringUtils.isNotBlank(value)) {
                    return Long.toString(globalCount - Long.parseLong(value));
                } else {
                    return null;
                }
            } else {
                return value;
            }
        }

        /**
         * Maps a metric to the grouper's output column name: MEAN on "price" gives "price_avg",
         * COUNT_NULL gives "price_count", and MIN or MAX follow the default rule, giving
         * "price_min" and "price_max". COUNT also follows the default rule, giving "price_count",
         * the same column as COUNT_NULL.
         */
        private String getAggregateColumnName(BasicStatsDatasetMetric metric){
            switch (metric.getMetricType()){
                case MEAN:return metric.getColumn() + "_avg";
                case COUNT_NULL:return metric.getColumn() + "_count";
                case COUNT_DISTINCT:return metric.getColumn() + "_distinct";
                case COUNT_UNIQUE:return metric.getColumn() + "_unique";
                default:return metric.getColumn() + "_" + metric.getMetricType().toString().toLowerCase();
            }
        }

        @Override
        public DSSComputerSession start(DSSMetricsEngine.DSSMetricsEngineCallbacks engine, List<MetricComputation> computations, Map<String, String> alreadyComputed) throws Exception {
            BasicStatsDSSGrouperComputerSession session = new BasicStatsDSSGrouperComputerSession();
            // The grouper may spill sorted data to disk; this folder is closed in getAggregates or
            // in cleanup.
            session.tempDirectory = DSSTempUtils.getTempFolder("dss-engine-metrics", "basic-stats-", true);
            session.inputSchema = engine.getDataset().getSchema();
            session.modes = getGroupingValues(engine, computations);
            // The empty first list passed to Grouper2 is what getAggregates expects to produce a
            // single output row, and "dku_group_count" must match the column getAggregate reads
            // the row count from.
            session.grouper = new Grouper2(new ArrayList<>(), session.modes, "dku_group_count", session.tempDirectory, new Sorter.MergeSortParams(),  null);
            session.grouper.startAccumulating(engine.getColumnFactory(), session.inputSchema);
            session.computations = computations;
            computations.forEach(computation -> computation.session = session);
            return session;
        }

        @Override
        public void cleanup(DSSComputerSession dssComputerSession) throws Exception {
            BasicStatsDSSGrouperComputerSession session = (BasicStatsDSSGrouperComputerSession) dssComputerSession;
            if(session.grouper != null) {
                session.grouper.close();
            }
            if(session.tempDirectory != null) {
                session.tempDirectory.close();
                session.tempDirectory = null;
            }
        }

        @Override
        public boolean accumulate(Row row, DSSComputerSession session) throws Exception {
            ((BasicStatsDSSGrouperComputerSession)session).grouper.accumulate(row);
            return true;
        }

        @Override
        public Map<Metric, String> getAggregates(DSSComputerSession dssComputerSession) throws Exception {
            BasicStatsDSSGrouperComputerSession session = (BasicStatsDSSGrouperComputerSession)dssComputerSession;
            session.grouper.finishAccumulating();

            // Second phase - get the aggregates
            ColumnFactory outputCf = new StreamColumnFactory();
            List<Row> emitted = Lists.newArrayList();
            RowFactory outputRf = new StreamRowFactory();
            // Collects rows in memory because only the first emitted row is used.
            ProcessorOutput out = new SinkProcessorOutput() {
                @Override
                public void emitRow(Row row) {
                    emitted.add(row);
                }
            };

            session.grouper.startAggregating(outputCf, session.inputSchema);
            session.grouper.aggregate(out, outputCf, outputRf);
            session.grouper.finishAggregating();
            session.grouper.close();

            Map<Metric, String> aggregates = new HashMap<>();

            if(!emitted.isEmpty()){
                // Recomputes the derived output columns of each grouping value, keyed by name, so
                // getAggregate can find the column for each metric.
                Map<String, SchemaColumn> aggregateColumns = session.modes.stream()
                        .map(groupingValue -> groupingValue.getDerivedColumns(new GroupingRecipePayloadParams(), groupingValue.getType(), new SchemaUtils.SafeColumnIdentifierSuffixer(null, session.inputSchema)))
                        .flatMap(Collection::stream)
                        .collect(Collectors.toMap(SchemaColumn::getName, Function.identity()));
                // Assuming only one row from the Grouper2 we'll get
                Row aggRow = emitted.get(0);
                session.computations.forEach(computation -> aggregates.put(computation.metric, getAggregate(aggRow, outputCf, computation, aggregateColumns)));
            }else{
                // When the grouper emits no row, every metric is reported with a null value
                // instead of being left out.
                session.computations.forEach(computation -> aggregates.put(computation.metric, null));
            }

            session.tempDirectory.close();
            session.tempDirectory = null;
            return aggregates;
        }

        @Override
        public JsonObject writeJson(JsonSerializationContext ctx) {
            return new JsonObject();
        }

        @Override
        public void readJson(JsonObject json, JsonDeserializationContext ctx) {

        }
    }

    /**
     * In-process histogram computer: one histogram per run, with 30 bins (or one bin when min
     * equals max), using the MIN and MAX computed in an earlier run.
     */
    public static class BasicStatsDSSHistogramComputer extends DSSMetricsEngine.DSSMetricsEngineComputer {
        /**
         * The histogram state for the single computation, the resolved column to read and the bin
         * counters.
         */
        public static class BasicStatsDSSHistogramComputerSession implements DSSComputerSession{
            public MetricComputation computation;
            private BuildHistogramSession histogramSession;
            private long[] bins;
            private Column column;
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if(((BasicStatsDatasetMetric)metric).getMetricType() == HISTOGRAM){
                return new DSSMetricsEngine.DSSMetricsEngineRun(10, Lists.newArrayList(new MetricComputation(probe, this, metric, 10)),2);
            }else{
                return null;
            }
        }

        @Override
        public DSSComputerSession start(DSSMetricsEngine.DSSMetricsEngineCallbacks engine, List<MetricComputation> computations, Map<String, String> alreadyComputed) throws Exception {
            // Fails fast if the engine batches more than one histogram, since the session holds a
            // single bin array.
            Validate.isTrue(computations.size() == 1, "BasicStatsDSSHistogramComputer can only compute one histogram");
            MetricComputation computation = computations.get(0);
            BasicStatsDatasetMetric metric = (BasicStatsDatasetMetric)computation.metric;
            BasicStatsDSSHistogramComputerSession session = new BasicStatsDSSHistogramComputerSession();
            Dataset dataset = engine.getDataset();
            SchemaColumn schemaColumn = dataset.getSchema().getColumn(metric.getColumn());
            // The MIN and MAX ids must be built the same way as those added in
            // getMetricsToCompute, or the lookup returns null and the session stays inactive.
            String minValue = alreadyComputed.get(new BasicStatsDatasetMetric(MIN, metric.getColumn(), schemaColumn.getType()).getId());
            String maxValue = alreadyComputed.get(new BasicStatsDatasetMetric(MAX, metric.getColumn(), schemaColumn.getType()).getId());
            session.computation = computation;
            session.histogramSession = new BuildHistogramSession(metric.getColumn(), schemaColumn.getType(), minValue, maxValue);
            session.column = engine.getColumnFactory().column(metric.getColumn());
            // If we have computed a single bin histogram, we put all the data into that bin
            session.bins = new long[session.histogramSession.singleBin ? 1 : 30];
            computation.session = session;
            return session;
        }

        @Override
        public void cleanup(DSSComputerSession dssComputerSession) throws Exception {

        }

        @Override
        public boolean accumulate(Row row, DSSComputerSession dssComputerSession) throws Exception {
            BasicStatsDSSHistogramComputerSession session =  (BasicStatsDSSHistogramComputerSession)dssComputerSession;
            String value = row.get(session.column);
            if (!session.histogramSession.active || StringUtils.isBlank(value))
                return true;

            try {
                // n is the bin count chosen in start: 1 or 30.
                int n = session.bins.length;
                int bin = session.histogramSession.getBinOf(value, n);
                // getBinOf already clamps its result; this repeats the bound so the array index is
                // always valid.
                bin = Math.max(0, Math.min(n - 1, bin));
                session.bins[bin]++;
            } catch (Exception e) {
            }
            return true;
        }

        @Override
        public Map<Metric, String> getAggregates(DSSComputerSession dssComputerSession) {
            BasicStatsDSSHistogramComputerSession session = (BasicStatsDSSHistogramComputerSession)dssComputerSession;
            Map<Metric, String> aggregates = new HashMap<>();
            if(session.histogramSession.active){
                List<String> binCounts = Lists.newArrayList();
                for(long n : session.bins){
                    binCounts.add(String.valueOf(n));
                }
                aggregates.put(session.computation.metric, session.histogramSession.buildHistogramJson(binCounts));
            }
            return aggregates;
        }

        @Override
        public JsonObject writeJson(JsonSerializationContext ctx) {
            return new JsonObject();
        }

        @Override
        public void readJson(JsonObject json, JsonDeserializationContext ctx) {

        }
    }

    /**
     * SQL computer for datasets that can be queried with SQL; it decides run order in handles and
     * leaves query building and result parsing to the shared sub-computer.
     */
    public static class BasicStatsSQLMetricsEngineComputer extends MetricComputer.SQLMetricsEngineComputer {
        private final BasicStatsMetricsEngineComputer subComputer;
        /**
         * Dataset types listed here are refused for temporal MEAN and STDDEV, whose query
         * expressions convert column values to epoch milliseconds.
         */
        private final Set<String> datasetTypesWithoutMssToEpoch = Sets.newHashSet();

        public BasicStatsSQLMetricsEngineComputer(BasicStatsMetricsEngineComputer subComputer) {
            this.subComputer = subComputer;
            datasetTypesWithoutMssToEpoch.add(BuiltinSQLDatasets.SAPHANA_META.getType());
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (objectType == MetricTargetType.DATASET && DatasetInspector.isSQLAble(authCtx, (Dataset)object)) {
                Dataset dataset = (Dataset) object;
                BasicStatsDatasetMetrics aggregated = ((BasicStatsDatasetMetric) metric).getMetricType();
                if(aggregated == MEAN || aggregated == STDDEV){// Specific case for date/datetime
                    SchemaColumn schemaColumn = dataset.getSchema().getColumn(metric.getColumn());
                    if (schemaColumn.getType().isTemporal()) {
						if (datasetTypesWithoutMssToEpoch.contains(dataset.getType())) {
                            // Those datasets cannot use this metric
                            return null;
                        } else {
                            // We need the mean for the stddev
                            if (aggregated == STDDEV) {
                                return new SQLMetricsEngine.SQLMetricsEngineRun(1, Lists.newArrayList(new MetricComputation(probe, this, metric, 1)), 2);
                            } else {
                                return new SQLMetricsEngine.SQLMetricsEngineRun(1, Lists.newArrayList(new MetricComputation(probe, this, metric, 1)), 1);
                            }
                        }
                    }else {
                        return new SQLMetricsEngine.SQLMetricsEngineRun(1, Lists.newArrayList(new MetricComputation(probe, this, metric, 1)), 1);
                    }
                }else if(aggregated == HISTOGRAM){
                    // SQL engine histogram is order 2, whatever the number of bins
                    return new SQLMetricsEngine.SQLMetricsEngineRun(1, Lists.newArrayList(new MetricComputation(probe, this, metric, 1)), 2);
                }else{
                    // All other aggregates are order 1
                    return new SQLMetricsEngine.SQLMetricsEngineRun().with(new MetricComputation(probe, this, metric, 1));
                }
            } else {
                return null;
            }
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            subComputer.addAggregations(engine.getDataset(), computation, dialect, queryBuilder, alreadyComputed);
        }

        @Override
        public boolean addPreAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed, String filter) {
            return subComputer.addPreAggregations(engine, computation, dialect, queryBuilder, filter);
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }

    /**
     * Impala computer for HDFS datasets and Hive table datasets; like the others it delegates SQL
     * building to the shared sub-computer.
     */
    public static class BasicStatsImpalaMetricsEngineComputer extends MetricComputer.ImpalaMetricsEngineComputer {

        private final BasicStatsMetricsEngineComputer subComputer;

        public BasicStatsImpalaMetricsEngineComputer(BasicStatsMetricsEngineComputer subComputer) {this.subComputer = subComputer;}

        @Override
        public String getProbeType() {
            return  TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (objectType == MetricTargetType.DATASET && DatasetInspector.isHDFSDatasetOrHiveTableDataset((Dataset) object)) {
                BasicStatsDatasetMetric basicMetric = (BasicStatsDatasetMetric) metric;
                BasicStatsDatasetMetrics aggregated = ((BasicStatsDatasetMetric) metric).getMetricType();
                SchemaColumn schemaColumn = ((Dataset)object).getSchema().getColumn(metric.getColumn());
                if(!schemaColumn.getType().isPrimitive()){
                    return null;
                }
                if(aggregated == COUNT_DISTINCT){
                    // COUNT_DISTINCT gets a run created with the column name, while every other
                    // kind gets a run created with null.
                    return new ImpalaMetricsEngine.ImpalaMetricsEngineRun(basicMetric.getColumn()).with(new MetricComputation(probe, this, metric, 1.0d));
                }else if(aggregated == HISTOGRAM){
                    return new ImpalaMetricsEngine.ImpalaMetricsEngineRun(null, 1.0,Lists.newArrayList(new MetricComputation(probe, this, metric, 1)), 2);
                }else if(aggregated == STDDEV) {
                    if (schemaColumn.getType().isTemporal()){
                        return new ImpalaMetricsEngine.ImpalaMetricsEngineRun(null, 1.0, Lists.newArrayList(new MetricComputation(probe, this, metric, 1)), 2);
                    }else{
                        return new ImpalaMetricsEngine.ImpalaMetricsEngineRun(null, 1.0, Lists.newArrayList(new MetricComputation(probe, this, metric, 1)), 1);
                    }
                }else{
                    return new ImpalaMetricsEngine.ImpalaMetricsEngineRun(null).with(new MetricComputation(probe, this, metric, 1.0d));
                }
            } else {
                return null;
            }
        }

        @Override
        public boolean addPreAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed, String filter) {
            return subComputer.addPreAggregations(engine, computation, dialect, queryBuilder, filter);
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            subComputer.addAggregations(engine.getDataset(), computation, dialect, queryBuilder, alreadyComputed);
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }

    /**
     * Hive computer for HDFS datasets and Hive table datasets; same order rules as the SQL
     * computer, with 2 passed where the SQL computer passes 1.
     */
    public static class BasicStatsHiveMetricsEngineComputer extends MetricComputer.HiveMetricsEngineComputer {
        private BasicStatsMetricsEngineComputer subComputer;

        public BasicStatsHiveMetricsEngineComputer(BasicStatsMetricsEngineComputer subComputer) {
            this.subComputer = subComputer;
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (objectType == MetricTargetType.DATASET && DatasetInspector.isHDFSDatasetOrHiveTableDataset((Dataset) object)) {
                BasicStatsDatasetMetrics aggregated = ((BasicStatsDatasetMetric) metric).getMetricType();
                if(aggregated == HISTOGRAM){
                    // Hive engine histogram is order 2, whatever the number of bins
                    return new HiveMetricsEngine.HiveMetricsEngineRun(2, Lists.newArrayList(new MetricComputation(probe, this, metric, 2)), 2);
                }else if(aggregated == STDDEV){
                    SchemaColumn schemaColumn = ((Dataset)object).getSchema().getColumn(metric.getColumn());
                    if (schemaColumn.getType().isTemporal()){
                        return new HiveMetricsEngine.HiveMetricsEngineRun(2, Lists.newArrayList(new MetricComputation(probe, this, metric, 2)), 2);
                    }else{
                        return new HiveMetricsEngine.HiveMetricsEngineRun(2, Lists.newArrayList(new MetricComputation(probe, this, metric, 2)), 1);
                    }
                }else{
                    // All other aggregates are order 1
					return new HiveMetricsEngine.HiveMetricsEngineRun().with(new MetricComputation(probe, this, metric, 2));
                }
            } else {
                return null;
            }
        }

        @Override
        public boolean addPreAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed, String filter) {
            return subComputer.addPreAggregations(engine, computation, dialect, queryBuilder, filter);
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            subComputer.addAggregations(engine.getDataset(), computation, dialect, queryBuilder, alreadyComputed);
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }

    /**
     * Spark computer; it accepts any dataset target and uses the same order rules, with 3 passed
     * as the computation argument.
     */
    public static class BasicStatsSparkMetricsEngineComputer extends MetricComputer.SparkMetricsEngineComputer {
        private BasicStatsMetricsEngineComputer subComputer;

        public BasicStatsSparkMetricsEngineComputer(BasicStatsMetricsEngineComputer subComputer) {
            this.subComputer = subComputer;
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (objectType == MetricTargetType.DATASET) {
                BasicStatsDatasetMetrics aggregated = ((BasicStatsDatasetMetric) metric).getMetricType();
                if (aggregated == HISTOGRAM) {
                    // Spark engine histogram is order 2, whatever the number of bins
                    return new SparkMetricsEngine.SparkMetricsEngineRun(2, Lists.newArrayList(new MetricComputation(probe, this, metric, 3)), 2);
                }else if (aggregated == STDDEV){
                    SchemaColumn schemaColumn = ((Dataset)object).getSchema().getColumn(metric.getColumn());
                    if (schemaColumn.getType().isTemporal()) {
                        return new SparkMetricsEngine.SparkMetricsEngineRun(2, Lists.newArrayList(new MetricComputation(probe, this, metric, 3)), 2);
                    } else {
                        return new SparkMetricsEngine.SparkMetricsEngineRun(2, Lists.newArrayList(new MetricComputation(probe, this, metric, 3)), 1);
                    }
                }else{
                    return new SparkMetricsEngine.SparkMetricsEngineRun().with(new MetricComputation(probe, this, metric, 3));
                }
            } else {
                return null;
            }
        }

        @Override
        public boolean addPreAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed, String filter) {
            return subComputer.addPreAggregations(engine, computation, dialect, queryBuilder, filter);
        }

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            subComputer.addAggregations(engine.getDataset(), computation, dialect, queryBuilder, alreadyComputed);
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }

    /**
     * Shared SQL logic for the four query engines: adds optional pre-aggregation columns, adds the
     * aggregate expressions for one metric and records their positions, then parses the returned
     * row.
     */
    public static class BasicStatsMetricsEngineComputer {

        /**
         * When true, boolean columns are cast to int for MIN and MAX and used without the dialect
         * adjustment for other aggregates.
         */
        private final boolean boolToInt;

        public BasicStatsMetricsEngineComputer(boolean boolToInt) {
            this.boolToInt = boolToInt;
        }

        /**
         * Per-computation state created in addAggregations and read back in getAggregate; offsets
         * holds the select indexes of the expressions added for this metric, in the order they
         * were added.
         */
        public static class BasicStatsComputerSession {
            public BasicStatsDatasetMetrics aggregated;
            public Type type;
            public SQLDialect dialect;
            public List<Integer> offsets = Lists.newArrayList();
            public boolean expectDouble;
            public boolean expectLong;
            public boolean sameType;
            public BuildHistogramSession histogramSession;
            /**
             * Mean of the column in epoch milliseconds, only for temporal STDDEV; null when the
             * mean was not available.
             */
            public Long temporalMean;
        }

        /**
         * Returns the select expressions for one metric, in a fixed order that getAggregate relies
         * on: one expression for most kinds, three for a temporal mean, four for a temporal stddev
         * and one per bin for a histogram.
         */
        public List<ExpressionBuilder> getAggregations(BasicStatsDatasetMetrics aggregated, SchemaColumn column, boolean isDatasetManaged, DatasetHandler.DatasetParams datasetParams, SQLDialect dialect, ExpressionBuilder.ExpressionBuilderFactory ef, BuildHistogramSession histogramSession, Long temporalMean) {
            Type columnType = column.getType();
            ExpressionBuilder col;
            if (boolToInt && columnType == Type.BOOLEAN) {
                if (aggregated == MIN || aggregated == MAX) {
                    col = ef.col(column.getName()).castToInt();
                } else {
                    col = ef.col(column.getName());
                }
            } else {
                // Columns other than booleans under boolToInt go through the dialect-specific
                // adjustment before any aggregate is applied.
                col = ExpressionUtils.getAdjustedColumn(ef.col(column.getName()), column, datasetParams, isDatasetManaged, dialect);
            }
            switch (aggregated) {
            case MIN:
                return Lists.newArrayList(col.min());
            case MAX:
                return Lists.newArrayList(col.max());
            case STDDEV:
                if(column.getType().isTemporal()){
                    // Without a mean the temporal stddev cannot be expressed, so no expression is
                    // added and getAggregate returns null for it.
                    if (temporalMean != null) {
                        ExpressionBuilder delta;
                        if (column.getType() == Type.DATE) {
                            delta = col.mssToEpoch().minus(temporalMean);
                        } else if (column.getType() == Type.DATEONLY) {
                            delta = col.mssToDateOnlyEpoch().minus(temporalMean);
                        } else {
                            delta = col.mssToDatetimeNoTzEpoch().minus(temporalMean);
                        }
                        // Each delta from the mean is split into whole days (div, floored) and a
                        // millisecond remainder (rem), so delta = div × 86400000 + rem and the
                        // squared terms stay small.
                        ExpressionBuilder div = delta.div(86400000).floor();
                        ExpressionBuilder rem = delta.minus(div.time(ef.cst(86400000)));

                        // Sum of rem², sum of div², sum of div × rem, then the count;
                        // getTemporalStddev expects exactly this order.
                        ExpressionBuilder lowerLowerHalfSum = rem.time(rem).sum();
                        ExpressionBuilder upperUpperHalfSum = div.time(div).sum();
                        ExpressionBuilder lowerUpperHalfSum = div.time(rem).sum();
                        ExpressionBuilder count = col.count();

                        return Lists.newArrayList(lowerLowerHalfSum, upperUpperHalfSum, lowerUpperHalfSum, count);
                    }else{
                        return Lists.newArrayList();
                    }
                }else{
                    // Floating-point columns are cast before the sample stddev is taken.
                    if (column.getType().isFloatingPoint()) {
                        col = col.castToFloat();
                    }
                    return Lists.newArrayList(col.stdDevSamp());
                }
            case MEAN:
                // specific case for date : we want to prevent overflow so we return ms since epoch % ms per day and epoch / ms per day
                if (column.getType() == DATE) {
                    // Sums the millisecond remainder within each day, sums the day numbers, then
                    // counts. For example, values of 1 day + 1000 ms and 3 days + 3000 ms give
                    // 4000, 4 and 2, which getDateMean turns into 2 days + 2000 ms.
                    return Lists.newArrayList(col.mssToEpoch().mod(86400000).sum().castToBigint(),col.mssToEpoch().quotient(86400000).sum().castToBigint(),col.count().castToBigint());
                }else if(column.getType() == DATEONLY){
                	return Lists.newArrayList(col.mssToDateOnlyEpoch().mod(86400000).sum().castToBigint(),col.mssToDateOnlyEpoch().quotient(86400000).sum().castToBigint(),col.count().castToBigint());
                }else if(column.getType() == DATETIMENOTZ){
                	return Lists.newArrayList(col.mssToDatetimeNoTzEpoch().mod(86400000).sum().castToBigint(),col.mssToDatetimeNoTzEpoch().quotient(86400000).sum().castToBigint(),col.count().castToBigint());
                } else {
                    return Lists.newArrayList(col.castForAggregateIfNeeded(dialect, columnType).avg());
                }
            case SUM:
                // Force the cast for integer sums
                if (column.getType().isInteger()) {
                    // Integer sums are cast for the aggregate when the dialect needs it and then
                    // to BIGINT, so the result is parsed as a long.
                    return Lists.newArrayList(col.castForAggregateIfNeeded(dialect, columnType).sum().castToBigint());
                } else {
                    return Lists.newArrayList(col.sum());
                }
            case COUNT:
                return Lists.newArrayList(col.count().castToBigint());
            case COUNT_NULL:
                // Rows in total minus non-null rows; for example, 100 rows with 92 non-null values
                // give 8.
                return Lists.newArrayList(ef.count("*").minus(col.count()).castToBigint());
            case COUNT_DISTINCT:
                return Lists.newArrayList(col.countDistinct().castToBigint());
            case COUNT_UNIQUE:
                // Relies on the window count that addPreAggregations selects: a value is unique
                // when its window count is 1 and it is not null. For a, a, b, null the window
                // counts are 2, 2, 1, 1, so only b is counted and the result is 1.
                ExpressionBuilder isUniqueValue = ef.col(getUniqueSubQueryColumnName(column.getName())).eq(1).and(ef.col(column.getName()).isnotnull());
                return Lists.newArrayList(ef.caseWhen(isUniqueValue, 1, null).count().castToBigint());
            case HISTOGRAM:
                // Teradata needs date-only values cast before comparing
                ExpressionBuilder binnedCol = col;
                // For Teradata, date-only histograms compare against the edges as DATETIMENOTZ
                // values, as the comment above says.
                if(dialect instanceof TeradataSQLDialect && histogramSession.type == DATEONLY){
                    binnedCol = col.cast(Type.DATETIMENOTZ);
                }
                // An inactive session yields no expressions, so getAggregate returns null for the
                // histogram.
                List<ExpressionBuilder> bins = Lists.newArrayList();
                if (histogramSession.active) {
                    int n = histogramSession.singleBin ? 1 : 30;
                    for (int i = 0; i < n; ++i) {
                        Object binMin = histogramSession.getBinEdge(i, n);
                        Object binMax = histogramSession.getBinEdge(i + 1, n);
                        ExpressionBuilder cond;
                        // The first bin has no lower bound and the last bin has no upper bound, so
                        // values outside min and max are still counted; the middle bins are
                        // half-open [min, max). With a single bin the only condition is greater
                        // than or equal to min.
                        if (i == 0 && n > 1) {
                            cond = binnedCol.lt(ef.cst(binMax));
                        } else if (i == n - 1) {
                            cond = binnedCol.gte(ef.cst(binMin));
                        } else {
                            cond = binnedCol.lt(ef.cst(binMax)).and(binnedCol.gte(ef.cst(binMin)));
                        }
                        // Each bin is a sum of 1 for matching rows; null values fail every
                        // comparison and are counted nowhere.
                        bins.add(ef.caseWhen(cond, ef.cst(1), ef.cst(0)).sum().castToBigint());
                    }
                }
                return bins;
            default:
                return Lists.newArrayList();
            }
        }

        /**
         * Alias of the window count column; addPreAggregations selects it and the COUNT_UNIQUE
         * expression reads it, so both must use this method.
         */
        private String getUniqueSubQueryColumnName(String columnName) {
            return "dku__count_unique_" + columnName;
        }

        /**
         * Only COUNT_UNIQUE needs a pre-aggregation; it returns true after adding a per-value
         * window count to the inner query, and false for every other kind, adding nothing.
         */
        public boolean addPreAggregations(MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, String filter) {
            BasicStatsDatasetMetric metric = (BasicStatsDatasetMetric) computation.metric;
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            String columnName = metric.getColumn();

            if (metric.getMetricType() != COUNT_UNIQUE) {
                return false;
            }

            ExpressionBuilder partitioningColumn = ebf.col(columnName);
            if (dialect instanceof BigQuerySQLDialect) {
                // For BigQuery the column is cast to a string before it is used as the window
                // partition key.
                partitioningColumn = partitioningColumn.castToString(dialect.getDefaultVarcharLen());
            }
            QueryAst.Window window = SelectQueryBuilder.window(Lists.newArrayList(partitioningColumn), Lists.newArrayList(), Lists.newArrayList());
            // COUNT(*) OVER (PARTITION BY column) gives each row the number of rows that share its
            // value.
            queryBuilder.select(ebf.count("*").over(window), getUniqueSubQueryColumnName(columnName));

            ExpressionBuilder partitionFilter = engine.getPartitionFilter();
            // The partition filter and the user filter go into this inner query, so the window
            // counts only cover the filtered rows.
            if (partitionFilter != null) {
                queryBuilder.where(partitionFilter);
            }
            if (StringUtils.isNotBlank(filter)) {
                queryBuilder.where(new ExpressionBuilder.ExpressionBuilderFactory().expr(filter));
            }
            return true;
        }

        /**
         * Creates the session, sets the flags that decide how the result is parsed, loads any
         * values from earlier runs that the metric depends on, then selects each expression from
         * getAggregations and records its select index.
         */
        public void addAggregations(Dataset dataset, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) {
            BasicStatsComputerSession session = new BasicStatsComputerSession();
            computation.session = session;
            session.dialect = dialect;
            BasicStatsDatasetMetric metric = (BasicStatsDatasetMetric) computation.metric;
            session.aggregated = metric.getMetricType();
            String columnName = metric.getColumn();
            SchemaColumn column = dataset.getSchema().getColumn(columnName);
            session.type = column.getType();
            // sameType covers MIN and MAX; expectDouble covers MEAN, STDDEV and floating-point
            // SUM; expectLong covers the counts, HISTOGRAM and other sums.
            session.sameType = session.aggregated == MIN || session.aggregated == MAX;
            session.expectDouble = session.aggregated == MEAN || session.aggregated == STDDEV || (session.aggregated == SUM && column.getType().isFloatingPoint());
            session.expectLong = session.aggregated == HISTOGRAM || session.aggregated == COUNT || session.aggregated == COUNT_NULL || session.aggregated == COUNT_DISTINCT || session.aggregated == COUNT_UNIQUE || (session.aggregated == SUM && !column.getType().isFloatingPoint());
            if (metric.getMetricType() == HISTOGRAM) {
                // MIN and MAX from the earlier run are looked up by id; if either is missing the
                // session is inactive and no bins are selected.
                String minValue = alreadyComputed.get(new BasicStatsDatasetMetric(MIN, column.getName(), column.getType()).getId());
                String maxValue = alreadyComputed.get(new BasicStatsDatasetMetric(MAX, column.getName(), column.getType()).getId());
                session.histogramSession = new BuildHistogramSession(metric.getColumn(), column.getType(), minValue, maxValue);
            } else if(metric.getMetricType() == STDDEV && column.getType() == DATE){
                // For a temporal STDDEV the MEAN from the earlier run is read back and turned into
                // an epoch long; a blank mean leaves temporalMean null.
                String meanValue = alreadyComputed.get(new BasicStatsDatasetMetric(MEAN, column.getName(), column.getType()).getId());
                session.temporalMean = StringUtils.isBlank(meanValue) ? null : dateMeaning.longValue(meanValue);
            }  else if(metric.getMetricType() == STDDEV && column.getType() == DATEONLY){
                String meanValue = alreadyComputed.get(new BasicStatsDatasetMetric(MEAN, column.getName(), column.getType()).getId());
                session.temporalMean = StringUtils.isBlank(meanValue) ? null : datetimeNoTzMeaning.longValue(meanValue);
            }  else if(metric.getMetricType() == STDDEV && column.getType() == DATETIMENOTZ){
                String meanValue = alreadyComputed.get(new BasicStatsDatasetMetric(MEAN, column.getName(), column.getType()).getId());
                session.temporalMean = StringUtils.isBlank(meanValue) ? null : datetimeNoTzMeaning.longValue(meanValue);
            }

            ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
            int n = 0;
            for (ExpressionBuilder expr : getAggregations(metric.getMetricType(), column, dataset.isManaged(), dataset.getParams(), dialect, ef, session.histogramSession, session.temporalMean)) {
                // Aliases are the kind, the column and a running index, for example
                // "MEAN_price_0", "MEAN_price_1" and "MEAN_price_2" for a date mean.
                SelectQueryBuilder.SelectRefBuilder ref = queryBuilder.select(expr, metric.getMetricType().name() + "_" + columnName + "_" + (n++));
                session.offsets.add(ref.getIndex());
            }
        }

        /**
         * Turns the first result row into the metric's string value. The special layouts
         * (histogram bins, temporal mean, temporal stddev) are reassembled from several columns;
         * every other kind reads a single column.
         */
        public String getAggregate(BasicStatsComputerSession session, QueryRunResult rs, List<Integer> offsets,
               BasicStatsDatasetMetrics aggregated, Metric metric){
            if (session.aggregated == HISTOGRAM) {
                if(session.histogramSession.active){
                    List<String> binCounts = Lists.newArrayList();
                    for (int offset : offsets) {
                        // Each stored select index is read at position index - 1 in the row array.
                        binCounts.add(rs.rows.get(0)[offset-1]);
                    }
                    return session.histogramSession.buildHistogramJson(binCounts);
                }else{
                    return null;
                }
            } else if (session.aggregated == MEAN && session.type == DATE) {
                String l = rs.rows.get(0)[offsets.get(0)-1];
                String u = rs.rows.get(0)[offsets.get(1)-1];
                String c = rs.rows.get(0)[offsets.get(2)-1];
                // The three columns are the remainder sum, the day sum and the count, in the order
                // getAggregations added them.
                return getDateMean(l, u, c);
            } else if (session.aggregated == MEAN && (session.type == DATETIMENOTZ || session.type == DATEONLY)) {
                String l = rs.rows.get(0)[offsets.get(0)-1];
                String u = rs.rows.get(0)[offsets.get(1)-1];
                String c = rs.rows.get(0)[offsets.get(2)-1];
                // DATEONLY means are also formatted by the datetime-without-timezone helper.
                return getDatetimeNoTzMean(l, u, c);
            } else if (session.aggregated == STDDEV && session.type.isTemporal()) {
                // Matches the empty expression list added when no mean was available.
                if(session.temporalMean == null){
                    return null;
                }
                String ll = rs.rows.get(0)[offsets.get(0)-1];
                String uu = rs.rows.get(0)[offsets.get(1)-1];
                String ul = rs.rows.get(0)[offsets.get(2)-1];
                String c = rs.rows.get(0)[offsets.get(3)-1];
                return getTemporalStddev(ll, uu, ul, c);
            } else {
                // The type is chosen in this order: sameType, then double, then long, then string;
                // only a DATE result changes the returned value.
                Type dssType;
                if (session.sameType) {
                    dssType = session.type;
                } else if (session.expectDouble) {
                    dssType = Type.DOUBLE;
                } else if (session.expectLong) {
                    dssType = Type.BIGINT;
                } else {
                    dssType = Type.STRING;
                }

                int offset = offsets.get(0);
                String v = rs.rows.get(0)[offset - 1];
                try {
                    // A DATE min or max is reparsed with the Hive date parser and written back in
                    // ISO form; if parsing fails, an error is logged and the raw value is
                    // returned.
                    if(dssType == DATE){// If v is null this is harmless
                        v = DKUtils.isoFormatReadableByDateFormat(CSVDeserializer.hiveDateParser.parseDateTime(v).getMillis());
                    }
                } catch (Exception e) {
                    logger.error("Failure while trying to harmonize hive date to ISO format");
                }
                return v;
            }
        }

        /**
         * Entry point used by the engine computers; the session must have been set by
         * addAggregations for this computation.
         */
        public String getAggregate(QueryRunResult rs, MetricComputation computation){
            BasicStatsComputerSession session = (BasicStatsComputerSession) computation.session;
            return getAggregate(session, rs, session.offsets, session.aggregated, computation.metric);
        }
    }

    // Accepts integral values that some databases return with a trailing ".0"
    private static long getLongEvenOnOracle(String value) {
        // For example, "42" and "42.0" both give 42, while "42.5" rethrows the parse error.
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            if (value.endsWith(".0")) {
                return Long.parseLong(value.substring(0, value.length() - 2));
            } else {
                throw ex;
            }
        }
    }

    /**
     * Population standard deviation from the sum, the sum of squares and the count: sqrt(max(0,
     * (sum2 - sum²/cnt) / cnt)). For values 1 and 3: sum 4, sum2 10, cnt 2 give (10 - 8) / 2 = 1,
     * so the result is 1. Any blank input or a count near zero gives null.
     */
    private static Double getStdDevOnDouble(String sumStr, String sum2Str, String cntStr) {
        if (StringUtils.isBlank(sumStr) || StringUtils.isBlank(sum2Str) || StringUtils.isBlank(cntStr)) {
            return null;
        } else {
            double sum = Double.parseDouble(sumStr);
            double sum2 = Double.parseDouble(sum2Str);
            double cnt = Double.parseDouble(cntStr);
            if (cnt < 1E-10) {
                return null;
            } else {
                return Math.sqrt(Math.max(0, (sum2 - sum * sum / cnt) / cnt));
            }
        }
    }

    /**
     * Parses the three inputs as longs, accepting a trailing ".0", and returns null when any is
     * blank or the count is 1 or less.
     */
    private static Double getStdDevOnLong(String sumStr, String sum2Str, String cntStr) {
        if (StringUtils.isBlank(sumStr) || StringUtils.isBlank(sum2Str) || StringUtils.isBlank(cntStr)) {
            return null;
        } else {
            long sum = getLongEvenOnOracle(sumStr);
            long sum2 = getLongEvenOnOracle(sum2Str);
            long cnt = getLongEvenOnOracle(cntStr);
            if (cnt < 1 + 1E-10) {
                return null;
            } else {
                return Math.sqrt(Math.max(0, (sum2 - sum * sum / (cnt - 1)) / (cnt - 1)));
            }
        }
    }

    /**
     * Mean instant = day sum / count × 86400000 + remainder sum / count, in double, truncated to a
     * long and formatted as an ISO UTC string. For example, 4000, 4 and 2 give 2 days + 2000 ms.
     */
    private static String getDateMean(String lowerStr, String upperStr, String countStr) {
        if (StringUtils.isBlank(lowerStr) || StringUtils.isBlank(upperStr) || StringUtils.isBlank(countStr)) {
            return null;
        } else {
            long lower = getLongEvenOnOracle(lowerStr);
            long upper = getLongEvenOnOracle(upperStr);
            long count = getLongEvenOnOracle(countStr);
            double mean = ((double)upper) / count * 86400000 + ((double)lower) / count;
            return DKUDateUtils.isoFormatUTC((long)mean);
        }
    }

    /**
     * Same reassembly as getDateMean, but the result is printed with the canonical formatter for
     * datetimes without a timezone.
     */
    private static String getDatetimeNoTzMean(String lowerStr, String upperStr, String countStr) {
        if (StringUtils.isBlank(lowerStr) || StringUtils.isBlank(upperStr) || StringUtils.isBlank(countStr)) {
            return null;
        } else {
            long lower = getLongEvenOnOracle(lowerStr);
            long upper = getLongEvenOnOracle(upperStr);
            long count = getLongEvenOnOracle(countStr);
            double mean = ((double)upper) / count * 86400000 + ((double)lower) / count;
            return DatetimeNoTz.CANONICAL_FORMATTER.print((long)mean);
        }
    }

    /**
     * Sample stddev of temporal values from the day and remainder sums; returns null when any
     * input is blank or the count is at most 1.
     */
    private static String getTemporalStddev(String lowerLowerStr, String upperUpperStr, String lowerUpperStr, String countStr) {
        if (StringUtils.isBlank(lowerLowerStr) || StringUtils.isBlank(upperUpperStr) ||StringUtils.isBlank(lowerUpperStr) ||StringUtils.isBlank(countStr)) {
            return null;
        } else {
            double lowerLower = Double.parseDouble(lowerLowerStr);
            double upperUpper = Double.parseDouble(upperUpperStr);
            double lowerUpper = Double.parseDouble(lowerUpperStr);
            double count = Double.parseDouble(countStr);

            if (Math.abs(count) < 1 + 1E-10) {
                return null;
            } else {
                double slice = 86400000; // ms per day
                // With D the milliseconds per day, the sum of squared deltas is D²·uu + 2D·ul +
                // ll; dividing by count - 1 and factoring out D²·uu gives
                // D·sqrt(uu/(count-1))·sqrt(1 + (2D·ul + ll)/(D²·uu)), which is the value computed
                // here.
                double res = slice * Math.sqrt(Math.max(0, upperUpper /(count-1)) ) * Math.sqrt(Math.max(0, 1 + (2 * slice * lowerUpper + lowerLower) / (slice * slice * upperUpper)));
                return Double.toString(res);
            }
        }
    }
	/**
	 * Parsers shared by the histogram sessions and the SQL computer to turn temporal strings into
	 * epoch milliseconds and longs.
	 */
	private static Date dateMeaning = new Date();
	private static DateOnly dateOnlyMeaning = new DateOnly();
	private static DatetimeNoTz datetimeNoTzMeaning = new DatetimeNoTz();
	/**
	 * Single logger for the whole probe type, including the nested computers and histogram
	 * sessions.
	 */
	private static Logger logger = Logger.getLogger("dku.datasets.metrics.basicstats");

}
