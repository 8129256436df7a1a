/*
 * Describes a filtering request as an ordered list of per-column filter elements, each tagged with
 * a FilterType that decides which of its fields are read. Strings go in selectedValues or
 * excludedValues, dates use the date fields, and numeric or date ranges use minValue and maxValue.
 * isEffective tells whether an element would actually narrow rows, so callers can skip building a
 * filter for inactive or empty ones.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@UIModel()
public class FilterRequest {

	public enum FilterType {
		ALPHANUM, ALPHANUM_FACET, NUMERICAL_FACET, BOUNDING_BOX_FACET, NAMED_ENTITY_FACET, DATE_FACET, VALIDITY, GLOBAL_SEARCH, EXPLICIT_FACET
	}

	public static class FilterElement {
		public String column;
		public FilterType type;
		public boolean active;
		public Boolean includeEmptyValues;
		public boolean isAGlobalFilter;
		public AxisDef.Type columnType;	
		
		//Used for String filters
		public String[] selectedValues;
		public String[] excludedValues;
		
		//Used for datetime filters
		public ChartFilter.DateFilterType dateFilterType;
		public ChartFilter.DateFilterPart dateFilterPart;
		public ChartFilter.DateRelativeOption dateFilterOption;
		
		// Used for numerical or date range filters
		public Double minValue;
		public Double maxValue;
		public String timezone;

		public boolean explicitExclude;
		public List<ChartFilter.ExplicitCondition> explicitConditions;

		/**
		 * Extra settings as strings; a missing key yields the caller's default in both getters.
		 */
		Map<String, String> params = new HashMap<>();

		String getParam(String param, String defaultValue) {
			String o = params.get(param);
			if (o == null) return defaultValue;
			else return o;
		}
		/**
		 * Only values starting with a lowercase "y" or equal to "true" in any case count as true:
		 * "yes" and "TRUE" give true, "Yes" or "1" give false.
		 */
		boolean getBooleanParam(String param, boolean defaultValue) {
			String o = params.get(param);
			if (o == null) return defaultValue;
			else if (o.startsWith("y") || o.equalsIgnoreCase("true")) return true;
			else return false;
		}
		
		/**
		 * An element is effective only when it would drop rows. For numerical and date ranges,
		 * includeEmptyValues set to false counts on its own, since it removes empty cells even
		 * without bounds; null means unset.
		 */
		boolean isEffective() {
			switch (type) {
			case ALPHANUM:
			case ALPHANUM_FACET:
				return isAlphanumericalFilterEffective();
			case VALIDITY:
			case NAMED_ENTITY_FACET:
				return false;
			case NUMERICAL_FACET:
				return active && (minValue != null || maxValue != null
						|| (includeEmptyValues != null && !includeEmptyValues));
			case DATE_FACET:	
				if (dateFilterType == ChartFilter.DateFilterType.RANGE) {
					if (!active) {
						return false;
					} else {
						if (includeEmptyValues != null && !includeEmptyValues ) {
							return true;
						}
						return minValue != null || maxValue != null || timezone != null;
					}
				} else if (dateFilterType == ChartFilter.DateFilterType.RELATIVE) {
					if (!active) {
						return false;
					}
					boolean areRelativeOptionsEffective = dateFilterOption != null
												&& (dateFilterOption.last != 0
													|| dateFilterOption.next != 0
													|| dateFilterOption.containsCurrentDatePart );
					return areRelativeOptionsEffective || (includeEmptyValues != null && !includeEmptyValues);					
				} else {
					return isAlphanumericalFilterEffective(); 
				}			
			// Global search ignores active; it needs exactly one non-empty selected value.
			case GLOBAL_SEARCH:
				return selectedValues != null && selectedValues.length == 1 && selectedValues[0] != null && selectedValues[0].length() > 0;
			case BOUNDING_BOX_FACET:
				return active && selectedValues != null && selectedValues.length > 0;
			case EXPLICIT_FACET:
				return active && this.explicitExclude && !this.explicitConditions.isEmpty();
			default:
				return false;
			}
		}

		/**
		 * Selected values take precedence: when selectedValues is non-null, excludedValues is
		 * ignored, and an empty selection counts only for a global filter.
		 */
		private boolean isAlphanumericalFilterEffective() {
			if (!active) {
				return false;
			} else if (selectedValues != null) {
				return selectedValues.length > 0 || isAGlobalFilter;
			} else {
				return excludedValues != null && excludedValues.length > 0;
			}
		}
	}

	public List<FilterElement> elements = new ArrayList<FilterRequest.FilterElement>();
}
