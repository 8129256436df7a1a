/*
 * Holds the help text, parameters and form fields for text simplification, and forwards the actual
 * work to TextSimplifierAlgorithm. withParams declares the option checkboxes and an optional
 * language choice. Callers that pass operationSelector also get fields for how the resulting
 * tokens are stored. An instance is built from a Parameter and applies the algorithm to
 * TokenizedText through simplify. Labels are looked up through the TranslationService bean, with
 * the English wording passed as the default value.
 */
package com.daltetra.dip.shaker.processors.expr;

import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.transform.TextSimplifierAlgorithm;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.util.ParamDesc;

public class TextSimplifier {
    /**
     * Returns fixed English help text; unlike the field labels, it is not passed through
     * translation.
     */
    public static String getHelp() {
        String text = "* Normalize text: transform to lowercase, remove punctuation & accents and perform Unicode NFD normalization (Café -> cafe)\n" +
                "* Stem words: transform each word into its 'stem', i.e. its grammatical root. For example, 'grammatical' is transformed to 'grammat'. This transformation is language-specific and requires you to enter the language of your column.\n" +
                "* Clear stop words: remove so-called 'stop words' (the, I, a, of, ...). This transformation is language-specific and requires you to enter the language of your column.\n" +
                "* Sort words alphabetically: sorts all words of the text. For example, 'the small dog' is transformed to 'dog small the'. This allows you to match together strings that are written with the same words in a different order.\n";
        return text;
    }

    /**
     * Adds the token storage operation and a column prefix to the algorithm's own settings.
     * validate accepts any combination, so missing values are not rejected at this level.
     */
    public static class Parameter extends TextSimplifierAlgorithm.Parameter implements StepParams {
        private static final long serialVersionUID = 1L;
        public OperationType operation;
        public String prefix;

        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    /**
     * Language identifiers for the language select, passed as both the stored values and the
     * displayed labels. The help text ties this choice to stemming and stop-word removal.
     */
    static String[] choices = new String[]{
            "afrikaans", "albanian", "arabic", "armenian", "basque", "bengali", "bulgarian", "catalan", "chinese", "chinese_traditional", "croatian", "czech", "danish", "dutch",
            "dutch_2021", "english", "english_2021", "estonian", "finnish", "french", "french_2021", "german", "german_2021", "greek", "gujarati", "hebrew", "hindi", "hungarian",
            "icelandic", "indonesian", "irish", "italian", "italian_2021", "japanese", "kannada", "korean", "latvian", "lithuanian", "luxembourgish", "macedonian", "malayalam",
            "marathi", "nepali", "norwegian", "persian", "polish", "portuguese", "portuguese_2021", "romanian", "russian", "sanskrit", "serbian", "sinhala", "slovak", "slovenian",
            "spanish", "spanish_2021", "swedish", "tagalog", "tamil", "tatar", "telugu", "thai", "turkish", "ukrainian", "urdu", "vietnamese", "yoruba"
    };

    /**
     * Created once in the constructor; every simplify call is forwarded to it.
     */
    private final TextSimplifierAlgorithm tsa;

    /**
     * The language field is marked not mandatory. With operationSelector false, the operation and
     * prefix fields are left out entirely.
     */
    public static void withParams(String language, ProcessorDesc pd, boolean operationSelector) {
        TranslationService sts = SpringUtils.getBean(TranslationService.class);
        pd.withBool("normalize", sts.translateNoContext(language, "SHAKER.PROCESSOR.TextSimplifier.DESCRIPTION.NORMALIZE", "Normalize text"));
        pd.withBool("stem", sts.translateNoContext(language, "SHAKER.PROCESSOR.TextSimplifier.DESCRIPTION.STEM", "Stem words"));
        pd.withBool("clearStopWords", sts.translateNoContext(language, "SHAKER.PROCESSOR.TextSimplifier.DESCRIPTION.CLEAR_STOP_WORDS", "Clear stop words"));
        pd.withBool("sortAlphabetically", sts.translateNoContext(language, "SHAKER.PROCESSOR.TextSimplifier.DESCRIPTION.SORT_ALPHABETICALLY", "Sort words alphabetically"));
        pd.withParam(ParamDesc.advancedSelect("language", sts.translateNoContext(language, "SHAKER.PROCESSOR.TextSimplifier.DESCRIPTION.LANGUAGE", "Language"), "Language of the text (used with stemming & stop words)", choices, choices).withMandatory(false));
        if (operationSelector){
            // The operation defaults to TO_JSON, and the prefix field is declared mandatory
            // alongside it.
            pd.withParam(ParamDesc.advancedSelect("operation", sts.translateNoContext(language, "SHAKER.PROCESSOR.TextSimplifier.DESCRIPTION.OPERATION", "Operation"), "Storage of tokens", OperationType.class, language).withDefaultValue(OperationType.TO_JSON));
            pd.withMandSParam("prefix", sts.translateNoContext(language, "SHAKER.PROCESSOR.TextSimplifier.DESCRIPTION.PREFIX", "Prefix of columns (unfold)"));
        }
    }


    /**
     * How tokens are stored: as JSON, as one row per token, or as one column per token. Each
     * constant's no-argument getLabel returns its label for 'en'.
     */
    public enum OperationType implements Labelled {
        TO_JSON {
            @Override
            public String getLabel() {
                return getLabel("en");
            }

            @Override
            public String getLabel(String language) {
                return translate(language, "SHAKER.PROCESSOR.TextSimplifier.OperationType.TO_JSON", "Convert to JSON");
            }
        },
        FOLD {
            @Override
            public String getLabel() {
                return getLabel("en");
            }

            @Override
            public String getLabel(String language) {
                return translate(language, "SHAKER.PROCESSOR.TextSimplifier.OperationType.FOLD", "One row per token");
            }
        },
        SPLIT {
            @Override
            public String getLabel() {
                return getLabel("en");
            }

            @Override
            public String getLabel(String language) {
                return translate(language, "SHAKER.PROCESSOR.TextSimplifier.OperationType.SPLIT", "One column per token");
            }
        }
    }

    /**
     * Any exception raised while building the algorithm propagates to the caller.
     */
    public TextSimplifier(Parameter params) throws Exception {
        tsa = new TextSimplifierAlgorithm(params);
    }

    public void simplify(TokenizedText tokenized) {
        tsa.simplify(tokenized);
    }

    /**
     * Looks up the TranslationService bean on every call instead of keeping a reference.
     */
    private static String translate(String lang, String id, String defaultValue) {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        return ts.translateNoContext(lang, id, defaultValue);
    }


}
