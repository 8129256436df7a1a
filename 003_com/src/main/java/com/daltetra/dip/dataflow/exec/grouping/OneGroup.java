/*
 * Holds the window aggregations of one group: resets them all when built, passes each incoming row
 * to every aggregation in list order, then lets each one produce its value for a given row.
 */
package com.daltetra.dip.dataflow.exec.grouping;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.window.WindowAggregation;

import java.util.List;

public class OneGroup {
	private final List<WindowAggregation> aggregations;
	
	/**
	 * Stores the given list itself, so later changes to that list change which aggregations this
	 * group drives.
	 */
	public OneGroup(List<WindowAggregation> aggregations) {
		this.aggregations = aggregations;
		reset();
	}
	
	private void reset() {
		for (WindowAggregation aggregation : aggregations) {
	        aggregation.reset();
        }
	}
	
	public void expand(Row row) {
		for (WindowAggregation aggregation : aggregations) {
	        aggregation.expand(row);
        }
	}
	
	public void produceValue(Row row) {
		for (WindowAggregation aggregation : aggregations) {
	        aggregation.produceValue(row);
        }
	}
}
