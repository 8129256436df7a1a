/*
 * Token that matches one of a fixed set of literal words: it builds an escaped regex alternation
 * from them and accepts a sentence only when it equals one of them exactly.
 */
package com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ExactMatching extends Token {

	final List<String> words;


	public ExactMatching(char letter) {
		super(4);
		words = Collections.singletonList(String.valueOf(letter));
	}

	public ExactMatching(String word) {
		super(4);
		words = Collections.singletonList(word);
	}

	/**
	 * Drops duplicates but keeps first-seen order, so ["a","b","a"] becomes ["a","b"].
	 */
	public ExactMatching(final List<String> words) {
		super(4);
		final List<String> noDuplicateString = new ArrayList<>();
		for (final String word : words) {
			if (!noDuplicateString.contains(word)) {
				noDuplicateString.add(word);
			}
		}
		this.words = noDuplicateString;
	}

	@Override
	public String toRegex() {
		if (words.size() == 1) {
			return TokenBuilder.betterEscape(words.get(0));
		}
		final List<String> quotedWords = new ArrayList<>();
		for (final String word : words) {
			quotedWords.add(TokenBuilder.betterEscape(word));
		}
		String regex = "(?:";
		regex += StringUtils.join(quotedWords, "|");
		regex += ")";
		return regex;
	}

	@Override
	boolean compatible(final String sentence) {
		// Uses whole-string equality through List.contains, not a regex or substring test.
		return words.contains(sentence);
	}

}
