/*
 * Window aggregation that copies the column value from the row the given slider currently points
 * at. The counter only records whether the window holds any rows, and no value is accumulated.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;

public class FirstOrLastAggregation extends WindowAggregation {

	public static SchemaColumn buildOutputSchemaColumn(String name, SchemaColumn schemaColumn) {
		return new SchemaColumn(name, schemaColumn.getType());
	}

	private final WindowSlider slider;

	/**
	 * Number of values in the window, nulls included, since expandInternal and shrinkInternal
	 * ignore the value they receive.
	 */
	private long count = 0;

	public FirstOrLastAggregation(Column column, Column result, SchemaColumn schemaColumn, WindowSlider slider) {
		super(column, result, schemaColumn, buildOutputSchemaColumn(result.getName(), schemaColumn));
		this.slider = slider;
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
		count++;
	}

	@Override
	public void shrinkInternal(Object value) {
		count--;
	}

	/**
	 * Values come from produceValue below, which this class overrides.
	 */
	@Override public Object produceValueInternal() {throw new RuntimeException("unreachable");}

	@Override
	public void produceValue(Row row) {
		RowAndSortMark current = slider.current();
		// If the window is empty or the slider has no current row, result is left unwritten rather
		// than set to null.
		if (count > 0 && current != null && current.row != null && current.row.row != null) {
			row.put(result, current.row.row.get(column));
		}
	}
}
