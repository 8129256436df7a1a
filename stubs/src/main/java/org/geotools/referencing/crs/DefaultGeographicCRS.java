// Stand-in for the GeoTools class DefaultGeographicCRS, which is not served by the registries of this build (see the class comment).
package org.geotools.referencing.crs;

import org.locationtech.proj4j.CRSFactory;

/**
 * Stand-in for the GeoTools class DefaultGeographicCRS, which is not served by the registries of
 * this build: holds WGS84, the geographic reference system of longitude then latitude in degrees
 * (EPSG:4326 with longitude first).
 */
public class DefaultGeographicCRS extends AbstractCRS {
    public static final DefaultGeographicCRS WGS84 =
            new DefaultGeographicCRS(new CRSFactory().createFromParameters("EPSG:4326", "+proj=longlat +datum=WGS84 +no_defs"), 4326);

    private DefaultGeographicCRS(org.locationtech.proj4j.CoordinateReferenceSystem proj, Integer epsgCode) {
        super(proj, epsgCode);
    }
}
