// Stand-in for the GeoTools class FilterFactoryImpl, which is not served by the registries of this build (see the class comment).
package org.geotools.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import org.geotools.filter.spatial.BeyondImpl;
import org.geotools.filter.spatial.DWithinImpl;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.MultiValuedFilter;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.Literal;
import org.opengis.filter.expression.PropertyName;
import org.opengis.filter.spatial.Beyond;
import org.opengis.filter.spatial.BinarySpatialOperator;
import org.opengis.filter.spatial.DWithin;

/**
 * Stand-in for the GeoTools class FilterFactoryImpl, which is not served by the registries of
 * this build: makes attribute and literal expressions, AND/OR filters and the spatial filters,
 * which test JTS geometries with the JTS predicates of the same names.
 */
public class FilterFactoryImpl implements FilterFactory2 {

    @Override
    public PropertyName property(String name) {
        return new PropertyName() {
            @Override
            public String getPropertyName() {
                return name;
            }

            @Override
            public Object evaluate(Object object) {
                // Any object that is not a SimpleFeature gives null here in this stub, unlike
                // GeoTools, whose property names also read values from other objects through its
                // property accessors.
                return object instanceof SimpleFeature ? ((SimpleFeature) object).getAttribute(name) : null;
            }
        };
    }

    @Override
    public Literal literal(Object value) {
        return new Literal() {
            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public Object evaluate(Object object) {
                return value;
            }
        };
    }

    @Override
    public Filter and(List<Filter> filters) {
        // The And made here implements only Filter in this stub, while GeoTools returns a filter
        // of the OpenGIS And type.
        return new And(filters);
    }

    @Override
    public Filter or(List<Filter> filters) {
        // In this stub the result is a bare Filter, not an OpenGIS Or as in GeoTools, so callers
        // can't read its children back.
        List<Filter> children = new ArrayList<>(filters);
        return object -> children.stream().anyMatch(f -> f.evaluate(object));
    }

    @Override
    public BinarySpatialOperator equal(Expression geometry1, Expression geometry2) {
        return spatial(geometry1, geometry2, Geometry::equalsTopo);
    }

    @Override
    public BinarySpatialOperator contains(Expression geometry1, Expression geometry2) {
        return spatial(geometry1, geometry2, Geometry::contains);
    }

    @Override
    public BinarySpatialOperator touches(Expression geometry1, Expression geometry2) {
        return spatial(geometry1, geometry2, Geometry::touches);
    }

    @Override
    public BinarySpatialOperator within(Expression geometry1, Expression geometry2) {
        return spatial(geometry1, geometry2, Geometry::within);
    }

    @Override
    public BinarySpatialOperator intersects(Expression geometry1, Expression geometry2) {
        return spatial(geometry1, geometry2, Geometry::intersects);
    }

    @Override
    public BinarySpatialOperator disjoint(Expression geometry1, Expression geometry2) {
        return new GeometryFilterImpl(geometry1, geometry2, null) {
            @Override
            protected boolean evaluate(Geometry left, Geometry right) {
                return left.disjoint(right);
            }
        };
    }

    @Override
    public DWithin dwithin(Expression geometry1, Expression geometry2, double distance, String units) {
        return new DWithinImpl(geometry1, geometry2, distance, units, null);
    }

    @Override
    public DWithin dwithin(Expression geometry1, Expression geometry2, double distance, String units, MultiValuedFilter.MatchAction matchAction) {
        return new DWithinImpl(geometry1, geometry2, distance, units, matchAction);
    }

    @Override
    public Beyond beyond(Expression geometry1, Expression geometry2, double distance, String units) {
        return new BeyondImpl(geometry1, geometry2, distance, units, null);
    }

    @Override
    public Beyond beyond(Expression geometry1, Expression geometry2, double distance, String units, MultiValuedFilter.MatchAction matchAction) {
        return new BeyondImpl(geometry1, geometry2, distance, units, matchAction);
    }

    /** A spatial filter that can only match geometries whose envelopes overlap. */
    private static BinarySpatialOperator spatial(Expression geometry1, Expression geometry2, BiPredicate<Geometry, Geometry> test) {
        return new GeometryFilterImpl(geometry1, geometry2, null) {
            @Override
            protected boolean evaluate(Geometry left, Geometry right) {
                return test.test(left, right);
            }

            @Override
            public boolean needsOverlappingEnvelopes() {
                return true;
            }
        };
    }

    /** True when every child filter is. */
    public static class And implements Filter {
        private final List<Filter> children;

        And(List<Filter> children) {
            this.children = new ArrayList<>(children);
        }

        public List<Filter> getChildren() {
            return children;
        }

        @Override
        public boolean evaluate(Object object) {
            return children.stream().allMatch(f -> f.evaluate(object));
        }
    }
}
