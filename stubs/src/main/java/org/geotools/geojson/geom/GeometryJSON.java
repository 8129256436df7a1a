// Stand-in for the GeoTools class GeometryJSON, which is not served by the registries of this build (see the class comment).
package org.geotools.geojson.geom;

import java.io.IOException;
import java.io.Writer;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.geojson.GeoJsonReader;
import org.locationtech.jts.io.geojson.GeoJsonWriter;

/**
 * Stand-in for the GeoTools class GeometryJSON, which is not served by the registries of this
 * build: reads and writes GeoJSON geometry objects, through the JTS GeoJSON reader and writer.
 * Written coordinates are rounded to the given number of decimals (4 by default).
 */
public class GeometryJSON {
    private final int decimals;

    public GeometryJSON() {
        this(4);
    }

    public GeometryJSON(int decimals) {
        this.decimals = decimals;
    }

    public Geometry read(String json) throws IOException {
        try {
            return new GeoJsonReader().read(json);
        } catch (ParseException | RuntimeException e) {
            throw new IOException("Invalid GeoJSON geometry: " + e.getMessage(), e);
        }
    }

    public void write(Geometry geometry, Writer output) throws IOException {
        GeoJsonWriter writer = new GeoJsonWriter(decimals);
        writer.setEncodeCRS(false);
        writer.write(geometry, output);
    }
}
