/*
 * Recognises point coordinates written in one of three text forms (a parenthesised number pair,
 * WKT POINT, or degree-minute-second with hemisphere letters) and turns them into a
 * latitude/longitude pair. Both detects and convert try the forms in the same order, and they use
 * the same length checks. detects returns a confidence score. convert returns a Coords, which
 * toGeometry wraps as a JTS point with SRID 4326.
 */
package com.daltetra.dip.shaker.types;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.PrecisionModel;

public class GeoPoint extends AbstractGeometryMeaning {

	public static final Pattern ISO6709_PTN = Pattern.compile(
			"(\\d\\d)°(\\d\\d)'(\\d+[,.]\\d+)\"([NS])\\s+" +
					"(\\d\\d)°(\\d\\d)'(\\d+[,.]\\d+)\"([EW]).*");

	public static final Pattern WKT_PTN = Pattern.compile(
			"POINT\\s*\\((-?\\d+(?:\\.\\d+)?)\\s+(-?\\d+(?:\\.\\d+)?)\\)"
	);

	public static final Pattern COUPLE_PTN = Pattern.compile(
			"\\(['\"]?(-?\\d+(?:[\\.,]\\d+)?)['\"]?\\s*,\\s*['\"]?(-?\\d+(?:[\\.,]\\d+)?)['\"]?\\)"
	);

	/**
	 * DecimalFormat is not thread-safe, so each thread lazily gets its own instance.
	 */
	private static ThreadLocal<DecimalFormat> latitudeLongitudeFormat = new ThreadLocal<>();

	public static DecimalFormat getLatitudeLongitudeFormat() {

		DecimalFormat format = latitudeLongitudeFormat.get();
		if (format == null) {

			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			// A fixed '.' separator keeps WKT output readable by WKT_PTN whatever the default
			// locale is.
			otherSymbols.setDecimalSeparator('.');

			format = new DecimalFormat("#");
			format.setMaximumFractionDigits(20);
			// With one minimum integer digit and no grouping, 0.5 formats as "0.5", and 2.35 stays
			// "2.35" with up to 20 fraction digits.
			format.setMinimumIntegerDigits(1);
			format.setGroupingUsed(false);
			format.setDecimalFormatSymbols(otherSymbols);

			latitudeLongitudeFormat.set(format);

		}

		return format;
	}

	public static class Coords {
		public final double latitude;
		public final double longitude;
		public Coords(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		public String toString() {
			return "Coords(" + latitude + ", " + longitude + ")";
		}

		public String toWKT() {
			DecimalFormat fmt = getLatitudeLongitudeFormat();
			// WKT puts x (longitude) before y (latitude), which is the order WKT_PTN reads back.
			return "POINT(" + fmt.format(longitude) + " " + fmt.format(latitude) + ")";
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Coords coords = (Coords) o;

			if (Double.compare(coords.latitude, latitude) != 0) return false;
			if (Double.compare(coords.longitude, longitude) != 0) return false;

			return true;
		}

		/** check that this coord is within meter of other (approx, using flat earth) */
		public boolean within(Coords other, double meter) {
			// Both axes use the same 30.92 m per arc second. For example, 0.001 degrees is 3.6 arc
			// seconds, or about 111.3 m.
			double dlatInMeter = (other.latitude - latitude) * 60 * 60 * 30.92; // 30.92m = 1 arc second
			double dlongInMeter = (other.longitude - longitude) * 60 * 60 * 30.92;

			// Comparing squared values avoids a square root. The comparison is strict, so a
			// distance exactly equal to meter fails.
			return (dlatInMeter * dlatInMeter + dlongInMeter * dlongInMeter) < meter * meter;
		}

		/**
		 * Built from the same double bits that equals compares, so coords that are equal hash the
		 * same.
		 */
		@Override
		public int hashCode() {
			long temp;
			temp = Double.doubleToLongBits(latitude);
			int result = (int) (temp ^ (temp >>> 32));
			temp = Double.doubleToLongBits(longitude);
			result = 31 * result + (int) (temp ^ (temp >>> 32));
			return result;
		}
	}

