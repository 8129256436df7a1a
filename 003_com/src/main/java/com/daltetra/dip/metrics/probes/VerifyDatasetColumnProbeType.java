/*
 * Defines a "verify_col" probe that checks how many values in a dataset column pass a meaning
 * detector, using either the column's schema meaning or one explicit meaning set on the probe. The
 * probe type lists the buildable metrics for columns that carry a meaning, builds selection hints
 * and configurations, and expands each configured column into five metrics. Each metric
 * round-trips through a string id via the serializer. At compute time the nested computer groups
 * metrics by column and meaning, counts valid, invalid and empty values row by row, then turns
 * those counters into metric values. The computer can carry its user-defined meanings over JSON so
 * it can be rebuilt elsewhere.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.meanings.ScopedBasicMeaningsPseudoService;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.engines.DSSMetricsEngine;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.types.MeaningDetector;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Registered under TYPE; every metric, serializer and computer below keys on that same string.
 */
public class VerifyDatasetColumnProbeType extends ProbeType {
    
    public static final String TYPE = "verify_col";

    /**
     * Per-column result kinds; for one column and meaning, all five read the same set of counters
     * in the computer's sub-session.
     */
    public enum VerifyDatasetColumnMetrics {
        FORCED_MEANING_PERCENTAGE,
        /**
         * Not a total row count: the computer reports it as invalid plus empty values, matching
         * its "Meaning not valid count" label.
         */
        FORCED_MEANING_COUNT,
        FORCED_MEANING_VALID_COUNT,
        FORCED_MEANING_INVALID_COUNT,
        FORCED_MEANING_EMPTY_COUNT,
    }  

    /**
     * The one user-facing switch per column; choosing it expands to all five
     * VerifyDatasetColumnMetrics in getMetricsToCompute.
     */
    public enum VerifyDatasetColumnConfiguredMetrics {
        FORCED_MEANING,
    }  

    /**
     * One metric for one column, one result kind and an optional explicit meaning; when
     * explicitMeaning is null the column's schema meaning is used at compute time.
     */
    public static class VerifyDatasetColumnMetric extends Metric {
        public VerifyDatasetColumnMetrics metricType;
        public String column;
        @Nullable public String explicitMeaning;
        /**
         * Transient, so the resolved label is left out of serialized forms and only cached for
         * this instance.
         */
        private transient String meaningLabel;

        public VerifyDatasetColumnMetric(VerifyDatasetColumnMetrics metricType, String column, @Nullable String explicitMeaning) {
            // The percentage is a ratio and is typed DOUBLE; every count kind is BIGINT.
            super(TYPE, metricType == VerifyDatasetColumnMetrics.FORCED_MEANING_PERCENTAGE ? Type.DOUBLE : Type.BIGINT);
            this.metricType = metricType;
            this.column = column;
            this.explicitMeaning = explicitMeaning;
            // The id is built from the fields, so it must stay after they are set; moving it up
            // would serialize null parts.
            this.id = Metric.serializeMetric(this);
        }

        public VerifyDatasetColumnMetric(VerifyDatasetColumnMetrics metricType, String column) {
            this(metricType, column, null);
        }

        public VerifyDatasetColumnMetrics getMetricType() {
            return metricType;
        }

        @Override
        public String getColumn() {
            return column;
        }

        /**
         * Rebuilds the same metric with a placeholder column, so two metrics that differ only by
         * column get equal ids here.
         */
        @Override
        public String getColumnInvariantId(String placeholder) {
            return new VerifyDatasetColumnMetric(this.metricType, placeholder, this.explicitMeaning).getId();
        }

        /**
         * Builds metadata from the per-type template; the display name gains the column and, when
         * set, the explicit meaning's label, e.g. "Meaning validity of price using meaning
         * <label>".
         */
        @Override
        public MetricMetadata getMeta() {
            // Relies on metadataPerType having an entry for every VerifyDatasetColumnMetrics
            // value, as the static block sets up.
            MetricMetadata meta = new MetricMetadata(VerifyDatasetColumnProbeType.metadataPerType.get(metricType));
            if (explicitMeaning == null) {
                meta.withFullName(meta.getName() + " of " + column);    
            } else {
                meta.withFullName(meta.getName() + " of " + column + " using meaning " + this.getMeaningLabel());    
                meta.withName(meta.getName() + " using meaning " + this.getMeaningLabel());     
            }
            return meta;
        }

