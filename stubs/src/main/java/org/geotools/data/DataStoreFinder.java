// Stand-in for the GeoTools class DataStoreFinder, which is not served by the registries of this build (see the class comment).
package org.geotools.data;

import java.io.IOException;
import java.util.Map;

import org.geotools.data.shapefile.ShapefileDataStoreFactory;

/**
 * Stand-in for the GeoTools class DataStoreFinder, which is not served by the registries of this
 * build: the product opens only shapefiles through it ("url" naming a .shp file), and shapefiles
 * are not supported by this build, so it refuses with an IOException.
 */
public final class DataStoreFinder {
    private DataStoreFinder() {
    }

    public static DataStore getDataStore(Map<String, ?> params) throws IOException {
        return new ShapefileDataStoreFactory().createDataStore(params);
    }
}
