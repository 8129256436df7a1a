/*
 * Collects date statistics for one column from the flagged rows and turns them into a date
 * FilterFacet. The filter type decides what observe records: RANGE tracks the minimum and maximum
 * timestamps, RELATIVE records nothing, and the other types count rows per bin of the chosen date
 * part. compute then reports the range, a relative interval computed from the current UTC time, or
 * one entry per non-empty bin. observe accumulates into instance fields, so the results of
 * repeated calls add up.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.pivot.backend.dss.facets.DateAxisFaceter;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.DateRelativeFilterHelper;
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.ReadableInterval;

import gnu.trove.list.array.TLongArrayList;

import java.util.Calendar;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DateFaceter extends Faceter {

	private final AnyTemporal anyTemporalType = new AnyTemporal();

	private final ChartFilter.DateFilterPart dateFilterPart;
	private final ChartFilter.DateFilterType dateFilterType;
	private final ChartFilter.DateRelativeOption dateFilterOption;

	/**
	 * Dense per-bin counts indexed by bin id, used for every date part except INDIVIDUAL.
	 */
	private final TLongArrayList list = new TLongArrayList();
	/**
	 * Sparse counts for INDIVIDUAL bins, kept sorted by bin id so compute emits them in order.
	 */
	private final SortedMap<Integer, Integer> values = new TreeMap<>();

	/**
	 * These start at opposite extremes so the first timestamp sets both; if no row is observed,
	 * compute reports a min of Long.MAX_VALUE and a max of Long.MIN_VALUE.
	 */
	private long min = Long.MAX_VALUE;
	private long max = Long.MIN_VALUE;
	private final Calendar cal = DKUtils.getUTCCalendar();

	// Constructor

	public DateFaceter(String column, ChartFilter.DateFilterType dateFilterType, ChartFilter.DateFilterPart dateFilterPart, ChartFilter.DateRelativeOption dateFilterOption) {
		// A null type defaults to RANGE, and a null part defaults to YEAR for RANGE and RELATIVE.
		if (dateFilterType == null) {
			dateFilterType = ChartFilter.DateFilterType.RANGE;
		}
		if (dateFilterPart == null && (dateFilterType == ChartFilter.DateFilterType.RANGE || dateFilterType == ChartFilter.DateFilterType.RELATIVE)) {
			dateFilterPart = ChartFilter.DateFilterPart.YEAR;
		}
		this.column = column;
		this.dateFilterType = dateFilterType;
		this.dateFilterPart = dateFilterPart;
		this.dateFilterOption = dateFilterOption;
	}

	// Methods

	@Override
	protected void observe(MemTable table, Column cd, boolean[] filters) {
		for (int i = 0; i < table.rows.size(); i++) {
			MemRow r = table.rows.get(i);
			if (filters[i]) {
				long ts = anyTemporalType.longValue(r.get(cd));
				// Long.MAX_VALUE stands for no date, so such cells are skipped.
				if (ts != Long.MAX_VALUE) {

					if (dateFilterType == ChartFilter.DateFilterType.RANGE) {
						min = Math.min(ts, min);
						max = Math.max(ts, max);

					} else if (dateFilterType == ChartFilter.DateFilterType.RELATIVE) {
						// no data to record, this is not an "observation" of values
					} else {
						// The shared UTC calendar is set to the timestamp before getBinId, which
						// receives both.
						cal.setTimeInMillis(ts);
						int binId = DateAxisFaceter.getBinId(dateFilterPart, ts, cal);

						if (dateFilterPart == ChartFilter.DateFilterPart.INDIVIDUAL) {
							if (values.containsKey(binId)) {
								values.put(binId, values.get(binId) + 1);
							} else {
								values.put(binId, 1);
							}

						} else {
							// Pads the list with zeros up to binId, so bin 11 on an empty list
							// adds 12 entries.
							while (list.size() < binId + 1) {
								list.add(0);
							}

							list.set(binId, list.get(binId) + 1);
						}
					}
				}
			}
		}
	}

	@Override
	public FilterFacet compute() {
		FilterFacet ff = new FilterFacet();
		ff.column = this.column;
		ff.isRange = dateFilterType == ChartFilter.DateFilterType.RANGE;
		ff.type = FilterRequest.FilterType.DATE_FACET;

		if (dateFilterType == ChartFilter.DateFilterType.RANGE) {
			ff.minValue = this.min;
			ff.maxValue = this.max;
		} else if (dateFilterType == ChartFilter.DateFilterType.RELATIVE) {
			ff.part = dateFilterPart;
			ff.option = dateFilterOption;
			// The interval depends on when compute runs, not on the observed data.
			calculateIntervalForRelativeFilter(ff);
		} else if (dateFilterPart == ChartFilter.DateFilterPart.INDIVIDUAL) {
			for (Map.Entry<Integer, Integer> entry : values.entrySet()) {
				Integer key = entry.getKey();
				Integer value = entry.getValue();
				ff.values.add(new FilterFacet.Val("" + key, DateAxisFaceter.getLabel(dateFilterPart, key), value));
			}
		} else {
			addValuesToFilterFacet(ff);
		}
		return ff;
	}

	private void calculateIntervalForRelativeFilter(FilterFacet ff) {
		// With no option, or an option that isEffective rejects, minValue and maxValue stay unset.
		if (dateFilterOption != null && dateFilterOption.isEffective()) {
			final DateTime now = new DateTime().withZone(DateTimeZone.UTC);
			final ReadableInterval bounds = DateRelativeFilterHelper.computeInterval(dateFilterPart, dateFilterOption,
			                                                                         now);
			ff.minValue = bounds.getStartMillis();
			ff.maxValue = bounds.getEndMillis();
		}
	}

	private void addValuesToFilterFacet(FilterFacet ff) {
		for (int i = 0; i < list.size(); i++) {
			// Zero-count bins are left out, so only bins that occurred get labels.
			if (list.get(i) > 0) {
				ff.values.add(new FilterFacet.Val("" + i, DateAxisFaceter.getLabel(dateFilterPart, i), list.get(i)));
			}
		}
	}
}
