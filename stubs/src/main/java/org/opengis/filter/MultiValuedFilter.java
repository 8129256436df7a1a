package org.opengis.filter;

/**
 * Stand-in for the GeoTools (OpenGIS) interface MultiValuedFilter, which is not served by the registries of this build: a
 * filter that says how a multi-valued attribute is matched.
 */
public interface MultiValuedFilter extends Filter {
    enum MatchAction { ANY, ALL, ONE }

    MatchAction getMatchAction();
}
