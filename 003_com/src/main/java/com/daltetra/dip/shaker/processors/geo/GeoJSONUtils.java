/*
 * Serializes JTS geometries to GeoJSON text, writing coordinates with a number of decimals read
 * once at class load from the dku.charts.geometry.decimals setting (5 by default).
 * convertSupportedFormatsToGeoJSON first parses the string as a geo point. When that gives null,
 * it parses the string as a general geometry, then serializes the result.
 */
package com.daltetra.dip.shaker.processors.geo;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DSSIllegalArgumentException;
import com.daltetra.dip.shaker.types.GeoPoint;
import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.io.StringWriter;

import org.geotools.geojson.geom.GeometryJSON;
import org.locationtech.jts.geom.Geometry;

public class GeoJSONUtils {

    private static final GeometryMeaning GEOMETRY_MEANING = new GeometryMeaning();
    private static final GeoPoint GEO_POINT = new GeoPoint();
    private static final int DEFAULT_DECIMALS = (int)DKUApp.getParams().getIntParam("dku.charts.geometry.decimals", 5);

    public static String getGeoJSON(Geometry geom) {
        StringWriter sw = new StringWriter();
        try {
            new GeometryJSON(DEFAULT_DECIMALS).write(geom, sw);
        } catch (IOException e) {
            throw new RuntimeException("Failed to write GeoJSON", e);
        }
        return sw.toString();
    }

    /**
     * Any parse or write failure, including the RuntimeException thrown by getGeoJSON, is logged
     * and rethrown as DSSIllegalArgumentException. Input that both parsers return null for is
     * rejected the same way.
     */
    public static String convertSupportedFormatsToGeoJSON(String geometry) throws DSSIllegalArgumentException {
        try {
            Geometry translatedGeom = GEO_POINT.toGeometry(geometry);
            if (translatedGeom == null)
                translatedGeom = GEOMETRY_MEANING.toGeometry(geometry);
            if (translatedGeom != null)
                return getGeoJSON(translatedGeom);
        } catch (Exception e) {
            logger.warn("Geometry improperly formatted", e);
            throw new DSSIllegalArgumentException("Geometry improperly formatted", e);
        }
        logger.warn("Geometry improperly formatted");
        throw new DSSIllegalArgumentException("Geometry improperly formatted");
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.controller");

}
