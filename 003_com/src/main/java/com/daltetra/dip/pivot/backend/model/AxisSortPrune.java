/*
 * Sort and prune settings for one axis: the sort kind and direction, optional measure filters, and
 * a cap on the number of values kept.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class AxisSortPrune {
	public static enum SortType {
		NATURAL,
		AGGREGATION,
		ORIGINAL,
		COUNT,
		CUSTOM
	}
	
	public static class MeasureFilter {
		public double minValue;
		public double maxValue;
		/**
		 * -1 is the default for this id and for aggregationSortId.
		 */
		public int measureFilterId = -1;
	}
	
	public SortType sortType;
	public boolean sortAscending;
	
    public int aggregationSortId = -1; 
    public List<String> customSortingValues;
    public boolean generateOthersCategory;
	
	public List<MeasureFilter> filters = new ArrayList<MeasureFilter>();
	
	public long maxValues;
	
	/**
	 * Both 0 and Long.MAX_VALUE count as no cap. For example, 50 gives true, while 0, -3 and
	 * Long.MAX_VALUE give false.
	 */
	public boolean isMaxValuesDefined() {
	    return maxValues > 0 && maxValues != Long.MAX_VALUE;
	}
}
