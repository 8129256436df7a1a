/*
 * A token repeated a fixed number of times, as buildPrecise makes for runs of characters of the
 * same class.
 */
package com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token;

public class QuantifiedToken extends SimpleToken {
	final int quantifier;

	public QuantifiedToken(String regex, int complexity, int quantifier) {
		super(regex, complexity);
		this.quantifier = quantifier;
	}
	
	/**
	 * Keeps regex and complexity, so a longer run costs no more than a single character.
	 */
	QuantifiedToken withQuantifier(int newQuantifier) {
		return new QuantifiedToken(regex, complexity, newQuantifier);
	}

	@Override
	public String toRegex() {
		// A count of 1 gives the bare regex; otherwise [a-z] with count 3 gives [a-z]{3}.
		if (quantifier == 1) {
			return regex;
		} else {
			return regex + "{" + quantifier + "}";
		}
	}
}
