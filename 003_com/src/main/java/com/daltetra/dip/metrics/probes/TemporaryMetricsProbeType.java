/*
 * Runs one metric that is never saved. TemporaryMetric.getMatchingProbe builds a Probe of this
 * type and puts the metric in its Configuration. getMetricsToCompute later reads that metric back
 * out of the probe.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricTargetType;

import java.util.ArrayList;
import java.util.List;

public class TemporaryMetricsProbeType extends ProbeType {

    public static final String TYPE = "temporary_metrics_probe";

    public static class Configuration implements ProbeConfiguration {
        /**
         * Left package-private so TemporaryMetric.getMatchingProbe, in the same package, can
         * assign it directly.
         */
        TemporaryMetric metric;
    }

    public TemporaryMetricsProbeType() {
        super.type = TYPE;
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return Configuration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        return new ProbeMetadata()
                .withLevel(99)
                .withName(TYPE);
    }

    @Override
    public boolean isUserSelectedProbe() {
        return false;
    }

    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object dataset, MetricTargetType objectType, boolean forDisplay) {
        Configuration config = probe.getConfigurationAs(Configuration.class);
        List<Metric> res = new ArrayList<>();
        // A configuration from buildFullConfiguration has a null metric, so this check returns an
        // empty list instead of a list holding null.
        if (config.metric != null) {
            res.add(config.metric);
        }
        return res;
    }

    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService basicMeaningsService) {
        // The probe type adds no computers of its own.
        return List.of();
    }

    @Override
    public ProbeType trimForSave() {
        return this;
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> columns, Probe probe) {
        // The metric is left null, so a probe built this way computes nothing.
        return new Configuration();
    }
}
