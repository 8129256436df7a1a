/*
 * Splits a string into chunks of at most a set number of characters, with optional overlap between
 * neighbouring chunks, by trying separators in order. splitText keeps the enabled separators and
 * hands them to splitTextInternal. splitTextInternal picks the first separator present in the
 * text, cuts the text on it and packs the short pieces into chunks through mergeSplits and
 * joinDocs. It recurses on any piece that is still too long, using only the separators after the
 * one chosen. Compiled patterns are cached per instance in sepToRegex, keyed only by separator
 * value, so the cache assumes isRegex does not change while an instance is in use.
 */
package com.daltetra.dip.shaker.processors.expr;

import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.utils.DKULogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RecursiveCharacterTextSplitter {

    /**
     * One separator entry. value is a literal string, or a regular expression when the owning
     * Parameter has isRegex set. Only entries with enabled true reach the splitter, and an empty
     * value means cutting between every character.
     */
    public static class Separator implements Serializable {
        public String value;
        public boolean isDefault = false;
        public String description = "";
        public boolean enabled = true;

        public Separator(String value) {
            this.value = value;
        }

        /**
         * Marks the entry as a default and gives it a display description; nothing in the splitter
         * reads isDefault or description.
         */
        public static Separator asDefault(String value, String description) {
            Separator sep = new Separator(value);
            sep.isDefault = true;
            sep.description = description;
            return sep;
        }
    }

    public static class Parameter implements StepParams {
        /**
         * List.of makes this default list unmodifiable, so code that changes the separators must
         * assign a new list instead of editing this one.
         */
        public List<Separator> separators = List.of(
                // Default separators, tried in list order
                Separator.asDefault("\n\n", "Double new lines"),
                Separator.asDefault("\n", "New Lines"),
                Separator.asDefault(" ", "Spaces"),
                Separator.asDefault("", "Each character")
        );
        /**
         * Maximum chunk length in characters. A piece that no remaining separator can cut is
         * emitted whole and may be longer.
         */
        public int chunkSize = 4000;
        /**
         * Target number of trailing characters, separators between pieces included, that
         * mergeSplits carries from one chunk into the next.
         */
        public int chunkOverlap = 200;
        /**
         * When true, the separator text stays at the start of the piece that follows it. When
         * false, it is matched out and put back only between pieces merged into the same chunk.
         */
        public boolean keepSeparator = true;
        public boolean isRegex = false;
        /**
         * Applied by joinDocs to every finished chunk; a chunk that becomes empty is dropped.
         */
        public boolean stripWhitespace = true;

        /**
         * Rejects settings the splitter cannot work with: a size of zero or less, an overlap not
         * below the size, and a list with no enabled entry. Duplicates are checked only among
         * enabled entries, so a disabled copy of an enabled value passes.
         */
        @Override
        public void validate() throws IllegalArgumentException {
            if (chunkSize <= 0) {
                throw new IllegalArgumentException("Chunk size must be greater than 0");
            }
            if (chunkOverlap >= chunkSize) {
                throw new IllegalArgumentException("Chunk overlap must be less than chunk size");
            }
            if (separators.isEmpty()) {
                throw new IllegalArgumentException("Separators must not be empty");
            }
            if (separators.stream().noneMatch(separator -> separator.enabled)) {
                throw new IllegalArgumentException("Separators must contain at least one enabled separator");
            }
            List<Separator> active = separators.stream().filter(separator -> separator.enabled).collect(Collectors.toList());
            // A set shorter than the list means a repeated value; for example, enabled values ['
            // ', ' '] give a set of one against a list of two.
            if (active.stream().map(s -> s.value).collect(Collectors.toSet()).size() != active.size()) {
                throw new IllegalArgumentException("All enabled separators must be different");
            }
        }
    }

    private final Parameter params;

    public RecursiveCharacterTextSplitter(Parameter params) {
        this.params = params;
    }

    /**
     * Returns the chunks in text order. Empty input returns one empty string, not an empty list.
     */
    public List<String> splitText(String inputText) {
        List<Separator> enabled = params.separators.stream().filter(separator -> separator.enabled).collect(Collectors.toList());
        return splitTextInternal(inputText, enabled);
    }

    /**
     * Declares separators, chunkSize, chunkOverlap, keepSeparator and isRegex on a processor form
     * description; stripWhitespace is not declared here.
     */
    public static void withParams(ProcessorDesc pd) {
        pd.withMNESParam("separators", "");
        pd.withParam("chunkSize", "int", true, false, "");
        pd.withParam("chunkOverlap", "int", true, false, "");
        pd.withBool("keepSeparator", "");
        pd.withBool("isRegex", "");
    }

    /**
     * Cache of compiled separator patterns, keyed by separator value.
     */
    private final Map<String, Pattern> sepToRegex = new HashMap<>();

    /**
     * Compiles each separator value once and reuses it. With isRegex false the value is quoted, so
     * characters such as '.' or '|' match themselves, and an empty value yields a pattern that
     * matches at every position.
     */
    private Pattern getReg(Separator separator) {
        if (sepToRegex.containsKey(separator.value)) {
            return sepToRegex.get(separator.value);
        }
        Pattern pattern = Pattern.compile(params.isRegex ? separator.value : Pattern.quote(separator.value));
        sepToRegex.put(separator.value, pattern);
        return pattern;
    }

    /**
     * Pairs the pieces of one cut with the separators between them.
     */
    private static class SplitTextSeparators {
        List<String> splits;
        List<String> separators;

        public SplitTextSeparators(List<String> splits, List<String> separators) {
            // There must be exactly one fewer separator than pieces. An empty string is then
            // appended, so separators.get(i) is the text that followed piece i for every i, the
            // last piece included.
            if (splits.size() - 1 != separators.size()) {
                throw new IllegalArgumentException(
                        "Number of separators (" + separators.size() +
                                ") must be equal to number of splits (" + (splits.size() - 1) + ") - 1"
                );
            }
            this.splits = splits;
            this.separators = Stream.concat(separators.stream(), Stream.of("")).collect(Collectors.toList());
        }
    }

    /**
     * Split incoming text and return chunks using the provided separator.
     */
    private SplitTextSeparators splitTextWithRegex(String text, Pattern separator) {
        if (params.keepSeparator) {
            // Wrapping the pattern in a lookahead makes split cut just before each match without
            // consuming it, so the separator begins the next piece; for example, 'a b c' cut on '
            // ' becomes ['a', ' b', ' c'].
            separator = Pattern.compile(String.format("(?=%s)", separator.pattern()));
            List<String> splits = Arrays.stream(separator.split(text))
                    .filter(Predicate.not(String::isEmpty))
                    .collect(Collectors.toList());
            // Empty pieces are filtered out. Because the separators now sit inside the pieces,
            // every between-piece separator is an empty string.
            List<String> emptySeparators = Collections.nCopies(splits.size() - 1, "");
            return new SplitTextSeparators(splits, emptySeparators);
        } else {
            // Records the text before each match and the matched text itself. Leading or
            // back-to-back matches give empty pieces; for example, ' a' cut on ' ' gives pieces
            // ['', 'a'] and separators [' '].
            Matcher matcher = separator.matcher(text);
            List<String> splitTextList = new ArrayList<>();
            List<String> separatorsList = new ArrayList<>();
            int lastMatchEnd = 0;
            while (matcher.find()) {
                splitTextList.add(text.substring(lastMatchEnd, matcher.start()));
                separatorsList.add(matcher.group());
                lastMatchEnd = matcher.end();
            }
            // The tail after the last match is always added, which keeps one more piece than
            // separators.
            splitTextList.add(text.substring(lastMatchEnd));
            return new SplitTextSeparators(splitTextList, separatorsList);
        }
    }

    /**
     * Join splits with separators, then strip whitespace i.e.,
     * <documents[0]><separators[0]><documents[1]><separators[1]><...>...<documents[n]>.strip()
     */
    private String joinDocs(List<String> docs, List<String> separators) {
        if (docs.size() - 1 != separators.size()) {
            throw new IllegalArgumentException(
                    "Number of separators (" + separators.size() +
                            ") must be equal to number of docs (" + (docs.size() - 1) + ") - 1"
            );
        }

        // docs.get(0) needs a non-empty list; mergeSplits calls this only with a window holding at
        // least one piece.
        StringBuilder textBuilder = new StringBuilder(docs.get(0));
        for (int i = 1; i < docs.size(); i++) {
            textBuilder.append(separators.get(i - 1)).append(docs.get(i));
        }

        String text = textBuilder.toString();
        if (params.stripWhitespace) {
            text = text.strip();
        }

        // Returning null instead of an empty string lets mergeSplits skip chunks that held only
        // whitespace.
        if (text.isEmpty()) {
            return null;
        } else {
            return text;
        }
    }

    /**
     * Merge splits with separators, applying the chunkSize and chunkOverlap parameters.
     */
    private List<String> mergeSplits(List<String> splits, List<String> separators) {
        if (splits.size() - 1 != separators.size()) {
            throw new IllegalArgumentException(
                    "Number of separators (" + separators.size() +
                            ") must be equal to number of splits (" + (splits.size() - 1) + ") - 1");
        }
        // currentDocs is a sliding window over splits[currentDocStart, currentDocEnd). total is
        // its joined length, counting the separators between its pieces but not the ones around
        // it.
        List<Integer> sepLengths = separators.stream().map(String::length).collect(Collectors.toList());

        List<String> docs = new ArrayList<>();
        List<String> currentDocs = new ArrayList<>();
        int currentDocStart = 0;
        int currentDocEnd = 0;
        int total = 0;
        for (int i = 0; i < splits.size(); i++) {
            String split = splits.get(i);
            int sepLength = i == 0 ? 0 : sepLengths.get(i - 1);
            int len = split.length();
            // A chunk is emitted when the next piece would push the window past chunkSize. Example
            // with keepSeparator off, chunkSize 10, chunkOverlap 3, splits ['abcd', 'efg', 'hij',
            // 'k'] and single-space separators: total goes to 4, then 8. Adding 'hij' would make
            // 12, so 'abcd efg' is emitted.
            if (
                    total + len + (currentDocs.isEmpty() ? 0 : sepLength) > params.chunkSize &&
                    !currentDocs.isEmpty()
            ) {
                String doc = joinDocs(currentDocs, separators.subList(currentDocStart, currentDocEnd - 1));
                if (doc != null) {
                    docs.add(doc);
                }

                // Drops pieces from the front until at most chunkOverlap characters remain and the
                // new piece fits. In the example, 'abcd' and its space are removed, leaving 'efg'
                // with total 3, so the final chunk is 'efg hij k' and repeats 'efg'.
                while (
                    !currentDocs.isEmpty() && (
                        total > params.chunkOverlap ||
                        (total + len + sepLength > params.chunkSize && total > 0)
                    )
                ){
                    // The separator after the removed piece is subtracted only when another piece
                    // follows it, which mirrors how total was built in the add step.
                    total -= currentDocs.get(0).length() + (currentDocs.size() > 1 ? sepLengths.get(currentDocStart) : 0);
                    currentDocs.remove(0);
                    currentDocStart++;
                }
            }
            currentDocs.add(split);
            currentDocEnd++;
            // The separator before the new piece is counted only when the window already held a
            // piece, so the first piece of a window adds just its own length.
            total += len + (currentDocs.size() > 1 ? sepLength : 0);
        }
        // The window still holds at least the last split, and it becomes the final chunk.
        String doc = joinDocs(currentDocs, separators.subList(currentDocStart, currentDocEnd - 1));
        if (doc != null) {
            docs.add(doc);
        }
        return docs;
    }

    private String fixForSpecialChars(String text) {
        // Special handling for unbreakable spaces: in regex mode they are treated as normal spaces.
        if (!params.isRegex) return text;
        // Only U+00A0 is replaced; other Unicode space characters pass through unchanged.
        return text.replace("\u00A0", " ");
    }

    /**
     * Split incoming text and return chunks.
     */
    private List<String> splitTextInternal(String text, List<Separator> separators) {
        List<String> finalChunks = new ArrayList<>();

        // This runs before a separator is chosen, so in regex mode a pattern matching ' ' also
        // matches what were non-breaking spaces.
        text = fixForSpecialChars(text);

        // Empty text gives one empty chunk instead of no chunks.
        if (text.isEmpty()) return List.of("");

        // Get appropriate separator to use
        Separator separator = separators.get(separators.size() - 1);
        // The last separator is the fallback when none occurs in the text. The loop takes the
        // first entry that is empty or is found in the text, and only a found non-empty entry
        // leaves later entries for recursion. With the defaults, text that has '\n' but no blank
        // line picks '\n' and keeps ' ' and '' for oversized pieces.
        List<Separator> newSeparators = new ArrayList<>();
        for (int i = 0; i < separators.size(); i++) {
            Separator s = separators.get(i);
            if (s.value.isEmpty()) {
                separator = s;
                break;
            }
            Pattern regSep = getReg(separators.get(i));
            if (regSep.matcher(text).find()) {
                separator = s;
                newSeparators = separators.subList(i + 1, separators.size());
                break;
            }
        }

        // Now that we have the separator, split the text
        SplitTextSeparators splitText = splitTextWithRegex(text, getReg(separator));

        // Now go merging things, recursively splitting longer texts.
        List<String> goodSplits = new ArrayList<>();
        List<String> goodSeparators = new ArrayList<>();
        // Pieces shorter than chunkSize are collected together with the separator that followed
        // each one. A longer piece first flushes what was collected, so chunks stay in text order.
        for (int i = 0; i < splitText.splits.size(); i++) {
            String split = splitText.splits.get(i);
            String actualSeparator = splitText.separators.get(i);
            // The comparison is strict, so a piece of exactly chunkSize characters, for example
            // 4000 with the default, counts as too long and is cut again.
            if (split.length() < params.chunkSize) {
                goodSplits.add(split);
                goodSeparators.add(actualSeparator);
            } else {
                if (!goodSplits.isEmpty()) {
                    // subList drops the separator after the last collected piece. Neither that
                    // separator nor the one following the long piece appears in any chunk.
                    List<String> mergedText = mergeSplits(goodSplits, goodSeparators.subList(0, goodSplits.size() - 1));
                    finalChunks.addAll(mergedText);
                    goodSplits.clear();
                    goodSeparators.clear();
                }
                if (newSeparators.isEmpty()) {
                    // With no separators left, the piece is emitted as is, without stripping, and
                    // can exceed chunkSize.
                    finalChunks.add(split);
                } else {
                    // Recursion gets only the separators after the chosen one, so each level tries
                    // fewer and the depth is bounded by the separator count.
                    List<String> otherInfo = splitTextInternal(split, newSeparators);
                    finalChunks.addAll(otherInfo);
                }
            }
        }
        // Flushes the pieces collected after the last long piece.
        if (!goodSplits.isEmpty()) {
            List<String> mergedText = mergeSplits(goodSplits, goodSeparators.subList(0, goodSplits.size() - 1));
            finalChunks.addAll(mergedText);
        }

        return finalChunks;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.shaker.processors.expr.split");
}
