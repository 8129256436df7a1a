// Stand-in for the GeoTools interface DataStoreFactorySpi, which is not served by the registries of this build (see the class comment).
package org.geotools.data;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the GeoTools interface DataStoreFactorySpi, which is not served by the registries
 * of this build: makes a new data store from its parameters.
 */
public interface DataStoreFactorySpi {
    DataStore createNewDataStore(Map<String, ?> params) throws IOException;
}
