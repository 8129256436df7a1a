/*
 * Base of all tokens: holds a complexity and checks whether a whole string matches the token's
 * regex.
 */
package com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token;

import com.daltetra.dip.utils.ImmutableValueObject;

import java.util.regex.Pattern;

public abstract class Token extends ImmutableValueObject {
	public final int complexity;
	/**
	 * Compiled on the first compatible call and cached; transient keeps it out of Java
	 * serialization.
	 */
	transient Pattern compiledRegex = null;
		
	protected Token(int complexity) {
		this.complexity = complexity;
	}

	public abstract String toRegex();

	boolean compatible(String sentence) {
		if (compiledRegex == null) {
			// With ^ and $ added, find succeeds only when the regex covers the whole string, not
			// just a part of it.
			compiledRegex = Pattern.compile("^" + toRegex() + "$");
		}
		return compiledRegex.matcher(sentence).find();
	}

}
