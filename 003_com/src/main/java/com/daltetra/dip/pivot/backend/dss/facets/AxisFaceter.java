package com.daltetra.dip.pivot.backend.dss.facets;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.model.FilterFacet;

/**
 * Observes the values of a filtered column and computes its FilterFacet.
 */
public interface AxisFaceter {
    /**
     * filters holds one keep flag per record of the block.
     */
    void observe(ColumnBlock block, boolean[] filters);
    FilterFacet compute(boolean shouldKeepRelevantValuesOnly);
}
