package com.daltetra.dip.pivot.frontend.model;

/** How a measure should be displayed in a chart (as columns or lines) */
public enum DisplayType {
	/**
	 * MeasureDef.displayType has no default and stays null unless set.
	 */
	column, line
}
