/*
 * Computes a per-block boolean mask for the request's standard filters, using an anonymous
 * PivotTableBuilder only for its lino filter logic. When the request has no filters, no builder is
 * made and every block mask is null.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;

import java.io.IOException;

class StandardFilterMaskComputer {
    private final PivotTableRequest request;
    private final PivotTableBuilder builder;
    
    StandardFilterMaskComputer(PivotTableRequest request, LinoReader linoReader) {
        this.request = request;
        if (!request.isFiltered()) {
            builder = null;
        } else{
	        builder = new PivotTableBuilder() {
			};
	        builder.buildLinoFilters(request, linoReader);
        }
    }
    
    /**
     * Returns null when no filters apply, or else one flag per record, set by the builder.
     */
    boolean[] computeBlockMask(LinoReader linoReader, int blockIdx, int nbRecords) throws IOException { 
    	if (builder == null) {
    		return null;
    	}
    	boolean[] standardFilters = new boolean[nbRecords];
        builder.filterLinoBlock(request, linoReader, blockIdx, standardFilters);
        return standardFilters;
    }
}
