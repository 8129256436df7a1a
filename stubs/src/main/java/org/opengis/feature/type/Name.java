package org.opengis.feature.type;

/**
 * Stand-in for the GeoTools (OpenGIS) interface Name, which is not served by the registries of this build: the name of a
 * feature type or attribute; toString() gives the name.
 */
public interface Name {
    String getLocalPart();
}
