/*
 * Window aggregation that counts every row in the window, whatever its values, and reports the
 * count as a BIGINT.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;

public class GlobalCountAggregation extends WindowAggregation {

	public static SchemaColumn buildOutputSchemaColumn(String name) {
		return new SchemaColumn(name, Type.BIGINT);
	}

	private long count;

	public GlobalCountAggregation(Column result) {
		super(null, result, null, buildOutputSchemaColumn(result.getName()));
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
	public void expand(Row row) {
		// Counts the row itself without reading any column, which is why the constructor passes a
		// null column and schema column.
		count++;
	}

	@Override
	public void shrink(Row row) {
		count--;
	}

	@Override
	public Object produceValueInternal() {
		return count;
	}

	@Override
	public void expandInternal(Object value) {
		// expand and shrink are overridden in this class and do not call this method.
		throw new Error("unreachable");
	}

	@Override
	public void shrinkInternal(Object value) {
		throw new Error("unreachable");
	}
}
