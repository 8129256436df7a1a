/*
 * Response for a map aggregated onto a grid, with the cell size in degrees, arrays of cell minimum
 * longitudes and latitudes, the overall bounds, named aggregation tensors, the counts and a
 * GeoJSON string.
 */
package com.daltetra.dip.pivot.backend.model.maps;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataList;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;

import java.util.HashMap;
import java.util.Map;

public class PTMapAggrGridResponse extends PivotTableResponse {
    public double gridLonDeg;
    public double gridLatDeg;
    public double[] cellMinLon;
    public double[] cellMinLat;
    public double minLon;
    public double minLat;
    public double maxLon;
    public double maxLat;
    public Map<String, DataTensor<?>> aggregations = new HashMap<>();
    public LongDataList counts;
    public String geoJson;
}
