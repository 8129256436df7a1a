/*
 * Describes counting the groups that one grouping produces; the result holds that number as a
 * long.
 */
package com.daltetra.dip.eda.compute.computations.common;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.grouping.Grouping;

public class CountGroups extends Computation {
	public static final String TYPE = "count_groups";
	
	private CountGroups() { }

	public CountGroups(Grouping grouping) {
		this.grouping = grouping;
	}
	
    public static class CountGroupsResult extends AvailableResult {
    	/**
    	 * Because count is a long, group totals beyond the int range still fit.
    	 */
    	public CountGroupsResult(long count) {
    		this.count = count;
    	}
    	
    	private CountGroupsResult() { /* serialization */ }
    	
    	public long count;
    }
    
    public Grouping grouping;
}
