/*
 * Writes one batch of numbered rows through a SimpleRowsFileWriter and records where the batch
 * starts, how many rows it holds and its first row number. On request it maps each row number to
 * the offset returned by write; otherwise it returns null.
 */
package com.daltetra.dip.datalayer.sort;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpilledRows {
    long fileStart;
    long firstRowNumber;
    int rowCount;

    public Map<Long, Long> spill(SimpleRowsFileWriter fileWriter, List<NumberedRow> rows, long alreadySpilled, boolean saveRowsPositions) throws Exception {
        fileStart = fileWriter.position();
        rowCount = rows.size();
        firstRowNumber = alreadySpilled;
        Map<Long, Long> rowsPositions = saveRowsPositions ? new HashMap<>() : null;
        for (NumberedRow row : rows) {
            long position = fileWriter.write(row.row);
            if (saveRowsPositions)
                rowsPositions.put(row.number, position);
        }
        return rowsPositions;
    }
}
