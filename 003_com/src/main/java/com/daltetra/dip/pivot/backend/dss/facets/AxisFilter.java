/*
 * Declares a row test: one form judges a single row, another takes a reader, block index and
 * boolean array.
 */
package com.daltetra.dip.pivot.backend.dss.facets;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.LinoReader;

import java.io.IOException;

public interface AxisFilter {

    public boolean filter(Row row);

    public void filter(LinoReader reader, int blockIdx, boolean[] ret) throws IOException;
}
