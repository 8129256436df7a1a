/*
 * Recognises and converts longitude strings. convert first tries a signed six-digit integer read
 * as thousandths of a degree. It then tries a decimal or hex float with an optional degree sign
 * and E/W suffix. It returns NaN when nothing fits or the value leaves -180..180. detects runs the
 * same two tests but returns a confidence score, highest when a direction letter is present.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.utils.FastSafePatternMatcher;

import java.util.regex.Pattern;

public class Longitude extends AbstractDoubleMeaning {

	
	@Override
	public double doubleValue(String v) {
		if (v == null) {
			return Double.NaN;	
		} else {
			return convert(v);	
		}
	}

	 /**
	  * Follows the floating-point literal grammar, with the degree sign and direction letter
	  * allowed only at the very end.
	  */
	 private static final String fastLongitudeRegexp =
		    "[\\x00-\\x20]*" +  // Optional leading "whitespace"
		    "[+-]?" + // Optional sign character
		    "(" +
		        "((" +
		            "(\\p{Digit}+)(\\.)?(\\p{Digit}+)?" +
		            "([eE][+-]?(\\p{Digit}+))?" + ")|(\\.(\\p{Digit}+)" +
		            "([eE][+-]?(\\p{Digit}+))?)|(" +
		            "(((0[xX](\\p{XDigit}+)(\\.)?)|" +
		            "(0[xX](\\p{XDigit}+)?(\\.)(\\p{XDigit}+)))" +
		            "[pP][+-]?(\\p{Digit}+))" +
		        "))" +
		     ")" +
		    "[\\x00-\\x20]*" +  // Optional trailing "whitespace"
		    "[°]?[EW]?";         // followed by the direction E or W
		
	 private static final Pattern fastLongitudePattern = Pattern.compile(fastLongitudeRegexp);
	 /**
	  * Strips the trailing degree sign and direction letter so Double.parseDouble sees only the
	  * number.
	  */
	 private static final Pattern removeEnd = Pattern.compile("°?[WE]?$");
	 
	// Extension for 6 digit int values
    private static final String intMilliRegexp =
    	    "[\\x00-\\x20]*" +  // Optional leading "whitespace"
    	    "[+-]" + // sign character must be present
    	    "([0-9]{6})";
	private static final Pattern intMilliPattern = Pattern.compile(intMilliRegexp);

    static FastSafePatternMatcher m1 = new FastSafePatternMatcher(fastLongitudePattern);
    static FastSafePatternMatcher m2 = new FastSafePatternMatcher(intMilliPattern);
	
	public static double convert(String s) {
		// Integer case
		if (m2.matches(s)) {
			// Example: -074000 parses to -74000, giving -74.0; an out-of-range value falls through
			// to the decimal test.
			int n = Integer.parseInt(s.trim().replace("+", ""));
			double out = n / 1000.0;
			if (out <= 180.0 && out >= -180.0) {
				return out;
			}
		}

		// Double case
		if (m1.matches(s)) {
			boolean negative = false;
			// W makes the result negative, so 12.5°W returns -12.5; E leaves it positive.
			if (s.endsWith("W")) {
				negative = true;
			}
			double d;
			try {
				d = Double.parseDouble(removeEnd.matcher(s).replaceAll(""));
				
				if (!(d >= -180 && d <= 180)) {
					return Double.NaN;
				}
			} catch (Exception e) {
				return Double.NaN;
			}
			return negative ? -d : d;
		}
		
		return Double.NaN;
	}

	@Override
	public double detects(String val) {
		if (val == null) {
			return 0;
		}

		// Integer case
		if (m2.matches(val)) {
			int n = Integer.parseInt(val.trim().replace("+", ""));
			double out = n / 1000.0;
			if (out <= 180.0 && out >= -180.0) {
				return 0.6;
			}
		}
		
		// Double case
		else if (m1.matches(val)) {
			double d;
			try {
				d = Double.parseDouble(removeEnd.matcher(val).replaceAll(""));

				if (!(d >= -180 && d <= 180)) {
					return 0;
				}
				
				if (val.endsWith("W") || val.endsWith("E")) {
					return 0.9;
				} else if (val.contains("°")) {
					return 0.6;
				}  else if (!val.contains(".")) {
					// too likely to be another number
					return 0.01;
				}
				// This is a plain decimal with a dot but no degree sign or direction letter.
				return 0.15;
			} catch (NumberFormatException n) {
				return 0;
			}			
		}
		
		return 0;
	}

}
