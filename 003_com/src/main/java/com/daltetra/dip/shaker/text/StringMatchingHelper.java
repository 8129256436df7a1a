/*
 * Matches text against a value normalized once at construction, applying the same normalization
 * mode to each text before an exact, regex or substring test chosen by the matching mode.
 */
package com.daltetra.dip.shaker.text;

import java.util.regex.Pattern;

public class StringMatchingHelper {
	private String value;
	private Pattern pattern;
	private StringMatchingMode matchingMode;
	private StringNormalizationMode normalizationMode;
	
	public StringMatchingHelper(String value, StringMatchingMode matchingMode, StringNormalizationMode normalizationMode) {
		if (matchingMode == StringMatchingMode.PATTERN) {
			// Normalization runs on the pattern source itself, so it also alters the regex syntax.
			pattern = Pattern.compile(normalizationMode.apply(value));
		} else {
			this.value = normalizationMode.apply(value);
		}		
		this.matchingMode = matchingMode;
		this.normalizationMode = normalizationMode;
	}
	
	public boolean matches(String text) {
		text = normalizationMode.apply(text);
		switch(matchingMode) {
		case FULL_STRING:
			return text.equals(value);
		case PATTERN:
			// find succeeds on a match anywhere in the text; matching the whole text needs ^ and $
			// in the pattern.
			return pattern.matcher(text).find();
		case SUBSTRING:
			return text.indexOf(value) >= 0;
		default:
			throw new Error("unreachable");
		}
	}
}
