/*
 * Describes the "reporting" probe type, whose metrics are build and activity statistics plus
 * prediction scores, and which computes nothing itself, since its computer and metric-to-compute
 * lists are always empty. Each ReportingMetric takes its data type from its enum constant. Its id
 * comes from Metric.serializeMetric, and ReportingMetricSerializer turns a metric into id parts
 * made of TYPE and the enum name, then parses such an id back. Display names and formats come from
 * a static map keyed by enum constant.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class ReportingProbeType extends ProbeType {
    /**
     * Used as the probe type, as the first part of every metric id, and as the prefix that
     * deserialization checks.
     */
    public static final String TYPE = "reporting";
    
    // ========================================================================
    // ReportingProbeConfiguration
    // ========================================================================
    public static class ReportingProbeConfiguration implements ProbeConfiguration {

    }
    
    // ========================================================================
    // ReportingMetrics
    // ========================================================================

    /** Allowed Metric types */
   
    public static enum ReportingMetrics {
        /**
         * Stored as BIGINT, the default in getDataTypeFromMetricType.
         */
        WARNING_COUNT,

        /**
         * BUILD_SUCCESS is BOOLEAN and BUILD_START_DATE is DATE, while both durations fall through
         * to BIGINT.
         */
        BUILD_SUCCESS, BUILD_START_DATE, BUILD_DURATION, METRICS_COMPUTATION_DURATION, 

        /**
         * Every constant whose name starts with "PRED_" is typed DOUBLE, so a new prediction score
         * keeps that prefix to get that type.
         */
        PRED_R2, PRED_EVS, PRED_MAPE, PRED_MAE, PRED_MSE, PRED_RMSE, PRED_RMSLE, PRED_PEARSON, PRED_CUSTOMSCORE, // regression
        PRED_F1, PRED_RECALL, PRED_PRECISION, PRED_ACCURACY, PRED_LOGLOSS, PRED_AUC, PRED_LIFT // classification
    }

    // ========================================================================
    // ReportingMetric
    // ========================================================================
    public static class ReportingMetric extends Metric {

        public ReportingMetrics metricType;

        /**
         * The id is set last, after metricType is assigned, because the serializer builds it from
         * getMetricType().
         */
        public ReportingMetric(ReportingMetrics metricType) {
            super(TYPE, getDataTypeFromMetricType(metricType));
            this.metricType = metricType;
            this.id = Metric.serializeMetric(this);
        }
        
        /**
         * Works by name checks, not by ordinal. For example, PRED_AUC matches the "PRED_" prefix
         * and gives DOUBLE, and BUILD_DURATION matches no branch and gives BIGINT. A null
         * metricType passes both equality checks and then throws at name().
         */
        private static Type getDataTypeFromMetricType(ReportingMetrics metricType) {
            Type resultDataType = Type.BIGINT; // default
            if(metricType == ReportingMetrics.BUILD_SUCCESS) {
                resultDataType = Type.BOOLEAN;
            } else if(metricType == ReportingMetrics.BUILD_START_DATE) {
                resultDataType = Type.DATE;
            } else if(metricType.name().startsWith("PRED_")) {
                resultDataType = Type.DOUBLE;
            }
            return resultDataType;
        }

        public ReportingMetrics getMetricType() {
            return metricType;
        }

        @Override
        public String getColumn() {
            // These metrics are not bound to any dataset column.
            return null;
        }

        @Override
        public String getColumnInvariantId(String customId) {
            // customId is ignored, so the id is the same whatever column context is asked for.
            return getId();
        }

        @Override

        public Probe getMatchingProbe(List<Probe> probes) {

            // The probe takes no configuration, so a fresh probe of this type always matches.

            return new Probe(getType())

                    .withConfiguration(new ReportingProbeConfiguration())

                    .withMeta(ProbeType.getProbeType(TYPE).getMeta());

        }


        @Override
        public MetricMetadata getMeta() {
            // Returns null for any constant without an entry in metadataPerType.
            return metadataPerType.get(metricType);
        }
    }

    // Metadata (display names and formats) per metric type
    private static Map<ReportingMetrics, MetricMetadata> metadataPerType = Maps.newHashMap();

    {
        // This is an instance initializer, so it fills the shared static map each time a
        // ReportingProbeType is constructed, putting the same keys and names again.
        metadataPerType.put(ReportingMetrics.WARNING_COUNT, new MetricMetadata().withName("Build warning count"));

        metadataPerType.put(ReportingMetrics.BUILD_SUCCESS, new MetricMetadata().withName("Built"));
        metadataPerType.put(ReportingMetrics.BUILD_START_DATE, new MetricMetadata().withName("Build date"));

        // Both durations share the padded hours-minutes-seconds format, and the other entries set
        // only a name.
        metadataPerType.put(ReportingMetrics.BUILD_DURATION, new MetricMetadata().withName("Build duration").withFormat("durationHHMMSSPadded"));
        metadataPerType.put(ReportingMetrics.METRICS_COMPUTATION_DURATION, new MetricMetadata().withName("Metrics computation duration").withFormat("durationHHMMSSPadded"));

        metadataPerType.put(ReportingMetrics.PRED_R2, new MetricMetadata().withName("R2"));
        metadataPerType.put(ReportingMetrics.PRED_EVS, new MetricMetadata().withName("EVS"));
        metadataPerType.put(ReportingMetrics.PRED_MAPE, new MetricMetadata().withName("MAPE"));
        metadataPerType.put(ReportingMetrics.PRED_MAE, new MetricMetadata().withName("MAE"));
        metadataPerType.put(ReportingMetrics.PRED_MSE, new MetricMetadata().withName("MSE"));
        metadataPerType.put(ReportingMetrics.PRED_RMSE, new MetricMetadata().withName("RMSE"));
        metadataPerType.put(ReportingMetrics.PRED_RMSLE, new MetricMetadata().withName("RMSLE"));
        metadataPerType.put(ReportingMetrics.PRED_PEARSON, new MetricMetadata().withName("Pearson"));
        metadataPerType.put(ReportingMetrics.PRED_CUSTOMSCORE, new MetricMetadata().withName("Custom score"));

        metadataPerType.put(ReportingMetrics.PRED_F1, new MetricMetadata().withName("F1"));
        metadataPerType.put(ReportingMetrics.PRED_RECALL, new MetricMetadata().withName("Recall"));
        metadataPerType.put(ReportingMetrics.PRED_PRECISION, new MetricMetadata().withName("Precision"));
        metadataPerType.put(ReportingMetrics.PRED_ACCURACY, new MetricMetadata().withName("Accuracy"));
        metadataPerType.put(ReportingMetrics.PRED_LOGLOSS, new MetricMetadata().withName("Log. loss"));
        metadataPerType.put(ReportingMetrics.PRED_AUC, new MetricMetadata().withName("AUC"));
        metadataPerType.put(ReportingMetrics.PRED_LIFT, new MetricMetadata().withName("Lift"));
    }

    /**
     * Sets type to TYPE, which trimForSave relies on when it rebuilds an instance.
     */
    public ReportingProbeType() {
        super();
        this.type = TYPE;
    }

    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService basicMeaningsService) {
        // No computers are supplied, so these values are not produced by metric computation
        // through this probe type.
        return Lists.newArrayList();
    }

    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object ctx, MetricTargetType objectType, boolean isDisplay) {
        // Returns an empty list whatever the probe, context, target type or display flag.
        return Lists.newArrayList();
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> schema, Probe probe) {
        // The configuration carries no fields, so there is nothing to derive from the schema.
        return null;
    }

    @Override
    public ProbeType trimForSave() {
        // A fresh instance holds everything this type keeps, so nothing needs copying.
        return new ReportingProbeType();
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return ReportingProbeConfiguration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        // This level and name are also what getMatchingProbe attaches to the probes it creates.
        return new ProbeMetadata().withLevel(0).withName("Activity statistics");
    }

    @Override
    public boolean isUserSelectedProbe() {
        return false;
    }

    /**
     * Maps a ReportingMetric to an id and back. The id has two parts, for example TYPE and
     * "PRED_AUC".
     */
    public static class ReportingMetricSerializer implements Metric.MetricIdSerializer {
        @Override public String serializeMetric(Metric metric) {
            // Any other Metric subclass is rejected with a coded exception naming both classes.
            if (!(metric instanceof ReportingMetric))
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
            ReportingMetric defaultMetric = (ReportingMetric)metric;
            return Metric.buildMetricIdFromParts(TYPE, defaultMetric.getMetricType().name());
        }
        @Override public Metric deserializeMetric(String impl) {
            // The id must split into exactly two parts, and the first must equal TYPE, before the
            // enum name is read.
            List<String> parts = Metric.buildPartsFromMetricId(impl);
            if (parts.size() != 2 || !parts.get(0).equals(TYPE))
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + impl);
            // ReportingMetrics.valueOf throws IllegalArgumentException for a name with no matching
            // constant, such as one in a different case.
            return new ReportingMetric(ReportingMetrics.valueOf(parts.get(1)));
        }

    }


}
