/*
 * Splits text into tokens with a regular expression chosen by the split mechanism, recording each
 * token's offsets and the text between it and the next token as its delimiter.
 * tokenizeWithInferredMechanism tokenizes by word first, then checks the named-entity annotations
 * in the answers against token boundaries; if any annotation starts or ends inside a token, it
 * re-tokenizes the whole text one character per token.
 */
package com.daltetra.dip.labeling.text;

import com.daltetra.dip.labeling.BaseLabelingAnswer;
import com.daltetra.dip.labeling.Label;
import com.daltetra.dip.labeling.entityextraction.NamedEntity;
import com.daltetra.dip.labeling.text.TokenizationParam.TokenizationSplitMechanism;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Simple heuristic based tokenization. At present, only regexp has been implemented,
 * but it could be extended to handle other cases.
 */
public class SimpleTokenizer implements Tokenizer {
    /**
     * Set once in the constructor; getPattern uses it to pick the regex.
     */
    private final TokenizationSplitMechanism splitMechanism;

    public SimpleTokenizer(TokenizationSplitMechanism splitMechanism) {
        this.splitMechanism = splitMechanism;
    }

    public List<Token> tokenize(String text) {
        // Null or empty text yields an immutable empty list.
        if (Strings.isNullOrEmpty(text)) {
            return Collections.emptyList();
        }

        List<Token> tokens = new ArrayList<>();
        Matcher matcher = getPattern().matcher(text);
        // find returns non-overlapping matches from left to right, so tokens come out in ascending
        // offset order; text no match covers (whitespace, or line terminators for CHARACTER)
        // belongs to no token.
        while (matcher.find()) {
            tokens.add(new Token(matcher.start(), matcher.end(), matcher.group(0)));
        }

        // With WHITESPACE, "Hi, you" gives "Hi"[0,2), ","[2,3) and "you"[4,7), with delimiters "",
        // " " and "".
        for (int i = 0; i < tokens.size(); i++) {
            Token currToken = tokens.get(i);
            boolean isLastToken = i == tokens.size() - 1;
            if (isLastToken) {
                // Text after the last token, such as trailing whitespace, is in no delimiter.
                currToken.delimiter = "";
            } else {
                Token nextToken = tokens.get(i+1);
                currToken.delimiter = text.substring(currToken.endIndex, nextToken.beginningIndex);
            }
        }

        return tokens;
    }

    @Override
    public List<Token> tokenizeWithInferredMechanism(String text, List<? extends BaseLabelingAnswer> answers) {
        List<Token> tokens = tokenize(text);

        // With CHARACTER the tokens are returned unchecked.
        if (splitMechanism == TokenizationSplitMechanism.WHITESPACE) {
            // Offsets are boxed as Long so lookups by the annotations' offsets match by equals; a
            // boxed Integer never equals a Long.
            Set<Long> tokenBeginningIndices = tokens.stream().map(t -> (long) t.beginningIndex).collect(Collectors.toSet());
            Set<Long> tokenEndIndices = tokens.stream().map(t -> (long) t.endIndex).collect(Collectors.toSet());

            for (BaseLabelingAnswer answer : answers) {
                // Every answer's label must be a NamedEntityExtractionLabel; any other label type
                // throws ClassCastException.
                for (NamedEntity annotation : ((Label.NamedEntityExtractionLabel) answer.label).annotations) {
                    // For "New York" the tokens start at {0,4} and end at {3,8}: an annotation
                    // [0,8) passes, while [0,2) fails because 2 is no token end.
                    if (!tokenBeginningIndices.contains(annotation.beginningIndex) ||
                            !tokenEndIndices.contains(annotation.endIndex)) {
                        Tokenizer tokenizer = new SimpleTokenizer(TokenizationSplitMechanism.CHARACTER);
                        // The first mismatch returns at once, and the remaining answers are not
                        // checked.
                        return tokenizer.tokenize(text);
                    }
                }
            }
        }

        return tokens;
    }

    private Pattern getPattern() {
        // A null mechanism makes this switch throw NullPointerException.
        switch (splitMechanism) {
            case CHARACTER:
                // "." matches any single character except line terminators.
                return Pattern.compile(".");
            case WHITESPACE:
                // Matches a run of letters or digits, or a single character that is neither a
                // letter, a digit nor whitespace, so "a1-b" gives "a1", "-" and "b".
                return Pattern.compile("\\p{LD}+|[^\\p{LD}\\s]");
            default:
                throw new IllegalArgumentException("Unknown engine: " + splitMechanism);
        }
    }
}
