/*
 * Groups rows by the combined values of several columns. Its result keeps the columns and one
 * value list per group, and rebuilds each group as an AND of single-value column filters.
 */
package com.daltetra.dip.eda.compute.grouping;

import com.daltetra.dip.eda.compute.filtering.AndFilter;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;

import java.util.List;
import java.util.stream.Collectors;

public class MultiAnumGrouping extends Grouping {
	public static final String TYPE = "multi_anum";

	public List<String> columns;
	
	public MultiAnumGrouping(List<String> columns) {
		this.columns = columns;
	}

	private MultiAnumGrouping() {}
	
	public static class MultiAnumGroupingResult extends GroupingResult {
		public List<String> columns; 
		/**
		 * Each inner list is aligned with columns by position, and size counts these lists.
		 */
		public List<List<String>> groupValues;
		
		public MultiAnumGroupingResult(List<String> columns, List<List<String>> groupValues) {
			this.columns = columns;
			this.groupValues = groupValues;
		}

		private MultiAnumGroupingResult() {}
		
		@Override
		public List<Filter> listFilters() {
			return groupValues.stream()
					.map(this::getGroupFilter)
					.collect(Collectors.toList());
		}
		
		/**
		 * With columns [a, b] and values [x, y], this yields an AndFilter of AnumFilter.single(a,
		 * x) and AnumFilter.single(b, y). A value list longer than columns fails at columns.get.
		 */
		private Filter getGroupFilter(List<String> columnValues) {
			Filter[] columnFilters = new Filter[columnValues.size()];
			for (int i = 0; i < columnValues.size(); i++) {
				String column = columns.get(i);
				String value = columnValues.get(i);
				columnFilters[i] = AnumFilter.single(column, value);
			}
			return new AndFilter(null,  columnFilters);
		}

		@Override
		public int size() {
			return groupValues.size();
		}
	}
}
