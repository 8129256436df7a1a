package org.opengis.referencing.operation;

/**
 * Stand-in for the GeoTools (OpenGIS) interface MathTransform, which is not served by the registries of this build: maps
 * coordinates from one reference system to another, as made by CRS.findMathTransform.
 */
public interface MathTransform {
    /** Transforms numPts points stored as consecutive (x, y) pairs. */
    void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts) throws TransformException;
}
