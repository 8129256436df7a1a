/*
 * Simplifies a WKT geometry with the JTS TopologyPreservingSimplifier, which drops vertices within
 * the tolerance while preserving the geometry's topology. Arguments are checked in order: count,
 * geometry string, then tolerance. The geometry is parsed only after the tolerance is accepted.
 * The simplified result is used only if it is valid; otherwise the parsed original is
 * re-serialised.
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
import org.locationtech.jts.simplify.TopologyPreservingSimplifier;

public class GeoSimplify implements Function {

    private static final GeometryMeaning geometryMeaning = new GeometryMeaning();

    @Override
    public Object call(Properties bindings, Object[] args) {

        // Exactly two arguments are accepted; any other count is an EvalError naming the function.
        if (args.length != 2) {
            return new EvalError(String.format("%s requires two arguments)",
                    ControlFunctionRegistry.getFunctionName(this)));
        }
        Object geometry = args[0];
        Object toleranceDistance = args[1];

        // A non-string or blank geometry gives null without the tolerance being examined.
        if (geometry instanceof String && !StringUtils.isBlank((String) geometry)) {
            if (toleranceDistance != null) {
                if (toleranceDistance instanceof Number) {
                    // Any Number is accepted, so an Integer 2 becomes 2.0; a numeric string is
                    // rejected by the else branch.
                    double tolerance = ((Number) toleranceDistance).doubleValue();
                    // A negative tolerance skips this block and, like a null one, reaches the
                    // non-negative error at the end.
                    if (tolerance >= 0) {
                        Geometry parsedGeometry = geometryMeaning.toGeometry((String) geometry);
                        if (parsedGeometry != null) {
                            Geometry simplifiedGeometry = TopologyPreservingSimplifier.simplify(
                                    parsedGeometry, tolerance);
                            // A null or invalid result falls back to the original geometry. That
                            // original is still written out through toString, so its WKT
                            // formatting may differ from the input.
                            return simplifiedGeometry != null && simplifiedGeometry.isValid()
                                    ? simplifiedGeometry.toString()
                                    : parsedGeometry.toString();
                        }
                        return new EvalError("geometry parameter doesn't contain geospatial data");
                    }
                } else {
                    return new EvalError("Cannot parse to double: toleranceDistance");
                }
            }
            return new EvalError("toleranceDistance parameter expects a non-negative number");
        }

        // return null on no value
        return null;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation(
                "Simplifies geometry coordinates using a toleranceDistance for the simplification. " +
                        "All vertices in the simplified geometry will be within this distance of the original geometry. " +
                        "The toleranceDistance value must be non-negative. A tolerance value of zero is a no-op.")
                                .withParams("string geometry, double toleranceDistance")
                                .withReturns("string")
                                .withCategory("Geo functions")
                                .withExample(Example.with("\"LINESTRING(1 1, 3 1, 2 1)\"", "1.0")
                                        .returns("LINESTRING (1 1, 2 1)"))
                                .withExample(Example.with("geometryColumn", "2.0")
                                        .returns("a column of simplified geometries where 'geometryColumn' is a column name from the dataset"))
                                .withExample(Example.with("geometryColumn", "distanceColumn")
                                        .returns("a column of simplified geometries where 'distanceColumn' is a column name from the dataset"));
    }
}
