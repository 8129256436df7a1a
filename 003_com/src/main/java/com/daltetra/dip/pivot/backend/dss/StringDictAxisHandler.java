/*
 * Maps a string-dictionary column onto a pivot axis with one bin per dictionary entry, taken from
 * the column header. A record's bin is the dictionary index already stored in the block's ints
 * array. Because of that, bin numbers match positions in linoDict and in the list getAxisElts
 * returns. The handler learns nothing from observation, and row-based input is rejected with an
 * Error.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoMetaFile;
import com.daltetra.dip.pivot.backend.model.AxisElt;

import java.util.ArrayList;
import java.util.List;

public class StringDictAxisHandler implements AxisHandler {

    List<String> linoDict;

    public StringDictAxisHandler(LinoMetaFile.ColumnHeader header) {
        linoDict = header.stringDict;
    }

    @Override
    public void observe(Row row) {
        throw new Error("Bad row");
    }

    @Override
    public void observe(ColumnBlock block, boolean[] filters) {
        assert block.getMemoryType() == ColumnBlock.MemoryType.STRING_DICT;
    }

    @Override
    public int getNbBins() {
        // The bin count is fixed by the header dictionary, whatever the blocks contain.
        return linoDict.size();
    }

    @Override
    public void getBins(ColumnBlock block, int[] ret, boolean[] filters) {
        // Copies one index per record straight from the block, so the filters argument is not
        // used.
        System.arraycopy(block.ints, 0, ret, 0, block.nbRecords());
    }

    @Override
    public List<AxisElt> getAxisElts() {
        List<AxisElt> ret = new ArrayList<>();
        for(String label: linoDict) {
            AxisElt elt = new AxisElt();
            elt.label = label;
            ret.add(elt);
        }
        return ret;
    }
}
