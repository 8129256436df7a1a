/*
 * Tracks a numeric column's range twice: over every non-NaN cell, and over only the non-NaN cells
 * in the mask. compute reports the global range together with a current range that is either the
 * masked range or the global range.
 */
package com.daltetra.dip.pivot.backend.dss.facets;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.model.FilterFacet;

public class NumericalAxisFaceter implements AxisFaceter {
	
	private double min = Double.POSITIVE_INFINITY;
	private double max = Double.NEGATIVE_INFINITY;
	private double globalMin = Double.POSITIVE_INFINITY;
	private double globalMax = Double.NEGATIVE_INFINITY;

	@Override
	public void observe(ColumnBlock block, boolean[] filters) {
		for(int i = 0; i < block.nbRecords(); i++) {
			double d = block.doubles[i];
			if (!Double.isNaN(d)) {
				globalMin = Math.min(d, globalMin);
				globalMax = Math.max(d, globalMax);
				// A null mask counts every row as kept.
				if (filters == null || filters[i]) {
					min = Math.min(d, min);
					max = Math.max(d, max);
				}
			}
		}
	}

	@Override
	public FilterFacet compute(boolean shouldKeepRelevantValuesOnly) {
		FilterFacet ff = new FilterFacet();

		// If no kept row had a value, min is still +infinity and both fields fall back to the
		// global range. For example, with every row masked out, minValue becomes globalMin. This
		// overwrites the fields themselves.
		if (min == Double.POSITIVE_INFINITY) {
			min = globalMin;
			max = globalMax;
		}

		ff.globalMaxValue = globalMax;
		ff.globalMinValue = globalMin;
		if (shouldKeepRelevantValuesOnly) {
			ff.minValue = min;
			ff.maxValue = max;	
		} else {
			ff.minValue = globalMin;
			ff.maxValue = globalMax;
		}
		
		
		return ff;
	}

}