	private static Double parseDouble(String s) {
		// This accepts a comma as the decimal mark, as COUPLE_PTN allows.
		String sNormalize = s.replace(",", ".");
		return Double.valueOf(sNormalize);
	}

	private static Coords fromMatch(Matcher m) {
		if ( m.groupCount() != 2) return null;
		Double x = parseDouble(m.group(1));
		Double y = parseDouble(m.group(2));
		// In the couple form the first number is taken as latitude.
		return new Coords(x,y);
	}

	public static Coords convert(String val) {
		// Strings shorter than 6 characters cannot hold "(x, y)" with any content, and very long
		// strings are rejected before any regex runs.
		if (val==null || val.length() < 6 || val.length() > 450) {
			return null;
		}

		Matcher m;

		// The couple form is only tried when the value starts with '('. This value is not trimmed
		// here, so callers trim first.
		if (val.charAt(0) == '(') {
			m = COUPLE_PTN.matcher(val);
			if (m.matches()) return fromMatch(m);
		}

		// A WKT point needs at least "POINT(1 2)", which is 10 characters.
		if (val.length() < 10) {
			return null;
		}

		m = WKT_PTN.matcher(val);
		if (m.matches()) {
			Double x = parseDouble(m.group(1));
			Double y = parseDouble(m.group(2));
			// The WKT x is longitude, so the groups are swapped into Coords(latitude, longitude).
			return new Coords(y,x);
		}

		// Anything shorter than 22 characters is too short to match ISO6709_PTN.
		if (val.length() < 22) {
			return null;
		}

		m = ISO6709_PTN.matcher(val);
		if (!m.matches()) return null;

		return interpretISO6709(m);
	}



	private static double convertSexagesimal(int degree, int minutes, double seconds) {
		// For example, 48°51'24.0" gives 48 + 0.85 + 0.00667 ≈ 48.8567.
		return degree + minutes/60. + seconds / 3600.;
	}

	private static Coords interpretISO6709(Matcher m) {
		String latDegStr = m.group(1);
		int latDeg = Integer.valueOf(latDegStr);
		String latMinStr = m.group(2);
		int latMin = Integer.valueOf(latMinStr);
		String latSecStr = m.group(3).replace(",",".");
		double latSec = Double.valueOf(latSecStr);
		String NS = m.group(4);

		double latitude = convertSexagesimal(latDeg, latMin, latSec);
		// The pattern only captures the upper-case N/S and E/W letters, and S or W makes the value
		// negative.
		if (NS.equalsIgnoreCase("S")) {
			latitude = -latitude;
		}

		String longDegStr = m.group(5);
		int longDeg = Integer.valueOf(longDegStr);
		String longMinStr = m.group(6);
		int longMin = Integer.valueOf(longMinStr);
		String longSecStr = m.group(7).replace(",",".");
		double longSec = Double.valueOf(longSecStr);
		String EW = m.group(8);

		double longitude = convertSexagesimal(longDeg, longMin, longSec);
		if (EW.equalsIgnoreCase("W")) {
			longitude = -longitude;
		}

		return new Coords(latitude, longitude);
	}


	@Override
	public double detects(String val) {

		// Unlike convert, this trims the value itself, and its checks mirror convert step by step.
		val = val == null ? null : val.trim();

		if (val==null || val.length() < 6 || val.length() > 450) {
			return 0;
		}

		Matcher m;

		if (val.charAt(0) == '(') {
			m = COUPLE_PTN.matcher(val);
			// The bare pair scores lower than the WKT and ISO forms.
			if (m.matches()) return 0.8;
		}

		if (val.length() < 10) {
			return 0;
		}

		m = WKT_PTN.matcher(val);
		if (m.matches()) {
			return 0.9;
		}

		if (val.length() < 22) {
			return 0;
		}

		m = ISO6709_PTN.matcher(val);
		if (m.matches()) {
			return 0.9;
		}

		return 0;
	}

	GeometryFactory factory4326 = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);

	@Override
	public Geometry toGeometry(String val) {
		Coords c = convert(val == null ? null : val.trim());
		// Coordinate takes x = longitude and y = latitude in SRID 4326.
		return c==null ? null : factory4326.createPoint(new Coordinate(c.longitude, c.latitude));
	}
}
