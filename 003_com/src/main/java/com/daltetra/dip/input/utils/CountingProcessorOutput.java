/*
 * Counts every row passed to emitRow and forwards it to a downstream output when one is set.
 */
package com.daltetra.dip.input.utils;

import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;

public class CountingProcessorOutput extends FilteringProcessorOutput {

	private long count;

	public CountingProcessorOutput() {
	}
	
	public CountingProcessorOutput(ProcessorOutput downstream) {
		super(downstream);
	}
	
	@Override
	public void emitRow(Row row) throws Exception {
		count++;
		// Rows are counted even with no downstream; they are then dropped.
		if (downstream != null)
		downstream.emitRow(row);
	}

	public long getCount() {
		return count;
	}	
}
