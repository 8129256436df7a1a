package com.daltetra.dip.sql;

import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;

/**
 * Dialect for Denodo (VQL), a virtual database read through its JDBC driver with the generic SQL
 * features. Denodo reports DATE columns under other type names: SchemaReader forces them to DATE.
 */
public class DenodoSQLDialect extends GenericSQLDialect {

    @Override
    public String getId() {
        return "Denodo";
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // Semicolons inside comments, quoted identifiers or strings do not end a statement
        return new QuotedPortionFinderFactory[]{
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.MultiLineCommentFinder.META,
                QuotedPortionFinders.SingleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META
        };
    }

    @Override
    public int getIdentifiersMaxLength() {
        return -1;
    }

    /**
     * -1: no varchar length limit is computed.
     */
    @Override
    public int getMaxPossibleVarcharLen() {
        return -1;
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return false;
    }
}
