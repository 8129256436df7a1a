/*
 * Detects French-style numbers, with space thousands separators and a comma decimal mark, scoring
 * 0.25 for a match; it has no numeric reading of its own.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.utils.FastSafePatternMatcher;

public class FrenchDoubleMeaning extends AbstractAnumMeaning {
	/**
	 * Each thousands group must end in exactly one space, so "1 234 567,89" matches but "1  234"
	 * does not.
	 */
	private final static FastSafePatternMatcher MATCHER = new FastSafePatternMatcher("[+-]?([0-9]{1,3} ([0-9]{3} )*)?[0-9]+($|,[0-9]+)");
	

	@Override
	public double detects(String v) {
		if(v == null) return 0;
		
		// this is very expensive, and therefore we do this only if we find a digit first
		boolean foundDigit = false;
		for(int i = 0; i < v.length(); i++) {
			if(Character.isDigit(v.charAt(i))) {
				foundDigit = true; 
				break;
			}
		}
		if (!foundDigit) {
			if(v.equals("NaN") || v.equals("Infinity") || v.equals("-Infinity")) {
				return 0.25;
			} else {
				return 0;
			}
		}
		
		if(MATCHER.matches(v)) {
			int spaceCount = 0;
			boolean hasComma = false;
			for(int i = 0; i < v.length(); i++) {
				char c = v.charAt(i);
				hasComma |= c == ',';
				spaceCount += c == ' ' ? 1 : 0;
			}
			// Without a comma, more than ten space separators scores 0 even when the pattern
			// matches.
			return !hasComma && spaceCount > 10 ? 0 : 0.25;
		}
		
		return 0;
	}

}