        /**
         * Resolves the explicit meaning's display label lazily inside a read transaction. Any
         * lookup failure is logged at info level only, and a missing label falls back to the raw
         * meaning id. The result, fallback included, is cached, so the lookup runs at most once
         * per instance.
         */
        private String getMeaningLabel() {
            if (meaningLabel == null) {
                try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
                    meaningLabel = SpringUtils.getBean(MeaningsService.class).listAll().labelsMap.get(explicitMeaning);
                } catch(Exception e) {
                    logger.info("Could not get label for meaning " + explicitMeaning);
                }
                if (meaningLabel == null) {
                    meaningLabel = explicitMeaning;
                }
            }
            return meaningLabel;
        }

        /**
         * Builds a new single-column probe for this metric rather than searching the given list,
         * so its configuration reproduces this column and explicit meaning.
         */
        @Override
        public Probe getMatchingProbe(List<Probe> probes) {
            VerifyDatasetColumnProbeConfiguration conf = new VerifyDatasetColumnProbeConfiguration();
            VerifyDatasetColumnProbeColumnConfiguration col = new VerifyDatasetColumnProbeColumnConfiguration();
            col.column = getColumn();
            col.aggregated = VerifyDatasetColumnConfiguredMetrics.FORCED_MEANING;
            conf.aggregates.add(col);
            conf.explicitMeaning = explicitMeaning;
            return new Probe(getType())
                    .withConfiguration(conf)
                    .withMeta(ProbeType.getProbeType(VerifyDatasetColumnProbeType.TYPE).getMeta());
        }  
    }

    /**
     * Id format: three parts (TYPE, kind, column) without an explicit meaning, four with one;
     * deserializeMetric reads the same layout back.
     */
    public static class VerifyDatasetColumnMetricSerializer implements Metric.MetricIdSerializer {
        @Override
        public String serializeMetric(Metric metric) {
            // Only metrics of this probe type may be serialized here; any other class is rejected
            // with a coded error.
            if (!(metric instanceof VerifyDatasetColumnMetric)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " +
                        metric.getClass().getSimpleName());                    
            }  
            VerifyDatasetColumnMetric verifyDatasetColumnMetric = (VerifyDatasetColumnMetric) metric;
            if (verifyDatasetColumnMetric.explicitMeaning == null) {
                return Metric.buildMetricIdFromParts(TYPE, 
                        verifyDatasetColumnMetric.getMetricType().name(), verifyDatasetColumnMetric.getColumn()); 
            } else {
                return Metric.buildMetricIdFromParts(TYPE, 
                        verifyDatasetColumnMetric.getMetricType().name(), verifyDatasetColumnMetric.getColumn(), verifyDatasetColumnMetric.explicitMeaning); 
            }
        }

        @Override
        public Metric deserializeMetric(String metricId) {
            // Example: parts ["verify_col", "FORCED_MEANING_COUNT", "price"] give a metric with no
            // explicit meaning; a fourth part becomes explicitMeaning.
            List<String> parts = Metric.buildPartsFromMetricId(metricId);
            // Any other part count or first part fails with a coded error; an unknown kind name
            // makes valueOf throw IllegalArgumentException instead.
            if (parts.size() >=3  && parts.size() <=4 && parts.get(0).equals(TYPE)) {
                if (parts.size() == 3) {
                    return new VerifyDatasetColumnMetric(VerifyDatasetColumnMetrics.valueOf(parts.get(1)), parts.get(2)); 
                } else {
                    return new VerifyDatasetColumnMetric(VerifyDatasetColumnMetrics.valueOf(parts.get(1)), parts.get(2), parts.get(3)); 
                }
            } else {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metricId);
            }
        }
        
    }

    public static class VerifyDatasetColumnProbeColumnConfiguration {
        public String column;
        public VerifyDatasetColumnConfiguredMetrics aggregated;
    }

    /**
     * Stored probe settings: columns to verify plus an optional meaning that, when set, replaces
     * each column's schema meaning for every listed column.
     */
    public static class VerifyDatasetColumnProbeConfiguration implements ProbeConfiguration {
        public List<VerifyDatasetColumnProbeColumnConfiguration> aggregates = Lists.newArrayList();
        @Nullable public String explicitMeaning;
    }

    /**
     * UI hint for one selectable metric of a column: active means the probe already lists the
     * column, disabled means the column has no meaning.
     */
    public static class VerifyDatasetColumnProbeMetricHint {
        public String name;
        public VerifyDatasetColumnConfiguredMetrics aggregated;
        public boolean disabled;
        public boolean active;

        /**
         * The argument order is active then disabled, the reverse of the field order above;
         * callers must pass them in this order.
         */
        VerifyDatasetColumnProbeMetricHint(String name, VerifyDatasetColumnConfiguredMetrics aggregated, boolean active, boolean disabled) {
            this.name = name;
            this.aggregated = aggregated;
            this.active = active;
            this.disabled = disabled;
        }
    }

    public static class VerifyDatasetColumnProbeColumnHint {
        public String column;
        public List<VerifyDatasetColumnProbeMetricHint> metrics = Lists.newArrayList();

        VerifyDatasetColumnProbeColumnHint(String column) {
            this.column = column;
        }
    }

    public static class VerifyDatasetColumnProbeHint {
        public List<VerifyDatasetColumnProbeColumnHint> columns = Lists.newArrayList();
    }

    /**
     * Display templates per result kind, read by getMeta; filled once in the static block below.
     */
    private static Map<VerifyDatasetColumnMetrics, MetricMetadata> metadataPerType = Maps.newHashMap();
    /**
     * Display templates per configured kind, read by listSelectableMetrics for hint names.
     */
    private static Map<VerifyDatasetColumnConfiguredMetrics, MetricMetadata> metadataPerConfiguredType = Maps.newHashMap();
    static {
        metadataPerType.put(VerifyDatasetColumnMetrics.FORCED_MEANING_PERCENTAGE,  new MetricMetadata().withName("Meaning validity").withFormat("smartPercentage"));
        metadataPerType.put(VerifyDatasetColumnMetrics.FORCED_MEANING_COUNT,  new MetricMetadata().withName("Meaning not valid count"));
        metadataPerType.put(VerifyDatasetColumnMetrics.FORCED_MEANING_VALID_COUNT,  new MetricMetadata().withName("Meaning valid count"));
        metadataPerType.put(VerifyDatasetColumnMetrics.FORCED_MEANING_INVALID_COUNT,  new MetricMetadata().withName("Meaning invalid count"));
        metadataPerType.put(VerifyDatasetColumnMetrics.FORCED_MEANING_EMPTY_COUNT,  new MetricMetadata().withName("Empty values count"));
        metadataPerConfiguredType.put(VerifyDatasetColumnConfiguredMetrics.FORCED_MEANING,  new MetricMetadata().withName("Meaning validity"));
    }

    /**
     * Shared by the nested metric and computer classes for their label and detector failures.
     */
    private static Logger logger = Logger.getLogger("dku.datasets.metrics.verifycolumn");
    
    public VerifyDatasetColumnProbeType() {
        this.type = VerifyDatasetColumnProbeType.TYPE;
    }

    /**
     * Only dataset targets give metrics; any other target gives an empty list. For a dataset, each
     * column with a non-blank meaning yields all five kinds without an explicit meaning, and
     * columns with a blank meaning yield none.
     */
    @Override
    public List<Metric> listBuildableMetrics(Object object_, MetricTargetType objectType) {
        List<Metric> metrics = Lists.newArrayList();
        if (objectType == MetricTargetType.DATASET) {
            Dataset dataset = (Dataset) object_;
            for (SchemaColumn column: dataset.getSchema().getColumns()) {
                boolean disabled = StringUtils.isBlank(column.getMeaning());
                if (!disabled) {
                    metrics.add(new VerifyDatasetColumnMetric(VerifyDatasetColumnMetrics.FORCED_MEANING_PERCENTAGE, column.getName()));
                    metrics.add(new VerifyDatasetColumnMetric(VerifyDatasetColumnMetrics.FORCED_MEANING_COUNT, column.getName()));
                    metrics.add(new VerifyDatasetColumnMetric(VerifyDatasetColumnMetrics.FORCED_MEANING_VALID_COUNT, column.getName()));
                    metrics.add(new VerifyDatasetColumnMetric(VerifyDatasetColumnMetrics.FORCED_MEANING_INVALID_COUNT, column.getName()));
                    metrics.add(new VerifyDatasetColumnMetric(VerifyDatasetColumnMetrics.FORCED_MEANING_EMPTY_COUNT, column.getName()));
                }
            }
        }
        return metrics;
    }

    @Override
    public Object listSelectableMetrics(Probe probe, Object object_, MetricTargetType objectType) {
        if (objectType == MetricTargetType.DATASET) {
            VerifyDatasetColumnProbeHint probeHint = new VerifyDatasetColumnProbeHint();
            Dataset dataset = (Dataset) object_;
            for (SchemaColumn column: dataset.getSchema().getColumns()) {
                VerifyDatasetColumnProbeColumnHint columnHint = new VerifyDatasetColumnProbeColumnHint(column.getName());
                for (VerifyDatasetColumnConfiguredMetrics aggregated : VerifyDatasetColumnConfiguredMetrics.values()) {
                    boolean active = false;
                    // A column counts as active if any aggregate names it, whatever kind that
                    // aggregate holds.
                    for (VerifyDatasetColumnProbeColumnConfiguration aggregate : ((VerifyDatasetColumnProbeConfiguration) probe.configuration).aggregates) {
                        if (aggregate.column.equals(column.getName())) {
                            active = true;
                        }
                    }
                    // Hints are still listed for meaningless columns, just flagged as disabled.
                    boolean disabled = StringUtils.isBlank(column.getMeaning());
                    columnHint.metrics.add(new VerifyDatasetColumnProbeMetricHint(metadataPerConfiguredType.get(aggregated).name, aggregated, active, disabled));
                }
                probeHint.columns.add(columnHint);
            }
            return probeHint;
        }
        return null;
    }

    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object object_, MetricTargetType objectType, boolean forDisplay) {
        List<Metric> metrics = Lists.newArrayList();
        VerifyDatasetColumnProbeConfiguration configuration = (VerifyDatasetColumnProbeConfiguration) probe.getConfiguration();
        for (VerifyDatasetColumnProbeColumnConfiguration configured : configuration.aggregates) {
            if (configured.aggregated == VerifyDatasetColumnConfiguredMetrics.FORCED_MEANING) {
                metrics.add(new VerifyDatasetColumnMetric(VerifyDatasetColumnMetrics.FORCED_MEANING_COUNT, configured.column, configuration.explicitMeaning));
                metrics.add(new VerifyDatasetColumnMetric(VerifyDatasetColumnMetrics.FORCED_MEANING_PERCENTAGE, configured.column, configuration.explicitMeaning));
                metrics.add(new VerifyDatasetColumnMetric(VerifyDatasetColumnMetrics.FORCED_MEANING_VALID_COUNT, configured.column, configuration.explicitMeaning));
                metrics.add(new VerifyDatasetColumnMetric(VerifyDatasetColumnMetrics.FORCED_MEANING_INVALID_COUNT, configured.column, configuration.explicitMeaning));
                metrics.add(new VerifyDatasetColumnMetric(VerifyDatasetColumnMetrics.FORCED_MEANING_EMPTY_COUNT, configured.column, configuration.explicitMeaning));
            }

        }
        return metrics;
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> columns, Probe probe) {
        VerifyDatasetColumnProbeConfiguration configuration = new VerifyDatasetColumnProbeConfiguration();
        for (SchemaColumn column : columns) {
            if (StringUtils.isNotBlank(column.getMeaning())) {
                for (VerifyDatasetColumnProbeType.VerifyDatasetColumnConfiguredMetrics aggregated : VerifyDatasetColumnConfiguredMetrics.values()) {
                    VerifyDatasetColumnProbeColumnConfiguration columnConfiguration = new VerifyDatasetColumnProbeColumnConfiguration();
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
        return new VerifyDatasetColumnProbeType();
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return VerifyDatasetColumnProbeConfiguration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        return new ProbeMetadata().withLevel(4).withName("Data validity");
    }

    @Override
    public boolean isUserSelectedProbe() {
        return false;
    }

    /**
     * Runs every verify metric in one pass over the rows: start groups computations, accumulate
     * updates counters per row, getAggregates turns the counters into metric values.
     */
    public static class VerifyForcedMeaningComputer extends DSSMetricsEngine.DSSMetricsEngineComputer {

        public static class VerifyForcedMeaningComputerSession implements DSSMetricsEngine.DSSMetricsEngineComputer.DSSComputerSession {
            /**
             * Keyed by (column, explicit meaning or ""), so metrics sharing a column and meaning
             * share one detector and one set of counters.
             */
            public Map<Pair<String, String>, VerifyForcedMeaningComputerSubSessions> subSessions = new HashMap<>();
        }

        /**
         * State for one (column, meaning) pair; each accumulated row raises exactly one of the
         * empty, invalid or valid counters and also count, so count equals their sum.
         */
        public static class VerifyForcedMeaningComputerSubSessions {
            public List<MetricComputation> computations = new ArrayList<>();
            private long emptyCount = 0;
            private long invalidCount = 0;
            private long validCount = 0;
            private long count = 0;
            private SchemaColumn column;
            /**
             * Left null when the detector could not be built; accumulate then skips this pair and
             * getAggregates reports null for its metrics.
             */
            private MeaningDetector meaning;
            private Column memColumn;
        }

        private IBasicMeaningsService basicMeaningsService;

        /**
         * The no-argument constructor leaves the service null; readJson must then supply it before
         * start builds any detectors.
         */
        public VerifyForcedMeaningComputer(IBasicMeaningsService basicMeaningsService) {
            this.basicMeaningsService = basicMeaningsService;
        }

        public VerifyForcedMeaningComputer() { }

        @Override
        public String getProbeType() {
            return VerifyDatasetColumnProbeType.TYPE;
        }

        /**
         * Wraps this metric in a single-computation run bound to this computer.
         */
        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            VerifyDatasetColumnMetric verificationMetric = (VerifyDatasetColumnMetric) metric;

            if (verificationMetric.getMetricType() instanceof VerifyDatasetColumnMetrics) {
                return new DSSMetricsEngine.DSSMetricsEngineRun().with(new MetricComputation(probe, this, metric, 10));
            } else {
                return null;
            }
        }

        @Override
        public DSSComputerSession start(DSSMetricsEngine.DSSMetricsEngineCallbacks engine, List<MetricComputation> computations, Map<String, String> alreadyComputed)
                throws Exception {
            VerifyForcedMeaningComputerSession session = new VerifyForcedMeaningComputerSession();
            for (MetricComputation computation : computations) {
                VerifyDatasetColumnMetric metric = (VerifyDatasetColumnMetric) computation.metric;
                String columnName = computation.metric.getColumn();
                // The explicit meaning is mapped to "" when null, so null and schema-meaning
                // metrics on one column share a key.
                Pair<String, String> key =  new Pair(columnName, metric.explicitMeaning == null ? "" : metric.explicitMeaning);
                VerifyForcedMeaningComputerSubSessions sub;
                if (!session.subSessions.containsKey(key)) {
                    sub = new VerifyForcedMeaningComputerSubSessions();

                    sub.column = engine.getDataset().getSchema().getColumn(columnName);
                    sub.memColumn = engine.getColumnFactory().column(columnName);
                    // A detector failure is logged and that pair is skipped rather than failing
                    // the whole run.
                    try {
                        if (metric.explicitMeaning != null) {
                            sub.meaning = basicMeaningsService.buildSingleDetector(metric.explicitMeaning);
                        } else {
                            sub.meaning = basicMeaningsService.buildSingleDetector(sub.column.getMeaning());
                        }
                    } catch (Exception ex) {
                        logger.error("Could not fetch meaning detector for column " + columnName + ". Skipping.", ex);
                    }    
                } else {
                    sub = session.subSessions.get(key);
                }
                sub.computations.add(computation);
                computation.session = sub;
                session.subSessions.put(key, sub);
            }
            return session;
        }

        @Override
        public void cleanup(DSSComputerSession dssComputerSession) throws Exception {

        }

        @Override
        public boolean accumulate(Row row, DSSComputerSession dssComputerSession) throws Exception {
            VerifyForcedMeaningComputerSession session = (VerifyForcedMeaningComputerSession) dssComputerSession;
            for (VerifyForcedMeaningComputerSubSessions sub : session.subSessions.values()) {
                if (sub.meaning != null) {
                    String value = row.get(sub.memColumn);
                    if (StringUtils.isNotBlank(value)) {
                        if (sub.meaning.validates(value)) {
                            sub.validCount++;
                        } else {
                            sub.invalidCount++;
                        }
                    } else {
                        sub.emptyCount++;
                    }
                    sub.count++;
                }
            }
            return true;
        }

        @Override
        public Map<Metric, String> getAggregates(DSSComputerSession dssComputerSession) {
            VerifyForcedMeaningComputerSession session = (VerifyForcedMeaningComputerSession) dssComputerSession;
            Map<Metric, String> aggregates = new HashMap<>();
            for (VerifyForcedMeaningComputerSubSessions sub : session.subSessions.values()) {
                for (MetricComputation computation : sub.computations) {
                    VerifyDatasetColumnMetric verificationMetric = (VerifyDatasetColumnMetric) computation.metric;
                    VerifyDatasetColumnMetrics metricType = verificationMetric.getMetricType();
                    if (sub.meaning != null) {
                        switch (metricType) {
                            case FORCED_MEANING_PERCENTAGE: {
                                // With zero rows the ratio is undefined, so the percentage is null
                                // rather than a division by zero.
                                if (sub.count > 0) {
                                    aggregates.put(computation.metric, Double.toString(((double) sub.validCount) / sub.count));
                                }else {
                                    aggregates.put(computation.metric, null);
                                }
                                break;
                            }
                            case FORCED_MEANING_VALID_COUNT: {
                                aggregates.put(computation.metric, Long.toString(sub.validCount));
                                break;
                            }
                            case FORCED_MEANING_INVALID_COUNT: {
                                aggregates.put(computation.metric, Long.toString(sub.invalidCount));
                                break;
                            }
                            case FORCED_MEANING_EMPTY_COUNT: {
                                aggregates.put(computation.metric, Long.toString(sub.emptyCount));
                                break;
                            }
                            case FORCED_MEANING_COUNT: {
                                // Empty values count as not valid here, alongside values the
                                // detector rejected.
                                aggregates.put(computation.metric, Long.toString(sub.invalidCount + sub.emptyCount));
                                break;
                            }    
                            default: {
                                aggregates.put(computation.metric, null);
                            }
                        }  
                    } else {
                        aggregates.put(computation.metric, null);
                    }  
                }
            }
            return aggregates;
        }

        @Override
        public JsonObject writeJson(JsonSerializationContext ctx) {
            JsonObject obj = new JsonObject();

            try {
                List<UserDefinedMeaning> udms = Lists.newArrayList(basicMeaningsService.getUDMs().values());
                obj.add("udms", ctx.serialize(udms, new TypeToken<List<UserDefinedMeaning>>(){}.getType()));
            } catch (IOException e) {
                logger.error("Failed to retrieve udms for remote metrics engine", e);
                obj.add("udms", ctx.serialize(new ArrayList<>(), new TypeToken<List<UserDefinedMeaning>>(){}.getType()));
            }

            return obj;
        }

        @Override
        public void readJson(JsonObject jsonObj, JsonDeserializationContext ctx) {
            List<UserDefinedMeaning> udms = ctx.deserialize(jsonObj.get("udms"), new TypeToken<List<UserDefinedMeaning>>(){}.getType());
            basicMeaningsService = new ScopedBasicMeaningsPseudoService(udms);
        }

        @Override
        public boolean canComputeWith(List<MetricComputation> handledComputations, List<MetricComputation> otherComputations) {
            return otherComputations.stream().allMatch(computation -> computation.computer instanceof VerifyForcedMeaningComputer);
        }
    }

    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService basicMeaningsService) {
        List<MetricComputer> computers = Lists.newArrayList();
        computers.add(new VerifyForcedMeaningComputer(basicMeaningsService));
        return computers;
    }
}
