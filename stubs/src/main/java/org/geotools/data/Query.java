package org.geotools.data;

/**
 * Stand-in for the GeoTools class Query, which is not served by the registries of this build:
 * the request a feature source is read with; Query.ALL asks for every feature.
 */
public class Query {
    public static final Query ALL = new Query();
}
