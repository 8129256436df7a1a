/*
 * Passes the first limit rows downstream and drops later ones without error. A negative limit
 * disables the cap.
 */
package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;

public class SilentLimitProcessorOutput extends FilteringProcessorOutput {

	private final long limit;
	private long sent;
	
	public SilentLimitProcessorOutput(ProcessorOutput downstream, long limit) {
		super(downstream);
		this.limit = limit;
	}

	@Override
	public void emitRow(Row row) throws Exception {
		// sent is incremented only when the limit is active, and it also counts dropped rows.
		if (limit >= 0 && (sent ++) >= limit)
			return;
		downstream.emitRow(row);
	}
	
	/**
	 * With limit 2 and three rows, sent becomes 3, so this returns true.
	 */
	public boolean isLimitOverReached() {return limit >= 0 && sent > limit;}
	
}
