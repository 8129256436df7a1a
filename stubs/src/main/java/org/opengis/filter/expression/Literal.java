package org.opengis.filter.expression;

/**
 * Stand-in for the GeoTools (OpenGIS) interface Literal, which is not served by the registries of this build: a constant
 * expression.
 */
public interface Literal extends Expression {
    Object getValue();
}
