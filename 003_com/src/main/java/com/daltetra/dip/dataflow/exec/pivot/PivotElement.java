/*
 * Describes one pivot: the key columns whose values become modalities, how many of those values to
 * keep, and which columns to aggregate. The two comparison methods decide whether two pivots share
 * the same keys.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;

import java.util.ArrayList;
import java.util.List;

public class PivotElement {
	public static enum PivotValueLimit {
		NO_LIMIT, TOP_N, AT_LEAST_N_OCC, EXPLICIT
	}
	public List<String> keyColumns = new ArrayList<>();
	
	public PivotValueLimit valueLimit;
	public int topnLimit;
	public int minOccLimit;
	public List<List<String>> explicitValues = new ArrayList<>();
	
	public boolean globalCount = true;
	public List<GroupingRecipePayloadParams.GroupingValue> valueColumns = new ArrayList<>();
	
	/**
	 * Compares the key column lists in order, so the same columns in a different order count as
	 * different.
	 */
	public boolean isSameKeyColumnsDefinition(PivotElement e) {
		if (!this.keyColumns.equals(e.keyColumns)) {
			return false;
		}
		
		return true;
	}
	
	public boolean isSameKeyDefinition(PivotElement e) {
		if (!isSameKeyColumnsDefinition(e)) {
			return false;
		}
		
		if (this.valueLimit != e.valueLimit) {
			return false;
		}
		
		// Only the parameter of the chosen limit mode is compared, so two NO_LIMIT elements with
		// different topnLimit values still match.
		if (this.valueLimit == PivotValueLimit.TOP_N && this.topnLimit != e.topnLimit) {
			return false;
		}
		
		if (this.valueLimit == PivotValueLimit.AT_LEAST_N_OCC && this.minOccLimit != e.minOccLimit) {
			return false;
		}
		
		if (this.valueLimit == PivotValueLimit.EXPLICIT && !this.explicitValues.equals(e.explicitValues)) {
			return false;
		}
				
		return true;
	}
	
	/**
	 * Returns the first value column whose name equals column, and throws if none matches.
	 */
	public GroupingRecipePayloadParams.GroupingValue groupingValueForColumn(String column) {
		for (GroupingRecipePayloadParams.GroupingValue valueColumn : valueColumns) {
			if (column.equals(valueColumn.column)) {
				return valueColumn;
			}
		}
		
		throw new IllegalArgumentException("Cannot find aggregates for column " + column);
	}
}
