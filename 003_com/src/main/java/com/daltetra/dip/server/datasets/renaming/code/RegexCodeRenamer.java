/*
 * Rewrites dataset references in code by scanning the payload from left to right, trying the
 * subclass parsers at each position. The replacement of the first matching parser is copied,
 * otherwise the single character is copied. Output is buffered one line at a time, and a line
 * where a parser reported dataset references is preceded by a "# " header naming the old and new
 * dataset. requiresRenaming reuses the same scan but stops at the first reference.
 */
package com.daltetra.dip.server.datasets.renaming.code;

import com.daltetra.dip.util.DatasetLocUtils;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public abstract class RegexCodeRenamer implements CodeRenamer {

    /**
     * Built once per instance; because the message ends in a newline, the header always sits on
     * its own line above the rewritten one.
     */
    private final String replacementHeader;
    private final RegexParser whitespaceParser = new WhitespaceParser();

    public RegexCodeRenamer(String oldContextProjectKey, String newContextProjectKey, DatasetLocUtils.DatasetLoc oldDataset, DatasetLocUtils.DatasetLoc newDataset, String user, Date date) {
        String oldDatasetName = oldDataset.getSmartName(oldContextProjectKey);
        String newDatasetName = newDataset.getSmartName(newContextProjectKey);

        replacementHeader = ("# " + CodeRenamer.getReplacementMessage(oldDatasetName, newDatasetName, user, date));
    }

    /**
     * Called again at every scan position; list order matters because the first parser that
     * matches wins.
     */
    public abstract List<RegexParser> getParsers();

    @Override
    public boolean requiresRenaming(String payload) {
        // The scratch builder is discarded; the result is true only when a parser with at least
        // one dataset reference matched, and false for null or oversized payloads.
        return updatePayload(payload, new StringBuilder(), true);
    }

    @Override
    public String updatePayload(String payload) {
        StringBuilder newPayload = new StringBuilder();
        updatePayload(payload, newPayload, false);
        return newPayload.toString();
    }

    public String updatePayload(String payload, boolean includeReplacementHeader) {
        StringBuilder newPayload = new StringBuilder();
        updatePayload(payload, newPayload, false, includeReplacementHeader);
        return newPayload.toString();
    }

    private boolean updatePayload(String payload, StringBuilder newPayload, boolean stopFirstOccurrence) {
        return updatePayload(payload, newPayload, stopFirstOccurrence, true);
    }

    private boolean updatePayload(String payload, StringBuilder newPayload, boolean stopFirstOccurrence, boolean includeReplacementHeader) {
        // A null payload leaves the builder empty, so updatePayload(null) returns an empty string,
        // while an oversized payload is copied unchanged.
        if (payload == null) {
            return false;
        } else if (shouldSkipRenamingForPayload(payload)) {
            newPayload.append(payload);
            return false;
        }

        StringBuilder newStatement = new StringBuilder();

        boolean foundDatasetOccurrence = false;
        int i = 0;

        while (i < payload.length()) {

            String input = payload.substring(i);
            // getMatch, getReplacement and datasetReferences are read from this same parser right
            // after its matches call on this input.
            Optional<RegexParser> parser = getParsers().stream().filter(p -> p.matches(input)).findFirst();
            if (parser.isPresent()) {
                // The |= keeps the flag set for the rest of the current line once any match on it
                // carried references.
                foundDatasetOccurrence |= parser.get().datasetReferences() > 0;
                if (stopFirstOccurrence && foundDatasetOccurrence) {
                    return true;
                }
                String match = parser.get().getMatch();
                newStatement.append(parser.get().getReplacement());
                // Parsers must return non-empty matches, since the position only advances by the
                // match length.
                i+= match.length();
            } else {
                newStatement.append(payload.charAt(i));
                i++;
            }

            // A statement ends after a newline or at the end of the payload. For "x = a\ny" with a
            // reference matched in the first line, the output is the header, then the rewritten
            // first line with its newline, then "y".
            if (payload.charAt(i-1) == '\n' || i >= payload.length()) {
                if (foundDatasetOccurrence) {
                    // Reset flag
                    foundDatasetOccurrence = false;

                    // Prefix with a replacement message
                    if (includeReplacementHeader) {
                        // If the current statement is only whitespaces, then move them to the top of the new replacement header message
                        if (whitespaceParser.matches(newStatement.toString())) {
                            // When the rewritten statement matches the whitespace parser, that
                            // parser's replacement goes before the header; the statement itself is
                            // still appended below.
                            newPayload.append(whitespaceParser.getReplacement());
                        }
                        newPayload.append(replacementHeader);
                    }
                }
                // Append the current replaced statement and reset it
                newPayload.append(newStatement);
                newStatement.setLength(0);
            }
        }
        // In full mode the result is always false, even when text was replaced; only the
        // stop-at-first-occurrence mode returns a meaningful answer.
        return false;
    }
}
