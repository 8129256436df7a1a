// Stand-in for the GeoTools class JTSFactoryFinder, which is not served by the registries of this build (see the class comment).
package org.geotools.geometry.jts;

import org.locationtech.jts.geom.GeometryFactory;

/**
 * Stand-in for the GeoTools class JTSFactoryFinder, which is not served by the registries of
 * this build: gives the shared JTS geometry factory (floating precision, no SRID).
 */
public final class JTSFactoryFinder {
    private static final GeometryFactory FACTORY = new GeometryFactory();

    private JTSFactoryFinder() {
    }

    public static GeometryFactory getGeometryFactory() {
        return FACTORY;
    }
}
