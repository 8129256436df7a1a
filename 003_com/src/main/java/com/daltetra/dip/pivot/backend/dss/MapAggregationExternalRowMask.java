/*
 * Computes every block's row mask eagerly in the constructor, keeping a row when it passes the
 * request's standard filters and its bin on one axis belongs to the given set of kept bin indexes.
 * maskBlock only returns the stored array for the requested block.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;

import java.io.IOException;
import java.util.Set;

/** Pre-computes, for each block, the rows whose bin on the given axis is one of the kept bin indexes */
class MapAggregationExternalRowMask implements PivotTableBuilder.ExternalRowMask {
    private final boolean[][] blockMasks;

    MapAggregationExternalRowMask(Set<Integer> keptBinIndexes, PivotTableRequest request, LinoAxisHandler axisHandler, LinoReader linoReader) throws Exception {
        blockMasks = new boolean[linoReader.nblocks()][];
        StandardFilterMaskComputer standardFilterMaskComputer = new StandardFilterMaskComputer(request, linoReader);
        // The handler's bins cursor is reset before the blocks are read in ascending order from
        // the first block.
        axisHandler.resetBinsCursor();
        for (int blockIdx = 0; blockIdx < linoReader.nblocks(); blockIdx++) {
            int nbRecords = LinoUtils.nbRecords(linoReader, blockIdx);
            boolean[] standardFilters = standardFilterMaskComputer.computeBlockMask(linoReader, blockIdx, nbRecords);

            int[] bins = new int[nbRecords];
            axisHandler.getBins(linoReader, blockIdx, bins, standardFilters);

            boolean[] blockMask = new boolean[nbRecords];
            for (int row = 0; row < nbRecords; row++) {
                if (standardFilters != null && !standardFilters[row]) {
                    blockMask[row] = false;
                } else {
                    int bin = bins[row];
                    // A row whose bin is -1 is kept only if the set itself contains -1.
                    blockMask[row] = keptBinIndexes.contains(bin);
                }
            }
            blockMasks[blockIdx] = blockMask;
        }
    }

    @Override
    public boolean[] maskBlock(LinoReader linoReader, int blockIdx) throws IOException {
        return blockMasks[blockIdx];
    }
}
