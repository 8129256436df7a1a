/*
 * Splits a SQL script into statements and separates comments and string literals from the rest of
 * the text. Each scan builds fresh QuotedPortionFinder instances from the factories for the given
 * SQL. It walks forward, always jumping to whichever quoted portion or statement boundary comes
 * first, so semicolons and pattern matches inside a portion are ignored. splitWithLineOffsets
 * handles two modes: explicit end-of-statement marker comments, or automatic splitting on
 * semicolons that lie outside quoted portions. The comment helpers reuse the same nearest-portion
 * selection to cut the text into comment and non-comment pieces.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Splitter {
    /**
     * Array order matters: when two finders report the same start with the same opening length,
     * the one that comes earlier here wins.
     */
    private final QuotedPortionFinderFactory[] portionFinderFactories;

    public Splitter(QuotedPortionFinderFactory[] portionFinderFactories) {
        this.portionFinderFactories = portionFinderFactories;
    }

    // A "-- DKU_END_STATEMENT" comment line forces explicit statement boundaries
    private static String MANUAL_SPLIT_PATTERN = "(--\\s*DKU_END_STATEMENT.*?\\r?\\n)";

    /**
     * Returns the statements trimmed, and drops the line offsets.
     */
    public String[] split(final String sql) {
        return splitWithLineOffsets(sql, true).first;
    }

    /**
     * Returns statements that keep their surrounding whitespace; in semicolon mode, blank
     * statements are still dropped.
     */
    public String[] splitNoTrim(final String sql) {
        return splitWithLineOffsets(sql, false).first;
    }

    /**
     * The start index of one candidate portion, and the length of its opening segment, which is
     * used to choose between finders that start at the same index.
     */
    private static class FinderMatch {
        final int start;
        final int startLength;

        FinderMatch(int start, int startLength) {
            this.start = start;
            this.startLength = startLength;
        }
    }

    /**
     * index is a cursor into matches that only moves forward during one scan; prepareMatches
     * creates new instances, so the cursor state never carries over between calls.
     */
    private static class FinderMatches {
        QuotedPortionFinder finder;
        int index = 0;
        List<FinderMatch> matches = Lists.newArrayList();

        FinderMatches(QuotedPortionFinder finder) {
            this.finder = finder;
        }

        void add(int start, int startLength) {
            matches.add(new FinderMatch(start, startLength));
        }
    }

    /**
     * Records every start each finder reports, probing again from the position after each hit, so
     * starts that lie inside another portion are also listed; the scans skip those later by moving
     * their cursors past them.
     */
    private List<FinderMatches> prepareMatches(final String sql, QuotedPortionFinder[] portionFinders) {
        List<FinderMatches> positionsByFinder = Lists.newArrayList();
        for (QuotedPortionFinder finder : portionFinders) {
            int pos = 0;
            FinderMatches matches = new FinderMatches(finder);

            while (pos < sql.length()) {
                int nextStart = finder.findStart(pos);
                if (nextStart >= 0) {
                    int startLength = finder.startSegmentLength(nextStart);
                    matches.add(nextStart, startLength);
                    pos = nextStart + 1;
                } else {
                    // A negative result means this finder has no further starts.
                    pos = sql.length();
                }
            }
            positionsByFinder.add(matches);
        }
        return positionsByFinder;
    }

    /**
     * Returns the statements and, in the same order, the 0-based line on which each one begins.
     */
    public Pair<String[], Integer[]> splitWithLineOffsets(final String sql, boolean trim) {
        Matcher manualSplit = Pattern.compile(MANUAL_SPLIT_PATTERN, Pattern.CASE_INSENSITIVE).matcher(sql);
        java.util.List<String> splitted = Lists.newArrayList();
        java.util.List<Integer> offsets = Lists.newArrayList();

        // Marker mode: if any marker exists, only markers split the text and quoted portions are
        // not considered at all.
        if (manualSplit.find()) {
            int searchPos = 0;
            int lineOffset = 0;
            while (searchPos < sql.length() && manualSplit.find(searchPos)) {
                int statementMarkerStart = manualSplit.start();
                String part = sql.substring(searchPos, statementMarkerStart);
                splitted.add(part);
                offsets.add(lineOffset);
                searchPos = manualSplit.end();
                // The +1 covers the marker line itself, whose newline the pattern consumes.
                lineOffset += StringUtils.countMatches(part, "\n") + 1;
            }
            // Text after the last marker; a marker on the final line with no newline does not
            // match the pattern, so it stays in this text.
            if (searchPos < sql.length()) {
                splitted.add(sql.substring(searchPos));
                offsets.add(lineOffset);
            }
        } else {
            // Semicolon mode: a semicolon splits only when it lies outside every quoted portion.
            QuotedPortionFinder[] portionFinders = new QuotedPortionFinder[portionFinderFactories.length];
            for (int i = 0; i < portionFinders.length; i++) {
                portionFinders[i] = portionFinderFactories[i].build(sql);
            }
            List<FinderMatches> positionsByFinder = prepareMatches(sql, portionFinders);

            int searchPos = 0;
            int statementPos = 0;
            while (searchPos < sql.length()) {
                QuotedPortionFinder closestPortion = null;
                int closestPortionStart = sql.length();
                int closestPortionLength = sql.length();
                // Finds the earliest portion start at or after searchPos, preferring the longer
                // opening segment on a tie. The initial length of sql.length() only matters until
                // the first candidate is picked.
                for (FinderMatches positions : positionsByFinder) {
                    // Skips starts that fall before searchPos, including those inside a portion
                    // that has just been jumped over.
                    while (positions.index < positions.matches.size() && searchPos > positions.matches.get(positions.index).start)
                        positions.index++;
                    if (positions.index < positions.matches.size()) {
                        int start = positions.matches.get(positions.index).start;
                        int length = positions.matches.get(positions.index).startLength;
                        if (start < closestPortionStart ||
                                (start == closestPortionStart && length > closestPortionLength)) {
                            closestPortionStart = start;
                            closestPortionLength = length;
                            closestPortion = positions.finder;
                        }
                    }
                }
                int closestSemicolon = sql.indexOf(';', searchPos);
                if (closestSemicolon < 0)
                    closestSemicolon = sql.length();
                // With no portion ahead, closestPortionStart equals sql.length(), so the rest of
                // the text becomes the last statement even without a closing semicolon.
                if (closestSemicolon <= closestPortionStart) {
                    String statement = sql.substring(statementPos, closestSemicolon);
                    int statementLength;
                    // Without trimming, the raw text is kept, but the blank test still uses the
                    // trimmed length.
                    if (trim) {
                        statement = statement.trim();
                        statementLength = statement.length();
                    } else {
                        statementLength = statement.trim().length();
                    }
                    // Blank statements, such as the gap in ";;", get neither an entry nor an
                    // offset, which keeps both lists the same length.
                    if (statementLength > 0) {
                        splitted.add(statement);
                        int trimmedPos = statementPos;
                        // This loop stops inside the statement, because a non-blank statement must
                        // hold a character above ' ', and trim removes exactly the characters up
                        // to ' '. The offset counts the newlines before the first visible
                        // character: for "\n\n  SELECT 1", it is 2.
                        while (sql.charAt(trimmedPos) <= ' ') {
                            trimmedPos++;
                        }
                        offsets.add(StringUtils.countMatches(sql.substring(0, trimmedPos), "\n"));
                    }
                    // The next statement starts just after the semicolon.
                    searchPos = closestSemicolon + 1;
                    statementPos = searchPos;
                } else {
                    // The portion comes before the next semicolon, so any semicolon inside it is
                    // skipped; the scan resumes after the index returned by findEnd.
                    searchPos = closestPortion.findEnd(closestPortionStart) + 1;
                }
            }
            // Reached when the loop ended by jumping over a portion that runs to the end of the
            // input, such as a trailing comment, which leaves the final statement unemitted.
            if (statementPos < sql.length()) {
                String statement = sql.substring(statementPos);
                int statementLength;
                if (trim) {
                    statement = statement.trim();
                    statementLength = statement.length();
                } else {
                    statementLength = statement.trim().length();
                }
                if (statementLength > 0) {
                    splitted.add(statement);
                    int trimmedPos = statementPos;
                    while (sql.charAt(trimmedPos) <= ' ') {
                        trimmedPos++;
                    }
                    offsets.add(StringUtils.countMatches(sql.substring(0, trimmedPos), "\n"));
                }
            }
        }
        assert splitted.size() == offsets.size();
        return new Pair<>(splitted.toArray(new String[splitted.size()]), offsets.toArray(new Integer[offsets.size()]));
    }

    /**
     * One piece of the text produced by chunkComments: either a single comment portion or the
     * non-comment text between comments.
     */
    public static class QueryChunk {
        public final String chunk;
        public final boolean isComment;

        public QueryChunk(String chunk, boolean isComment) {
            this.chunk = chunk;
            this.isComment = isComment;
        }
    }

    /**
     * end holds the value of findEnd as is; the other scans treat that value as the portion's last
     * index and add 1 to move past it.
     */
    public static record QuotedPortion(int start, int end, boolean isComment) {
    }

    /**
     * Lists only the outermost portions, in text order; a start that lies inside an earlier
     * portion is skipped because the scan resumes after that portion's end.
     */
    public List<QuotedPortion> findQuotedPortions(String sql) {
        QuotedPortionFinder[] portionFinders = new QuotedPortionFinder[portionFinderFactories.length];
        for (int i = 0; i < portionFinders.length; i++) {
            portionFinders[i] = portionFinderFactories[i].build(sql);
        }
        List<FinderMatches> positionsByFinder = prepareMatches(sql, portionFinders);

        List<QuotedPortion> portions = Lists.newArrayList();

        int searchPos = 0;
        while (searchPos < sql.length()) {
            QuotedPortionFinder closestPortion = null;
            int closestPortionStart = sql.length();
            int closestPortionLength = sql.length();
            for (FinderMatches positions : positionsByFinder) {
                while (positions.index < positions.matches.size() && searchPos > positions.matches.get(positions.index).start)
                    positions.index++;
                if (positions.index < positions.matches.size()) {
                    int start = positions.matches.get(positions.index).start;
                    int length = positions.matches.get(positions.index).startLength;
                    if (start < closestPortionStart ||
                            (start == closestPortionStart && length > closestPortionLength)) {
                        closestPortionStart = start;
                        closestPortionLength = length;
                        closestPortion = positions.finder;
                    }
                }
            }
            // No finder has a start left at or after searchPos.
            if (closestPortion == null) {
                break;
            } else {
                int closestPortionEnd = closestPortion.findEnd(closestPortionStart);
                portions.add(new QuotedPortion(closestPortionStart, closestPortionEnd, closestPortion.findsComments()));
                searchPos = closestPortionEnd + 1;
            }
        }

        return portions;
    }

    public List<QueryChunk> chunkComments(String sql) {
        return chunkComments(sql, true);
    }

    /**
     * Returns text and comment chunks in source order; joining every chunk gives back the input
     * when keepStrings is true.
     */
    private List<QueryChunk> chunkComments(String sql, boolean keepStrings) {
        List<QueryChunk> chunks = Lists.newArrayList();
        StringBuilder sb = new StringBuilder();

        QuotedPortionFinder[] portionFinders = new QuotedPortionFinder[portionFinderFactories.length];
        for (int i = 0; i < portionFinders.length; i++) {
            portionFinders[i] = portionFinderFactories[i].build(sql);
        }

        List<FinderMatches> positionsByFinder = prepareMatches(sql, portionFinders);
        int searchPos = 0;
        while (searchPos < sql.length()) {
            QuotedPortionFinder closestPortion = null;
            int closestPortionStart = sql.length();
            int closestPortionLength = sql.length();
            for (FinderMatches positions : positionsByFinder) {
                while (positions.index < positions.matches.size() && searchPos > positions.matches.get(positions.index).start)
                    positions.index++;
                if (positions.index < positions.matches.size()) {
                    int start = positions.matches.get(positions.index).start;
                    int length = positions.matches.get(positions.index).startLength;
                    if (start < closestPortionStart ||
                            (start == closestPortionStart && length > closestPortionLength)) {
                        closestPortionStart = start;
                        closestPortionLength = length;
                        closestPortion = positions.finder;
                    }
                }
            }
            if (closestPortion == null) {
                break;
            } else {
                // Unlike findQuotedPortions, this value is exclusive, so substring can use it
                // directly.
                int closestPortionEnd = closestPortion.findEnd(closestPortionStart) + 1;
                sb.append(sql.substring(searchPos, closestPortionStart));
                // Comments never enter the text buffer; string portions enter it only when
                // keepStrings is true, and are dropped completely otherwise.
                if (keepStrings && !closestPortion.findsComments()) {
                    sb.append(sql.substring(closestPortionStart, closestPortionEnd));
                }
                searchPos = closestPortionEnd;

                // Flushes the pending text before the comment to keep the order. Two adjacent
                // comments become consecutive comment chunks, with no empty text chunk between
                // them.
                if (closestPortion.findsComments()) {
                    if (sb.length() > 0) {
                        chunks.add(new QueryChunk(sb.toString(), false));
                    }
                    chunks.add(new QueryChunk(sql.substring(closestPortionStart, closestPortionEnd), true));
                    sb.delete(0, sb.length());
                }
            }
        }
        // Adds the text after the last portion, or the whole input if no portion was found.
        sb.append(sql.substring(searchPos));
        if (sb.length() > 0) {
            chunks.add(new QueryChunk(sb.toString(), false));
        }
        return chunks;
    }

    /**
     * Concatenates the non-comment chunks, so a comment is removed without leaving a separator in
     * its place.
     */
    private String strip(String sql, boolean keepStrings) {
        List<QueryChunk> chunks = chunkComments(sql, keepStrings);
        StringBuilder sb = new StringBuilder();
        for (QueryChunk chunk : chunks) {
            if (!chunk.isComment) {
                sb.append(chunk.chunk);
            }
        }
        return sb.toString();
    }

    public String stripComments(String sql) {
        return strip(sql, true);
    }

    /**
     * String portions are removed along with their delimiters; for example, with a single-quote
     * string finder, "a = 'x'" becomes "a = ".
     */
    public String stripCommentsAndStrings(String sql) {
        return strip(sql, false);
    }

    /**
     * Returns where the first pattern match at or after startPos begins, counting matches in
     * comments only if inComment and in strings only if inString; for a match inside a comment or
     * string, where that portion begins. A value of at least sql.length() means no match.
     */
    public int findFirstMatch(String sql, Pattern pattern, int startPos, boolean inComment, boolean inString, boolean outsideStringAndComments) {
        // Unlike the other scans, this one asks each finder for findStart again on every round,
        // instead of using prepareMatches.
        QuotedPortionFinder[] portionFinders = new QuotedPortionFinder[portionFinderFactories.length];
        for (int i = 0; i < portionFinders.length; i++) {
            portionFinders[i] = portionFinderFactories[i].build(sql);
        }

        Matcher nonWhitespace = pattern.matcher(sql);

        int searchPos = startPos;
        while (searchPos < sql.length()) {
            QuotedPortionFinder closestPortion = null;
            int closestPortionStart = sql.length();
            int closestPortionLength = sql.length();
            for (QuotedPortionFinder portionFinder : portionFinders) {
                int start = portionFinder.findStart(searchPos);
                if (start >= 0) {
                    int length = portionFinder.startSegmentLength(start);
                    if (start < closestPortionStart ||
                            (start == closestPortionStart && length > closestPortionLength)) {
                        closestPortionStart = start;
                        closestPortionLength = length;
                        closestPortion = portionFinder;
                    }
                }
            }

            // sql.length() stands for no further match.
            int nextNonWhitespace = nonWhitespace.find(searchPos) ? nonWhitespace.start() : sql.length();
            // A match that begins exactly at a portion's start goes to the else branch, so it
            // counts as inside that portion.
            if (closestPortion == null || closestPortionStart > nextNonWhitespace) {
                searchPos = nextNonWhitespace;
                // When true, the first match outside any portion is returned at once; otherwise
                // matches outside portions are ignored and the scan jumps to the next portion, or
                // to the end.
                if (outsideStringAndComments) {
                    break;
                }
                searchPos = closestPortion == null ? sql.length() : closestPortionStart;
            } else {
                int closestPortionEnd = closestPortion.findEnd(closestPortionStart) + 1;
                // Only portions of an enabled kind are searched. The match must begin before the
                // portion's exclusive end, and the portion's start is returned, not the match
                // position.
                if ((inComment && closestPortion.findsComments()) || (inString && !closestPortion.findsComments())) {
                    nextNonWhitespace = nonWhitespace.find(closestPortionStart) ? nonWhitespace.start() : sql.length();
                    if (nextNonWhitespace < closestPortionEnd) {
                        searchPos = closestPortionStart;
                        break;
                    }
                }
                // The portion is either of a disabled kind or holds no match, so the scan
                // continues after it.
                searchPos = closestPortionEnd;
            }
        }
        return searchPos;
    }
}
