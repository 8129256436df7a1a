package com.daltetra.dip.dataflow.exec.geojoin;

import org.geotools.factory.CommonFactoryFinder;
import org.junit.jupiter.api.Test;
import org.opengis.filter.FilterFactory2;

import static org.junit.jupiter.api.Assertions.*;

/** The geo join's distance conditions (in meters) are measured along the WGS84 ellipsoid. */
class GeodesicDistanceFilterTest {

    @Test
    void distanceConditionsAreGeodesicMeters() throws Exception {
        // Loading the runner registers the join's filter factory, as a geo join run does.
        Class.forName(GeoJoinRecipeBuiltinRunner.class.getName());
        FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2();
        // One degree of longitude on the equator is about 111.3 km.
        var origin = ff.literal(GeoUtils.fromLngLat(0, 0));
        var east = ff.literal(GeoUtils.fromLngLat(1, 0));

        assertTrue(ff.dwithin(origin, east, 112_000, "m").evaluate(null));
        assertFalse(ff.dwithin(origin, east, 111_000, "m").evaluate(null));
        assertTrue(ff.beyond(origin, east, 111_000, "m").evaluate(null));
        assertFalse(ff.beyond(origin, east, 112_000, "m").evaluate(null));
        // Touching geometries are at distance 0.
        assertTrue(ff.dwithin(origin, ff.literal(GeoUtils.fromLngLat(0, 0)), 0, "m").evaluate(null));
    }
}
