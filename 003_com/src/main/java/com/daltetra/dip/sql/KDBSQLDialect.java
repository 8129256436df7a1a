/*
 * Tunes the generic dialect for KDB+ by returning fixed values: false for in-database charts,
 * indexing, nulls ordering, commit/rollback and prepared-statement result set metadata, plus fixed
 * size limits and an id.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;

/**
 * Dialect for KDB+.
 */
public class KDBSQLDialect extends GenericSQLDialect {

    @Override
    public boolean supportsInDatabaseCharts() {
        return false;
    }

    public boolean supportsResultSetMetadataOnPreparedStatement() {
        return false;
    }

    @Override
    public boolean supportsIndexing() {
        return false;
    }

    @Override
    public boolean supportsNullsOrdering() {
        return false;
    }

    public long getDefaultLimit() {
        // Evaluates to 100,000,000, which fits in int before being widened to long.
        return 100*1000*1000;
    }

    @Override
    public boolean supportsCommitAndRollback() {
        return false;
    }

    @Override
    public int getIdentifiersMaxLength() {
        return 128;
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        return 65536;
    }

    @Override
    public String getId() {
        return "KDB+";
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // Only the single-line comment finder is supplied for semicolon exclusion.
        return new QuotedPortionFinderFactory[] {QuotedPortionFinders.SingleLineCommentFinder.META};
    }
}
