package com.daltetra.dip.pivot.frontend.model;

/** The compute relative mode of a measure in a pivot table */
public enum ComputeMode {
	/**
	 * This is distinct from ChartDef.ComputeMode and from Aggregation.ComputeMode, which
	 * MeasureDef uses.
	 */
	NONE,
	LIFT_AVG,
	AB_RATIO,
	AB_RATIO_PCT
}
