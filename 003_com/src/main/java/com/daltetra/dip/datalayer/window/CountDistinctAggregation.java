/*
 * Counts the distinct non-null values in the current window: each key of the inherited count map
 * is one distinct value, whatever its count.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;

public class CountDistinctAggregation extends AbstractCountValuesAggregation {
	
	public CountDistinctAggregation(Column column, Column result, SchemaColumn schemaColumn) {
		super(column, result, schemaColumn);
	}

	public Object produceValueInternal() {
		return (long) valueCounts.size();
	}
}
