// Stand-in for the GeoTools class WKTReader2, which is not served by the registries of this build (see the class comment).
package org.geotools.geometry.jts;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKTReader;

/**
 * Stand-in for the GeoTools class WKTReader2, which is not served by the registries of this
 * build: reads WKT into geometries of the given factory, through the JTS WKT reader.
 */
public class WKTReader2 extends WKTReader {
    public WKTReader2(GeometryFactory factory) {
        super(factory);
    }
}
