/*
 * Narrows a probes set to what a list of metric ids needs: each id is parsed to a metric and
 * mapped to its probe type, and every base probe of that type is added to a new set sharing the
 * base engine config.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.metrics.probes.ProbeType;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MetricUtils {
	private static DKULogger logger = DKULogger.getLogger("dku.metrics");
	
	public static class CustomMetricsSet {
		public List<String> metricIds = new ArrayList<>();
	}
	
	public static ProbesSet probesSetFromMetricIds(ProbesSet baseSet, List<String> metricIds) {
		ProbesSet probesToCompute = new ProbesSet();
		// The engine config is shared by reference, not copied.
		probesToCompute.engineConfig = baseSet.engineConfig;
		
		// Build the minimum set of probes to compute based on the current metrics set
		Set<String> selectedTypes = new HashSet<>();
		for (String metricId : metricIds) {
			ProbeType type = ProbeType.getProbeType(Metric.deserializeMetric(metricId).getType());
			logger.infoV("Metric: %s -> probe: %s", metricId, type.type);
			
			// Each type is handled once, so two ids with the same type add its probes only once;
			// an empty id list yields no probes.
			if (!selectedTypes.contains(type.type)) {
				selectedTypes.add(type.type);
				
				for (Probe probe : baseSet.probes) {
					if (probe.getType().equals(type.type)) {
						probesToCompute.probes.add(probe);
					}
				}
			}
		}
		return probesToCompute;
	}
}
