/*
 * Requests a top-n subset over column, with n given at construction. Its result counts as one
 * group and, having no filter form, throws IllegalStateException from listFilters.
 */
package com.daltetra.dip.eda.compute.grouping;

import com.daltetra.dip.eda.compute.filtering.Filter;

import java.util.List;

public class TopNTimeGrouping extends Grouping {
	public static final String TYPE = "topn_time";
	
	String column;
	int n;
	
	public TopNTimeGrouping(String column, int n) {
		this.column = column;
		this.n = n;
	}
	
	private TopNTimeGrouping() {}
	
	public static class TopNTimeGroupingResult extends GroupingResult {
		@Override
		public List<Filter> listFilters() {
			throw new IllegalStateException("A top n (time) subset cannot be described by a filter");
		}
		
		@Override
		public int size() {
			return 1;
		}
	}
}
