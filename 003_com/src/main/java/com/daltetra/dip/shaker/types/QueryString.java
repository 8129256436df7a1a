/*
 * Scores 0.7 when a value contains = and matches a character set of letters, digits, percent, =,
 * &, +, dot, hyphen, underscore and slash; otherwise 0.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.utils.FastSafePatternMatcher;

import java.util.regex.Pattern;

public class QueryString extends AbstractAnumMeaning {
	
	private static final Pattern pattern = Pattern.compile("[A-Za-z0-9%=&\\+\\.\\-_/]*");
	
	private static FastSafePatternMatcher m1 = new FastSafePatternMatcher(pattern);

    @Override
    public double detects(String val) {
    	if (val == null) return 0;
        if (m1.matches(val) && val.contains("=") ) {
            return 0.7;
        } else {
            return 0;
        }	
	}

}
