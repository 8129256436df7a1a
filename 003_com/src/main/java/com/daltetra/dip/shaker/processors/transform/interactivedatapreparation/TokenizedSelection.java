/*
 * Splits a selected string, and the text before and after it, into words and gives each word a set
 * of candidate regex tokens. It then enumerates combinations of those tokens as extracting
 * patterns of one requested complexity. The constructor tokenizes the three parts once, puts a
 * start anchor word at the front of the before part and an end anchor word at the back of the
 * after part. The generate methods only read these lists. Context patterns are grown outward from
 * the selection by generateTokenPatterns. Loose patterns use word tokens for the selection,
 * precise patterns a character-level run-length pattern, and the union pattern an exact match of
 * several raw selections.
 */
package com.daltetra.dip.shaker.processors.transform.interactivedatapreparation;

import com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token.Anything;
import com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token.ExactMatching;
import com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token.QuantifiedToken;
import com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token.SimpleToken;
import com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token.Token;
import com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token.TokenBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class TokenizedSelection {

	/**
	 * One builder serves every instance and the static helpers, and the whole-word class tokens it
	 * returns come from its static list.
	 */
	static TokenBuilder builder = new TokenBuilder();

	/**
	 * Kept so the precise and union patterns can work from the untouched selection text rather
	 * than its word list.
	 */
	InteractiveExtractor.Selection rawSelection;
	/**
	 * Each list holds Words in reading order; once the constructor has run, before starts with the
	 * start anchor and after ends with the end anchor.
	 */
	List<Word> before, selection, after;

	/**
	 * Counts pieces from split, separators included: "a b c d e" gives nine pieces and is
	 * collapsed to its bounds.
	 */
	static final int SELECTION_MAX_SIZE = 8;

	TokenizedSelection(InteractiveExtractor.Selection sel) {
		rawSelection = sel;
		before = stringToWords(sel.before, false);
		selection = stringToWords(sel.selection, true);
		after = stringToWords(sel.after, false);

		// The anchors carry only the tokens ^ and $ with complexity 1, and isWildcard is false for
		// them.
		Word startOfSentence = new Word("", Collections.singletonList(new SimpleToken("^", 1)));
		Word endOfSentence = new Word("", Collections.singletonList(new SimpleToken("$", 1)));

		before.add(0, startOfSentence);
		after.add(endOfSentence);
	}

	static class Word {
		String value;
		List<Token> tokens;
		Word(String strWord, List<Token> tokens) {
			this.value = strWord;
			this.tokens = tokens;
		}

		/**
		 * True only for the filler words of a collapsed selection; a word from build always has
		 * several tokens, and the anchors hold a SimpleToken that is not Anything.
		 */
		boolean isWildcard() {
			return tokens.size() == 1 && tokens.get(0) instanceof Anything;
		}
	}

	public List<ExtractingPattern> generateLooseSelectionExtractingPatterns(int complexity) {
		List<ExtractingPattern> extractingPatterns = new ArrayList<>();
		List<TokenPattern> selectionPatterns = new ArrayList<>();

		// Four per word is the highest complexity build gives any single token, so this bounds the
		// selection complexities worth enumerating.
		int selectionComplexityMax = selection.size() * 4;

		// Bare lazy and greedy wildcards are offered as selections of their own, besides the
		// word-based ones.
		selectionPatterns.add(new TokenPattern(new Anything(true)));
		selectionPatterns.add(new TokenPattern(new Anything(false)));


		//Creating selections
		for (int selectionComplexity = 0; selectionComplexity <= selectionComplexityMax; selectionComplexity++) {
			// useAllWords keeps only patterns with one token per selection word.
			selectionPatterns.addAll(generateTokenPatterns(selectionComplexity, selection, true, true));
		}


		// Creating all extracting patterns
		for (int beforeComplexity = 0; beforeComplexity <= complexity; beforeComplexity++) {
			// afterComplexity is capped so that before and after together never exceed the
			// requested complexity.
			for (int afterComplexity = 0; afterComplexity + beforeComplexity <= complexity; afterComplexity++) {
				List<TokenPattern> beforePatterns =  new ArrayList<>(generateTokenPatterns(beforeComplexity, before, true, false));
				List<TokenPattern> afterPatterns =  new ArrayList<>(generateTokenPatterns(afterComplexity, after, false, false));

				// When a side has no pattern at this complexity, an empty zero-cost token stands
				// in, so the selection patterns are still combined with nothing on that side.
				if (beforePatterns.size() == 0) {
					beforePatterns.add(new TokenPattern(new SimpleToken("", 0)));
				}
				if (afterPatterns.size() == 0) {
					afterPatterns.add(new TokenPattern(new SimpleToken("", 0)));
				}

				for (TokenPattern beforePattern : beforePatterns) {
					for (TokenPattern selectionPattern : selectionPatterns) {
						for (TokenPattern afterPattern : afterPatterns) {
							ExtractingPattern newPattern = new ExtractingPattern(beforePattern, selectionPattern, afterPattern);
							// Only combinations whose overall score equals the request are kept,
							// so one call returns a single complexity level.
							if (newPattern.score == complexity) {
								extractingPatterns.add(newPattern);
							}
						}						
					}					
				}
			}
		}

		return extractingPatterns;
	}

	public List<ExtractingPattern> generatePreciseSelectionExtractingPatterns(int complexity) {
		List<TokenPattern> selectionPatterns = new ArrayList<>();
		List<ExtractingPattern> extractingPatterns = new ArrayList<>();
		// Built from the raw text, so a long selection is not collapsed here; "abc1" becomes the
		// tokens [a-z]{3} and [0-9].
		List<QuantifiedToken> preciseTokenSelection = builder.buildPrecise(rawSelection.selection);
		TokenPattern preciseSelectionPattern = new TokenPattern(preciseTokenSelection);
		selectionPatterns.add(preciseSelectionPattern);

		for (int beforeComplexity = 0; beforeComplexity <= complexity - preciseSelectionPattern.getComplexity(); beforeComplexity++) {
			for (int afterComplexity = 0; afterComplexity + beforeComplexity <= complexity - preciseSelectionPattern.getComplexity(); afterComplexity++) {

				List<TokenPattern> beforePatterns = generateTokenPatterns(beforeComplexity, before, true, false);
				List<TokenPattern> afterPatterns = generateTokenPatterns(afterComplexity, after, false, false);

				for (TokenPattern beforePattern : beforePatterns) {
					for (TokenPattern selectionPattern : selectionPatterns) {
						for (TokenPattern afterPattern : afterPatterns) {
							ExtractingPattern newPattern = new ExtractingPattern(beforePattern, selectionPattern, afterPattern);
							if (newPattern.score == complexity) {
								extractingPatterns.add(newPattern);
							}
						}
					}					
				}
			}
		}

		return extractingPatterns;
	}

	/**
	 * Returns one pattern whose selection token exactly matches any of the given raw selections,
	 * with before and after patterns built with no tokens.
	 */
	public static List<ExtractingPattern> generateUnionSelectionExtractingPattern(List<TokenizedSelection> TSelections) {
		List<String> sentences = new ArrayList<>();
		
		for (TokenizedSelection tSelection : TSelections) {
			// The raw text is used since long selections are collapsed to their bounds in the word list
			sentences.add(tSelection.rawSelection.selection);
		}
		
		Token unionToken = new ExactMatching(sentences);
		TokenPattern selectionUnionPattern = new TokenPattern(unionToken);
		TokenPattern beforePattern = new TokenPattern();
		TokenPattern afterPattern = new TokenPattern();
		
		return Collections.singletonList(new ExtractingPattern(beforePattern, selectionUnionPattern, afterPattern));
	}

	/**
	 * Returns a fresh ArrayList, which the constructor needs because it inserts the anchor words
	 * into it.
	 */
	static List<Word> stringToWords(String sentence, boolean isSelection) {
		// Splitting
		List<String> strWords = split(sentence);
		// Tokenizing
		List<Word> words = new ArrayList<>();

		// If the selection is too big, we select it via its bounds so that we don't explode the memory when enumerating the complexity
		if (isSelection && strWords.size() > SELECTION_MAX_SIZE) {
			logger.debug("too many words for selection : " + strWords.size());
			String firstWord = strWords.get(0);
			String lastWord = strWords.get(strWords.size() - 1);
			words.add(new Word(firstWord, builder.build(firstWord)));
			// Two wildcard words stand for the middle: a ten-piece selection becomes first word,
			// lazy wildcard, greedy wildcard and last word, four words in all.
			words.add(new Word("", Collections.singletonList((Token) new Anything(true))));
			words.add(new Word("", Collections.singletonList((Token) new Anything(false))));
			words.add(new Word(lastWord, builder.build(lastWord)));
			return words;
		}

		for (String strWord : strWords) {
			words.add(new Word(strWord, builder.build(strWord)));
		}
		return words;
	}

	/**
	 * Every separator character becomes a word of its own, and runs of other characters stay
	 * whole: "ab, c" gives "ab", ",", " ", "c". Empty input gives an empty list.
	 */
	static List<String> split(String sentence) {
		String separators = " ,.;:'\"/-_<>!?@#$%^&*`~§[]{}()\\";
		char[] charSentence = sentence.toCharArray();
		List<String> splits = new ArrayList<>();

		if (charSentence.length == 0) {
			return splits;
		}

		StringBuilder currentWord = new StringBuilder();
		for (char letter : charSentence) {
			if (separators.contains(Character.toString(letter))) {
				if (currentWord.length() > 0) {
					splits.add(currentWord.toString());
				}
				splits.add(Character.toString(letter));
				currentWord = new StringBuilder();
			} else {
				currentWord.append(letter);
			}
		}

		if (currentWord.length() > 0) {
			splits.add(currentWord.toString());
		}

		return splits;
	}	

	/**
	 * For the before side the words are reversed, so enumeration starts at the word next to the
	 * selection and grows leftward. The tokens of each resulting pattern are then reversed back
	 * into reading order.
	 */
	static List<TokenPattern> generateTokenPatterns(int targetComplexity, List<Word> words, boolean toTheLeft, boolean useAllWords) {
		List<Word> wordsCopied = new ArrayList<>(words);
		if (toTheLeft) {
			Collections.reverse(wordsCopied);
		}
		List<TokenPattern> tokenPatterns = generateTokenPatternsOfComplexity(targetComplexity, wordsCopied, useAllWords);
		if (toTheLeft) {
			List<TokenPattern> reorderedTokenPatterns = new ArrayList<>();

			for (TokenPattern tokenPattern: tokenPatterns) {
				List<Token> reorderedTokens = new ArrayList<>(tokenPattern.tokens);
				Collections.reverse(reorderedTokens);

				reorderedTokenPatterns.add(new TokenPattern(reorderedTokens));
			}
			tokenPatterns = reorderedTokenPatterns;
		}
		return tokenPatterns;
	}

	/**
	 * Starts from single-token candidates for the first word. After each word it collects the
	 * candidates of exactly the target complexity and extends the survivors with every token of
	 * the next word. The result mixes patterns covering one, two or more leading words, unless
	 * useAllWords restricts it to full-length ones. An empty word list gives an empty result.
	 */
	static List<TokenPattern> generateTokenPatternsOfComplexity(int targetComplexity, List<Word> words, boolean useAllWords) {
		if (words.size() == 0) {
			return Collections.emptyList();
		}
		List<TokenPattern> candidates = new ArrayList<>();
		// -1 turns off the token-count check in selectCandidates.
		int numberOfTokens = -1;
		if (useAllWords) {
			numberOfTokens = words.size();
		}
		for (Token token : words.get(0).tokens) {
			candidates.add(new TokenPattern(Lists.newArrayList(token)));
		}
		List<TokenPattern> selected = new ArrayList<>(selectCandidates(candidates, targetComplexity, numberOfTokens));
		candidates = cleanCandidates(candidates, targetComplexity, words.get(0).isWildcard());

		for (Word word : words.subList(1, words.size())) {
			List<TokenPattern> newCandidates = new ArrayList<>();
			for (TokenPattern candidateTokenPattern : candidates) {
				for (Token token : word.tokens) {
					newCandidates.add(candidateTokenPattern.join(token));
				}
			}
			selected.addAll(selectCandidates(newCandidates, targetComplexity, numberOfTokens));
			candidates = cleanCandidates(newCandidates, targetComplexity, word.isWildcard());
		}

		return selected;
	}

	/**
	 * Candidates already above the target complexity are dropped too, so they are not extended
	 * further.
	 */
	static List<TokenPattern> cleanCandidates(List<TokenPattern> candidates, int targetComplexity, boolean wildcardWord) {
		List<TokenPattern> remainingCandidate = new ArrayList<>();
		for (TokenPattern candidate : candidates) {
			// Candidates ending in a wildcard are extended only after a word that is a bare wildcard,
			// as in a long selection collapsed to its bounds. Otherwise the wildcards of each word,
			// which cost nothing, would multiply the candidates.
			if (candidate.getComplexity() > targetComplexity || (candidate.endsWithAnything() && !wildcardWord)) {
				continue;
			}
			remainingCandidate.add(candidate);
		}
		return remainingCandidate;
	}

	/**
	 * A candidate is kept only when its complexity equals the target and, if numberOfTokens is
	 * positive, its token count matches.
	 */
	static List<TokenPattern> selectCandidates(List<TokenPattern> candidates, int targetComplexity, int numberOfTokens) {
		List<TokenPattern> selectedCandidates = new ArrayList<>();
		for (TokenPattern candidate : candidates) {
			// Candidates with endsWithAnything() true are never selected.
			if ((numberOfTokens > 0 && candidate.tokens.size() != numberOfTokens) 
					|| candidate.endsWithAnything() 
					|| candidate.getComplexity() != targetComplexity) {
				continue;
			}
			selectedCandidates.add(candidate);
		}
		return selectedCandidates;
	}

	private static final Logger logger = DKULogger.getLogger("dku.shaker.idp");	
}
