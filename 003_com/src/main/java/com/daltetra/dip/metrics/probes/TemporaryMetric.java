package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.dataquality.dqmetrics.ValuesInRangeMetric;
import com.daltetra.dip.dataquality.dqmetrics.ValuesInSetMetric;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** 
 * Utility class, helping to run a temporary metrics probe without needing a persistent probe.
 * Rather than refer to a probe/metric using a persisted ID, a TemporaryMetric instance can be passed instead, 
 * which results in the temporary_metrics_probe being run with the given metric config. 
 * Note, the metric id of a TemporaryMetric cannot be deserialized and the metric is never saved.
 */
@PolyJSON(value = {
        @Mapping(value = ValuesInSetMetric.class, type = "ValuesInSetMetric"),
        @Mapping(value = ValuesInRangeMetric.class, type = "ValuesInRangeMetric")
}, typeProperty = "metricType")
public abstract class TemporaryMetric extends Metric {

    // Must equal TemporaryMetricsProbeType.TYPE, because getMatchingProbe looks up the probe type
    // and its metadata by this string.
    public static final String PROBE_TYPE = "temporary_metrics_probe";

    protected TemporaryMetric(String id, Type dataType) {
        super(PROBE_TYPE, dataType);
        this.id = id;
    }

    public abstract List<MetricComputer> getComputers();

    public abstract String serialize();

    @Override
    public String getColumnInvariantId(String columnName) {
        // Temporary metrics have no column-invariant id.
        return null;
    }

    @Override
    public @Nullable Probe getMatchingProbe(List<Probe> datasetProbes) {
        // The datasetProbes argument is not used. Every call builds a new probe whose
        // configuration carries this metric.
        TemporaryMetricsProbeType.Configuration config = new TemporaryMetricsProbeType.Configuration();
        config.metric = this;

        return new Probe(PROBE_TYPE)
                .withMeta(ProbeType.getProbeType(PROBE_TYPE).getMeta())
                .withConfiguration(config);
    }

    @Override
    public boolean shouldBeSaved() {
        // Temporary metrics are never persisted.
        return false;
    }

    public static class TemporaryMetricIdSerializer implements Metric.MetricIdSerializer {
        @Override
        public String serializeMetric(Metric rawMetric) {
            // Only TemporaryMetric instances can be serialized. Any other metric fails with an
            // invalid-identifier error.
            if (!(rawMetric instanceof TemporaryMetric metric)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER,
                        "Probe type " + TemporaryMetricsProbeType.class.getSimpleName() + " does not handle " + rawMetric.getClass().getSimpleName());
            }
            return metric.serialize();
        }

        @Override
        public Metric deserializeMetric(String metricId) {
            // Always throws, so an id produced by serialize can never be turned back into a
            // metric.
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER,
                    TemporaryMetric.class.getSimpleName() + " is not deserializable");
        }
    }
}
