package com.daltetra.dip.shaker.types;

import com.daltetra.dip.utils.FastSafePatternMatcher;

import java.util.regex.Pattern;

/**
 * A browser or client User-Agent string: product tokens "name/version", optionally with comments in
 * parentheses, e.g. "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0".
 */
public class UserAgent extends AbstractAnumMeaning {

	private static final Pattern pattern = Pattern.compile("[A-Za-z][\\w.!+\\-]*/[\\w.+\\-]+(\\s+(\\([^)]*\\)|[A-Za-z][\\w.!+\\-]*(/[\\w.+\\-]+)?))*");
	private static final FastSafePatternMatcher m1 = new FastSafePatternMatcher(pattern);

	@Override
	public double detects(String v) {
		if (v == null || v.length() < 5 || v.indexOf('/') < 0 || !m1.matches(v)) return 0;
		if (v.startsWith("Mozilla/") || v.startsWith("Opera/")) return 0.9;
		// A lone "name/version" is also a path or a fraction, so it needs a comment to count much.
		return v.contains("(") ? 0.5 : 0.05;
	}
}
