/*
 * Prepares join-key values for fuzzy comparison by applying the text transformations enabled in a
 * NormaliseDesc. Geopoint values are rewritten as WKT, string values go through the enabled steps
 * in a fixed order (Unicode normalisation, lowercasing, salutation removal, then tokenising with
 * optional stop-word removal, sorting and stemming), and values of any other type come back
 * unchanged. The TextSimplifier is created once in the constructor, and only when stop-word
 * removal, sorting or stemming is requested. Every later apply call relies on it being present in
 * exactly that case.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.processors.expr.TextSimplifier;
import com.daltetra.dip.shaker.processors.expr.TokenizedText;
import com.daltetra.dip.shaker.text.StringNormalizer;
import com.daltetra.dip.shaker.types.GeoPoint;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class TextNormaliser {
    /**
     * Entries are lowercased once here, so lookups must lowercase the word too; that makes "DR",
     * "dr" and "Dr" all match.
     */
    private static final Set<String> SALUTATIONS = Stream.of("Miss", "Mistress", "Madam", "Lady", "Ms", "Mister", "Sir", "M", "Mr", "Lord", "Doctor", "Dr", "Mx")
            .map(String::toLowerCase).collect(Collectors.toSet());

    /**
     * Left null when no simplifier option is enabled; apply only dereferences it under the same
     * requireSimplifierProcessing condition.
     */
    private TextSimplifier simplifier;
    private final FuzzyJoinRecipePayloadParams.NormaliseDesc normaliseDesc;

    public static boolean isSalutation(String word) {
        return word != null && SALUTATIONS.contains(word.toLowerCase());
    }

    public TextNormaliser(FuzzyJoinRecipePayloadParams.NormaliseDesc normaliseDesc) {
        this.normaliseDesc = normaliseDesc;

        if (!requireSimplifierProcessing())
            // the simplifier is only built when one of its options is enabled
            return;

        try {
            // Any failure is logged and rethrown as IllegalStateException, so a normaliser never
            // exists without the simplifier it needs.
            simplifier = new TextSimplifier(makeTextSimplifierParameter());
        } catch (Exception e) {
            logger.error("Couldn't initialize text simplifier: " + e);
            throw new IllegalStateException("Couldn't initialize text simplifier", e);
        }
    }

    public String apply(String joinValue) {
        return apply(joinValue, Type.STRING);
    }

    /**
     * A null value returns null before any type handling, so callers can pass missing keys
     * straight through.
     */
    public String apply(String joinValue, Type type) {
        if (joinValue == null) {
            return null;
        }
        if (type == Type.GEOPOINT) {
            joinValue = GeoPoint.convert(joinValue).toWKT();
        } else if (type == Type.STRING) {
            if (normaliseDesc.unicodeCasting) {
                joinValue = StringNormalizer.normalize(joinValue);
            }

            if (normaliseDesc.caseInsensitive) {
                joinValue = joinValue.toLowerCase();
            }

            // Runs after lowercasing when both are enabled; the word test is case-insensitive
            // either way.
            if (normaliseDesc.clearSalutations) {
                joinValue = removeSalutations(joinValue);
            }

            // normaliseText on its own still tokenises and rebuilds the value with single spaces
            // between tokens, without calling the simplifier.
            if (normaliseDesc.normaliseText || requireSimplifierProcessing()) {
                TokenizedText tokenized = new TokenizedText(joinValue);
                if (requireSimplifierProcessing()) {
                    simplifier.simplify(tokenized);
                }

                joinValue = tokenized.toString(" ");
            }
        }

        return joinValue;
    }

    /**
     * This single test decides both whether the simplifier is built and whether it is run, which
     * keeps the two in step.
     */
    private boolean requireSimplifierProcessing() {
        return normaliseDesc.clearStopWords || normaliseDesc.sortAlphabetically || normaliseDesc.transformToStem;
    }

    private TextSimplifier.Parameter makeTextSimplifierParameter() {
        TextSimplifier.Parameter params = new TextSimplifier.Parameter();
        params.sortAlphabetically = normaliseDesc.sortAlphabetically;
        params.clearStopWords = normaliseDesc.clearStopWords;
        params.language = normaliseDesc.language;
        params.stem = normaliseDesc.transformToStem;
        params.language = normaliseDesc.language;
        params.normalize = false; // it's already handled by direct algos
        return params;
    }

    /**
     * Splits on single spaces and keeps every word that is not a salutation, case-insensitively;
     * "Dr John Smith" becomes "John Smith". Empty tokens from repeated spaces are not salutations
     * and are kept.
     */
    private String removeSalutations(String joinValue) {
        StringBuilder newJoinValue = new StringBuilder();
        for (String word : joinValue.split(" ")) {
            if (!SALUTATIONS.contains(word.toLowerCase())) {
                newJoinValue.append(word).append(" ");
            }
        }
        // Drops the trailing space added after the last kept word; if every word was removed, the
        // result is the empty string.
        if (newJoinValue.length() > 0) {
            newJoinValue = new StringBuilder(newJoinValue.substring(0, newJoinValue.length() - 1));
        }
        return newJoinValue.toString();
    }

    private static final Logger logger = Logger.getLogger("dku.recipe.fuzzyjoin.textnormaliser");

}
