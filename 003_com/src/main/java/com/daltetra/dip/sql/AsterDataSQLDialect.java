/*
 * SQL dialect for Aster Data built on the generic dialect. It maps a few column types to
 * Aster-specific SQL types and leaves the rest to the parent. It allows only the plain CREATE
 * TABLE form, without IF NOT EXISTS, and limits queries with a LIMIT-based helper. It also names
 * the comment and quoted-string finders used for semicolon exclusion, reports no in-database chart
 * support, and identifies itself as "AsterData".
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;

import java.sql.Types;

public class AsterDataSQLDialect extends GenericSQLDialect {

    @Override
    public int getMaxPossibleVarcharLen() {
        return -1;
    }

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn column, Dataset dataset) {
        // The JDBC type codes after the SQL type name are extra codes passed to each mapping
        // alongside the primary one. For example, DOUBLE maps to "double precision" with REAL,
        // NUMERIC and DECIMAL as extras.
        switch (column.getType()) {
            case TINYINT: return new DSSTypeSQLMapping(Type.TINYINT, Types.SMALLINT, "smallint");
            case FLOAT:   return new DSSTypeSQLMapping(Type.FLOAT, Types.FLOAT, "real", Types.REAL, Types.NUMERIC);
            case DOUBLE:  return new DSSTypeSQLMapping(Type.DOUBLE, Types.DOUBLE, "double precision", Types.REAL, Types.NUMERIC, Types.DECIMAL);
	    // A column length of -1, or a length above the bound written inline, gives "text"; any
	    // other length is spliced in, so a max length of 255 yields "varchar(255)".
	    case STRING: return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR,
                    (column.getMaxLength() == -1 || column.getMaxLength() > /* MAX VARCHAR len */ 10485760) ? "text" : "varchar(" + column.getMaxLength() + ")",
                    Types.ARRAY, Types.CHAR, Types.OTHER, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NVARCHAR, Types.TIME
            );
            // DATE columns are created as "timestamptz" with a TIMESTAMP JDBC code, not as a plain
            // date type.
            case DATE: return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP, "timestamptz", Types.DATE);
            default: return super.getSQLType(column, dataset);
        }
    }
    
    @Override
    public String getCreateTableStatementSQL(AbstractSQLConnection connection, Dataset dataset, InfoMessage.InfoMessages messages, boolean ifNotExist) {
        // When assertions are enabled, a request for IF NOT EXISTS fails here. Otherwise the flag
        // passes through unchanged to the parent.
        assert !ifNotExist;
        return super.getCreateTableStatementSQL(connection, dataset, messages, ifNotExist); 
    }
    
    @Override
    public String getLimitedQuery(String query, long limit) {
        return getLimitedQueryUsingLimit(query, limit);
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // Four finder kinds are listed: single-line comments, multi-line comments, and single- and
        // double-quoted strings. The two string finders are the NoEscape variants.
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
    public String getId() {
	return "AsterData";
    }
}
