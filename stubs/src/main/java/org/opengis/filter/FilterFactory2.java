// Stand-in for the GeoTools (OpenGIS) interface FilterFactory2, which is not served by the registries of this build (see the class comment).
package org.opengis.filter;

import java.util.List;

import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.Literal;
import org.opengis.filter.expression.PropertyName;
import org.opengis.filter.spatial.Beyond;
import org.opengis.filter.spatial.BinarySpatialOperator;
import org.opengis.filter.spatial.DWithin;

/**
 * Stand-in for the GeoTools (OpenGIS) interface FilterFactory2, which is not served by the registries of this build: makes
 * expressions and the logical and spatial filters that features are queried with.
 */
public interface FilterFactory2 {
    PropertyName property(String name);

    Literal literal(Object value);

    Filter and(List<Filter> filters);

    Filter or(List<Filter> filters);

    BinarySpatialOperator equal(Expression geometry1, Expression geometry2);

    BinarySpatialOperator contains(Expression geometry1, Expression geometry2);

    BinarySpatialOperator touches(Expression geometry1, Expression geometry2);

    BinarySpatialOperator within(Expression geometry1, Expression geometry2);

    BinarySpatialOperator disjoint(Expression geometry1, Expression geometry2);

    BinarySpatialOperator intersects(Expression geometry1, Expression geometry2);

    DWithin dwithin(Expression geometry1, Expression geometry2, double distance, String units);

    DWithin dwithin(Expression geometry1, Expression geometry2, double distance, String units, MultiValuedFilter.MatchAction matchAction);

    Beyond beyond(Expression geometry1, Expression geometry2, double distance, String units);

    Beyond beyond(Expression geometry1, Expression geometry2, double distance, String units, MultiValuedFilter.MatchAction matchAction);
}
