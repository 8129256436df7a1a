/*
 * Keeps or drops rows by whether the bin of a date cell, for the chosen date part, is one of the
 * given bin ids. Cells without a timestamp get bin -1, and the no-value marker also maps to -1, so
 * selecting the marker keeps those cells.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.pivot.backend.dss.facets.DateAxisFaceter;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.daltetra.dip.utils.DKUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class DateNonRangeFilter extends DisplayFilterColumn {
	private ChartFilter.DateFilterPart dateFilterPart;

	private Set<Long> values = new HashSet<Long>();

	private AnyTemporal anyTemporalType = new AnyTemporal();

	private Calendar cal;

	private boolean exclude;

	public DateNonRangeFilter(String column, ChartFilter.DateFilterPart dateFilterPart, Set<String> values, boolean exclude) {
		this.column = column;
		this.dateFilterPart = dateFilterPart;
		this.exclude = exclude;
		this.cal = DKUtils.getUTCCalendar();
		for (String value : values) {
			if ("___dku_no_value___".equals(value)) {
				// The marker becomes -1 to match cells that yield no timestamp; every other value
				// must parse as a long, or the constructor throws NumberFormatException.
				this.values.add(-1l);
			} else {
				this.values.add(Long.parseLong(value));
			}
		}
	}

	@Override
	public boolean filterRow(MemRow row, Column cd) {
		String value = row.get(cd);

		long ts = anyTemporalType.msSinceEpoch(value);
		// binId is a long, so contains boxes it as a Long, the same type as the set entries.
		long binId = ts == Long.MAX_VALUE ? -1 : DateAxisFaceter.getBinId(dateFilterPart, ts, this.cal);
		if (!exclude) {
			return values.contains(binId);
		} else {
			return !values.contains(binId);
		}
	}
}
