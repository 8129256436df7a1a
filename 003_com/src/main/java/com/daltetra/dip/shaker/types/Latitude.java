package com.daltetra.dip.shaker.types;

import com.daltetra.dip.utils.FastSafePatternMatcher;

import java.util.regex.Pattern;

/**
 * Latitude in degrees, in [-90, 90]: a decimal number with an optional degree sign and N or S
 * suffix (S is negated), e.g. "48.85°N", or a signed six-digit integer in thousandths of a degree.
 */
public class Latitude extends AbstractDoubleMeaning {

	private static final Pattern decimalPattern = Pattern.compile("\\s*[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?\\s*°?[NS]?");
	private static final Pattern intMilliPattern = Pattern.compile("\\s*[+-][0-9]{6}");
	private static final Pattern removeEnd = Pattern.compile("°?[NS]?$");

	private static final FastSafePatternMatcher m1 = new FastSafePatternMatcher(decimalPattern);
	private static final FastSafePatternMatcher m2 = new FastSafePatternMatcher(intMilliPattern);

	@Override
	public double doubleValue(String v) {
		return v == null ? Double.NaN : convert(v);
	}

	/** Returns the latitude in degrees, or NaN when no form matches or it is out of range. */
	public static double convert(String s) {
		if (m2.matches(s)) {
			double out = Integer.parseInt(s.trim().replace("+", "")) / 1000.0;
			if (out <= 90.0 && out >= -90.0) {
				return out;
			}
		}
		if (m1.matches(s)) {
			try {
				double d = Double.parseDouble(removeEnd.matcher(s.trim()).replaceAll(""));
				if (!(d >= -90 && d <= 90)) {
					return Double.NaN;
				}
				return s.trim().endsWith("S") ? -d : d;
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
		return Double.NaN;
	}

	@Override
	public double detects(String val) {
		if (val == null || Double.isNaN(convert(val))) {
			return 0;
		}
		String v = val.trim();
		if (m2.matches(val)) {
			return 0.6;
		} else if (v.endsWith("N") || v.endsWith("S")) {
			return 0.9;
		} else if (v.contains("°")) {
			return 0.6;
		} else if (!v.contains(".")) {
			// too likely to be another number
			return 0.01;
		}
		return 0.15;
	}
}
