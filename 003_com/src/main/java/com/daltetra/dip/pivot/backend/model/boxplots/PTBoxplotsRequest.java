/*
 * Describes a boxplots request over one unaggregated column split along the given axes. Loading
 * the class registers its JSON adapter under the BOXPLOTS request type.
 */
package com.daltetra.dip.pivot.backend.model.boxplots;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.Unaggregated;
import com.daltetra.dip.utils.JSON;

public class PTBoxplotsRequest extends PivotTableRequest {
    public AxisDef[] axes;
    public Unaggregated column;
    public WhiskersMode whiskersMode = WhiskersMode.PERCENTILE;
    public int whiskersPercentile = 99;
    public enum WhiskersMode {
        IQR,
        PERCENTILE
    }

    static {
        JSON.registerAdapter(PTBoxplotsRequest.class, getSerializer(RequestType.BOXPLOTS));
    }
}
