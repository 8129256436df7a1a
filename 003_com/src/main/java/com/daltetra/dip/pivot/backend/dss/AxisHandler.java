package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.model.AxisElt;

import java.util.List;

/**
 * Handlers are used in two passes: observe builds the bins, then getBins maps records to them.
 */
public interface AxisHandler {
    void observe(Row row);

    int getNbBins();
    void observe(ColumnBlock col, boolean[] filters);
    /** Fills ret with the bin number of each record of the block: element i is the bin number of the i-th record. */
    void getBins(ColumnBlock col, int[] ret, boolean[] filters);
    List<AxisElt> getAxisElts();

    static class Axis {
        public List<? extends AxisElt> elts;
        public int nbNotCutoff = 0;
    }
}
