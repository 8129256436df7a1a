/*
 * Wraps a downstream output and rebuilds each emitted row as a new RowFactory row before passing
 * it on.
 */
package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;

// Converts a row from an input column factory to an output column factory
public class RowConverter extends FilteringProcessorOutput {
	
	private RowFactory rf;
	private ColumnFactory cfIn;
	private ColumnFactory cfOut;

	public RowConverter(ProcessorOutput downstream, ColumnFactory cfIn, ColumnFactory cfOut, RowFactory rf) {
		super(downstream);
		this.rf = rf;
		this.cfIn = cfIn;
		this.cfOut = cfOut;
	}
	
	@Override
	public void emitRow(Row row) throws Exception {
		Row row2 = rf.row();
		// Each input column is matched by name in cfOut and its value is copied. Output columns
		// with no input counterpart stay unset in the new row.
		for (Column col: cfIn.columns()) {
			row2.put(cfOut.column(col.getName()), row.get(col));
		}
		downstream.emitRow(row2);
	}
}
