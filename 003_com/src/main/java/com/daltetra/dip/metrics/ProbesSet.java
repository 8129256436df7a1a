/*
 * Groups a list of probes with an engine configuration and displayed-metrics state; each field
 * starts as a new instance and, being public, can be replaced directly.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.metrics.MetricsEngineDesc.MetricsEngineConfig;
import com.daltetra.dip.metrics.probes.Probe;
import com.google.common.collect.Lists;

import java.util.List;

public class ProbesSet {
    public List<Probe> probes = Lists.newArrayList();
    public MetricsEngineConfig engineConfig = new MetricsEngineConfig();
    public DisplayedMetricsSet displayedState = new DisplayedMetricsSet();

    public List<Probe> getProbes() {
        return probes;
    }
    /**
     * Keeps the given list itself rather than a copy, and returns this so calls chain.
     */
    public ProbesSet withProbes(List<Probe> probes) {
        this.probes = probes;
        return this;
    }

    public MetricsEngineConfig getEngineConfig() {
        return engineConfig;
    }

}
