/*
 * Aggregated request that nests another request as its aggregation filter context.
 * SQLPivotExecutor answers it with filter facets only, and loading the class registers its adapter
 * under FILTERS.
 */
package com.daltetra.dip.pivot.backend.model.maps;

import com.daltetra.dip.pivot.backend.model.PivotTableAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.utils.JSON;

public class PivotTableFiltersRequest extends PivotTableAggregatedRequest {
    public PivotTableRequest aggregationFilterContextRequest;

    static {
        JSON.registerAdapter(PivotTableFiltersRequest.class, getSerializer(RequestType.FILTERS));
    }
}
