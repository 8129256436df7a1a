/*
 * Defines the probe type for check results. It computes nothing itself: it returns no computers
 * and no metrics to compute, and exists to name, describe and round-trip string-typed check
 * metrics. A CheckMetric builds its id when constructed, from its metric kind and check name.
 * CheckMetricSerializer turns that id back into a metric with the same fields, so the two must
 * agree on the order of the parts.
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

public class CheckProbeType extends ProbeType {
    public static final String TYPE = "check";

    public CheckProbeType() {
        type = TYPE;
        // The map can be filled here even though the field is declared further down, because field
        // initializers run before the constructor body.
        metadataPerType.put(CheckMetrics.CHECK, new MetricMetadata().withName("Check"));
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

    public static class CheckProbeConfiguration implements ProbeConfiguration {
    }

    /**
     * Serializers that honour the transient keyword skip this map, so after such a round trip it
     * holds only what a constructor put back.
     */
    private transient Map<CheckMetrics, MetricMetadata> metadataPerType = Maps.newHashMap();

    @Override
    public ProbeType trimForSave() {
        // Returns a fresh instance rather than this; its map is rebuilt by the constructor and its
        // type is reset to TYPE.
        return new CheckProbeType();
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> schema, Probe p) {
        return null;
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return CheckProbeConfiguration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        return new ProbeMetadata().withLevel(0).withName("Check results");
    }

    @Override
    public boolean isUserSelectedProbe() {
        return false;
    }

    /*
     *  metrics
     */

    public enum CheckMetrics {
        CHECK
    }

    public static class CheckMetric extends Metric {
        public CheckMetric(CheckMetrics metricType, String checkName) {
            super(TYPE, Type.STRING);
            this.metricType = metricType;
            this.checkName = checkName;
            // The id is built from the two fields set just above, so they must be assigned first
            // or the id would carry nulls.
            this.id = serializeMetric(this);
        }

        public CheckMetrics getMetricType() {
            return metricType;
        }

        public String getCheckName() {
            return checkName;
        }

        public CheckMetrics metricType;
        public String checkName;

        @Override
        public String getColumn() {
            return null;
        }

        @Override
        public String getColumnInvariantId(String sp) {
            // Check metrics are tied to no column (getColumn returns null), so the
            // column-invariant id is the plain metric id whatever sp is.
            return getId();
        }

        @Override

        public Probe getMatchingProbe(List<Probe> probes) {

            // The probe takes no configuration, so a fresh probe of this type always matches.

            return new Probe(getType())

                    .withConfiguration(new CheckProbeConfiguration())

                    .withMeta(ProbeType.getProbeType(TYPE).getMeta());

        }


        @Override
        public MetricMetadata getMeta() {
            // For example, a check named "rowcount" is shown as "Check rowcount".
            return new MetricMetadata().withName("Check " + checkName);
        }
    }

    public static class CheckMetricSerializer implements Metric.MetricIdSerializer {
        @Override
        public String serializeMetric(Metric metric) {
            // Only CheckMetric is accepted; any other metric raises the invalid-identifier coded
            // error, naming both classes.
            if (!(metric instanceof CheckMetric)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
            }
            CheckMetric cm = (CheckMetric) metric;
            // The parts are the type, the enum constant name and the check name, in that order;
            // CheckMetric(CHECK, "rowcount") gives "check", "CHECK", "rowcount".
            return Metric.buildMetricIdFromParts(TYPE, cm.getMetricType().name(), cm.getCheckName());
        }

        @Override
        public Metric deserializeMetric(String metricId) {
            List<String> parts = Metric.buildPartsFromMetricId(metricId);
            // At least three parts with "check" first are needed, and any parts past the third are
            // ignored; an unknown second part makes CheckMetrics.valueOf throw
            // IllegalArgumentException instead of the coded error.
            if (parts.size() >= 3 && parts.get(0).equals(TYPE)) {
                return new CheckMetric(CheckMetrics.valueOf(parts.get(1)), parts.get(2));
            }
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metricId);
        }
    }
}
