package org.opengis.filter.expression;

/**
 * Stand-in for the GeoTools (OpenGIS) interface PropertyName, which is not served by the registries of this build: the
 * value of a named attribute of the evaluated feature.
 */
public interface PropertyName extends Expression {
    String getPropertyName();
}
