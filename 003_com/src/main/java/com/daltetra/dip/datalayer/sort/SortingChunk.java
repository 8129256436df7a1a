/*
 * Buffers the rows of one sort chunk in memory, numbering each one and summing its memory use,
 * then sorts them and hands them to storage to spill in one go.
 */
package com.daltetra.dip.datalayer.sort;

import com.daltetra.dip.datalayer.Row;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.log4j.Logger;

public class SortingChunk {
	private long firstRowNumber;
	private final RowsComparator sorter;
	private final SpilledRowsStorage storage;
	private long used = 0;
	private List<NumberedRow> rows = Lists.newArrayList();
	private SpilledRows spilledRows;

	SortingChunk(RowsComparator sorter, SpilledRowsStorage storage, long firstRowNumber) {
		this.sorter = sorter;
		this.storage = storage;
		this.firstRowNumber = firstRowNumber;
	}

	public void emitRow(Row row) throws Exception {
		SortingRow sortingRow = storage.handle(row);
		// Numbers follow arrival order: with firstRowNumber 100, the third row gets 102.
		rows.add(new NumberedRow(sortingRow, firstRowNumber + rows.size()));
		used += sortingRow.getMemoryUsed();
	}

	public void lastRowEmitted() throws Exception {
		// A chunk that was spilled earlier is not spilled twice.
		if (spilledRows == null)
			spill();
	}

	public void cancel() throws Exception {

	}

	public long used() {
		return used;
	}

	public void spill() throws Exception {
		logger.info("Spilling chunk. used=" + used);
		sorter.sort(rows);
		spilledRows = storage.spill(rows);
		// Once the rows are written, only spilledRows remains for reading.
		rows = null;
	}

	public SpilledRows getSpilledRows() {
		return spilledRows;
	}

	private static Logger logger = Logger.getLogger("dip.sorter.chunk");
}
