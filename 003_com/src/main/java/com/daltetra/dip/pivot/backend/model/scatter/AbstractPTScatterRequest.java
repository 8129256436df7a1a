/*
 * Request fields shared by scatter charts: a row cap, the unaggregated columns, viewport and
 * cluster pixel sizes, zoom ranges and overview settings. The boxed Integer fields may be null,
 * while maxRows and encodeValues always hold a value.
 */
package com.daltetra.dip.pivot.backend.model.scatter;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.Unaggregated;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPTScatterRequest extends PivotTableRequest {
    public int maxRows;
    public  List<Unaggregated> columns = new ArrayList<>();
    public Integer scatterViewportWidthPx;
    public Integer scatterViewportHeightPx;
    public Integer scatterClusterCellPx;
    public List<ScatterZoomRange> scatterZoomRanges = new ArrayList<>();

    public Integer scatterOverviewDetailRawPointThreshold;
    public Boolean scatterOverviewEnabled = false;
    /**
     * When false, the response carries raw axes and point counts instead of their packed forms.
     */
    public boolean encodeValues = true;

    /**
     * One zoom bound on a column, tied to a pair index; any of its boxed fields may be null,
     * including either end of the range.
     */
    public static class ScatterZoomRange {
        public Integer pairIndex;
        public String column;
        public AxisDef.Type type;
        public Double minValue;
        public Double maxValue;
    }
}
