/*
 * Tests whether one WKT geometry contains another and returns a Boolean from JTS. Both arguments
 * must be non-blank strings. Each is parsed through GeometryMeaning, and the first one that fails
 * to parse is named in the EvalError.
 */
package com.google.refine.expr.functions.geo;

import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.google.refine.expr.EvalError;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.locationtech.jts.geom.Geometry;

public class GeoContains implements Function {

    private static final String ERROR_TEMPLATE = "%s parameter doesn't contain geospatial data";

    @Override
    public Object call(Properties bindings, Object[] args) {

        // A wrong argument count gives null rather than an EvalError, unlike GeoBuffer.
        if (args.length != 2) {
            return null;
        }

        Object outer = args[0];
        Object inner = args[1];

        // A non-string or blank value on either side, such as an empty cell, also yields null.
        if (outer instanceof String && inner instanceof String &&
                !StringUtils.isBlank((String) outer) && !StringUtils.isBlank((String) inner)) {

            // A fresh parser is built on every call instead of a shared static one.
            GeometryMeaning geoMeaning = new GeometryMeaning();
            Geometry outerGeo = geoMeaning.toGeometry((String) outer);
            Geometry innerGeo = geoMeaning.toGeometry((String) inner);

            // Both strings are parsed before either result is checked, so an unparsable outer is
            // the one reported when both fail.
            if (outerGeo == null) {
                return new EvalError(String.format(ERROR_TEMPLATE, "outerGeo"));
            }
            if (innerGeo == null) {
                return new EvalError(String.format(ERROR_TEMPLATE, "innerGeo"));
            }

            // Under JTS containment no point of inner may lie outside outer and their interiors
            // must meet, so a point lying only on the boundary of outer gives false.
            return outerGeo.contains(innerGeo);
        }
        return null;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation(
                "Returns whether <code>outer</code> geometry contains <code>inner</code> one. " +
                        "The <code>outer</code> and <code>inner</code> arguments can be columns in the datasets or WKT geometries. " +
                        "The function evaluates a boolean on <b>each</b> row.")
                                .withParams("string outer, string inner")
                                .withReturns("boolean")
                                .withCategory("Geo functions")
                                .withExample(Example.with("\"POLYGON((0 1,1 1,1 0,0 0))\"", "geom")
                                        .returns("true if \"POLYGON((0 1,1 1,1 0,0 0))\" contains the geometry from \"geom\" column"))
                                .withExample(Example.with("a_sample_geometry_column", "\"POINT(2.35 48.86)\"")
                                        .returns("true if the row contains a geometry containing POINT(2.35 48.86)"));
    }
}
