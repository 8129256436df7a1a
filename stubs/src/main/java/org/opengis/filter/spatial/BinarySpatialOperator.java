// Stand-in for the GeoTools (OpenGIS) interface BinarySpatialOperator, which is not served by the registries of this build (see the class comment).
package org.opengis.filter.spatial;

import org.opengis.filter.MultiValuedFilter;
import org.opengis.filter.expression.Expression;

/**
 * Stand-in for the GeoTools (OpenGIS) interface BinarySpatialOperator, which is not served by the registries of this build:
 * a spatial predicate between the geometries of two expressions.
 */
public interface BinarySpatialOperator extends MultiValuedFilter {
    Expression getExpression1();

    Expression getExpression2();
}
