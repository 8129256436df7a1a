/*
 * Filters rows of a numeric column by the string form of each cell. The cell is checked against
 * either a selected-values set or an excluded-values set, and the constructor fixes which of the
 * two is used. The block method only clears mask entries.
 */
package com.daltetra.dip.pivot.backend.dss.facets;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class NumAsAnumAxisFilter implements AxisFilter {
	private final RowFilter filter;
	private final Set<String> excluded = new HashSet<>();
	private final Set<String> selected = new HashSet<>();
	private final boolean useSelectedValues;

	public NumAsAnumAxisFilter(RowFilter filter) {
		this.filter = filter;
		// Only one of the two sets is filled: selected when FilterUtils.isASelectedValuesFilter
		// says so, excluded otherwise. A null list leaves its set empty.
		this.useSelectedValues = FilterUtils.isASelectedValuesFilter(filter);
		if (useSelectedValues) {
			if (filter.selectedValues != null) {
				selected.addAll(filter.selectedValues);
			}
		} else {
			if (filter.excludedValues != null) {
				excluded.addAll(filter.excludedValues);
			}
		}
	}

	@Override
	public boolean filter(Row row) {
		return false;
	}

	@Override
	public void filter(LinoReader reader, int blockIdx, boolean[] ret) throws IOException {
		ColumnBlock block = reader.readColumnBlock(filter.column, blockIdx);

		for(int i = 0; i < block.nbRecords(); i++) {
			if (ret[i]) {
				// Rows already false are skipped, and &= can only turn a row off.
				ret[i] &= keep(block.getAsStringSlow(i));
			}
		}
	}

	protected boolean keep(String v) {
		return useSelectedValues ? keepSelected(v) : keepNonExcluded(v);
	}

	/**
	 * Null or empty cells are looked up under the no-value marker. If excluded holds the marker,
	 * empty cells are rejected.
	 */
	private boolean keepNonExcluded(String v) {
		return (v == null || v.isEmpty()) ?
				!excluded.contains("___dku_no_value___") :
				!excluded.contains(v);
	}

	/**
	 * With an empty selected set, every row is rejected.
	 */
	private boolean keepSelected(String v) {
		return (v == null || v.isEmpty()) ?
				selected.contains("___dku_no_value___") :
				selected.contains(v);
	}
	
}
