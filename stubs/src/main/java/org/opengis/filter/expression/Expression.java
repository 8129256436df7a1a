package org.opengis.filter.expression;

/**
 * Stand-in for the GeoTools (OpenGIS) interface Expression, which is not served by the registries of this build: a value
 * computed from a feature.
 */
public interface Expression {
    Object evaluate(Object object);
}
