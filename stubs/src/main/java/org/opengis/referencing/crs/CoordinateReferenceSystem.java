package org.opengis.referencing.crs;

/**
 * Stand-in for the GeoTools (OpenGIS) interface CoordinateReferenceSystem, which is not served by the registries of this
 * build: a coordinate reference system, as made by org.geotools.referencing.CRS.
 */
public interface CoordinateReferenceSystem {
    /** The definition as Well-Known Text. */
    String toWKT() throws UnsupportedOperationException;
}
