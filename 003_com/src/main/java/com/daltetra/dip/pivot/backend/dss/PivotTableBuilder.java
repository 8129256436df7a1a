/*
 * Builds per-filter row filters and facet accumulators for a pivot request over a Lino column
 * store, then applies them block by block. buildLinoFilters fills filterExecutors and
 * filterFaceters so that index i matches query.filters index i, and it must run before the block
 * methods read those lists. filterLinoBlock narrows one row mask with every active filter and
 * records how many rows each one removed. updateLinoFilterFacets feeds each faceter the rows kept
 * by all the other active filters, and computeFilterFacets turns the faceters into response
 * entries. An optional externalRowMask is ANDed into the masks through combineFilters.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoMetaFile;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.dss.facets.AnumAxisFaceter;
import com.daltetra.dip.pivot.backend.dss.facets.AnumAxisFilter;
import com.daltetra.dip.pivot.backend.dss.facets.AxisFaceter;
import com.daltetra.dip.pivot.backend.dss.facets.AxisFilter;
import com.daltetra.dip.pivot.backend.dss.facets.DateAxisFaceter;
import com.daltetra.dip.pivot.backend.dss.facets.DateAxisFilter;
import com.daltetra.dip.pivot.backend.dss.facets.ExplicitConditionsFilter;
import com.daltetra.dip.pivot.backend.dss.facets.NumAsAnumAxisFaceter;
import com.daltetra.dip.pivot.backend.dss.facets.NumAsAnumAxisFilter;
import com.daltetra.dip.pivot.backend.dss.facets.NumericalAxisFaceter;
import com.daltetra.dip.pivot.backend.dss.facets.NumericalAxisFilter;
import com.daltetra.dip.pivot.backend.dss.facets.StringAxisFilter;
import com.daltetra.dip.pivot.backend.dss.facets.StringDictAxisFaceter;
import com.daltetra.dip.pivot.backend.dss.facets.StringDictAxisFilter;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class PivotTableBuilder {

	private static final DKULogger logger = DKULogger.getLogger("dku.charts.lino.builder");
	

	/**
	 * Returns null for EXPLICIT and ALPHANUM filter types, and for facet types with useMinimalUi;
	 * computeFilterFacets turns a null faceter into an empty FilterFacet. A numerical column under
	 * ALPHANUM_FACET is faceted as discrete values, and an alphanumeric column stored as
	 * STRING_DICT gets a dictionary-aware faceter.
	 */
	private static AxisFaceter buildLinoAxisFaceter(LinoReader linoReader, RowFilter filter) {
		switch (filter.filterType) {
		case ALPHANUM_FACET:
		case INTERACTIVE_DATE_FACET :
		case DATE_FACET :
		case NUMERICAL_FACET:
			// This check comes before the column-type switch, so a geometry column with
			// useMinimalUi returns null instead of throwing.
			if (filter.useMinimalUi) return null; // no need to compute facets
			switch (filter.columnType) {
			case DATE:
				return new DateAxisFaceter(filter);
			case NUMERICAL:
				if (filter.filterType == ChartFilter.FilterType.ALPHANUM_FACET) {
					return new NumAsAnumAxisFaceter(filter);
				} else {
					return new NumericalAxisFaceter();
				}
			case ALPHANUM: {
				LinoMetaFile.ColumnHeader fcol = linoReader.getColHeader(filter.column);
				if (fcol.memType == ColumnBlock.MemoryType.STRING_DICT) {
					return new StringDictAxisFaceter(fcol, filter);
				} else {
					return new AnumAxisFaceter(filter);
				}
			}
			case GEOMETRY:
			case GEOPOINT:
				throw new IllegalArgumentException("Geometry column are not supported for faceting");
			default:
				throw new Error("unreachable");
			}
		case EXPLICIT:
		case ALPHANUM:
			return null;
		default: throw new Error ("unreachable");
		}
	}

	/**
	 * Mirrors the faceter dispatch, except that EXPLICIT and ALPHANUM filter types also get a
	 * filter and useMinimalUi is ignored.
	 */
	public static AxisFilter buildLinoAxisFilter(LinoReader linoReader, RowFilter filter)
	{
		switch (filter.filterType) {
		case ALPHANUM_FACET:
		case INTERACTIVE_DATE_FACET:
		case DATE_FACET:
		case NUMERICAL_FACET:
			// The header is read for every facet-type filter, although only the alphanumeric
			// branch uses it.
			LinoMetaFile.ColumnHeader fcol = linoReader.getColHeader(filter.column);
			switch (filter.columnType) {
			case DATE:
				return new DateAxisFilter(filter);
			case NUMERICAL:
				if (filter.filterType == ChartFilter.FilterType.ALPHANUM_FACET) {
					return new NumAsAnumAxisFilter(filter);
				} else {
					return new NumericalAxisFilter(filter);
				}
			case ALPHANUM:
				if (fcol.memType == ColumnBlock.MemoryType.STRING_DICT) {
					return new StringDictAxisFilter(filter, fcol);
				} else {
					return new AnumAxisFilter(filter);
				}
			case GEOMETRY:
			case GEOPOINT:
				throw new IllegalArgumentException("Geometry column not supported here");
			default:
				throw new Error("unreachable");
			}
		case EXPLICIT:
			return new ExplicitConditionsFilter(filter);
		case ALPHANUM:
			return new StringAxisFilter(filter);
		default: 
			throw new Error ("unreachable");
		}
	}



	/**
	 * When false, preparePassFilters skips the standard filters and only the external mask
	 * applies.
	 */
	protected boolean filtered;

	/**
	 * Aggregation filters get null placeholders in both lists, so the indexes stay aligned and
	 * later loops skip those slots.
	 */
	protected void buildLinoFilters(PivotTableRequest query, LinoReader linoReader)
	{
		for (int i = 0; i < query.filters.size(); i++) {
			RowFilter filter = query.filters.get(i);
			if (filter.isAggregationFilter()) {
				filterExecutors.add(null);
				filterFaceters.add(null);
			} else {
				filterExecutors.add(buildLinoAxisFilter(linoReader, filter));
				filterFaceters.add(buildLinoAxisFaceter(linoReader, filter));
			}
		}
	}

	/**
	 * Filters run in list order, each narrowing the same mask, so a count is the rows removed
	 * beyond the earlier filters. Example: 100 rows, filter 0 keeps 80 and filter 1 keeps 70,
	 * giving filteredRecords {20, 10}. Inactive filters stay at 0. filteredRecords is reallocated
	 * on each call, so it holds the counts of the latest block.
	 */
	protected void filterLinoBlock(PivotTableRequest query, LinoReader linoReader, int blockIdx, boolean[] rowMask) throws IOException
	{
		Arrays.fill(rowMask, true);
		filteredRecords = new int[filterExecutors.size()];

		int beforeFilterCounts = rowMask.length;

		for(int i = 0; i < filterExecutors.size(); ++i) {
			AxisFilter filterExecutor = filterExecutors.get(i);
			if (query.filters.get(i).active && filterExecutor != null) {
				filterExecutor.filter(linoReader, blockIdx, rowMask);

				int afterFilterCounts = FilteringExecutor.countTrue(rowMask);
				filteredRecords[i] = beforeFilterCounts - afterFilterCounts;

				beforeFilterCounts = afterFilterCounts;
			}
		}
	}

	protected void updateLinoFilterFacets(PivotTableRequest query, LinoReader linoReader, int blockIdx) throws IOException
	{
		updateLinoFilterFacets(query, linoReader, blockIdx, getRequestedFilterIdxs(query));
	}

	/**
	 * Each faceter sees its column's block masked by every active filter except its own. Its facet
	 * therefore shows the values still reachable under the other filters. A null filterIdxs
	 * processes every faceter.
	 */
	protected void updateLinoFilterFacets(PivotTableRequest query, LinoReader linoReader, int blockIdx, Set<Integer> filterIdxs) throws IOException
	{
		for (int i = 0; i < filterFaceters.size(); i++) {
			if (filterIdxs != null && !filterIdxs.contains(i)) continue;

			AxisFaceter filterfaceter = filterFaceters.get(i);
			if (filterfaceter != null) {
				ColumnBlock block = linoReader.readColumnBlock(query.filters.get(i).column, blockIdx);
				boolean [] filters = new boolean[block.nbRecords()];
				Arrays.fill(filters, true);
				for (int k = 0; k < filterExecutors.size(); k++) {
					if (k != i && query.filters.get(k).active) {
						AxisFilter filterExecutor = filterExecutors.get(k);
						if (filterExecutor != null) {
							filterExecutor.filter(linoReader, blockIdx, filters);
						}
					}
				}

				// Only an exact TRUE adds the external mask; null counts as false.
				boolean[] externalFacetMask = Boolean.TRUE.equals(query.includeAggregationFiltersForFacets)
						? getExternalMaskForBlock(linoReader, blockIdx, block.nbRecords())
						: null;
				filters = combineFilters(filters, externalFacetMask, block.nbRecords());

				filterfaceter.observe(block, filters);
			}
		}
	}

	protected void computeFilterFacets(PivotTableRequest query, PivotTableResponse response)
	{
		computeFilterFacets(query, response, getRequestedFilterIdxs(query));
	}

	/**
	 * Skips aggregation filters and useMinimalUi filters. Each faceter's compute receives the
	 * negation of allValuesInSample. The bounds check on filteredRecords covers the case where
	 * filterLinoBlock never ran.
	 */
	protected void computeFilterFacets(PivotTableRequest query, PivotTableResponse response, Set<Integer> filterIdxs)
	{
		for (int i = 0; i < query.filters.size(); i++) {
			if (filterIdxs != null && !filterIdxs.contains(i)) continue;

			RowFilter rowFilter = query.filters.get(i);

			if(rowFilter.isAggregationFilter()) continue;
			if(rowFilter.useMinimalUi) continue;

			final FilterFacet ff;
			if (filterFaceters.get(i) == null) {
				ff = new FilterFacet();
			} else {
				ff = filterFaceters.get(i).compute(!rowFilter.allValuesInSample);
			}
			ff.filterIdx = i;
			if (filteredRecords != null &&
					i < filteredRecords.length) {
				ff.filteredRecords = filteredRecords[i];
			}
			ff.isAGlobalFilter = rowFilter.isAGlobalFilter;

			response.filterFacets.add(ff);
		}
	}

	/**
	 * Null means no subset was requested, so callers treat every filter as requested. A null
	 * entry, an index outside query.filters or a repeated index throws IllegalArgumentException.
	 */
	private static Set<Integer> getRequestedFilterIdxs(PivotTableRequest query)
	{
		if (query.requestedFilterFacets == null) return null;

		Set<Integer> requestedFilterIdxs = new HashSet<Integer>();
		for (PivotTableRequest.RequestedFilterFacet requestedFilterFacet : query.requestedFilterFacets) {
			if (requestedFilterFacet == null) throw ErrorContext.iae("requestedFilterFacets must not contain null values");

			if (requestedFilterFacet.filterIdx < 0 ||
					requestedFilterFacet.filterIdx >= query.filters.size()) {
				throw ErrorContext.iaef("filterIdx %s is out of bounds for request type %s", requestedFilterFacet.filterIdx, query.type);
			}

			if (!requestedFilterIdxs.add(requestedFilterFacet.filterIdx)) {
				throw ErrorContext.iaef("filterIdx %s is duplicated in requestedFilterFacets", requestedFilterFacet.filterIdx);
			}
		}

		return requestedFilterIdxs;
	}

	protected List<AxisFilter> filterExecutors = new ArrayList<AxisFilter>();
	protected int[] filteredRecords;
	protected List<AxisFaceter> filterFaceters = new ArrayList<AxisFaceter>();

	/**
	 * Optional extra mask source; when it is null, getExternalMaskForBlock returns null and only
	 * the standard filters apply.
	 */
	protected ExternalRowMask externalRowMask;

	@FunctionalInterface
	public interface ExternalRowMask {
		boolean[] maskBlock(LinoReader linoReader, int blockIdx) throws IOException;
	}

	/**
	 * Per-block masks for one pass; any of them is null when its source is absent.
	 */
	protected static final class PassFilters {
		protected boolean[] standardFilters;
		protected boolean[] externalFilters;
		protected boolean[] combinedFilters;
	}

	protected PassFilters preparePassFilters(PivotTableRequest query, LinoReader linoReader, int blockIdx, int numRows) throws IOException {
		PassFilters passFilters = new PassFilters();
		if (filtered) {
			passFilters.standardFilters = new boolean[numRows];
			filterLinoBlock(query, linoReader, blockIdx, passFilters.standardFilters);
		}

		passFilters.externalFilters = getExternalMaskForBlock(linoReader, blockIdx, numRows);
		passFilters.combinedFilters = combineFilters(passFilters.standardFilters, passFilters.externalFilters, numRows);
		return passFilters;
	}

	protected boolean[] prepareCombinedFilters(PivotTableRequest query, LinoReader linoReader, int blockIdx, int numRows) throws IOException {
		return preparePassFilters(query, linoReader, blockIdx, numRows).combinedFilters;
	}

	/**
	 * When one input is null, the other is returned as is, without a copy. Two nulls give null.
	 * Example: {T,T,F} AND {T,F,T} gives {T,F,F}.
	 */
	protected static boolean[] combineFilters(boolean[] standardFilters, boolean[] externalFilters, int numRows) {
		if (standardFilters == null) return externalFilters;
		if (externalFilters == null) return standardFilters;

		boolean[] combined = new boolean[numRows];
		for (int i = 0; i < numRows; i++) {
			combined[i] = standardFilters[i] && externalFilters[i];
		}
		return combined;
	}

	/**
	 * Rejects a mask whose length differs from the block's row count, so combineFilters can index
	 * both arrays up to numRows.
	 */
	protected boolean[] getExternalMaskForBlock(LinoReader linoReader, int blockIdx, int numRows) throws IOException {
		if (externalRowMask == null) return null;
		boolean[] externalFilters = externalRowMask.maskBlock(linoReader, blockIdx);
		if (externalFilters == null) return null;
		if (externalFilters.length != numRows) {
			throw new IllegalArgumentException("External row mask length mismatch for block " + blockIdx);
		}
		return externalFilters;
	}
}
