/*
 * Builds a webapp response holding only filter facets by setting up filters from a lino reader,
 * updating facets for each of its blocks in order, then computing them into a new response.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.model.maps.PivotTableWebappRequest;
import com.daltetra.dip.pivot.backend.model.maps.PivotTableWebappResponse;

public class WebappChartBuilder extends PivotTableBuilder  {
    private PivotTableWebappRequest request;
    private boolean filtered;

    public WebappChartBuilder(PivotTableWebappRequest request) {
        this.request = request;
        filtered = request.isFiltered();
    }

    public PivotTableWebappResponse buildFromLino(LinoReader linoReader) throws Exception {
        // Filters must exist before the per-block updates below use them.
        buildLinoFilters(request, linoReader);
        // Zero blocks skips straight to facet computation.
        for (int blockIdx = 0; blockIdx < linoReader.nblocks(); blockIdx++) {
            updateLinoFilterFacets(request, linoReader, blockIdx);
        }

        PivotTableWebappResponse resp = new PivotTableWebappResponse();
        computeFilterFacets(request, resp);
        return resp;
    }

}
