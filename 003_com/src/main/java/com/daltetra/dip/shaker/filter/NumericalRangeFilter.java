/*
 * Keeps rows whose column value, read as a double, lies within optional inclusive bounds; a null
 * bound leaves that side open.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;

import java.util.Objects;

public class NumericalRangeFilter extends DisplayFilterColumn {

	private Double min;
	private Double max;
	private com.daltetra.dip.shaker.types.DoubleMeaning dt = new com.daltetra.dip.shaker.types.DoubleMeaning();
	private Boolean includeEmptyValues;

	public NumericalRangeFilter(String column, Double min, Double max, Boolean includeEmptyValues) {
		this.column = column;
		this.min = min;
		this.max = max;
		this.includeEmptyValues = includeEmptyValues;
	}
 
	@Override
	public boolean filterRow(MemRow row, Column cd) {
		// if row has no values
		String val = row.get(cd);
		double dv = dt.doubleValue(val);
		// Values read as NaN are treated as empty and kept only when includeEmptyValues is true;
		// null counts as false.
		if (Double.isNaN(dv)) {
			return Objects.requireNonNullElse(this.includeEmptyValues, false);
		} else {
			// Example: min 10 and max null keeps 10 and 1000 but drops 9.9.
			return (min == null || dv >= min) && (max == null || dv <= max);
		}
	}
}
