/*
 * Computes the buffer of a WKT geometry: the string is parsed through a shared GeometryMeaning,
 * JTS BufferOp grows or shrinks it by the distance, and the result comes back as WKT text. Checks
 * run in this order: argument count, distance presence, geometry string, then the distance type
 * and the optional segment count. Each failed check yields an EvalError, except a missing or blank
 * geometry, which yields null so that empty cells stay empty.
 */
package com.google.refine.expr.functions.geo;

import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.google.refine.expr.EvalError;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.buffer.BufferOp;

public class GeoBuffer implements Function {

    /**
     * One parser instance is held statically and reused by every call of every GeoBuffer instance.
     */
    private static final GeometryMeaning geometryMeaning = new GeometryMeaning();

    @Override
    public Object call(Properties bindings, Object[] args) {

        if (args.length < 2 || args.length > 3) {
            return new EvalError(String.format("%s requires two to three  arguments)", ControlFunctionRegistry.getFunctionName(this)));
        }
        Object geometry = args[0];
        Object distance = args[1];

        // This check runs before the geometry check, so a null distance is an error even when the
        // geometry is blank and would otherwise give null.
        if (distance == null) {
            return new EvalError("distance parameter expects a number");
        }
        if (geometry instanceof String && !StringUtils.isBlank((String) geometry)) {
            Geometry parsedGeometry = geometryMeaning.toGeometry((String) geometry);

            if (parsedGeometry == null) {
                return new EvalError("geometry parameter doesn't contain geospatial data");
            }
            // Any Number subtype is accepted, so an Integer 10 becomes 10.0, while a numeric
            // string such as "10" falls through to the error below.
            if (distance instanceof Number) {
                double maximumDistance = ((Number) distance).doubleValue();
                // This is the default number of segments used to approximate each quarter circle
                // of the rounded parts of the buffer.
                var quadrantSegment = 8;
                // A null third argument keeps the default instead of failing.
                if (args.length == 3 && args[2] != null) {
                    if (!(args[2] instanceof Number)) {
                        return new EvalError("quadrantSegment parameter expects a number");
                    }
                    // intValue truncates, so 2.7 gives 2 segments per quarter circle.
                    quadrantSegment = ((Number) args[2]).intValue();
                }
                Geometry bufferOp = BufferOp.bufferOp(parsedGeometry, maximumDistance, quadrantSegment);
                if (bufferOp == null) {
                    return new EvalError("Failed to create the buffer");
                }
                String buffer = bufferOp.toString();

                // An empty buffer maps to null like a missing value, for example when a negative
                // distance shrinks a polygon away entirely; any other result is returned as its
                // WKT string.
                return "POLYGON EMPTY".equals(buffer) ? null : buffer;
            }
            return new EvalError("Cannot parse to double : distance");

        }
        // return null on no value
        return null;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation(
                "Returns a geometry that represents all points whose distance " +
                        "from this geometry is less than or equal to distance. The " +
                        "distance units depends on the CRS of the given geometries. " +
                        "(Ex: degrees for SRID=4326) A negative distance can be used with " +
                        "polygons, which will shrink the polygon rather than expanding it. The quadrantSegment parameter is the number of segments to approximate a quarter " +
                        "circle, default to 8")
                                .withParams("string geometry, double distance, [int quadrantSegment]")
                                .withReturns("string")
                                .withCategory("Geo functions")
                                .withExample(Example.with("POINT(100 80)", "10", "1")
                                        .returns("POLYGON((109.99999999999999 80,100 70,90 80,100 85.05112877980659,109.99999999999999 80))"))
                                .withExample(Example.with("geometryColumn", "0.1")
                                        .returns("a column of buffered geometries where 'geometryColumn' is a column name of the dataset"))
                                .withExample(Example.with("geometryColumn", "numval('distanceColumn')")
                                        .returns("a column of buffered geometries with the distances from the original geometries given by the column 'distanceColumn'"));
    }
}
