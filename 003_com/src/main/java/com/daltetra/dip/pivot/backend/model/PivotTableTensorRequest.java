/*
 * Concrete aggregated request built over an array of axis definitions, with hexbin grid sizes, a
 * sequence id, and flags for diminishing returns, relative lift, ratio and subtotals.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class PivotTableTensorRequest extends PivotTableAggregatedRequest {

    static {
        // Runs once when the class loads, registering a JSON adapter built for the AGGREGATED_ND
        // request type.
        JSON.registerAdapter(PivotTableTensorRequest.class, getSerializer(RequestType.AGGREGATED_ND));
    }

    public AxisDef[] axes;
    public boolean hexbin;
    public int hexbinXHexagons;
    public int hexbinYHexagons;
    public boolean diminishingReturns;
    public boolean relativeLift;
    public boolean ratio;
    public int sequenceId;
    public boolean computeSubTotals;
}
