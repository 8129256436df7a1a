// Stand-in for the GeoTools class ShapefileDataStoreFactory, which is not served by the registries of this build (see the class comment).
package org.geotools.data.shapefile;

import java.io.IOException;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFactorySpi;

/**
 * Stand-in for the GeoTools class ShapefileDataStoreFactory, which is not served by the
 * registries of this build. No served package reads or writes shapefiles, so this build refuses
 * them: every data store request fails with an IOException that says so.
 */
public class ShapefileDataStoreFactory implements DataStoreFactorySpi {
    public DataStore createDataStore(Map<String, ?> params) throws IOException {
        throw refused(params);
    }

    @Override
    public DataStore createNewDataStore(Map<String, ?> params) throws IOException {
        throw refused(params);
    }

    private static IOException refused(Map<String, ?> params) {
        return new IOException("Shapefiles are not supported by this build (" + params.get("url") + ")");
    }
}
