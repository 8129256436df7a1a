/*
 * Enumerates the three ways a text value can be matched, each with a translated display label.
 * Labels come from the TranslationService bean fetched through SpringUtils, falling back to an
 * English default text. forName parses parameter values case-insensitively, and the two choice
 * arrays list the lowercase parameter values and their English labels in declaration order.
 */
package com.daltetra.dip.shaker.text;

import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;

public enum StringMatchingMode implements Labelled {

    /**
     * Each constant's plain getLabel asks for the English label, so it still goes through the
     * translation lookup.
     */
    FULL_STRING {
        @Override
        public String getLabel() {
            return getLabel("en");
        }

        @Override
        public String getLabel(String language) {
            return translate(language, "SHAKER.TEXT.MATCHING_MODE.COMPLETE", "Complete value");
        }
    }, 
    SUBSTRING {
        @Override
        public String getLabel() {
            return getLabel("en");
        }

        @Override
        public String getLabel(String language) {
            return translate(language, "SHAKER.TEXT.MATCHING_MODE.SUBSTRING", "Substring");
        }
    }, 
    PATTERN {
        @Override
        public String getLabel() {
            return getLabel("en");
        }

        @Override
        public String getLabel(String language) {
            return translate(language, "SHAKER.TEXT.MATCHING_MODE.REGEX", "Regular expression");
        }
    };

    public static final String PARAM_KEY = "mode";

    /**
     * The name is uppercased before valueOf, so "Pattern" gives PATTERN; an unknown name becomes
     * an error listing the accepted values.
     */
    public static StringMatchingMode forName(String mode) {
        try {
            return valueOf(mode.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw ErrorContext.iaef("Unknown String matching mode: %s - Expected 'full_string', 'substring' or 'pattern'", mode);
        }
    }

    /**
     * Only null selects the default; any other string goes through forName and can still fail.
     */
    public static StringMatchingMode forName(String mode, StringMatchingMode defaultValue) {
        if (mode == null) {
            return defaultValue;
        }
        return forName(mode);
    }

    public static String[] getChoiceValues() {
        return new String[] {
                "full_string",
                "substring",
                "pattern"
        };
    }

    public static String[] getChoiceLabels() {
        return new String[] {
                "Complete value",
                "Substring", 
                "Regular expression",
        };
    }

    /**
     * Fetches the bean on every call, so labels need a running Spring context.
     */
    private static String translate(String lang, String id, String defaultValue) {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        return ts.translateNoContext(lang, id, defaultValue);
    }
}
