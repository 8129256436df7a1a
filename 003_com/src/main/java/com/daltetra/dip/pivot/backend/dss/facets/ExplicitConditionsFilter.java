/*
 * Narrows a block's row mask using several per-column conditions that must all hold. It then drops
 * either the matching rows or the non-matching rows, depending on the exclude flag. The block
 * method reads one column block per condition, in the order of the conditions. It visits only rows
 * still set in the mask and tests each condition by column type: numeric bounds, date range or
 * date-part bin, and alphanumeric equality. Filtering a single Row throws an Error.
 */
package com.daltetra.dip.pivot.backend.dss.facets;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ExplicitConditionsFilter implements AxisFilter {

	private RowFilter filter;
	/**
	 * A UTC calendar, reused for every row and call, that is passed to DateAxisFaceter.getBinId
	 * for date-part conditions.
	 */
	private Calendar calendar = DKUtils.getUTCCalendar();

	public ExplicitConditionsFilter(RowFilter filter) {
		this.filter = filter;
	}

	@Override
	public boolean filter(Row row) {
		throw new Error();
	}

	@Override
	public void filter(LinoReader reader, int blockIdx, boolean[] ret)
			throws IOException {

		// Blocks are added in condition order, so blocks.get(c) belongs to
		// explicitConditions.get(c).
		List<ColumnBlock> blocks = new ArrayList<>();
		for (ChartFilter.ExplicitCondition cond : filter.explicitConditions) {
			blocks.add(reader.readColumnBlock(cond.column, blockIdx));
		}

		// Per-call cache of each condition label parsed as a number. A null entry records a label
		// that is not a number, so each label is parsed at most once per block.
		Map<String, Double> parsedSingleValues = Maps.newHashMap();

		// The row count comes from the first block, so at least one explicit condition is
		// required.
		for (int i = 0; i < blocks.get(0).nbRecords(); i++) {
			// Rows already rejected by earlier filters stay false and are not evaluated.
			if (!ret[i]) continue;
			// Conditions are ANDed with no early exit; each failing condition only clears this
			// flag.
			boolean matches = true;
			for (int c = 0; c < filter.explicitConditions.size(); c++) {
				ChartFilter.ExplicitCondition cond = filter.explicitConditions.get(c);
				ColumnBlock columnBlock = blocks.get(c);
				switch (cond.columnType) {
					case NUMERICAL: {
						double d = columnBlock.doubles[i];
						boolean hasMinValue = cond.minValue != null;
						boolean hasMaxValue = cond.maxValue != null;
						// An empty (NaN) cell fails as soon as either bound is set. Without bounds
						// only NaN cells match: with both bounds null, d=3 fails and NaN passes.
						if (Double.isNaN(d)) {
							if (hasMinValue || hasMaxValue) {
								matches = false;
							}
						} else {
							// Bounds are inclusive: with minValue 5, d=5 still matches.
							if (hasMinValue && d < cond.minValue) {
								matches = false;
							}
							if (hasMaxValue && d > cond.maxValue) {
								matches = false;
							}
							if (!hasMinValue && !hasMaxValue) {
								matches = false;
							}
						}
						break;
					}
					case DATE: {
						double ts = columnBlock.doubles[i];
						// An empty timestamp never matches a date condition.
						if (Double.isNaN(ts)) {
							matches = false;
						} else if (cond.dateFilterType == ChartFilter.DateFilterType.RANGE) {
							if (cond.minValue != null && ts < cond.minValue) {
								matches = false;
							}
							if (cond.maxValue != null && ts > cond.maxValue) {
								matches = false;
							}
						} else if (cond.dateFilterType == ChartFilter.DateFilterType.PART) {
							// singleValue holds the bin id as decimal text and is parsed for every
							// row. The row matches only when its own bin id equals that parsed id.
							long excludedBinId = Long.parseLong(cond.singleValue);
							long currentBinId = DateAxisFaceter.getBinId(cond.dateFilterPart, (long) ts, calendar);
							if (currentBinId != excludedBinId) {
								matches = false;
							}
						} else {
							throw new Error("not implemented");
						}
						break;
					}
					case ALPHANUM:
						// For a column stored as doubles, the label is compared as a number. A
						// null or unparseable label leaves matches unchanged, so the condition has
						// no effect.
						if (columnBlock.getMemoryType() == ColumnBlock.MemoryType.DOUBLE) {
							double ts = columnBlock.doubles[i];
							String label = cond.singleValue;
							if (label != null) {
								if (!parsedSingleValues.containsKey(label)) {
									Double value = parseDoubleOrNull(label);
									parsedSingleValues.put(label, value);
								}
								Double parsedLabel = parsedSingleValues.get(label);
								if (parsedLabel != null) {
									// ts is boxed before the comparison, and Double.equals treats
									// NaN as equal to NaN. The no-value marker, which parses to
									// NaN, therefore matches empty cells.
									matches &= parsedLabel.equals(ts);
								}
							}
						} else {
							String v = columnBlock.getAsStringSlow(i);
							// Exact text equality. The no-value marker additionally matches blank
							// cells: null, empty or whitespace.
							matches &= cond.singleValue.equals(v) || ("___dku_no_value___".equals(cond.singleValue) && StringUtils.isBlank(v));
						}
						break;
					case GEOMETRY:
					case GEOPOINT:
						throw new Error("unreachable");
					default:
						break;
				}
			}
			// In exclude mode, rows matching every condition are dropped; otherwise rows failing
			// any condition are dropped. The mask is only ever cleared here.
			if ((filter.explicitExclude && matches) || (!filter.explicitExclude && !matches)) {
				ret[i] = false;
			}
		}
	}

	/**
	 * Returns NaN for null or the no-value marker so these can equal empty cells. Returns null for
	 * text that is not a number.
	 */
	private static Double parseDoubleOrNull(String label) {
		if (label == null || "___dku_no_value___".equals(label)) {
			return Double.NaN;
		} else {
			try {
				return Double.parseDouble(label);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

}
