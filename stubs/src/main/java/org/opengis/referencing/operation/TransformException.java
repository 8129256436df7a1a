package org.opengis.referencing.operation;

/**
 * Stand-in for the GeoTools (OpenGIS) exception TransformException, which is not served by the
 * registries of this build: a coordinate could not be transformed.
 */
public class TransformException extends Exception {
    public TransformException(String message, Throwable cause) {
        super(message, cause);
    }
}
