/*
 * Response for a map of raw geometries: a list of GeoJSON strings and named value axes that reuse
 * the scatter ScatterAxis type. Both collections start empty.
 */
package com.daltetra.dip.pivot.backend.model.maps;

import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.scatter.PTCommonScatterResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PTMapRawGeometryResponse extends PivotTableResponse {
    public List<String> geoJsons = new ArrayList<>();
    public Map<String, PTCommonScatterResponse.ScatterAxis> values = new HashMap<>();
}
