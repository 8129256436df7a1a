/*
 * Extends the GeoTools filter factory so that distance-within and beyond filters built through it
 * come back as GeodesicDwithin and GeodesicBeyond instances, while every other filter kind is
 * produced by the inherited factory unchanged.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import org.geotools.filter.FilterFactoryImpl;
import org.opengis.filter.MultiValuedFilter;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.spatial.Beyond;
import org.opengis.filter.spatial.DWithin;

public class DkuFilterFactory extends FilterFactoryImpl {
    // Note: the DWITHIN-like filtering methods are overridden
    // to create geodesic implementations of these filters

    @Override
    public DWithin dwithin(Expression geometry1, Expression geometry2, double distance, String units) {
        // The four-argument form passes a null match action, leaving the default to
        // GeodesicDwithin; the five-argument overload forwards the caller's action as given.
        return new GeodesicDwithin(geometry1, geometry2, distance, units, null);
    }

    @Override
    public DWithin dwithin(Expression geometry1, Expression geometry2, double distance, String units, MultiValuedFilter.MatchAction matchAction) {
        return new GeodesicDwithin(geometry1, geometry2, distance, units, matchAction);
    }

    @Override
    public Beyond beyond(Expression geometry1, Expression geometry2, double distance, String units) {
        return new GeodesicBeyond(geometry1, geometry2, distance, units, null);
    }

    @Override
    public Beyond beyond(Expression geometry1, Expression geometry2, double distance, String units, MultiValuedFilter.MatchAction matchAction) {
        return new GeodesicBeyond(geometry1, geometry2, distance, units, matchAction);
    }
}
