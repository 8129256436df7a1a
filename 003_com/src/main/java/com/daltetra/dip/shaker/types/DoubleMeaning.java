/*
 * Detects plain floating-point numbers and parses them with Double.parseDouble, scoring 0.25 for a
 * match and 0 otherwise; a digit scan guards the costlier regex.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.utils.FastSafePatternMatcher;

public class DoubleMeaning extends AbstractDoubleMeaning {
	private final static FastSafePatternMatcher MATCHER = new FastSafePatternMatcher(DKUDoubles.FLOATING_POINT_PATTERN);


	@Override
	public double doubleValue(String val) {
		try {
			return Double.parseDouble(val);
		} catch(Exception e) {
			return Double.NaN;
		}
	}

	@Override
	public double detects(String v) {
		if (v == null) return 0;
		
		// this is very expensive, and therefore we do this only if we find a digit first
		boolean foundDigit = false;
		for (int i = 0; i < v.length(); i++) {
			if (Character.isDigit(v.charAt(i))) {
				foundDigit = true;
				break;
			}
		}
		if (!foundDigit) {
			// Without digits, only these three special tokens, which Double.parseDouble accepts,
			// can be numbers, so they score like a match.
			if (!"NaN".equals(v) && !"Infinity".equals(v) && !"-Infinity".equals(v)) {
			return 0;
			} else {
				return 0.25;
			}
		}
		if (MATCHER.matches(v)) {
			return 0.25;
		}
		
		return 0;
	}

}
