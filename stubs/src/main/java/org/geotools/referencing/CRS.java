// Stand-in for the GeoTools class CRS, which is not served by the registries of this build (see the class comment).
package org.geotools.referencing;

import java.util.Locale;

import org.geotools.referencing.crs.AbstractCRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * Stand-in for the GeoTools class CRS, which is not served by the registries of this build:
 * decodes authority codes such as "EPSG:2154" and makes transforms between reference systems,
 * handing both to Proj4J and its EPSG database. Axes are always longitude (or easting) first.
 * WKT definitions are refused with a FactoryException.
 */
public final class CRS {
    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();

    private CRS() {
    }

    public static CoordinateReferenceSystem decode(String code, boolean longitudeFirst) throws FactoryException {
        if (code == null || code.trim().isEmpty()) {
            throw new FactoryException("No coordinate reference system code given");
        }
        String name = code.trim().toUpperCase(Locale.ROOT);
        if (name.equals("EPSG:4326")) {
            return DefaultGeographicCRS.WGS84;
        }
        try {
            Integer epsg = name.startsWith("EPSG:") ? Integer.valueOf(name.substring(5).trim()) : null;
            return new AbstractCRS(CRS_FACTORY.createFromName(name), epsg);
        } catch (RuntimeException e) {
            throw new FactoryException("Unknown coordinate reference system: " + code + " (" + e.getMessage() + ")", e);
        }
    }

    public static CoordinateReferenceSystem parseWKT(String wkt) throws FactoryException {
        throw new FactoryException("Coordinate reference systems given as WKT are not supported by this build: give an EPSG code such as EPSG:4326");
    }

    public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target, boolean lenient) throws FactoryException {
        AbstractCRS from = asProj(source);
        AbstractCRS to = asProj(target);
        if (from.getProj4j().getParameterString().equals(to.getProj4j().getParameterString())) {
            return (src, srcOff, dst, dstOff, n) -> System.arraycopy(src, srcOff, dst, dstOff, 2 * n);
        }
        final CoordinateTransform transform;
        try {
            transform = TRANSFORM_FACTORY.createTransform(from.getProj4j(), to.getProj4j());
        } catch (RuntimeException e) {
            throw new FactoryException("No transform from " + source + " to " + target + ": " + e.getMessage(), e);
        }
        return (src, srcOff, dst, dstOff, n) -> {
            ProjCoordinate in = new ProjCoordinate();
            ProjCoordinate out = new ProjCoordinate();
            for (int i = 0; i < n; i++) {
                in.setValue(src[srcOff + 2 * i], src[srcOff + 2 * i + 1]);
                try {
                    synchronized (transform) {
                        transform.transform(in, out);
                    }
                } catch (RuntimeException e) {
                    throw new TransformException("Can't transform (" + in.x + ", " + in.y + "): " + e.getMessage(), e);
                }
                dst[dstOff + 2 * i] = out.x;
                dst[dstOff + 2 * i + 1] = out.y;
            }
        };
    }

    /** The EPSG code of the reference system, or null if it has none. */
    public static Integer lookupEpsgCode(CoordinateReferenceSystem crs, boolean fullScan) throws FactoryException {
        return asProj(crs).getEpsgCode();
    }

    /** The identifier such as "EPSG:4326", or null if the reference system has none. */
    public static String lookupIdentifier(CoordinateReferenceSystem crs, boolean fullScan) throws FactoryException {
        Integer code = lookupEpsgCode(crs, fullScan);
        return code == null ? null : "EPSG:" + code;
    }

    private static AbstractCRS asProj(CoordinateReferenceSystem crs) throws FactoryException {
        if (crs instanceof AbstractCRS) {
            return (AbstractCRS) crs;
        }
        throw new FactoryException("Unsupported coordinate reference system: " + crs);
    }
}
