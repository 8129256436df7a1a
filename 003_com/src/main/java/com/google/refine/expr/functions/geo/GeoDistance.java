/*
 * Measures the distance between two geographic points given as strings, in a named unit. Each
 * string is converted with GeoPoint.convert, and both coordinates are passed with the resolved
 * unit to GeoPointUtils.computeDistance.
 */
package com.google.refine.expr.functions.geo;

import com.daltetra.dip.data.geo.GeoPointUtils;
import com.daltetra.dip.shaker.processors.geo.GeoDistanceProcessor;
import com.daltetra.dip.shaker.types.GeoPoint;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class GeoDistance implements Function {
    @Override
    public Object call(Properties bindings, Object[] args) {

        // A wrong argument count, a non-string or blank point, or an unknown unit name yields
        // null, never an EvalError.
        if (args.length != 3) {
            return null;
        }

        Object o1 = args[0];
        Object o2 = args[1];
        Object o3 = args[2];

        if (o1 instanceof String && o2 instanceof String && o3 instanceof String &&
                !StringUtils.isBlank((String) o1) && !StringUtils.isBlank((String) o2) &&
                GeoDistanceProcessor.DistanceUnit.getDistanceUnitByName((String) o3) != null) {

            GeoPoint.Coords coords1 = GeoPoint.convert((String) o1);
            GeoPoint.Coords coords2 = GeoPoint.convert((String) o2);
            GeoDistanceProcessor.DistanceUnit unit = GeoDistanceProcessor.DistanceUnit.getDistanceUnitByName((String) o3);
            // The value from computeDistance is returned unchanged as the function result.
            return GeoPointUtils.computeDistance(coords1, coords2, unit);
        }
        return null;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation(
                "Compute the distance between two geographical points. The available units are: KILOMETERS, MILES.")
                        .withCategory("Geo functions")
                        .withParams("string geopoint1, string geopoint2, string unit")
                        .withReturns("number");
    }
}
