// Stand-in for the GeoTools class ShapefileDataStore, which is not served by the registries of this build (see the class comment).
package org.geotools.data.shapefile;

import org.geotools.data.DataStore;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Stand-in for the GeoTools class ShapefileDataStore, which is not served by the registries of
 * this build. Shapefiles are not supported by this build: ShapefileDataStoreFactory refuses to
 * make one, so no instance exists; the type is kept for the callers that name it.
 */
public abstract class ShapefileDataStore implements DataStore {
    public abstract void forceSchemaCRS(CoordinateReferenceSystem crs);
}
