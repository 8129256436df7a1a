/*
 * Requests a random row subset governed by maxRows and seed. Its result counts as one group and
 * has no filter form, so listFilters throws IllegalStateException.
 */
package com.daltetra.dip.eda.compute.grouping;

import com.daltetra.dip.eda.compute.filtering.Filter;

import java.util.List;

public class SubsampledGrouping extends Grouping {
	public static final String TYPE = "subsampled";
	
	/**
	 * Fixed at 42, and no constructor sets it.
	 */
	int seed = 42;
	int maxRows;
	
	public SubsampledGrouping(int maxRows) {
		this.maxRows = maxRows;
	}
	
	private SubsampledGrouping() {}
	
	public static class SubsampledGroupingResult extends GroupingResult {
		@Override
		public List<Filter> listFilters() {
			throw new IllegalStateException("A random subset cannot be described by a filter");
		}

		@Override
		public int size() {
			return 1;
		}
	}
}
