/*
 * Builds a value facet for a numeric column treated as text by counting each distinct string form
 * of its cells. The min and max of the non-NaN numbers are tracked across every observed row,
 * ignoring the mask. observe can be called once per block and adds to the same counts and bounds.
 * compute then turns the counts into facet values, sorts them and reports whether distinct values
 * were dropped.
 */
package com.daltetra.dip.pivot.backend.dss.facets;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.dss.PivotUtils;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.facet.CountMap;
import com.daltetra.dip.utils.DKULogger;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.mutable.MutableInt;

public class NumAsAnumAxisFaceter implements AxisFaceter {
	
	private final String column;
	private final ChartFilter.FilterSortingOptions facetSorting;
	private final boolean allValuesInSample;
	
	/**
	 * Keyed by the cell's string form, with null or empty cells counted under the no-value marker.
	 */
	CountMap<String> counts = new CountMap<>();
	
	private double globalMin = Double.POSITIVE_INFINITY;
	private double globalMax = Double.NEGATIVE_INFINITY;
	
	private boolean truncated = false;
	private final long facetsSafetyThreshold;

	public NumAsAnumAxisFaceter(RowFilter filter) {
		this.column = filter.column;
		this.allValuesInSample = filter.allValuesInSample;
		this.facetSorting = filter.facetSorting;
		this.facetsSafetyThreshold = FilterUtils.getAlphanumFacetsSafetyThreshold();
	}
	
	@Override
	public void observe(ColumnBlock block, boolean[] filters) {
		for(int i = 0; i < block.nbRecords(); i++) {
			double d = block.doubles[i];
			if (!Double.isNaN(d)) {
				globalMin = Math.min(d, globalMin);
				globalMax = Math.max(d, globalMax);
			}

			String v = block.getAsStringSlow(i);
			if (v == null || v.isEmpty()) {
				v = "___dku_no_value___";
			}

			// A null mask means every row counts.
			final boolean shouldKeep = (filters == null || filters[i]);

			// If too many distinct values were counted, truncate:
			// * for unfiltered values to prevent memory issues.
			// * for filtered values to be consistent with unfiltered values.
			if (!counts.containsKey(v) && counts.size() >= facetsSafetyThreshold &&
					(shouldKeep || allValuesInSample)) {
				truncated = true;
			} else {
				if (allValuesInSample) {
					// Registers the value even when this row is masked out, so values from
					// filtered rows can still appear.
					counts.initIfAbsent(v);
				}
				if (shouldKeep) {
					counts.inc(v);
				}
			}
		}
	}

	@Override
	public FilterFacet compute(boolean shouldKeepRelevantValuesOnly) {
		FilterFacet ff = new FilterFacet();
		// Both global bounds stay infinite if no non-NaN value was observed.
		ff.globalMaxValue = globalMax;
		ff.globalMinValue = globalMin;
		
		for(Map.Entry<String, MutableInt> count : counts.getMap().entrySet()) {
			// The value doubles as its display label.
			ff.values.add(new FilterFacet.Val(count.getKey(), count.getKey(), count.getValue().longValue()));
		}

		ff.isTruncated = truncated;
		if (truncated) {
			logger.error("Truncated numerical as alphanum facet on column \"" + column +
					"\" (too many values: > " + facetsSafetyThreshold + ")");
		}
		
		// Sorting defaults to descending count when no sort option is set.
		ff.values.sort(PivotUtils.buildDoubleComparator(Objects.requireNonNullElse(
				facetSorting, ChartFilter.FilterSortingOptions.COUNT_DESC)));

		return ff;
	}
	
	private static final DKULogger logger = DKULogger.getLogger(NumAsAnumAxisFaceter.class);
}
