/*
 * Scatter request holding several axis pairs, which SQLPivotExecutor counts as a scatter. Loading
 * the class registers its JSON adapter under SCATTER_MULTIPLE_PAIRS_NON_AGGREGATED.
 */
package com.daltetra.dip.pivot.backend.model.scatter;

import com.daltetra.dip.pivot.backend.model.AxisDefPair;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class PTScatterMultiplePairsRequest extends AbstractPTScatterRequest {

    public List<AxisDefPair> axisPairs = new ArrayList<>();

    static {
        JSON.registerAdapter(PTScatterMultiplePairsRequest.class, getSerializer(PivotTableRequest.RequestType.SCATTER_MULTIPLE_PAIRS_NON_AGGREGATED));
    }
}
