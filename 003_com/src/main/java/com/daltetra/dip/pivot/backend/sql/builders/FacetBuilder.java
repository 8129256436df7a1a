/*
 * Builds one FilterFacet from the result rows of a facet query, branching on the filter's column
 * type. Alphanumerical facets list value/count pairs, numerical facets read a single min/max row,
 * and date facets either reuse the numerical path or bin each value through an IDateBinner. Global
 * bounds and the approximate count come from the ColStats produced by BasicStatsBuilder, when
 * given.
 */
package com.daltetra.dip.pivot.backend.sql.builders;

import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.common.datebinner.IDateBinner;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.queries.BinningToSQL;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.utils.DKULogger;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class FacetBuilder {
	
	private final RowFilter rf;
	private final int index;
	
	public FacetBuilder(int index, RowFilter rf) {
		this.index = index;
		this.rf = rf;
	}
	
	/**
	 * colStats may be null; the global bounds and count are then left unset.
	 */
	public FilterFacet fromResultSet(ResultSet rs, BasicStatsBuilder.ColStats colStats) throws SQLException {
		FilterFacet ff = new FilterFacet();
		ff.filterIdx = index;
		ff.isAGlobalFilter = rf.isAGlobalFilter;
		switch (rf.columnType) {
		case ALPHANUM:
			return buildAlphanum(ff, rs);
		case DATE:
			return buildDate(ff, rs, colStats);
		case NUMERICAL:
			return buildNumerical(ff, rs, colStats);
		default:	
			throw new UnsupportedOperation("Unsupported column type");
		}
	}

	
	private FilterFacet buildDate(FilterFacet ff, ResultSet rs, BasicStatsBuilder.ColStats colStats) throws SQLException {
		
		// Range filters reuse the numerical path, then scale every bound by 1000 so global and
		// selected bounds share the same scale.
		if (ChartFilter.DateFilterType.RANGE.equals(rf.dateFilterType)) {
			buildNumerical(ff, rs, colStats);
			ff.globalMinValue *= 1000;
			ff.globalMaxValue *= 1000;
			ff.minValue *= 1000;
			ff.maxValue *= 1000;
			return ff;
		} else {
			// Non-range date filters still report global bounds, scaled by 1000 like the range
			// case.
			addGlobalMinAndMax(ff, colStats);
			ff.globalMinValue *= 1000;
			ff.globalMaxValue *= 1000;
			
			// Relative filters do not read the row values: any row at all yields fixed defaults
			// (1..1, YEAR part, default option), and no row leaves the facet empty.
			if (ChartFilter.DateFilterType.RELATIVE.equals(rf.dateFilterType)) {
				if (rs.next()) {
					ff.maxValue = 1;
					ff.minValue = 1;
					ff.option = new ChartFilter.DateRelativeOption();
					ff.part = ChartFilter.DateFilterPart.YEAR;
				}
			} else {
				// Column 1 holds the raw SQL date value and column 2 its count; each value is
				// mapped to a bin id whose string form is the facet key.
				IDateBinner dateBinner = BinningToSQL.toBinningMode(rf.dateFilterType, rf.dateFilterPart).getDateBinner();
				while (rs.next()) {
					long val = rs.getLong(1);
					boolean wasNull = rs.wasNull();
					long count = rs.getLong(2);
					if (!wasNull) {
						ff.totalNbValues += count;
						long binId = dateBinner.getBinIdFromSqlValue(val);
						ff.values.add(new FilterFacet.Val("" + binId, dateBinner.getLabel(binId), count));
					} else {
						// Null dates are grouped under the same no-value sentinel as
						// alphanumerical facets and are left out of totalNbValues.
						ff.values.add(new FilterFacet.Val("___dku_no_value___", "No value", count));
					}
				}
			}

			return ff;
		}
	}

	private FilterFacet buildNumerical(FilterFacet ff, ResultSet rs, BasicStatsBuilder.ColStats colStats) throws SQLException {
		// Numerical columns shown as alphanumerical facets list distinct values instead of a
		// range.
		if (ChartFilter.FilterType.ALPHANUM_FACET.equals(rf.filterType)) {
			return buildAlphanum(ff, rs);
		} else {
			// Only the first row is read, with column 1 the selected min and column 2 the selected
			// max; with no row the global bounds are not set either.
			if (rs.next()) {
				addGlobalMinAndMax(ff, colStats);
				ff.minValue = rs.getDouble(1);
				if (rs.wasNull()) {
					// A null bound falls back to the global one, e.g. a null min with a global
					// range 0..50 yields minValue 0.
					ff.minValue = ff.globalMinValue;
				}
				ff.maxValue = rs.getDouble(2);
				if (rs.wasNull()) {
					ff.maxValue = ff.globalMaxValue;
				}
			}
			return ff;
		}
	}

	private static void addGlobalMinAndMax(FilterFacet ff, BasicStatsBuilder.ColStats colStats) {
		if (colStats != null) {
			ff.globalMinValue = colStats.minValue;
			ff.globalMaxValue = colStats.maxValue;
			ff.count = colStats.approxCount;
		}
	}

	private FilterFacet buildAlphanum(FilterFacet ff, ResultSet rs) throws SQLException {
		long facetsSafetyThreshold = FilterUtils.getAlphanumFacetsSafetyThreshold();
		while (rs.next()) {
			long count = rs.getLong(2);
			String val = rs.getString(1);
			String label = val;
			// Blank strings and the sentinel itself share one bucket, so two blank variants
			// produce two values with the same sentinel key.
			if (StringUtils.isBlank(val) || "___dku_no_value___".equals(val)) {
				label = "No value";
				val = "___dku_no_value___";
			}
			ff.totalNbValues += count;
			ff.values.add(new FilterFacet.Val(val, label, count));
			// The value that reaches the threshold is still added, so with a threshold of 3 the
			// facet keeps exactly 3 values, is marked truncated, and the rest of the rows are
			// never read.
			if (ff.values.size() >= facetsSafetyThreshold) {
				ff.isTruncated = true;
				logger.error("Truncated alpha-numerical facet on column \"" + rf.column + "\"" + " (too many values: > " + facetsSafetyThreshold + ")");
				break;
			}
		}
		return ff;
	}
	
	private static final DKULogger logger = DKULogger.getLogger(FacetBuilder.class);
}
