/*
 * Builds the request for a geometry map chart whose first layer names one geometry column, and
 * checks that the request asks for exactly that column.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.pivot.backend.model.maps.PTMapRawGeometryRequest;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartType;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChartRequestBuilderTest {

    @Test
    void aGeometryMapWithOneLayerAsksForThatLayersColumn() throws Exception {
        ChartDef chartDef = new ChartDef();
        chartDef.type = ChartType.geom_map;
        ChartDef.Geometry geometry = new ChartDef.Geometry();
        geometry.column = "shape";
        // get(0) needs a new ChartDef to hold at least one layer already, so the test adds its
        // geometry to that layer instead of creating one.
        chartDef.geoLayers.get(0).geometry.add(geometry);

        // The cast throws ClassCastException if compute answers some other request type for a
        // geom_map chart.
        PTMapRawGeometryRequest request = (PTMapRawGeometryRequest) ChartRequestBuilder.compute(chartDef);
        assertEquals(List.of("shape"), request.geoColumns.stream().map(c -> c.column).toList());
    }
}
