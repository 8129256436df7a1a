package com.daltetra.dip.shaker.types;

import com.daltetra.dip.utils.FastSafePatternMatcher;

import java.util.regex.Pattern;

/**
 * An absolute URL: a scheme, "://" and a non-empty rest without spaces. Web schemes score higher.
 */
public class URL extends AbstractAnumMeaning {

	private static final Pattern pattern = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.\\-]*)://[^\\s/?#]+\\S*");
	private static final FastSafePatternMatcher m1 = new FastSafePatternMatcher(pattern);

	@Override
	public double detects(String v) {
		// OPTIMIZATION is to start with a simple and rapid string test
		if (v == null || !v.contains("://") || !m1.matches(v)) return 0;
		String lower = v.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://") ? 0.8 : 0.4;
	}
}
