/*
 * Keeps rows whose date cell falls within optional inclusive millisecond bounds. A null bound
 * leaves that side open, and cells without a timestamp are kept only when includeEmptyValues is
 * true.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.shaker.types.AnyTemporal;

import java.util.Objects;

public class DateRangeFilter extends DisplayFilterColumn {
	
	private final Double minValue;
	private final Double maxValue;

	private final AnyTemporal anyTemporalType = new AnyTemporal();

	private final Boolean includeEmptyValues;

	public DateRangeFilter(String column, Double minValue, Double maxValue, Boolean includeEmptyValues) {
		this.column = column;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.includeEmptyValues = includeEmptyValues;
	}

	@Override
	protected boolean filterRow(MemRow row, Column cd) {
		String value = row.get(cd);

		long ts = anyTemporalType.msSinceEpoch(value);

		if (ts == Long.MAX_VALUE) {
			// A null includeEmptyValues counts as false.
			return Objects.requireNonNullElse(includeEmptyValues, false);
		}

		// ts is widened to double for the comparison, and a value equal to a bound is kept.
		if (minValue != null && ts < minValue){
			return false;
		}
		if (maxValue != null && ts > maxValue){
			return false;
		}
		return true;
	}
}
