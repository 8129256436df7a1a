package com.daltetra.dip.shaker.types;

/**
 * A JSON array. Detection only looks at the enclosing brackets: callers parse the value and handle
 * a parse failure themselves.
 */
public class JSONArrayMeaning extends AbstractAnumMeaning {

	@Override
	public double detects(String v) {
		if (v == null) return 0;
		String s = v.trim();
		return s.length() >= 2 && s.charAt(0) == '[' && s.charAt(s.length() - 1) == ']' ? 0.8 : 0;
	}
}
