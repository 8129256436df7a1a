/*
 * Window aggregation that outputs the column value from the row the RowsDeltaWindowSlider
 * currently points at. It reads that value from the slider at produce time and keeps no state of
 * its own, so reset, expandInternal and shrinkInternal do nothing.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;

public class LagAggregation extends WindowAggregation {

	public static SchemaColumn buildOutputSchemaColumn(String name, SchemaColumn schemaColumn) {
		return new SchemaColumn(name, schemaColumn.getType());
	}

	private final RowsDeltaWindowSlider slider;

	public LagAggregation(Column column, Column result, SchemaColumn schemaColumn, RowsDeltaWindowSlider slider) {
		super(column, result, schemaColumn, buildOutputSchemaColumn(result.getName(), schemaColumn));
		this.slider = slider;
	}

	@Override
	public boolean needsReset() {
		return false;
	}

	@Override
	public void reset() {
	}

	@Override
	public void expandInternal(Object value) {
	}

	@Override
	public void shrinkInternal(Object value) {
	}

	/**
	 * Values come from produceValue below, which this class overrides.
	 */
	@Override public Object produceValueInternal() {throw new RuntimeException("unreachable");}

	@Override
	public void produceValue(Row row) {
		RowAndSortMark slided = slider.current();
		if (slided != null) {
			// Calls current() a second time instead of using slided, so the null check relies on
			// both calls returning the same row.
			row.put(result, slider.current().row.row.get(column));
		} else {
			// With no current row, result is written as an explicit null, unlike
			// FirstOrLastAggregation, which leaves it unwritten.
			row.put(result, null);
		}
	}
}
