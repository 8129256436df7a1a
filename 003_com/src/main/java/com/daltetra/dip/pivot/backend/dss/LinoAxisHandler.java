package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.model.AxisElt;

import java.io.IOException;
import java.util.List;

/**
 * Handle axis on LinoReader data.
 *
 * Note this is different from AxisHandler that are somewhat optimized
 * for the tensor layout.
 *
 * As we pass block after block to handle an axis, we need a way to remember
 * the bins assigned for each block.
 */
public interface LinoAxisHandler {
    int getNbBins();

    /**
     * When filters is non-null, it holds one inclusion flag per row of the block.
     */
    void observe(LinoReader linoReader, int blockIdx, boolean[] filters) throws IOException;

    void getBins(LinoReader linoReader, int blockIdx, int[] bins, boolean[] filters) throws IOException;

    /**
     * Rewinds the position in the per-block bins remembered across blocks, so they can be read
     * again from the first block.
     */
    void resetBinsCursor();

    List<AxisElt> getAxisElts();
}
