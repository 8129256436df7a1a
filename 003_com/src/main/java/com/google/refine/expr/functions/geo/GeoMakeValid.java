/*
 * Repairs invalid polygon and multipolygon WKT by rebuilding each shape with a zero-width buffer.
 * call parses the input through a shared GeometryMeaning and returns valid input untouched. It
 * sends invalid shapes to fixMultiPolygon or fixPolygon, and fixMultiPolygon repairs each member
 * with fixPolygon. Other invalid types and empty repairs become an empty string, and any exception
 * becomes an EvalError carrying its message.
 */
package com.google.refine.expr.functions.geo;

import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.google.refine.expr.EvalError;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

public class GeoMakeValid implements Function {

    private static final GeometryMeaning geometryMeaning = new GeometryMeaning();
    /**
     * This default factory is used only to assemble the repaired pieces of a multipolygon.
     */
    private static final GeometryFactory geometryFactory = new GeometryFactory();

    @Override
    public Object call(Properties bindings, Object[] args) {

        if (args.length != 1) {
            return new EvalError(String.format("%s requires one argument)", ControlFunctionRegistry.getFunctionName(this)));
        }
        Object geometry = args[0];

        if (geometry instanceof String && !StringUtils.isBlank((String) geometry)) {
            try {
                Geometry parsedGeometry = geometryMeaning.toGeometry((String) geometry);
                if (parsedGeometry == null) {
                    return new EvalError("Geometry should be geospatial data in WKT format");
                }
                // Valid input is returned as the caller's original string, not re-serialised, so
                // its formatting is kept.
                if (parsedGeometry.isValid()) {
                    return geometry;
                }
                Geometry geomValid;
                if (parsedGeometry instanceof MultiPolygon) {
                    geomValid = fixMultiPolygon((MultiPolygon) parsedGeometry);
                } else if (parsedGeometry instanceof Polygon) {
                    geomValid = fixPolygon(parsedGeometry);
                } else {
                    // Invalid geometries of any other type give an empty string rather than an
                    // error.
                    return "";
                }

                if (geomValid == null) {
                    return new EvalError("Failed to make valid a geometry");
                }
                // An empty repair becomes an empty string, for example when every member of a
                // multipolygon was dropped.
                return geomValid.isEmpty() ? "" : geomValid.toString();

            } catch (Exception e) {
                return new EvalError(String.format("Failed to make valid a geometry %s", e.getMessage()));
            }
        }

        // return null on no value
        return null;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation(
                "Transform invalid geometries (Polygons and Multipolygons) into valid geometries. Valid geometries remain unchanged.")
                        .withParams("string geometry")
                        .withReturns("string")
                        .withCategory("Geo functions")
                        .withExample(Example.with("\"POLYGON ((1 1, 1 5, 5 5, 5 1, 2.5 5, 1 1))\"")
                                .returns("MULTIPOLYGON (((1 1, 1 5, 2.5 5, 1 1)), ((2.5 5, 5 5, 5 1, 2.5 5)))"))
                        .withExample(Example.with("GeometryColumn")
                                .returns("a column of valid geometries."));
    }

    /**
     * Each member polygon is repaired on its own, and members whose repair stays invalid are
     * dropped. The non-empty polygons that are kept are merged by a unary union, which dissolves
     * overlaps between repaired members. The result may be a single Polygon when they merge into
     * one.
     */
    private Geometry fixMultiPolygon(MultiPolygon multipolygon) {

        List<Polygon> polygonsFixed = new ArrayList<Polygon>();

        for (int i = 0; i < multipolygon.getNumGeometries(); i++) {
            Polygon polygon = (Polygon) multipolygon.getGeometryN(i);
            Geometry validPolygons = fixPolygon(polygon);

            if (validPolygons != null) {
                // A repair may split one polygon into several, so every component is taken; for a
                // single Polygon the loop runs once, on the polygon itself.
                for (int k = 0; k < validPolygons.getNumGeometries(); k++) {
                    Polygon validPolygon = (Polygon) validPolygons.getGeometryN(k);
                    if (validPolygon != null && !validPolygon.isEmpty()) {
                        polygonsFixed.add(validPolygon);
                    }
                }
            }
        }

        MultiPolygon multiPolyFixed = geometryFactory.createMultiPolygon(polygonsFixed.toArray(new Polygon[0]));
        return multiPolyFixed.union();
    }

    private Geometry fixPolygon(Geometry polygon) {
        // A zero-distance buffer rebuilds the polygon from the area it encloses. Its result is
        // still checked, and null signals a failed repair to both callers.
        Geometry polygonFixed = polygon.buffer(0);
        return polygonFixed.isValid() ? polygonFixed : null;
    }
}
