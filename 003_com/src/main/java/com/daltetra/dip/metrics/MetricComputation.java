/*
 * Bundles a probe, computer, metric and cost fixed at construction with a mutable session object.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.metrics.probes.Probe;

public class MetricComputation {
	public final MetricComputer computer;
	public final Metric metric;
	public final Probe probe;
	public final double cost;
	
	/**
	 * The only non-final field; it stays null until assigned.
	 */
	public Object session; 
	
	public MetricComputation(Probe probe, MetricComputer computer, Metric metric, double cost) {
		this.computer = computer;
		this.metric = metric;
		this.probe = probe;
		this.cost = cost;
	}
}
