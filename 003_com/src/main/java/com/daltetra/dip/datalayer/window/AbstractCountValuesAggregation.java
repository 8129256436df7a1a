/*
 * Keeps a count per distinct value for the values that enter and leave a window, so subclasses can
 * derive a BIGINT result from this multiset. expandInternal adds one to a value's count.
 * shrinkInternal removes one and drops the key when it reaches zero, so the map holds only values
 * present in the current window. Null values are ignored in both directions.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.sort.RowValueAccessorFactory;
import com.daltetra.dip.datalayer.sort.RowsComparator;
import com.daltetra.dip.datasets.Type;

import java.util.TreeMap;

public abstract class AbstractCountValuesAggregation extends WindowAggregation {
	
	protected TreeMap<Object, Integer> valueCounts;
	
	public static SchemaColumn buildOutputSchemaColumn(String name, SchemaColumn schemaColumn) {
		return new SchemaColumn(name, Type.BIGINT);
	}

	public AbstractCountValuesAggregation(Column column, Column result, SchemaColumn schemaColumn) {
		super(column, result, schemaColumn, buildOutputSchemaColumn(result.getName(), schemaColumn));
		// Keys are compared with the column's own comparator rather than equals, so values that
		// this comparator treats as equal share one count.
		valueCounts = new TreeMap<Object, Integer>(RowValueAccessorFactory.getComparator(schemaColumn, column, true, RowsComparator.NullsOrdering.NULLS_LAST));
	}
	
	public boolean needsReset() {
		return false;
	}

	public void reset() {
		valueCounts.clear();
	}

	public void expandInternal(Object value) {
		if (value != null) {
			if (valueCounts.containsKey(value)) {
				valueCounts.put(value, 1 + valueCounts.get(value));
			} else {
				valueCounts.put(value, 1);
			}
		}
	}

	public void shrinkInternal(Object value) {
		if (value != null && valueCounts.containsKey(value)) {
			int c = valueCounts.get(value);
			--c;
			if (c == 0) {
				valueCounts.remove(value);
			} else {
				valueCounts.put(value, c);
			}
		}
	}
}
