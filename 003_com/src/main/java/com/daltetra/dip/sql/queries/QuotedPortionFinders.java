/*
 * Locates quoted or commented spans in a SQL string so callers can skip over them. Each finder is
 * built for one SQL string through its META factory and is driven in a fixed order:
 * findStart(from) locates the next opener, startSegmentLength reads that opener's length, and
 * findEnd(start) returns the inclusive index of the span's last character. An unterminated span
 * ends at sql.length() - 1. Regex-pair finders search for a closing pattern, others compute the
 * end by hand, and one finder tracks a string-escaping mode that markers in the SQL switch as
 * scanning advances.
 */
package com.daltetra.dip.sql.queries;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuotedPortionFinders {

    /**
     * Finds the opener with one regex and the closer with another. Both matchers are bound to the
     * same SQL and reused across calls, so each instance holds per-scan matcher state.
     */
    private abstract static class RegexQuotedPortionFinder implements QuotedPortionFinder {
        private final Matcher startMatcher;
        private final Matcher endMatcher;
        private final String sql;
        /**
         * Number of characters the opener occupies. The closer search starts this far past the
         * start so that the opening quote is not taken as the closer.
         */
        private final int offset;
        /**
         * When true, the closer regex must match exactly at start + offset, so its pattern has to
         * cover the whole body. A match found further on means the body pattern failed, and the
         * span is treated as unterminated.
         */
        private final boolean endMatchFromAfterStart;
        private final boolean isComment;

        protected RegexQuotedPortionFinder(String sql, String startRegex, String endRegex, int offset, boolean endMatchFromAfterStart, boolean isComment) {
            this.sql = sql;
            this.offset = offset;
            this.endMatchFromAfterStart = endMatchFromAfterStart;
            this.isComment = isComment;
            this.startMatcher = Pattern.compile(startRegex).matcher(sql);
            this.endMatcher = Pattern.compile(endRegex).matcher(sql);
        }

        @Override
        public int findStart(int from) {
            if (startMatcher.find(from)) {
                return startMatcher.start();
            }
            return -1;
        }

        @Override
        public int startSegmentLength(int from) {
            // Relies on the match left by the preceding findStart call. from must be the start
            // that call returned, so the result is the opener's length.
            return startMatcher.end() - from;
        }

        @Override
        public int findEnd(int start) {
            // For "'ab'" with start 0, the search begins at 1, the closing quote matches at 3, and
            // end() - 1 returns 3, the inclusive last index.
            if (endMatcher.find(start + offset)) {
                if (endMatchFromAfterStart && endMatcher.start() != start + offset) {
                    return sql.length() - 1;
                }
                return endMatcher.end() - 1;
            }
            // No closer at all, so the span runs to the end of the SQL.
            return sql.length() - 1;
        }

        @Override
        public boolean findsComments() {
            return isComment;
        }
    }

    /**
     * Shares opener handling with the regex-pair finder but leaves findEnd to subclasses, which
     * can reuse startMatcher and its groups.
     */
    private static abstract class RegexStartQuotedPortionFinder implements QuotedPortionFinder {
        protected final Matcher startMatcher;
        protected final String sql;
        private final boolean isComment;

        protected RegexStartQuotedPortionFinder(String sql, String startRegex, boolean isComment) {
            this.sql = sql;
            this.isComment = isComment;
            this.startMatcher = Pattern.compile(startRegex).matcher(sql);
        }

        @Override
        public int findStart(int from) {
            if (startMatcher.find(from)) {
                return startMatcher.start();
            }
            return -1;
        }

        @Override
        public int startSegmentLength(int from) {
            return startMatcher.end() - from;
        }

        @Override
        public boolean findsComments() {
            return isComment;
        }
    }

    public static class SingleQuotedNoEscapeFinder extends RegexQuotedPortionFinder {
        public static final QuotedPortionFinderFactory META = new QuotedPortionFinderFactory() {
            public QuotedPortionFinder build(String sql) {
                return new SingleQuotedNoEscapeFinder(sql);
            }
        };

        private SingleQuotedNoEscapeFinder(String sql) {
            // No escapes: the first quote after the opener closes the literal, so a doubled quote
            // ends the literal at its first quote.
            super(sql, "'", "'", 1, false, false);
        }
    }

    public static class DoubleQuotedNoEscapeFinder  extends RegexQuotedPortionFinder {
        public static final QuotedPortionFinderFactory META = new QuotedPortionFinderFactory() {
            public QuotedPortionFinder build(String sql) {
                return new DoubleQuotedNoEscapeFinder(sql);
            }
        };

        private DoubleQuotedNoEscapeFinder(String sql) {
            super(sql, "\"", "\"", 1, false, false);
        }
    }

    public static class BracketedNoEscapeFinder  extends RegexQuotedPortionFinder {
        public static final QuotedPortionFinderFactory META = new QuotedPortionFinderFactory() {
            public QuotedPortionFinder build(String sql) {
                return new BracketedNoEscapeFinder(sql);
            }
        };

        private BracketedNoEscapeFinder(String sql) {
            // The body pattern treats a doubled ]] as an escaped bracket. For "[a]]b]" the closer
            // matches from index 1 through the final ] at 5.
            super(sql, "\\[", "([^\\]]|\\]\\])*\\]", 1, true, false);
        }
    }

    public static class BackTickedNoEscapeFinder  extends RegexQuotedPortionFinder {
        public static final QuotedPortionFinderFactory META = new QuotedPortionFinderFactory() {
            public QuotedPortionFinder build(String sql) {
                return new BackTickedNoEscapeFinder(sql);
            }
        };

        private BackTickedNoEscapeFinder(String sql) {
            super(sql, "`", "`", 1, false, false);
        }
    }

    public static class BackslashEscapedSingleQuotedFinder  extends RegexQuotedPortionFinder {
        public static final QuotedPortionFinderFactory META = new QuotedPortionFinderFactory() {
            public QuotedPortionFinder build(String sql) {
                return new BackslashEscapedSingleQuotedFinder(sql);
            }
        };

        private BackslashEscapedSingleQuotedFinder(String sql) {
            // A backslash consumes the character after it, so a backslash followed by a quote
            // stays inside the literal. The reluctant body stops at the first unescaped quote.
            super(sql, "'", "([^\\\\]|\\\\.)*?'", 1, true, false);
        }
    }

    public static class BackslashEscapedDoubleQuotedFinder  extends RegexQuotedPortionFinder {
        public static final QuotedPortionFinderFactory META = new QuotedPortionFinderFactory() {
            public QuotedPortionFinder build(String sql) {
                return new BackslashEscapedDoubleQuotedFinder(sql);
            }
        };

        private BackslashEscapedDoubleQuotedFinder(String sql) {
            super(sql, "\"", "([^\\\\]|\\\\.)*?\"", 1, true, false);
        }
    }

    public static class EscapedStringLiteralFinder  extends RegexQuotedPortionFinder {
        public static final QuotedPortionFinderFactory META = new QuotedPortionFinderFactory() {
            public QuotedPortionFinder build(String sql) {
                return new EscapedStringLiteralFinder(sql);
            }
        };

        private EscapedStringLiteralFinder(String sql) {
            // Offset 2 skips both the e prefix and the opening quote.
            super(sql, "(e|E)'", "([^\\\\]|\\\\.)*?'", 2, true, false);
        }
    }

    public static class SingleLineCommentFinder extends RegexQuotedPortionFinder {
        public static final QuotedPortionFinderFactory META = new QuotedPortionFinderFactory() {
            public QuotedPortionFinder build(String sql) {
                return new SingleLineCommentFinder(sql);
            }
        };

        private SingleLineCommentFinder(String sql) {
            // The span ends on the newline itself, including any preceding carriage return. A
            // comment on the last line runs to the end of the SQL.
            super(sql, "--", "(\\r)?\\n", 2, false, true);
        }
    }

    public static class SharpSingleLineCommentFinder extends RegexQuotedPortionFinder {
        public static final QuotedPortionFinderFactory META = new QuotedPortionFinderFactory() {
            public QuotedPortionFinder build(String sql) {
                return new SharpSingleLineCommentFinder(sql);
            }
        };

        private SharpSingleLineCommentFinder(String sql) {
            super(sql, "#", "(\\r)?\\n", 1, false, true);
        }
    }

    public static class MultiLineCommentFinder extends RegexQuotedPortionFinder {
        public static final QuotedPortionFinderFactory META = new QuotedPortionFinderFactory() {
            public QuotedPortionFinder build(String sql) {
                return new MultiLineCommentFinder(sql);
            }
        };

        private MultiLineCommentFinder(String sql) {
            super(sql, "/\\*", "\\*/", 2, false, true);
        }
    }

    public static class PostgresDollarQuotedLiteralFinder  extends RegexStartQuotedPortionFinder {
        public static final QuotedPortionFinderFactory META = new QuotedPortionFinderFactory() {
            public QuotedPortionFinder build(String sql) {
                return new PostgresDollarQuotedLiteralFinder(sql);
            }
        };

        private PostgresDollarQuotedLiteralFinder(String sql) {
            // Group 1 captures the optional tag between the dollar signs, which is empty for $$.
            super(sql, "\\$((?:[\\p{L}_][\\p{L}_0-9]*)?)\\$", false);
        }

        @Override
        public int findEnd(int start) {
            // Re-runs the opener match at start to recover its tag group. For "$x$ab$x$" the tag
            // is x, the closing $x$ is searched from index 3 and found at 5, and 5 + 1 + 1 returns
            // 7, the final dollar.
            startMatcher.find(start);
            String tag = startMatcher.group(1);
            int end = sql.indexOf("$" + tag + "$", start + tag.length() + 2);
            return end < 0 ? sql.length() - 1 : end + tag.length() + 1;
        }
    }

    public static class OracleQuotedStringLiteralFinder  extends RegexStartQuotedPortionFinder {
        public static final QuotedPortionFinderFactory META = new QuotedPortionFinderFactory() {
            public QuotedPortionFinder build(String sql) {
                return new OracleQuotedStringLiteralFinder(sql);
            }
        };

        private OracleQuotedStringLiteralFinder(String sql) {
            // Group 2 is the single delimiter character that follows q'.
            super(sql, "(q|Q)'([^'])", false);
        }

        @Override
        public int findEnd(int start) {
            startMatcher.find(start);
            char delimiter = startMatcher.group(2).charAt(0);
            // Opening brackets close with their counterpart. Any other delimiter closes with
            // itself.
            if (delimiter == '[') {
                delimiter = ']';
            } else if (delimiter == '(') {
                delimiter = ')';
            } else if (delimiter == '{') {
                delimiter = '}';
            } else if (delimiter == '<') {
                delimiter = '>';
            }
            // Searches for the delimiter followed by a quote, starting after q' and the delimiter.
            // For "q'[ab]'" the search from 3 finds ]' at 5 and returns 6, the closing quote.
            int end = sql.indexOf("" + delimiter + "'", start + 3);
            return end < 0 ? sql.length() - 1 : end + 1;
        }
    }

    public static class NestedMultiLineCommentFinder extends RegexStartQuotedPortionFinder {
        public static final QuotedPortionFinderFactory META = new QuotedPortionFinderFactory() {
            public QuotedPortionFinder build(String sql) {
                return new NestedMultiLineCommentFinder(sql);
            }
        };

        private NestedMultiLineCommentFinder(String sql) {
            super(sql, "/\\*", true);
        }

        @Override
        public int findEnd(int start) {
            // Counts unclosed openers. The span ends when the count returns to zero.
            int stackHeight = 1;
            int pos = start + 2;
            while (pos < sql.length() && stackHeight > 0) {
                int nextCommentStart = sql.indexOf("/*", pos);
                int nextCommentEnd = sql.indexOf("*/", pos);
                if (nextCommentStart < 0) {
                    nextCommentStart = sql.length();
                }
                if (nextCommentEnd < 0) {
                    nextCommentEnd = sql.length();
                }
                // Whichever token comes first wins. When neither remains, both equal sql.length(),
                // so the else branch moves pos past the end and the loop stops.
                if (nextCommentStart < nextCommentEnd) {
                    pos = nextCommentStart + 2;
                    stackHeight ++;
                } else {
                    pos = nextCommentEnd + 2;
                    stackHeight --;
                }
            }
            return Math.min(pos - 1, sql.length() - 1);
        }
    }

    /**
     * Switches between non-escaping and backslash-escaping single-quote literals as scanning meets
     * hint comments or standard_conforming_strings assignments. Each marker is reported as a span
     * itself, so its place in the scan sets the mode for the literals that follow it.
     */
    public static class PostgresStringLiteralFinder implements QuotedPortionFinder {
        public static final QuotedPortionFinderFactory META = new QuotedPortionFinderFactory() {
            public QuotedPortionFinder build(String sql) {
                return new PostgresStringLiteralFinder(sql);
            }
        };
        /**
         * A line comment carrying this hint switches to backslash escapes. The match includes its
         * line break.
         */
        private static final String HINT_STANDARD_CONFORMITY_PATTERN =
            "(--\\s*DKU_HINT_NONSTANDARD_STRINGS.*?\\r?\\n)";
        /**
         * Group 1 is the whole assignment and group 2 is its value word.
         */
        private static final String SET_STANDARD_CONFORMITY_PATTERN =
            "(\\bstandard_conforming_strings\\s*=\\s*(\\w+)\\b)";

        private final Matcher dkuHintMatcher;
        private final Matcher setConformityMatcher;
        private final QuotedPortionFinder conformMatcher;
        private final QuotedPortionFinder nonConformMatcher;
        private boolean isConform;

        /**
         * Keyed by match start, so startSegmentLength and findEnd can tell which kind of span
         * begins at a position. Entries are never removed.
         */
        private Map<Integer, String> hintsFound = Maps.newHashMap();
        private Map<Integer, String> setsFound = Maps.newHashMap();
        private Map<Integer, String> setValuesFound = Maps.newHashMap();
        /**
         * Cached next match start for each source, paired with the from it was computed for. A
         * value of -1 means not computed yet.
         */
        private int nextHintStart = -1;
        private int nextSetStart = -1;
        private int nextLiteralStart = -1;
        private int nextHintFrom = -1;
        private int nextSetFrom = -1;
        private int nextLiteralFrom = -1;

        private PostgresStringLiteralFinder(String sql) {
            this.conformMatcher = SingleQuotedNoEscapeFinder.META.build(sql);
            this.nonConformMatcher = BackslashEscapedSingleQuotedFinder.META.build(sql);
            this.dkuHintMatcher = Pattern.compile(HINT_STANDARD_CONFORMITY_PATTERN, Pattern.CASE_INSENSITIVE).matcher(sql);
            this.setConformityMatcher = Pattern.compile(SET_STANDARD_CONFORMITY_PATTERN, Pattern.CASE_INSENSITIVE).matcher(sql);
            // Starts in conforming mode, where literals take no backslash escapes.
            this.isConform = true;
        }

        @Override
        public int findStart(int from) {
            // Rescans only on the first call, when from moves backwards, when from has passed
            // the cached start, or, for literals, after a mode switch. Otherwise the cached match
            // still lies ahead.
            if (this.nextHintFrom < 0 || from < this.nextHintFrom ||
                    this.nextHintStart >= 0 && from >= this.nextHintStart) {
                this.nextHintFrom = from;
                this.nextHintStart = this.dkuHintMatcher.find(from) ? this.dkuHintMatcher.start() : -1;
            }
            if (this.nextSetFrom < 0 || from < this.nextSetFrom ||
                    this.nextSetStart >= 0 && from >= this.nextSetStart) {
                this.nextSetFrom = from;
                this.nextSetStart = this.setConformityMatcher.find(from) ? this.setConformityMatcher.start() : -1;
            }
            if (this.nextLiteralFrom < 0 || from < this.nextLiteralFrom ||
                    this.nextLiteralStart >= 0 && from >= this.nextLiteralStart) {
                this.nextLiteralFrom = from;
                this.nextLiteralStart = isConform ? this.conformMatcher.findStart(from) : this.nonConformMatcher.findStart(from);
            }
            int hintStart = this.nextHintStart;
            int setStart = this.nextSetStart;
            int literalStart = this.nextLiteralStart;
            // The earliest of the three candidates wins. A marker is recorded under its start
            // before returning, and a literal start or -1 falls through to the else branch.
            if (hintStart >= 0 && (setStart < 0 || hintStart < setStart) && (literalStart < 0 || hintStart < literalStart)) {
                this.hintsFound.put(hintStart, this.dkuHintMatcher.group());
                return hintStart;
            } else if (setStart >= 0 && (hintStart < 0 || setStart < hintStart) && (literalStart < 0 || setStart < literalStart)) {
                this.setsFound.put(setStart, this.setConformityMatcher.group(1));
                this.setValuesFound.put(setStart, this.setConformityMatcher.group(2));
                return setStart;
            } else {
                return literalStart;
            }
        }

        @Override
        public int startSegmentLength(int from) {
            if (this.hintsFound.containsKey(from)) {
                return this.hintsFound.get(from).length();
            } else if (this.setsFound.containsKey(from)) {
                return this.setsFound.get(from).length();
            } else {
                // The delegate finder's matcher still holds the literal opener found by findStart.
                return isConform ? this.conformMatcher.startSegmentLength(from) : this.nonConformMatcher.startSegmentLength(from);
            }
        }

        @Override
        public int findEnd(int start) {
            if (this.hintsFound.containsKey(start)) {
                // Clearing nextLiteralFrom forces the next findStart to rescan for literals in the
                // new mode, because the cached literal start was found under the old mode.
                isConform = false;
                this.nextLiteralFrom = -1;
                return start + this.hintsFound.get(start).length() - 1;
            } else if (this.setsFound.containsKey(start)) {
                String newState = this.setValuesFound.get(start);
                // Only true or on, in any letter case, selects conforming mode. Any other value,
                // such as off, selects backslash escapes.
                isConform = newState.equalsIgnoreCase("true") || newState.equalsIgnoreCase("on");
                this.nextLiteralFrom = -1;
                return start + this.setsFound.get(start).length() - 1;
            } else {
                return isConform ? this.conformMatcher.findEnd(start) : this.nonConformMatcher.findEnd(start);
            }
        }

        @Override
        public boolean findsComments() {
            return false;
        }


    }
}
