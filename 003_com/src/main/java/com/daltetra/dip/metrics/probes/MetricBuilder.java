/*
 * Lets a probe type create a named metric of a given data type for a probe.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.metrics.Metric;

public interface MetricBuilder {
	Metric build(String metricName, Type dataType, Probe probe);
}
