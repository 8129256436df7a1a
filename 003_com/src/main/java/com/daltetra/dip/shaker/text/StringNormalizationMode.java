/*
 * Enumerates how text is normalized before comparison, with translated labels and forName parsing
 * that work as in StringMatchingMode. apply performs the transformation; the meaning detectors in
 * the types package apply it to each tested value, and ValueMappingUDMDetector also applies it to
 * its reference values, so both sides compare in the same form.
 */
package com.daltetra.dip.shaker.text;

import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;

public enum StringNormalizationMode implements Labelled {

    EXACT {
        @Override
        public String getLabel() {
            return getLabel("en");
        }

        @Override
        public String getLabel(String language) {
            return translate(language, "SHAKER.TEXT.NORMALIZATION.EXACT", "Exact (no transformation)");
        }
    }, 
    LOWERCASE {
        @Override
        public String getLabel() {
            return getLabel("en");
        }

        @Override
        public String getLabel(String language) {
            return translate(language, "SHAKER.TEXT.NORMALIZATION.LOWERCASE", "Ignore case");
        }
    }, 
    NORMALIZED {
        @Override
        public String getLabel() {
            return getLabel("en");
        }

        @Override
        public String getLabel(String language) {
            return translate(language, "SHAKER.TEXT.NORMALIZATION.NORMALIZED", "Normalize (ignore accents)");
        }
    };

    public static final String PARAM_KEY = "normalization";

    public static StringNormalizationMode forName(String mode) {
        try {
            return valueOf(mode.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw ErrorContext.iaef("Unknown String normalization mode: %s - Expected 'exact', 'lowercase' or 'normalized'", mode);
        }
    }

    public static StringNormalizationMode forName(String mode, StringNormalizationMode defaultValue) {
        if (mode == null) {
            return defaultValue;
        }
        return forName(mode);
    }

    /**
     * EXACT returns the input unchanged, even null; the other two call toLowerCase and so need a
     * non-null input, which is why the detectors check for null first.
     */
    public String apply(String in) {
        switch(this) {
            case EXACT: return in;
            case LOWERCASE: return in.toLowerCase();
            // Lowercasing comes before StringNormalizer, so "ABC" and "abc" give the same result
            // in this mode.
            case NORMALIZED: return StringNormalizer.normalize(in.toLowerCase());
            // The switch covers all three constants, so this branch is reached only if a constant
            // is added without a case.
            default: throw new Error("Unreachable");
        }
    }

    private static String translate(String lang, String id, String defaultValue) {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        return ts.translateNoContext(lang, id, defaultValue);
    }

}
