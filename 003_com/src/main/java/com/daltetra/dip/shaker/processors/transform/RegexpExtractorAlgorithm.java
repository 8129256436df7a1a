package com.daltetra.dip.shaker.processors.transform;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the groups of a regular expression from a text. The values come in the order of the
 * output columns: named groups, then unnamed groups, then (when asked) whether the text matched.
 * With extractAllOccurrences each group value is the JSON array of its value in every match.
 */
public class RegexpExtractorAlgorithm {

    private static final Pattern NAMED_GROUP = Pattern.compile("(?<!\\\\)\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");
    private static final Pattern NON_CAPTURING_GROUP = Pattern.compile("(?<!\\\\)\\(\\?[a-zA-Z-]*:");
    private static final Pattern LOOK_AROUND = Pattern.compile("(?<!\\\\)\\(\\?<?[=!]");

    private final boolean foundCol;
    private final boolean extractAllOccurrences;
    private final Pattern pattern;
    private final List<String> namedGroupNames = new ArrayList<>();
    /** Group numbers of the named groups then of the unnamed ones, in output order */
    private final List<Integer> outputGroups = new ArrayList<>();
    private int unnamedGroupCount;

    public RegexpExtractorAlgorithm(boolean foundCol, boolean extractAllOccurrences, String pattern) {
        this.foundCol = foundCol;
        this.extractAllOccurrences = extractAllOccurrences;
        this.pattern = Pattern.compile(pattern);
        List<Integer> named = new ArrayList<>();
        List<Integer> unnamed = new ArrayList<>();
        int group = 0;
        boolean inClass = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\') {
                i++;
            } else if (inClass) {
                inClass = c != ']';
            } else if (c == '[') {
                inClass = true;
            } else if (c == '(') {
                if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '?') {
                    Matcher m = NAMED_GROUP.matcher(pattern).region(i, pattern.length());
                    if (m.lookingAt()) {
                        named.add(++group);
                        namedGroupNames.add(m.group(1));
                    }
                } else {
                    unnamed.add(++group);
                }
            }
        }
        unnamedGroupCount = unnamed.size();
        outputGroups.addAll(named);
        outputGroups.addAll(unnamed);
    }

    public static boolean hasNamedGroups(String pattern) {
        return NAMED_GROUP.matcher(pattern).find();
    }

    public static boolean hasNonCapturingGroups(String pattern) {
        return NON_CAPTURING_GROUP.matcher(pattern).find();
    }

    public static boolean hasLookAroundExpressions(String pattern) {
        return LOOK_AROUND.matcher(pattern).find();
    }

    public List<String> getNamedGroupNames() {
        return namedGroupNames;
    }

    public int getUnnamedGroupCount() {
        return unnamedGroupCount;
    }

    /** A null value stands for a group that did not match, or for any output of a null text */
    public List<Object> process(String v) {
        List<Object> values = new ArrayList<>();
        if (v == null) {
            for (int i = 0; i < outputGroups.size() + (foundCol ? 1 : 0); i++) {
                values.add(null);
            }
            return values;
        }
        Matcher m = pattern.matcher(v);
        boolean found;
        if (extractAllOccurrences) {
            List<JsonArray> arrays = new ArrayList<>();
            outputGroups.forEach(g -> arrays.add(new JsonArray()));
            found = false;
            while (m.find()) {
                found = true;
                for (int i = 0; i < outputGroups.size(); i++) {
                    arrays.get(i).add(m.group(outputGroups.get(i)));
                }
            }
            values.addAll(arrays);
        } else {
            found = m.find();
            for (int group : outputGroups) {
                values.add(found ? m.group(group) : null);
            }
        }
        if (foundCol) {
            values.add(found);
        }
        return values;
    }
}
