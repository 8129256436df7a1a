/*
 * Wraps a RowFactory so each new row is counted and, when a source stream is given, receives that
 * stream's context. The row also gets a record number that starts at 1, since the counter is
 * raised before it is stored.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;

public class RowFactoryWithContextInfo implements RowFactory {
	private final RowFactory rf;
	private final InputStreamWithContextInfo isn;

	public int generatedLines = 0;

	public RowFactoryWithContextInfo(RowFactory rf, InputStreamWithContextInfo isn) {
		this.rf = rf;
		this.isn = isn;

	}
	@Override
	public Row row() {
		Row r = rf.row();
		generatedLines++;
		if (isn != null) {
			isn.fillRowContext(r.getRowContext());
			r.getRowContext().sourceRecord = generatedLines;
		}
		return r;
	}




}
