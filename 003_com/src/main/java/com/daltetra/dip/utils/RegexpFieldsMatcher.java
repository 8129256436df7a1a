package com.daltetra.dip.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a line into named fields with a regular expression built step by step: parts to match,
 * and parts to capture into a column. With autoAddSpace, the parts are separated by spaces.
 */
public class RegexpFieldsMatcher {
    private final boolean autoAddSpace;
    private final StringBuilder regex = new StringBuilder("^");
    private final List<String> columnNames = new ArrayList<>();
    private final List<Integer> columnGroups = new ArrayList<>();
    private int groups;
    private boolean first = true;
    private Pattern pattern;

    public RegexpFieldsMatcher(boolean autoAddSpace) {
        this.autoAddSpace = autoAddSpace;
    }

    private static int groupCount(String pattern) {
        return Pattern.compile(pattern).matcher("").groupCount();
    }

    private void append(String part) {
        if (autoAddSpace && !first) {
            regex.append("\\s+");
        }
        first = false;
        regex.append(part);
    }

    /** A part that is matched but not kept */
    public void match(String pattern) {
        append("(?:" + pattern + ")");
        groups += groupCount(pattern);
    }

    /** A part kept whole in the column */
    public void capture(String column, String pattern) {
        append("(" + pattern + ")");
        columnNames.add(column);
        columnGroups.add(groups + 1);
        groups += 1 + groupCount(pattern);
    }

    /** A part whose first group is kept in the column */
    public void customCapture(String column, String pattern) {
        if (groupCount(pattern) < 1) {
            throw ErrorContext.iaef("Pattern of column %s has no group to capture: %s", column, pattern);
        }
        append("(?:" + pattern + ")");
        columnNames.add(column);
        columnGroups.add(groups + 1);
        groups += groupCount(pattern);
    }

    public void compile() {
        pattern = Pattern.compile(regex.toString());
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    /** The values of the columns, or null if the line does not match */
    public List<String> exec(String line) {
        Matcher m = pattern.matcher(line);
        if (!m.lookingAt()) {
            return null;
        }
        List<String> ret = new ArrayList<>(columnGroups.size());
        for (int g : columnGroups) {
            ret.add(m.group(g));
        }
        return ret;
    }
}
