/*
 * Window aggregation that counts the non-null values of a column within the current window and
 * reports the count as a BIGINT.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datasets.Type;

public class CountAggregation extends WindowAggregation {

	public static SchemaColumn buildOutputSchemaColumn(String name, SchemaColumn schemaColumn) {
		return new SchemaColumn(name, Type.BIGINT);
	}
	
	private long count;

	public CountAggregation(Column column, Column result, SchemaColumn schemaColumn) {
		super(column, result, schemaColumn, buildOutputSchemaColumn(result.getName(), schemaColumn));
	}

	@Override
	public boolean needsReset() {
		return false;
	}

	@Override
	public void reset() {
		count = 0;
	}

	@Override
	public void expandInternal(Object value) {
		// A null value leaves the count unchanged. For example, values 5, null, 7 give a count of
		// 2.
		count += value == null ? 0 : 1;
	}

	@Override
	public void shrinkInternal(Object value) {
		count -= value == null ? 0 : 1;
	}

	@Override
	public Object produceValueInternal() {
		// The long is boxed to a Long, matching the BIGINT output column.
		return count;
	}
}
