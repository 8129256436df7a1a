/*
 * Geometry helpers for the geo join: they convert distances to meters, turn a distance around an
 * envelope into a pair of degree spans, build WGS84 points in longitude/latitude order, and parse
 * geometry strings. The envelope method runs the private per-point computation at each of the four
 * corners. That computation sets a GeodeticCalculator's start point, then asks a DegreesCalculator
 * for the destinations due north and due south. The shared factories and parsers are static and
 * built once.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.exceptions.DSSIllegalArgumentException;
import com.daltetra.dip.shaker.types.GeoPoint;
import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.daltetra.dip.utils.DKULogger;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.measure.MetricPrefix;

import org.geotools.geometry.jts.JTSFactoryFinder;
import org.geotools.referencing.GeodeticCalculator;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.PrecisionModel;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.Literal;

import si.uom.SI;

import systems.uom.common.USCustomary;

public class GeoUtils {

	private static final DKULogger logger = DKULogger.getLogger("dku.utils.geo");

	private static final GeometryFactory geometryFactory = JTSFactoryFinder.getGeometryFactory();
	private static final GeometryMeaning GEOMETRY_MEANING = new GeometryMeaning();
	private static final GeoPoint GEO_POINT = new GeoPoint();
	private static final GeometryFactory FACTORY_4326 = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);

	public static final double EARTH_EQUATORIAL_RADIUS_KM = 6378.137;

	/**
	 * Returns the geometry held by whichever argument is a Literal, preferring the first. The
	 * second is cast without a check, so at least one argument must be a Literal wrapping a
	 * Geometry.
	 */
	public static Geometry geometryFromLiteralExpression(Expression expression1, Expression expression2) {
		if (expression1 instanceof Literal) {
			return (Geometry)((Literal) expression1).getValue();
		} else {
			return (Geometry)((Literal) expression2).getValue();
		}
	}

	public static GeoUtils.MinMaxDegrees minMaxDegrees(Envelope env, Double meters) {
		Point point = geometryFactory.createPoint(new Coordinate(env.getMaxX(), env.getMaxY()));
		try {
			MinMaxDegrees minMaxDegrees = GeoUtils.minMaxDegrees(point, meters);
			List<MinMaxDegrees> distances = Arrays.asList(
					minMaxDegrees,
					GeoUtils.minMaxDegrees(geometryFactory.createPoint(new Coordinate(env.getMaxX(), env.getMinY())), meters),
					GeoUtils.minMaxDegrees(geometryFactory.createPoint(new Coordinate(env.getMinX(), env.getMinY())), meters),
					GeoUtils.minMaxDegrees(geometryFactory.createPoint(new Coordinate(env.getMinX(), env.getMaxY())), meters)
			);
			// Takes the smallest min and the largest max over the four corners. For example,
			// corner spans (0.010, 0.056) and (0.009, 0.056) merge to (0.009, 0.056).
			return new MinMaxDegrees(distances.stream().min(Comparator.comparingDouble(o -> o.min)).get().min, distances.stream().max(Comparator.comparingDouble(o -> o.max)).get().max);
		} catch (IllegalArgumentException e) {
			logger.warnV(e, "Failed to calculate min/max degrees for envelope: %s, distance %s", env.toString(), meters);
			return MinMaxDegrees.UNDEFINED;
		}
	}

	@SuppressWarnings("SuspiciousNameCombination")
	private static MinMaxDegrees minMaxDegrees(Point point, Double meters) {
		// The start point must be set here, before the DegreesCalculator is built, because
		// inDirection only changes direction and distance and measures from this start.
		GeodeticCalculator calc = new GeodeticCalculator(DefaultGeographicCRS.WGS84);
		calc.setStartingGeographicPoint(point.getX(), point.getY());
		DegreesCalculator degreesCalc = new DegreesCalculator(point, meters, calc);
		// East span in degrees, taken from the meters alone and independent of latitude: 1000
		// meters gives 360*1000/6378.137/1000, about 0.0564.
		double east = (360 * meters) / EARTH_EQUATORIAL_RADIUS_KM / 1000.0;
		double north = Math.min(degreesCalc.inDirection(0), degreesCalc.inDirection(180));
		// Orders the two spans so that min never exceeds max.
		return east > north ? new MinMaxDegrees(north, east) : new MinMaxDegrees(east, north);
	}

	/**
	 * Units other than meters go through the units-of-measure converters, so 2 KILOMETER becomes
	 * 2000. A null unit fails in the switch with NullPointerException.
	 */
	public static double convertToMeters(double distance, GeoJoinRecipePayloadParams.DistanceUnit unit) {
		switch (unit) {
			case METER:
				return distance;
			case KILOMETER:
				return MetricPrefix.KILO(SI.METRE).getConverterTo(SI.METRE).convert(distance);
			case MILE:
				return USCustomary.MILE.getConverterTo(SI.METRE).convert(distance);
			case YARD:
				return USCustomary.YARD.getConverterTo(SI.METRE).convert(distance);
			case FOOT:
				return USCustomary.FOOT.getConverterTo(SI.METRE).convert(distance);
			case NAUTICAL_MILE:
				return USCustomary.NAUTICAL_MILE.getConverterTo(SI.METRE).convert(distance);
			default:
				throw new IllegalArgumentException("Unsupported distance unit");
		}
	}

	/**
	 * Measures the planar degree distance reached by a geodesic move of the given meters. The
	 * calculator is shared and changed on every call.
	 */
	public static class DegreesCalculator {

		private final Point point;

		private final Double meters;

		private final GeodeticCalculator calc;

		public DegreesCalculator(Point point, Double meters, GeodeticCalculator calc) {
			this.point = point;
			this.meters = meters;
			this.calc = calc;
		}

		public double inDirection(double azimuth) {
			calc.setDirection(azimuth, meters);
			Point2D dest2D = calc.getDestinationGeographicPoint();
			double dist = point.distance(geometryFactory.createPoint(new Coordinate(dest2D.getX(), dest2D.getY())));
			// Distances above 180 are folded, so a raw distance of 359.9 from wrapping across the
			// antimeridian counts as 0.1.
			return Math.min(dist, 360 - dist);
		}
	}

	public static class MinMaxDegrees {

		//@formatter:off
		final double min;
		final double max;
		public MinMaxDegrees(double min, double max) {
			this.min = min;
			this.max = max;
		}
		/**
		 * Sentinel for failed computations. min is Double.MAX_VALUE and max is Double.MIN_VALUE,
		 * the smallest positive double, so min exceeds max.
		 */
		public static final MinMaxDegrees UNDEFINED = new MinMaxDegrees(Double.MAX_VALUE, Double.MIN_VALUE);
		//@formatter:on
	}

	public static Geometry fromLngLat(double lng, double lat) {
		return FACTORY_4326.createPoint(new Coordinate(lng, lat));
	}

	/**
	 * Tries the point format first and falls back to the general parser only when it returns null.
	 * An exception from either is wrapped with its message; two null results raise the exception
	 * with no cause.
	 */
	public static Geometry convertSupportedFormatsToGeometry(String geometry) throws DSSIllegalArgumentException {
		try {
			Geometry translatedGeom = GEO_POINT.toGeometry(geometry);
			if (translatedGeom == null) {
				translatedGeom = GEOMETRY_MEANING.toGeometry(geometry);
			}
			if (translatedGeom != null) {
				return translatedGeom;
			}
		} catch (Exception e) {
			throw new DSSIllegalArgumentException("Failed to parse geometry as a supported format: " + e.getMessage(), e);
		}
		throw new DSSIllegalArgumentException("Failed to parse geometry as a supported format");
	}

}
