/*
 * Scores a value as an email address: 0.7 when it is 3 to 150 characters long, holds exactly one @
 * and passes the address pattern, otherwise 0.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.utils.FastSafePatternMatcher;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Email extends AbstractAnumMeaning {

	/**
	 * The domain part needs no dot, so a@b passes.
	 */
	private final static String mailRegexp = "^[a-z'A-Z0-9_+.\\-]+@[a-zA-Z0-9\\-.]+$";
	private final static Pattern mailPattern = Pattern.compile(mailRegexp);

	private static final FastSafePatternMatcher m1 = new FastSafePatternMatcher(mailPattern);
	
	@Override
	public double detects(String v) {
		if (v == null || v.length() < 3 || v.length() > 150) {
			return 0;
		} else {
			// OPTIMIZATION is to start with a simple and rapid string test
			if (StringUtils.countMatches(v, "@") != 1) {
				return 0;
			}
			
			if (m1.matches(v)) {
				return 0.7;
			}
		}
		return 0;
	}
}
