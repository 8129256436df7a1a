/*
 * Keeps values within optional inclusive min and max bounds. Row mode parses the cell text; block
 * mode reads doubles. Empty cells follow the filter's include-empty setting.
 */
package com.daltetra.dip.pivot.backend.dss.facets;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.model.RowFilter;

import java.io.IOException;

import org.apache.log4j.Logger;

public class NumericalAxisFilter implements AxisFilter {
	private Column col;
	private RowFilter filter;

	public NumericalAxisFilter(RowFilter filter) {
		this.filter = filter;
	}

	/**
	 * Row-mode filtering reads col, which the one-argument constructor leaves null.
	 */
	public NumericalAxisFilter(RowFilter filter, Column col) {
		this.filter  = filter;
		this.col = col;
	}

	@Override
	public boolean filter(Row row) {
		double val = Double.NaN;
		String v = row.get(col);

		if (v == null || v.isEmpty()) {
			// Only a null or empty string counts as empty. Text that parses to NaN is rejected
			// below instead.
			return filter.getIncludeEmptyValuesOrDefault();
		}

		try {
			val = Double.parseDouble(v);

			if (Double.isNaN(val)) {
				return false;
			}

			if (filter.minValue != null && val < filter.minValue) {
				return false;
			}
			if (filter.maxValue != null && val > filter.maxValue) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	@Override
	public void filter(LinoReader reader, int blockIdx, boolean[] ret) throws IOException {
		ColumnBlock block = reader.readColumnBlock(filter.column, blockIdx);
		// Logs once per block at info level.
		logger.info("Filter " + block.nbRecords() + " with " + filter.minValue + " " + filter.maxValue);
		for(int i = 0; i < block.nbRecords(); i++) {
			if (ret[i]) {
				double d = block.doubles[i];

				// NaN marks an empty cell and takes the include-empty setting. Only rows still
				// true are rewritten.
				if (Double.isNaN(d)) {
					ret[i] = filter.getIncludeEmptyValuesOrDefault();
				} else {
					if (filter.minValue != null && d < filter.minValue) {
						ret[i] = false;
					}
					if (filter.maxValue != null && d > filter.maxValue) {
						ret[i] = false;
					}

					// Without any bound, the value is kept
					if (filter.minValue == null && filter.maxValue == null) {
						ret[i] = true;
					}
				}
			}
		}
	}

	private static Logger logger = Logger.getLogger("dip.pivot");
}
