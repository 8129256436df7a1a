/*
 * Converts a window of rows from an in-memory table into a serializable snapshot: one header per
 * column with its candidate and selected types, then one row of cells per displayed row, each with
 * a value, a validity code and a change code. fromMemTable fills the public lists and the counters
 * in place, appending and adding rather than resetting, so a second call on the same instance adds
 * to the first one's results. Headers are built first, and the same column order then fixes the
 * cell order in every row.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.shaker.types.DataTypeMatch;
import com.daltetra.dip.shaker.types.Text;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;

public class SerializedMemTableSimple {
	public static class Cell {
		String validSt; // O (ok), F (failed), E (empty)
		String changeSt; // U (unchanged), N (new), C (changed), D (deleted)
		public String value;
	}

	public static class Row {
		int origRowIdx;
		public List<Cell> cells = new ArrayList<Cell>();
	}

	public List<SerializedMemTableV2.Header> headers = new ArrayList<>();
	public List<Row> rows = new ArrayList<>();
	int totalRows;
	int totalKeptRows;
	int totalDeletedRows;
	int displayedRows;
	/**
	 * The cell totals count only columns that have a selected type, using that type's empty, parse
	 * and fail counts rather than the displayed window.
	 */
	int totalEmptyCells;
	int totalFullCells;

	public void fromMemTable(MemTable mt, int firstRow, int nbRows) throws Exception {
		List<MemRow> keptRows = mt.rows;
		
		// Clips the window to the table end, e.g. 100 rows, firstRow 90, nbRows 20 gives min(110,
		// 100) - 90 = 10.
		displayedRows = Math.min(nbRows + firstRow, keptRows.size()) - firstRow;
		totalRows = mt.rows.size();
		totalKeptRows = keptRows.size();
		logger.info("Display rows start=" + firstRow + " nb=" + nbRows + " totalKept=" + keptRows.size() + " columns=" + mt.ncols());

		// Keeps the cast columns in header order so the row loop emits cells aligned with the
		// headers.
		List<MemColumn> memColumns = new ArrayList<MemColumn>();
		for (Column column : mt.columns()) {
			// Throws ClassCastException if the table holds any column that is not a MemColumn.
			MemColumn cd = (MemColumn) column;

			SerializedMemTableV2.Header h = new SerializedMemTableV2.Header();
			h.name = cd.getName();
			if (cd.candidateTypes != null) {
				for (DataTypeMatch dtm : cd.candidateTypes) {
					SerializedMemTableV2.MeaningResult dt = new SerializedMemTableV2.MeaningResult();
					dt.name = dtm.type.getMeaningId();
					dt.nbEmpty = dtm.nbEmpty;
					dt.nbNOK = dtm.nbFails;
					dt.nbOK = dtm.nbParses;
					dt.score = dtm.totalDetectionScore;
					h.possibleTypes.add(dt);
				}
			}
			if (cd.selectedType != null) {
				DataTypeMatch dtm = cd.selectedType;
				SerializedMemTableV2.MeaningResult dt = new SerializedMemTableV2.MeaningResult();

				dt.name = dtm.type.getMeaningId();
				dt.nbEmpty = dtm.nbEmpty;
				dt.nbNOK = dtm.nbFails;
				dt.nbOK = dtm.nbParses;
				dt.score = dtm.totalDetectionScore;
				if(dtm.type instanceof Text){
			    	h.deletedMeaningName = ((Text) dtm.type).deletedMeaningName;
				}	
				
				h.selectedType = dt;
				h.meaningOrigin = cd.meaningOrigin;
				h.isDouble = cd.selectedType.type.isDouble();
				
				totalEmptyCells += dtm.nbEmpty;
				totalFullCells += dtm.nbParses + dtm.nbFails;
			}
			h.distinctValues = cd.distinctValues;
			headers.add(h);
			memColumns.add(cd);
		}

		// Iterates absolute row indexes, so the first serialized row is table row firstRow.
		for (int rowIdx = firstRow; rowIdx < firstRow + displayedRows; rowIdx++) {
			Row srow = new Row();
			MemRow mr = keptRows.get(rowIdx);

			srow.origRowIdx = mr.origRowIdx;
			for (MemColumn cd : memColumns) {
				Cell scell = new Cell();
				String val = mr.getFast(cd.index);
				scell.value = val;

				if (mt.changeTracking) {


					// Maps the stored state codes 0 to 3 onto U, N, C and D; any other code ends
					// in an Error.
					switch (mr.getCellState(cd)) {
					case 0:
						scell.changeSt = "U"; // unchanged
						break;
					case 1:
						scell.changeSt = "N"; // new
						break;
					case 2:
						scell.changeSt = "C"; // changed
						break;
					case 3:
						scell.changeSt = "D"; // deleted
						break;
					default:
						throw new Error("Never reached");
					}

					// A null value counts as empty before any type status is checked; rowStatus is
					// indexed by the row's original index, not its place in the window.
					if (val == null) {
						scell.validSt = "E";
					} else if (cd.selectedType != null && cd.selectedType.rowStatus[srow.origRowIdx] == 2) {
						// 2 marks a value that failed to parse as the selected type
						scell.validSt = "F";
					} else {
						scell.validSt = "O";
					}
					
				} else {
					// Without change tracking every cell is reported unchanged, while validity is
					// worked out the same way as above.
					scell.changeSt = "U";

					if (val == null) {
						scell.validSt = "E";
					} else if (cd.selectedType != null && cd.selectedType.rowStatus[srow.origRowIdx] == 2) {
						scell.validSt = "F";
					} else {
						scell.validSt = "O";
					}
				}

				srow.cells.add(scell);
			}

			rows.add(srow);
		}
	}

	private static DKULogger logger = DKULogger.getLogger("dku.shaker.table");
}
