package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.PipelineInterruptedException;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;

/**
 * A negative limit means no limit.
 */
public class LimitProcessorOutput extends FilteringProcessorOutput {
	private final long limit;
	private long sent;

	public LimitProcessorOutput(ProcessorOutput downstream, long limit) {
		super(downstream);
		this.limit = limit;
	}

	@Override
	public void emitRow(Row row) throws Exception {
		// Covers rows that still arrive after the limit was reached.
		if (limit >= 0 && sent >= limit) {
			throw new PipelineInterruptedException();
		}
		downstream.emitRow(row);
		// Only rows passed downstream without an exception are counted.
		sent++;
		if (limit >= 0 && sent >= limit) {
			// Maybe we're exactly at the limit but haven't reached the end, in
			// that case, thrown a PipelineInterruptedException to tell
			// everyone to stop
			throw new PipelineInterruptedException();
		}
	}

}
