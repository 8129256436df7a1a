package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SinkProcessorOutput;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;

import java.util.Random;

/**
 * Keeps a uniform random sample of up to targetRecords rows directly in the table. Rows must be
 * MemRow.
 */
public class ReservoirSamplingProcessorOutput extends SinkProcessorOutput {
	
	public ReservoirSamplingProcessorOutput(MemTable table, int targetRecords) {
		this(table, targetRecords, null);
	}

	/** A null seed draws a random one. */
	public ReservoirSamplingProcessorOutput(MemTable table, int targetRecords, Long seed) {
		this.table = table;
		this.targetRecords = targetRecords;
		this.rnd = seed == null ? new Random() : new Random(seed);
	}
	
	@Override
	public void setMaxMemoryUsed(long size) {
		maxMemoryUsed = size;
	}

	@Override
	public void emitRow(Row row) throws Exception {
		if (targetRecords <= 0) {
			return;
		}
		
		MemRow memRow = (MemRow) row;
		
		// we fill the target array with the first targetRecords objects
		if (alreadySent < targetRecords) {
			table.appendRow(row);
			memoryUsed += memRow.getMemoryUsed();
		} else {
			// after that, each new row replaces a random slot of the reservoir
			// with probability targetRecords / (alreadySent + 1)
			int rndVal = rnd.nextInt(alreadySent + 1);
			if (rndVal < 0)
				rndVal = -rndVal;
			// alreadySent counts the rows before this one, so the slot ranges over all of them plus
			// this one and only the first targetRecords slots hit the reservoir.
			rndVal = rndVal % (alreadySent + 1);
			if (rndVal < targetRecords) {
				MemRow oldRow = table.rows.get(rndVal);
				memoryUsed -= oldRow.getMemoryUsed();
				table.rows.set(rndVal, memRow);
				memoryUsed += memRow.getMemoryUsed();
			}
		}
		
		// Checked on every row; rows already in the table stay there when the exception is thrown.
		if (maxMemoryUsed > 0 && memoryUsed >= maxMemoryUsed) {
			throw new MemTableAppendingOutput.MemTableSizeLimitReachedException(table.rows.size(), memoryUsed);
		}
		alreadySent++;
	}

	private final MemTable table;
	private final int targetRecords;
	
	private final Random rnd;
	private int alreadySent;
	
	private long maxMemoryUsed = -1;
	private long memoryUsed = 0;
}
