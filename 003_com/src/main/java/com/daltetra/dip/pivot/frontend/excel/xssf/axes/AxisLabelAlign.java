/*
 * Lists the three alignment choices for an axis label: left, center, right.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.axes;

public enum AxisLabelAlign {
	LEFT,
	CENTER,
	RIGHT;
}
