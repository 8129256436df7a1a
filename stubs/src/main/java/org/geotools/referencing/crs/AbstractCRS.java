// Stand-in for the GeoTools class AbstractCRS, which is not served by the registries of this build (see the class comment).
package org.geotools.referencing.crs;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Stand-in for the GeoTools class AbstractCRS, which is not served by the registries of this
 * build: a coordinate reference system held as a Proj4J definition, with its EPSG code when it
 * has one. CRS.decode makes these, and CRS.findMathTransform hands them to Proj4J.
 */
public class AbstractCRS implements CoordinateReferenceSystem {
    private final org.locationtech.proj4j.CoordinateReferenceSystem proj;
    private final Integer epsgCode;

    public AbstractCRS(org.locationtech.proj4j.CoordinateReferenceSystem proj, Integer epsgCode) {
        this.proj = proj;
        this.epsgCode = epsgCode;
    }

    public org.locationtech.proj4j.CoordinateReferenceSystem getProj4j() {
        return proj;
    }

    /** The EPSG code, or null when the definition came without one. */
    public Integer getEpsgCode() {
        return epsgCode;
    }

    @Override
    public String toWKT() {
        throw new UnsupportedOperationException("Writing a coordinate reference system as WKT is not supported by this build (CRS " + this + ")");
    }

    @Override
    public String toString() {
        return epsgCode != null ? "EPSG:" + epsgCode : proj.getParameterString();
    }
}
