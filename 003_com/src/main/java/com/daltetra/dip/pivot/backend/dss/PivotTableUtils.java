/*
 * Turns numbers and epoch-millisecond values into label strings. Whole doubles drop their
 * fraction, and temporal types print as ISO-style dates. Step-based formatting limits decimals to
 * the bin step. NumberFormatter picks its decimal count from the value range, and switches to
 * scientific notation for tiny values or k/M/G prefixes for large whole values.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatterBuilder;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class PivotTableUtils {

	private static DateTimeFormatter YMD_FORMAT = ISODateTimeFormat.yearMonthDay();
	private static DateTimeFormatter YMDHMS_FORMAT = new DateTimeFormatterBuilder()
			.append(ISODateTimeFormat.yearMonthDay())
			.appendLiteral(' ')
			.append(ISODateTimeFormat.hourMinuteSecond())
			.toFormatter();

	private static DateTimeFormatter YMDHMSF_FORMAT = new DateTimeFormatterBuilder()
			.append(ISODateTimeFormat.yearMonthDay())
			.appendLiteral(' ')
			.append(ISODateTimeFormat.hourMinuteSecondMillis())
			.toFormatter();

	/**
	 * Example: 3.0 gives "3" and 2.5 gives "2.5".
	 */
	public static String formatDouble(double x) {
		double decimal = x % 1.0;
		String s = "";
		if (decimal == 0.0) {
			s += (long)x;
		} else {
			s += x;
		}
		return s;
	}

	/**
	 * Date-times show milliseconds only when the value is not a whole second: 1500 ms prints with
	 * millis, 2000 ms without. Non-temporal types fall back to formatDouble.
	 */
	public static String formatTemporal(double x, Type type) {
		if (type == Type.DATEONLY) {
			return YMD_FORMAT.print((long) x);
		} else if (type == Type.DATETIMENOTZ || type == Type.DATE) {
			long l = (long) x;
			if (l % 1_000 != 0) {
				return YMDHMSF_FORMAT.print((long) x);
			} else {
				return YMDHMS_FORMAT.print((long) x);
			}
		} else {
			return formatDouble(x);
		}
	}

	/**
	 * Returns the smallest i where in·10^i is a whole number; 0.25 gives 2 and 3.0 gives 0.
	 */
	static int getDecimalPlaces(double in) {
		for (int i = 0;; i++) {
			final double d = in * Math.pow(10, i);
			if (Math.round(d) == d) {
				return i;
			}
		}
	}

	/**
	 * A step above 1 allows one fraction digit; otherwise the step's own decimal count applies.
	 * Example: x=1.2345 with step 0.05 gives two digits, "1.23". The default DecimalFormat pattern
	 * also groups thousands.
	 */
	public static String formatDoubleForStep(double x, double step) {
		double decimalPart = x % 1.0;
		if (decimalPart == 0.0) return ""+(long)x;
		DecimalFormat df = new DecimalFormat();
		df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		if (step > 1) {
			df.setMaximumFractionDigits(1);
		} else {
			int decimalPlacesOfStep =getDecimalPlaces(step);
			df.setMaximumFractionDigits(decimalPlacesOfStep);
		}
		return df.format(x);
	}

	public static class NumberFormatter {
		final int minDecimals;
		final String coma;

		/**
		 * minDecimals comes from the range spread over numValues. Example: 0 to 1 over 10 values
		 * gives precision 0.1 and 1 decimal. In the degenerate case it comes from maxValue's
		 * magnitude instead: 0.003 gives ceil(2.52)=3. Both paths cap it at 11.
		 */
		public NumberFormatter(Double minValue, Double maxValue, int numValues, boolean comaSeparated) {
			double minPrecision;
			int maxNumberOfDecimals = 11;

			// Degenerate case
			if (maxValue - minValue < 1e-10) {
				minDecimals = (int) Math.min(maxNumberOfDecimals, Math.max(0, Math.ceil(-Math.log10(Math.abs(maxValue)))));
			} else {
				minPrecision = (maxValue - minValue) / numValues;
				if (minPrecision == 0) {
					minDecimals = 0;
				} else {
					minDecimals = (int) Math.min(maxNumberOfDecimals, Math.max(0, Math.ceil(-Math.log10(minPrecision))));
				}
			}
			coma = comaSeparated ? "," : "";
		}

		public NumberFormatter(Double minValue, Double maxValue, int numValues) {
			this(minValue, maxValue, numValues, false);
		}

		/**
		 * Example: 0.0000012 with minDecimals 7 gives numDigits 7−5−1=1. The pattern becomes
		 * "0.0E0", and the output is "1.2e-6".
		 */
		public String format(Double x) {
			double abs = Math.abs(x);
			// With comaSeparated, the pattern becomes e.g. "%,.2f", adding thousands grouping.
			String defaultFormat = String.format(Locale.US, "%" +coma+"." + minDecimals + "f", x);
			if (abs == 0) return "0";
			if (abs < 0.00001) {
				final int numDigits = (int) Math.max(0, minDecimals - Math.floor(-Math.log10(abs)) - 1);
				final String format = minDecimals > 1 ? "0." + StringUtils.repeat("0", numDigits) + "E0" : "0E0";
				return new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.US)).format(x).toLowerCase();
			} else if (minDecimals > 0) {
				return defaultFormat;
			} else if (abs >= 10000) {
				return formatWithDecimalPrefix(x);
			} else {
				return defaultFormat;
			}
		}

		/**
		 * The format method only calls this for values of at least 10000, so exp is at least 1.
		 * Example: 45000 gives exp 1 and "45k"; 1234567 gives exp 2 and "1.2M". Past the last
		 * prefix, the suffix is "e+" plus three times exp.
		 */
		public static String formatWithDecimalPrefix(Double x) {
			boolean negative = x < 0;
			if (negative) x = -x;
			String prefixes = "kMGTPEZYRQ";
			int exp = (int) Math.floor(Math.log10(x) / 3);
			double value = x / Math.pow(1000.0, exp);
			String format = (negative ? "-" : "") + "%.1f%s";
			if (value >= 10) {
				format = (negative ? "-" : "") + "%.0f%s";
			}
			// Use e+x when prefixes overflow
			return String.format(Locale.US, format, value, exp <= prefixes.length() ? prefixes.charAt(exp - 1) : "e+" + (exp * 3));
		}
	}

	private PivotTableUtils() {
	}
	
	
	
	
	

}
