/*
 * Immutable pair of a numbered row and a SpilledRowsIterator mark.
 */
package com.daltetra.dip.datalayer.sort;

public class RowAndFileMark {
	public final NumberedRow row;
	public final SpilledRowsIterator.Mark mark;
	public RowAndFileMark(NumberedRow row, SpilledRowsIterator.Mark mark) {
		this.row = row;
		this.mark = mark;
	}	
}
