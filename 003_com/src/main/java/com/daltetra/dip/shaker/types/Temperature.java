package com.daltetra.dip.shaker.types;

import com.daltetra.dip.utils.FastSafePatternMatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A temperature written with its unit, e.g. "21.5°C", "70 °F" or "-3C". The value is the number
 * as written, in its own unit.
 */
public class Temperature extends AbstractDoubleMeaning {

	private static final Pattern pattern = Pattern.compile("\\s*([+-]?(?:\\d+\\.?\\d*|\\.\\d+))\\s*(°\\s*[CFcf]?|[CFcf])\\s*");
	private static final FastSafePatternMatcher m1 = new FastSafePatternMatcher(pattern);

	@Override
	public double doubleValue(String v) {
		if (v == null) return Double.NaN;
		Matcher m = m1.getMatcher(v);
		return m.matches() ? Double.parseDouble(m.group(1)) : Double.NaN;
	}

	@Override
	public double detects(String v) {
		if (v == null) return 0;
		Matcher m = m1.getMatcher(v);
		if (!m.matches()) return 0;
		return m.group(2).startsWith("°") ? 0.9 : 0.4;
	}
}
