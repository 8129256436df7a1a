/*
 * Reads a block of rows that was spilled to a file, starting at fileStart, through the given
 * SimpleRowsFileReader, and numbers each row from firstRowNumber. Each returned row carries a Mark
 * of the reader position and row count taken just before it was read, so a caller can reset() to
 * that Mark and read again from that row.
 */
package com.daltetra.dip.datalayer.sort;

import com.daltetra.dip.utils.NotImplementedException;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class SpilledRowsIterator implements Iterator<RowAndFileMark> {
	
	/**
	 * Holds a row count and a file offset, which together restore the iterator's state.
	 */
	public static class Mark {
		private final int rowsRead;
		private final long position;
		
		public Mark(int rowsRead, long position) {
			this.rowsRead = rowsRead;
			this.position = position;
		}
	}
	
	private final int rowCount;
	private final long fileStart;
	private final long firstRowNumber;
	
	protected final SimpleRowsFileReader fileReader;
	
	private int rowsRead = 0;
	
	private NumberedRow currentRow = null;
	private Mark currentRowMark = null;
	
	public SpilledRowsIterator(SimpleRowsFileReader fileReader, SpilledRows spilledRows) throws IOException {
		this.fileReader = fileReader;
		this.rowCount = spilledRows.rowCount;
		this.fileStart = spilledRows.fileStart;
		this.firstRowNumber = spilledRows.firstRowNumber;
		
		// Seeks to the start of the block so that the first next() reads the block's first row.
		fileReader.position(fileStart);
		rowsRead = 0;
		currentRow = null;
	}
	
	public Mark mark() throws IOException {
		return new Mark(rowsRead, fileReader.position());
	}
	
	public void reset(Mark mark) throws IOException {
		// Equal counts are taken to mean the reader already sits at the mark's position, so no
		// seek is done.
		if (rowsRead == mark.rowsRead) {
			return;
		}
		fileReader.position(mark.position);
		rowsRead = mark.rowsRead;
		currentRow = null;
	}
	
	private void advance() throws IOException {
		// The mark is taken before reading, so it points at the start of this row and resetting to
		// it reads the row again.
		currentRowMark = mark();
		// For example, with firstRowNumber 100 and rowsRead 2 this row is numbered 102.
		currentRow = new NumberedRow(fileReader.next(), firstRowNumber + rowsRead);
		rowsRead++;
	}

	@Override
	public boolean hasNext() {
		// The bound is the block's row count, not the end of the file, so iteration stops at the
		// block's last row even if the file has more data.
		return rowsRead < rowCount;
	}

	@Override
	public RowAndFileMark next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		try {
			advance();
			return new RowAndFileMark(currentRow, currentRowMark);
		} catch (IOException e) {
			throw new RuntimeException("failed to iterate", e);
		}
	}

	@Override
	public void remove() {
		throw new NotImplementedException();
	}
	
}
