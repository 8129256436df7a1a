package com.daltetra.dip.naming;

import com.daltetra.dip.shaker.text.StringNormalizer;

import cz.jirutka.unidecode.Unidecode;

import fr.free.nrw.jakaroma.Jakaroma;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class ASCIITransliterator {

    public static String transliterateToASCII(String text, boolean asLowercase) {
        // Blank input, including null, comes back unchanged, so callers that pass null get null
        // back.
        if (StringUtils.isBlank(text)) {
            return text;
        }

        // English variables names must use only Latin characters. Japanese/Chinese
        // variables must be transliterated to Latin.
        // We use two different transliterators: 1/ Jakaroma when the text contains kanji
        // (Chinese included) and 2/ 'unidecode' for everything else
        if (containsKanji(text)) {
          // Jakaroma takes the whole string once any ideograph is found, so kana and Latin in the
          // same text also go through it rather than unidecode.
          text = new Jakaroma().convert(text, true, false);
        } else {
          text = unidecode.decode(text);
        }

        // un-accent the Latin script
        text = StringNormalizer.normalize(text);

        if (asLowercase) {
            text = text.toLowerCase(Locale.ENGLISH);
        }

        return text;
    }

    // this is a method for variable names available inside Python without the need for square brackets
    public static String transliterateToASCIIAlphanumAndUnderscore(String text, String defaultIfImpossible) {
        return transliterateToASCIIAlphanumAndUnderscore(text, false, defaultIfImpossible);
    }

    public static String transliterateToASCIIAlphanumAndUnderscore(String text, boolean asLowercase, String defaultIfImpossible) {
        if (StringUtils.isBlank(text)) {
            // The default is returned before any transliteration, so whitespace-only input never
            // becomes a run of underscores.
            return defaultIfImpossible;
        }

        text = transliterateToASCII(text, asLowercase);

        // replace everything which isn't a Latin character, a number, or an underscore
        text = text.replaceAll("[^A-Za-z0-9_]", "_");

        // if resulting string is empty or contains only underscore (which may happen from only non Alphanumeric strings)
        if (text.matches("^_*$")) {
            return defaultIfImpossible;
        }

        return text;
    }

    public static String transliterateToASCIIVariableName(String text, String defaultIfImpossible) {
        // first remove special and foreign characters

        String variableName = transliterateToASCIIAlphanumAndUnderscore(text, defaultIfImpossible);

        // then add a prefix if it starts with a digit
        if (variableName.length() > 0 && Character.isDigit(variableName.charAt(0))) {
            // Example: "1st col" becomes "1st_col" and then "v1st_col". A returned default that
            // starts with a digit gets the prefix as well.
            variableName = "v" + variableName;
        }

        return variableName;
    }

    /**
     * Only the basic CJK Unified Ideographs block counts. Extension blocks live outside the BMP
     * and arrive here as surrogate chars, so they never match.
     */
    private static boolean isKanji(char c) {
       return Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS;
    }

    private static boolean containsKanji(String s) {
      for (char c : s.toCharArray()) {
          if (isKanji(c)) {
              return true;
          }
      }
      return false;
    }

    private static Unidecode unidecode = Unidecode.toAscii();
}
