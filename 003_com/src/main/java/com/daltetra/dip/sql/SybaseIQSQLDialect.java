/*
 * Maps the platform's column types to Sybase IQ column definitions and JDBC type codes, and
 * reports this dialect's limits and feature flags on top of the generic dialect. Every column
 * definition it builds ends in "null", so created columns accept nulls. Geometry, map, array and
 * object columns go to the unhandled-type helper instead of getting a mapping.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;

import java.sql.Types;

/**
 * Dialect for Sybase IQ.
 */
public class SybaseIQSQLDialect extends GenericSQLDialect {

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        // Each mapping pairs a platform type with a primary JDBC code and a SQL column definition;
        // any JDBC codes after the definition are passed as extra types for the mapping.
        switch (schemaColumn.getType()) {
            case TINYINT:
                return new DSSTypeSQLMapping(Type.TINYINT, Types.TINYINT, "tinyint null");
            case SMALLINT:
                return new DSSTypeSQLMapping(Type.SMALLINT, Types.SMALLINT, "smallint null");
            case INT:
                return new DSSTypeSQLMapping(Type.INT, Types.INTEGER, "integer null");
            case BIGINT:
                return new DSSTypeSQLMapping(Type.BIGINT, Types.BIGINT, "bigint null");
            case FLOAT:
                return new DSSTypeSQLMapping(Type.FLOAT, Types.FLOAT, "float null", Types.REAL, Types.NUMERIC);
            case DOUBLE:
                return new DSSTypeSQLMapping(Type.DOUBLE, Types.DOUBLE, "double null", Types.REAL, Types.NUMERIC);
            case STRING:
                // A max length of -1 marks an unlimited string, which has no fixed varchar size
                // here.
                if (schemaColumn.getMaxLength() == -1) {
                    throwUnsupportedUnlimitedStringLength(schemaColumn.getName(), dataset);
                }
                // The size comes straight from the column, so a max length of 255 yields
                // "varchar(255) null".
                return new DSSTypeSQLMapping(Type.STRING, Types.LONGVARCHAR, "varchar(" + schemaColumn.getMaxLength() + ") null",
                        Types.ARRAY, Types.CHAR, Types.OTHER, Types.VARCHAR, Types.LONGNVARCHAR, Types.NVARCHAR);
            case BOOLEAN:
                // Booleans are stored as a nullable integer column, with BIT passed as an extra
                // code.
                return new DSSTypeSQLMapping(Type.BOOLEAN, Types.INTEGER, "integer null", Types.BIT);
            case DATE:
                // Dates are stored as timestamps.
                return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP, "timestamp null");
            case GEOMETRY:
            case GEOPOINT:
            case MAP:
            case ARRAY:
            case OBJECT:
                throwUnhandledColumnType(schemaColumn, dataset);
        }
        // Reached only when no case returns, such as after a helper call that returns normally.
        throw new Error("unreachable");
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        // Upper bound this dialect reports for a varchar length.
        return 32000;
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // Semicolons inside comments or inside single- or double-quoted text are matched by these
        // finders; the quote finders do not handle escapes.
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

    @Override
    public boolean supportsInDatabaseCharts() {
        return false;
    }

    @Override
    public boolean supportsNullsOrdering() {
        return false;
    }

    @Override
    public String getId() {
        // Identifier for this dialect.
        return "SybaseIQ";
    }
}
