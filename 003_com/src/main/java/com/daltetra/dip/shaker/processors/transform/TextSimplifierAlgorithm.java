package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.shaker.processors.expr.TokenizedText;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.tartarus.snowball.SnowballStemmer;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Simplifies tokenized text: normalizes it, removes the stop words of its language, stems the
 * words and sorts them, each step as the parameters ask and in that order. Stop words and the
 * stemmer are loaded once, when it is built.
 */
public class TextSimplifierAlgorithm {

    public static class Parameter implements Serializable {
        private static final long serialVersionUID = 1L;
        public boolean normalize;
        public boolean stem;
        public boolean clearStopWords;
        public boolean sortAlphabetically;
        /** e.g. "english", or "english_2021" for the 2021 stop words of the same language */
        public String language;

        /** The language without its stop words revision, as the stemmers are named */
        public String getLanguage() {
            return StringUtils.removeEnd(language, "_2021");
        }
    }

    private final Parameter params;
    private Set<String> stopWords;
    private SnowballStemmer stemmer;

    public TextSimplifierAlgorithm(Parameter params) throws Exception {
        this.params = params;
        if (params.clearStopWords) {
            String content = DKUtils.getResourceFileContentUTF8("com/daltetra/dip/shaker/processors/expr/stopwords_" + params.language + ".txt");
            stopWords = new HashSet<>();
            for (String s : content.split("\n")) {
                stopWords.add(s.toLowerCase());
            }
        }
        if (params.stem) {
            // An unknown language fails here with ClassNotFoundException
            Class<?> stemClass = Class.forName("com.daltetra.dss.shadelib.org.tartarus.snowball.ext." + StringUtils.capitalize(params.getLanguage()) + "Stemmer");
            stemmer = (SnowballStemmer) stemClass.getDeclaredConstructor().newInstance();
        }
    }

    public void simplify(TokenizedText tokenized) {
        if (params.normalize) {
            tokenized.normalize();
        }
        if (stopWords != null) {
            tokenized.clearStopWords(stopWords);
        }
        if (stemmer != null) {
            tokenized.stem(stemmer);
        }
        if (params.sortAlphabetically) {
            tokenized.alphaSort();
        }
    }
}
