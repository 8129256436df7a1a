/*
 * Adapts the generic SQL dialect to SAP HANA. Date parts and truncation are rewritten into HANA
 * SQL text, temporary tables are created as LOCAL TEMPORARY with a '#'-prefixed random name, rows
 * are limited with LIMIT, and booleans are built through a CASE expression. initOperators adds
 * HANA forms of CONCAT, TRANSLATE, UNIQUE_ID, SUBSTR and PERCENTILE_CONT to the base table. The
 * pivot package's QueryUtils is the one imported, so the query-layer QueryUtils types are written
 * with their full package name.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.pivot.backend.sql.utils.QueryUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("serial")
public class SAPHANASQLDialect extends GenericSQLDialect {
    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        switch (part) {
            case DAY_OF_MONTH: return "EXTRACT(DAY FROM (" + inputDateExpression + "))";
            case HOUR_OF_DAY: return "EXTRACT(HOUR FROM (" + inputDateExpression + "))";
            case MINUTE_OF_HOUR: return "EXTRACT(MINUTE FROM (" + inputDateExpression + "))";
            // FLOOR drops any fraction that EXTRACT returns for seconds, so 12.3456 gives 12.
            case SECOND_OF_MINUTE: return "FLOOR(EXTRACT(SECOND FROM (" + inputDateExpression + ")))";
            // Fractional seconds become milliseconds: 12.3456 * 1000 = 12345.6, MOD 1000 leaves
            // 345.6, and FLOOR gives 345.
            case MILLISECOND_OF_SECOND: return "FLOOR(MOD(EXTRACT(SECOND FROM (" + inputDateExpression + ")) * 1000, 1000))";
            case MONTH_OF_YEAR: return "EXTRACT(MONTH FROM (" + inputDateExpression + "))";
            case WEEK_OF_YEAR: return "WEEK(" + inputDateExpression + ")";
            // The quarter is derived from the month and relies on the division dropping the
            // fraction. Month 5 gives 1 + 4 / 3 = 2, and month 12 gives 1 + 11 / 3 = 4.
            case QUARTER_OF_YEAR: return "(1 + ((EXTRACT(MONTH FROM (" + inputDateExpression + ")) - 1) / 3))";
            case YEAR: return "EXTRACT(YEAR FROM (" + inputDateExpression + "))";
            // One is added to WEEKDAY's result, so 0 becomes 1. The epoch-based parts have no case
            // here and throw.
            case DAY_OF_WEEK: return "WEEKDAY(" + inputDateExpression + ") + 1";
            default:
                throw new NotImplementedException(String.format("Date part '%s' is not supported on HANA", part));
        }
    }

    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        String dateAtGmt = inputDateExpression;
        switch (rounding) {
            case DAY:     return "date_trunc('DAY'," + dateAtGmt + ")";
            case HOUR:    return "date_trunc('HOUR'," + dateAtGmt + ")";
            case WEEK:    return "date_trunc('WEEK'," + dateAtGmt + ")";
            case MONTH:   return "date_trunc('MONTH'," + dateAtGmt + ")";
            case YEAR:    return "date_trunc('YEAR'," + dateAtGmt + ")";
            case QUARTER: return "date_trunc('QUARTER'," + dateAtGmt + ")";
            case MINUTE:  return "date_trunc('MINUTE'," + dateAtGmt + ")";
            case SECOND:  return "date_trunc('SECOND'," + dateAtGmt + ")";
        }
        // Thrown only if rounding matches no case above.
        throw new Error("unreachable");
    }

    @Override
    public String getSafeRandomTemporaryTableName(String workTableName) {
        // The '#' goes in front of the work table name before the random identifier is derived,
        // naming the LOCAL TEMPORARY tables created below.
        return QueryUtils.safeRandomIdentifier("#" + workTableName);
    }

    @Override
    public String createTemporaryTable(SQLUtils.SQLTable table, String colListExpr) {
        return "CREATE LOCAL TEMPORARY TABLE " + getQuotedTableFullName(table) + "(" + colListExpr + ")";
    }

    @Override
    public String[] createTemporaryTableAs(SQLUtils.SQLTable table, String queryExpr) {
        // A single CREATE ... AS statement with the query in parentheses, returned as a
        // one-element array.
        return new String[] {"CREATE LOCAL TEMPORARY TABLE " + getQuotedTableFullName(table) + " AS (" + queryExpr + ")"} ;
    }

    @Override
    public int getIdentifiersMaxLength() {
        return 127;
    }
    
    @Override
    public boolean supportsIndexing() {
        return false;
    }
    
    @Override 
    public String captureGroup(int group) {
    	return "\\" + group;
    }

    @Override
    public String getLimitedQuery(String initialQuery, long maxRecords) {
        // Row limiting is expressed with a LIMIT clause through the shared helper.
        return getLimitedQueryUsingLimit(initialQuery, maxRecords);
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        QuotedPortionFinderFactory[] ret = {
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.MultiLineCommentFinder.META,
                QuotedPortionFinders.SingleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.OracleQuotedStringLiteralFinder.META,
        };
        return ret;
    }

    @Override
    public String getColumnExpressionForBoolean(String booleanExpression) {
        // Turns a condition into a boolean through 1 or 0, so "a > b" becomes "cast(CASE WHEN a >
        // b THEN 1 ELSE 0 END as boolean)". A condition that is NULL takes the ELSE branch and
        // yields false.
        return "cast(CASE WHEN " + booleanExpression + " THEN 1 ELSE 0 END as boolean)";
    }

    @Override
    protected void initOperators() {
        super.initOperators();
        addGenericFunction(com.daltetra.dip.sql.queries.QueryUtils.OperatorType.STDDEV_SAMP, "STDDEV_SAMP",
                com.daltetra.dip.sql.queries.QueryUtils.Arity.UNARY);

        addOperator(new com.daltetra.dip.sql.queries.QueryUtils.Function(this,
                com.daltetra.dip.sql.queries.QueryUtils.OperatorType.CONCAT,
                com.daltetra.dip.sql.queries.QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                // Needs two or more operands. Longer lists are nested by calling apply on the
                // tail, so a, b, c becomes CONCAT(a, CONCAT(b, c)).
                validateMinNumberOfParameters(args, 2);

                String first = toSQLNoBrackets(args[0]);
                String rest = args.length > 2
                        ? apply(Arrays.copyOfRange(args, 1, args.length))
                        : toSQLNoBrackets(args[1]);

                return "CONCAT(" + first + ", " + rest + ")";
            }
        });

        addOperator(new com.daltetra.dip.sql.queries.QueryUtils.Function(this,
                com.daltetra.dip.sql.queries.QueryUtils.OperatorType.TRANSLATE,
                com.daltetra.dip.sql.queries.QueryUtils.Arity.NARY) {
            private String replace(String expression, String search, String replacement) {
                // Emits one REPLACE call, quoting search and replacement as string literals
                // through the enclosing dialect.
                return "REPLACE(" + expression + ", " + SAPHANASQLDialect.this.quoteString(search) + ", "
                        + SAPHANASQLDialect.this.quoteString(replacement) + ")";
            }

            @Override
            public boolean checkNumberOfParameters(int len) {
                return len == 3; // expression, source characters, target characters
            }

            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);

                String ret = toSQLNoBrackets(args[0]);
                // Source and target are read as string parameter values rather than SQL
                // expressions, because each of their characters must become its own literal.
                String from = getParamAs(args[1], String.class);
                String to = getParamAs(args[2], String.class);

                // Replace each source character by the target character at the same position
                for (int i = 0; i < from.length() && i < to.length(); ++i) {
                    // Characters past the end of the shorter string are ignored. From "ab" and to
                    // "xy" give two nested REPLACE calls: a to x first, then b to y.
                    ret = replace(ret, from.substring(i, i + 1), to.substring(i, i + 1));
                }

                return ret;
            }
        });

        addOperator(new com.daltetra.dip.sql.queries.QueryUtils.Function(this,
                com.daltetra.dip.sql.queries.QueryUtils.OperatorType.UNIQUE_ID,
                com.daltetra.dip.sql.queries.QueryUtils.Arity.NO_ARG) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                // Row numbers over an empty window serve as the identifier, and any arguments are
                // ignored.
                return "ROW_NUMBER() OVER ()";
            }
        });

        // SUBSTR is emitted under the name SUBSTRING.
        addGenericFunction(com.daltetra.dip.sql.queries.QueryUtils.OperatorType.SUBSTR, "SUBSTRING",
                com.daltetra.dip.sql.queries.QueryUtils.Arity.NARY);

        addOperator(new com.daltetra.dip.sql.queries.QueryUtils.Function(this,
                com.daltetra.dip.sql.queries.QueryUtils.OperatorType.PERCENTILE_CONT,
                com.daltetra.dip.sql.queries.QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                String column = toSQLNoBrackets(args[0]);
                // The percentile is read as a parameter value and written as a number, so 0.5 with
                // col gives PERCENTILE_CONT(0.5) WITHIN GROUP (ORDER BY col).
                double percentile = getParamAs(args[1], Double.class);
                return "PERCENTILE_CONT(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ")";
            }
        });
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        return 5000;
    }

    @Override
    public SQLDialect.NaturalJoinSupport getNaturalJoinSupport() {
        return SQLDialect.NaturalJoinSupport.NONE;
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }

    @Override
    public String getId() {
        return "SAPHANA";
    }

    @Override
    public List<String> getTableTypesWithoutOverrides(SQLDialect.GetTableTypesReason reason) {
        // The same five table types are returned whatever the reason, in a new list on each call.
        return Lists.newArrayList("TABLE", "VIEW", "OLAP VIEW", "CALC VIEW", "JOIN VIEW");
    }
}
