/*
 * Pivot table request carrying geometry columns and unaggregated columns as public fields.
 */
package com.daltetra.dip.pivot.backend.model.maps;

import com.daltetra.dip.pivot.backend.model.GeometryColumn;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.Unaggregated;

import java.util.ArrayList;
import java.util.List;

public class PTMapRawGeometryRequest extends PivotTableRequest {
    public List<GeometryColumn> geoColumns;
    /**
     * Starts empty, while geoColumns stays null until set.
     */
    public List<Unaggregated> columns = new ArrayList<>();
}
