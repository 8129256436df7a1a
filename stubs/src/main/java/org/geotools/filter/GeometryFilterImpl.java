// Stand-in for the GeoTools class GeometryFilterImpl, which is not served by the registries of this build (see the class comment).
package org.geotools.filter;

import org.locationtech.jts.geom.Geometry;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.spatial.BinarySpatialOperator;

/**
 * Stand-in for the GeoTools class GeometryFilterImpl, which is not served by the registries of
 * this build: evaluates both expressions on the feature and tests the two JTS geometries; a
 * missing or non-geometry value never matches.
 */
public abstract class GeometryFilterImpl implements BinarySpatialOperator {
    protected final Expression expression1;
    protected final Expression expression2;
    protected final MatchAction matchAction;

    protected GeometryFilterImpl(Expression expression1, Expression expression2, MatchAction matchAction) {
        this.expression1 = expression1;
        this.expression2 = expression2;
        this.matchAction = matchAction != null ? matchAction : MatchAction.ANY;
    }

    @Override
    public boolean evaluate(Object feature) {
        Object left = expression1.evaluate(feature);
        Object right = expression2.evaluate(feature);
        if (!(left instanceof Geometry) || !(right instanceof Geometry)) {
            return false;
        }
        return evaluate((Geometry) left, (Geometry) right);
    }

    protected abstract boolean evaluate(Geometry left, Geometry right);

    /** True when two geometries can only match if their envelopes overlap (lets an index skip others). */
    public boolean needsOverlappingEnvelopes() {
        return false;
    }

    @Override
    public Expression getExpression1() {
        return expression1;
    }

    @Override
    public Expression getExpression2() {
        return expression2;
    }

    @Override
    public MatchAction getMatchAction() {
        return matchAction;
    }
}
