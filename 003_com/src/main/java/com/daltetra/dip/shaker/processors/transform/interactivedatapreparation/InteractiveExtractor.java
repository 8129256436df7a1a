/*
 * Proposes regular expressions that pull the user's selected substrings out of example sentences,
 * and reports how each proposal fares on those sentences. guess() tokenizes every Selection, then
 * adds four categories, each possibly empty, to an ExtractorResponse in a fixed order: library
 * patterns, loose patterns around the selection, precise patterns on the selection, and union
 * patterns. Each candidate list passes through filterPatterns, which scores it against the
 * selections and the excluded sentences. The response then drops regexes shown by an earlier
 * category, sorts by score, and turns each pattern into a Proposition holding per-sentence
 * extraction positions.
 */
package com.daltetra.dip.shaker.processors.transform.interactivedatapreparation;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class InteractiveExtractor {

    /**
     * A complexity-stepping generator stops climbing once it holds at least this many patterns,
     * and library patterns are cut to this count.
     */
    static final int MAX_PROPOSITION_PER_CATEGORY = 3;
    /**
     * Added to four times a selection's token count to give the highest complexity level tried.
     */
    static final int MAX_COMPLEXITY_BEFORE_AFTER = 30;
    /**
     * A single selection producing this many loose patterns at one complexity level aborts loose
     * generation.
     */
    static final int PATTERN_GENERATION_LIMIT = 500;
    static final int PRECISE_PATTERN_GENERATION_LIMIT = 50;
    /**
     * Share of the achievable filter score that a pattern must reach to be kept.
     */
    static final float MATCHING_RATIO_FOR_CLEANING = 0.7f;
    /**
     * Caps both the sentences kept in a response and the extraction lists stored per Proposition.
     */
    static final int NB_MAX_SENTENCE_IN_RESPONSE = 300;

    public static class ExtractionPosition extends ImmutableValueObject {
        public final int start, end;

        public ExtractionPosition(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Outcome of one regex over the response sentences: nbOK counts sentences with at least one
     * extraction and nbNOK counts those with none.
     */
    public static class Proposition {
        public final String regex;
        public final String category;
        public int nbOK = 0;
        public int nbNOK = 0;
        public List<List<ExtractionPosition>> extractions = new ArrayList<>();

        public Proposition(ExtractingPattern pattern, List<String> sentences, String category) {
            regex = pattern.toRegex();
            this.category = category;
            for (String sentence : sentences) {
                List<ExtractionPosition> extracts = pattern.extract(sentence);
                // Positions are stored for the first 300 sentences only, but every sentence is
                // counted in nbOK or nbNOK.
                if(extractions.size() < InteractiveExtractor.NB_MAX_SENTENCE_IN_RESPONSE)
                    extractions.add(extracts);
                if (extracts.size() > 0)
                    nbOK++;
                else
                    nbNOK++;
            }
        }
    }

    public static class ExtractorResponse {
        public static class PropositionCategory {
            static final int NB_MAX_PATTERNS_RESPONSE = 5;

            public PropositionCategory(String name, List<ExtractingPattern> patterns, List<String> sentences) {
                this.name = name;
                // Only the first five patterns become propositions, and addCategory has already
                // sorted them.
                if(patterns.size() > NB_MAX_PATTERNS_RESPONSE) {
                    patterns = patterns.subList(0, NB_MAX_PATTERNS_RESPONSE);
                }
                for (ExtractingPattern pattern : patterns) {
                    propositions.add(new Proposition(pattern, sentences, name));
                }
            }

            public String name;
            public List<Proposition> propositions = new ArrayList<>();
        }

        public final List<String> sentences;
        public List<PropositionCategory> categories = new ArrayList<>();
        public String customRegexError = "";

        public ExtractorResponse(List<String> sentences) {
            // Lists of 300 or more sentences are cut to their first 300 through a subList view of
            // the caller's list.
            if(sentences.size() >= InteractiveExtractor.NB_MAX_SENTENCE_IN_RESPONSE) {
                this.sentences = sentences.subList(0, InteractiveExtractor.NB_MAX_SENTENCE_IN_RESPONSE);
            } else {
                this.sentences = sentences;
            }
        }

        /**
         * Seeds the seen set with regexes from categories already added, so a regex appears in
         * only the earliest category, and it also removes repeats inside the incoming list.
         */
        private List<ExtractingPattern> getNoDuplicate(List<ExtractingPattern> patterns) {
            List<ExtractingPattern> noDuplicatePatters = new ArrayList<>();
            HashSet<String> seenRegexes = new HashSet<>();

            // prevent duplicates with patterns from already added categories
            for (PropositionCategory categories : this.categories) {
                for (Proposition pattern : categories.propositions) {
                    seenRegexes.add(pattern.regex);
                }
            }

            for (ExtractingPattern pattern : patterns) {
                if (!seenRegexes.contains(pattern.toRegex())) {
                    seenRegexes.add(pattern.toRegex());
                    noDuplicatePatters.add(pattern);
                }
            }
            return noDuplicatePatters;
        }

        void addCategory(String name, List<ExtractingPattern> patterns) {
            List<ExtractingPattern> sortedPatterns = new ArrayList<>(
                                                            getNoDuplicate(patterns)
                                                        );
            // Ascending by score, so lower-scored patterns come first and survive the five-pattern
            // cut; the sort is stable, so ties keep their deduplicated order.
            Collections.sort(sortedPatterns, new Comparator<ExtractingPattern>() {
                @Override
                public int compare(ExtractingPattern o1, ExtractingPattern o2) {
                    return Integer.compare((o1.score - o2.score), 0);
                }
            });

            categories.add(new PropositionCategory(name, sortedPatterns, sentences));
        }

        /**
         * Because of the cross-category deduplication, a custom regex that matches an earlier
         * proposal gives an empty userCustomPattern category.
         */
        public void addCustomProposition(String regex){
            List<ExtractingPattern> patterns = new ArrayList<>();
            patterns.add(new ExtractingPattern(regex));
            addCategory("userCustomPattern", patterns);
        }
    }

    public static class Selection {

        public String before;
        public String selection;
        public String after;

        public Selection(String before, String selection, String after) {
            this.before = before;
            this.selection = selection;
            this.after = after;
        }

        /**
         * The selected span inside this string runs from before.length() to before.length() +
         * selection.length(); for example, before "id: " and selection "42" give span 4 to 6.
         */
        public String getFullSentence() {
            return before + selection + after;
        }
    }

    private static final Logger logger = DKULogger.getLogger("dku.shaker.idp");

    final List<String> exampleSentences;
    final List<Selection> selections;
    final List<String> excludedSentences;

    public InteractiveExtractor(
            List<Selection> selections,
            List<String> excludedSentences,
            List<String> sentences
    ) {
        this.selections = selections;
        this.excludedSentences = excludedSentences;
        this.exampleSentences = sentences;
    }

    public ExtractorResponse guess() {
        ExtractorResponse resp = new ExtractorResponse(exampleSentences);
        // Without selections the response carries the sentences but no categories.
        if (selections.size() == 0) {
            return resp;
        }
        int maxiComplexity = 0;
        Stopwatch guessStart = Stopwatch.createStarted();

        List<TokenizedSelection> tokenizedSelections = new ArrayList<>();

        for (Selection rawSelection : selections) {
            TokenizedSelection selection = new TokenizedSelection(rawSelection);
            tokenizedSelections.add(selection);
            // For example, a selection of 3 tokens allows levels up to 3 * 4 + 30 = 42; the
            // largest value over all selections is used.
            int upperSelectionComplexity = selection.selection.size() * 4 +
                                            MAX_COMPLEXITY_BEFORE_AFTER;
            maxiComplexity = Math.max(maxiComplexity, upperSelectionComplexity);
        }
        long tokenizationDuration = guessStart.elapsed(TimeUnit.MILLISECONDS);

        Stopwatch customPatternsDuration = Stopwatch.createStarted();
        List<ExtractingPattern> customPatternsFiltered = generateCustomPatterns();
        // Categories must be added in this order, because each later one loses regexes that an
        // earlier one already proposed.
        resp.addCategory("library patterns", customPatternsFiltered);
        long customDuration = customPatternsDuration.elapsed(TimeUnit.MILLISECONDS);

        Stopwatch loosePatternsDuration = Stopwatch.createStarted();
        List<ExtractingPattern> loosePatterns = generateLoosePatterns(maxiComplexity, tokenizedSelections);
        resp.addCategory("precise around selection", loosePatterns);
        long looseDuration = loosePatternsDuration.elapsed(TimeUnit.MILLISECONDS);

        Stopwatch precisePatternsDuration = Stopwatch.createStarted();
        List<ExtractingPattern> precisePatterns = generatePrecisePatterns(maxiComplexity, tokenizedSelections);
        resp.addCategory("precise on selection", precisePatterns);
        long preciseDuration = precisePatternsDuration.elapsed(TimeUnit.MILLISECONDS);

        Stopwatch unionPatternsDuration = Stopwatch.createStarted();
        List<ExtractingPattern> unionPatterns = TokenizedSelection.generateUnionSelectionExtractingPattern(tokenizedSelections);
        // Union patterns are filtered but not capped here; PropositionCategory limits them to
        // five.
        unionPatterns = filterPatterns(unionPatterns);
        resp.addCategory("union in selection", unionPatterns);
        long unionDuration = unionPatternsDuration.elapsed(TimeUnit.MILLISECONDS);

        long guessDuration = guessStart.elapsed(TimeUnit.MILLISECONDS);
        StringBuilder durationLogBld = new StringBuilder();
        durationLogBld.append("Pattern generation took ").append(guessDuration).append("ms ");
        durationLogBld.append("(tokenization ").append(tokenizationDuration).append("ms, ");
        durationLogBld.append("custom ").append(customDuration).append("ms, ");
        durationLogBld.append("loose ").append(looseDuration).append("ms, ");
        durationLogBld.append("precise ").append(preciseDuration).append("ms, ");
        durationLogBld.append("union ").append(unionDuration).append("ms)");
        logger.debug(durationLogBld.toString());

        return resp;
    }

    /**
     * Keeps the first three library patterns that pass filterPatterns.
     */
    private List<ExtractingPattern> generateCustomPatterns() {
        List<ExtractingPattern> customPatterns = filterPatterns(ExtractingPattern.getCustomPatterns());
        if (customPatterns.size() > MAX_PROPOSITION_PER_CATEGORY)
            return customPatterns.subList(0, MAX_PROPOSITION_PER_CATEGORY);
        return customPatterns;
    }

    private List<ExtractingPattern> generateLoosePatterns(
            int maxiComplexity,
            List<TokenizedSelection> tokenizedSelection) {

        List<ExtractingPattern> loosePatterns = new ArrayList<>();
        boolean patternLimitReached = false;
        List<ExtractingPattern> currentComplexityLoosePatterns = new ArrayList<>();
        // Complexity rises from 0 until at least three patterns have accumulated; a whole level is
        // added at once, so the result can exceed three.
        for (int looseComplexity = 0; loosePatterns.size() < MAX_PROPOSITION_PER_CATEGORY &&
                looseComplexity <= maxiComplexity; looseComplexity++) {
            currentComplexityLoosePatterns = new ArrayList<>();
            for (TokenizedSelection selection : tokenizedSelection) {
                List<ExtractingPattern> selectionPatterns = selection.generateLooseSelectionExtractingPatterns(
                        looseComplexity);
                // If any one selection yields 500 or more patterns at this level, the remaining
                // selections are skipped.
                if (selectionPatterns.size() >= PATTERN_GENERATION_LIMIT) {
                    patternLimitReached = true;
                    break;
                }
                currentComplexityLoosePatterns.addAll(selectionPatterns);
            }
            if (patternLimitReached) {
                logger.debug("loose pattern aborted");
                // The abort returns only the patterns from earlier levels and discards this
                // level's partial list.
                return loosePatterns;
            }
            List<ExtractingPattern> currentComplexityLoosePatternsFiltered = filterPatterns(currentComplexityLoosePatterns);
            loosePatterns.addAll(currentComplexityLoosePatternsFiltered);
        }
        return loosePatterns;
    }

    private List<ExtractingPattern> generatePrecisePatterns(
            int maxiComplexity,
            List<TokenizedSelection> tokenizedSelection) {
        List<ExtractingPattern> precisePatterns = new ArrayList<>();
        boolean patternLimitReached = false;
        List<ExtractingPattern> currentComplexityPrecisePatterns = new ArrayList<>();
        for (int preciseComplexity = 0; precisePatterns.size() < MAX_PROPOSITION_PER_CATEGORY &&
                preciseComplexity <= maxiComplexity; preciseComplexity++) {
            currentComplexityPrecisePatterns = new ArrayList<>();
            for (TokenizedSelection selection : tokenizedSelection) {
                List<ExtractingPattern> selectionPatterns = selection.generatePreciseSelectionExtractingPatterns(
                        preciseComplexity);
                // Same scheme as the loose search, with a lower abort threshold of 50 patterns per
                // selection.
                if (selectionPatterns.size() >= PRECISE_PATTERN_GENERATION_LIMIT) {
                    patternLimitReached = true;
                    break;
                }
                currentComplexityPrecisePatterns.addAll(selectionPatterns);
            }
            if (patternLimitReached) {
                logger.debug("precise pattern aborted");
                return precisePatterns;
            }
            List<ExtractingPattern> currentComplexityPrecisePatternsFiltered = filterPatterns(currentComplexityPrecisePatterns);
            precisePatterns.addAll(currentComplexityPrecisePatternsFiltered);
        }
        return precisePatterns;
    }

    /**
     * Keeps the first pattern for each distinct regex string, in input order.
     */
    private List<ExtractingPattern> deduplicateRegexPatterns(List<ExtractingPattern> patterns) {
        List<String> seenRegexes = new ArrayList<>();
        List<ExtractingPattern> distinctPatterns = new ArrayList<>();
        for (ExtractingPattern pattern : patterns) {
            String regex = pattern.toRegex();
            if (!seenRegexes.contains(regex)) {
                seenRegexes.add(regex);
                distinctPatterns.add(pattern);
            }
        }
        return distinctPatterns;
    }

    /**
     * Identical full sentences count once in the threshold of filterPatterns.
     */
    private int numberOfDistinctSelections() {
        Set<String> selectionsSet = new HashSet<>();
        for (Selection selection : selections) {
            selectionsSet.add(selection.getFullSentence());
        }
        return selectionsSet.size();
    }

    /**
     * Scores each distinct pattern: a selection adds 1 divided by the number of extractions when
     * one extraction is exactly the selected span, and an excluded sentence adds 1 when the
     * pattern extracts nothing from it.
     */
    private List<ExtractingPattern> filterPatterns(List<ExtractingPattern> patterns) {
        List<ExtractingPattern> deduplicatePatterns = deduplicateRegexPatterns(patterns);
        List<ExtractingPattern> selectionCompatiblePatterns = new ArrayList<>();

        for (ExtractingPattern pattern : deduplicatePatterns) {
            float patternMatchingScore = 0;

            for (Selection selection : selections) {
                String sentence = selection.getFullSentence();
                List<ExtractionPosition> extracts = pattern.extract(sentence);
                // The span lookup relies on ExtractionPosition equality against a newly built
                // instance.
                if (extracts.contains(new ExtractionPosition(selection.before.length(), selection.before.length() + selection.selection.length())) &&
                        extracts.size() > 0) {
                    patternMatchingScore += 1.0 / extracts.size();
                }
            }

            for (String excludedSentence : excludedSentences) {
                List<ExtractionPosition> extracts = pattern.extract(excludedSentence);
                if (extracts.size() == 0) {
                    patternMatchingScore += 1;
                }
            }

            // For example, with 2 distinct selections and 1 excluded sentence the threshold is 0.7
            // * 3 = 2.1. A pattern that extracts exactly the span in both selections and misses
            // the excluded sentence scores 3 and is kept. One that extracts two spans per
            // selection scores 0.5 + 0.5 + 1 = 2 and is dropped.
            if (patternMatchingScore >= MATCHING_RATIO_FOR_CLEANING * (numberOfDistinctSelections() + excludedSentences.size()))
                selectionCompatiblePatterns.add(pattern);
        }
        return selectionCompatiblePatterns;
    }
}
