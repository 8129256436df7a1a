/*
 * Turns text into candidate tokens in two ways. build gives a whole word its escaped literal, both
 * wildcards and every word class it matches. buildPrecise maps each character to a character class
 * and merges runs of the same class into counted tokens. Both use Token.compatible to test
 * matches, and betterEscape makes literal text safe to embed in a regex.
 */
package com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import org.python.google.common.collect.Lists;

public class TokenBuilder {
	/**
	 * "Paris" matches [a-zA-Z0-9_]+, [a-zA-Z]+, [A-Z][a-z]+, [\p{L}\p{N}\pP]+, \p{L}+ and
	 * \p{Lu}\p{Ll}+, but not [a-z]+ or [A-Z]+.
	 */
	static final List<SimpleToken> WHOLE_WORD_TOKENS = Lists.newArrayList(
			new SimpleToken("\\pP", 2),
			new SimpleToken("[a-zA-Z0-9_]+", 2),
			new SimpleToken("[a-z]+", 3),
			new SimpleToken("[A-Z]+", 3),
			new SimpleToken("[0-9]+", 3),
			new SimpleToken("[a-zA-Z]+", 3),
			new SimpleToken("[A-Z][a-z]+", 3),
			new SimpleToken("[\\p{L}\\p{N}\\pP]+", 3),
			new SimpleToken("\\p{Ll}+", 4),
			new SimpleToken("\\p{Lu}+", 4),
			new SimpleToken("\\p{N}+", 4),
			new SimpleToken("\\p{L}+", 4),
			new SimpleToken("\\p{Lu}\\p{Ll}+", 4)
			);

	/**
	 * Order matters because buildCharToken takes the first match: ASCII classes win over the
	 * Unicode ones, so 'a' gives [a-z] while 'é' falls through to \p{Ll}.
	 */
	static final List<QuantifiedToken> CHAR_TOKENS = Lists.newArrayList(
			new QuantifiedToken("[A-Z]", 1, 1),
			new QuantifiedToken("[a-z]", 1, 1),
			new QuantifiedToken("[0-9]", 1, 1),
			new QuantifiedToken("\\pP", 1, 1),
			new QuantifiedToken("\\p{Lu}", 2, 1),
			new QuantifiedToken("\\p{Ll}", 2, 1),
			new QuantifiedToken("\\p{N}", 2, 1)
			);
	public static final int MEAN_TOKEN_COMPLEXITY = 4;

	QuantifiedToken buildCharToken(char letter) {
		for (QuantifiedToken token : CHAR_TOKENS) {
			if (token.compatible(letter)) {
				return token;
			}
		}
		// Any other character, such as a space, becomes its escaped literal with complexity 2.
		return new QuantifiedToken(betterEscape(Character.toString(letter)), 2, 1);
	}

	// Precise
	public List<QuantifiedToken> buildPrecise(String sentence) {
		// A stack makes the last token easy to replace as a run grows: "abc1" pushes [a-z],
		// replaces it with counts 2 then 3, then pushes [0-9].
		Stack<QuantifiedToken> tokens = new Stack<>();
		if (sentence.length() == 0) {
			return tokens;
		}

		char[] characters = sentence.toCharArray();

		for (char letter : characters) {
			QuantifiedToken newToken = buildCharToken(letter);
			if (tokens.size() == 0) {
				tokens.add(newToken);
			} else if (newToken.regex.equals(tokens.peek().regex)) {
				int newQuantifier = tokens.peek().quantifier + 1;
				tokens.push(tokens.pop().withQuantifier(newQuantifier));
			} else {
				tokens.add(newToken);
			}
		}
		return tokens;
	}

	// Non precise
	public List<Token> build(String word) {
		List<Token> tokens = new ArrayList<>();
		// The literal word costs MEAN_TOKEN_COMPLEXITY, while the two wildcards that follow cost
		// nothing.
		tokens.add(new SimpleToken(betterEscape(word), MEAN_TOKEN_COMPLEXITY));
		tokens.add(new Anything(true));
		tokens.add(new Anything(false));
		for (Token token : WHOLE_WORD_TOKENS) {
			if (token.compatible(word)) {
				tokens.add(token);
			}
		}
		return tokens;
	}

	public static final Pattern REGEX_ESCAPE = Pattern.compile("[-\\[\\]{}()*+?.,^$\\\\|#\\s]");
	
	static String betterEscape(String sentence){
		// Puts a backslash before each listed metacharacter, comma, hash or whitespace character:
		// "a.b" becomes "a\.b".
		return REGEX_ESCAPE.matcher(sentence).replaceAll("\\\\$0");
	}

}
