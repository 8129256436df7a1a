/*
 * Turns a FilterRequest into row filters and facet counters, then applies them to an in-memory
 * table. The constructor fills three parallel lists, one entry per request element in order,
 * holding a filter, a faceter and the global flag, with null where the element yields none.
 * execute first computes each facet over rows passing every filter except the one at the same
 * index, then runs all filters in sequence into filterResult, recording how many rows each faceted
 * filter removed. Results are read afterwards through getFilterResult and getFaceting.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.facet.BoundingBoxFaceter;
import com.daltetra.dip.shaker.text.StringMatchingMode;
import com.daltetra.dip.shaker.text.StringNormalizationMode;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilteringExecutor {
	List<Faceter> faceters = new ArrayList<>();
	List<DisplayFilter> filterExecutors = new ArrayList<>();
	List<Boolean> globalFilters = new ArrayList<>();
	/**
	 * Stays null unless execute finds at least one filter; getFilterResult then returns null.
	 */
	boolean [] filterResult;
	/**
	 * Holds one facet per non-null faceter, in element order, so its index differs from the
	 * element index when some faceters are null.
	 */
	List<FilterFacet> facets = new ArrayList<FilterFacet>();

	public FilteringExecutor(FilterRequest filterRequest) throws Exception {
		for (FilterRequest.FilterElement elt : filterRequest.elements) {
			DisplayFilter filterExecutor = null;
			Faceter faceter = null;
			// Exclusion mode applies only when no selected values are given, matching the
			// precedence in isAlphanumericalFilterEffective.
			boolean exclude = elt.selectedValues == null && elt.excludedValues != null;
			switch (elt.type) {
			case ALPHANUM:
				if (elt.isEffective()) {
					StringMatchingMode mode = StringMatchingMode.forName(
							elt.getParam("mode", StringMatchingMode.FULL_STRING.toString()));
					StringNormalizationMode normalizationMode = StringNormalizationMode.forName(
							elt.getParam("normalization", StringNormalizationMode.EXACT.toString()));
					// When present, decimalPlaces is parsed with Integer.valueOf, so a non-integer
					// string throws NumberFormatException here.
					String decimalPlaces = elt.getParam("decimalPlaces", null);
					filterExecutor = new AlphanumValueFilter(elt.column, exclude ? elt.excludedValues : elt.selectedValues, exclude, mode, normalizationMode,
							decimalPlaces != null ? Integer.valueOf(decimalPlaces) : null);
				}
				break;
			case ALPHANUM_FACET:
				if (elt.isEffective()) {
					// Global filters on numerical columns compare against reformatted numbers
					// rather than raw strings, so a selected 3 matches a cell holding 3.0.
					if (elt.isAGlobalFilter && elt.columnType == AxisDef.Type.NUMERICAL) {					
						filterExecutor = new NumericAsAlphanumericValueFilter(elt.column,
								exclude ? elt.excludedValues : elt.selectedValues, exclude);
					} else {
						filterExecutor = new AlphanumValueFilter(elt.column, exclude ? elt.excludedValues : elt.selectedValues, exclude,
									StringMatchingMode.FULL_STRING, StringNormalizationMode.EXACT);
					}
				}
				// Faceters are built even for ineffective elements, so counts are still produced
				// for columns that filter nothing.
				faceter = new AlphanumFaceter(elt.column, AlphanumFaceter.Sort.COUNT,
						DKUApp.getParams().getIntParam("dku.filtering.alphanumFacetsThreshold", 500));
				break;
			case NAMED_ENTITY_FACET:
				break;
			case NUMERICAL_FACET:
				if (elt.isEffective()) {
					filterExecutor = new NumericalRangeFilter(elt.column, elt.minValue, elt.maxValue, elt.includeEmptyValues);
				}
				faceter = new NumericalFaceter(elt.column);
				break;
			case EXPLICIT_FACET:				
				if (elt.isEffective()) {
					if (elt.explicitExclude) {
						filterExecutor = new ExplicitExcludeFilter(elt.explicitConditions);
					} else {
						throw new NotImplementedException();
					}
				}
				break;
			case BOUNDING_BOX_FACET:
				if (elt.isEffective()) {
					filterExecutor = new BoundingBoxValueFilter(elt.column, elt.selectedValues);
				}
				faceter = new BoundingBoxFaceter(elt.column,
						DKUApp.getParams().getIntParam("dku.filtering.boundingBoxFacetsThreshold", 50));
				break;
			case DATE_FACET:
				if (elt.isEffective()) {	
					if (elt.dateFilterType == ChartFilter.DateFilterType.RANGE) {
						filterExecutor = new DateRangeFilter(elt.column, elt.minValue, elt.maxValue, elt.includeEmptyValues);
					} else if (elt.dateFilterType == ChartFilter.DateFilterType.RELATIVE) {
						filterExecutor = new DateRelativeFilter(elt.column, elt.dateFilterPart, elt.dateFilterOption, elt.includeEmptyValues);
					} else {
						filterExecutor = new DateNonRangeFilter(elt.column, elt.dateFilterPart, Sets.newHashSet(exclude ? elt.excludedValues : elt.selectedValues), exclude);
					}
				}
				faceter = new DateFaceter(elt.column, elt.dateFilterType, elt.dateFilterPart,elt.dateFilterOption);
				break;
			case GLOBAL_SEARCH:
				if (elt.isEffective()) {
					filterExecutor = new GlobalSearchFilter(exclude ? elt.excludedValues[0] : elt.selectedValues[0], StringMatchingMode.SUBSTRING, StringNormalizationMode.LOWERCASE);
				}
				break;
			case VALIDITY:
				// All three categories default to kept, so a validity element with no params keeps
				// every row.
				boolean ok = elt.getBooleanParam("ok", true);
				boolean nok = elt.getBooleanParam("nok", true);
				boolean empty = elt.getBooleanParam("empty", true);
				IBasicMeaningsService meaningsService = (IBasicMeaningsService) SpringUtils.getBean(IBasicMeaningsService.class);
				ValidityFilter validiyFilterExecutor = new ValidityFilter(elt.column, meaningsService.buildSingleDetector(elt.getParam("type", null)), ok, nok, empty);
				// The faceter shares this filter so counts classify values exactly as the filter
				// does; the filter itself is applied only when the element is active.
				faceter = new ValidityFaceter(elt.column, validiyFilterExecutor);
				if (elt.active) {
					filterExecutor = validiyFilterExecutor;
				}
				break;
			}
			// All three lists grow on every element, keeping index i aligned across them.
			this.globalFilters.add(elt.isAGlobalFilter);
			this.filterExecutors.add(filterExecutor);
			this.faceters.add(faceter);
		}

	}

	public void execute(MemTable table) throws InterruptedException {

		// Faceting
		for (int i = 0; i < faceters.size(); i++) {
			if (faceters.get(i) == null) continue;
			boolean [] filtersI = new boolean[table.nrows()];
			Arrays.fill(filtersI, true);
			for (int k = 0; k < filterExecutors.size(); k++) {
				if (k == i) continue;
				if (filterExecutors.get(k) != null) {
					filterExecutors.get(k).filter(table, filtersI);
				}
			}
			faceters.get(i).observe(table, filtersI);
			FilterFacet facet = faceters.get(i).compute();
			facet.isAGlobalFilter = i < globalFilters.size() && globalFilters.get(i);
			facets.add(facet);
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
		}

		// Filtering
		boolean hasAtLeastOneFilter = false;
		for (DisplayFilter filterExecutor : filterExecutors) {
			hasAtLeastOneFilter |= filterExecutor != null;
		}
		if (hasAtLeastOneFilter) {
			filterResult = new boolean[table.nrows()];
			Arrays.fill(filterResult, true);

			// Example: 100 rows, a first filter leaves 80 and a second leaves 50; the matching
			// facets get 20 and 30 filtered records, attributed in execution order.
			int beforeFilterCounts = filterResult.length;
			// facetIndex advances on every non-null faceter, whether or not it has a filter, so it
			// points at the facet built for element i.
			for (int i = 0, facetIndex = 0 ; i < filterExecutors.size(); i++) {
				if (filterExecutors.get(i) != null ) {
					filterExecutors.get(i).filter(table, filterResult);
					// update counters
					int afterFilterCounts = countTrue(filterResult);
					if(faceters.get(i) != null && facetIndex < facets.size()) {
						
						facets.get(facetIndex).filteredRecords = beforeFilterCounts - afterFilterCounts;
					}
					beforeFilterCounts = afterFilterCounts;
				}
				if (faceters.get(i) != null) {
					facetIndex++;
				}
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
			}
		}
	}

	public static int countTrue(boolean[] array) {
		int ret = 0;
		for(boolean b : array) {
			if(b) {
				ret++;
			}
		}
		return ret;
	}
	
	public boolean[] getFilterResult() {
		return filterResult;
	}

	public List<FilterFacet> getFaceting() {
		return facets;
	}




}
