package org.opengis.referencing;

/**
 * Stand-in for the GeoTools (OpenGIS) class FactoryException, which is not served by the registries of this build:
 * thrown when a coordinate reference system or a transform between two of them can't be made.
 */
public class FactoryException extends Exception {
    public FactoryException(String message) {
        super(message);
    }

    public FactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
