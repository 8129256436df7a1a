/*
 * Probe type for metrics whose values are supplied from outside rather than computed. It offers no
 * computers and asks for no metrics to compute. As a MetricBuilder it creates named ExternalMetric
 * instances of any data type. An ExternalMetric id holds only the type and the name, and
 * ExternalMetricSerializer rebuilds the metric from those two parts.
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

import java.util.List;

public class ExternalProbeType extends ProbeType implements MetricBuilder {
    public static final String TYPE = "external";

    public ExternalProbeType() {
        type = TYPE;
    }

    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService meaningsService) {
        return Lists.newArrayList();
    }

    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object object, MetricTargetType targetType,
                                            boolean isDisplayPass) {
        return Lists.newArrayList();
    }

    public static class ExternalProbeConfiguration implements ProbeConfiguration {
    }

    @Override
    public ProbeType trimForSave() {
        // Returns a fresh instance; the only state here is the type, which the constructor sets
        // again.
        return new ExternalProbeType();
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> schema, Probe p) {
        return null;
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return ExternalProbeConfiguration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        // Level 8 with a fixed name; isUserSelectedProbe returns true for this type.
        return new ProbeMetadata().withLevel(8).withName("External metrics");
    }

    @Override
    public boolean isUserSelectedProbe() {
        return true;
    }

    @Override
    public Metric build(String metricName, Type dataType, Probe probe) {
        // The probe argument is ignored; only the name and the data type shape the metric.
        return new ExternalMetric(metricName, dataType);
    }

    /*
     * Metrics
     */

    public static class ExternalMetric extends Metric {

        public ExternalMetric(String name, Type resultDataType) {
            super(TYPE, resultDataType);
            this.name = name;
            // The id is built from the name set just above, so the name must be assigned first.
            this.id = serializeMetric(this);
        }

        public String name;

        public String getName() {
            return name;
        }

        /**
         * External metrics are set from outside, not computed by a probe.
         */
        @Override
        public Probe getMatchingProbe(List<Probe> probes) {
            // Returning null means no probe in the list is ever matched, whatever it contains.
            return null;
        }

        @Override
        public String getColumn() {
            return null;
        }

        @Override
        public String getColumnInvariantId(String sp) {
            // With no column, the column-invariant id is the plain metric id whatever sp is.
            return getId();
        }

        @Override
        public MetricMetadata getMeta() {
            // For example, a metric named "rows" is shown as "rows (External)".
            return new MetricMetadata().withName(name + " (External)");
        }
    }

    public static class ExternalMetricSerializer implements Metric.MetricIdSerializer {
        @Override
        public String serializeMetric(Metric metric) {
            if (!(metric instanceof ExternalMetric)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
            }
            ExternalMetric cm = (ExternalMetric) metric;
            // The parts are "external" and the name; the data type is not stored.
            return Metric.buildMetricIdFromParts(TYPE, cm.getName());
        }

        @Override
        public Metric deserializeMetric(String metricId) {
            List<String> parts = Metric.buildPartsFromMetricId(metricId);
            // Exactly two parts with "external" first are needed, and the rebuilt metric always
            // gets Type.STRING.
            if (parts.size() == 2 && parts.get(0).equals(TYPE)) {
                return new ExternalMetric(parts.get(1), Type.STRING);
            }
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metricId);
        }
    }
}
