package com.daltetra.dip.shaker.processors.transform.interactivedatapreparation;

import com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.InteractiveExtractor.ExtractionPosition;
import com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression that extracts a part of a sentence: the text before it, the extracted
 * part in the first capturing group, and the text after it. Built from token patterns (the score
 * is then their total complexity, lower being simpler) or given as is. A regex without a group
 * extracts whole matches.
 */
public class ExtractingPattern {
    final String regex;
    final int score;
    private Pattern compiled;

    public ExtractingPattern(String regex) {
        this.regex = regex;
        this.score = 0;
    }

    public ExtractingPattern(TokenPattern before, TokenPattern selection, TokenPattern after) {
        this.regex = toRegex(before) + "(" + toRegex(selection) + ")" + toRegex(after);
        this.score = before.getComplexity() + selection.getComplexity() + after.getComplexity();
    }

    private static String toRegex(TokenPattern pattern) {
        StringBuilder sb = new StringBuilder();
        for (Token token : pattern.tokens) {
            sb.append(token.toRegex());
        }
        return sb.toString();
    }

    /** Common kinds of values, proposed whatever the selections. */
    static List<ExtractingPattern> getCustomPatterns() {
        List<ExtractingPattern> ret = new ArrayList<>();
        ret.add(new ExtractingPattern("([a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,})"));
        ret.add(new ExtractingPattern("(https?://[^\\s]+)"));
        ret.add(new ExtractingPattern("((?:[0-9]{1,3}\\.){3}[0-9]{1,3})"));
        ret.add(new ExtractingPattern("(-?[0-9]+(?:[.,][0-9]+)?)"));
        return ret;
    }

    public String toRegex() {
        return regex;
    }

    /** The positions of the non-empty extracted parts found in the sentence, in order. */
    public List<ExtractionPosition> extract(String sentence) {
        if (compiled == null) {
            compiled = Pattern.compile(regex);
        }
        List<ExtractionPosition> ret = new ArrayList<>();
        Matcher m = compiled.matcher(sentence);
        int group = m.groupCount() >= 1 ? 1 : 0;
        while (m.find()) {
            if (m.start(group) >= 0 && m.end(group) > m.start(group)) {
                ret.add(new ExtractionPosition(m.start(group), m.end(group)));
            }
        }
        return ret;
    }
}
