/*
 * Merges per-annotator comments into one string and counts the distinct non-blank texts. Each
 * comment is trimmed, and null becomes empty before comparison. Comments that are null or only
 * whitespace therefore count as absent and never add to the count.
 */
package com.daltetra.dip.labeling.consensus;

import com.google.common.base.Strings;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class LabelingCommentMerger {

    public static class MergeResult {
        public final String mergedComment;
        public final int nbDistinctComments;

        public MergeResult(String mergedComment, int nbDistinctComments) {
            this.mergedComment = mergedComment;
            this.nbDistinctComments = nbDistinctComments;
        }
    }

    public static MergeResult merge(Map<String, String> commentsByAnnotators) {
        Map<String, String> normalizedComments = commentsByAnnotators.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> Strings.nullToEmpty(entry.getValue()).trim()));

        Set<String> distinctValues = normalizedComments.values()
                .stream()
                .filter(v -> !Strings.isNullOrEmpty(v))
                .collect(Collectors.toSet());

        String mergedString;
        // With zero or one distinct text, the result is that text, or "" when all comments are
        // blank. For example, {a:" ok ", b:"ok", c:null} gives "ok" with a count of 1.
        if (distinctValues.size() <= 1) {
            mergedString = distinctValues.stream().findFirst().orElse("");
        } else {
            mergedString = concatenate(normalizedComments);
        }

        return new MergeResult(mergedString, distinctValues.size());
    }

    /**
     * Drops blank comments and sorts lines by annotator key, so the output does not depend on map
     * order. For example, {b:"x", a:"y"} gives "a: y\nb: x".
     */
    private static String concatenate(Map<String, String> normalizedComments) {
        return normalizedComments.entrySet()
                .stream()
                .filter(entry -> !Strings.isNullOrEmpty(entry.getValue()))
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + ": " + entry.getValue())
                .collect(Collectors.joining("\n"));
    }
}
