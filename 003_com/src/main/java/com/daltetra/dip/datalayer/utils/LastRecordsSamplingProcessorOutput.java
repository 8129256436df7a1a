/*
 * Keeps a sliding window of the most recent targetRecords rows and copies it into the table when
 * the last row is emitted. The window's total memory is tracked as rows enter and leave. Once a
 * positive limit is reached, the current window is appended and a size-limit exception stops the
 * flow.
 */
package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;

import java.util.LinkedList;
import java.util.List;

public class LastRecordsSamplingProcessorOutput implements ProcessorOutput {

	private final MemTable table;
	private final int targetRecords;
	private final List<MemRow> rows = new LinkedList<MemRow>();

	/**
	 * A value of zero or less disables the memory check in emitRow.
	 */
	private long maxMemoryUsed = -1;
	private long memoryUsed = 0;
	
	public LastRecordsSamplingProcessorOutput(MemTable table, int targetRecords) {
		this.table = table;
		this.targetRecords = targetRecords;
	}
	
	@Override
	public void emitRow(Row row) throws Exception {
		// Rows must be MemRow instances, since their memory size is needed.
		MemRow memRow = (MemRow) row;
		rows.add(memRow);
		memoryUsed += memRow.getMemoryUsed();
		// With targetRecords 3, the fourth row evicts the first, keeping the window at three rows.
		if (rows.size() > targetRecords) {
			MemRow removed = rows.remove(0);
			memoryUsed -= removed.getMemoryUsed();
		}
		// memory limit reached: flush the buffered rows into the table and stop
		if (maxMemoryUsed > 0 && memoryUsed >= maxMemoryUsed) {
			table.rows.addAll(rows);
			throw new MemTableAppendingOutput.MemTableSizeLimitReachedException(table.rows.size(), memoryUsed);
		}
	}

	@Override
	public void lastRowEmitted() throws Exception {
		table.rows.addAll(rows);
	}

	@Override
	public void cancel() throws Exception {
	}

	@Override
	public void setMaxMemoryUsed(long size) {
		maxMemoryUsed = size;
	}

}
