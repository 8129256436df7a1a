/*
 * Both row factories are overridden so this table yields HighlightedMemRow objects, each passed
 * through the inherited initNewRow.
 */
package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.datalayer.Row;

public class HighlightedMemTable extends MemTable {
	
	@Override
	public Row row() {
		return initNewRow(new HighlightedMemRow(this));
	}
	
	@Override
	public Row row(int[] cellLengths, char[] buffer) {
		// Passes the caller's cellLengths and buffer unchanged to the new row.
		return initNewRow(new HighlightedMemRow(this, cellLengths, buffer));
	}
}
