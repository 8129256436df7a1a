/*
 * A token whose regex string is used verbatim, with whatever complexity it is given.
 */
package com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token;

public class SimpleToken extends Token {

	final String regex;
	final int complexity;

	public SimpleToken(String regex, int complexity) {
		super(complexity);
		this.regex = regex;
		this.complexity = complexity;
	}

	@Override public String toRegex() {
		return regex;
	}

	/**
	 * Checks one character against the anchored whole-string regex of Token.compatible.
	 */
	public boolean compatible(char letter) {
		return compatible(Character.toString(letter));
	}
}
