package com.daltetra.dip.shaker.text;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * Removes accents and other combining marks, so that "Été" gives "Ete". Case is kept.
 */
public class StringNormalizer {

    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}+");

    public static String normalize(String in) {
        return COMBINING_MARKS.matcher(Normalizer.normalize(in, Normalizer.Form.NFD)).replaceAll("");
    }

    private static final Pattern PUNCTUATION = Pattern.compile("\\p{P}+");

    /** Removes punctuation characters, so that "a.b-c!" gives "abc". */
    public static String removePunct(String in) {
        return PUNCTUATION.matcher(in).replaceAll("");
    }
}
