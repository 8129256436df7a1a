package com.daltetra.geoip.fastgeo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide access to GeoIP databases: each database file is loaded once and shared by all
 * the processors that use it.
 */
public class GeoIPService {
    private static final Map<String, FastGeoIP2> instances = new HashMap<>();

    public static synchronized FastGeoIP2 getInstance(File databaseFile) {
        String key = databaseFile.getAbsolutePath();
        FastGeoIP2 db = instances.get(key);
        if (db == null) {
            try {
                db = FastGeoIP2.loadFromFile(databaseFile);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not load the GeoIP database " + key, e);
            }
            instances.put(key, db);
        }
        return db;
    }
}
