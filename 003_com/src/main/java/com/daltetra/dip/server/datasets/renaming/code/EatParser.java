/*
 * Consumes the text a subclass pattern finds at the start of input and passes it through
 * unchanged. matches must run first, because getMatch and getReplacement read group 0 of the
 * matcher it leaves.
 */
package com.daltetra.dip.server.datasets.renaming.code;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EatParser implements RegexParser {

    private final Pattern pattern;
    protected Matcher matcher;

    public EatParser() {
        // getPattern runs during superclass construction, before any subclass fields are set, so
        // it must not use them.
        this.pattern = Pattern.compile(getPattern(), Pattern.DOTALL);
    }

    public abstract String getPattern();

    @Override
    public boolean matches(String input) {
        matcher = pattern.matcher(input);
        return matcher.find();
    }

    @Override
    public String getMatch() {
        return matcher.group(0);
    }

    @Override
    public String getReplacement() {
        return getMatch();
    }

    @Override
    public int datasetReferences() {
        return 0;
    }
}
