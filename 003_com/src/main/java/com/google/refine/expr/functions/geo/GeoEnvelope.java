/*
 * Returns, as WKT, the axis-aligned bounding box of a WKT geometry. The string is parsed through a
 * shared GeometryMeaning, and JTS getEnvelope builds the box from the minimum and maximum
 * coordinates.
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

public class GeoEnvelope implements Function {

    private static final GeometryMeaning geometryMeaning = new GeometryMeaning();

    @Override
    public Object call(Properties bindings, Object[] args) {

        // Exactly one argument is accepted; any other count is an EvalError naming the function.
        if (args.length != 1) {
            return new EvalError(String.format("%s requires one argument)", ControlFunctionRegistry.getFunctionName(this)));
        }
        Object geometry = args[0];

        // Non-string or blank input, such as an empty cell, gives null rather than an error.
        if (geometry instanceof String && !StringUtils.isBlank((String) geometry)) {
            Geometry parsedGeometry = geometryMeaning.toGeometry((String) geometry);
            if (parsedGeometry != null) {
                // For the triangle (0 0, 3 0, 0 3) the extent is x 0..3 and y 0..3, which gives
                // the square with corners 0 0 and 3 3. A single point, or a line parallel to an
                // axis, gives a degenerate box that JTS returns as a Point or a LineString.
                Geometry envelope = parsedGeometry.getEnvelope();
                if (envelope == null) {
                    return new EvalError("Failed to create the envelope");
                }
                return envelope.toString();
            }
            return new EvalError("geometry parameter doesn't contain geospatial data");
        }
        // return null on no value
        return null;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation(
                "Returns a Geometry representing the envelope (bounding box) of this Geometry.")
                        .withParams("string geometry")
                        .withReturns("string")
                        .withCategory("Geo functions")
                        .withExample(Example.with("POLYGON((0 0,3 0,0 3,0 0))")
                                .returns("POLYGON ((0 0, 0 3, 3 3, 3 0, 0 0))"))
                        .withExample(Example.with("polygonColumn")
                                .returns("a column of polygons whose vertices are (minx miny, minx maxy, maxx maxy, maxx miny, minx miny)"));
    }
}
