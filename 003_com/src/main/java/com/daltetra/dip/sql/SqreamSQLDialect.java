/*
 * Sqream SQL dialect built on GenericSQLDialect. It maps schema types to Sqream column types,
 * lists the comment and quoting forms that createTemporaryTable-style scripts must respect when
 * splitting on semicolons, and registers operators after the parent's set for DATEDIFF,
 * two-argument LEAST and GREATEST, and percentiles. It also renders date-part extraction and date
 * truncation, and declares capability flags such as having no indexing and no commit or rollback.
 * Temporary tables are written as ordinary CREATE TABLE statements.
 */
package com.daltetra.dip.sql;

import java.sql.Types;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;

public class SqreamSQLDialect extends GenericSQLDialect {

    @Override
    public int getMaxPossibleVarcharLen() {
        return -1;
    }

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        // Only STRING, FLOAT and BOOLEAN get Sqream-specific names ("text", "real", "bool"); each
        // mapping also receives an array of further java.sql.Types codes, and every other type
        // falls through to the parent.
        switch(schemaColumn.getType()) {
            case STRING: return new DSSTypeSQLMapping(Type.STRING,          Types.VARCHAR,        "text",        new Integer[] { Types.ARRAY, Types.CHAR, Types.OTHER, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NVARCHAR });
            case FLOAT:  return new DSSTypeSQLMapping(Type.FLOAT,           Types.FLOAT,          "real",        new Integer[] { Types.REAL, Types.NUMERIC });
            case BOOLEAN: return new DSSTypeSQLMapping(Type.BOOLEAN,        Types.BOOLEAN,        "bool",        new Integer[] { Types.BIT });
            default: return super.getSQLType(schemaColumn, dataset);
        }
    }

    @Override
    public SchemaColumn fromSQLType(String name, int sqlType, String typeName, int precision, int scale,
                                    AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode,
                                    AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode) {
        // Passes all arguments through unchanged. The datetime-without-zone mode comes before the
        // date-only mode, in the same order the parent expects.
        return super.fromSQLType(name, sqlType, typeName, precision, scale, datetimenotzReadMode, dateonlyReadMode);
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // The order is comments first, then string and identifier quoting forms: single-line and
        // nested multi-line comments, standard single-quoted literals, double-quoted names without
        // escapes, escaped literals and dollar-quoted bodies.
        return new QuotedPortionFinderFactory[]{
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.NestedMultiLineCommentFinder.META,

                QuotedPortionFinders.PostgresStringLiteralFinder.META, //most common standard SQL string delimiter
                QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META, //for some DBs that can use double quotes for identifiers/names, and dont support escaping inside
                QuotedPortionFinders.EscapedStringLiteralFinder.META,
                QuotedPortionFinders.PostgresDollarQuotedLiteralFinder.META
        };
    }

    @Override
    protected void initOperators() {
        super.initOperators();

        // DATEDIFF takes at least three arguments: args[0] is the end, args[1] the start and
        // args[2] a unit string. Each operand is bracketed when its priority requires it relative
        // to PLUS. For example, args (b, a, "DAY") give DATEDIFF(DAY,a,b). The unit match is
        // case-sensitive, so "day" or "QUARTER" reaches the default branch, and a null unit makes
        // the string switch throw NullPointerException.
        addOperator(new QueryUtils.Operator(this, QueryUtils.OperatorType.DATEDIFF, null, QueryUtils.Arity.NARY, GenericSQLDialect.SQLPriority.PARENTHESES.priority){
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateMinNumberOfParameters(args,3);
                String end = toSQLWithBracketsIfNeeded(args[0], GenericSQLDialect.SQLPriority.PLUS.priority);
                String start = toSQLWithBracketsIfNeeded(args[1], GenericSQLDialect.SQLPriority.PLUS.priority);
                String unit = getParamAs(args[2], String.class);
                switch(unit){
                    // The first argument is the END and the second the START; DATEDIFF takes the start first
                    case "YEAR":
                        return "DATEDIFF(YEAR,"+start+","+end+")";
                    case "MONTH":
                        return "DATEDIFF(MONTH,"+start+","+end+")";
                    case "WEEK":
                        return "DATEDIFF(WEEK,"+start+","+end+")";
                    case "DAY":
                        return "DATEDIFF(DAY,"+start+","+end+")";
                    case "HOUR":
                        return "DATEDIFF(HOUR,"+start+","+end+")";
                    case "MINUTE":
                        return "DATEDIFF(MINUTE,"+start+","+end+")";
                    case "SECOND":
                        return "DATEDIFF(SECOND,"+start+","+end+")";
                    default:
                        throw new QueryUtils.SQLGenerationException("Date difference with unit '" + unit + "' not implemented for " + SqreamSQLDialect.this.getId());
                }
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.LEAST, QueryUtils.Arity.NARY){
            @Override
            public boolean checkNumberOfParameters(int nArgs){
                // Only exactly two arguments are accepted, because the CASE form below compares a
                // single pair.
                return nArgs==2;
            }

            @Override
            public String apply(QueryAst.Expr[] args) {
                // With a=3 and b=5, 3 > 5 is false, so the else branch yields 3. When either side
                // is NULL the comparison is not true, so the result is args[0]. Each argument's
                // SQL appears twice in the output.
                return "(CASE WHEN " + this.toSQLNoBrackets(args[0]) + " > " + this.toSQLNoBrackets(args[1]) + " then " + this.toSQLNoBrackets(args[1]) + " else " + this.toSQLNoBrackets(args[0]) + " end)";
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.GREATEST, QueryUtils.Arity.NARY){
            @Override
            public boolean checkNumberOfParameters(int nArgs){
                return nArgs==2;
            }

            @Override
            public String apply(QueryAst.Expr[] args) {
                // With a=3 and b=5, 3 <= 5 holds and the result is 5; on a tie args[1] is
                // returned. As with LEAST, a NULL operand sends evaluation to the else branch,
                // which yields args[0].
                return "(CASE WHEN " + this.toSQLNoBrackets(args[0]) + " <= " + this.toSQLNoBrackets(args[1]) + " then " + this.toSQLNoBrackets(args[1]) + " else " + this.toSQLNoBrackets(args[0]) + " end)";
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.PERCENTILE_CONT, QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                String column = toSQLNoBrackets(args[0]);
                // The percentile is printed with Java's double formatting, so 0.5 with column c
                // gives percentile_cont(0.5) WITHIN GROUP (ORDER BY c).
                double percentile = getParamAs(args[1], Double.class);
                return "percentile_cont(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ")";
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.PERCENTILE_APPROX_AGG, QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                String column = toSQLNoBrackets(args[0]);
                double percentile = getParamAs(args[1], Double.class);
                // The approximate form is rendered as percentile_disc, which returns an actual
                // value from the ordered column instead of interpolating between two values.
                return "percentile_disc(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ")";
            }
        });
    }

    @Override
    public int getIdentifiersMaxLength() { return 128;}

    @Override
    public String getLimitedQuery(String query, long size) {
        return getLimitedQueryUsingLimit(query, size);
    }

    @Override
    public String[] createTemporaryTableAs(SQLUtils.SQLTable table, String selectExpr) {
        // No TEMPORARY keyword is used, so the result is an ordinary table that remains until it
        // is dropped.
        return new String[]{"CREATE TABLE " + getQuotedTableFullName(table) +  " AS "  + selectExpr };
    }

    @Override
    public String createTemporaryTable(SQLUtils.SQLTable table, String columnListExpr) {
        // columnListExpr is inserted verbatim between the parentheses, and the statement ends with
        // a trailing space.
        return "CREATE TABLE " + getQuotedTableFullName(table) + " (" + columnListExpr +") ";
    }

    // Generated code does not use NULLS FIRST / NULLS LAST
    @Override
    public boolean supportsNullsOrdering() { return false; }

    @Override
    public boolean supportsIndexing() {
        return false;
    }

    @Override
    public boolean supportsIndexingOnTemporaryTables() {
        return false;
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }

    /**
     * Reporting false here tells generic code not to wrap work on this connection in commit or
     * rollback.
     */
    @Override
    public boolean supportsCommitAndRollback() {
        return false;
    }

    @Override
    public String getId() {
        // This id is the registry key for this dialect, and the DATEDIFF error message includes
        // it.
        return "Sqream";
    }

    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        // Most parts use EXTRACT, but week, quarter and weekday use DATEPART instead.
        switch (part) {
            case DAY_OF_MONTH:      return "EXTRACT(DAY FROM " + inputDateExpression + ")";
            case HOUR_OF_DAY:       return "EXTRACT(HOUR FROM " + inputDateExpression + ")";
            case MINUTE_OF_HOUR:    return "EXTRACT(MINUTE FROM " + inputDateExpression + ")";
            case SECOND_OF_MINUTE:  return "EXTRACT(SECOND FROM " + inputDateExpression + ")";

            case MONTH_OF_YEAR:     return "EXTRACT(MONTH FROM " + inputDateExpression + ")";
            case WEEK_OF_YEAR:     return "DATEPART(WEEK, " + inputDateExpression + ")";
            case QUARTER_OF_YEAR:     return "DATEPART(QUARTER, " + inputDateExpression + ")";
            case YEAR:              return "EXTRACT(YEAR FROM " + inputDateExpression + ")";

            // The raw WEEKDAY value w is remapped by ((w + 5) % 7 + 1): w=1 gives 7, w=2 gives 1
            // and w=7 gives 6, so each value shifts down by one and 1 wraps around to 7.
            case DAY_OF_WEEK:       return "((DATEPART(WEEKDAY, " + inputDateExpression + ") + 5 ) % 7 + 1)";
            // Counts whole seconds between 1970-01-01 00:00:00 and the input with DATEDIFF, then
            // casts the count to bigint.
            case SECOND_FROM_EPOCH: return "cast(DATEDIFF(SECOND, '1970-01-01 00:00:00.000', " + inputDateExpression + " ) as bigint)";
            default:
                // Any other part throws NotImplementedException with the part's name in the
                // message.
                throw new NotImplementedException(String.format("Date part '%s' is not supported on Sqream", part));
        }
    }

    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        // The input is used as it stands; no time zone conversion happens before truncation.
        String dateAtGmt = inputDateExpression;
        switch (rounding) {
            case DAY:
                // Each of the eight supported roundings becomes TRUNC(expr, UNIT) with the
                // matching unit keyword; any other value throws SQLGenerationException.
                return "TRUNC(" + dateAtGmt + ", DAY)";
            case HOUR:
                return "TRUNC("+dateAtGmt+", HOUR)";
            case WEEK:
                return "TRUNC("+dateAtGmt+", WEEK)";
            case MONTH:
                return "TRUNC("+dateAtGmt+", MONTH)";
            case YEAR:
                return "TRUNC("+dateAtGmt+", YEAR)";
            case QUARTER:
                return "TRUNC("+dateAtGmt+", QUARTER)";
            case MINUTE:
                return "TRUNC("+dateAtGmt+", MINUTE)";
            case SECOND:
                return "TRUNC("+dateAtGmt+", SECOND)";
            default:
                throw new QueryUtils.SQLGenerationException("Date trunc with unit '" + rounding + "' not implemented for Sqream");
        }
    }

    /**
     * Static logger shared by every instance of this dialect, under the category
     * "dku.sqldialect.sqream".
     */
    private static DKULogger logger = DKULogger.getLogger("dku.sqldialect.sqream");

}
