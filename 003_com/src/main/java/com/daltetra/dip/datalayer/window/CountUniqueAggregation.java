/*
 * Counts the non-null values that occur exactly once in the current window by keeping only the
 * inherited counts equal to 1; for example, a, a, b gives 1.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;

public class CountUniqueAggregation extends AbstractCountValuesAggregation {
	
	public CountUniqueAggregation(Column column, Column result, SchemaColumn schemaColumn) {
		super(column, result, schemaColumn);
	}

	public Object produceValueInternal() {
		return valueCounts.values().stream().filter(cnt -> cnt == 1).count();
	}
}
