package com.daltetra.dip.pivot.frontend.model;

/** How to relate measures to axes in a chart */
public enum DisplayAxis {
	/**
	 * MeasureDef.displayAxis defaults to axis1.
	 */
	axis1, axis2
}
