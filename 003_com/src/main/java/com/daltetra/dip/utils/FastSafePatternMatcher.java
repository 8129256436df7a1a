package com.daltetra.dip.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compiled pattern that can be shared between threads: each thread reuses its own Matcher
 * instead of allocating one per match.
 */
public class FastSafePatternMatcher {
    private final ThreadLocal<Matcher> matcher;

    public FastSafePatternMatcher(String regex) {
        this(Pattern.compile(regex));
    }

    public FastSafePatternMatcher(Pattern pattern) {
        this.matcher = ThreadLocal.withInitial(() -> pattern.matcher(""));
    }

    /** The matcher of this thread, reset on the input; valid until the next call on this thread */
    public Matcher getMatcher(CharSequence input) {
        return matcher.get().reset(input);
    }

    public boolean matches(CharSequence input) {
        return getMatcher(input).matches();
    }

    public boolean find(CharSequence input) {
        return getMatcher(input).find();
    }
}
