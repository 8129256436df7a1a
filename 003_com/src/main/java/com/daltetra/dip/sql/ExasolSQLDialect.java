/*
 * Exasol dialect built on the generic SQL dialect. initOperators adds MOD, INTERSECT and a
 * DATEDIFF rewrite, and removes ALL, CUME_DIST and NTILE. getSQLType and fromSQLType are a matched
 * pair: integer widths are written under Types.DECIMAL and recognised again on read by JDBC type
 * plus precision. Date parts and truncation are built as TO_CHAR/TRUNC format strings, and
 * temporary tables are plain CREATE TABLE statements. The static logger at the end is used by both
 * type-mapping methods.
 */
package com.daltetra.dip.sql;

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
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.lang.StringUtils;

public class ExasolSQLDialect extends GenericSQLDialect {

    @Override
    public String getId() { return "Exasol"; }

    @Override
    public int getMaxPossibleVarcharLen() { return 2 * 1000 * 1000; }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // These four finders mark line comments, block comments and single- or double-quoted text,
        // so semicolons inside them are not taken as statement separators.
        return new QuotedPortionFinderFactory[]{
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.MultiLineCommentFinder.META,
                QuotedPortionFinders.SingleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META
        };
    }

    @Override
    protected void initOperators() {
        // The parent registrations run first so the additions below can replace entries and the
        // removals at the end act on the full inherited set.
        super.initOperators();
        addGenericFunction(QueryUtils.OperatorType.MOD, "MOD", QueryUtils.Arity.BINARY);
        // INTERSECT is registered as an n-ary query operator at UNION priority.
        addQueryOperator(QueryUtils.OperatorType.INTER, "INTERSECT", QueryUtils.Arity.NARY, SQLPriority.UNION.priority);
        // DATEDIFF maps onto the <UNIT>S_BETWEEN family of functions, truncated to whole units.
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.DATEDIFF, QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                // At least three arguments are required (end, start, unit); any extra arguments
                // are ignored.
                validateMinNumberOfParameters(args, 3);
                String end = toSQLNoBrackets(args[0]);
                String start = toSQLNoBrackets(args[1]);
                String unit = getParamAs(args[2], String.class);
                final String trunc = "TRUNC(%s)";
                // For example, end a, start b and unit DAY give TRUNC(DAYS_BETWEEN(a,b)).
                String betweenDates = "_BETWEEN(" + end + "," + start +")";

                // A null unit makes the String switch throw NullPointerException; an unknown unit
                // reaches the default branch and throws SQLGenerationException.
                switch (unit) {
                    case "YEAR":
                        return String.format(trunc, "YEARS" + betweenDates);
                    case "MONTH":
                        return String.format(trunc, "MONTHS" + betweenDates);
                    case "WEEK":
                        // WEEK has no function of its own, so days are divided by 7 before
                        // truncation, e.g. 15 days gives TRUNC(15/7) = 2.
                        return String.format(trunc, "DAYS" + betweenDates + "/7");
                    case "DAY":
                        return String.format(trunc, "DAYS" + betweenDates);
                    case "HOUR":
                        return String.format(trunc, "HOURS" + betweenDates);
                    case "MINUTE":
                        return String.format(trunc, "MINUTES" + betweenDates);
                    case "SECOND":
                        return String.format(trunc, "SECONDS" + betweenDates);
                    default:
                        throw new QueryUtils.SQLGenerationException("Date difference with unit '" + unit + "' not implemented for Exasol");
                }

            }
        });

        // These removals run after super.initOperators(), so the three operators are unregistered
        // for this dialect.
        removeOperator(QueryUtils.OperatorType.ALL);
        removeOperator(QueryUtils.OperatorType.CUME_DIST);
        removeOperator(QueryUtils.OperatorType.NTILE);
    }

    @Override
    public int getIdentifiersMaxLength() { return 128; }

    /*
    Not supported:
        WINDOW named AS
     */
    @Override public boolean supportsNamedWindows() { return false; }
    /*
      Not supported on Exasol:
          - RANGE x PRECEDING
          - RANGE x FOLLOWING
    */
    @Override public boolean supportsWindowNormalRangeFrame() { return false; }

    /**
     * Time-based RANGE frames are reported as unsupported, just like normal RANGE frames.
     */
    @Override public boolean supportsWindowTimeRangeFrame() { return false; }

    @Override
    public void checkWindowForAnalyticFunction(QueryUtils.OperatorType opType, QueryAst.Window window) {
        // Ranking and offset functions require an ORDER BY inside OVER. A null window counts as
        // unordered and throws.
        final boolean needsOrdering = opType == QueryUtils.OperatorType.RANK ||
                opType == QueryUtils.OperatorType.DENSE_RANK ||
                opType == QueryUtils.OperatorType.LAG ||
                opType == QueryUtils.OperatorType.LEAD ;
        if (needsOrdering && (window == null || !window.isOrdered()))
            throw new QueryUtils.SQLGenerationException("Operator "+ opType + " needs to have an ordered over clause in Exasol");

    }

    @Override
    public SQLDialect.NaturalJoinSupport getNaturalJoinSupport() {
        return SQLDialect.NaturalJoinSupport.NONE;
    }

    @Override
    public String useUTCTimezone() {
        // Returns the statement that switches the session time zone to UTC; it is not run here.
        return "ALTER SESSION SET TIME_ZONE = 'UTC'";
    }

    /*
     * Differences with the parent implementation:
     * - SMALLINT exists in Exasol, is 9 digits long
     * - INT exists in Exasol, is 18 digits long. Is distinct from BIGINT, which is 36 digits long ?
     * - DOUBLE exists in Exasol
     */
    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        // Logs every column mapping at info level.
        logger.info("getSQLType: " + schemaColumn.getName() + " " + schemaColumn.getType() + " " + schemaColumn.getTypeString());
        switch (schemaColumn.getType()) {
            case TINYINT:
                // Each integer width keeps its own column type name but is declared under
                // Types.DECIMAL. fromSQLType recognises the read-back precisions 3, 9, 18 and 36
                // and maps them back to these DSS types.
                return new DSSTypeSQLMapping(Type.TINYINT, Types.DECIMAL, "tinyint", Types.TINYINT, Types.SMALLINT);
            case SMALLINT:
                return new DSSTypeSQLMapping(Type.SMALLINT, Types.DECIMAL, "smallint", Types.SMALLINT, Types.INTEGER);
            case INT:
                return new DSSTypeSQLMapping(Type.INT, Types.DECIMAL, "int", Types.INTEGER, Types.BIGINT);
            case BIGINT:
                return new DSSTypeSQLMapping(Type.BIGINT, Types.DECIMAL, "bigint", Types.BIGINT, Types.DECIMAL);
            case DATE:
                // DSS dates are stored as timestamp with local time zone.
                return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP, "timestamp with local time zone", Types.DATE);
            case FLOAT:
            // FLOAT falls through to the DOUBLE case, so float columns are created as double and
            // typed Type.DOUBLE.
            case DOUBLE:
                return new DSSTypeSQLMapping(Type.DOUBLE, Types.DOUBLE, "double", Types.FLOAT);
        }
        return super.getSQLType(schemaColumn, dataset);
    }

    /*
     * Differences with the parent implementation:
     * - Good old JDBC should give us shorts and integer values here
     */
    @Override
    public SchemaColumn fromSQLType(String name, int sqlType, String sqlTypeName, int sqlPrecision, int sqlScale,
                                    AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode,
                                    AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode) {
        logger.info("fromSQLType: " + name + " " + sqlType + " " + sqlTypeName + " " + sqlPrecision + " " + sqlScale);
        // Each rule needs zero scale and an exact precision. The JDBC type reads as one width
        // smaller, e.g. INTEGER with precision 9 becomes SMALLINT and DECIMAL with precision 36
        // becomes BIGINT. Any other combination goes to the parent.
        if(sqlType == Types.SMALLINT && sqlPrecision == 3 && sqlScale == 0) {
            return new SchemaColumn(name, Type.TINYINT);
        }
        if(sqlType == Types.INTEGER && sqlPrecision == 9 && sqlScale == 0) {
            return new SchemaColumn(name, Type.SMALLINT);
        }
        if(sqlType == Types.BIGINT && sqlPrecision == 18 && sqlScale == 0) {
            return new SchemaColumn(name, Type.INT);
        }
        if (sqlType == Types.DECIMAL && sqlPrecision == 36 && sqlScale == 0) {
            return new SchemaColumn(name, Type.BIGINT);
        }
        return super.fromSQLType(name, sqlType, sqlTypeName, sqlPrecision, sqlScale, datetimenotzReadMode, dateonlyReadMode);
    }

    @Override
    public String getValueAsDSSString(ResultSet rs, int sqlType, int colIdx, SchemaColumn schemaColumn, boolean normalizeDoubles,
                                      boolean timestampNoTzAsDate, DateTimeZone assumedTz) throws SQLException {
        // At the moment, when fetching NULL, whatever the API we use (JDBC/Websocket), we get a DOUBLE SQL type
        // So, we try to distinguish normal NULL vs NaN and Infinity by getting as a String and see what is returned
        switch (sqlType) {
            case Types.DOUBLE:
            case Types.FLOAT:
                // The value is read as text first, so SQL NULL stays null and NaN or Infinity stay
                // visible as strings.
                String v = rs.getString(colIdx);
                // Only non-empty text is re-read as a double, and only when normalization is
                // requested and needed. Null is returned as is, which keeps a NULL from turning
                // into the 0.0 that getDouble returns.
                if (StringUtils.isNotEmpty(v) && normalizeDoubles && needsDoubleNormalization()) {
                    // Double.toString gives the canonical Java form, e.g. a stored 1.50 comes back
                    // as "1.5".
                    return Double.toString(rs.getDouble(colIdx));
                } else {
                    return v;
                }
            default:
                return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
        }
    }

    @Override
    public String captureGroup(int group) {
        // Backreferences are written as a backslash plus the group number, e.g. group 2 gives \2.
        return "\\"+group;
    }

    @Override
    public boolean supportsResultSetMetadataOnPreparedStatement(String sql) {
        // Returns false for every statement, so result metadata is never taken from a prepared
        // statement.
        return false;
    }

    @Override
    public String createTemporaryTable(SQLUtils.SQLTable table, String columnListExpr) {
        // There is no TEMPORARY keyword, so the table is created as an ordinary table.
        return "CREATE TABLE " + getQuotedTableFullName(table) + "(" + columnListExpr + ")" ;
    }

    @Override
    public String[] createTemporaryTableAs(SQLUtils.SQLTable table, String selectExpr) {
        // The CREATE TABLE … AS SELECT is returned as a single-statement array.
        return new String[]{"CREATE TABLE " + getQuotedTableFullName(table) + " AS " + selectExpr};
    }

    @Override
    public String getLimitedQuery(String query, long size) {
        // Limits are expressed with a LIMIT clause.
        return getLimitedQueryUsingLimit(query, size);
    }

    @Override
    public boolean supportsIndexing() { return false; }

    @Override
    public boolean supportsIndexingOnTemporaryTables() { return false; }

    @Override
    public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
        // No Exasol column type is treated as lacking timezone information.
        return false;
    }

    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        // Every case except milliseconds and the epoch cases appends a format code and the closing
        // bracket, e.g. MONTH_OF_YEAR on d gives TO_CHAR(d, 'MM'), which is a string.
        String toCharDate = "TO_CHAR("+inputDateExpression+", ";
        switch (part) {
            case DAY_OF_MONTH: return toCharDate+"'DD')";
            case HOUR_OF_DAY: return toCharDate+"'HH24')";
            case MINUTE_OF_HOUR: return toCharDate+"'MI')";
            case SECOND_OF_MINUTE: return toCharDate+"'SS')";
            // Seconds with fractions are scaled to milliseconds and reduced modulo 1000, e.g.
            // 12.345 s gives 12345, then 345.
            case MILLISECOND_OF_SECOND: return  "FLOOR(MOD(EXTRACT(SECOND FROM "+inputDateExpression+") * 1000, 1000))";
            case MONTH_OF_YEAR: return toCharDate+"'MM')";
            case WEEK_OF_YEAR: return toCharDate+"'IW')";
            case QUARTER_OF_YEAR: return toCharDate+"'Q')";
            case YEAR: return toCharDate+"'YYYY')";
            case DAY_OF_WEEK: return toCharDate+"'ID')";
            // POSIX_TIME gives seconds since the Unix epoch.
            case SECOND_FROM_EPOCH: return "POSIX_TIME("+inputDateExpression+")";
            // Built from the seconds case, e.g. (POSIX_TIME(d) * 1000).
            case MILLIS_FROM_EPOCH: return "("+datePartExpression(inputDateExpression, DatePart.SECOND_FROM_EPOCH)+" * 1000)";
            default: throw new NotImplementedException(String.format("Date part '%s' is not supported on Exasol", part));
        }
    }

    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        // Uses the same format codes as datePartExpression, but truncates the date instead of
        // formatting it.
        String truncDate = "TRUNC("+inputDateExpression+", ";
        switch (rounding) {
            case DAY: return truncDate+"'DD')";
            case HOUR: return truncDate+"'HH24')";
            case WEEK: return truncDate+"'IW')";
            case MONTH: return truncDate+"'MM')";
            case YEAR: return truncDate+"'YYYY')";
            case QUARTER: return truncDate+"'Q')";
            case MINUTE: return truncDate+"'MI')";
            case SECOND: return truncDate+"'SS')";
            default:
                throw new NotImplementedException("Rounding mode not implemented for Exasol: " + rounding);
        }
    }

    @Override
    public String quoteDate(String str) {
        // The quoted string is prefixed with TIMESTAMP so it is read as a timestamp literal.
        return "TIMESTAMP " + quoteString(str);
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }
 
    @Override
    public String getLeftoverPipelineViewsQuery(String schema) {
        // per doc, system tables start by EXA_
        return "SELECT VIEW_SCHEMA, VIEW_NAME FROM EXA_ALL_VIEWS WHERE VIEW_NAME LIKE 'DSSVIEW@_%' ESCAPE '@'"
                + getSchemaConditionForListingViews(schema, "VIEW_SCHEMA", "");
    }

    private static DKULogger logger = DKULogger.getLogger("dku.sqldialect.exasol");
}
