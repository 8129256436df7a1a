/*
 * Places the columns of source beside those of target, row by row. Both checks, no shared column
 * name and equal row counts, run before target is touched, so a failure leaves it unchanged; then
 * each source column is created in target and every non-empty source cell is copied through one
 * reused CellData.
 */
package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.datalayer.CellData;
import com.daltetra.dip.utils.ErrorContext;

public class MemTableHStack {

    public static void hStackInto(MemTable target, MemTable source) {

        for (String colName : source.columns.keySet()) {
            if (target.columns.containsKey(colName)) {
                throw ErrorContext.iaef("Cannot hstack mem tables, target already contains column %s", colName);
            }
        }

        if (target.rows.size() != source.rows.size()) {
            throw ErrorContext.iaef("Cannot hstack mem tables, mismatch in rows count, source has %d, target has %s",
                    source.rows.size(), target.rows.size());
        }

        CellData cdBuf = new CellData();

        // create columns in target
        for (String colName : source.columns.keySet()) {
            target.column(colName);
        }

        for (int rowId = 0; rowId < source.rows.size(); rowId++) {
            MemRow srcRow = source.rows.get(rowId);
            MemRow tgtRow = target.rows.get(rowId);

            for (MemColumn srcCol : source.columns.values()) {
                srcRow.get(srcCol, cdBuf);
                if (cdBuf.hasData()) {
                    // Looked up by name, since the target's index for the column can differ from
                    // the source's.
                    tgtRow.put(target.column(srcCol.getName()), cdBuf.toString());
                }
            }

        }
    }

}
