package org.opengis.filter;

/**
 * Stand-in for the GeoTools (OpenGIS) interface Filter, which is not served by the registries of this build: a predicate on
 * features.
 */
public interface Filter {
    Filter INCLUDE = object -> true;
    Filter EXCLUDE = object -> false;

    boolean evaluate(Object object);
}
