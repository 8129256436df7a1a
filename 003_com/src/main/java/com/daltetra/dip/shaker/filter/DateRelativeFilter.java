/*
 * Keeps rows whose date falls inside an interval computed from a date part, a relative option and
 * a reference time. The interval is computed once in the constructor, so every row is tested
 * against the same bounds. The second constructor uses the current UTC time as the reference, and
 * empty cells follow includeEmptyValues.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.DateRelativeFilterHelper;
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.ReadableInterval;

import java.util.Objects;

public class DateRelativeFilter extends DisplayFilterColumn {

	private final ChartFilter.DateFilterPart part;
	private final ChartFilter.DateRelativeOption option;

	private final AnyTemporal anyTemporalType = new AnyTemporal();
	private final Boolean includeEmptyValues;
	@VisibleForTesting
	DateTime nowForTests;

	private final ReadableInterval bounds;

	public DateRelativeFilter(String column,
	                          ChartFilter.DateFilterPart part,
	                          ChartFilter.DateRelativeOption option,
	                          DateTime now,
	                          Boolean includeEmptyValues) {
		this.column = column;
		this.option = option;
		this.part = part;
		// bounds stays null when part or option is missing or the option is not effective;
		// filterRow then keeps every non-empty cell.
		this.bounds = (option != null && part != null && option.isEffective())
				? DateRelativeFilterHelper.computeInterval(part, option, now)
				: null;
		this.includeEmptyValues = includeEmptyValues;
	}

	public DateRelativeFilter(String column, ChartFilter.DateFilterPart part, ChartFilter.DateRelativeOption option, Boolean includeEmptyValues) {
		this(column, part, option, new DateTime().withZone(DateTimeZone.UTC), includeEmptyValues);
	}

	@Override
	public boolean filterRow(MemRow row, Column cd) {
		String val = row.get(cd);

		if (val == null || val.isEmpty()) {
			// A null includeEmptyValues counts as false.
			return Objects.requireNonNullElse(includeEmptyValues, false);
		}

		if (option != null && bounds != null) {
			// Non-empty cells are parsed to milliseconds and tested against the interval.
			long timestamp = anyTemporalType.msSinceEpoch(val);
			return matchCell(timestamp, bounds);
		}

		return true;
	}

	/**
	 * Both ends are inclusive: with bounds 1000 to 2000, timestamps 1000 and 2000 match, and 2001
	 * does not.
	 */
	public static boolean matchCell(long timestamp, ReadableInterval bounds) {
		return timestamp >= bounds.getStartMillis() && timestamp <= bounds.getEndMillis();
	}
}
