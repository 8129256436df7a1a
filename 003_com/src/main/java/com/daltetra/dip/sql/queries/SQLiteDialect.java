/*
 * Adapts the generic dialect for SQLite: in-database charts are turned off, the identifier length
 * is reported as -1, the varchar limit is one billion, and the id is "SQLite".
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.sql.GenericSQLDialect;

public class SQLiteDialect extends GenericSQLDialect {
    @Override
    public boolean supportsInDatabaseCharts() {
        return false;
    }
    @Override
    public int getIdentifiersMaxLength() {
        return -1;
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        return 1000000000;
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // Four finders cover single-line comments, multi-line comments, and single- and
        // double-quoted text read without escape sequences; a new array is built on each call.
        return new QuotedPortionFinderFactory[]{
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.MultiLineCommentFinder.META,
                QuotedPortionFinders.SingleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META
        };
    }

    @Override
    public String getId() {
        return "SQLite";
    }
}
